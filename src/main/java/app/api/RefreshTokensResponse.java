/*
 * Filled only by Gson from the JSON reply. There are no setters, so any key missing from the reply
 * leaves its getter returning null.
 */
package app.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Reply of the refresh-tokens request: the status envelope and the renewed SSO tokens.
 */
public class RefreshTokensResponse {

    @SerializedName("status")
    @Expose
    private String status;

    @SerializedName("message")
    @Expose
    private String message;

    @SerializedName("error-code")
    @Expose
    private String errorCode;

    @SerializedName("error-message")
    @Expose
    private String errorMessage;

    @SerializedName("tokens")
    @Expose
    private List<String> tokens;

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Null when the reply has no "tokens" key, so check for null before iterating.
     */
    public List<String> getTokens() {
        return tokens;
    }
}
