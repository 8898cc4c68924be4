package app.common;

import android.util.Patterns;
import android.webkit.URLUtil;

/**
 * Tells whether the reply of an identity-exchange callback is a callback URL (http or https)
 * rather than a JSON or HTML body.
 */
public final class JwtErrorChecker {

    private JwtErrorChecker() {
    }

    public static boolean isValid(String reply) {
        if (reply == null) {
            return false;
        }
        String text = reply.trim();
        return URLUtil.isNetworkUrl(text) && Patterns.WEB_URL.matcher(text).matches();
    }
}
