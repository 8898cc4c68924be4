/*
 * Declares the two Retrofit POST endpoints NotificationRepository calls; each sends an
 * IssueCardResponse as body through the repository's converters and returns an unstarted Call that
 * the repository enqueues.
 */
package app.notification;


import app.model.IssueCardResponse;
import app.model.NotificationDataResponse;
import app.model.NotificationMetaResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface NotificationApi {
    @POST("v03/notifications-meta")
    Call<NotificationMetaResponse> fetchNotificationMeta(@Body IssueCardResponse request);

    @POST("v02/notifications")
    Call<NotificationDataResponse> fetchNotificationData(@Body IssueCardResponse request);
}
