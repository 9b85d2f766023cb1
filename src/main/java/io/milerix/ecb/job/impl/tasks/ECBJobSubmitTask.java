/*
 * Submits a job definition to the agent. The job document's _id becomes the task's job id,
 * ECBJobObjectBuilder renders the document's params sub-document to JSON, and the create request's
 * success flag is the task's result.
 */
package io.milerix.ecb.job.impl.tasks;

import com.mongodb.BasicDBObject;

import io.milerix.ecb.job.api.Task;
import io.milerix.ecb.job.builder.ECBJobObjectBuilder;
import io.milerix.ecb.job.impl.client.ECBRestClient;
import io.milerix.ecb.job.impl.request.ECBJobServiceCreateRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Task to submit the ECB job to the agent
 *
 */
public class ECBJobSubmitTask extends Task {
  private static final Logger logger = LoggerFactory.getLogger(ECBJobSubmitTask.class.getName());

  private String agentHost;
  private BasicDBObject jobObject;
  private ECBRestClient ecbRestClient;

  public ECBJobSubmitTask(BasicDBObject jobObject, String agentHost, ECBRestClient ecbRestClient ) {
    // getObjectId needs _id to hold an ObjectId; its string form becomes the jobId used by the
    // builder and the logs.
    super(jobObject.getObjectId("_id").toString());
    this.jobObject = jobObject;
    this.agentHost = agentHost;
    this.ecbRestClient = ecbRestClient;
    this.TASK_DESCRIPTION = "Submit ECB Agent Job";
    this.TASK_PROGRESS_WEIGHT = 0.1;
  }

  @Override
  protected boolean executeTask() {
    logger.debug("Executing ECB Job for (jobId,taskId) (" + jobId+","+id+")");

    ECBJobObjectBuilder jobObjectBuilder = new ECBJobObjectBuilder(jobId);
    // A params value of any other type makes this cast throw ClassCastException.
    String jobObjectJsonStr = jobObjectBuilder.buildJobObjectJsonStr((BasicDBObject) jobObject.get("params"));
    logger.debug("Submitting job Object: "+ jobObjectJsonStr);

    return ecbRestClient.executeRequest(ECBJobServiceCreateRequest.builder()
        .agentHost(agentHost)
        .jobJsonStr(jobObjectJsonStr)
        .build()).isSuccess();
  }
}
