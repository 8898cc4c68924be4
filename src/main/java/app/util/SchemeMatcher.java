package app.util;

import java.util.Locale;

/**
 * Tells whether a link or scheme belongs to a given URL scheme: the text starts with it, in any
 * letter case ("ID123" and "id123://card123?cid=1" both match "id123").
 */
public final class SchemeMatcher {

    private SchemeMatcher() {
    }

    public static boolean matches(String text, String scheme) {
        if (text == null || scheme == null) {
            return false;
        }
        return text.toLowerCase(Locale.ROOT).startsWith(scheme.toLowerCase(Locale.ROOT));
    }
}
