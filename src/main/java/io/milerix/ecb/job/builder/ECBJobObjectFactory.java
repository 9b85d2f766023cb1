/*
 * Turns a job parameter document into a typed ECB job model. It first loads the source record
 * named by the job's "source" field and then takes one of three paths. An RDBMS schema crawl gets
 * a JDBC schema crawl job. A source of the RDBMS type gets a query-to-cloud job for S3, GCS or
 * WASB. A file source gets a file-to-cloud job. Agent, cloud storage and on-prem source configs
 * come from AgentConfigBuilder, CloudStorageConfigBuilder and ECBSourceConfigBuilder. Each result
 * is cast to the subtype that matches the chosen job class, so those builders must return that
 * subtype for the same parameters.
 */
package io.milerix.ecb.job.builder;

import com.google.common.collect.Lists;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;

import milerix.tools.metadata.manager.MetadataManager;

import io.milerix.metadata.job.ecb.model.CloudTypes;
import io.milerix.metadata.job.ecb.model.ECBFileToGCSJob;
import io.milerix.metadata.job.ecb.model.ECBFileToS3Job;
import io.milerix.metadata.job.ecb.model.ECBFileToWasbJob;
import io.milerix.metadata.job.ecb.model.ECBJob;
import io.milerix.metadata.job.ecb.model.ECBJobType;
import io.milerix.metadata.job.ecb.model.ECBQueryToGCSJob;
import io.milerix.metadata.job.ecb.model.ECBQueryToS3Job;
import io.milerix.metadata.job.ecb.model.ECBQueryToWasbJob;
import io.milerix.metadata.job.ecb.model.ECBSourceTypes;
import io.milerix.metadata.job.ecb.model.FileSourceConfig;
import io.milerix.metadata.job.ecb.model.GCSStorageConfig;
import io.milerix.metadata.job.ecb.model.JDBCCredentials;
import io.milerix.metadata.job.ecb.model.JDBCSourceSchemaCrawlConfig;
import io.milerix.metadata.job.ecb.model.JDBCSourceSchemaCrawlJob;
import io.milerix.metadata.job.ecb.model.OnPremQuerySourceConfig;
import io.milerix.metadata.job.ecb.model.S3StorageConfig;
import io.milerix.metadata.job.ecb.model.WasbStorageConfig;

