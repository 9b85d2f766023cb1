/* Stand-in for the platform's ECB job model library (not available here): written from the runner's calls. */
package io.milerix.metadata.job.ecb.model;

import com.mongodb.BasicDBObject;

import java.util.HashMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class JDBCCredentials {
    private String connectionUrl;
    private String user;
    private String password;
    private String driver;
    private Map<String, String> metadata;

    /**
     * Takes the connection fields of a source or job record as they are stored.
     */
    public static JDBCCredentials fromConnectionObject(BasicDBObject connection) {
        return JDBCCredentials.builder()
                .connectionUrl(connection.getString("connection_string"))
                .user(connection.getString("username"))
                .password(connection.getString("password"))
                .driver(connection.getString("driver_name"))
                .metadata(new HashMap<>())
                .build();
    }
}
