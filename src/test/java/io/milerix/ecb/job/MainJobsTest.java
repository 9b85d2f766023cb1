/*
 * Runs each job type end to end through Main against the metadata store and agents that TestHosts
 * starts, then reads back what Main left behind: the job's status, progress and summary, the
 * source and table fields, the single notification for the source, and the job the agent received.
 * Every test builds its records with the TestHosts helpers, calls runJob (which runs Main
 * in-process and returns only after it finishes), and then checks with find, agentJob and
 * notifications. Tests that loop over variants create fresh tables and sources with new ids on
 * each pass, so one pass never sees another's records in the shared store. The HTTPS test changes
 * global configuration and restores it in a finally block, because every test class in the JVM
 * reads the same settings.
 */
package io.milerix.ecb.job;

import static io.milerix.ecb.job.TestHosts.*;
import static org.junit.jupiter.api.Assertions.*;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;

import milerix.tools.config.IWConf;

import io.milerix.metadata.job.ecb.model.DirConfig;
import io.milerix.metadata.job.ecb.model.ECBDataJob;
import io.milerix.metadata.job.ecb.model.ECBQueryToGCSJob;
import io.milerix.metadata.job.ecb.model.ECBQueryToS3Job;
import io.milerix.metadata.job.ecb.model.ECBQueryToWasbJob;
import io.milerix.metadata.job.ecb.model.FileSourceConfig;
import io.milerix.metadata.job.ecb.model.OnPremQuerySourceConfig;
import io.milerix.metadata.job.ecb.model.TableConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bson.types.ObjectId;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.EcbAgent;

/**
 * Each job type run through Main against the metadata store and agent stand-ins.
 */
class MainJobsTest {

    /**
     * Inserts a source with the jdbc connection and returns its new id; String.valueOf turns a
     * Path into its text and a null base path into the text "null", so the field is always a
     * string.
     */
    private static ObjectId source(String type, String subtype, Object basePath, Object tables) {
        return insert("sources", new BasicDBObject("sourceType", type).append("sourceSubtype", subtype)
                .append("source_base_path", String.valueOf(basePath)).append("connection", connection("jdbc")).append("tables", tables));
    }

    /**
     * Params for a fetch_metadata job; overwrite is passed as text, and the agent endpoint decides
     * the outcome, since AGENT accepts the shared credentials and REFUSING_AGENT was started with
     * another password.
     */
    private static BasicDBObject fetchParams(String overwrite, String agent) {
        return new BasicDBObject("crawl", "schema").append("overwrite", overwrite).append("connection", connection("jdbc"))
                .append("ecbAgent", ecbAgent(agent, "s3", "bucket"));
    }

    /**
     * Because each test uses a new source id, the notification list holds only this run's message,
     * so exactly one entry is expected.
     */
    private static void assertEnded(ObjectId jobId, ObjectId sourceId, String status, String notification) {
        assertEquals(status, find("jobs", jobId).getString("status"));
        assertEquals(List.of(notification), notifications(sourceId));
    }

    @Test
    void fetchMetadataImportsTheSchemaKeepingOrOverwritingListedTables() {
        // Both overwrite values run against new records, and each pass must end with the same
        // table list.
        for (String overwrite : new String[] {"true", "false"}) {
            ObjectId listed = table(null, "CUSTOMERS");
            ObjectId sourceId = source("rdbms", "structured", null, list(listed));
            ObjectId jobId = runJob("fetch_metadata", sourceId, fetchParams(overwrite, AGENT));

            BasicDBObject source = find("sources", sourceId);
            BasicDBList tables = (BasicDBList) source.get("tables");
            // The listed CUSTOMERS id must stay first and the crawled ORDERS table is appended
            // after it, giving two entries.
            assertEquals(2, tables.size(), "overwrite " + overwrite);
            assertEquals(listed, tables.get(0));
            BasicDBObject orders = find("tables", (ObjectId) tables.get(1));
            assertEquals("ORDERS", orders.getString("table"));
            assertEquals(sourceId, orders.get("source"));
            BasicDBObject ingestion = (BasicDBObject) orders.get("ingestion_configuration");
            assertEquals("full-load", ingestion.getString("sync_type"));
            assertEquals("orders", ingestion.getString("hive_table_name"));
            // table() stored CUSTOMERS with an empty column list, so 3 columns means the schema
            // overwrote it and 0 means the listed table was left as it was.
            int customerColumns = ((BasicDBList) find("tables", listed).get("columns")).size();
            assertEquals("true".equals(overwrite) ? 3 : 0, customerColumns);
            assertEquals("completed", source.getString("meta_fetch_state"));
            assertEquals("completed", source.getString("additional_meta_fetch_state"));
            assertEnded(jobId, sourceId, "completed", "CRAWL_SUCCESS");
        }
    }

