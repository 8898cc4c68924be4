package app.registration;

/**
 * A global API request failed: "ENO01" for transport errors, the HTTP message when there is no
 * body, otherwise the server's code, with the reason.
 */
public final class ErrorEvent {

    private final String errorCode;
    private final String errorMessage;

    public ErrorEvent(String errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public final String getErrorCode() {
        return this.errorCode;
    }

    public final String getErrorMessage() {
        return this.errorMessage;
    }
}
