/* Stand-in for the platform's ECB job model library (not available here): written from the runner's calls. */
package io.milerix.metadata.job.ecb.model;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The cloud type, whether the target is emptied first, and free-form metadata.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class BaseCloudStorageConfig {
    private String type;
    private Boolean truncate;
    private Map<String, String> metadata;
}
