/*
 * Sends one notification update per call and reports the result asynchronously. updateNotification
 * shows progress on the optional view, builds the request with the saved locale, and creates a
 * fresh Retrofit service aimed at the region's API host. It then enqueues the call; the callback
 * hides progress and posts a success or error event on the shared bus. The view is kept in a field
 * until the callback runs, so a second call before the first returns replaces the view that the
 * first callback acts on.
 */
package app.notification;

import android.content.Context;

import com.dorbedex.dorbedex.Id123Application;
import com.squareup.otto.Produce;

import app.auth.AuthView;
import app.auth.BusProvider;
import app.common.AppUtils;
import app.common.LocaleHelper;
import app.common.OptionalConverterFactory;
import app.common.TlsSocketFactory;
import app.common.TrustManagers;
import app.model.UpdateNotificationRequest;
import app.model.UpdateNotificationResponse;
import okhttp3.OkHttpClient;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Marks a notification read or archives it through v02/update-notification on the API of the
 * given region. The outcome is posted on BusProvider's bus: UpdateNotificationResponseEvent for
 * status "success", UpdateNotificationErrorEvent otherwise. The view only gets progress calls.
 */
public class NotificationArchiver {

    private AuthView view;

    public NotificationArchiver() {
    }

    /**
     * action is "read" or "archive"; actionTime is when the user did it.
     */
    public void updateNotification(String appId, String appVersion, String appType, String notificationId,
                                   String userToken, String deviceToken, String action, String actionTime,
                                   AuthView view, String region) {
        this.view = view;
        // The view may be null. Every call on it is guarded, and in that case the bus events are
        // the only outcome.
        if (view != null) {
            view.showProgress();
            view.clearErrors();
        }
        // Locale and base URL are read from the application context, so no view is needed for
        // them.
        Context context = Id123Application.getAppContext();
        UpdateNotificationRequest request = new UpdateNotificationRequest(appId, appVersion, appType, notificationId,
                userToken, deviceToken, action, actionTime, LocaleHelper.getLocale(context));

        createService(context, region).fetchUpdateNotification(request).enqueue(new Callback<UpdateNotificationResponse>() {
            @Override
            public void onResponse(Call<UpdateNotificationResponse> call, Response<UpdateNotificationResponse> response) {
                // Progress is hidden before anything else on every path: success, error body,
                // missing status, empty body and transport failure.
                hideProgress();
                UpdateNotificationResponse body = response.body();
                if (body != null) {
                    // A body without a status posts nothing.
                    if (body.getStatus() == null)
                        return;
                    if (body.getStatus().equalsIgnoreCase("success")) {
                        BusProvider.getBus().post(createResponseEvent(body));
                    } else {
                        BusProvider.getBus().post(createErrorEvent(body.getErrorCode(), body.getErrorMessage()));
                    }
                } else {
                    // With no parsed body, for example on an HTTP 500, the event carries the HTTP
                    // status as a string, such as "500", plus the reason phrase.
                    BusProvider.getBus().post(createErrorEvent(String.valueOf(response.raw().code()), response.message()));
                }
            }

            @Override
            public void onFailure(Call<UpdateNotificationResponse> call, Throwable throwable) {
                hideProgress();
                throwable.printStackTrace();
                // "ENO01" marks a request that got no reply at all; the exception message passed
                // with it may be null.
                BusProvider.getBus().post(createErrorEvent("ENO01", throwable.getMessage()));
            }
        });
    }

    private UpdateNotificationApi createService(Context context, String region) {
        // Fallback client: if building the TLS client throws, the request still goes out with
        // default OkHttp settings.
        OkHttpClient client = new OkHttpClient();
        try {
            client = new OkHttpClient.Builder().retryOnConnectionFailure(false)
                    .sslSocketFactory(new TlsSocketFactory(), TrustManagers.getSystemTrustManager()).build();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A null or empty region uses the default API host; any other value picks that region's
        // host.
        String baseUrl = AppUtils.isEmptyOrNull(region)
                ? AppUtils.getApiBaseUrl(context)
                : AppUtils.getApiBaseUrlForRegion(context, region);
        // OptionalConverterFactory is added before Gson, so Retrofit asks it first and Gson
        // handles whatever it declines.
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(new OptionalConverterFactory())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(UpdateNotificationApi.class);
    }

    private void hideProgress() {
        if (view != null) {
            view.hideProgress();
        }
    }

    @Produce
    private UpdateNotificationResponseEvent createResponseEvent(UpdateNotificationResponse response) {
        return new UpdateNotificationResponseEvent(response);
    }

    @Produce
    private UpdateNotificationErrorEvent createErrorEvent(String code, String message) {
        return new UpdateNotificationErrorEvent(code, message);
    }
}