    @Test
    void queryCrawlSendsTheQueriesUpdatesWatermarksAndIngests() throws Exception {
        // Each row is job type, cloud type and the job class the agent must receive; the
        // upper-case SOURCE_CDC_MERGE is expected to build a query job just like source_crawl.
        Object[][] runs = {{"source_crawl", "s3", ECBQueryToS3Job.class}, {"SOURCE_CDC_MERGE", "gcs", ECBQueryToGCSJob.class},
                {"source_crawl", "azure_blob_store", ECBQueryToWasbJob.class}};
        for (Object[] run : runs) {
            ObjectId sourceId = new ObjectId();
            ObjectId customers = table(sourceId, "CUSTOMERS", "ID", "NAME");
            ObjectId orders = table(sourceId, "ORDERS", "ID", "AMOUNT");
            // The source is inserted after its tables with a preset _id, which insert keeps
            // because it only adds an id when none is present.
            insert("sources", new BasicDBObject("_id", sourceId).append("sourceType", "rdbms").append("connection", connection("jdbc")));
            // CUSTOMERS is full-load and ORDERS cdc-batch-id; max_parallel_entities 2 is expected
            // to become the parallelism of each table config.
            ObjectId jobId = runJob((String) run[0], sourceId, new BasicDBObject("tables", list(jobTable(customers, "full-load"), jobTable(orders, "cdc-batch-id")))
                    .append("table_group", new BasicDBObject("max_parallel_entities", 2).append("max_connections", 4))
                    .append("ecbAgent", ecbAgent(AGENT, (String) run[1], "bucket")));

            ECBDataJob sent = (ECBDataJob) agentJob(jobId);
            assertEquals(run[2], sent.getClass());
            List<TableConfig> configs = ((OnPremQuerySourceConfig) sent.getOnPremSourceConfig()).getTableConfigs();
            // A full-load table selects every listed column with quoted names and no filter.
            assertEquals("SELECT \"ID\", \"NAME\" FROM \"SALES\".\"CUSTOMERS\"", configs.get(0).getQuery().getQuery());
            // A cdc-batch-id table adds a filter on its watermark column ID against the agent's
            // max-watermark placeholder.
            assertEquals("SELECT \"ID\", \"AMOUNT\" FROM \"SALES\".\"ORDERS\" WHERE \"ID\" > $ZIW:MAX_WATERMARK", configs.get(1).getQuery().getQuery());
            assertNull(configs.get(0).getScript());
            assertEquals(2, configs.get(0).getParallelism());

            BasicDBObject job = find("jobs", jobId);
            // A finished data job leaves progress at 100.
            assertEquals(100d, job.getDouble("progress"), 1e-9);
            assertTrue(((BasicDBList) job.get("summary")).contains("Table ORDERS: [Extract Progress: 2 / 2 tasks;  Publish Progress: 1024 / 1024 bytes]"));
            // A full-load table records last_ingested_cdc_value and no max_batch_id, while a
            // cdc-batch-id table records the reverse.
            assertNotNull(find("tables", customers).get("last_ingested_cdc_value"));
            assertNull(find("tables", customers).get("max_batch_id"));
            assertNotNull(find("tables", orders).get("max_batch_id"));
            assertNull(find("tables", orders).get("last_ingested_cdc_value"));
            assertEquals("ingested", find("tables", orders).getString("state"));
            assertEnded(jobId, sourceId, "completed", "CRAWL_SUCCESS");
        }
    }

