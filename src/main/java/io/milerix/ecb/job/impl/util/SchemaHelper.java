package io.milerix.ecb.job.impl.util;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.util.JSON;

import milerix.discovery.utils.CrawlUtils;
import milerix.tools.config.IWConstants;
import milerix.tools.config.SourceConfig;
import milerix.tools.hadoop.mapreduce.IWJob;
import milerix.tools.hive.HiveUtils;
import milerix.tools.mongodb.store;
import milerix.tools.progress.ProgressUtil;
import milerix.tools.utils.IWUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Map;

import org.bson.types.ObjectId;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handler for adding schema to metadb
 * and merging with existing schema
 *
 */
public class SchemaHelper {

	private static final Logger logger = LoggerFactory.getLogger(SchemaHelper.class.getName());

	boolean overwrite_existing_tables = true; // Enable the overwrite of existing tables

	private JSONArray schema=null;
	
	private store metadatastore = null;
	private String databaseType=null;
	private String sourceId=null;
	private String jobId=null;
	
	/**
	 * The crawled schema has one JSON object per table, each holding "table" (possibly
	 * schema-qualified) and "origTableName".
	 */
	public SchemaHelper(JSONArray schema, store metadatastore, String databaseType, String sourceId, String jobId, boolean overwrite_existing_tables) {
		this.databaseType=databaseType;
		this.metadatastore = metadatastore;
		this.schema=schema;
		this.sourceId=sourceId;
		this.jobId=jobId;
		this.overwrite_existing_tables = overwrite_existing_tables;

	}

	/**
	 * Moves natural_key, partition_key and split_by_key off the top level of the table object into
	 * a new ingestion configuration. Sync type, storage format, partitions and history view come
	 * from source config, with the constants as fallback.
	 */
	private void setDefaultIngestionConfigurationOptions(JSONObject obj, String hiveTableName) {
		JSONObject newConfiguration = new JSONObject();
		
		newConfiguration.put("hive_table_name", hiveTableName);
		
		newConfiguration.put("sync_type",SourceConfig.getString(sourceId,"sync_type","full-load"));
		newConfiguration.put("storage_format",SourceConfig.getString(sourceId,"storage_format", IWConstants.SERIALFORMAT));
		
		newConfiguration.put("natural_key", obj.get("natural_key"));
		obj.remove("natural_key");
		
		newConfiguration.put("partition_key", obj.get("partition_key"));
		obj.remove("partition_key");
		
		newConfiguration.put("split_by_key", obj.get("split_by_key"));
		obj.remove("split_by_key");
		
		newConfiguration.put("number_of_secondary_partitions",SourceConfig.getInt(sourceId,"number_of_secondary_partitions", IWConstants.numberOfSecondaryPartition));
		newConfiguration.put("generate_history_view",SourceConfig.getBoolean(sourceId,"history_view_required", IWConstants.HISTORY_VW_REQUIRED));
		if (this.databaseType.equalsIgnoreCase("HIVE")) {
			IWUtil.addSupportingEngines("HIVE", newConfiguration);
		}
		// Finally set the ingestion configuration 
		obj.put("ingestion_configuration", newConfiguration);

		
        // For HIVE the same configuration map is also stored under "configuration", so both fields
        // refer to one object.
        if (this.databaseType.equalsIgnoreCase("HIVE")) {
            IWUtil.addSupportingEngines("HIVE", newConfiguration);
            obj.put("configuration", newConfiguration);
        }
	}

