/* Stand-in for the platform's ECB job model library (not available here): written from the runner's calls. */
package io.milerix.metadata.job.ecb.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

@NoArgsConstructor
@SuperBuilder
public abstract class FileSourceJob extends ECBDataJob {

    @JsonIgnore
    public FileSourceConfig getFileSourceConfig() {
        return (FileSourceConfig) getOnPremSourceConfig();
    }
}
