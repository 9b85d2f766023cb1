/* Stand-in for the platform's ingestion engine (not available here): it marks the job's tables ingested, with no data moved. */
package milerix.discovery.main;

import milerix.discovery.filecrawler.generic.Crawler;

import java.io.IOException;

public class Main {

    /**
     * Ingests the tables of the job whose id is args[0], as the file crawler does, with no share
     * of the job's progress.
     */
    public static boolean startCrawl(String[] args, boolean calledByAgentJob) throws IOException {
        return Crawler.doCrawl(args[0], false, 0d);
    }
}
