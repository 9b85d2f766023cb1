/* Stand-in for the platform's discovery and crawl libraries (not available here): written from the runner's calls. */
package io.milerix.crawl.util;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.util.JSON;

import io.milerix.crawl.model.JobParams;
import io.milerix.metadata.job.ecb.model.DBInfo;
import milerix.discovery.utils.JobParameters;
import milerix.tools.metadata.manager.MetadataManager;
import milerix.tools.utils.IWUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads crawl settings off the job, source and table records.
 */
public class MongoDBObjectUtil {

    /**
     * From the job's params.table_group (1 entity and 1 connection when unset) and the source's
     * connection password.
     */
    public static JobParameters buildDiscoveryJobArgs(String jobId) {
        BasicDBObject params = (BasicDBObject) MetadataManager.findById(jobId, "jobs").get("params");
        BasicDBObject source = MetadataManager.findById(params.getString("source"), "sources");
        BasicDBObject tableGroup = (BasicDBObject) params.get("table_group");
        JobParameters jobParameters = new JobParameters();
        jobParameters.jobId = jobId;
        jobParameters.maxParallelEntities = tableGroup == null ? 1 : tableGroup.getInt("max_parallel_entities", 1);
        jobParameters.maxConnections = tableGroup == null ? 1 : tableGroup.getInt("max_connections", 1);
        jobParameters.dbPassword = IWUtil.decryptPassword(((BasicDBObject) source.get("connection")).getString("password"));
        return jobParameters;
    }

    /**
     * A table is CDC when its sync type in the job starts with "cdc"; its watermark_column is then
     * the one compared with the watermark.
     */
    public static JobParams getJobParamsForTable(JobParameters discoveryJobParams, BasicDBObject jobObjectParams,
            BasicDBObject tableObjectFromJob, BasicDBObject tableObject, DBInfo dbInfo) {
        BasicDBObject ingestionConf = (BasicDBObject) tableObjectFromJob.get("ingestion_configuration");
        boolean isCDC = ingestionConf.getString("sync_type", "").startsWith("cdc");
        List<String> columns = new ArrayList<>();
        BasicDBList columnList = (BasicDBList) tableObject.get("columns");
        if (columnList != null) {
            columnList.forEach(column -> columns.add(((BasicDBObject) column).getString("name")));
        }
        return new JobParams(tableObject.getString("origTableName"), dbInfo, discoveryJobParams, isCDC, columns,
                isCDC ? ingestionConf.getString("watermark_column") : null);
    }

    /**
     * The table's columns as JSON text.
     */
    public static String getSchemaStringJson(BasicDBObject tableObject) {
        return JSON.serialize(tableObject.get("columns"));
    }
}
