/*
 * Reads one boolean preference when called, so the read can be handed to code that runs a
 * Callable; the Boolean default is unboxed, so a null default throws NullPointerException.
 */
package app.prefs;

import android.content.SharedPreferences;

import java.util.concurrent.Callable;

final class BooleanPrefCallable implements Callable {
    private final SharedPreferences preferences; private final String key; private final Boolean defaultValue;
    BooleanPrefCallable(SharedPreferences preferences, String key, Boolean defaultValue) { this.preferences = preferences; this.key = key; this.defaultValue = defaultValue; }
    @Override
    public final Object call() throws Exception {
        return preferences.getBoolean(key, defaultValue);
    }
}
