/* Stand-in for the platform's discovery and crawl libraries (not available here): written from the runner's calls. */
package milerix.discovery.dbcrawler.rdbms.utils;

public class DBImport {

    private final String databaseType;

    public DBImport(String databaseType) {
        this.databaseType = databaseType;
    }

    /**
     * An identifier quoted for the database: backticks for MySQL, brackets for SQL Server, double
     * quotes elsewhere.
     */
    public String quote(String identifier) {
        if ("mysql".equalsIgnoreCase(databaseType)) {
            return "`" + identifier + "`";
        }
        if ("sqlserver".equalsIgnoreCase(databaseType)) {
            return "[" + identifier + "]";
        }
        return "\"" + identifier + "\"";
    }
}
