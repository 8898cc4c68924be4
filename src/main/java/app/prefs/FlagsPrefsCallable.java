/*
 * Opens the private preferences file "google_sdk_flags" when called; PrefsHolder runs it through
 * zze.zza and caches the result.
 */
package app.prefs;

import android.content.Context;

import java.util.concurrent.Callable;

final class FlagsPrefsCallable implements Callable {
    private final Context context; FlagsPrefsCallable(Context context) { this.context = context; }
    @Override
    public final Object call() throws Exception { return context.getSharedPreferences("google_sdk_flags", 0); }
}
