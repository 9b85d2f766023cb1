/* Stand-in for the platform's tools library (not available here): written from the runner's calls, over the MongoDB metadata store. */
package milerix.tools.metadata.manager;

import com.mongodb.BasicDBObject;

import milerix.tools.mongodb.store;

import org.bson.types.ObjectId;

public class MetadataManager {

    /**
     * The record with this id, or null when there is none.
     */
    public static BasicDBObject findById(ObjectId id, String collection) {
        return (BasicDBObject) store.getObjectById(collection, id);
    }

    public static BasicDBObject findById(String id, String collection) {
        return findById(new ObjectId(id), collection);
    }
}
