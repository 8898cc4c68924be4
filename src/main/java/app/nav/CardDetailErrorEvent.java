package app.nav;

/**
 * Failure of an issue-card request with a top-level error message: the server's status, message
 * and error code, the HTTP reason and code when there is no body, or "ENO01" for a transport
 * failure.
 */
public class CardDetailErrorEvent {

    private String status;
    private String message;
    private String code;

    CardDetailErrorEvent(String status, String message, String code) {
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
