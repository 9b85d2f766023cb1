/* Stand-in for the platform's ECB job model library (not available here): written from the runner's calls. */
package io.milerix.metadata.job.ecb.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One directory of a file job, with the file name patterns to take and to leave.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DirConfig implements EntityConfig {
    private String id;
    private boolean ingestSubDirs;
    private String dirCanonicalPath;
    private List<String> excludePattern;
    private List<String> includePattern;
    private String syncType;

    @JsonIgnore
    @Override
    public String getEntityId() {
        return id;
    }
}
