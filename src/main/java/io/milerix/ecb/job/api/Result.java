/*
 * Outcome of a request, which must say whether it succeeded.
 */
package io.milerix.ecb.job.api;

public abstract class Result {

    public abstract boolean isSuccess();
}
