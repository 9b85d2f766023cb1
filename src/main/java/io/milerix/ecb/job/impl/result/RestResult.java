package io.milerix.ecb.job.impl.result;

import io.milerix.ecb.job.api.Result;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Outcome of a REST request to the ECB agent: success, and the response body when there is one.
 */
@Getter
@Setter
@ToString
public class RestResult extends Result {
    private boolean success;
    private String result;
}
