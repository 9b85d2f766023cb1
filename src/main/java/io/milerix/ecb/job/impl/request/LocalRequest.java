package io.milerix.ecb.job.impl.request;

import io.milerix.ecb.job.api.Request;

/**
 * Marker interface for requests handled locally
 */
public interface LocalRequest extends Request {

}
