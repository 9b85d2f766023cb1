/*
 * Turns the ecbAgent section of job params into a storage config for S3, GCS or Azure blob storage
 * (wasb). The cloud type picks the branch. Each branch wraps a shared base config (type, truncate
 * flag, empty metadata map) with that cloud's bucket, base path and credentials. Any other type is
 * rejected.
 */
package io.milerix.ecb.job.builder;

import com.mongodb.BasicDBObject;

import io.milerix.metadata.job.ecb.model.AccessKeyCredentials;
import io.milerix.metadata.job.ecb.model.AzureCredentials;
import io.milerix.metadata.job.ecb.model.BaseCloudStorageConfig;
import io.milerix.metadata.job.ecb.model.GCSServiceAccountCredentials;
import io.milerix.metadata.job.ecb.model.GCSStorageConfig;
import io.milerix.metadata.job.ecb.model.S3StorageConfig;
import io.milerix.metadata.job.ecb.model.StorageConfig;
import io.milerix.metadata.job.ecb.model.WasbStorageConfig;

import java.util.HashMap;

import org.apache.commons.lang.StringUtils;

public class CloudStorageConfigBuilder {

    public static StorageConfig buildCloudStorageConfig(BasicDBObject params) {
        StorageConfig cloudStorageConfig = null;
        BasicDBObject ecbAgentParams = (BasicDBObject) params.get("ecbAgent");
        String cloudType = ecbAgentParams.getString("cloud_type");
        // azure_blob_store, in any case, is renamed to wasb before the base config is built, so
        // the base config records wasb.
        if ("azure_blob_store".equalsIgnoreCase(cloudType))
            cloudType = "wasb";
        BasicDBObject ecbAgentCloudCredentials = (BasicDBObject) ecbAgentParams.get("credentials");
        // The metadata map is fresh and mutable, so the wasb branch can add the raw bucket string
        // to it.
        BaseCloudStorageConfig baseCloudStorageConfig = BaseCloudStorageConfig.builder()
                .type(cloudType)
                .truncate(shouldTruncate(params))
                .metadata(new HashMap<>())
                .build();
        String basePath = ecbAgentParams.getString("base_path");
        String bucketStr = ecbAgentParams.getString("bucket");
        // Matching is case-insensitive, e.g. S3 selects the s3 branch, though the base config
        // keeps the type as given. A missing cloud_type makes lowerCase return null, and switching
        // on null throws NullPointerException.
        switch (StringUtils.lowerCase(cloudType)) {
            case "s3":
                // S3 credentials carry the access and secret keys together with a credential file
                // path.
                String awsCredentialsPath = ecbAgentCloudCredentials.getString("service_account_file");

                AccessKeyCredentials accessKeyCredentials = AccessKeyCredentials.builder()
                        .accessKey(ecbAgentCloudCredentials.getString("accessKey"))
                        .secretKey(ecbAgentCloudCredentials.getString("secretKey"))
                        .credentialPath(awsCredentialsPath)
                        .build();
                // Surrounding spaces are dropped from the bucket name.
                String awsBucket = bucketStr.trim();
                cloudStorageConfig = S3StorageConfig.builder()
                        .baseConfig(baseCloudStorageConfig)
                        .bucket(awsBucket)
                        .relativePath(basePath)
                        .credentials(accessKeyCredentials)
                        .build();
                break;
            case "gcs":
                String gcsBucket = bucketStr.trim();
                cloudStorageConfig = GCSStorageConfig.builder()
                        .baseConfig(baseCloudStorageConfig)
                        .bucket(gcsBucket)
                        .relativePath(basePath)
                        .credentials(buildGCSCredentials(ecbAgentCloudCredentials))
                        .build();
                break;
            case "wasb":
                // The container is the text before the first @, e.g. data@store gives data. The
                // full string is kept in metadata under bucket.str.
                String bucket = StringUtils.split(bucketStr, "@")[0].trim();
                baseCloudStorageConfig.getMetadata().put("bucket.str", bucketStr);
                cloudStorageConfig = WasbStorageConfig.builder()
                        .baseConfig(baseCloudStorageConfig)
                        .bucket(bucket)
                        .relativePath(basePath)
                        .credentials(AzureCredentials.builder()
                                .credentialFilePath(ecbAgentCloudCredentials.getString("service_account_file"))
                                .build())
                        .build();
                break;
            default:
                // Unknown types fail here instead of returning null.
                throw new IllegalArgumentException("Invalid cloud type " + cloudType);
        }
        return cloudStorageConfig;
    }

    private static GCSServiceAccountCredentials buildGCSCredentials(BasicDBObject ecbAgentCloudCredentials) {
        // When isDefault is true, the default service account is used and no file path is set.
        // Otherwise the path comes from service_account_file.
        Boolean isDefault = ecbAgentCloudCredentials.getBoolean("isDefault");
        GCSServiceAccountCredentials.GCSServiceAccountCredentialsBuilder builder = GCSServiceAccountCredentials.builder();
        if (isDefault)
            builder.defaultServiceAccount(true);
        else
            builder.defaultServiceAccount(false)
                    .customServiceAccountCredentialsPath(ecbAgentCloudCredentials.getString("service_account_file"));
        return builder.build();
    }

    private static Boolean shouldTruncate(BasicDBObject params) {
        // Only an overwrite value of true, in any case, truncates. Missing or other values give
        // false.
        return "true".equalsIgnoreCase(params.getString("overwrite"));
    }
}
