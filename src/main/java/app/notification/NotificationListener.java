/*
 * Two callbacks: one receives a Notification, the other a key and an Integer value.
 */
package app.notification;
import app.notification.model.Notification;


public interface NotificationListener {
    void handleResponse(Notification notification);
    void saveInt(String key, Integer value);
}
