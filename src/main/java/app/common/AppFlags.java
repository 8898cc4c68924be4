package app.common;

/**
 * Process-wide flags that screens set for one another. Nothing here is stored.
 */
public final class AppFlags {

    /** The user answered the notification prompt: TRUE allowed, FALSE declined, null not asked. */
    public static Boolean notificationsEnabled = null;

    /** The device check found a rooted device. */
    public static boolean deviceDetected = false;

    /** The next dashboard error is not shown (the screen that caused it shows its own). */
    public static boolean skipDashboardError = false;

    /** A user has logged in during this run. */
    public static boolean loggedIn = false;

    private AppFlags() {
    }
}
