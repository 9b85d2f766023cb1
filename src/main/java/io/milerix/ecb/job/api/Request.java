/*
 * Marker type for anything a JobClient can execute.
 */
package io.milerix.ecb.job.api;

public interface Request {

}
