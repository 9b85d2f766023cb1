/* Stand-in for the platform's tools library (not available here): written from the runner's calls, over the MongoDB metadata store. */
package milerix.tools.mongodb;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;

import milerix.tools.config.IWConf;

import java.util.Map;

import org.apache.commons.configuration.Configuration;
import org.bson.types.ObjectId;

/**
 * The metadata store: a MongoDB database at the address of the metadb_* settings.
 */
public class store {

    private static MongoClient client;

    private final String databaseName;

    /**
     * An empty name means the metadata database of the settings.
     */
    public store(String databaseName) {
        this.databaseName = databaseName;
    }

    public static synchronized DB db(String databaseName) {
        Configuration conf = IWConf.getConfig();
        if (client == null) {
            client = new MongoClient(conf.getString("metadb_host", "localhost"), conf.getInt("metadb_port", 27017));
        }
        return client.getDB(databaseName == null || databaseName.isEmpty() ? conf.getString("metadb_name", "milerix") : databaseName);
    }

    public static DBObject getObjectById(String collection, ObjectId id) {
        return db("").getCollection(collection).findOne(new BasicDBObject("_id", id));
    }

    public void update(String collection, DBObject object, DBObject query) {
        db(databaseName).getCollection(collection).update(query, object);
    }

    public ObjectId insert(String collection, Map object) {
        BasicDBObject document = new BasicDBObject(object);
        db(databaseName).getCollection(collection).insert(document);
        return document.getObjectId("_id");
    }
}
