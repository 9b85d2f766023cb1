/*
 * Computes the cloud base path of a file source and sends it with the source id in a metadata
 * update request; the request's success flag is the result. The path is scheme plus bucket plus a
 * normalized "/relativePath/rootDir". A bucket.str entry in the storage metadata takes precedence
 * over the configured bucket.
 */
package io.milerix.ecb.job.impl.tasks;

import milerix.tools.config.IWConf;

import io.milerix.ecb.job.api.Task;
import io.milerix.ecb.job.impl.request.IWMetadataUpdateRequest;
import io.milerix.metadata.job.ecb.model.CloudTypes;
import io.milerix.metadata.job.ecb.model.FileSourceJob;

import java.nio.file.Paths;

@Deprecated
public class IWJobMetadataUpdateTask<T extends FileSourceJob> extends Task {

  private String sourceId;
  private T job;

  public IWJobMetadataUpdateTask(T job) {
    super(job.getJobId());
    this.job = job;
    this.sourceId = job.getFileSourceConfig().getSourceId();
    this.TASK_DESCRIPTION = "Prepare IW source job";
    this.TASK_PROGRESS_WEIGHT = 0.1;
  }

  public IWJobMetadataUpdateTask(String id, String jobId, String sourceId) {
    super(id, jobId);
    this.sourceId = sourceId;
  }

  @Override
  protected boolean executeTask() {
    //configure the source base path here
    String schemeUri = getSchemeURI(job.getCloudStorageConfig().type());
    String relativePathRaw = "/"+ job.getCloudStorageConfig().getRelativePath()+"/"+
        job.getFileSourceConfig().getRootDir();
    String bucket = (String) job.getCloudStorageConfig().metadata().getOrDefault("bucket.str", job.getCloudStorageConfig().getBucket());
    String sourceBasePath = schemeUri + bucket + Paths.get(relativePathRaw).toString();
    return iwLocalClient.executeRequest(IWMetadataUpdateRequest.builder()
        .sourceId(sourceId)
        .sourceBasePath(sourceBasePath)
        .build()).isSuccess();
  }

  /**
   * Type matching ignores case. Any type other than S3, GCS or WASB throws
   * UnsupportedOperationException, which also ends executeTask.
   */
  private String getSchemeURI(String type) {
    String schemeURI = "";
    if(CloudTypes.S3.getType().equalsIgnoreCase(type)){
      schemeURI = isOnEMR()?"s3://":"s3a://";
    }else if(CloudTypes.GCS.getType().equalsIgnoreCase(type)){
      schemeURI = "gs://";
    }else if(CloudTypes.WASB.getType().equalsIgnoreCase(type)){
      schemeURI = "wasb://";
    }else {
      throw new UnsupportedOperationException(String.format("Cloudtype %s not recognized", type));
    }
    return schemeURI;
  }

  private boolean isOnEMR(){
    String platform = IWConf.getConfig().getString("iw_platform","");
    return "emr".equalsIgnoreCase(platform);
  }
}
