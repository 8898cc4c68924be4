/*
 * Reads one long preference when called, so the read can be handed to code that runs a Callable;
 * the Long default is unboxed, so a null default throws NullPointerException.
 */
package app.prefs;

import android.content.SharedPreferences;

import java.util.concurrent.Callable;

final class LongPrefCallable implements Callable {
    private final SharedPreferences preferences; private final String key; private final Long defaultValue;
    LongPrefCallable(SharedPreferences preferences, String key, Long defaultValue) { this.preferences = preferences; this.key = key; this.defaultValue = defaultValue; }
    @Override
    public final Object call() throws Exception {
        return preferences.getLong(key, defaultValue);
    }
}