    @Test
    void fetchMetadataLeavesOutAMissingListedTableAndKeepsViewsApart() {
        // The view is named ORDERS, the same as a table the schema crawl would otherwise add.
        ObjectId listed = table(null, "CUSTOMERS");
        ObjectId view = insert("views", new BasicDBObject("view", "ORDERS"));
        // The source lists an id with no table record ahead of the real listed table.
        ObjectId sourceId = insert("sources", new BasicDBObject("sourceType", "rdbms").append("connection", connection("jdbc"))
                .append("tables", list(new ObjectId(), listed)).append("views", list(view)));
        ObjectId jobId = runJob("fetch_metadata", sourceId, fetchParams("true", AGENT));

        // The dangling id is dropped and ORDERS is not added as a table, while the views list is
        // kept unchanged.
        assertEquals(list(listed), find("sources", sourceId).get("tables"));
        assertEquals(list(view), find("sources", sourceId).get("views"));
        assertEquals(3, ((BasicDBList) find("tables", listed).get("columns")).size());
        assertEnded(jobId, sourceId, "completed", "CRAWL_SUCCESS");
    }

    @Test
    void tptCrawlCarriesTheExportScript() throws Exception {
        ObjectId sourceId = new ObjectId();
        ObjectId customers = table(sourceId, "CUSTOMERS", "ID");
        // The tpt connection method selects a script-based export instead of a plain query.
        insert("sources", new BasicDBObject("_id", sourceId).append("sourceType", "rdbms").append("connection", connection("tpt")));
        ObjectId jobId = runJob("source_crawl_tpt", sourceId, new BasicDBObject("tables", list(jobTable(customers, "full-load")))
                .append("ecbAgent", ecbAgent(AGENT, "s3", "bucket")));

        TableConfig config = ((OnPremQuerySourceConfig) ((ECBDataJob) agentJob(jobId)).getOnPremSourceConfig()).getTableConfigs().get(0);
        // The generated SELECT is expected inside the script's SelectStmt line, ending with a
        // semicolon.
        assertTrue(config.getScript().getScript().contains("SelectStmt = 'SELECT \"ID\" FROM \"SALES\".\"CUSTOMERS\";'"));
        assertEnded(jobId, sourceId, "completed", "CRAWL_SUCCESS");
    }

    @Test
    void fileCrawlSendsADirConfigPerTableSetsTheBasePathAndIngests(@TempDir Path root) throws Exception {
        // Each row is job type, source subtype, cloud type and the URI prefix expected on the
        // stored base path.
        String[][] runs = {{"source_structured_crawl", "structured", "s3", "s3a://"}, {"source_semistructured_crawl", "json", "gcs", "gs://"}};
        for (String[] run : runs) {
            ObjectId customers = table(null, "CUSTOMERS");
            // The directory name t<id> matches the source_relative_path that jobTable gives the
            // table.
            Files.createDirectories(root.resolve("t" + customers));
            ObjectId sourceId = source("file", run[1], root, list(customers));
            ObjectId jobId = runJob(run[0], sourceId, new BasicDBObject("tables", list(jobTable(customers, "cdc-timestamp-column")))
                    .append("connection", new BasicDBObject()).append("ecbAgent", ecbAgent(AGENT, run[2], "bucket")));

            List<DirConfig> configs = ((FileSourceConfig) ((ECBDataJob) agentJob(jobId)).getOnPremSourceConfig()).getConfigs();
            assertEquals(1, configs.size());
            // In a crawl each table gets its own DirConfig whose id is the table's hex id.
            assertEquals(customers.toHexString(), configs.get(0).getId());
            // The cdc-timestamp-column sync type is expected to map to INCREMENTAL.
            assertEquals("INCREMENTAL", configs.get(0).getSyncType());
            // The stored path is the prefix, the bucket, the agent's base_path "landing", then the
            // local root, which is absolute and so supplies its own leading slash.
            assertEquals(run[3] + "bucket/landing" + root, find("sources", sourceId).getString("ecb_source_base_path"));
            assertEquals("ingested", find("tables", customers).getString("state"));
            assertEnded(jobId, sourceId, "completed", "CRAWL_SUCCESS");
        }
    }

