/*
 * Runs one ECB job as a command-line process: reads the required jobId option, loads the job and
 * its source from the metadata store, runs an ECBCloudJob's tasks, then records the outcome.
 * initialize fills the static fields that the other methods read, so it must finish before
 * startJob and the job run. When the run fails or throws, endJob still runs. For metadata-fetch
 * job types it first reports the source to Governor. It then marks the job completed or failed,
 * stores a crawl notification and sets the end time.
 */
package io.milerix.ecb.job;

import com.google.common.base.Preconditions;
import com.mongodb.BasicDBObject;

import milerix.discovery.filecrawler.generic.Crawler;
import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.Governor;
import milerix.tools.metadata.manager.MetadataManager;
import milerix.tools.notification.EVENT;
import milerix.tools.notification.EVENT_MESSAGE;
import milerix.tools.notification.NOTIFICATION_JOB_TYPE;
import milerix.tools.notification.Notification;
import milerix.tools.notification.helper.NotificationHelper;
import milerix.tools.progress.ProgressUtil;

import io.milerix.ecb.job.common.JobType;
import io.milerix.ecb.job.impl.ECBCloudJob;
import io.milerix.metadata.job.ecb.model.ECBSourceTypes;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Main {

    private static Logger logger = LoggerFactory.getLogger(Main.class.getName());
    /**
     * Set from the command line before setParams runs. It stays null if argument parsing fails,
     * which main checks before attaching an error.
     */
    private static String jobId = null;
    /**
     * Placeholder until setParams reads the job's entityId. endJob relies on it not being a valid
     * ObjectId.
     */
    private static String sourceId = "sourceId";
    private static String agentHost = "localhost";
    /**
     * Kept only if setParams fails before reading the job's type. It is neither of the types
     * unlockSource reports, so nothing is released in that case.
     */
    private static JobType jobType = JobType.SOURCE_STRUCTURED_FETCH_METADATA;
    private static ECBSourceTypes sourceType;
    private static ProgressUtil progressUtil = new ProgressUtil();

    public static void main(String[] args) {
        try {
            initialize(args);
            startJob();
            // executeTasks returns false on a task failure instead of throwing, so endJob receives
            // the real outcome.
            boolean status = new ECBCloudJob(jobId, sourceId, agentHost, jobType, sourceType)
                    .executeTasks();
            endJob(status);
        } catch (Exception e) {
            logger.error("Error executing ECB Job", e);
            // jobId is set before setParams runs, so a failure while loading the job is still
            // recorded against it. If parsing failed, no job record gets the error, yet endJob
            // below still runs.
            if (jobId != null)
                progressUtil.addError(jobId, null, e);
            endJob(false);
        }
    }

    private static void endJob(boolean status) {
        // The source is reported to Governor first, before the status, notification and end time
        // are written.
        unlockSource(status);
        // A job that failed before its source was read keeps the placeholder sourceId, and its
        // notification names no source.
        ObjectId source = ObjectId.isValid(sourceId) ? new ObjectId(sourceId) : null;
        Notification crawlNotification;
        if (status) {
            progressUtil.updateStatus(jobId, "completed");
            crawlNotification = new Notification(EVENT.SYSTEM, NOTIFICATION_JOB_TYPE.SOURCE_CRAWL, EVENT_MESSAGE.CRAWL_SUCCESS, source);
            logger.info("Job successfully completed");
        } else {
            progressUtil.updateStatus(jobId, "failed");
            crawlNotification = new Notification(EVENT.SYSTEM, NOTIFICATION_JOB_TYPE.SOURCE_CRAWL, EVENT_MESSAGE.CRAWL_FAILED, source);
            logger.info("Job completed with errors");
        }
        NotificationHelper.addToMongo(crawlNotification);
        progressUtil.updateJobEndTime(jobId);
    }

    private static void unlockSource(boolean status) {
        // Only these two job types are reported to Governor. For any other type nothing is
        // released.
        if (jobType.equals(Crawler.DFIJobType.META_CRAWL) || jobType.equals(JobType.FETCH_METADATA)) {
            if (status) {
                // On success, both the metadata fetch and the additional metadata fetch are marked
                // completed. A failure is reported by one combined call.
                Governor.sourceMetaFetchCompleted(jobId, sourceId);
                Governor.sourceAdditionalMetaFetchCompleted(jobId, sourceId);
            } else {
                Governor.sourceMetaOrAdditionalMetaFetchFailed(jobId, sourceId);
            }
        }
    }

    private static void startJob() {
        progressUtil.updateStatus(jobId, "running");
        progressUtil.updateJobStartTime(jobId);
    }

    private static void initialize(String[] args) throws ParseException {
        Options options = createOptions();
        CommandLineParser commandLineParser = new GnuParser();
        // Because the option is marked required, parse throws ParseException when jobId is absent.
        CommandLine c = commandLineParser.parse(options, args);
        if (c.hasOption("jobId")) {
            jobId = c.getOptionValue("jobId");
            logger.info("Got jobId: " + jobId);
            setParams(jobId);
        } else
            throw new AssertionError("params ID for job is not specified");
    }

    private static Options createOptions() {

        Options options = new Options();

        // OptionBuilder keeps its settings in static state until create is called, so these calls
        // must stay together and end with create.
        OptionBuilder.withType(String.class);
        OptionBuilder.withArgName("jobId");
        OptionBuilder.hasArg();
        OptionBuilder.isRequired();
        OptionBuilder.withDescription("ObjectId for job object");
        options.addOption(OptionBuilder.create("jobId"));

        return options;
    }

    private static void setParams(String jobId) {
        // Null or empty ids are rejected before any lookup.
        Preconditions.checkArgument(jobId != null && !jobId.isEmpty(), new AssertionError("jobID cannot be null"));
        BasicDBObject jobObject = null;
        try {
            jobObject = MetadataManager.findById(new ObjectId(jobId), "jobs");
            // The stored type is upper-cased to match the enum, e.g. fetch_metadata becomes
            // FETCH_METADATA. An unknown name throws IllegalArgumentException, which is caught
            // below.
            jobType = JobType.valueOf(jobObject.getString("jobType").toUpperCase());
            sourceId = jobObject.getObjectId("entityId").toString();
            // The source document is found by the job's entityId, and its sourceType is
            // upper-cased into the enum the same way.
            BasicDBObject sourceObject = MetadataManager.findById(sourceId, "sources");
            String sType = sourceObject.getString("sourceType");
            sourceType = ECBSourceTypes.valueOf(sType.toUpperCase());
            // The agent endpoint comes from params.ecbAgent of the job. A missing level throws
            // NullPointerException, also caught below.
            agentHost = ((BasicDBObject) ((BasicDBObject) jobObject.get("params")).get("ecbAgent")).getString("endpoint");
        } catch (Exception e) {
            logger.error("Error initializing job");
            // Every failure above is rethrown as IWException, naming the job type if the job
            // document was loaded, so main ends the job as failed.
            throw new IWException("Unsupported job type for ECB: " + (jobObject == null ? null : jobObject.getString("jobType")), e);
        }
        Preconditions.checkNotNull(jobObject, new AssertionError("No job found for jobId " + jobId));
        Preconditions.checkNotNull(jobType, new AssertionError("Invalid/Null jobType: " + jobType));
        Preconditions.checkNotNull(sourceId, new AssertionError("Invalid/Null sourceId/entityId " + sourceId));
        Preconditions.checkNotNull(agentHost, new AssertionError("Invalid/Null agent endpoint " + sourceId));
        logger.debug("jobType: " + jobType);
        logger.debug("sourceId: " + sourceId);
    }
}
