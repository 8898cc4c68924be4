/*
 * Receives the asynchronous result of the notifications-meta request sent by
 * NotificationRepository.fetchMetaAndSaveCount and writes the card invitation count through the
 * SharedPreferenceData it was built with. Retrofit calls onFailure or onResponse once per request;
 * onFailure only prints the error, while onResponse walks the body down to the count and saves it
 * under "NEW_CARD_INVITATION_COUNT" with the application instance as context. Nothing is posted to
 * a bus or shown to the user.
 */
package app.notification;

import com.dorbedex.dorbedex.Id123Application;

import app.model.NotificationMetaData;
import app.model.NotificationMetaResponse;

import kotlin.jvm.internal.Intrinsics;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import prefs.SharedPreferenceData;
import kotlin.text.StringsKt;


// Stores the new card invitation count from a successful meta response.
public final class CardCountCallback implements Callback<NotificationMetaResponse> {
    /**
     * Preference store supplied by the caller of fetchMetaAndSaveCount; used only when a count is
     * saved.
     */
    final SharedPreferenceData sharedPreferenceData;

    CardCountCallback(SharedPreferenceData sharedPreferenceData) {
        this.sharedPreferenceData = sharedPreferenceData;
    }

    /**
     * Network or conversion errors end here; the stored count is left as it was.
     */
    @Override
    public void onFailure(Call<NotificationMetaResponse> call, Throwable error) {
        Intrinsics.checkNotNullParameter(call, "call");
        Intrinsics.checkNotNullParameter(error, "error");
        error.printStackTrace();
    }

    @Override
    public void onResponse(Call<NotificationMetaResponse> call, Response<NotificationMetaResponse> response) {
        Intrinsics.checkNotNullParameter(call, "call");
        Intrinsics.checkNotNullParameter(response, "response");
        // Saves only when the body, its status, the "success" check, the meta data and its region
        // all pass. Any other response leaves the stored count unchanged.
        if (response.body() != null) {
            NotificationMetaResponse body = response.body();
            Intrinsics.checkNotNull(body);
            if (body.getStatus() == null) return;
            NotificationMetaResponse top = response.body();
            Intrinsics.checkNotNull(top);
            // The comparison ignores case and is false for a null status, so "SUCCESS" and
            // "Success" both pass.
            if (StringsKt.equals(top.getStatus(), "success", true)) {
                body = response.body();
                Intrinsics.checkNotNull(body);
                if (body.getMetaData() != null) {
                    body = response.body();
                    Intrinsics.checkNotNull(body);
                    NotificationMetaData meta = body.getMetaData();
                    Intrinsics.checkNotNull(meta);
                    if (meta.getRegion() != null) {
                        body = response.body();
                        Intrinsics.checkNotNull(body);
                        NotificationMetaData meta2 = body.getMetaData();
                        Intrinsics.checkNotNull(meta2);
                        Integer count = meta2.getCardInvitationCount();
                        // A response without a count, which the dashboard's reader allows, is skipped:
                        // nothing is saved.
                        if (count == null) return;
                        Intrinsics.checkNotNull(count);
                        // Null was returned above, so intValue cannot meet null; a count of 0 is
                        // saved like any other, replacing the earlier value.
                        int val = count.intValue();
                        SharedPreferenceData cm = sharedPreferenceData;
                        Id123Application.Companion companion = Id123Application.Companion;
                        cm.saveInt(companion.getInstance(), "NEW_CARD_INVITATION_COUNT", val);
                    }
                }
            }
        }
    }
}
