/*
 * Carries the fields of a card-info request under the hyphenated keys the API expects, and Gson
 * serializes it as the POST body. The constructor takes the caller's values and fills in the
 * device timezone and the request timestamp itself.
 */
package cardinfo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import app.common.DateFormatter;

/**
 * Body of v02/card-info: the card to read, with the card's API token and the user's tokens.
 */
public class CardInfoRequestBody {

    @SerializedName("app-id")
    @Expose
    private String appId;

    @SerializedName("app-version")
    @Expose
    private String appVersion;

    @SerializedName("app-type")
    @Expose
    private String appType;

    @SerializedName("api-token")
    @Expose
    private String apiToken;

    @SerializedName("card-id")
    @Expose
    private String cardId;

    @SerializedName("user-token")
    @Expose
    private String userToken;

    @SerializedName("device-token")
    @Expose
    private String deviceToken;

    @SerializedName("device-timezone")
    @Expose
    private String deviceTimezone;

    /**
     * The locale string that CardInfoRequest gets from LocaleHelper.
     */
    @SerializedName("language")
    @Expose
    private String language;

    @SerializedName("request-timestamp")
    @Expose
    private String requestTimestamp;

    public CardInfoRequestBody(String appId, String appVersion, String appType, String apiToken, String cardId,
                               String userToken, String deviceToken, String language) {
        this.appId = appId;
        this.appVersion = appVersion;
        this.appType = appType;
        this.apiToken = apiToken;
        this.cardId = cardId;
        this.userToken = userToken;
        this.deviceToken = deviceToken;
        this.language = language;
        // The timezone and the timestamp come from one formatter at construction, so the timestamp
        // records when the body was built, just before the request is enqueued.
        DateFormatter formatter = new DateFormatter();
        this.deviceTimezone = formatter.getTimezone();
        this.requestTimestamp = formatter.getTimestamp();
    }
}
