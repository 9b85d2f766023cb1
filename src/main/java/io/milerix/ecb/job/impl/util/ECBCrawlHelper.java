/*
 * Runs a local crawl for a request: FILE sources go to the file crawler with the job id,
 * status-update setting and progress factor, and any other source type goes to the database
 * crawler keyed by job id alone. Both paths report whether the crawl succeeded.
 */
package io.milerix.ecb.job.impl.util;

import milerix.discovery.filecrawler.generic.Crawler;
import milerix.discovery.main.Main;

import io.milerix.ecb.job.impl.request.IWCrawlLocalRequest;
import io.milerix.metadata.job.ecb.model.ECBSourceTypes;

import java.io.IOException;

public class ECBCrawlHelper {

    public static boolean crawl(IWCrawlLocalRequest request) {
        ECBSourceTypes sourceType = request.getSourceType();
        if(sourceType == ECBSourceTypes.FILE)
            return fileCrawl(request);
        else
            return rdbmsCrawl(request);
    }

    private static boolean fileCrawl(IWCrawlLocalRequest request) {
        return Crawler.doCrawl(request.getJobId(), request.getUpdateJobStatus(), request.getProgressFactor());
    }

    private static boolean rdbmsCrawl(IWCrawlLocalRequest request) {
        String jobId = request.getJobId();
        boolean isSucessful = false;
        try {
            isSucessful = Main.startCrawl(new String[] {jobId}, true);
        } catch (IOException e) {
            // ignore
        }
        return isSucessful;
    }

}
