package app.registration;

/**
 * The region list could not be fetched: "ENO01" for transport errors, the HTTP code when there is
 * no body, otherwise the reply's code, with the reason.
 */
public final class RegionsErrorEvent {

    private final String errorCode;
    private final String errorMessage;

    public RegionsErrorEvent(String errorCode, String errorMessage) {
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
