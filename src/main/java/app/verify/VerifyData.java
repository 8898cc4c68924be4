/*
 * Gson fills this from the data object nested in VerifyEmailDataResponse. Without setters, each
 * field stays null for any key the reply lacks.
 */
package app.verify;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The "data" object of a verify reply: the verified action and, on success, the session tokens.
 */
public class VerifyData {

    @SerializedName("status")
    @Expose
    private String status;
    @SerializedName("action")
    @Expose
    private String action;
    @SerializedName("message")
    @Expose
    private String message;
    @SerializedName("user-token")
    @Expose
    private String userToken;
    @SerializedName("device-token")
    @Expose
    private String deviceToken;

    public String getStatus() {
        return status;
    }

    public String getAction() {
        return action;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Null unless the reply carries user-token; device-token below behaves the same way.
     */
    public String getUserToken() {
        return userToken;
    }

    public String getDeviceToken() {
        return deviceToken;
    }
}
