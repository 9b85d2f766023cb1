/* Stand-in for the platform's discovery and crawl libraries (not available here): written from the runner's calls. */
package milerix.discovery.utils;

/**
 * A crawl job's settings: its parallelism and connection limit, and the source's password in
 * clear.
 */
public class JobParameters {
    public String jobId;
    public int maxParallelEntities;
    public int maxConnections;
    public String dbPassword;
}
