/*
 * Holds a status reply that Gson parses from the JSON keys in @SerializedName: an auth token,
 * status, message and error details, read back through getters. The no-argument constructor lets
 * Gson create the object.
 */
package app.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class StatusResponse {

    @SerializedName("auth-token")
    @Expose
    private String authToken;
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

    public StatusResponse() {}

    public String getAuthToken() { return this.authToken; }

    public String getErrorCode() {
        return this.errorCode;
    }

    public String getErrorMessage() {
        return this.errorMessage;
    }

    public String getStatus() {
        return this.status;
    }
}
