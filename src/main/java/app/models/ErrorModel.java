package app.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Why the app may not add an organisation's cards (for example an invite-only card); the message
 * is shown on InviteOnlyCardFragment.
 */
public class ErrorModel {

    @Expose
    @SerializedName("code")
    private String code;
    @Expose
    @SerializedName("message")
    private String message;

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
