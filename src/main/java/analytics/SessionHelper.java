package analytics;

import android.content.Context;

import java.util.HashMap;

import prefs.SharedPreferenceData;

/**
 * Marks where a user's analytics session starts and ends, and passes the user's properties (region,
 * language, logged-in state) to Analytics, which only writes them to the device log.
 */
public final class SessionHelper {

    public static final SessionHelper instance = new SessionHelper();

    /** Static-style access from callers that go through SessionHelper.Companion. */
    public static final class Companion {
        private Companion() {
        }

        public void endSession(Context context) {
            SessionHelper.endSession(context);
        }
    }

    public static final Companion Companion = new Companion();

    private SessionHelper() {
    }

    private static HashMap<String, Object> userProperties(Context context, SharedPreferenceData prefs) {
        HashMap<String, Object> properties = new HashMap<>();
        properties.put("region", prefs.getString(context, "DEFAULT_REGION"));
        properties.put("language", prefs.getString(context, "LOCALE"));
        properties.put("logged_in", !prefs.getString(context, "SUCCESS_DASHBOARD").isEmpty());
        return properties;
    }

    /** A logged-in user's session begins. */
    public static void startSession(Context context, SharedPreferenceData prefs) {
        Analytics.logUserProperties("session_start", userProperties(context, prefs));
    }

    public void startSession(Context context) {
        startSession(context, new SharedPreferenceData());
    }

    /** The app was opened again by a user who is already logged in. */
    public static void refresh(Context context, SharedPreferenceData prefs) {
        Analytics.logUserProperties("session_refresh", userProperties(context, prefs));
    }

    /** The user's profile was saved. */
    public static void save(Context context, SharedPreferenceData prefs) {
        Analytics.logUserProperties("profile_saved", userProperties(context, prefs));
    }

    /** The dashboard synced; the session's properties are logged again. */
    public static void checkSession(Context context, SharedPreferenceData prefs) {
        Analytics.logUserProperties("session_check", userProperties(context, prefs));
    }

    /** No user is logged in: the tracker forgets the previous one. */
    public static void endSession(Context context) {
        Analytics.resetUser();
    }
}
