package app.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Reply of an identity-exchange callback (the POST of LoginPresenter.login). A callback that
 * answers with a plain URL is carried in {@code url} alone; a JSON answer is read into all fields.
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

    public LoginResponse(String status, String token, String url, String code) {
        this.status = status;
        this.token = token;
        this.url = url;
        this.code = code;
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
}
