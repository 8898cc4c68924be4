/*
 * Declares one Retrofit POST endpoint that sends an UpdateNotificationRequest body and returns an
 * unstarted Call for its response.
 */
package app.notification;


import app.model.UpdateNotificationRequest;
import app.model.UpdateNotificationResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface UpdateNotificationApi {
    @POST("v02/update-notification")
    Call<UpdateNotificationResponse> fetchUpdateNotification(@Body UpdateNotificationRequest request);
}
