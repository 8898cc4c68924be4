/*
 * Holds the nine string values of the template token request body under their @SerializedName
 * keys. The object is filled once by the constructor and has no getters or setters, so it is only
 * ever written out as JSON.
 */
package app.token;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Body of the template token request: the session tokens and the organisation and card template
 * the token is for.
 */
public class TokenRequest {

    @Expose
    @SerializedName("app-version")
    private String appVersion;
    @Expose
    @SerializedName("app-type")
    private String appType;
    @Expose
    @SerializedName("user-token")
    private String userToken;
    @Expose
    @SerializedName("device-token")
    private String deviceToken;
    @Expose
    @SerializedName("institute-id")
    private String instituteId;
    @Expose
    @SerializedName("card-template-id")
    private String cardTemplateId;
    @Expose
    @SerializedName("device-timezone")
    private String deviceTimezone;
    @Expose
    @SerializedName("language")
    private String language;
    /**
     * The caller builds this text; no format is imposed or checked here.
     */
    @Expose
    @SerializedName("request-timestamp")
    private String requestTimestamp;

    /**
     * All arguments are Strings in one fixed order, so a swapped pair is not caught by the
     * compiler. Each value is stored unchecked, and with Gson's default settings a null one is
     * left out of the JSON.
     */
    public TokenRequest(String appVersion, String appType, String userToken, String deviceToken, String instituteId,
                        String cardTemplateId, String deviceTimezone, String language, String requestTimestamp) {
        this.appVersion = appVersion;
        this.appType = appType;
        this.userToken = userToken;
        this.deviceToken = deviceToken;
        this.instituteId = instituteId;
        this.cardTemplateId = cardTemplateId;
        this.deviceTimezone = deviceTimezone;
        this.language = language;
        this.requestTimestamp = requestTimestamp;
    }
}
