package app.institute.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * How a card template of an organisation may be installed: an invite-only template carries the
 * error that explains why it can't be added from the directory.
 */
public class Installation {

    @Expose
    @SerializedName("invite-only")
    private Boolean inviteOnly;
    @Expose
    @SerializedName("error")
    private InstallationError error;

    public Boolean getInviteOnly() {
        return inviteOnly;
    }

    public InstallationError getError() {
        return error;
    }

    /**
     * The server's reason, shown on the invite-only screen.
     */
    public static class InstallationError {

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
}
