/*
 * Watches a job on the agent until it finishes. Each round it sleeps for a configured interval,
 * fetches the job over REST and parses it into an ECBJob, and it stops only when the status is
 * SUCCEEDED or FAILED. For data jobs, each poll turns per-entity stage counters into a weighted
 * fraction and adds only the increase to task progress. It also writes a job-summary line for each
 * table whose status text changed, using historicalStatus to remember the texts between polls.
 * When a query-to-cloud job succeeds, a WatermarkUpdateTask runs inline before this task reports
 * true.
 */
package io.milerix.ecb.job.impl.tasks;

import milerix.tools.config.IWConf;
import milerix.tools.progress.ProgressUtil;

import io.milerix.ecb.job.ConfigurationKeys;
import io.milerix.ecb.job.api.Task;
import io.milerix.ecb.job.exception.ECBAgentRestRequestException;
import io.milerix.ecb.job.impl.client.ECBRestClient;
import io.milerix.ecb.job.impl.request.ECBJobServiceGetRequest;
import io.milerix.ecb.job.impl.request.RestRequest;
import io.milerix.ecb.job.impl.result.RestResult;
import io.milerix.ecb.job.impl.util.IWMetadataHelper;
import io.milerix.ecb.job.progress.EntityInfo;
import io.milerix.ecb.job.progress.JobProgressInfo;
import io.milerix.metadata.job.ecb.ECBMetadataUtil;
import io.milerix.metadata.job.ecb.model.ECBDataJob;
import io.milerix.metadata.job.ecb.model.ECBJob;
import io.milerix.metadata.job.ecb.model.ECBQueryToGCSJob;
import io.milerix.metadata.job.ecb.model.ECBQueryToS3Job;
import io.milerix.metadata.job.ecb.model.ECBQueryToWasbJob;
import io.milerix.metadata.job.ecb.model.ECBSchemaJob;
import io.vertx.core.json.JsonObject;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Task to poll the status of the ECB job that was submitted
 *
 * Polls the agent until the job reports SUCCEEDED or FAILED, adding data-job progress and
 * per-table summaries along the way.
 */
public class ECBJobPollTask extends Task {

  private static final Logger logger = LoggerFactory.getLogger(ECBJobPollTask.class.getName());

  private String agentHost;

  /**
   * Keeps the last status text written to the summary for each entity id, so that repeated polls
   * report only changes.
   */
  private Map<String, String> historicalStatus; //map of table id --> status info

  private long pollingInterval = 10L; //in seconds, 10 by default

  private ECBRestClient ecbRestClient;

  public ECBJobPollTask(String jobId, String agentHost,
                        ECBRestClient ecbRestClient) {
    super(jobId);
    this.agentHost = agentHost;
    this.ecbRestClient = ecbRestClient;
    this.TASK_DESCRIPTION = "Monitor ECB Agent Job";
    this.TASK_PROGRESS_WEIGHT = 0.4;
    this.historicalStatus = new HashMap<>();
  }

  public ECBJobPollTask(String id, String jobId, String agentHost, ECBRestClient ecbRestClient) {
    super(id, jobId);
    this.agentHost = agentHost;
    this.ecbRestClient = ecbRestClient;
    this.historicalStatus = new HashMap<>();
  }

  @Override
  protected boolean executeTask() {

    boolean ret = false;
    double cumulativeProgress = 0.0;
    // The configured value replaces the field, and the field's current value is the fallback; it
    // is in seconds and is multiplied by 1000 for sleep.
    this.pollingInterval = IWConf.getConfig().getLong("ecb_job_poll_interval_secs", pollingInterval);

    // Only SUCCEEDED, FAILED or an interrupt ends the loop; RUNNING and any other status keep
    // polling.
    while (true) {

      //sleep for the specified polling interval before fetching status again
      try {
        // Because the sleep comes before the first request, the first status arrives only after
        // one full interval, which is 10 s with the default.
        Thread.sleep(pollingInterval * 1000L);
      } catch (InterruptedException e) {
        e.printStackTrace();
        // An interrupt ends polling with false, the same result a FAILED job gives.
        return ret;
      }

      //get job:
      ECBJob job = getJob();
      logger.debug("Got job: " + job);
      // valueOf throws IllegalArgumentException for any status name not in ExecutionStatus, so the
      // method ends with that exception instead of looping again.
      ConfigurationKeys.ExecutionStatus executionStatus = ConfigurationKeys.ExecutionStatus.valueOf(job.getJobStatus());

      //check progress
      if (job instanceof ECBDataJob){
        ECBDataJob ecbDataJob = (ECBDataJob) job;
        JobProgressInfo progressInfo = ecbDataJob.getProgressInfo();
        cumulativeProgress = updateProgress(cumulativeProgress, progressInfo);
      } else if (job instanceof ECBSchemaJob) {
      }

      //check status and handle accordingly
      switch (executionStatus) {
        case SUCCEEDED:
          logger.info("Received job status: SUCCEEDED");

          // The watermark update runs synchronously, and its own result does not change ret.
          if (isECBQueryJob(job)) {
            WatermarkUpdateTask updateTask = new WatermarkUpdateTask(jobId, (ECBDataJob) job);
            updateTask.execute();
          }

          ret = true;
          return ret;
        case FAILED:
          logger.info("Received job status: FAILED");
          return ret;
        case RUNNING:
          logger.info("Received job status: RUNNING");
      }
    }
  }

