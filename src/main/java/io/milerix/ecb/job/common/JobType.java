/*
 * Lists the kinds of source job; ECBCloudJob switches on these constants to choose which agent and
 * local tasks a job runs.
 */
package io.milerix.ecb.job.common;

public enum JobType {

    SOURCE_STRUCTURED_CDC_MERGE,
    SOURCE_STRUCTURED_CRAWL,
    SOURCE_STRUCTURED_FETCH_METADATA,
    SOURCE_STRUCTURED_REORGANIZE,
    SOURCE_STRUCTURED_CDC,
    SOURCE_CRAWL,
    SOURCE_CDC_MERGE,
    FETCH_METADATA,
    SOURCE_CRAWL_TPT,
    SOURCE_CRAWL_PROCESS_TPT,
    SOURCE_STAGE_TPT,
    SOURCE_CDC_TPT,
    SOURCE_MERGE_TPT,
    SOURCE_STAGE_CDC_MERGE_TPT,
    SOURCE_SEMISTRUCTURED_CRAWL
}
