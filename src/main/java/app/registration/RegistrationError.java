/*
 * Holds the code and message of a failed device registration; RegistrationRequester posts it on
 * the bus when registerDevice fails.
 */
package app.registration;

public final class RegistrationError {

    private String errorCode;
    private String errorMessage;

    public RegistrationError(String errorCode, String errorMsg) {
        this.errorCode = errorCode;
        this.errorMessage = errorMsg;
    }

    public final String getErrorCode() {
        return this.errorCode;
    }

    public final String getErrorMessage() {
        return this.errorMessage;
    }
}