    @Test
    void jsonFetchMetadataSendsOneDirConfigForTheSourceWithoutIngestion(@TempDir Path root) throws Exception {
        ObjectId customers = table(null, "CUSTOMERS");
        ObjectId sourceId = source("file", "json", root, list(customers));
        ObjectId jobId = runJob("source_structured_fetch_metadata", sourceId, new BasicDBObject("crawl", "schema")
                .append("tables", list(jobTable(customers, "cdc-query"))).append("connection", new BasicDBObject())
                .append("ecbAgent", ecbAgent(AGENT, "azure_blob_store", "container@account")));

        List<DirConfig> configs = ((FileSourceConfig) ((ECBDataJob) agentJob(jobId)).getOnPremSourceConfig()).getConfigs();
        assertEquals(1, configs.size());
        // A fetch-metadata job sends one DirConfig keyed by the source id rather than one per
        // table.
        assertEquals(sourceId.toHexString(), configs.get(0).getId());
        // The sync type is FULL although the table says cdc-query, since no data is ingested.
        assertEquals("FULL", configs.get(0).getSyncType());
        // The Azure bucket container@account is used unchanged after the wasb scheme.
        assertEquals("wasb://container@account/landing" + root, find("sources", sourceId).getString("ecb_source_base_path"));
        // Without ingestion the table's state is never set.
        assertNull(find("tables", customers).get("state"));
        assertEnded(jobId, sourceId, "completed", "CRAWL_SUCCESS");
    }

    @Test
    void reorganizeSkipsTheAgent() throws Exception {
        ObjectId customers = table(null, "CUSTOMERS");
        // The base path does not exist on disk, which is harmless because this job type never
        // reaches the agent.
        ObjectId sourceId = source("file", "structured", "/missing", list(customers));
        ObjectId jobId = runJob("source_structured_reorganize", sourceId, new BasicDBObject("tables", list(jobTable(customers, "full-load")))
                .append("ecbAgent", ecbAgent(AGENT, "s3", "bucket")));

        // agentJob returns null only when the agent answers 404, so the agent never saw this job.
        assertNull(agentJob(jobId));
        assertEquals("s3a://bucket/landing/missing", find("sources", sourceId).getString("ecb_source_base_path"));
        // The table is still marked ingested and the base path set, even without an agent run.
        assertEquals("ingested", find("tables", customers).getString("state"));
        assertEnded(jobId, sourceId, "completed", "CRAWL_SUCCESS");
    }

    @Test
    void aJobThatTheAgentFailsOrRefusesFailsWithoutTheLaterTasks(@TempDir Path root) throws Exception {
        ObjectId customers = table(null, "CUSTOMERS");
        // Unlike the passing file crawl, no directory is created under root for this table, and
        // the agent is expected to report the job FAILED.
        ObjectId sourceId = source("file", "structured", root, list(customers));
        ObjectId jobId = runJob("source_structured_crawl", sourceId, new BasicDBObject("tables", list(jobTable(customers, "full-load")))
                .append("ecbAgent", ecbAgent(AGENT, "s3", "bucket")));
        assertEquals("FAILED", agentJob(jobId).getJobStatus());
        // After the agent's failure no later step runs, so neither the base path nor the table
        // state is written.
        assertNull(find("sources", sourceId).get("ecb_source_base_path"));
        assertNull(find("tables", customers).get("state"));
        assertEnded(jobId, sourceId, "failed", "CRAWL_FAILED");

        ObjectId rdbmsId = source("rdbms", "structured", null, list());
        // The refusing agent rejects the credentials, so the fetch fails before any table is
        // listed.
        ObjectId fetchId = runJob("fetch_metadata", rdbmsId, fetchParams("true", REFUSING_AGENT));
        assertEquals("failed", find("sources", rdbmsId).getString("meta_fetch_state"));
        // The source's table list stays the empty list it was created with.
        assertEquals(List.of(), find("sources", rdbmsId).get("tables"));
        assertEnded(fetchId, rdbmsId, "failed", "CRAWL_FAILED");
    }

