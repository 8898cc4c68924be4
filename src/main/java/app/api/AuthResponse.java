/*
 * Holds the fields of an authentication reply, which Gson fills in from the JSON keys in
 * @SerializedName: tokens, status, action and error details. The values are exposed only through
 * getters.
 */
package app.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AuthResponse {
    @SerializedName("device-token")
    @Expose
    private String deviceToken;
    @SerializedName("user-token")
    @Expose
    private String userToken;
    @SerializedName("error-code")
    @Expose
    private String errorCode;
    @SerializedName("error-message")
    @Expose
    private String errorMessage;
    @SerializedName("status")
    @Expose
    private String status;
    @SerializedName("message")
    @Expose
    private String message;
    @SerializedName("action")
    @Expose
    private String action;

    /**
     * Gson uses this no-argument constructor to create the object before it sets the fields by
     * reflection.
     */
    public AuthResponse() {}

    public String getDeviceToken() {
        return deviceToken;
    }

    public String getUserToken() {
        return userToken;
    }

    public String getErrorCode() {
        return this.errorCode;
    }

    public String getErrorMessage() {
        return this.errorMessage;
    }

    public String getStatus() {
        return this.status;
    }

    public String getAction() {
        return action;
    }
}
