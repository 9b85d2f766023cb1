/* Stand-in for the platform's discovery and crawl libraries (not available here): written from the runner's calls. */
package milerix.discovery.dbcrawler.rdbms.utils;

import com.mongodb.DBObject;

import java.util.Comparator;

/**
 * Orders table records by their work: the largest rowCount first, tables without one last.
 */
public class WorkLoadComparator implements Comparator<Object> {

    @Override
    public int compare(Object a, Object b) {
        return Long.compare(rowCount(b), rowCount(a));
    }

    private static long rowCount(Object table) {
        Object rowCount = ((DBObject) table).get("rowCount");
        return rowCount instanceof Number ? ((Number) rowCount).longValue() : -1;
    }
}
