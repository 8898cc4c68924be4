package app.token;

/**
 * Failure of the template token request: the server's error code and message, the HTTP code and
 * reason when there is no body, or "ENO01" when the request did not go through.
 */
public class GetTokenErrorEvent {

    private String code;
    private String message;

    GetTokenErrorEvent(String code, String message) {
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
