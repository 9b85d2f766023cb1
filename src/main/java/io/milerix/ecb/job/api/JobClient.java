/*
 * Contract for a client that executes a Request and returns a Result.
 */
package io.milerix.ecb.job.api;

public abstract class JobClient<T extends Request, U extends Result> {

    public abstract U executeRequest(T request);

}
