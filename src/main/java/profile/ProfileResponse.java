package profile;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import model.UserInfo;

/**
 * Reply of a profile request: the usual status envelope and, on success, the user's profile as
 * it now stands on the server.
 */
public class ProfileResponse {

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
    @SerializedName("user")
    @Expose
    private UserInfo user;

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

    public UserInfo getUser() {
        return user;
    }
}
