/* Stand-in for the platform's tools library (not available here): written from the runner's calls, over the MongoDB metadata store. */
package milerix.tools.config;

import com.mongodb.BasicDBObject;

import milerix.tools.metadata.manager.MetadataManager;

/**
 * A source's own settings: fields of its record, with a default for those that it lacks.
 */
public class SourceConfig {

    private static Object get(String sourceId, String key, Object defaultValue) {
        BasicDBObject source = MetadataManager.findById(sourceId, "sources");
        return source != null && source.containsField(key) ? source.get(key) : defaultValue;
    }

    public static String getString(String sourceId, String key, String defaultValue) {
        return String.valueOf(get(sourceId, key, defaultValue));
    }

    public static int getInt(String sourceId, String key, int defaultValue) {
        return ((Number) get(sourceId, key, defaultValue)).intValue();
    }

    public static boolean getBoolean(String sourceId, String key, boolean defaultValue) {
        return (Boolean) get(sourceId, key, defaultValue);
    }
}
