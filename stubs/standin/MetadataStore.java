/* Stand-in for the platform's MongoDB metadata store: mongo-java-server in memory at the address
 * of the metadb_* settings, loaded from a JSON file. */
package standin;

import com.mongodb.BasicDBObject;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import milerix.tools.config.IWConf;
import milerix.tools.mongodb.store;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

public class MetadataStore {

    public static MongoServer start(String host, int port) {
        MongoServer server = new MongoServer(new MemoryBackend());
        server.bind(host, port);
        return server;
    }

    /**
     * Inserts the documents of {"collection": [document, ...], ...}, written in MongoDB extended
     * JSON ({"$oid": "..."} for an ObjectId).
     */
    @SuppressWarnings("unchecked")
    public static void load(String json) {
        for (Map.Entry<String, Object> collection : BasicDBObject.parse(json).entrySet()) {
            for (Object document : (List<Object>) collection.getValue()) {
                store.db("").getCollection(collection.getKey()).insert((BasicDBObject) document);
            }
        }
    }

    /**
     * Usage: MetadataStore [records.json]. Serves until stopped.
     */
    public static void main(String[] args) throws Exception {
        String host = IWConf.getConfig().getString("metadb_host", "localhost");
        int port = IWConf.getConfig().getInt("metadb_port", 27017);
        start(host, port);
        if (args.length > 0) {
            load(new String(Files.readAllBytes(Paths.get(args[0]))));
        }
        System.out.println("Metadata store listening on " + host + ":" + port);
        Thread.currentThread().join();
    }
}
