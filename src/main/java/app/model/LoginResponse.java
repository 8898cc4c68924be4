package app.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Reply of an identity-exchange callback (the POST of LoginPresenter.login). A callback that
 * answers with a plain URL is carried in {@code url} alone; a JSON answer is read into all fields,
 * a refusal with status "failure" and its error code and message.
 */
public class LoginResponse {

    @SerializedName("status")
    @Expose
    private String status;
    @SerializedName("token")
    @Expose
    private String token;
    @SerializedName("url")
    @Expose
    private String url;
    @SerializedName("code")
    @Expose
    private String code;
    @SerializedName("error-code")
    @Expose
    private String errorCode;
    @SerializedName("error-message")
    @Expose
    private String errorMessage;

    public LoginResponse(String status, String token, String url, String code) {
        this.status = status;
        this.token = token;
        this.url = url;
        this.code = code;
    }

    /** "success" or "failure" in a JSON answer; "" for a plain URL or text answer. */
    public String getStatus() {
        return status;
    }

    public String getToken() {
        return token;
    }

    /** Where the callback sends the user next (or, before it is parsed, the raw reply text). */
    public String getUrl() {
        return url;
    }

    public String getCode() {
        return code;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
