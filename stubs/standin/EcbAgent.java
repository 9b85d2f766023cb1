/* Stand-in for the on-premises ECB agent (not available here): it keeps the submitted jobs, checks
 * that their source can be reached, and reads a schema over JDBC. It moves no data. */
package standin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import io.milerix.ecb.job.progress.EntityInfo;
import io.milerix.ecb.job.progress.JobProgressInfo;
import io.milerix.metadata.job.ecb.ECBMetadataUtil;
import io.milerix.metadata.job.ecb.model.ECBDataJob;
import io.milerix.metadata.job.ecb.model.ECBJob;
import io.milerix.metadata.job.ecb.model.EntityConfig;
import io.milerix.metadata.job.ecb.model.FileSourceConfig;
import io.milerix.metadata.job.ecb.model.JDBCCredentials;
import io.milerix.metadata.job.ecb.model.JDBCSourceSchemaCrawlConfig;
import io.milerix.metadata.job.ecb.model.JDBCSourceSchemaCrawlJob;
import io.milerix.metadata.job.ecb.model.OnPremQuerySourceConfig;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import milerix.tools.utils.IWUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class EcbAgent {

    private static final ObjectMapper objectMapper = new ObjectMapper();
    private static final long TASKS = 2;
    private static final long BYTES = 1024;

    private final Map<String, ECBJob> jobs = new LinkedHashMap<>();
    private final Map<String, Integer> polls = new ConcurrentHashMap<>();

    /**
     * Serves on port (0 for any free one) of localhost, over HTTPS when a keystore is given, to the
     * one user and password.
     */
    public static HttpServer start(int port, String user, String password, String keystore, String keystorePassword) throws Exception {
        InetSocketAddress address = new InetSocketAddress("localhost", port);
        HttpServer server;
        if (keystore == null) {
            server = HttpServer.create(address, 0);
        } else {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            try (InputStream in = new FileInputStream(keystore)) {
                keyStore.load(in, keystorePassword.toCharArray());
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keyStore, keystorePassword.toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(keyManagers.getKeyManagers(), null, null);
            HttpsServer httpsServer = HttpsServer.create(address, 0);
            httpsServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server = httpsServer;
        }
        EcbAgent agent = new EcbAgent();
        BasicAuthenticator auth = new BasicAuthenticator("ecb-agent") {
            @Override
            public boolean checkCredentials(String u, String p) {
                return user.equals(u) && password.equals(p);
            }
        };
        server.createContext("/create", agent::create).setAuthenticator(auth);
        server.createContext("/get/", agent::get).setAuthenticator(auth);
        server.start();
        return server;
    }

    /**
     * PUT /create: keeps the job under its jobId, a newer one replacing an older.
     */
    private void create(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        ECBJob job = ECBMetadataUtil.convertJsonToECBJob(new JsonObject(body));
        synchronized (jobs) {
            jobs.remove(job.getJobId());
            jobs.put(job.getJobId(), job);
        }
        polls.remove(job.getJobId());
        respond(exchange, 200, "{}");
    }

    /**
     * GET /get/{jobId}, or GET /get/{sourceId}/schema.
     */
    private void get(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        try {
            if (path.length == 4 && "schema".equals(path[3])) {
                schema(exchange, path[2]);
            } else if (path.length == 3) {
                status(exchange, path[2]);
            } else {
                respond(exchange, 404, "{}");
            }
        } catch (SQLException e) {
            respond(exchange, 500, new JsonObject().put("error", e.getMessage()).encode());
        }
    }

    /**
     * FAILED when the source can't be reached, else RUNNING on the first poll and SUCCEEDED after.
     * A data job carries the progress of each entity and, once SUCCEEDED, each one's load time; a
     * schema crawl moves no entity, and its progress has none.
     */
    private void status(HttpExchange exchange, String jobId) throws IOException {
        ECBJob job;
        synchronized (jobs) {
            job = jobs.get(jobId);
        }
        if (job == null) {
            respond(exchange, 404, "{}");
            return;
        }
        String status = !reachable(job) ? "FAILED" : polls.merge(jobId, 1, Integer::sum) == 1 ? "RUNNING" : "SUCCEEDED";
        job.setJobStatus(status);
        if (job instanceof ECBDataJob) {
            JobProgressInfo progress = new JobProgressInfo();
            long share = "SUCCEEDED".equals(status) ? 2 : "RUNNING".equals(status) ? 1 : 0;
            String loadTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            List<EntityConfig> entities = job.isSchemaCrawl() ? List.of() : ((ECBDataJob) job).getOnPremSourceConfig().entityConfigs();
            for (EntityConfig entity : entities) {
                progress.getEntityInfos().put(entity.getEntityId(), new EntityInfo(entity.getEntityId(),
                        new EntityInfo.ExtractStage(1, TASKS * share / 2, TASKS),
                        new EntityInfo.PublishStage(1, BYTES * share / 2, BYTES)));
                if (share == 2) {
                    job.getJobMetadata().put(entity.getEntityId() + ".iwloadTime", loadTime);
                }
            }
            ((ECBDataJob) job).setProgressInfo(progress);
        }
        respond(exchange, 200, objectMapper.writeValueAsString(job));
    }

    private static boolean reachable(ECBJob job) {
        if (job instanceof JDBCSourceSchemaCrawlJob) {
            return connects(((JDBCSourceSchemaCrawlJob) job).getOnPremSourceConfig().getCredentials());
        }
        Object source = ((ECBDataJob) job).getOnPremSourceConfig();
        if (source instanceof OnPremQuerySourceConfig) {
            return connects(((OnPremQuerySourceConfig) source).getCredentials());
        }
        return ((FileSourceConfig) source).getConfigs().stream()
                .allMatch(dir -> Files.isDirectory(Paths.get(dir.getDirCanonicalPath())));
    }

    private static boolean connects(JDBCCredentials credentials) {
        try (Connection ignored = connect(credentials)) {
            return true;
        } catch (SQLException e) {
            return false;
        }
    }

    /**
     * The job carries the password in the form the metadata store keeps it.
     */
    private static Connection connect(JDBCCredentials credentials) throws SQLException {
        return DriverManager.getConnection(credentials.getConnectionUrl(), credentials.getUser(),
                IWUtil.decryptPassword(credentials.getPassword()));
    }

    /**
     * The tables of the newest schema job for the source (those it lists, or all of its schema),
     * with their columns, as {"schemainfo": "<JSON text of {tables: [...]}>"}.
     */
    private void schema(HttpExchange exchange, String sourceId) throws IOException, SQLException {
        JDBCSourceSchemaCrawlConfig config = null;
        synchronized (jobs) {
            for (ECBJob job : jobs.values()) {
                if (job instanceof JDBCSourceSchemaCrawlJob && sourceId.equals(((JDBCSourceSchemaCrawlJob) job).getOnPremSourceConfig().getId())) {
                    config = ((JDBCSourceSchemaCrawlJob) job).getOnPremSourceConfig();
                }
            }
        }
        if (config == null) {
            respond(exchange, 404, "{}");
            return;
        }
        JsonArray tables = new JsonArray();
        try (Connection connection = connect(config.getCredentials())) {
            DatabaseMetaData metaData = connection.getMetaData();
            try (ResultSet rs = metaData.getTables(null, config.getDbSchema(), "%", new String[] {"TABLE"})) {
                while (rs.next()) {
                    String name = rs.getString("TABLE_NAME");
                    if (config.getTables().isEmpty() || config.getTables().contains(name)) {
                        tables.add(new JsonObject().put("table", rs.getString("TABLE_SCHEM") + "." + name)
                                .put("origTableName", name)
                                .put("columns", columns(metaData, rs.getString("TABLE_SCHEM"), name)));
                    }
                }
            }
        }
        respond(exchange, 200, new JsonObject().put("schemainfo", new JsonObject().put("tables", tables).encode()).encode());
    }

    private static JsonArray columns(DatabaseMetaData metaData, String schema, String table) throws SQLException {
        JsonArray columns = new JsonArray();
        try (ResultSet rs = metaData.getColumns(null, schema, table, "%")) {
            while (rs.next()) {
                columns.add(new JsonObject().put("name", rs.getString("COLUMN_NAME"))
                        .put("type", rs.getString("TYPE_NAME"))
                        .put("sqlType", rs.getInt("DATA_TYPE"))
                        .put("size", rs.getInt("COLUMN_SIZE"))
                        .put("nullable", rs.getInt("NULLABLE") == DatabaseMetaData.columnNullable));
            }
        }
        return columns;
    }

    private static void respond(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /**
     * Usage: EcbAgent port user password [keystore keystore-password]. Serves until stopped.
     */
    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), args[1], args[2], args.length > 4 ? args[3] : null, args.length > 4 ? args[4] : null);
        System.out.println("ECB agent listening on localhost:" + args[0]);
    }
}
