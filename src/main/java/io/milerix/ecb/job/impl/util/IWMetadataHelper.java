/*
 * Reads and writes metadata in MongoDB: one method sets fields on a source record, and the other
 * resolves table ids to names through a lazily created static cache.
 */
package io.milerix.ecb.job.impl.util;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import milerix.tools.metadata.manager.MetadataManager;
import milerix.tools.mongodb.store;

import java.util.HashMap;
import java.util.Map;

import org.bson.types.ObjectId;

public class IWMetadataHelper {
    private static Map<String, String> tableIdToNameMap;

    public static boolean updateSourceConnection(String sourceId, Map<String, String> sourceParams) {
        BasicDBObject queryObject = new BasicDBObject();
        queryObject.put("_id", new ObjectId(sourceId));
        BasicDBObject updateObject = new BasicDBObject();
        updateObject.putAll(sourceParams);
        DBObject finalUpdateObject = new BasicDBObject();
        // Wrapping in $set changes only the keys present in sourceParams and leaves other stored
        // fields as they are.
        finalUpdateObject.put("$set", updateObject);
        new store("").update("sources", finalUpdateObject, queryObject);
        return true;
    }

    public static String getTableName(String tableId) {
        if(tableIdToNameMap == null)
            tableIdToNameMap = new HashMap<>();
        // Each id is fetched once and then served from the map, so a later rename of that table is
        // not seen here.
        if(!tableIdToNameMap.containsKey(tableId)) {
            BasicDBObject tableObject = MetadataManager.findById(tableId, "tables");
            tableIdToNameMap.put(tableId, tableObject.getString("table"));
        }
        return tableIdToNameMap.get(tableId);
    }
}
