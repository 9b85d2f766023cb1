/* Stand-in for the platform's tools library (not available here): written from the runner's calls, over the MongoDB metadata store. */
package milerix.tools.hive;

public class HiveUtils {

    /**
     * A Hive table name: lower case, with every character other than a letter, digit or
     * underscore replaced by an underscore.
     */
    public static String cleanHiveTableName(String name) {
        return name.toLowerCase().replaceAll("[^a-z0-9_]", "_");
    }
}
