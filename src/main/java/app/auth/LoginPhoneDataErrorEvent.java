package app.auth;

/**
 * Failure of a check-user request for a phone number or an e-mail address: the reply's error code
 * and message, the HTTP code and reason when there is no body, or "ENO01" when the request did not
 * go through.
 */
public class LoginPhoneDataErrorEvent {

    private final String errorCode;
    private final String errorMessage;

    public LoginPhoneDataErrorEvent(String errorCode, String errorMessage) {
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
