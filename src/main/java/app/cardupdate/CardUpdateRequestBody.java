/*
 * Carries one action on one invitation as the JSON body of the update call. Gson writes each field
 * under its hyphenated key. The timezone and timestamp are filled in at construction rather than
 * passed in.
 */
package app.cardupdate;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import app.common.DateFormatter;

/**
 * Body of v02/update-card-invitation: one action ("view", "archive") on one invitation.
 */
public class CardUpdateRequestBody {

    @SerializedName("app-id")
    @Expose
    private String appId;

    @SerializedName("app-version")
    @Expose
    private String appVersion;

    @SerializedName("app-type")
    @Expose
    private String appType;

    @SerializedName("user-token")
    @Expose
    private String userToken;

    @SerializedName("device-token")
    @Expose
    private String deviceToken;

    @SerializedName("invitation-id")
    @Expose
    private String invitationId;

    @SerializedName("action")
    @Expose
    private String action;

    @SerializedName("device-timezone")
    @Expose
    private String deviceTimezone;

    @SerializedName("language")
    @Expose
    private String language;

    @SerializedName("request-timestamp")
    @Expose
    private String requestTimestamp;

    public CardUpdateRequestBody(String appId, String appVersion, String appType, String userToken,
                                 String deviceToken, String invitationId, String action, String language) {
        this.appId = appId;
        this.appVersion = appVersion;
        this.appType = appType;
        this.userToken = userToken;
        this.deviceToken = deviceToken;
        this.invitationId = invitationId;
        this.action = action;
        this.language = language;
        // Both values are taken when the body is built, so the timestamp records the device's
        // local time at construction, next to its zone id.
        DateFormatter formatter = new DateFormatter();
        this.deviceTimezone = formatter.getTimezone();
        this.requestTimestamp = formatter.getTimestamp();
    }
}
