/*
 * Asks the agent for a source's schema and then writes the tables it lists into the metadata store
 * through SchemaHelper. executeTask fails when the REST call gives no result or no body.
 * handleSchema fails only on a JSON parse error and otherwise returns true once importSchema has
 * run. The task is keyed by the source id, and the import also receives jobId and the crawl job's
 * database type and overwrite flag.
 */
package io.milerix.ecb.job.impl.tasks;

import milerix.tools.mongodb.store;

import io.milerix.ecb.job.api.Task;
import io.milerix.ecb.job.impl.client.ECBRestClient;
import io.milerix.ecb.job.impl.request.ECBSchemaFetchRequest;
import io.milerix.ecb.job.impl.result.RestResult;
import io.milerix.ecb.job.impl.util.SchemaHelper;
import io.milerix.metadata.job.ecb.model.JDBCSourceSchemaCrawlJob;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ECBSchemaFetchTask extends Task {

  private static final Logger logger = LoggerFactory.getLogger(ECBSchemaFetchTask.class.getName());

  private String sourceId;

  private String agentHost;

  private String jobId;

  private JDBCSourceSchemaCrawlJob job;

  private ECBRestClient ecbRestClient;

  public ECBSchemaFetchTask(String jobId, String sourceId, String agentHost, JDBCSourceSchemaCrawlJob job, ECBRestClient ecbRestClient) {
    super(sourceId);
    this.ecbRestClient = ecbRestClient;
    this.sourceId = sourceId;
    this.agentHost = agentHost;
    this.jobId = jobId;
    this.job = job;
    this.TASK_DESCRIPTION = "ECB Schema Fetch";
    this.TASK_PROGRESS_WEIGHT = 0.1;
  }

  /**
   * Fetches the schema from the agent and imports it.
   * @return whether the schema was fetched and imported
   */
  @Override
  protected boolean executeTask() {

    RestResult restResult = fetchSchema();
    // A null result object and a null body are both treated as a failed fetch.
    if (restResult != null && restResult.getResult() != null) {
      //update into schema object
      return handleSchema(restResult);
    }
    logger.error("Unable to fetch schema is ECBSchemaFetchTask");
    return false;
  }

  private RestResult fetchSchema() {

    RestResult schemaResult = ecbRestClient.executeRequest(ECBSchemaFetchRequest.builder()
        .agentHost(agentHost)
        .sourceId(sourceId)
        .build());

    return schemaResult;
  }

  private boolean handleSchema(RestResult restResult) {
    String schema = restResult.getResult();
    logger.info("Fetched schema successfully in schema fetch task: " + schema);
    JSONParser parser = new JSONParser();

    JSONArray tablesList = null;

    try {
      JSONObject jsonSchemaObj = (JSONObject) parser.parse(restResult.getResult());
      // The schemainfo field carries the schema as a JSON-encoded string, so it is parsed a second
      // time to reach the tables array. Only ParseException is caught here, so a schemainfo that
      // is not a string throws ClassCastException out of the method.
      JSONObject schemaInfoObj = (JSONObject) parser.parse((String) jsonSchemaObj.get("schemainfo"));
      tablesList = (JSONArray) schemaInfoObj.get("tables");
    } catch (ParseException e) {
      logger.error("Error parsing schema", e);
      return false;
    }
    // If there is no tables entry, tablesList stays null and is passed on unchanged.
    SchemaHelper writeToMongo = new SchemaHelper(tablesList, new store(""), job.getOnPremSourceConfig().getDbType(),
        this.sourceId, this.jobId, job.getOnPremSourceConfig().isOverwrite());
    writeToMongo.importSchema();
    return true;
  }
}
