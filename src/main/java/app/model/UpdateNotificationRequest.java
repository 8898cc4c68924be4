/*
 * Builds the JSON body of a notification update in a single constructor call. The caller supplies
 * the identifiers, the action, its time and the language, and the constructor adds the device time
 * zone and request timestamp itself. Because they are set once at construction, the timestamp
 * records when the object was made, not when it is sent.
 */
package app.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import app.common.DateFormatter;

/**
 * Body of v02/update-notification: marks one notification read or archives it. Fields left unset
 * stay null and Gson leaves them out of the JSON.
 */
public class UpdateNotificationRequest {

    @SerializedName("app-id")
    @Expose
    private String appId;

    @SerializedName("app-version")
    @Expose
    private String appVersion;

    @SerializedName("app-type")
    @Expose
    private String appType;

    @SerializedName("notification-id")
    @Expose
    private String notificationId;

    @SerializedName("user-token")
    @Expose
    private String userToken;

    @SerializedName("device-token")
    @Expose
    private String deviceToken;

    @SerializedName("action")
    @Expose
    private String action;

    /**
     * The caller's time of the user's action, separate from request-timestamp, which is taken in
     * the constructor.
     */
    @SerializedName("action-time")
    @Expose
    private String actionTime;

    @SerializedName("device-timezone")
    @Expose
    private String deviceTimezone;

    @SerializedName("language")
    @Expose
    private String language;

    @SerializedName("request-timestamp")
    @Expose
    private String requestTimestamp;

    public UpdateNotificationRequest(String appId, String appVersion, String appType, String notificationId,
                                     String userToken, String deviceToken, String action, String actionTime,
                                     String language) {
        this.appId = appId;
        this.appVersion = appVersion;
        this.appType = appType;
        this.notificationId = notificationId;
        this.userToken = userToken;
        this.deviceToken = deviceToken;
        this.action = action;
        this.actionTime = actionTime;
        this.language = language;
        // A single DateFormatter supplies both the zone and the stamp.
        DateFormatter formatter = new DateFormatter();
        this.deviceTimezone = formatter.getTimezone();
        this.requestTimestamp = formatter.getTimestamp();
    }
}
