package app.card.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Whether a card is issued through the institution's SSO sign-in, and the sign-in URL (the app
 * appends its state and return link to it).
 */
public class SsoSettings {

    @Expose
    @SerializedName("enabled")
    private boolean enabled;
    @Expose
    @SerializedName("url")
    private String url;

    public boolean isEnabled() {
        return enabled;
    }

    public String getUrl() {
        return url;
    }

    // Whether the card needs a fresh SSO sign-in before the existence check (CardTemplateListFragment).
    @Expose
    @SerializedName("force-login")
    private Boolean forceLogin;

    public Boolean getForceLogin() {
        return forceLogin;
    }
}
