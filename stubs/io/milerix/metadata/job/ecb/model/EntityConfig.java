/* Stand-in for the platform's ECB job model library (not available here): written from the runner's calls. */
package io.milerix.metadata.job.ecb.model;

/**
 * One entity of a data job: a table or a directory.
 */
public interface EntityConfig {

    String getEntityId();

    String getSyncType();
}
