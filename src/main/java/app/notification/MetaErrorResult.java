/*
 * Carries a status, message and code for a failed request, built by
 * NotificationRepository.createMetaError; all three must be non-null, and only the code and
 * message can be read back.
 */
package app.notification;

import kotlin.jvm.internal.Intrinsics;

public final class MetaErrorResult {
    private String status;
    private String errorMessage;
    private String errorCode;

    public MetaErrorResult(String status, String errorMessage, String errorCode) {
        Intrinsics.checkNotNullParameter(status, "status");
        Intrinsics.checkNotNullParameter(errorMessage, "errorMessage");
        Intrinsics.checkNotNullParameter(errorCode, "errorCode");
        this.status = status;
        this.errorMessage = errorMessage;
        this.errorCode = errorCode;
    }

    public final String getErrorCode() { return errorCode; }
    public final String getErrorMessage() { return errorMessage; }
}
