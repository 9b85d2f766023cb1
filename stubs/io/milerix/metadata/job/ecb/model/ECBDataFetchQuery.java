/* Stand-in for the platform's ECB job model library (not available here): written from the runner's calls. */
package io.milerix.metadata.job.ecb.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The SELECT that fetches one table.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ECBDataFetchQuery {
    private String query;
}
