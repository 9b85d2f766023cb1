/*
 * Handles LocalRequest instances in the same process, choosing between a crawl and a
 * source-connection update by the request's runtime class.
 */
package io.milerix.ecb.job.impl.client;

import io.milerix.ecb.job.api.JobClient;
import io.milerix.ecb.job.impl.request.IWCrawlLocalRequest;
import io.milerix.ecb.job.impl.request.IWMetadataUpdateRequest;
import io.milerix.ecb.job.impl.request.LocalRequest;
import io.milerix.ecb.job.impl.result.GenericResult;
import io.milerix.ecb.job.impl.util.ECBCrawlHelper;
import io.milerix.ecb.job.impl.util.IWMetadataHelper;

import java.util.HashMap;
import java.util.Map;

public class IWLocalClient extends JobClient<LocalRequest, GenericResult> {

    @Override
    public GenericResult executeRequest(LocalRequest request) {
        GenericResult result = new GenericResult();
        // Crawl requests go to ECBCrawlHelper and metadata updates to IWMetadataHelper; any other
        // LocalRequest, or null, returns a GenericResult on which setSuccess was never called.
        if (request instanceof IWCrawlLocalRequest)
            result.setSuccess(ECBCrawlHelper.crawl((IWCrawlLocalRequest) request));
        else if (request instanceof IWMetadataUpdateRequest) {
            // The update passes a single parameter, the source base path under the key
            // ecb_source_base_path, for the request's source id.
            Map<String, String> sourceParameters = new HashMap<>();
            sourceParameters.put("ecb_source_base_path", ((IWMetadataUpdateRequest) request).getSourceBasePath());
            result.setSuccess(IWMetadataHelper.updateSourceConnection(((IWMetadataUpdateRequest) request).getSourceId(), sourceParameters));
        }
        return result;
    }
}
