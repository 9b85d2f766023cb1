/* Stand-in for the platform's ECB job model library (not available here): written from the runner's calls. */
package io.milerix.metadata.job.ecb.model;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.List;

/**
 * The on-premises side of a data job: the entities that it moves.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "@type")
@JsonSubTypes({@JsonSubTypes.Type(OnPremQuerySourceConfig.class), @JsonSubTypes.Type(FileSourceConfig.class)})
public interface SourceConfig {

    List<EntityConfig> entityConfigs();
}
