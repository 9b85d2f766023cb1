/* Stand-in for the platform's ECB job model library (not available here): written from the runner's calls. */
package io.milerix.metadata.job.ecb.model;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.Map;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

/**
 * Where a data job puts its files: a bucket and a path under it, with the base config that the
 * three cloud types share.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "@type")
@JsonSubTypes({@JsonSubTypes.Type(S3StorageConfig.class), @JsonSubTypes.Type(GCSStorageConfig.class),
        @JsonSubTypes.Type(WasbStorageConfig.class)})
@Getter
@Setter
@NoArgsConstructor
@SuperBuilder
public abstract class StorageConfig {
    private BaseCloudStorageConfig baseConfig;
    private String bucket;
    private String relativePath;

    public String type() {
        return baseConfig.getType();
    }

    public Map<String, String> metadata() {
        return baseConfig.getMetadata();
    }
}
