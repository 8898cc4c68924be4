/*
 * Immutable bus event holding three strings set once by the constructor; DashboardRouter posts it
 * with an empty title for a server-side error and a null title for an HTTP or transport failure.
 */
package app.auth2;

/**
 * A background sync (SyncManager.syncUserIfIdle, DashboardRouter) failed; the fields are filled as
 * for DashboardErrorEvent.
 */
public final class BackgroundSyncErrorEvent {

    private final String title;
    private final String errorMessage;
    private final String errorCode;

    public BackgroundSyncErrorEvent(String title, String errorMessage, String errorCode) {
        this.title = title;
        this.errorMessage = errorMessage;
        this.errorCode = errorCode;
    }

    public final String getTitle() {
        return this.title;
    }

    public final String getErrorMessage() {
        return this.errorMessage;
    }

    public final String getErrorCode() {
        return this.errorCode;
    }
}
