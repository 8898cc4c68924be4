/*
 * Holds one page of the notification inbox as Gson reads it from JSON: the status text and the
 * notifications.
 */
package app.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import app.notification.model.Notification;

/**
 * Reply of v02/notifications: one page of the notification inbox.
 */
public class NotificationDataResponse {

    @SerializedName("status")
    @Expose
    private String status;

    /**
     * An absent key leaves this empty list, so callers get an empty page rather than null.
     */
    @SerializedName("notifications")
    @Expose
    private ArrayList<Notification> notifications = new ArrayList<>();

    public String getStatus() {
        return status;
    }

    public ArrayList<Notification> getNotifications() {
        return notifications;
    }
}
