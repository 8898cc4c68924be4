package app.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The e-mail part of an organisation lookup: the domain of the address the user typed, and
 * whether only organisations that sign in by that e-mail domain are wanted.
 */
public class RegistrationData {

    @SerializedName("domain")
    @Expose
    private String domain;
    @SerializedName("email-only")
    @Expose
    private boolean emailOnly;

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public boolean isEmailOnly() {
        return emailOnly;
    }

    public void setEmailOnly(boolean emailOnly) {
        this.emailOnly = emailOnly;
    }
}
