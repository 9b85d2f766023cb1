/*
 * For each configured table, writes the load time from the job metadata back as either the table's
 * max batch id or its last ingested time, depending on its sync type.
 */
package io.milerix.ecb.job.impl.tasks;

import milerix.discovery.utils.QueryUtils;
import milerix.tools.utils.IWUtil;

import io.milerix.ecb.job.api.Task;
import io.milerix.metadata.job.ecb.model.ECBDataJob;
import io.milerix.metadata.job.ecb.model.EntityConfig;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WatermarkUpdateTask extends Task {

  private ECBDataJob job;
  private static final Logger logger = LoggerFactory.getLogger(WatermarkUpdateTask.class.getName());

  public WatermarkUpdateTask(String jobId, ECBDataJob job) {
    super(jobId);
    this.job = job;
    this.TASK_DESCRIPTION = "IW watermark update";
    this.TASK_PROGRESS_WEIGHT = 0.1;
  }

  @Override
  protected boolean executeTask() {
    Map<String, String> metadata = job.getJobMetadata();
    List<EntityConfig> configs = job.getOnPremSourceConfig().entityConfigs();
    for (EntityConfig table : configs) {
      // Keys take the form "<entityId>.iwloadTime"; a missing key yields null, which is passed on
      // unchanged.
      String loadTime = metadata.get(table.getEntityId() + ".iwloadTime");
      // Only the cdc-batch-id sync type, matched ignoring case, updates the batch id. Every other
      // type, including null, goes to updateStartTime with its sync type passed along.
      if ("cdc-batch-id".equalsIgnoreCase(table.getSyncType())) {
        logger.info("Updating max batch id for table " + table.getEntityId());
        IWUtil.updateMaxBatchId(table.getEntityId(), loadTime, false);
      } else {
        logger.info("Updating last ingested time for table " + table.getEntityId());
        QueryUtils.updateStartTime("table", table.getEntityId(), loadTime, table.getSyncType());
      }
    }
    // The result is true whatever the updates do, unless one of them throws.
    return true;
  }
}
