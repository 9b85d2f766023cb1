/* Stand-in for the platform's ECB job model library (not available here): written from the runner's calls. */
package io.milerix.metadata.job.ecb.model;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.Map;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "@type")
@JsonSubTypes({
        @JsonSubTypes.Type(JDBCSourceSchemaCrawlJob.class),
        @JsonSubTypes.Type(ECBQueryToS3Job.class),
        @JsonSubTypes.Type(ECBQueryToGCSJob.class),
        @JsonSubTypes.Type(ECBQueryToWasbJob.class),
        @JsonSubTypes.Type(ECBFileToS3Job.class),
        @JsonSubTypes.Type(ECBFileToGCSJob.class),
        @JsonSubTypes.Type(ECBFileToWasbJob.class)})
@Getter
@Setter
@NoArgsConstructor
@SuperBuilder
public abstract class ECBJob {
    private String jobId;
    private ECBJobType jobType;
    private boolean isSchemaCrawl;
    private Map<String, String> jobMetadata;
    /** Set by the agent: a ConfigurationKeys.ExecutionStatus name. */
    private String jobStatus;
}
