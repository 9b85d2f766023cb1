/*
 * Drives the poll task with a client whose executeRequest returns queued agent reports, to check
 * how reports become stored progress and summary lines and how an interrupt stops polling; the
 * reports are built as Jackson JSON of real job objects. It then sends one request to a local HTTP
 * server to see the method and Basic credentials on the wire, and checks the URI, method and body
 * each request type builds, including the switch to HTTPS when the SSL flag is unset.
 */
package io.milerix.ecb.job.impl;

import static io.milerix.ecb.job.TestHosts.*;
import static org.junit.jupiter.api.Assertions.*;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;

import milerix.tools.config.IWConf;

import io.milerix.ecb.job.api.RestRequestMethod;
import io.milerix.ecb.job.impl.client.ECBRestClient;
import io.milerix.ecb.job.impl.request.ECBJobServiceCreateRequest;
import io.milerix.ecb.job.impl.request.ECBJobServiceGetRequest;
import io.milerix.ecb.job.impl.request.ECBSchemaFetchRequest;
import io.milerix.ecb.job.impl.request.RestRequest;
import io.milerix.ecb.job.impl.result.RestResult;
import io.milerix.ecb.job.impl.tasks.ECBJobPollTask;
import io.milerix.ecb.job.progress.EntityInfo;
import io.milerix.ecb.job.progress.JobProgressInfo;
import io.milerix.metadata.job.ecb.model.ECBFileToS3Job;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;

import org.bson.types.ObjectId;
import org.junit.jupiter.api.Test;

/**
 * How the poll task turns the agent's reports into progress, and where the requests go.
 */
class PollAndRequestsTest {

    /**
     * A report whose one entity has done of 4 extract tasks and done * 25 of 100 bytes published;
     * no entity at all when tableId is null.
     */
    private static String report(String status, ObjectId tableId, long done) throws Exception {
        // Both stages have weight 1, so for done = 2 each stage is at half: 2 of 4 tasks and 50 of
        // 100 bytes.
        JobProgressInfo progress = new JobProgressInfo();
        if (tableId != null) {
            String id = tableId.toHexString();
            progress.getEntityInfos().put(id, new EntityInfo(id, new EntityInfo.ExtractStage(1, done, 4), new EntityInfo.PublishStage(1, done * 25, 100)));
        }
        return new ObjectMapper().writeValueAsString(ECBFileToS3Job.builder().jobStatus(status).progressInfo(progress).jobMetadata(new HashMap<>()).build());
    }

    @Test
    void pollProgressOnlyRisesAndAReportWithoutEntitiesAddsNothing() throws Exception {
        ObjectId tableId = table(null, "CUSTOMERS");
        // The job starts at progress 0, and the poll task raises it from there.
        ObjectId jobId = insert("jobs", new BasicDBObject("progress", 0d));
        Deque<String> reports = new ArrayDeque<>();
        // Reports arrive as 2 of 4, then a lower 1 of 4, then one with no entity, then SUCCEEDED
        // at 4 of 4.
        reports.add(report("RUNNING", tableId, 2));
        reports.add(report("RUNNING", tableId, 1));
        reports.add(report("RUNNING", null, 0));
        reports.add(report("SUCCEEDED", tableId, 4));
        // Each poll pops the next report, so the number of polls equals the number of reports
        // used, and an extra poll would fail on an empty deque.
        ECBRestClient agent = new ECBRestClient(USER, PASSWORD) {
            @Override
            public RestResult executeRequest(RestRequest request) {
                RestResult result = new RestResult();
                result.setSuccess(true);
                result.setResult(reports.pop());
                return result;
            }
        };

        assertTrue(new ECBJobPollTask(jobId.toHexString(), "agent:1", agent).execute());
        BasicDBObject job = find("jobs", jobId);
        // The stored value is the one from the 2-of-4 report, (0.5 + 0.5) * 0.4 = 0.4; the later
        // 1-of-4 report does not lower it.
        assertEquals((0.5 + 0.5) * 0.4, job.getDouble("progress"), 1e-9);
        // Exactly two summary lines name CUSTOMERS; the report without entities adds none.
        assertEquals(2, ((BasicDBList) job.get("summary")).stream().filter(line -> line.toString().startsWith("Table CUSTOMERS: ")).count());
    }

