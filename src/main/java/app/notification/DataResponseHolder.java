/*
 * Wraps a successful notifications response so it can be posted as one bus event; the constructor
 * rejects null, reporting it under the name notificationDataResponse.
 */
package app.notification;

import kotlin.jvm.internal.Intrinsics;

import app.model.NotificationDataResponse;

public final class DataResponseHolder {
    private NotificationDataResponse response;

    public DataResponseHolder(NotificationDataResponse response) {
        Intrinsics.checkNotNullParameter(response, "notificationDataResponse");
        this.response = response;
    }

    public final NotificationDataResponse getResponse() { return response; }
}
