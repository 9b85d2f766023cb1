/* Stand-in for the platform's tools library (not available here): written from the runner's calls, over the MongoDB metadata store. */
package milerix.tools.notification;

public enum EVENT_MESSAGE {
    CRAWL_SUCCESS, CRAWL_FAILED
}
