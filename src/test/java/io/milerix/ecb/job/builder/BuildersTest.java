/*
 * Checks how job params and source records become the pieces of the job the agent receives: the
 * cloud storage config chosen by cloud type, the file source DirConfigs with their paths, patterns
 * and sync types, and the full job class picked from source type, crawl kind and cloud type. The
 * first two tests call the builders directly on hand-made maps; the last stores sources and jobs
 * through TestHosts and round-trips each built job through JSON, so it needs the shared store.
 */
package io.milerix.ecb.job.builder;

import static io.milerix.ecb.job.TestHosts.*;
import static org.junit.jupiter.api.Assertions.*;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mongodb.BasicDBObject;

import io.milerix.metadata.job.ecb.ECBMetadataUtil;
import io.milerix.metadata.job.ecb.model.DirConfig;
import io.milerix.metadata.job.ecb.model.ECBFileToGCSJob;
import io.milerix.metadata.job.ecb.model.ECBFileToS3Job;
import io.milerix.metadata.job.ecb.model.ECBFileToWasbJob;
import io.milerix.metadata.job.ecb.model.ECBJob;
import io.milerix.metadata.job.ecb.model.ECBQueryToGCSJob;
import io.milerix.metadata.job.ecb.model.ECBQueryToS3Job;
import io.milerix.metadata.job.ecb.model.ECBQueryToWasbJob;
import io.milerix.metadata.job.ecb.model.FileSourceConfig;
import io.milerix.metadata.job.ecb.model.GCSStorageConfig;
import io.milerix.metadata.job.ecb.model.JDBCSourceSchemaCrawlJob;
import io.milerix.metadata.job.ecb.model.S3StorageConfig;
import io.milerix.metadata.job.ecb.model.WasbStorageConfig;
import io.vertx.core.json.JsonObject;

import java.util.List;

import org.bson.types.ObjectId;
import org.junit.jupiter.api.Test;

/**
 * The rules by which job params become the ECB job that the agent receives.
 */
class BuildersTest {

    /**
     * Turns the default credentials off and adds a service account file, so the non-default
     * credential paths are exercised.
     */
    private static BasicDBObject storageParams(String cloudType, String bucket) {
        BasicDBObject agent = ecbAgent("agent:1", cloudType, bucket);
        ((BasicDBObject) agent.get("credentials")).append("isDefault", false).append("service_account_file", "/keys/sa.json");
        return new BasicDBObject("ecbAgent", agent);
    }

    @Test
    void cloudStorageConfigFollowsTheCloudType() {
        // The cloud type is matched regardless of case, and the text "TRUE" for overwrite is
        // expected to set truncate.
        WasbStorageConfig wasb = (WasbStorageConfig) CloudStorageConfigBuilder.buildCloudStorageConfig(
                storageParams("Azure_Blob_Store", "logs @store").append("overwrite", "TRUE"));
        assertEquals("wasb", wasb.type());
        // With a space in the bucket text only the part before it is expected as the bucket, while
        // the full text is kept in metadata under bucket.str.
        assertEquals("logs", wasb.getBucket());
        assertEquals("logs @store", wasb.metadata().get("bucket.str"));
        assertTrue(wasb.getBaseConfig().getTruncate());
        assertEquals("/keys/sa.json", wasb.getCredentials().getCredentialFilePath());

        // Surrounding spaces are trimmed from the bucket, and the agent's base_path becomes the
        // relative path.
        S3StorageConfig s3 = (S3StorageConfig) CloudStorageConfigBuilder.buildCloudStorageConfig(storageParams("s3", " bucket "));
        assertEquals("bucket", s3.getBucket());
        assertEquals("landing", s3.getRelativePath());
        // Without an overwrite param truncate is false.
        assertFalse(s3.getBaseConfig().getTruncate());
        assertEquals("key", s3.getCredentials().getAccessKey());

        GCSStorageConfig gcs = (GCSStorageConfig) CloudStorageConfigBuilder.buildCloudStorageConfig(storageParams("gcs", "b"));
        assertFalse(gcs.getCredentials().isDefaultServiceAccount());
        // With isDefault false the GCS credentials carry the service account file path.
        assertEquals("/keys/sa.json", gcs.getCredentials().getCustomServiceAccountCredentialsPath());

        // A cloud type without a storage config is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> CloudStorageConfigBuilder.buildCloudStorageConfig(storageParams("hdfs", "b")));
    }

