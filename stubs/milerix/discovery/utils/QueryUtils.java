/* Stand-in for the platform's discovery and crawl libraries (not available here): written from the runner's calls. */
package milerix.discovery.utils;

import com.mongodb.BasicDBObject;

import milerix.tools.mongodb.store;

import org.bson.types.ObjectId;

public class QueryUtils {

    /**
     * Records the time from which the next incremental run of the entity ("table") starts.
     */
    public static void updateStartTime(String entityType, String entityId, String startTime, String syncType) {
        store.db("").getCollection(entityType + "s").update(new BasicDBObject("_id", new ObjectId(entityId)),
                new BasicDBObject("$set", new BasicDBObject("last_ingested_cdc_value", startTime)));
    }
}