import java.util.HashMap;
import java.util.List;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ECBJobObjectFactory {

    private static final Logger logger = LoggerFactory.getLogger(ECBJobObjectFactory.class.getName());

    /**
     * Key read from the job's "ecbAgent" sub-document to pick the cloud storage target.
     */
    private static final String CLOUD_TYPE_KEY = "cloud_type";

    /**
     * Every branch below is driven by the source record's "sourceType", fetched from the "sources"
     * collection, plus the job's "crawl" value and the agent's cloud type. The caller gets null
     * when no branch matches.
     */
    static ECBJob getJobObject(BasicDBObject jobObjectParams, String jobId) {
        String sourceId = jobObjectParams.getString("source");
        BasicDBObject sourceObject = MetadataManager.findById(sourceId, "sources");
        String sourceType = sourceObject.getString("sourceType");

        //Check for Crawl tasks, if RDBMS, its schema discover task
        if (isRDBMSSchemaCrawl(jobObjectParams, sourceType)) {
            // A missing "overwrite" defaults to true, while any value other than "true" in any
            // case parses as false; for example "yes" becomes false.
            boolean overwrite = Boolean.parseBoolean(jobObjectParams.getString("overwrite", "true"));
            logger.info(String.format("Got schema overwrite as %s", overwrite));

            BasicDBObject connection = (BasicDBObject) jobObjectParams.get("connection");
            List<String> tables = Lists.newArrayList();
            // Without a "tables" field the list stays empty and the crawl config carries an empty
            // table list.
            if (jobObjectParams.containsField("tables")) {
                ((BasicDBList)jobObjectParams.get("tables")).forEach(table -> {
                    // Each job entry must be a document with an ObjectId "_id". The crawled name
                    // is the stored table record's "origTableName", not anything on the job entry.
                    ObjectId tableId = ((BasicDBObject) table).getObjectId("_id");
                    BasicDBObject tableObject = MetadataManager.findById(tableId, "tables");
                    String tableName = tableObject.getString("origTableName");
                    logger.info(String.format("Adding table %s to list of tables to be crawled", tableName));
                    tables.add(tableName);
                });
            }
            // Credentials, schema and database type come from the job's own "connection" document,
            // not the source record's. Parallelism is fixed at 10 and the transport is always
            // "jdbc".
            return JDBCSourceSchemaCrawlJob.builder().isSchemaCrawl(true).jobId(jobId).jobType(ECBJobType.JDBC_SCHEMA)
            .onPremSourceConfig(JDBCSourceSchemaCrawlConfig.builder()
                .credentials(JDBCCredentials.fromConnectionObject(connection))
                .sourceType("rdbms")
                .dbSchema(connection.getString("schema"))
                .dbType(connection.getString("database"))
                .transport("jdbc")
                .id(jobObjectParams.getString("source"))
                .parallelism(10)
                .overwrite(overwrite)
                .tables(tables)
                .build())
            .jobMetadata(new HashMap<>()).build();
        }

        // Not a schema crawl: resolve the cloud type and build a source specific job
        String cloudType = ((BasicDBObject) jobObjectParams.get("ecbAgent")).getString(CLOUD_TYPE_KEY);
        // "azure_blob_store" is rewritten to the WASB type so the WASB branches below match it.
        if ("azure_blob_store".equalsIgnoreCase(cloudType)) {
            cloudType = CloudTypes.WASB.getType();
        }

        //Check for query pull tasks
        if (ECBSourceTypes.RDBMS.getType().equalsIgnoreCase(sourceType)) {
            if (CloudTypes.S3.getType().equalsIgnoreCase(cloudType)) {
                return ECBQueryToS3Job.builder()
                .jobId(jobId).jobType(ECBJobType.QUERY_S3).isSchemaCrawl(false)
                .agentConfig(AgentConfigBuilder.build(jobObjectParams))
                .cloudStorageConfig((S3StorageConfig) CloudStorageConfigBuilder.buildCloudStorageConfig(jobObjectParams))
                .onPremSourceConfig((OnPremQuerySourceConfig) ECBSourceConfigBuilder.build(jobId, jobObjectParams, sourceObject))
                .jobMetadata(new HashMap<>()).build();
            } else if (CloudTypes.GCS.getType().equalsIgnoreCase(cloudType)) {
                return ECBQueryToGCSJob.builder()
                .jobId(jobId).jobType(ECBJobType.QUERY_GCS).isSchemaCrawl(false)
                .agentConfig(AgentConfigBuilder.build(jobObjectParams))
                .cloudStorageConfig((GCSStorageConfig) CloudStorageConfigBuilder.buildCloudStorageConfig(jobObjectParams))
                .onPremSourceConfig((OnPremQuerySourceConfig) ECBSourceConfigBuilder.build(jobId, jobObjectParams, sourceObject))
                .jobMetadata(new HashMap<>()).build();
            } else if (CloudTypes.WASB.getType().equalsIgnoreCase(cloudType)) {
                return ECBQueryToWasbJob.builder()
                .jobId(jobId).jobType(ECBJobType.QUERY_WASB).isSchemaCrawl(false)
                .agentConfig(AgentConfigBuilder.build(jobObjectParams))
                .cloudStorageConfig((WasbStorageConfig) CloudStorageConfigBuilder.buildCloudStorageConfig(jobObjectParams))
                .onPremSourceConfig((OnPremQuerySourceConfig) ECBSourceConfigBuilder.build(jobId, jobObjectParams, sourceObject))
                .jobMetadata(new HashMap<>()).build();
            }
        }

        //Check for file crawl tasks
        if (ECBSourceTypes.FILE.getType().equalsIgnoreCase(sourceType)) {
            // The file job's schema-crawl flag is true only when "crawl" is "schema" in any case,
            // and a missing value counts as false. Unlike the query jobs, no job type is set here.
            String jobType = jobObjectParams.getString("crawl");
            Boolean isFileSchemaCrawl = jobType != null && jobType.equalsIgnoreCase("schema");
            if (CloudTypes.GCS.getType().equalsIgnoreCase(cloudType)) {
                return ECBFileToGCSJob.builder()
                .jobId(jobId).isSchemaCrawl(isFileSchemaCrawl)
                .agentConfig(AgentConfigBuilder.build(jobObjectParams))
                .cloudStorageConfig((GCSStorageConfig) CloudStorageConfigBuilder.buildCloudStorageConfig(jobObjectParams))
                .onPremSourceConfig((FileSourceConfig) ECBSourceConfigBuilder.build(jobId, jobObjectParams, sourceObject))
                .jobMetadata(new HashMap<>()).build();
            } else if (CloudTypes.S3.getType().equalsIgnoreCase(cloudType)) {
                return ECBFileToS3Job.builder()
                .jobId(jobId).isSchemaCrawl(isFileSchemaCrawl)
                .agentConfig(AgentConfigBuilder.build(jobObjectParams))
                .cloudStorageConfig((S3StorageConfig) CloudStorageConfigBuilder.buildCloudStorageConfig(jobObjectParams))
                .onPremSourceConfig((FileSourceConfig) ECBSourceConfigBuilder.build(jobId, jobObjectParams, sourceObject))
                .jobMetadata(new HashMap<>()).build();
            } else if (CloudTypes.WASB.getType().equalsIgnoreCase(cloudType)) {
                return ECBFileToWasbJob.builder()
                .jobId(jobId).isSchemaCrawl(isFileSchemaCrawl)
                .agentConfig(AgentConfigBuilder.build(jobObjectParams))
                .cloudStorageConfig((WasbStorageConfig) CloudStorageConfigBuilder.buildCloudStorageConfig(jobObjectParams))
                .onPremSourceConfig((FileSourceConfig) ECBSourceConfigBuilder.build(jobId, jobObjectParams, sourceObject))
                .jobMetadata(new HashMap<>()).build();
            } else {
                // Only the file path rejects an unknown cloud type with an exception; the query
                // path returns null instead.
                throw new UnsupportedOperationException(String.format("Cloud type %s is not supported yet.", cloudType));
            }
        }

        // Reached for a source type that is neither RDBMS nor file, or for an RDBMS source with an
        // unmatched cloud type.
        return null;
    }

    /**
     * The literal "RDBMS" is compared case-insensitively, so a stored "rdbms" also matches.
     */
    private static Boolean isRDBMSSchemaCrawl(BasicDBObject jobObjectParams, String sourceType) {
        return isSchemaCrawl(jobObjectParams) && "RDBMS".equalsIgnoreCase(sourceType);
    }

    private static Boolean isSchemaCrawl(BasicDBObject jobObjectParams) {
        // A job without "crawl" is treated as "data", so only an explicit "schema" makes this
        // true.
        return "schema".equalsIgnoreCase((String) jobObjectParams.getOrDefault("crawl", "data"));
    }
}
