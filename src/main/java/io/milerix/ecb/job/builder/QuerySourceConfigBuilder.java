/*
 * Builds the query-side source config for an RDBMS source. Credentials and database info come from
 * the source record's connection, and one TableConfig is built for each entry in the job's
 * "tables" list. Each table config holds a data-fetch query, an optional TPT script, its own
 * parallelism and its schema JSON. To get these, MongoDBObjectUtil derives per-table JobParams and
 * DBUtils opens a DBImport, from which QueryGenerator emits text carrying the "$ZIW:MAX_WATERMARK"
 * placeholder.
 */
package io.milerix.ecb.job.builder;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import milerix.discovery.dbcrawler.rdbms.utils.DBImport;
import milerix.discovery.dbcrawler.rdbms.utils.DBUtils;
import milerix.discovery.dbcrawler.rdbms.utils.WorkLoadComparator;
import milerix.discovery.utils.CrawlUtils;
import milerix.discovery.utils.JobParameters;
import milerix.tools.metadata.manager.MetadataManager;
import milerix.tools.utils.IWUtil;

import io.milerix.crawl.model.JobParams;
import io.milerix.crawl.query.QueryGenerator;
import io.milerix.crawl.util.MongoDBObjectUtil;
import io.milerix.metadata.job.ecb.model.DBInfo;
import io.milerix.metadata.job.ecb.model.ECBDataFetchQuery;
import io.milerix.metadata.job.ecb.model.JDBCCredentials;
import io.milerix.metadata.job.ecb.model.OnPremQuerySourceConfig;
import io.milerix.metadata.job.ecb.model.TPTScript;
import io.milerix.metadata.job.ecb.model.TableConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;

import org.bson.types.ObjectId;

/**
 * The generated constructor takes the fields in declaration order: discovery params, job params,
 * source record, DBUtils, source type.
 */
@AllArgsConstructor
public class QuerySourceConfigBuilder {

	private final JobParameters discoveryJobParams;
	private final BasicDBObject params;
	private final BasicDBObject sourceObject;
	private final DBUtils dbUtils;
	private final String sourceType;

	/**
	 * The overall parallelism is the discovery job's maxParallelEntities, and the config id is the
	 * source record's "_id".
	 */
	public OnPremQuerySourceConfig build() {
		BasicDBObject connection = (BasicDBObject) sourceObject.get("connection");
		String dbSchema = connection.getString("schema");
		String databaseType = connection.getString("database");
		String conectionMethod = connection.getString("connection_method");

		// These credentials go into the returned config. Query generation builds its own
		// credentials from the same connection and takes the password from the discovery
		// parameters instead.
		JDBCCredentials creds = JDBCCredentials.builder()
				.connectionUrl(connection.getString("connection_string"))
				.user(connection.getString("username"))
				.password(connection.getString("password"))
				.driver(connection.getString("driver_name"))
				.metadata(new HashMap<>())
				.build();

		// The transport is the connection's "connection_method"; this DBInfo feeds the per-table
		// JobParams.
		DBInfo dbInfo = DBInfo.builder().dbCategory("rdbms")
				.dbSchema(dbSchema)
				.dbType(databaseType)
				.transport(conectionMethod)
				.build();

		OnPremQuerySourceConfig config = OnPremQuerySourceConfig.builder()
				.credentials(creds)
				.dbSchema(dbSchema).dbType(databaseType)
				.sourceType(sourceType)
				.id(sourceObject.getObjectId("_id").toString())
				.transportMode(conectionMethod)
				.parallelism(discoveryJobParams.maxParallelEntities)
				.tableConfigs(buildTableConfigs(params, dbInfo))
				.build();
		return config;
	}

	private List<TableConfig> buildTableConfigs(BasicDBObject jobObjectParams, DBInfo dbInfo) {
		List<TableConfig> tableConfigs = new ArrayList<>();
		// The job's "tables" list must be present, and table configs keep its order.
		BasicDBList tables = (BasicDBList) jobObjectParams.get("tables");
		for (Object table : tables) {
			BasicDBObject tableObjectFromJob = (BasicDBObject)table;
			tableConfigs.add(getTableConfig(jobObjectParams, dbInfo, tableObjectFromJob));
		}
		return tableConfigs;
	}

