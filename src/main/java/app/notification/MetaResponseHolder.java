/*
 * Wraps a successful meta response as one bus event; the constructor rejects null, reporting it
 * under the name notificationMetaDataResponse.
 */
package app.notification;

import kotlin.jvm.internal.Intrinsics;

import app.model.NotificationMetaResponse;

public final class MetaResponseHolder {
    private NotificationMetaResponse response;

    public MetaResponseHolder(NotificationMetaResponse response) {
        Intrinsics.checkNotNullParameter(response, "notificationMetaDataResponse");
        this.response = response;
    }

    public final NotificationMetaResponse getResponse() { return response; }
}
