/*
 * Immutable carrier for one UpdateNotificationResponse: the constructor stores the reply, and
 * getResponse hands that same object back to whoever receives the event.
 */
package app.notification;

import app.model.UpdateNotificationResponse;

/**
 * Posted when v02/update-notification returns status "success".
 */
public class UpdateNotificationResponseEvent {

    private final UpdateNotificationResponse response;

    public UpdateNotificationResponseEvent(UpdateNotificationResponse response) {
        this.response = response;
    }

    public UpdateNotificationResponse getResponse() {
        return response;
    }
}
