/*
 * Serializes to a JSON string, with Jackson, the job object that ECBJobObjectFactory builds from
 * job params and the stored jobId. A null job or a serialization error both end in a
 * RuntimeException, so callers get either JSON or an exception.
 */
package io.milerix.ecb.job.builder;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mongodb.BasicDBObject;

import io.milerix.metadata.job.ecb.model.ECBJob;

public class ECBJobObjectBuilder {

    /**
     * One ObjectMapper is shared by every builder; Jackson mappers are thread-safe once
     * configured.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();
    private final String jobId;

    public ECBJobObjectBuilder(String jobId) {
        this.jobId = jobId;
    }

    public String buildJobObjectJsonStr(BasicDBObject jobObjectParams) {
        ECBJob job = ECBJobObjectFactory.getJobObject(jobObjectParams, jobId);
        if (job == null)
            throw new RuntimeException("Could not build job object from params: " + jobObjectParams.toMap());
        try {
            return objectMapper.writeValueAsString(job);
        } catch (JsonProcessingException e) {
            throw new RuntimeException("Could not parse job object: " + job, e);
        }
    }
}
