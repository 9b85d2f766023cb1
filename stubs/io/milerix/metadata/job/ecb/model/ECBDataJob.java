/* Stand-in for the platform's ECB job model library (not available here): written from the runner's calls. */
package io.milerix.metadata.job.ecb.model;

import io.milerix.ecb.job.progress.JobProgressInfo;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

/**
 * Moves data from an on-premises source to cloud storage; the agent reports its progress.
 */
@Getter
@Setter
@NoArgsConstructor
@SuperBuilder
public abstract class ECBDataJob extends ECBJob {
    private ECBAgentConfig agentConfig;
    private StorageConfig cloudStorageConfig;
    private SourceConfig onPremSourceConfig;
    private JobProgressInfo progressInfo;
}
