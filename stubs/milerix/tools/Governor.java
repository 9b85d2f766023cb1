/* Stand-in for the platform's tools library (not available here): written from the runner's calls, over the MongoDB metadata store. */
package milerix.tools;

import com.mongodb.BasicDBObject;

import milerix.tools.mongodb.store;

import org.bson.types.ObjectId;

/**
 * Records on a source how the last metadata fetch of one of its jobs ended.
 */
public class Governor {

    private static void record(String jobId, String sourceId, BasicDBObject states) {
        store.db("").getCollection("sources").update(new BasicDBObject("_id", new ObjectId(sourceId)),
                new BasicDBObject("$set", states.append("meta_fetch_job", jobId)));
    }

    public static void sourceMetaFetchCompleted(String jobId, String sourceId) {
        record(jobId, sourceId, new BasicDBObject("meta_fetch_state", "completed"));
    }

    public static void sourceAdditionalMetaFetchCompleted(String jobId, String sourceId) {
        record(jobId, sourceId, new BasicDBObject("additional_meta_fetch_state", "completed"));
    }

    public static void sourceMetaOrAdditionalMetaFetchFailed(String jobId, String sourceId) {
        record(jobId, sourceId, new BasicDBObject("meta_fetch_state", "failed").append("additional_meta_fetch_state", "failed"));
    }
}
