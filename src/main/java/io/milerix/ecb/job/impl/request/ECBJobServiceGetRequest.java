/*
 * Builds a GET request for one job on an agent; the URI fills the get template with the scheme,
 * agent host and job id, and the request has no body.
 */
package io.milerix.ecb.job.impl.request;

import io.milerix.ecb.job.api.RestRequestMethod;
import io.milerix.metadata.job.ecb.exception.NotImplementedException;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

@Builder
@Getter
@ToString
public class ECBJobServiceGetRequest implements RestRequest {
    private String jobId;
    private String agentHost;
    @Override
    public RestRequestMethod getMethod() {
        return RestRequestMethod.GET;
    }

    @Override
    public String getUri() {
        return String.format(JOB_SVC_GET_URL_TMPL, RestRequest.getScheme(), agentHost, jobId);
    }

    @Override
    public String getRequestBody() throws NotImplementedException {
        // GET requests here carry no body, so asking for one always throws.
        throw new NotImplementedException();
    }


}
