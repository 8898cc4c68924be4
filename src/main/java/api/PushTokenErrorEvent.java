package api;

/**
 * Registering this device's push token failed: the server's error code and message, the HTTP code
 * and reason when there is no body, or "ENO01" when the request did not go through.
 */
public class PushTokenErrorEvent {

    private final String errorCode;
    private final String errorMessage;

    public PushTokenErrorEvent(String errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
