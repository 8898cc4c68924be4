package app.common;

/**
 * Links the app opens outside itself.
 */
public class LinkConstants {

    /**
     * The app's store page, opened by the forced-update dialog.
     */
    public final String appLink = "https://play.google.com/store/apps/details?id=com.example.app";
}
