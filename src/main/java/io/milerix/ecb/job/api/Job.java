/*
 * Base for a job made of tasks that run one at a time in the order they were added. Subclasses
 * register tasks with addTask, which also counts them. executeTasks stops running further tasks
 * after the first failure. After each success it raises the job's progress share and reports it as
 * a percentage through ProgressUtil.
 */
package io.milerix.ecb.job.api;

import milerix.tools.progress.ProgressUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Job {

    private static final Logger logger = LoggerFactory.getLogger(Job.class.getName());
    protected String jobId;
    /**
     * Fraction of tasks finished successfully, from 0 up to 1.
     */
    private double progress;
    /**
     * Number of tasks added; each success adds one over this count to progress.
     */
    private double totalTasksWeight = 0d;
    private List<Task> tasks = new ArrayList<>();

    protected Job(String jobId) {
        this.jobId = jobId;
        this.progress = 0;
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public double getProgress() {
        return progress;
    }

    public void setProgress(double progress) {
        this.progress = progress;
    }

    public boolean executeTasks() {
        // An AtomicBoolean gives a flag the lambda can change, since captured locals must be
        // effectively final.
        AtomicBoolean hasFailed = new AtomicBoolean(false);
        tasks.forEach(t -> {
            try {
                // After a failure, the remaining tasks are logged as skipped and never executed.
                if (hasFailed.get()) {
                    logger.info("Task " + t.getId() + " for job " + t.getJobId() + " skipped because of previous task failure");
                } else {
                    if (t.execute()) {
                        logger.info("Task " + t.getId() + " for job " + t.getJobId() + " successful");
                        incrementAndSetJobProgress(1d);
                    } else {
                        hasFailed.set(true);
                        logger.error("Task " + t.getId() + " for job " + t.getJobId() + " failed");
                    }
                }
            } catch (Exception e) {
                // An exception counts as a failure, just like a false result.
                hasFailed.set(true);
                logger.error("Error while executing job", e);
            }
        });
        // True only when no task failed, so a job with no tasks returns true.
        return !hasFailed.get();
    }

    protected void addTask(Task task) {
        logger.info("Adding task with id " + task.getId() + " for job with id " + task.getJobId());
        tasks.add(task);
        totalTasksWeight += 1d;
    }

    private void incrementAndSetJobProgress(double weight) {
        // With four tasks, each success adds 0.25, so the reported progress goes 25, 50, 75, 100.
        progress = progress + (weight / totalTasksWeight);
        ProgressUtil.updateProgress(jobId, progress * 100d, false);
    }
}
