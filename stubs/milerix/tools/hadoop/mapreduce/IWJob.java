/* Stand-in for the platform's tools library (not available here): written from the runner's calls, over the MongoDB metadata store. */
package milerix.tools.hadoop.mapreduce;

public class IWJob {

    public enum JOB_TYPE {
        CRAWL
    }
}
