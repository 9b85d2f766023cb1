/* Stand-in for the platform's ECB job model library (not available here): written from the runner's calls. */
package io.milerix.metadata.job.ecb.model;

public enum ECBJobType {
    JDBC_SCHEMA, QUERY_S3, QUERY_GCS, QUERY_WASB
}
