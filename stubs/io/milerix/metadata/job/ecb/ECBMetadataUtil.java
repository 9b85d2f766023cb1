/* Stand-in for the platform's ECB job model library (not available here): written from the runner's calls. */
package io.milerix.metadata.job.ecb;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.milerix.metadata.job.ecb.model.ECBJob;
import io.vertx.core.json.JsonObject;

import java.io.IOException;
import java.io.UncheckedIOException;

public class ECBMetadataUtil {

    private static final ObjectMapper objectMapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /**
     * Reads a job written by a plain ObjectMapper back as the subtype named by its type id.
     */
    public static ECBJob convertJsonToECBJob(JsonObject json) {
        try {
            return objectMapper.readValue(json.encode(), ECBJob.class);
        } catch (IOException e) {
            throw new UncheckedIOException("Not an ECB job: " + json.encode(), e);
        }
    }
}
