/*
 * Holds a source id and base path for a locally handled metadata update request.
 */
package io.milerix.ecb.job.impl.request;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

@Deprecated
@ToString
@Builder
@Getter
public class IWMetadataUpdateRequest implements LocalRequest {
    String sourceId;
    String sourceBasePath;
}
