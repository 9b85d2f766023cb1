/*
 * Builds a PUT request that creates a job on an agent, sending the job JSON string as the body to
 * the create URI built from the configured scheme and agent host.
 */
package io.milerix.ecb.job.impl.request;

import io.milerix.ecb.job.api.RestRequestMethod;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

@Builder
@Getter
@ToString
public class ECBJobServiceCreateRequest implements RestRequest {
    private String jobJsonStr;
    private String agentHost;

    @Override
    public RestRequestMethod getMethod() {
        return RestRequestMethod.PUT;
    }

    @Override
    public String getUri() {
        return String.format(JOB_SVC_PUT_URL_TMPL, RestRequest.getScheme(), agentHost);
    }

    @Override
    public String getRequestBody() {
        return jobJsonStr;
    }
}
