/*
 * Holds the values Gson writes into the refresh-tokens body. There are no setters or getters, so
 * the constructor fixes all five values and only Gson reads them back.
 */
package app.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Body of the refresh-tokens request: the stored SSO tokens to renew, with the app and the user's
 * tokens.
 */
public class RefreshTokensRequest {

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

    /**
     * Sent under the key "tokens" as a JSON array of strings, in list order.
     */
    @SerializedName("tokens")
    @Expose
    private List<String> tokens;

    public RefreshTokensRequest(String appVersion, String appType, String userToken, String deviceToken,
                                List<String> tokens) {
        this.appVersion = appVersion;
        this.appType = appType;
        this.userToken = userToken;
        this.deviceToken = deviceToken;
        this.tokens = tokens;
    }
}
