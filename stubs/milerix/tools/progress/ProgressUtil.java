/* Stand-in for the platform's tools library (not available here): written from the runner's calls, over the MongoDB metadata store. */
package milerix.tools.progress;

import com.mongodb.BasicDBObject;

import milerix.tools.mongodb.store;

import java.util.Date;

import org.bson.types.ObjectId;

/**
 * Writes a job's status, times, progress, errors and summary lines on its record in "jobs".
 */
public class ProgressUtil {

    private static void update(String jobId, String operator, String field, Object value) {
        store.db("").getCollection("jobs").update(new BasicDBObject("_id", new ObjectId(jobId)),
                new BasicDBObject(operator, new BasicDBObject(field, value)));
    }

    public static void updateStatus(String jobId, String status) {
        update(jobId, "$set", "status", status);
    }

    public static void updateJobStartTime(String jobId) {
        update(jobId, "$set", "startTime", new Date());
    }

    public static void updateJobEndTime(String jobId) {
        update(jobId, "$set", "endTime", new Date());
    }

    public static void addError(String jobId, String entityId, Exception e) {
        update(jobId, "$push", "errors", new BasicDBObject("entity", entityId).append("message", String.valueOf(e)));
    }

    /**
     * Adds value to the job's progress.
     */
    public static void updateProgress(String jobId, double value) {
        updateProgress(jobId, value, true);
    }

    /**
     * Adds value to the job's progress, or sets the progress to it when increment is false.
     */
    public static void updateProgress(String jobId, double value, boolean increment) {
        update(jobId, increment ? "$inc" : "$set", "progress", value);
    }

    public static void addToJobSummary(String jobId, String message) {
        update(jobId, "$push", "summary", message);
    }

    public static void addToJobSummary(String jobId, String type, String message) {
        addToJobSummary(jobId, type + ": " + message);
    }
}
