package na;

import android.webkit.WebStorage;

/**
 * Clears the web content that the app's WebViews keep between visits: the storage of the
 * JavaScript storage APIs (application cache, Web SQL, local storage) of every origin. The WebView
 * resource cache and the app's cache folder are cleared by their own calls.
 */
public final class CacheManager {

    private CacheManager() {
    }

    public static void clearAll() {
        WebStorage.getInstance().deleteAllData();
    }
}
