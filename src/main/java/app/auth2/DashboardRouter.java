/*
 * Builds a Retrofit client for the region's API and sends one sync request made from the caller's
 * tokens and device details. The asynchronous reply becomes a bus event, and a reply that reports
 * failure is also sent to analytics. Each call builds its own HTTP client and Retrofit instance,
 * but the analytics map is a field shared by every call on one instance.
 */
package app.auth2;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

import analytics.Analytics;
import app.auth.BusProvider;
import app.common.AppUtils;
import app.common.ErrorMessages;
import app.common.LocaleHelper;
import app.common.OptionalConverterFactory;
import app.common.TlsSocketFactory;
import app.common.TrustManagers;
import app.db.DashboardDatabase;
import model.SyncRequest;
import model.SyncResponse;
import okhttp3.OkHttpClient;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The dashboard's background sync with the stored SSO tokens: the server activates the cards
 * those tokens grant and returns the user's data. The outcome is posted on the shared bus as a
 * BackgroundSyncSuccessEvent or a BackgroundSyncErrorEvent; no progress is shown.
 */
public class DashboardRouter {

    /**
     * Analytics parameters reused across replies: the error-status branch clears the map before
     * filling API and cause, and the no-body branch overwrites all three keys it sets, so no entry
     * from an earlier reply reaches the tracker.
     */
    private final HashMap<String, Object> params = new HashMap<>();

    /**
     * Sends sync-user-data to the server of region with the given SSO tokens and device details.
     * The reply is written to the database by the event's subscriber, not here.
     */
    public void activateCards(final Context context, String appId, String appVersion, String appType, String clientId,
                              ArrayList<String> ssoTokens, String deviceToken, String userToken, String deviceId,
                              String deviceType, String deviceModel, String deviceMake, DashboardDatabase database,
                              final String region) {

        // The plain client is the fallback if building the TLS-configured one throws, so the
        // request still goes out; the built one does not retry connection failures and takes its
        // sockets from TlsSocketFactory with the system trust manager.
        OkHttpClient client = new OkHttpClient();
        try {
            client = new OkHttpClient.Builder()
                    .retryOnConnectionFailure(false)
                    .sslSocketFactory(new TlsSocketFactory(), TrustManagers.getSystemTrustManager())
                    .build();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // OptionalConverterFactory is registered first because Retrofit asks the factories in
        // order and Gson's accepts every type.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(AppUtils.getApiBaseUrlForRegion(context, region))
                .client(client)
                .addConverterFactory(new OptionalConverterFactory())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        IdeeApi api = retrofit.create(IdeeApi.class);

        SyncRequest request = new SyncRequest.Builder()
                .setContext(context)
                .setLanguage(LocaleHelper.getLocale(context))
                .setAppVersion(appVersion)
                .setAppType(appType)
                .setUserToken(userToken)
                .setDeviceToken(deviceToken)
                .setDeviceDetails(deviceId, deviceType, deviceModel, deviceMake)
                .setSsoTokens(ssoTokens)
                .setRequestTimestamp()
                .build();

        // enqueue returns at once; the callbacks run later on Retrofit's callback executor, which
        // on Android is the main thread.
        api.syncUserData(request).enqueue(new Callback<SyncResponse>() {

            @Override
            public void onResponse(Call<SyncResponse> call, Response<SyncResponse> response) {
                SyncResponse body = response.body();
                if (body != null) {
                    // A body without a status posts nothing, as in SyncManager.
                    if (body.getStatus() == null) {
                        return;
                    }
                    // The status is matched without regard to case, so "SUCCESS" also counts; the
                    // region travels with the success event so its subscriber knows which server
                    // the data came from.
                    if (body.getStatus().equalsIgnoreCase("success")) {
                        BusProvider.getBus().post(new BackgroundSyncSuccessEvent(body, region));
                        return;
                    }
                    // Any other status posts an error whose text is built from error-code and
                    // error-message, while analytics gets the text built from error-code and the
                    // body's message field.
                    BusProvider.getBus().post(new BackgroundSyncErrorEvent("",
                            ErrorMessages.build(context, body.getErrorCode(), body.getErrorMessage()), body.getErrorCode()));
                    params.clear();
                    params.put("API", "Sync API");
                    params.put("cause", ErrorMessages.build(context, body.getErrorCode(), body.getMessage()));
                    Analytics.trackEvent(Analytics.EVENT_ERROR, params);
                } else {
                    // Retrofit leaves the body null for a reply such as a non-2xx one; the event
                    // then carries a null title, the HTTP reason phrase and the status code as
                    // text, e.g. "500".
                    BusProvider.getBus().post(new BackgroundSyncErrorEvent(null, response.raw().message(),
                            String.valueOf(response.raw().code())));
                    params.put("API", "Sync API");
                    params.put("cause", ErrorMessages.build(context, String.valueOf(response.raw().code()),
                            response.message()));
                    params.put("status-code", String.valueOf(response.raw().code()));
                    Analytics.trackEvent(Analytics.EVENT_FAILURE, params);
                }
            }

            @Override
            public void onFailure(Call<SyncResponse> call, Throwable t) {
                // Transport or conversion failures land here; they are posted with code "ENO01"
                // and the exception text, and no analytics event is sent.
                t.printStackTrace();
                BusProvider.getBus().post(new BackgroundSyncErrorEvent(null, t.getMessage(), "ENO01"));
            }
        });
    }
}
