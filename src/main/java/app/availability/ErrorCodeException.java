/*
 * Checked exception carrying a Play services error code in code.
 */
package app.availability;

public final class ErrorCodeException extends Exception {
    public final int code;


    public ErrorCodeException(int playServicesErrorCode) {
        this.code = playServicesErrorCode;
    }
}
