/* Stand-in for the platform's ECB job model library (not available here): written from the runner's calls. */
package io.milerix.metadata.job.ecb.model;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

/**
 * Asks the agent to read the schema of a JDBC source.
 */
@Getter
@Setter
@NoArgsConstructor
@SuperBuilder
public class JDBCSourceSchemaCrawlJob extends ECBSchemaJob {
    private JDBCSourceSchemaCrawlConfig onPremSourceConfig;
}