  private Boolean handleStatus(ConfigurationKeys.ExecutionStatus executionStatus) throws ECBAgentRestRequestException {
    return null;
  }

  /**
   * Only increases are added. With cumulative 0.40 and a new reading of 0.66, it passes 0.26 to
   * incrementTaskProgress, writes the per-table summary and returns 0.66. A reading at or below
   * 0.40 leaves both progress and the summary alone and returns 0.40.
   */
  private double updateProgress(double cumulativeProgress, JobProgressInfo progressInfo) {

    double progress = extractProgress(progressInfo, cumulativeProgress);
    if(progress > cumulativeProgress) {
      incrementTaskProgress(progress - cumulativeProgress);
      logProgress(progressInfo);
      return progress;
    }

    return cumulativeProgress;
  }

  /**
   * Each entity's fraction is a weighted mix of extract tasks done and publish bytes moved, and
   * the job fraction is the plain mean over entities. For example, weights 0.3 and 0.7 with 5 of
   * 10 tasks and 200 of 800 bytes give (0.3*0.5+0.7*0.25)/1.0 = 0.325; a second entity at 1.0
   * brings the mean to 0.6625. A stage with a zero total counts as 0.
   */
  private double extractProgress(JobProgressInfo progressInfo, double cumulativeProgress) {

    double instantaneousProgress = 0.0;
    for (EntityInfo entityInfo : progressInfo.getEntityInfos().values()) {
      double extractStageProgress = 0.0;
      double publishStageProgress = 0.0;
      double extractStageWeight = entityInfo.getExtractStage().getWeight();
      double publishStageWeight = entityInfo.getPublishStage().getWeight();
      double extractStageCompleted = entityInfo.getExtractStage().getNumTasksCompleted();
      double extractStageTotal = entityInfo.getExtractStage().getTotalNumTasks();
      double publishStageCompleted = entityInfo.getPublishStage().getBytesTransferred();
      double publishStageTotal = entityInfo.getPublishStage().getTotalBytes();

      if (extractStageTotal > 0.0) {
        extractStageProgress = extractStageCompleted / extractStageTotal;
      }

      if (entityInfo.getPublishStage().getTotalBytes() > 0) {
        publishStageProgress = publishStageCompleted / publishStageTotal;
      }

      instantaneousProgress += (extractStageWeight * extractStageProgress + publishStageWeight * publishStageProgress) /
          (extractStageWeight + publishStageWeight);
    }

    // With no entities this is 0.0/0, which is NaN; updateProgress then finds NaN > cumulative
    // false and adds nothing.
    return instantaneousProgress / progressInfo.getEntityInfos().size();
  }

  private void logProgress(JobProgressInfo progressInfo) {

    Map<String, String> instantaneousHrStatus = getInstantaneousHumanReadableStatus(progressInfo.getEntityInfos().values());

    for (Map.Entry<String, String> entry : instantaneousHrStatus.entrySet()) {
      // An entity already seen with the same text is skipped; a new entity or a changed text is
      // summarized and stored.
      if (historicalStatus.containsKey(entry.getKey()) && entry.getValue().equals(historicalStatus.get(entry.getKey()))) {
        logger.info("Status for table id " + entry.getKey() + " has NOT changed since last poll");
        continue;
      }

      logger.info("Status for table id " + entry.getKey() + " is updated since last poll");
      String tableName = IWMetadataHelper.getTableName(entry.getKey());
      String message = "Table " + tableName + ": [" + entry.getValue() + "]";
      ProgressUtil.addToJobSummary(jobId, message);
      //update status
      historicalStatus.put(entry.getKey(), entry.getValue());
    }
  }

  /**
   * Builds one line per entity id, such as "Extract Progress: 5 / 10 tasks;  Publish Progress: 200
   * / 800 bytes"; if an entity id repeats, the last entry wins.
   */
  public Map<String, String> getInstantaneousHumanReadableStatus(Collection<EntityInfo> entityInfos) {
    Map<String, String> result = new HashMap<>();
    for (EntityInfo entityInfo : entityInfos) {
      result.put(entityInfo.getEntityId(), "Extract Progress: " + entityInfo.getExtractStage().getNumTasksCompleted() + " / " +
          entityInfo.getExtractStage().getTotalNumTasks() + " tasks; " + " Publish Progress: " +
          entityInfo.getPublishStage().getBytesTransferred() + " / " +
          entityInfo.getPublishStage().getTotalBytes() + " bytes");
    }
    return result;
  }

  /**
   * Sends one status request for jobId, parses the body as JSON and converts it to an ECBJob; the
   * concrete subclass decides the progress and watermark handling.
   */
  private ECBJob getJob() {
    RestRequest statusRequest = ECBJobServiceGetRequest.builder()
        .agentHost(agentHost)
        .jobId(jobId)
        .build();
    RestResult result = ecbRestClient.executeRequest(statusRequest);
    JsonObject jobJson = new JsonObject(result.getResult());
    ECBJob ecbJob = ECBMetadataUtil.convertJsonToECBJob(jobJson);
    return ecbJob;
  }

  private boolean isECBQueryJob(ECBJob job) {
    return job instanceof ECBQueryToGCSJob ||
        job instanceof ECBQueryToWasbJob ||
        job instanceof ECBQueryToS3Job;
  }

}
