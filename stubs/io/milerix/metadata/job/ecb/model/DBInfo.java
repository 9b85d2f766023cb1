/* Stand-in for the platform's ECB job model library (not available here): written from the runner's calls. */
package io.milerix.metadata.job.ecb.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DBInfo {
    private String dbCategory;
    private String dbSchema;
    private String dbType;
    private String transport;

    /**
     * The transports that export through a script rather than JDBC.
     */
    public boolean isTPTOrBCP() {
        return "tpt".equalsIgnoreCase(transport) || "bcp".equalsIgnoreCase(transport);
    }
}
