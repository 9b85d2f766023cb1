/* Stand-in for the platform's ECB job model library (not available here): written from the runner's calls. */
package io.milerix.metadata.job.ecb.model;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A JDBC source read through one query per table.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OnPremQuerySourceConfig implements SourceConfig {
    private JDBCCredentials credentials;
    private String dbSchema;
    private String dbType;
    private String sourceType;
    private String id;
    private String transportMode;
    private int parallelism;
    private List<TableConfig> tableConfigs;

    @Override
    public List<EntityConfig> entityConfigs() {
        return new ArrayList<>(tableConfigs);
    }
}
