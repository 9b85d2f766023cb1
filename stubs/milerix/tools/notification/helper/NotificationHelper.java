/* Stand-in for the platform's tools library (not available here): written from the runner's calls, over the MongoDB metadata store. */
package milerix.tools.notification.helper;

import com.mongodb.BasicDBObject;

import milerix.tools.mongodb.store;
import milerix.tools.notification.Notification;

import java.util.Date;

public class NotificationHelper {

    public static void addToMongo(Notification notification) {
        store.db("").getCollection("notifications").insert(new BasicDBObject("event", notification.getEvent().name())
                .append("jobType", notification.getJobType().name())
                .append("message", notification.getMessage().name())
                .append("entity", notification.getEntity())
                .append("createdAt", new Date()));
    }
}
