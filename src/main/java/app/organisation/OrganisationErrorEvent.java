package app.organisation;

/**
 * Failure of an organisation lookup: the server's error code and message, the HTTP code and
 * reason when there is no body, or "ENO01" when the request did not go through.
 */
public class OrganisationErrorEvent {

    private final String code;
    private final String message;

    public OrganisationErrorEvent(String code, String message) {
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
