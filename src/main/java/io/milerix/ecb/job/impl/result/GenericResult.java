package io.milerix.ecb.job.impl.result;

import io.milerix.ecb.job.api.Result;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Outcome of a request handled in-process by the IWLocalClient.
 */
@Getter
@Setter
@ToString
public class GenericResult extends Result {
    private boolean success;
}
