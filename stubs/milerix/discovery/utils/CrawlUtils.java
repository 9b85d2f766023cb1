/* Stand-in for the platform's discovery and crawl libraries (not available here): written from the runner's calls. */
package milerix.discovery.utils;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import milerix.tools.mongodb.store;

import org.bson.types.ObjectId;

public class CrawlUtils {

    /**
     * The job's connections shared evenly among its tables; 0 when there are more tables than
     * connections.
     */
    public static int getNumConnectionsForEntity(int maxConnections, BasicDBObject tableFromJob, int totalTables) {
        return totalTables == 0 ? maxConnections : maxConnections / totalTables;
    }

    /**
     * Gives each table of the source that has no target path the default one, under the source.
     */
    public static void addDefaultPathsForEachTable(String sourceId, String jobId) {
        DBObject source = store.getObjectById("sources", new ObjectId(sourceId));
        for (Object tableId : (BasicDBList) source.get("tables")) {
            store.db("").getCollection("tables").update(
                    new BasicDBObject("_id", tableId).append("target_hdfs_path", new BasicDBObject("$exists", false)),
                    new BasicDBObject("$set", new BasicDBObject("target_hdfs_path", "/milerix/sources/" + sourceId + "/" + tableId)));
        }
    }
}
