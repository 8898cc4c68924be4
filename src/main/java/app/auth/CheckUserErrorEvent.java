package app.auth;

/**
 * Failure of a check-user request: the server's error code and message, or the HTTP code and
 * reason when there is no body, or "ENO01" when the request did not go through.
 */
public class CheckUserErrorEvent {

    private String code;
    private String message;

    CheckUserErrorEvent(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
