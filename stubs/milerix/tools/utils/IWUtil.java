/* Stand-in for the platform's tools library (not available here): written from the runner's calls, over the MongoDB metadata store. */
package milerix.tools.utils;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;

import milerix.tools.metadata.manager.MetadataManager;
import milerix.tools.mongodb.store;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.bson.types.ObjectId;
import org.json.simple.JSONObject;

public class IWUtil {

    /**
     * The stand-in stores a secret as the Base64 of its text.
     */
    public static String decryptPassword(String encrypted) {
        return new String(Base64.getDecoder().decode(encrypted), StandardCharsets.UTF_8);
    }

    /**
     * The table records that the job's params.tables name, in that order.
     */
    public static BasicDBList getTableList(String jobId) {
        BasicDBObject params = (BasicDBObject) MetadataManager.findById(jobId, "jobs").get("params");
        BasicDBList tables = new BasicDBList();
        for (Object table : (BasicDBList) params.get("tables")) {
            tables.add(MetadataManager.findById(((BasicDBObject) table).getObjectId("_id"), "tables"));
        }
        return tables;
    }

    /**
     * Records the batch id up to which a cdc-batch-id table is ingested. The runner always passes
     * false as the third argument, and the stand-in takes no other case.
     */
    public static void updateMaxBatchId(String tableId, String maxBatchId, boolean onlyIfGreater) {
        store.db("").getCollection("tables").update(new BasicDBObject("_id", new ObjectId(tableId)),
                new BasicDBObject("$set", new BasicDBObject("max_batch_id", maxBatchId)));
    }

    /**
     * Whether a table of another source has this name.
     */
    public static Boolean isDuplicateTable(String tableName, String sourceId) {
        return store.db("").getCollection("tables").count(new BasicDBObject("table", tableName)
                .append("source", new BasicDBObject("$ne", new ObjectId(sourceId)))) > 0;
    }

    /**
     * The table name and its column names, for the platform's search.
     */
    public static String getSearchString(JSONObject table) {
        StringBuilder search = new StringBuilder(String.valueOf(table.get("table")));
        List<?> columns = (List<?>) table.get("columns");
        if (columns != null) {
            for (Object column : columns) {
                search.append(' ').append(((Map<?, ?>) column).get("name"));
            }
        }
        return search.toString();
    }

    /**
     * Adds the engine to the configuration's supporting_engines, once.
     */
    @SuppressWarnings("unchecked")
    public static void addSupportingEngines(String engine, Map configuration) {
        List<String> engines = (List<String>) configuration.computeIfAbsent("supporting_engines", k -> new ArrayList<String>());
        if (!engines.contains(engine)) {
            engines.add(engine);
        }
    }
}
