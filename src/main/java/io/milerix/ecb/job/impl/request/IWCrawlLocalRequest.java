/*
 * Carries the job id and source type for a locally handled crawl; job status updates stay off and
 * the progress factor stays 40.0 unless the builder sets them.
 */
package io.milerix.ecb.job.impl.request;

import io.milerix.metadata.job.ecb.model.ECBSourceTypes;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

@ToString
@Builder
@Getter
public class IWCrawlLocalRequest implements LocalRequest {
    private String jobId;
    private ECBSourceTypes sourceType;
    @Builder.Default
    private Boolean updateJobStatus = false;
    @Builder.Default
    private Double progressFactor = 40.0;
}
