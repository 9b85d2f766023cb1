/* Stand-in for the platform's ECB job model library (not available here): written from the runner's calls. */
package io.milerix.metadata.job.ecb.model;

public enum CloudTypes {
    S3("s3"), GCS("gcs"), WASB("wasb");

    private final String type;

    CloudTypes(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
