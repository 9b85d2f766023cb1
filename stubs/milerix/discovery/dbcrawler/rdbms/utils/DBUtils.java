/* Stand-in for the platform's discovery and crawl libraries (not available here): written from the runner's calls. */
package milerix.discovery.dbcrawler.rdbms.utils;

public class DBUtils {

    private final String databaseType;

    public DBUtils(String databaseType) {
        this.databaseType = databaseType;
    }

    /**
     * The dialect of the source's database. No connection is opened: queries are only written
     * here, and the agent runs them.
     */
    public DBImport getDB(String url, String user, String password, String driver, String jobId, boolean isCDC, boolean isTPTOrBCP) {
        return new DBImport(databaseType);
    }
}
