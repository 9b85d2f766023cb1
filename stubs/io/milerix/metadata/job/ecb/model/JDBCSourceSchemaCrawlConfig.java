/* Stand-in for the platform's ECB job model library (not available here): written from the runner's calls. */
package io.milerix.metadata.job.ecb.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The source of a schema crawl; an empty table list means every table of the schema.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class JDBCSourceSchemaCrawlConfig {
    private JDBCCredentials credentials;
    private String sourceType;
    private String dbSchema;
    private String dbType;
    private String transport;
    private String id;
    private int parallelism;
    private boolean overwrite;
    private List<String> tables;
}