    @Test
    void anUnknownSourceTypeIsRecordedOnTheFailedJob() {
        // A source type that no branch handles ends the job as failed instead of throwing out of
        // Main.
        ObjectId sourceId = source("nosql", null, null, list());
        ObjectId jobId = runJob("source_crawl", sourceId, new BasicDBObject("ecbAgent", ecbAgent(AGENT, "s3", "bucket")));

        // The reason is stored as the first entry of the job's errors list.
        BasicDBObject error = (BasicDBObject) ((BasicDBList) find("jobs", jobId).get("errors")).get(0);
        assertTrue(error.getString("message").contains("Unsupported job type for ECB: source_crawl"));
        assertEnded(jobId, sourceId, "failed", "CRAWL_FAILED");
    }

    @Test
    void aJobThatFailsBeforeItsSourceIsReadStillEnds(@TempDir Path dir) throws Exception {
        // A job with an unknown type and no params or entity, so it fails before any source is
        // read.
        ObjectId jobId = insert("jobs", new BasicDBObject("jobType", "not_a_type"));
        // The child JVM reads only this file, which points it at the same store port as this
        // process.
        Path conf = Files.writeString(dir.resolve("conf.properties"), "metadb_port="
                + IWConf.getConfig().getInt("metadb_port") + "\n");
        // Main runs in its own JVM with the current java binary and classpath; inheritIO sends its
        // output to the test's console.
        Process run = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-Diw.conf=" + conf,
                "-cp", System.getProperty("java.class.path"), Main.class.getName(), "-jobId", jobId.toHexString()).inheritIO().start();

        // Exit code 0 is expected even though the job fails, and the job record must still be
        // closed with an endTime.
        assertEquals(0, run.waitFor());
        assertEquals("failed", find("jobs", jobId).getString("status"));
        assertNotNull(find("jobs", jobId).get("endTime"));
    }

    @Test
    void fetchMetadataOverHttpsTrustingTheAgentsCertificate(@TempDir Path dir) throws Exception {
        // Generates an RSA key pair for CN=localhost with a matching DNS SAN, so host name checks
        // pass when the client connects to localhost.
        keytool(dir, "-genkeypair", "-alias", "agent", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
                "-keystore", "agent.p12", "-storepass", "changeit");
        // Exports the certificate and imports it into a separate JKS truststore, which is the only
        // file the client is given.
        keytool(dir, "-exportcert", "-alias", "agent", "-keystore", "agent.p12", "-storepass", "changeit", "-file", "agent.cer");
        keytool(dir, "-importcert", "-noprompt", "-alias", "agent", "-file", "agent.cer", "-keystore", "trust.jks",
                "-storetype", "jks", "-storepass", "changeit");
        // Port 0 picks a free port for this HTTPS agent, which serves the PKCS12 key pair.
        String agent = "localhost:" + EcbAgent.start(0, USER, PASSWORD, dir.resolve("agent.p12").toString(), "changeit").getAddress().getPort();
        // These settings are global to the JVM, which is why the finally block restores them for
        // the other tests.
        IWConf.getConfig().setProperty("enable_ssl", true);
        IWConf.getConfig().setProperty("ecb_truststore_filepath", dir.resolve("trust.jks").toString());
        IWConf.getConfig().setProperty("ecb_truststore_password", "changeit");
        try {
            ObjectId sourceId = source("rdbms", "structured", null, list());
            ObjectId jobId = runJob("fetch_metadata", sourceId, fetchParams("true", agent));
            assertEnded(jobId, sourceId, "completed", "CRAWL_SUCCESS");
        } finally {
            // enable_ssl goes back to false rather than being cleared, because an unset flag means
            // HTTPS in the request URIs.
            IWConf.getConfig().setProperty("enable_ssl", false);
            IWConf.getConfig().clearProperty("ecb_truststore_filepath");
            IWConf.getConfig().clearProperty("ecb_truststore_password");
        }
    }

    /**
     * Runs the JDK's own keytool with dir as working directory, so the relative file names above
     * resolve there, and requires exit code 0.
     */
    private static void keytool(Path dir, String... args) throws Exception {
        List<String> command = new java.util.ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "keytool").toString()));
        command.addAll(List.of(args));
        assertEquals(0, new ProcessBuilder(command).directory(dir.toFile()).inheritIO().start().waitFor());
    }
}
