/*
 * Reads one int preference when called, so the read can be handed to code that runs a Callable;
 * the Integer default is unboxed, so a null default throws NullPointerException.
 */
package app.prefs;

import android.content.SharedPreferences;

import java.util.concurrent.Callable;

final class IntPrefCallable implements Callable {
    private final SharedPreferences preferences; private final String key; private final Integer defaultValue;
    IntPrefCallable(SharedPreferences preferences, String key, Integer defaultValue) { this.preferences = preferences; this.key = key; this.defaultValue = defaultValue; }
    @Override
    public final Object call() throws Exception {
        return preferences.getInt(key, defaultValue);
    }
}
