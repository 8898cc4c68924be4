/*
 * Reads one string preference when called, so the read can be handed to code that runs a Callable;
 * a null default is allowed and returned when the key is absent.
 */
package app.prefs;

import android.content.SharedPreferences;

import java.util.concurrent.Callable;

final class StringPrefCallable implements Callable {
    private final SharedPreferences preferences; private final String key; private final String defaultValue;
    StringPrefCallable(SharedPreferences preferences, String key, String defaultValue) { this.preferences = preferences; this.key = key; this.defaultValue = defaultValue; }
    @Override
    public final Object call() throws Exception {
        return preferences.getString(key, defaultValue);
    }
}
