/*
 * HTTP methods that a REST request may use.
 */
package io.milerix.ecb.job.api;

public enum RestRequestMethod {

    GET, POST, PUT
}
