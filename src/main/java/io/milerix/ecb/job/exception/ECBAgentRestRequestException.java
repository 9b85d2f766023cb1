/*
 * Checked exception for a REST request to the agent that could not be carried out, so callers must
 * catch or declare it.
 */
package io.milerix.ecb.job.exception;

public class ECBAgentRestRequestException extends Exception {

    public ECBAgentRestRequestException() {
    }

    public ECBAgentRestRequestException(String message) {
        super(message);
    }

    public ECBAgentRestRequestException(String message, Throwable cause) {
        super(message, cause);
    }

    public ECBAgentRestRequestException(Throwable cause) {
        super(cause);
    }

    /**
     * Passes the suppression and writable-stack-trace flags unchanged to Exception.
     */
    public ECBAgentRestRequestException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
