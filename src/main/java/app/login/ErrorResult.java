/*
 * Error record that the login request posts on the event bus, carrying a status, message and code.
 * The constructor throws on any null argument, and there are no setters, so a posted result never
 * changes.
 */
package app.login;

import kotlin.jvm.internal.Intrinsics;

public final class ErrorResult {
    private String status;
    private String errorMessage;
    private String errorCode;

    public ErrorResult(String status, String errorMessage, String errorCode) {
        Intrinsics.checkNotNullParameter(status, "status");
        Intrinsics.checkNotNullParameter(errorMessage, "errorMessage");
        Intrinsics.checkNotNullParameter(errorCode, "errorCode");
        this.status = status;
        this.errorMessage = errorMessage;
        this.errorCode = errorCode;
    }

    public final String getErrorCode() {
        return this.errorCode;
    }

    public final String getErrorMessage() {
        return this.errorMessage;
    }

    public final String getStatus() {
        return this.status;
    }
}
