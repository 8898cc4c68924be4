package app.notification;

import oc.a_2;
import oc.o_2;

import app.model.IssueCardResponse;
import app.model.NotificationDataResponse;
import app.model.NotificationMetaResponse;

import retrofit2.Call;

/**
 * Retrofit service for notifications. Both calls send the same IssueCardResponse object, and each
 * path carries its own version prefix.
 */
public interface NotificationApi {
    /**
     * Meta endpoint, on version v03.
     */
    @o_2("v03/notifications-meta")
    Call<NotificationMetaResponse> fetchNotificationMeta(@a_2 IssueCardResponse request);

    /**
     * Data endpoint, on version v02.
     */
    @o_2("v02/notifications")
    Call<NotificationDataResponse> fetchNotificationData(@a_2 IssueCardResponse request);
}
