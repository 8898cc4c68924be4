package app.notification;

import oc.a_2;
import oc.o_2;

import app.model.UpdateNotificationRequest;
import app.model.UpdateNotificationResponse;

import retrofit2.Call;

/**
 * Retrofit service with one call; its path is relative to the base URL given to the Retrofit
 * builder.
 */
public interface UpdateNotificationApi {
    @o_2("v02/update-notification")
    Call<UpdateNotificationResponse> fetchUpdateNotification(@a_2 UpdateNotificationRequest request);
}
