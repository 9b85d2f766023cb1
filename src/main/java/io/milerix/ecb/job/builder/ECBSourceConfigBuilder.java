/*
 * Builds the on-premises source config for a job from its source record. RDBMS sources are handed
 * to QuerySourceConfigBuilder along with discovery job parameters derived from the job id. File
 * sources become a FileSourceConfig holding one directory config per job table. The exception is a
 * schema crawl of a JSON or XML source, which gets a single config over the whole base path. Table
 * sync types are mapped onto FULL or INCREMENTAL for the directory configs.
 */
package io.milerix.ecb.job.builder;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;

import milerix.discovery.dbcrawler.rdbms.utils.DBUtils;
import milerix.discovery.utils.JobParameters;

import io.milerix.crawl.util.MongoDBObjectUtil;
import io.milerix.metadata.job.ecb.model.DirConfig;
import io.milerix.metadata.job.ecb.model.FileSourceConfig;
import io.milerix.metadata.job.ecb.model.SourceConfig;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class ECBSourceConfigBuilder {

	private static final String SOURCE_SUBTYPE_STRUCTURED = "structured";
	private static final String SOURCE_SUBTYPE_JSON = "json";
	private static final String SOURCE_SUBTYPE_XML = "xml";

	/**
	 * Dispatch is an exact, case-sensitive match on "rdbms" or "file"; any other value, including
	 * a differently cased one, throws IllegalArgumentException. A null sourceType throws
	 * NullPointerException from the String switch.
	 */
	public static SourceConfig build(String jobId,
			BasicDBObject params,
			BasicDBObject sourceObject) {
		SourceConfig config = null;
		String sourceType = sourceObject.getString("sourceType");
		switch (sourceType) {
			case "rdbms":
				// The query path reads its connection from the source record, while the file path
				// reads it from the job parameters.
				BasicDBObject connection = (BasicDBObject) sourceObject.get("connection");
				String databaseType = connection.getString("database");
				JobParameters discoveryJobParams = MongoDBObjectUtil.buildDiscoveryJobArgs(jobId);
				QuerySourceConfigBuilder builder = new QuerySourceConfigBuilder(discoveryJobParams, params, sourceObject, new DBUtils(databaseType), sourceType);
				config = builder.build();
				break;
			case "file":
				config = buildFileSourceConfig(params, sourceObject);
				break;
			default: throw new IllegalArgumentException("Unknown sourceType " + sourceType);
		}
		return config;
	}

	private static FileSourceConfig buildFileSourceConfig(BasicDBObject params, BasicDBObject sourceObject) {
		String sourceId = params.getString("source");

		String sourceBasePath = sourceObject.getString("source_base_path");

		String sourceType = sourceObject.getString("sourceType");
		String sourceSubtype = sourceObject.getString("sourceSubtype");
		// For example, sourceType "file" and subtype "json" give "file_json".
		String qualifiedSourceType = String.format("%s_%s", sourceType, sourceSubtype);
		// If the current task is a schema crawl
		String jobType = params.getString("crawl");
		Boolean isFileSchemaCrawl = jobType != null && jobType.equalsIgnoreCase("schema");

		//Default
		int parallelism = 1;
		// Parallelism defaults to 1 and is replaced by the job's table_group
		// "max_parallel_entities" when a table group is present.
		if (params.containsField("table_group")) {
			parallelism = ((BasicDBObject) params.get("table_group")).getInt("max_parallel_entities");
		}

		BasicDBObject connection = (BasicDBObject) params.get("connection");
		BasicDBList tableList = (BasicDBList) params.get("tables");

		//Build the dir configs
		List<DirConfig> configs;
		// A JSON or XML schema crawl yields one config whose id is the source id. Its "full-load"
		// sync type maps to FULL. Structured schema crawls and all data crawls still get one
		// config per table.
		if (isFileSchemaCrawl && (SOURCE_SUBTYPE_JSON.equals(sourceSubtype) || SOURCE_SUBTYPE_XML.equals(sourceSubtype))) {
			//Create one source for json/xml schema crawl
			configs = new ArrayList<>();
			configs.add(buildDirConfigJSONXMLSource(sourceId, "full-load", sourceBasePath, connection)); // Schema type crawls only required to crawl full-set once
		} else {
			//Create one dir config per table
			configs = buildDirConfigs(sourceSubtype, sourceBasePath, connection, tableList);
		}

		FileSourceConfig fileSourceConfig = FileSourceConfig.builder()
				.sourceId(sourceId)
				.sourceType(qualifiedSourceType)
				.filesystem("local_fs")
				.parallelism(parallelism)
				.rootDir(sourceBasePath).configs(configs).build();
		return fileSourceConfig;
	}

	/**
	 * Output order follows the job's table list. Each entry must carry an ObjectId "_id" and an
	 * "ingestion_configuration" document.
	 */
	private static List<DirConfig> buildDirConfigs(String sourceSubtype, String sourceBasePath, BasicDBObject connection, BasicDBList tableList) {
		List<DirConfig> configList = new ArrayList<>();
		tableList.forEach(t -> {
			String tableId = ((BasicDBObject)t).getObjectId("_id").toString();
			BasicDBObject ingestion_configuration = (BasicDBObject) ((BasicDBObject) t).get("ingestion_configuration");
			configList.add(buildDirConfig(sourceSubtype, sourceBasePath, tableId, ingestion_configuration, connection));
		});
		return configList;
	}

	private static DirConfig buildDirConfig(String sourceSubtype,
			String sourceBasePath,
			String tableId,
		    BasicDBObject ingestion_configuration,
			BasicDBObject connection) {
		// Exact, case-sensitive match on the subtype; anything else throws
		// IllegalArgumentException.
		switch (sourceSubtype) {
			case SOURCE_SUBTYPE_STRUCTURED:
				return buildDirConfigDelimitedSource(tableId, ingestion_configuration, sourceBasePath);
			case SOURCE_SUBTYPE_JSON:
			case SOURCE_SUBTYPE_XML:
				// Per-table JSON/XML configs take only the sync type from the table. Path,
				// subdirectory flag and patterns come from the shared connection, so every such
				// table points at the same base path.
				final String syncType = ingestion_configuration.getString("sync_type");
				return buildDirConfigJSONXMLSource(tableId, syncType, sourceBasePath, connection);
			default: throw new IllegalArgumentException("Unsupported source subType: " +  sourceSubtype);
		}
	}

	// Builds the dir config for json/xml source subtypes rooted at the source base path.
	// The sync type is passed separately, as a schema crawl always needs the full set.
	private static DirConfig buildDirConfigJSONXMLSource(String tableId,
			String syncType,
			String sourceBasePath,
			BasicDBObject connection) {
		// BasicDBObject.getBoolean yields false when the field is absent.
		Boolean ingestSubDirs = connection.getBoolean("ingest_subdirectories");

		// Generate an array for current exclude patterns
		List<String> excludePatterns = new ArrayList<>();
		// The exclude regex is added only when present and non-empty; otherwise the list stays
		// empty.
		if (connection.getString("exclude_filename_regex") != null &&
				!connection.getString("exclude_filename_regex").isEmpty()) {
			excludePatterns.add(connection.getString("exclude_filename_regex"));
		}

		// Generate an array for current include patterns
		List<String> includePatterns = new ArrayList<>();
		// JSON/XML sources can contain multiple text-records in a single file
		// Skip the include pattern and accept all files
		includePatterns.add(".*");

		final String ecbSyncType = getECBSyncType(syncType);
		DirConfig dirConfig = DirConfig.builder()
				.id(tableId)
				.ingestSubDirs(ingestSubDirs)
				.dirCanonicalPath(sourceBasePath)
				.excludePattern(excludePatterns)
				.includePattern(includePatterns)
				.syncType(ecbSyncType)
				.build();

		return dirConfig;
	}

	/**
	 * The table's directory is its "source_relative_path" joined under the base path. For example,
	 * "/data/in" and "sales" give "/data/in/sales" on a Unix filesystem.
	 */
	private static DirConfig buildDirConfigDelimitedSource(String tableId, BasicDBObject tableIngestionConfigurationObject, String sourceBasePath) {
		final String relativeTablePath = tableIngestionConfigurationObject.getString("source_relative_path");
		final String canonicalPath = Paths.get(sourceBasePath, relativeTablePath).toString();

		List<String> excludePatterns = new ArrayList<>();
		if (tableIngestionConfigurationObject.getString("exclude_filename_regex")  != null &&
				!tableIngestionConfigurationObject.getString("exclude_filename_regex").isEmpty()) {
			excludePatterns.add(tableIngestionConfigurationObject.getString("exclude_filename_regex"));
		}

		// Unlike the JSON/XML case, no catch-all pattern is added here, so the include list stays
		// empty when the table has no include regex.
		List<String> includePatterns = new ArrayList<>();
		if (tableIngestionConfigurationObject.getString("include_filename_regex")  != null &&
				!tableIngestionConfigurationObject.getString("include_filename_regex").isEmpty()) {
			includePatterns.add(tableIngestionConfigurationObject.getString("include_filename_regex"));
		}

		final String syncType = tableIngestionConfigurationObject.getString("sync_type");
		final String ecbSyncType = getECBSyncType(syncType);

		DirConfig dirConfig = DirConfig.builder()
				.id(tableId)
				.ingestSubDirs(tableIngestionConfigurationObject.getBoolean("ingest_subdirectories"))
				.dirCanonicalPath(canonicalPath)
				.excludePattern(excludePatterns)
				.includePattern(includePatterns)
				.syncType(ecbSyncType)
				.build();

		return dirConfig;
	}

	/**
	 * Only the four exact CDC values map to INCREMENTAL; anything else, including null and
	 * "full-load", gives FULL. For example, "cdc-log" maps to INCREMENTAL and "CDC-LOG" maps to
	 * FULL.
	 */
	private static String getECBSyncType(String syncType) {
		String ecbSyncType = "FULL";
		if ("cdc-timestamp-column".equals(syncType) ||
				"cdc-query".equals(syncType) ||
				"cdc-batch-id".equals(syncType) ||
				"cdc-log".equals(syncType)) {
			ecbSyncType = "INCREMENTAL";
		}
		return ecbSyncType;
	}
}
