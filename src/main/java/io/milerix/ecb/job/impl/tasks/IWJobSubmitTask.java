/*
 * Starts local ingestion for jobId and returns whether the crawl request succeeded.
 */
package io.milerix.ecb.job.impl.tasks;

import io.milerix.ecb.job.api.Task;
import io.milerix.ecb.job.impl.request.IWCrawlLocalRequest;
import io.milerix.metadata.job.ecb.model.ECBSourceTypes;

public class IWJobSubmitTask extends Task {

  private ECBSourceTypes sourceType;

  public IWJobSubmitTask(String jobId) {
    super(jobId);
    this.TASK_DESCRIPTION = "IW Source Ingestion";
    this.TASK_PROGRESS_WEIGHT = 0.4;
  }

  public IWJobSubmitTask(String jobId, ECBSourceTypes sourceType) {
    this(jobId);
    this.sourceType = sourceType;
  }

  public IWJobSubmitTask(String id, String jobId) {
    super(id, jobId);
  }

  @Override
  protected boolean executeTask() {
    return iwLocalClient.executeRequest(IWCrawlLocalRequest.builder().jobId(jobId)
        .updateJobStatus(false)
        .progressFactor(this.TASK_PROGRESS_WEIGHT * 100)
        .sourceType(sourceType)
        .build()).isSuccess();
  }
}
