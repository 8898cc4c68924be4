package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Process-wide holder for a single SharedPreferences instance.
 */
public final class PrefsHolder {
    private static SharedPreferences instance;

    // Loads the flags preferences once and hands out the cached instance afterwards.
    public static SharedPreferences getPrefs(Context context) throws Exception {
        // The lock is the SharedPreferences class object, so it is shared with any other code that
        // synchronizes on that class.
        synchronized (SharedPreferences.class) {
            // Only the first successful call creates it, and later calls ignore their context; if
            // creation throws, instance stays null and the next call tries again.
            if (instance == null) instance = a5.d_2.a(new FlagsPrefsCallable(context));
            return instance;
        }
    }
}
