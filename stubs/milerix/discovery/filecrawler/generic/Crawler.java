/* Stand-in for the platform's ingestion engine (not available here): it marks the job's tables ingested, with no data moved. */
package milerix.discovery.filecrawler.generic;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;

import milerix.tools.metadata.manager.MetadataManager;
import milerix.tools.mongodb.store;
import milerix.tools.progress.ProgressUtil;

import java.util.Date;

public class Crawler {

    public enum DFIJobType {
        META_CRAWL
    }

    /**
     * Ingests each table of the job's params.tables, with a summary line for each, then adds
     * progressFactor to the job's progress. False when there is no such job.
     */
    public static boolean doCrawl(String jobId, Boolean updateJobStatus, Double progressFactor) {
        BasicDBObject job = MetadataManager.findById(jobId, "jobs");
        if (job == null) {
            return false;
        }
        for (Object table : (BasicDBList) ((BasicDBObject) job.get("params")).get("tables")) {
            Object tableId = ((BasicDBObject) table).get("_id");
            store.db("").getCollection("tables").update(new BasicDBObject("_id", tableId), new BasicDBObject("$set",
                    new BasicDBObject("state", "ingested").append("isCrawled", true).append("last_ingested_time", new Date())));
            ProgressUtil.addToJobSummary(jobId, "Ingested table " + MetadataManager.findById(tableId.toString(), "tables").getString("table"));
        }
        ProgressUtil.updateProgress(jobId, progressFactor);
        if (updateJobStatus) {
            ProgressUtil.updateStatus(jobId, "completed");
        }
        return true;
    }
}
