/* Stand-in for the platform's tools library (not available here): written from the runner's calls, over the MongoDB metadata store. */
package milerix.tools.ExceptionHandling;

public class IWException extends RuntimeException {

    public IWException(String message, Throwable cause) {
        super(message, cause);
    }
}
