package io.milerix.ecb.job;

/**
 * Values shared between the runner and the ECB agent.
 */
public class ConfigurationKeys {

    /**
     * The jobStatus that the agent reports for a submitted job.
     */
    public enum ExecutionStatus {
        SUCCEEDED, FAILED, RUNNING
    }
}