	/**
	 * Performs following actions 1. If entry for table does not exist in
	 * metadb -> add entry 2.If entry for table exists a) if overwrite=false
	 * keep the existing entry b) if overwrite=true replace the entry,
	 * keeping its configurations and, unless a full refresh is configured,
	 * its state
	 * 
	 */
	public void importSchema() {
        // Keyed by bare table name, so existing tables with the same name in different schemas
        // share one entry.
        Map<String, String> tableNameToObjIdMap = new HashMap<>(); // Cache for tables which is used to map tablename to tableobjectid

        DBObject sourcesObj= store.getObjectById("sources",new ObjectId(sourceId));
        // This list replaces the source's "tables" field at the end. It starts with every id
        // already listed under tables whose table record exists; views stay under "views".
        BasicDBList sourceTables = new BasicDBList();

        // Update the cache with present tables
        if(sourcesObj.containsField("tables")) {
            BasicDBList tables = (BasicDBList) sourcesObj.get("tables");
            Iterator<Object> iter = tables.iterator();
            while (iter.hasNext()) {
                ObjectId tableObjId = (ObjectId) iter.next();
                DBObject table = store.getObjectById("tables", tableObjId);
				if (table == null) {
					logger.error("Schema inconsistent: table " + tableObjId + " not found, left out of the source");
					continue;
				}
                tableNameToObjIdMap.put(table.get("table").toString(), tableObjId.toHexString());
                sourceTables.add(tableObjId);
            }
        }
        if(sourcesObj.containsField("views")) {
            BasicDBList tables = (BasicDBList) sourcesObj.get("views");
            Iterator<Object> iter = tables.iterator();
            while (iter.hasNext()) {
                ObjectId tableObjId = (ObjectId) iter.next();
                DBObject table = store.getObjectById("views", tableObjId);
                if (table == null) {
                    continue;
                }
                tableNameToObjIdMap.putIfAbsent(table.get("view").toString(), tableObjId.toHexString());
            }
        }

		ListIterator<JSONObject> schemaIterator = (ListIterator<JSONObject>) this.schema.listIterator();

		while (schemaIterator.hasNext()) {
			JSONObject obj = schemaIterator.next();

			String tableNameWithSchema = (String) obj.get("table");

			// Keeps the text after the last dot and strips backticks, so "`sales`.`orders`" gives
			// "orders". With no dot, lastIndexOf is -1 and the whole name is kept.
			int lastIndexOfDot = tableNameWithSchema.lastIndexOf('.');

			String tableName = tableNameWithSchema
					.substring(lastIndexOfDot + 1, tableNameWithSchema.length()).replace("`", "");
			Boolean isDuplicateTableName = IWUtil.isDuplicateTable(tableName, sourceId);

			if (isDuplicateTableName) {
				logger.info("Table : " + tableName + " exists in another source");
			}
			logger.info("\nMILERIX:Crawling TABLE " + tableName + "\n");

			// Remove schema from the tables tobject and check if already exists
			// before
			obj.remove("table");
			// The bare name is stored, and it is also the key used to match existing entries.
			obj.put("table", tableName);

			// Add search string property from table name
			String searchString = IWUtil.getSearchString(obj);
			obj.put("search", searchString);
			String origTableName=(String)obj.get("origTableName");
			 String hiveTableName = HiveUtils.cleanHiveTableName(origTableName);
			 
			if (tableNameToObjIdMap.containsKey(tableName)) {
				ObjectId tableObjectID = new ObjectId(tableNameToObjIdMap.get(tableName));
				logger.info("Saving Schema for " + tableName);
				logger.info(tableName + " Already exists in the schema");
				// A name that is a view's is never overwritten: only table ids are in sourceTables.
				if (this.overwrite_existing_tables == true && sourceTables.contains(tableObjectID)) {
					logger.info("Overwriting schema for table " + tableName);

					/**
					 * Get the details from existing table and update the Object to be replaced
					 * With later option we overwrite the existing table
					 */
					DBObject oldTableObj= store.getObjectById("tables", tableObjectID);
					// The JSON round-trip turns the simple-json object into a DBObject that the
					// store can write.
					DBObject updatedTableObj = (BasicDBObject) JSON.parse(obj.toString());

					updatedTableObj.put("source", new ObjectId(sourceId));
					// Configurations already stored win over the new schema. Defaults from
					// setDefaultIngestionConfigurationOptions are only applied to new tables.
					if(oldTableObj.containsField("configuration")) {
						DBObject configuration=(DBObject)oldTableObj.get("configuration");
						updatedTableObj.put("configuration", configuration);
					}
					
					if(oldTableObj.containsField("ingestion_configuration")) {
						DBObject configuration=(DBObject)oldTableObj.get("ingestion_configuration");
						updatedTableObj.put("ingestion_configuration", configuration);
					}
					if (oldTableObj.containsField("export_configuration")) {
						DBObject export_configuration = (DBObject) oldTableObj.get("export_configuration");
						updatedTableObj.put("export_configuration", export_configuration);
					}
					// Unless a full schema refresh is configured, ingestion state, CDC markers and
					// row count carry over. With a full refresh they are dropped and hasRowCount
					// is false.
					if(IWConstants.TABLE_SCHEMA_FULL_REFRESH==false) {
					if(oldTableObj.containsField("state")) {
						String state=(String)oldTableObj.get("state");
						updatedTableObj.put("state", state);
					}
					
					if(oldTableObj.containsField("isCrawled")) {
						boolean isCrawled=(Boolean)oldTableObj.get("isCrawled");
						updatedTableObj.put("isCrawled", isCrawled);
					}
					
					if(oldTableObj.containsField("last_ingested_cdc_value")) {
						String cdcStartTime=(String)oldTableObj.get("last_ingested_cdc_value");
						updatedTableObj.put("last_ingested_cdc_value", cdcStartTime);
					}
					
					if(oldTableObj.containsField("last_ingested_cdc_watermark")) {
						Date cdcWaterMark=(Date)oldTableObj.get("last_ingested_cdc_watermark");
						updatedTableObj.put("last_ingested_cdc_watermark", cdcWaterMark);
					}
					
					if(oldTableObj.containsField("last_merged_timestamp")) {
						Date lastmergedtimestamp=(Date)oldTableObj.get("last_merged_timestamp");
						updatedTableObj.put("last_merged_timestamp", lastmergedtimestamp);
					}
					
					if(oldTableObj.containsField("rowCount")) {
						// rowCount must be stored as a Long, and isCrawled as a Boolean, or these
						// casts throw.
						long rowCount = (Long)oldTableObj.get("rowCount");
						updatedTableObj.put("rowCount", rowCount);
						updatedTableObj.put("hasRowCount", true);
					}
	                    						
					} else {
	                    updatedTableObj.put("hasRowCount", false);
	                }
					
					DBObject query = new BasicDBObject();
					query.put("_id", tableObjectID);

					metadatastore.update("tables", updatedTableObj, query);
					ProgressUtil.addToJobSummary(jobId, IWJob.JOB_TYPE.CRAWL.name(), "Fetched metadata for table " + tableName);
				} else {
					// When overwrite is off, or the name is a view's, the stored entry is left untouched.
					ProgressUtil.addToJobSummary(jobId, IWJob.JOB_TYPE.CRAWL.name(), "Fetched metadata for table " + tableName);
				}
			} else {
				// New Table schema not present in metadata db
				setDefaultIngestionConfigurationOptions(obj, hiveTableName);

				// Table is new indicator set
				obj.put("isNewTable", true);
				obj.put("hasRowCount", false);

				// Inserted first to obtain its id, then reread and updated to add the source
				// reference.
				ObjectId tableObjectID = metadatastore.insert("tables", obj);
				DBObject tableObj=store.getObjectById("tables",tableObjectID);

				tableObj.put("source", new ObjectId(sourceId));

				DBObject query = new BasicDBObject();
				query.put("_id", tableObjectID);

				metadatastore.update("tables", tableObj, query);

				// Cached so that a later schema entry with the same bare name is treated as
				// existing within this run.
				tableNameToObjIdMap.put(tableName, tableObjectID.toHexString());
				sourceTables.add(tableObjectID);
				ProgressUtil.addToJobSummary(jobId, IWJob.JOB_TYPE.CRAWL.name(), "Fetched metadata for table " + tableName);
			}

			logger.debug("Final table object:");
			logger.debug(obj.toJSONString());

		}

		if (sourcesObj.containsField("tables")) {
			sourcesObj.removeField("tables");
		}
		// The source's table list is replaced wholesale rather than merged.
		sourcesObj.put("tables", sourceTables);

		logger.info("Updating Source");
		// Now Update Source
		DBObject searchObj = new BasicDBObject();
		searchObj.put("_id", new ObjectId(sourceId));
		metadatastore.update("sources", sourcesObj, searchObj);
		logger.info("Updating metadata");

        // Default paths are added for every database type except HIVE.
        if(!this.databaseType.equalsIgnoreCase("HIVE")) {
            logger.info("Adding Default paths");
            CrawlUtils.addDefaultPathsForEachTable(sourceId, jobId);
        }



	}


	

}
