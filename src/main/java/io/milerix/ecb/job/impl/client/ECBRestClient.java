/*
 * Sends REST requests to the agent through Apache HttpClient and reports each outcome as a
 * RestResult. executeRequest dispatches on the request method to a GET, POST or PUT builder, and
 * each builder hands its HTTP request to executeHttpRequest. That method builds a fresh client
 * through createHttpClient, adds Basic auth and JSON content-type headers, executes the request
 * and keeps the body only for a 200 response. TLS settings are read from IWConf each time a client
 * is built.
 */
package io.milerix.ecb.job.impl.client;

import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.config.IWConf;

import io.milerix.ecb.job.api.JobClient;
import io.milerix.ecb.job.api.RestRequestMethod;
import io.milerix.ecb.job.exception.ECBAgentRestRequestException;
import io.milerix.ecb.job.impl.request.RestRequest;
import io.milerix.ecb.job.impl.result.RestResult;
import io.milerix.metadata.job.ecb.exception.NotImplementedException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.Base64;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.classic.methods.HttpPut;
import org.apache.hc.client5.http.impl.DefaultHttpRequestRetryHandler;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager;
import org.apache.hc.client5.http.io.HttpClientConnectionManager;
import org.apache.hc.client5.http.socket.ConnectionSocketFactory;
import org.apache.hc.client5.http.socket.PlainConnectionSocketFactory;
import org.apache.hc.client5.http.ssl.NoopHostnameVerifier;
import org.apache.hc.client5.http.ssl.SSLConnectionSocketFactory;
import org.apache.hc.core5.http.ClassicHttpRequest;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.HttpStatus;
import org.apache.hc.core5.http.ParseException;
import org.apache.hc.core5.http.config.Registry;
import org.apache.hc.core5.http.config.RegistryBuilder;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.entity.InputStreamEntity;
import org.apache.hc.core5.ssl.SSLContexts;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ECBRestClient extends JobClient<RestRequest, RestResult> {

    private static final Logger logger = LoggerFactory.getLogger(ECBRestClient.class.getName());
    private String  ecbUsername;
    private String ecbAgentPassword;

    public ECBRestClient(String username, String agentPassword) {
        ecbUsername = username;
        ecbAgentPassword = agentPassword;
    }

    /**
     * Encodes "user:password" in Base64 for the Basic scheme; for example, user "a" and password
     * "b" give "a:b" and the header "Basic YTpi". getBytes uses the platform default charset, and
     * the JSON Content-Type is set on every request, GET included.
     */
    private void addAuthHeaderToRequest(ClassicHttpRequest request) {
        String encodedAuth = Base64.getEncoder().encodeToString((ecbUsername + ":" + ecbAgentPassword).getBytes());
        String authHeader = "Basic " + encodedAuth;
        String contentType = "application/json";
        request.addHeader("Authorization", authHeader);
        request.addHeader("Content-Type", contentType);
    }

    /**
     * Only status 200 counts as success; any other code, 201 or 204 included, yields success false
     * with a null result and no exception. Transport and body-parsing failures surface as
     * ECBAgentRestRequestException. Each call creates and closes its own client and connection
     * pool, so no connection is reused between requests.
     */
    private RestResult executeHttpRequest(ClassicHttpRequest request) throws ECBAgentRestRequestException {
        boolean success = false;
        String result = null;
        try (CloseableHttpClient httpclient = createHttpClient()) {
            logger.debug("adding auth headers for ecb agent communication");
            addAuthHeaderToRequest(request);
            logger.info("Executing request " + request.getMethod() + " " + request.getUri());
            try (CloseableHttpResponse response = httpclient.execute(request)) {
                if(response.getCode() == HttpStatus.SC_OK) {
                    logger.info("request executed successfully");
                    success = true;
                    result = EntityUtils.toString(response.getEntity());
                } else {
                    logger.info("ECB Server Response: code[{}], reason[{}]", response.getCode(), response.getReasonPhrase());
                }
            } catch (ParseException parseException) {
                logger.error("Error while attempting to execute http request due to " + parseException.getMessage(), parseException);
                throw new ECBAgentRestRequestException(parseException);
            } finally {
                httpclient.close();
            }
        } catch (Exception exception){
            throw new ECBAgentRestRequestException(exception);
        }
        RestResult restResult = new RestResult();
        restResult.setSuccess(success);
        restResult.setResult(result);
        return restResult;
    }

    /**
     * The length is given as -1 (unknown) and chunked encoding is on, so the body goes out without
     * a Content-Length header; for example, a body of "{}" is sent as 2 bytes. A null request body
     * throws NullPointerException.
     */
    private RestResult executePutRequest(RestRequest request)
            throws ECBAgentRestRequestException, NotImplementedException {
        ClassicHttpRequest httpRequest = new HttpPut(request.getUri());
        InputStream inputStream = new ByteArrayInputStream(request.getRequestBody().getBytes());
        InputStreamEntity reqEntity = new InputStreamEntity(inputStream, -1L, ContentType.APPLICATION_JSON);
        reqEntity.setChunked(true);
        httpRequest.setEntity(reqEntity);
        return executeHttpRequest(httpRequest);
    }

    private RestResult executeGetRequest(RestRequest request) throws ECBAgentRestRequestException{
        ClassicHttpRequest httpRequest = new HttpGet(request.getUri());
        return executeHttpRequest(httpRequest);
    }

    /**
     * Sends the POST with no entity, so a body set on the RestRequest is not attached.
     */
    private RestResult executePostRequest(RestRequest request) throws  ECBAgentRestRequestException{
        ClassicHttpRequest httpRequest = new HttpPost(request.getUri());
        return executeHttpRequest(httpRequest);
    }

    /**
     * With enable_ssl true (the default), https uses the context from generateSSLContext, and
     * ecb_trust_anonHost true swaps in NoopHostnameVerifier, which accepts any hostname. With
     * enable_ssl false, https keeps the library's default socket factory and hostname checks. The
     * retry handler is the library default.
     */
    public static CloseableHttpClient createHttpClient() {
        DefaultHttpRequestRetryHandler retryHandler = new DefaultHttpRequestRetryHandler();
        boolean isSSLEnabled = IWConf.getConfig().getBoolean("enable_ssl",true);
        boolean trustAnonHost = IWConf.getConfig().getBoolean("ecb_trust_anonHost",false);
        HostnameVerifier hostVerifier = SSLConnectionSocketFactory.getDefaultHostnameVerifier();
        SSLConnectionSocketFactory sslConnectionFactory = SSLConnectionSocketFactory.getSocketFactory();

        if(isSSLEnabled) {
            if (trustAnonHost)
                hostVerifier = new NoopHostnameVerifier();
            SSLContext sslCtx = generateSSLContext();
            sslConnectionFactory = new SSLConnectionSocketFactory(sslCtx, hostVerifier);
        }
        // Plain http stays registered in both modes, so an http URI is sent unencrypted whatever
        // enable_ssl says.
        Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder.<ConnectionSocketFactory>create()
                .register("http", PlainConnectionSocketFactory.getSocketFactory())
                .register("https", sslConnectionFactory)
                .build();
        HttpClientConnectionManager connManager = new PoolingHttpClientConnectionManager(socketFactoryRegistry);
        CloseableHttpClient httpClient = HttpClients.custom()
                    .setConnectionManager(connManager)
                    .setRetryHandler(retryHandler)
                    .build();

        logger.info("Successfully created HTTPClient with SSL context");
        return httpClient;
    }

    /**
     * If either ecb_truststore_password or ecb_truststore_filepath is unset, returns the library's
     * default TLS context. Otherwise it loads the file as a JKS keystore and trusts its
     * certificates. Any failure, such as a missing file or a wrong password, is thrown as an
     * IWException.
     */
    public static SSLContext generateSSLContext(){
        SSLContext sslContext = null;
        try {
            String trustStorePassword = IWConf.getConfig().getString("ecb_truststore_password");
            KeyStore trustKeyStore = KeyStore.getInstance("jks");
            // reads from trust keystore file and generates SSL Context
            String trustFilePath = IWConf.getConfig().getString("ecb_truststore_filepath");
            if(trustStorePassword == null || trustFilePath == null){
                logger.info("Trust Key Store File and Password not configured");
                return SSLContexts.createDefault();
            }
            // Load truststore from file system
            try (FileInputStream trustKeyStoreFile = new FileInputStream(new File(trustFilePath))) {
                trustKeyStore.load(trustKeyStoreFile, trustStorePassword.toCharArray());
                // A null trust strategy adds no custom acceptance rule; server certificates are
                // checked against the loaded store.
                sslContext = SSLContexts.custom()
                .loadTrustMaterial(trustKeyStore, null)
                .build();
            }
            catch(Exception e) {
                throw new IWException("Failed to read from trust key store", e);
            }
        }
        catch(Exception e){
            throw new IWException("SSL context generation exception", e);
        }
        logger.info("Successfully generated SSLContext");
        return sslContext;
    }

    /**
     * Never throws: any exception, including an unsupported or null method, is logged, and the
     * caller gets the initial result with success false and no result set.
     */
    @Override
    public RestResult executeRequest(RestRequest request) {
        logger.info("Executing rest request");
        logger.debug(request.toString());
        RestResult result = new RestResult();
        result.setSuccess(false);
        RestRequestMethod method = request.getMethod();
        logger.info("method="+method);
        logger.info("method="+request.toString());
        try{
            switch (method) {
                case GET: {
                    result = executeGetRequest(request);
                    break;
                }
                case POST: {
                    result = executePostRequest(request);
                    break;
                }
                case PUT: {
                    result = executePutRequest(request);
                    break;
                }
                // Reached for any method other than GET, POST or PUT; the exception is caught just
                // below, so the call only logs it.
                default: {
                    throw new RuntimeException("Invalid request type");
                }
            }
        }  catch (Exception e) {
            logger.error("Exception while trying to execute", e);
        }
        return result;
    }
}
