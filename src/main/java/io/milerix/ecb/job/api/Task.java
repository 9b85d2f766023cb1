/*
 * Base for one unit of work within a job. execute wraps the subclass's executeTask with
 * job-summary entries before and after, and turns any exception into a false result, so callers
 * see only true or false. Each task has an id, a random UUID unless one is given, plus the owning
 * jobId and its own IWLocalClient.
 */
package io.milerix.ecb.job.api;

import milerix.tools.progress.ProgressUtil;

import io.milerix.ecb.job.impl.client.IWLocalClient;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Task {

    private static final Logger logger = LoggerFactory.getLogger(Task.class.getName());
    protected String id;
    protected String jobId;
    protected IWLocalClient iwLocalClient;
    /**
     * Text placed in the job summary entries written before and after the task; subclasses set it.
     */
    protected String TASK_DESCRIPTION = null;
    /**
     * Factor applied to the progress reported through incrementTaskProgress.
     */
    protected double TASK_PROGRESS_WEIGHT = 1d;

    protected Task(String jobId) {
        this(UUID.randomUUID().toString(), jobId);
    }

    protected Task(String id, String jobId) {
        this.id = id;
        this.jobId = jobId;
        this.iwLocalClient = new IWLocalClient();
    }

    private void pre() {
        ProgressUtil.addToJobSummary(jobId, "Starting task: " + TASK_DESCRIPTION);
    }

    private void post(boolean result) {
        if (result)
            ProgressUtil.addToJobSummary(jobId, "Task successful: " + TASK_DESCRIPTION);
        else
            ProgressUtil.addToJobSummary(jobId, "Task failed: " + TASK_DESCRIPTION);
    }

    protected abstract boolean executeTask();

    protected void incrementTaskProgress(double progress) {
        logger.info("Got task progress: " + progress);
        // For example, a progress of 0.5 with weight 1 is reported as 0.5.
        ProgressUtil.updateProgress(jobId, progress * TASK_PROGRESS_WEIGHT);
    }

    public boolean execute() {
        pre();
        boolean res;
        try {
            // Exceptions stop here, so post always runs and records the outcome.
            res = executeTask();
        } catch (Exception e) {
            logger.error("Uncaught exception while executing tasks", e);
            res = false;
        }
        post(res);
        return res;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }
}