    @Test
    void fileSourceDirConfigsMapSyncTypesAndPatterns() {
        // An empty exclude regex must give an empty pattern list, not a list holding an empty
        // pattern.
        BasicDBObject ingestion = new BasicDBObject("source_relative_path", "orders").append("include_filename_regex", ".*csv")
                .append("exclude_filename_regex", "").append("ingest_subdirectories", true);
        // Three tables: lower-case cdc-log, upper-case CDC-LOG, and one with no sync type at all.
        BasicDBObject params = new BasicDBObject("source", "s1").append("table_group", new BasicDBObject("max_parallel_entities", 3))
                .append("connection", new BasicDBObject("exclude_filename_regex", "tmp.*"))
                .append("tables", list(new BasicDBObject("_id", new ObjectId()).append("ingestion_configuration", ingestion.append("sync_type", "cdc-log")),
                        new BasicDBObject("_id", new ObjectId()).append("ingestion_configuration", new BasicDBObject("sync_type", "CDC-LOG").append("source_relative_path", "a")),
                        new BasicDBObject("_id", new ObjectId()).append("ingestion_configuration", new BasicDBObject("source_relative_path", "b"))));
        BasicDBObject source = new BasicDBObject("sourceType", "file").append("sourceSubtype", "structured").append("source_base_path", "/data/in");

        FileSourceConfig structured = (FileSourceConfig) ECBSourceConfigBuilder.build("j", params, source);
        assertEquals("file_structured", structured.getSourceType());
        // Parallelism is taken from the table group's max_parallel_entities.
        assertEquals(3, structured.getParallelism());
        DirConfig orders = structured.getConfigs().get(0);
        // The table's relative path is joined to the source base path with a slash.
        assertEquals("/data/in/orders", orders.getDirCanonicalPath());
        assertEquals(List.of(".*csv"), orders.getIncludePattern());
        assertEquals(List.of(), orders.getExcludePattern());
        assertTrue(orders.isIngestSubDirs());
        // Only the lower-case cdc-log maps to INCREMENTAL; the upper-case spelling and the missing
        // type both fall back to FULL, so the match is case-sensitive.
        assertEquals(List.of("INCREMENTAL", "FULL", "FULL"), List.of(orders.getSyncType(), structured.getConfigs().get(1).getSyncType(),
                structured.getConfigs().get(2).getSyncType()));

        // source.append changes the shared source map to the xml subtype, which is expected to
        // give the same three configs.
        FileSourceConfig json = (FileSourceConfig) ECBSourceConfigBuilder.build("j", params, source.append("sourceSubtype", "xml"));
        assertEquals(3, json.getConfigs().size());
        // A table with no relative path is expected to use the base path alone, match every file
        // name, and take its exclude pattern from the connection.
        assertEquals("/data/in", json.getConfigs().get(2).getDirCanonicalPath());
        assertEquals(List.of(".*"), json.getConfigs().get(2).getIncludePattern());
        assertEquals(List.of("tmp.*"), json.getConfigs().get(2).getExcludePattern());
        assertEquals("FULL", json.getConfigs().get(2).getSyncType());

        // The parquet subtype is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> ECBSourceConfigBuilder.build("j", params, source.append("sourceSubtype", "parquet")));
    }

    @Test
    void everyJobClassComesBackFromItsJsonWithTheSameConfigs() throws Exception {
        ObjectId rdbms = new ObjectId();
        ObjectId table = table(rdbms, "CUSTOMERS", "ID");
        insert("sources", new BasicDBObject("_id", rdbms).append("sourceType", "rdbms").append("connection", connection("jdbc")));
        ObjectId file = insert("sources", new BasicDBObject("sourceType", "file").append("sourceSubtype", "structured").append("source_base_path", "/data"));
        // Each row is source, crawl kind, cloud type and expected job class; a null class means
        // building must throw.
        Object[][] cases = {{rdbms, "schema", "s3", JDBCSourceSchemaCrawlJob.class}, {rdbms, "data", "s3", ECBQueryToS3Job.class},
                {rdbms, "data", "gcs", ECBQueryToGCSJob.class}, {rdbms, "data", "wasb", ECBQueryToWasbJob.class},
                {file, "data", "s3", ECBFileToS3Job.class}, {file, "data", "gcs", ECBFileToGCSJob.class},
                {file, "data", "azure_blob_store", ECBFileToWasbJob.class}, {rdbms, "data", "hdfs", null}, {file, "data", "hdfs", null}};
        for (Object[] c : cases) {
            // The bucket b@a keeps the container@account form, so the same params also work for
            // wasb.
            BasicDBObject params = new BasicDBObject("source", c[0].toString()).append("crawl", c[1]).append("connection", connection("jdbc"))
                    .append("tables", list(jobTable(table, "cdc-batch-id"))).append("ecbAgent", ecbAgent("agent:1", (String) c[2], "b@a"));
            String jobId = insert("jobs", new BasicDBObject("params", params)).toHexString();
            ECBJobObjectBuilder builder = new ECBJobObjectBuilder(jobId);
            if (c[3] == null) {
                Exception e = assertThrows(RuntimeException.class, () -> builder.buildJobObjectJsonStr(params));
                // The exact exception class is compared: plain RuntimeException for the query
                // source, UnsupportedOperationException for the file source.
                assertEquals(c[0] == rdbms ? RuntimeException.class : UnsupportedOperationException.class, e.getClass());
                continue;
            }
            String json = builder.buildJobObjectJsonStr(params);
            ECBJob job = ECBMetadataUtil.convertJsonToECBJob(new JsonObject(json));
            assertEquals(c[3], job.getClass());
            assertEquals(jobId, job.getJobId());
            // Serializing the parsed job with Jackson must give back the same JSON text, so no
            // field is lost or reordered on the way through.
            assertEquals(json, new ObjectMapper().writeValueAsString(job));
        }
    }
}
