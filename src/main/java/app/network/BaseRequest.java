package app.network;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import prefs.SharedPreferenceData;

/**
 * Base of the request bodies that Gson writes as JSON. The context and the preferences the
 * request was built with are kept for the subclass and are not part of the body (transient). The
 * session key, when one is set, is sent as "session-key".
 */
public class BaseRequest {

    private final transient Context context;
    private final transient SharedPreferenceData preferences;

    @Expose
    @SerializedName("session-key")
    private String sessionKey;

    public BaseRequest(Context context, SharedPreferenceData preferences) {
        this.context = context;
        this.preferences = preferences;
    }

    protected Context getContext() {
        return context;
    }

    protected SharedPreferenceData getPreferences() {
        return preferences;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }
}
