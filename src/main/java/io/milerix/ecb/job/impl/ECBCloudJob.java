/*
 * Turns a stored job record into an ordered list of tasks, fixed by the time the constructor
 * returns. The constructor loads the job by id from the "jobs" metadata collection, renders its
 * params to JSON and parses that into an ECBJob, then picks a task plan by jobType. Most plans
 * first submit the job to the agent at agentHost and poll it, both through one shared
 * ECBRestClient, and then add local tasks such as a metadata update or a platform job submit.
 */
package io.milerix.ecb.job.impl;

import com.mongodb.BasicDBObject;

import milerix.tools.config.IWConf;
import milerix.tools.metadata.manager.MetadataManager;
import milerix.tools.utils.IWUtil;

import io.milerix.ecb.job.api.Job;
import io.milerix.ecb.job.builder.ECBJobObjectBuilder;
import io.milerix.ecb.job.common.JobType;
import io.milerix.ecb.job.impl.client.ECBRestClient;
import io.milerix.ecb.job.impl.tasks.ECBJobPollTask;
import io.milerix.ecb.job.impl.tasks.ECBJobSubmitTask;
import io.milerix.ecb.job.impl.tasks.ECBSchemaFetchTask;
import io.milerix.ecb.job.impl.tasks.IWJobMetadataUpdateTask;
import io.milerix.ecb.job.impl.tasks.IWJobSubmitTask;
import io.milerix.metadata.job.ecb.ECBMetadataUtil;
import io.milerix.metadata.job.ecb.model.ECBJob;
import io.milerix.metadata.job.ecb.model.ECBSourceTypes;
import io.milerix.metadata.job.ecb.model.FileSourceJob;
import io.milerix.metadata.job.ecb.model.JDBCSourceSchemaCrawlJob;
import io.vertx.core.json.JsonObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ECBCloudJob extends Job {

    private static final Logger logger = LoggerFactory.getLogger(ECBCloudJob.class.getName());

    private String sourceId;
    private String agentHost;
    private JobType jobType;
    private ECBSourceTypes sourceType;
    private static final String SOURCE_SUBTYPE_JSON = "json";
    private static final String SOURCE_SUBTYPE_XML = "xml";

    /**
     * The fields are assigned before buildTasks runs because the task plans read jobType,
     * sourceId, agentHost and sourceType.
     */
    public ECBCloudJob(String jobId, String sourceId, String agentHost, JobType jobType, ECBSourceTypes sourceType) {
        super(jobId);
        this.sourceId = sourceId;
        this.agentHost = agentHost;
        this.jobType = jobType;
        this.sourceType = sourceType;
        buildTasks();
    }

    /**
     * params and params.ecbAgent must both be present, or a NullPointerException follows; auth_key
     * falls back to a default string when absent, is decrypted through IWUtil, and is paired with
     * the ecb_username config value.
     */
    private ECBRestClient getECBRestClient(BasicDBObject jobObject){
        BasicDBObject jobObjectParams = (BasicDBObject)jobObject.get("params");
        BasicDBObject ecbAgentParams = (BasicDBObject)jobObjectParams.get("ecbAgent");
        String agentAuthKey = ecbAgentParams.getString("auth_key", "ecb-agent");
        String agentPassword = IWUtil.decryptPassword(agentAuthKey);
        String username = IWConf.getConfig().getString("ecb_username");
        ECBRestClient ecbRestClient = new ECBRestClient(username, agentPassword);
        return ecbRestClient;
    }

    private void buildTasks() {
        logger.debug("Building tasks for ecb job with jobId " + this.jobId);
        BasicDBObject jobObject =  MetadataManager.findById(this.jobId, "jobs");
        ECBJobObjectBuilder jobObjectBuilder = new ECBJobObjectBuilder(jobId);
        BasicDBObject jobObjectParams = (BasicDBObject)jobObject.get("params");
        // The params are rendered as a JSON string and parsed into a typed ECBJob; only the file,
        // JSON/XML and schema plans use it.
        String jobObjectJsonStr = jobObjectBuilder.buildJobObjectJsonStr(jobObjectParams);
        logger.debug("Got job json object " + jobObjectJsonStr);
        ECBJob ecbJob = ECBMetadataUtil.convertJsonToECBJob(new JsonObject(jobObjectJsonStr));
        buildTasks(jobObject, ecbJob);
    }

    private void buildTasks(BasicDBObject jobObject, ECBJob ecbJob) {
        // Every JobType constant has a case here, so none of them reaches the default branch; a
        // null jobType throws NullPointerException at the switch.
        switch (jobType) {
            case SOURCE_CRAWL:
            case SOURCE_CDC_MERGE:
            case SOURCE_CRAWL_TPT:
            case SOURCE_CRAWL_PROCESS_TPT:
            case SOURCE_STAGE_TPT:
            case SOURCE_CDC_TPT:
            case SOURCE_MERGE_TPT:
            case SOURCE_STAGE_CDC_MERGE_TPT:
                buildTasksForQueryBasedSource(jobObject);
                break;
            case SOURCE_STRUCTURED_CDC:
            case SOURCE_STRUCTURED_REORGANIZE:
            case SOURCE_STRUCTURED_FETCH_METADATA:
            case SOURCE_STRUCTURED_CRAWL:
            case SOURCE_STRUCTURED_CDC_MERGE:
            case SOURCE_SEMISTRUCTURED_CRAWL:
                // This test reads the "sources" record for every structured or semistructured job;
                // the cast then requires the parsed ECBJob to be a FileSourceJob, or a
                // ClassCastException is thrown.
                if(isJSONXMLMetaCrawl()){
                    buildTasksForJSONXMLSchemaJob(jobObject, (FileSourceJob)ecbJob);
                } else {
                    buildTasksForFileSource (jobObject, (FileSourceJob)ecbJob);
                }
                break;
            case FETCH_METADATA:
                buildTasksForSchemaJob(jobObject, ecbJob);
                break;
            default:
                throw new IllegalArgumentException("Unsupported jobType " + jobType.name());
        }
    }

    /**
     * None of the job types routed here is SOURCE_STRUCTURED_REORGANIZE, so both agent tasks are
     * always added, in the order submit, poll, then platform job submit.
     */
    private void buildTasksForQueryBasedSource(BasicDBObject jobObject) {
        ECBRestClient ecbRestClient = getECBRestClient(jobObject);
        if(!isCloudOnlyJob()) {
            addTask(new ECBJobSubmitTask(jobObject, agentHost, ecbRestClient));
            addTask(new ECBJobPollTask(jobId, agentHost, ecbRestClient));
        }
        addTask(new IWJobSubmitTask(jobId, sourceType));
    }

    /**
     * Inserts a metadata update between the agent poll and the platform job submit; a reorganize
     * job gets only the two local tasks.
     */
    private void buildTasksForFileSource(BasicDBObject jobObject, FileSourceJob fileSourceJob) {
        ECBRestClient ecbRestClient = getECBRestClient(jobObject);
        if(!isCloudOnlyJob()) {
            addTask(new ECBJobSubmitTask(jobObject, agentHost, ecbRestClient));
            addTask(new ECBJobPollTask(jobId, agentHost, ecbRestClient));
        }
        addTask(new IWJobMetadataUpdateTask<>(fileSourceJob));
        addTask(new IWJobSubmitTask(jobId, sourceType));
    }

    /**
     * JSON or XML metadata crawls end after the metadata update, with no platform job submit.
     */
    private void buildTasksForJSONXMLSchemaJob(BasicDBObject jobObject, FileSourceJob fileSourceJob){
        ECBRestClient ecbRestClient = getECBRestClient(jobObject);
        if(!isCloudOnlyJob()){
            addTask(new ECBJobSubmitTask(jobObject, agentHost, ecbRestClient));
            addTask(new ECBJobPollTask(jobId, agentHost, ecbRestClient));
        }
        addTask(new IWJobMetadataUpdateTask<>(fileSourceJob));
    }

    /**
     * isCloudOnlyJob is not consulted, so the agent submit and poll are always added; the cast
     * requires a JDBCSourceSchemaCrawlJob.
     */
    private void buildTasksForSchemaJob(BasicDBObject jobObject, ECBJob ecbJob) {
        ECBRestClient ecbRestClient = getECBRestClient(jobObject);
        addTask(new ECBJobSubmitTask(jobObject, agentHost, ecbRestClient));
        addTask(new ECBJobPollTask(jobId, agentHost, ecbRestClient));
        addTask(new ECBSchemaFetchTask(jobId, sourceId, agentHost, (JDBCSourceSchemaCrawlJob)ecbJob, ecbRestClient));
    }

    /**
     * True only for SOURCE_STRUCTURED_REORGANIZE, the one type whose plans skip the agent submit
     * and poll.
     */
    private boolean isCloudOnlyJob(){
        if(jobType.equals(JobType.SOURCE_STRUCTURED_REORGANIZE)){
            return true;
        }
        return false;
    }

    /**
     * Requires the fetch-metadata type and a subtype of exactly "json" or "xml"; the match is
     * case-sensitive, so "JSON" or a missing subtype gives false.
     */
    private boolean isJSONXMLMetaCrawl(){
       BasicDBObject sourceObject = MetadataManager.findById(this.sourceId, "sources");
       String sourceSubtype = sourceObject.getString("sourceSubtype");
       if(jobType.equals(JobType.SOURCE_STRUCTURED_FETCH_METADATA) && (SOURCE_SUBTYPE_JSON.equals(sourceSubtype) || SOURCE_SUBTYPE_XML.equals(sourceSubtype))){
           return true;
       }
       return false;
    }
}