	private TableConfig getTableConfig(BasicDBObject jobObjectParams, DBInfo dbInfo, BasicDBObject tableObjectFromJob) {
		// The job's table entry supplies the ingestion settings, while the stored record from the
		// "tables" collection supplies the schema; both feed getJobParamsForTable.
		BasicDBObject ingestionConf =  (BasicDBObject) tableObjectFromJob.get("ingestion_configuration");
		String tableId = tableObjectFromJob.getObjectId("_id").toString();
		BasicDBObject tableObject = MetadataManager.findById(tableId, "tables");
		//JobParams (with Query and Script) using discovery code from DBCrawler
		JobParams jobParams = MongoDBObjectUtil.getJobParamsForTable(discoveryJobParams, jobObjectParams,
				tableObjectFromJob, tableObject, dbInfo);
		//SchemaJson (in src format)
		String schemaJsonStr = MongoDBObjectUtil.getSchemaStringJson(tableObject);
		return TableConfig.builder()
				.id(tableId)
				.name(jobParams.getTblName())
				.syncType(ingestionConf.getString("sync_type"))
				.query(generateQuery(jobParams))
				.script(generateScript(jobParams))		
				.parallelism(getParallelism(tableObjectFromJob))
				.schemaJsonStr(schemaJsonStr)
				.build();
	}

	/**
	 * Reloads the job's full table list by job id on every call, and the total passed on is the
	 * number of distinct "_id" values. For example, a list with three entries sharing two ids
	 * counts as 2.
	 */
	private int getParallelism(BasicDBObject tableObjectFromJob) {
		final BasicDBList tablesList = IWUtil.getTableList(discoveryJobParams.jobId);
		Collections.sort(tablesList, new WorkLoadComparator() {});
		Map<ObjectId, DBObject> tableIdtoObjectMap = Collections.synchronizedMap(new LinkedHashMap<ObjectId, DBObject>());
		final Iterator<Object> iter = tablesList.iterator();
		while(iter.hasNext()) {
			final DBObject tableObj = (DBObject) iter.next();
			final ObjectId tableId = (ObjectId) tableObj.get("_id");
			tableIdtoObjectMap.put(tableId, tableObj);
		}
		int totalNumberOfTables = tableIdtoObjectMap.size();
		int parallelism = CrawlUtils.getNumConnectionsForEntity(discoveryJobParams.maxConnections, tableObjectFromJob,
				totalNumberOfTables);
		// A computed share of zero connections is raised to 1, so every table gets at least one.
		if (parallelism == 0) {
			parallelism = 1;
		}
		return parallelism;
	}

	private ECBDataFetchQuery generateQuery(JobParams jobParams) {
		QueryGenerator queryGenerator = getQueryGenerator(jobParams);
		// The placeholder token is passed in as the max watermark value, to be filled in later.
		final ECBDataFetchQuery query = queryGenerator.getDataFetchQuery(jobParams, "$ZIW:MAX_WATERMARK");
		return query;
	}

	private TPTScript generateScript(JobParams jobParams) {		
		// Only TPT or BCP databases get a script; every other table config carries a null script.
		if (!jobParams.getDbInfo().isTPTOrBCP()) {
			return null;
		}
		QueryGenerator queryGenerator = getQueryGenerator(jobParams);
		TPTScript script = queryGenerator.getTPTScript(jobParams, "$ZIW:MAX_WATERMARK");
		return script;
	}

	/**
	 * A fresh DBImport is opened on each call, so a TPT/BCP table creates one for its query and
	 * another for its script.
	 */
	private QueryGenerator getQueryGenerator(JobParams jobParams) {
		final BasicDBObject connection = (BasicDBObject) sourceObject.get("connection");
		JDBCCredentials jdbcCredentials = JDBCCredentials.fromConnectionObject(connection);
		String password = jobParams.getDiscoveryJobParams().dbPassword;
		DBImport dbImport = dbUtils.getDB(jdbcCredentials.getConnectionUrl(), jdbcCredentials.getUser(), password, jdbcCredentials.getDriver(), discoveryJobParams.jobId, jobParams.isCDC(), jobParams.getDbInfo().isTPTOrBCP());
		QueryGenerator queryGenerator = new QueryGenerator(dbImport, jobParams);
		return queryGenerator;
	}

}