    @Test
    void aPollTaskBuiltWithAnIdLogsProgressAndAnInterruptStopsItsPolling() throws Exception {
        ObjectId tableId = table(null, "CUSTOMERS");
        ObjectId jobId = insert("jobs", new BasicDBObject("progress", 0d));
        Deque<String> reports = new ArrayDeque<>(List.of(report("RUNNING", tableId, 2), report("RUNNING", null, 0), report("SUCCEEDED", null, 0)));
        ECBRestClient agent = new ECBRestClient(USER, PASSWORD) {
            @Override
            public RestResult executeRequest(RestRequest request) {
                // The interrupt is raised during the second poll, while two reports remain, and
                // that report is still returned.
                if (reports.size() == 2) {
                    Thread.currentThread().interrupt();
                }
                RestResult result = new RestResult();
                result.setSuccess(true);
                result.setResult(reports.pop());
                return result;
            }
        };

        // After the interrupt execute returns false and stops, leaving the SUCCEEDED report
        // unread.
        assertFalse(new ECBJobPollTask("poll", jobId.toHexString(), "agent:1", agent).execute());
        assertEquals(1, reports.size());
        // The progress from the first report was logged before polling stopped.
        assertTrue(((BasicDBList) find("jobs", jobId).get("summary")).stream().anyMatch(line -> line.toString().startsWith("Table CUSTOMERS: ")));
    }

    @Test
    void eachClientSendsItsOwnCredentialsAndTheRequestsMethod() throws Exception {
        List<String> received = new ArrayList<>();
        // The handler records each request's method and Authorization header, then answers 200
        // with a 2-byte "{}" body.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            received.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Authorization"));
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("{}".getBytes());
            exchange.close();
        });
        server.start();
        try {
            ECBRestClient client = new ECBRestClient(USER, PASSWORD);
            // A second client with another password is built and dropped; the server must still
            // see only the first client's credentials.
            new ECBRestClient(USER, "other");
            String uri = "http://localhost:" + server.getAddress().getPort() + "/sources/s1/schema";
            assertTrue(client.executeRequest(new RestRequest() {
                public RestRequestMethod getMethod() {
                    return RestRequestMethod.POST;
                }

                public String getUri() {
                    return uri;
                }

                public String getRequestBody() {
                    return "{}";
                }
            }).isSuccess());
        } finally {
            server.stop(0);
        }
        assertEquals(List.of("POST Basic " + Base64.getEncoder().encodeToString((USER + ":" + PASSWORD).getBytes())), received);
    }

    @Test
    void requestsAddressTheAgentOverHttpsUnlessSslIsOff() throws Exception {
        // A create request goes to /create with PUT and carries the job JSON as its body.
        ECBJobServiceCreateRequest create = ECBJobServiceCreateRequest.builder().agentHost(AGENT).jobJsonStr("{}").build();
        assertEquals("http://" + AGENT + "/create", create.getUri());
        assertEquals(RestRequestMethod.PUT, create.getMethod());
        assertEquals("{}", create.getRequestBody());
        // Get requests put the job id after /get/, and schema fetches put the source id between
        // /get/ and /schema.
        assertEquals("http://h:1/get/j1", ECBJobServiceGetRequest.builder().agentHost("h:1").jobId("j1").build().getUri());
        assertEquals("http://h:1/get/s1/schema", ECBSchemaFetchRequest.builder().agentHost("h:1").sourceId("s1").build().getUri());
        // With enable_ssl unset the same request switches to https, so the flag is put back to
        // false before the other tests use it.
        IWConf.getConfig().clearProperty("enable_ssl");
        try {
            assertEquals("https://" + AGENT + "/create", create.getUri());
        } finally {
            IWConf.getConfig().setProperty("enable_ssl", false);
        }
    }
}
