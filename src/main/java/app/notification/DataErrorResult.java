/*
 * Carries a status, message and code for a failed request, built by
 * NotificationRepository.createDataError; the constructor rejects null for any of the three
 * through Kotlin's parameter checks.
 */
package app.notification;

import kotlin.jvm.internal.Intrinsics;

public final class DataErrorResult {
    private String status;
    private String errorMessage;
    private String errorCode;

    public DataErrorResult(String status, String errorMessage, String errorCode) {
        Intrinsics.checkNotNullParameter(status, "status");
        Intrinsics.checkNotNullParameter(errorMessage, "errorMessage");
        Intrinsics.checkNotNullParameter(errorCode, "errorCode");
        this.status = status;
        this.errorMessage = errorMessage;
        this.errorCode = errorCode;
    }
}
