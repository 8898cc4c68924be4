package app.auth;

/**
 * Failure of an authenticate-user request: the reply's status, message and error code, or an
 * empty status with the HTTP reason and code when there is no body, or "ENO01" when the request
 * did not go through.
 */
public class AuthenticateEmailErrorEvent {

    private String status;
    private String message;
    private String code;

    AuthenticateEmailErrorEvent(String status, String message, String code) {
        this.status = status;
        this.message = message;
        this.code = code;
    }

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public String getCode() {
        return code;
    }
}
