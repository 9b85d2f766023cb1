/* Stand-in for the platform's tools library (not available here): written from the runner's calls, over the MongoDB metadata store. */
package milerix.tools.notification;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.bson.types.ObjectId;

/**
 * An event about an entity (here a source) for the platform's users.
 */
@Getter
@AllArgsConstructor
public class Notification {
    private EVENT event;
    private NOTIFICATION_JOB_TYPE jobType;
    private EVENT_MESSAGE message;
    private ObjectId entity;
}
