package app.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import notificationdata.NotificationCount;

/**
 * Reply of v03/notifications-meta: the unread notification count for the bell, whether the app
 * should send all of the user's e-mails, and the card invitation meta data.
 */
public class NotificationMetaResponse {

    @SerializedName("status")
    @Expose
    private String status;

    @SerializedName("notification-count")
    @Expose
    private NotificationCount notificationCount;

    @SerializedName("emails")
    @Expose
    private Boolean emails;

    @SerializedName("meta-data")
    @Expose
    private NotificationMetaData metaData;

    public String getStatus() {
        return status;
    }

    public NotificationCount getNotificationCount() {
        return notificationCount;
    }

    public Boolean getEmails() {
        return emails;
    }

    public NotificationMetaData getMetaData() {
        return metaData;
    }
}
