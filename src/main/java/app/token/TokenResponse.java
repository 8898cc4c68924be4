/*
 * A read-only result that Gson fills from the reply's JSON keys. Without setters, a field stays
 * null whenever the reply lacks its key.
 */
package app.token;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Reply to the template token request. token is the api-token for issue-card.
 */
public class TokenResponse {

    @Expose
    @SerializedName("status")
    private String status;
    @Expose
    @SerializedName("message")
    private String message;
    @Expose
    @SerializedName("token")
    private String token;
    @Expose
    @SerializedName("error-code")
    private String errorCode;
    @Expose
    @SerializedName("error-message")
    private String errorMessage;

    /**
     * The status is kept as sent; nothing here compares it, so judging success is left to the
     * reader.
     */
    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Null when the reply has no token key, e.g. when only error-code and error-message came back.
     */
    public String getToken() {
        return token;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
