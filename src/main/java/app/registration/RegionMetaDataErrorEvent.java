package app.registration;

/**
 * The region lookup for the user's e-mails failed: "ENO01" for transport errors, otherwise the
 * server's error code and message.
 */
public final class RegionMetaDataErrorEvent {

    private final String errorCode;
    private final String errorMessage;

    public RegionMetaDataErrorEvent(String errorCode, String errorMessage) {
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
