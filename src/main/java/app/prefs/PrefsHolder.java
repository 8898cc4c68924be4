package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.internal.flags.zze;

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
            // zze.zza (play-services-flags) runs the read under a lax StrictMode thread policy.
            if (instance == null) instance = (SharedPreferences) zze.zza(new FlagsPrefsCallable(context));
            return instance;
        }
    }
}
