package app.auth2;

/**
 * Activating cards with an SSO token (TokenRefresher) failed: the server's error code and message,
 * the HTTP code and reason, or "ENO01" for a transport failure.
 */
public final class RefreshErrorEvent {

    private final String title;
    private final String errorMessage;
    private final String errorCode;

    public RefreshErrorEvent(String title, String errorMessage, String errorCode) {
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
