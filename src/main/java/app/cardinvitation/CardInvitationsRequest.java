/*
 * Request body for the card-invitations call. InvitationRequest builds one per fetch, and Gson
 * writes each field under its hyphenated JSON name. Paging uses an offset and a page size.
 */
package app.cardinvitation;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import app.common.DateFormatter;

/**
 * Body of v02/card-invitations: one page of the invitations sent to any of the user's e-mails.
 */
public class CardInvitationsRequest {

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

    @SerializedName("page-size")
    @Expose
    private Integer pageSize;

    @SerializedName("offset")
    @Expose
    private Integer offset;

    @SerializedName("emails")
    @Expose
    private ArrayList<String> emails;

    @SerializedName("device-timezone")
    @Expose
    private String deviceTimezone;

    @SerializedName("language")
    @Expose
    private String language;

    @SerializedName("request-timestamp")
    @Expose
    private String requestTimestamp;

    /**
     * Caller values are stored as given, with no null or range checks; Gson's default settings
     * leave null fields out of the JSON.
     */
    public CardInvitationsRequest(String appId, String appVersion, String appType, String userToken,
                                  String deviceToken, Integer pageSize, Integer offset, ArrayList<String> emails,
                                  String language) {
        this.appId = appId;
        this.appVersion = appVersion;
        this.appType = appType;
        this.userToken = userToken;
        this.deviceToken = deviceToken;
        this.pageSize = pageSize;
        this.offset = offset;
        this.emails = emails;
        this.language = language;
        // Timezone and timestamp are taken at construction, not when the request is sent, so a
        // request built earlier carries its creation time.
        DateFormatter formatter = new DateFormatter();
        this.deviceTimezone = formatter.getTimezone();
        this.requestTimestamp = formatter.getTimestamp();
    }
}
