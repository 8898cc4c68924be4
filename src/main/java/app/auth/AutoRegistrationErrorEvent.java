package app.auth;

/**
 * Failure of an auto-register request (SSO or invitation token): status, message and error code.
 */
public class AutoRegistrationErrorEvent {

    private String status;
    private String message;
    private String code;

    AutoRegistrationErrorEvent(String status, String message, String code) {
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
