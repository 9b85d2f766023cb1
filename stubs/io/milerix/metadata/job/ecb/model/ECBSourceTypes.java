/* Stand-in for the platform's ECB job model library (not available here): written from the runner's calls. */
package io.milerix.metadata.job.ecb.model;

public enum ECBSourceTypes {
    RDBMS("rdbms"), FILE("file");

    private final String type;

    ECBSourceTypes(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
