/*
 * Starts once per JVM, in the static initializer, a metadata store and two agent servers on free
 * ports, and sets the configuration Main reads: the store port, SSL off, the agent user name and a
 * zero poll interval. Every test class that statically imports these members therefore shares the
 * same servers and stored records. The remaining methods build records in the shapes Main reads,
 * run a job through Main in-process, and read results back from the store and the agent.
 */
package io.milerix.ecb.job;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;

import milerix.tools.config.IWConf;
import milerix.tools.metadata.manager.MetadataManager;
import milerix.tools.mongodb.store;

import io.milerix.metadata.job.ecb.ECBMetadataUtil;
import io.milerix.metadata.job.ecb.model.ECBJob;
import io.vertx.core.json.JsonObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;

import org.bson.types.ObjectId;

import standin.EcbAgent;
import standin.MetadataStore;

/**
 * The metadata store and the ECB agent stand-ins, started once in the test process, and the
 * records that the tests write to them.
 */
public final class TestHosts {

    public static final String USER = "ecb";
    public static final String PASSWORD = "agent-secret";
    /**
     * DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes, and
     * INIT runs the sample script when a connection opens.
     */
    public static final String H2 = "jdbc:h2:mem:onprem;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'stubs/sample/sales.sql'";
    public static final String AGENT;
    public static final String REFUSING_AGENT;

    static {
        try {
            // Binding to port 0 lets the system choose a free port, which is then read back and
            // handed to Main through the configuration.
            int port = MetadataStore.start("localhost", 0).getLocalAddress().getPort();
            IWConf.getConfig().setProperty("metadb_port", port);
            IWConf.getConfig().setProperty("enable_ssl", false);
            IWConf.getConfig().setProperty("ecb_username", USER);
            // A zero interval lets the poll task query the agent again without waiting.
            IWConf.getConfig().setProperty("ecb_job_poll_interval_secs", 0);
            AGENT = "localhost:" + EcbAgent.start(0, USER, PASSWORD, null, null).getAddress().getPort();
            // This agent expects the password "other", while ecbAgent always encodes PASSWORD, so
            // every request sent to it is refused.
            REFUSING_AGENT = "localhost:" + EcbAgent.start(0, USER, "other", null, null).getAddress().getPort();
        } catch (Exception e) {
            // Wrapping the failure makes any use of this class fail at once instead of running
            // tests against missing servers.
            throw new ExceptionInInitializerError(e);
        }
    }

    private TestHosts() {
    }

    public static ObjectId insert(String collection, BasicDBObject record) {
        // A caller-supplied _id is kept, so a source can be inserted after tables that already
        // refer to it; the id is returned either way.
        record.putIfAbsent("_id", new ObjectId());
        store.db("").getCollection(collection).insert(record);
        return record.getObjectId("_id");
    }

    public static BasicDBObject find(String collection, ObjectId id) {
        return MetadataManager.findById(id, collection);
    }

    public static BasicDBList list(Object... items) {
        BasicDBList list = new BasicDBList();
        list.addAll(List.of(items));
        return list;
    }

    /**
     * Points at the H2 SALES schema; transport becomes connection_method, such as jdbc or tpt.
     */
    public static BasicDBObject connection(String transport) {
        return new BasicDBObject("schema", "SALES").append("database", "h2").append("connection_method", transport)
                .append("connection_string", H2).append("username", "sa").append("password", "").append("driver_name", "org.h2.Driver");
    }

    public static BasicDBObject ecbAgent(String endpoint, String cloudType, String bucket) {
        // auth_key is PASSWORD in Base64; endpoint picks which agent receives the job.
        return new BasicDBObject("_id", new ObjectId()).append("endpoint", endpoint)
                .append("auth_key", Base64.getEncoder().encodeToString(PASSWORD.getBytes()))
                .append("cloud_type", cloudType).append("bucket", bucket).append("base_path", "landing")
                .append("credentials", new BasicDBObject("accessKey", "key").append("secretKey", "secret").append("isDefault", true));
    }

    public static BasicDBObject jobTable(ObjectId tableId, String syncType) {
        // source_relative_path is t<id>, the directory name the file tests create, and ID is the
        // watermark column of the sample tables.
        return new BasicDBObject("_id", tableId).append("ingestion_configuration", new BasicDBObject("sync_type", syncType)
                .append("watermark_column", "ID").append("source_relative_path", "t" + tableId).append("include_filename_regex", ".*csv"));
    }

    /**
     * Each column becomes an object with only a name; sourceId may be null for tables listed on a
     * source instead.
     */
    public static ObjectId table(ObjectId sourceId, String name, String... columns) {
        BasicDBList columnList = new BasicDBList();
        for (String column : columns) {
            columnList.add(new BasicDBObject("name", column));
        }
        return insert("tables", new BasicDBObject("table", name).append("origTableName", name).append("source", sourceId)
                .append("columns", columnList));
    }

    /**
     * A job record for the source, with params.source set; Main then runs it.
     */
    public static ObjectId runJob(String jobType, ObjectId sourceId, BasicDBObject params) {
        // params is changed in place: source is appended to the caller's object as a hex string.
        ObjectId jobId = insert("jobs", new BasicDBObject("jobType", jobType).append("entityId", sourceId)
                .append("params", params.append("source", sourceId.toHexString())));
        // Main runs in this thread, so the job has ended by the time the id is returned.
        Main.main(new String[] {"-jobId", jobId.toHexString()});
        return jobId;
    }

    /**
     * The job as the agent keeps it, or null when it never received it.
     */
    public static ECBJob agentJob(ObjectId jobId) throws Exception {
        // Always reads from AGENT over plain HTTP with USER and PASSWORD, so it cannot see jobs
        // sent to other agents.
        HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://" + AGENT + "/get/" + jobId))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString((USER + ":" + PASSWORD).getBytes())).build(),
                HttpResponse.BodyHandlers.ofString());
        return response.statusCode() == 404 ? null : ECBMetadataUtil.convertJsonToECBJob(new JsonObject(response.body()));
    }

    public static List<Object> notifications(ObjectId sourceId) {
        // Returns the message of every notification whose entity is the source, in the store's
        // order.
        return store.db("").getCollection("notifications").find(new BasicDBObject("entity", sourceId)).toArray()
                .stream().map(n -> n.get("message")).collect(Collectors.toList());
    }
}
