/* Stand-in for the platform's tools library (not available here): written from the runner's calls, over the MongoDB metadata store. */
package milerix.tools.config;

/**
 * Defaults of a new table's ingestion configuration.
 */
public class IWConstants {
    public static final String SERIALFORMAT = "orc";
    public static final int numberOfSecondaryPartition = 1;
    public static final boolean HISTORY_VW_REQUIRED = false;
    /** When true, a schema refresh drops the ingestion state of the tables it overwrites. */
    public static final boolean TABLE_SCHEMA_FULL_REFRESH = false;
}
