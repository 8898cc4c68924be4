/*
 * Stores the chosen language code in shared preferences and builds a context whose configuration
 * uses that language while keeping the device's current country. Reading back gives "en" when
 * nothing has been saved.
 */
package app.common;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;
import prefs.SharedPreferenceData;


public class LocaleHelper {

    public static String getLocale(Context context) {
        SharedPreferenceData sharedPreferenceData = new SharedPreferenceData();
        if (sharedPreferenceData.getString(context, "LOCALE").isEmpty()) {
            return "en";
        } else {
            return sharedPreferenceData.getString(context, "LOCALE");
        }

    }

    private static void saveLocale(Context context, String lang) {
        SharedPreferenceData sharedPreferenceData = new SharedPreferenceData();
        sharedPreferenceData.putString(context, "LOCALE", lang);
    }

    public static Context setLocale(Context context, String language) {

        Locale myLocale = new Locale(language);
        // The country comes from the current configuration, so choosing "fr" on a device set to
        // en_US yields fr_US.
        if ((context.getResources().getConfiguration().locale.getCountry() != null)) {
            myLocale = new Locale(language, context.getResources().getConfiguration().locale.getCountry());
        }

        // Set the default locale
        Locale.setDefault(myLocale);
        Resources res = context.getResources();
        Configuration conf = new Configuration(res.getConfiguration());
        conf.setLocale(myLocale);
        // createConfigurationContext returns a new context and leaves the passed one unchanged, so
        // callers must use the returned context to see the new language.
        context = context.createConfigurationContext(conf);

        // Persist the selected language
        saveLocale(context, language);


        return context;
    }
}
