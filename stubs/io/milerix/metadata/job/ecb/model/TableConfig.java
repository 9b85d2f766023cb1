/* Stand-in for the platform's ECB job model library (not available here): written from the runner's calls. */
package io.milerix.metadata.job.ecb.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One table of a query job; script is set for TPT or BCP transports only.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TableConfig implements EntityConfig {
    private String id;
    private String name;
    private String syncType;
    private ECBDataFetchQuery query;
    private TPTScript script;
    private int parallelism;
    private String schemaJsonStr;

    @JsonIgnore
    @Override
    public String getEntityId() {
        return id;
    }
}
