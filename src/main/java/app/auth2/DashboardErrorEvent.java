package app.auth2;

/**
 * A dashboard sync (SyncManager.syncUser) failed: the server's error code and message, the HTTP
 * code and reason for a reply without a body, or "ENO01" with the exception text for a transport
 * failure.
 */
public final class DashboardErrorEvent {

    private final String title;
    private final String errorMessage;
    private final String errorCode;

    public DashboardErrorEvent(String title, String errorMessage, String errorCode) {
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
