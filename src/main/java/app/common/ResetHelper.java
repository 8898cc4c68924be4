package app.common;

import android.content.Context;

import prefs.SharedPreferenceData;

/**
 * Puts the rate-the-app prompt back to its first-install state: the launch count, the first and
 * last launch dates and the prompt's last showing and answer are forgotten.
 */
public class ResetHelper {

    private static final String[] RATING_KEYS = {
            "COUNTER",
            "LAST_LAUNCH",
            "LAST_LAUNCH_DATE_TIMESTAMP",
            "LAST_LAUNCH_RESPONDS",
            "LAST_POPUP_DISPLAY_TIMESTAMP",
            "IS_RATE_APP_POPUP_CANCELED",
    };

    public void reset(Context context, SharedPreferenceData preferences) {
        SharedPreferenceData store = preferences != null ? preferences : new SharedPreferenceData();
        for (String key : RATING_KEYS) {
            store.remove(context, key);
        }
    }
}
