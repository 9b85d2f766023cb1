/* Stand-in for the platform's ECB job model library (not available here): written from the runner's calls. */
package io.milerix.metadata.job.ecb.exception;

/**
 * Thrown by a request that has no body to give.
 */
public class NotImplementedException extends Exception {
}
