/* Stand-in for the platform's ECB job model library (not available here): written from the runner's calls. */
package io.milerix.metadata.job.ecb.model;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A file source under rootDir, read one directory config at a time.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class FileSourceConfig implements SourceConfig {
    private String sourceId;
    private String sourceType;
    private String filesystem;
    private int parallelism;
    private String rootDir;
    private List<DirConfig> configs;

    @Override
    public List<EntityConfig> entityConfigs() {
        return new ArrayList<>(configs);
    }
}
