/*
 * Defines what a request sent over REST must supply: an HTTP method, a URI and a body.
 * Implementations build the URI from the shared format templates here and a scheme chosen from
 * configuration.
 */
package io.milerix.ecb.job.impl.request;

import milerix.tools.config.IWConf;

import io.milerix.ecb.job.api.Request;
import io.milerix.ecb.job.api.RestRequestMethod;
import io.milerix.metadata.job.ecb.exception.NotImplementedException;

/**
 * Marker interface for requests sent over REST
 */
public interface RestRequest extends Request {

    /**
     * Each template takes the scheme first, then the agent host, then an id where it has a third
     * placeholder.
     */
    String JOB_SVC_GET_URL_TMPL="%s://%s/get/%s";
    String JOB_SVC_PUT_URL_TMPL="%s://%s/create";
    String SCHEMA_SVC_GET_URL_TMPL="%s://%s/get/%s/schema";
    String SCHEMA_SVC_POST_URL_TMPL="%s://%s/sources/%s/schema";

    /**
     * For SSL, using https scheme otherwise http scheme
     */
    static String getScheme() {
        // SSL counts as on when the enable_ssl setting is absent, so the default scheme is https.
        boolean isSSLEnabled = IWConf.getConfig().getBoolean("enable_ssl", true);
        if (isSSLEnabled) {
            return "https";
        }
        else {
            return "http";
        }
    }
    RestRequestMethod getMethod();

    String getUri();

    String getRequestBody() throws NotImplementedException;

}
