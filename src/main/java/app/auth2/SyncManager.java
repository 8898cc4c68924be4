/*
 * Sends a SyncRequest to the server asynchronously and turns the result into bus events and
 * analytics. Each public method stores the loader and context in fields and shows progress. It
 * then builds a TLS-configured OkHttp client and a Retrofit API and enqueues the request, and its
 * callback clears the UserSession syncing flag, hides progress and posts a success or error event.
 * syncUser always sends and tracks pending requests. syncUserIfIdle does nothing while a sync is
 * flagged and posts Background event types instead.
 */
package app.auth2;

import android.content.Context;

import analytics.Analytics;

import app.auth.AppUrls;
import app.auth.AuthView;
import app.auth.BusProvider;

import app.common.AppUtils;
import app.common.ErrorMessages;
import app.common.LocaleHelper;
import app.common.OptionalConverterFactory;
import app.common.TrustManagers;


import java.util.HashMap;


import model.SyncRequest;
import model.SyncResponse;


import session.UserSession;

import app.common.TlsSocketFactory;
import com.squareup.otto.Produce;
import okhttp3.OkHttpClient;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class SyncManager implements AppUrls {

    /**
     * Each sync call overwrites these and its callbacks read them, so a second call on this
     * instance before the first response redirects the first call's progress and message lookups
     * to the newer loader and context.
     */
    private AuthView loader;
    private Context context;

    /**
     * One map serves every analytics event from this instance; an API error drops the
     * "status-code" that an earlier network error left.
     */
    private final HashMap<String, Object> params = new HashMap<>();

    /**
     * The title is "" for errors the API reports and null for HTTP and network failures.
     */
    @Produce
    private DashboardErrorEvent createSyncError(String title, String message, String code) {
        return new DashboardErrorEvent(title, message, code);
    }

    /**
     * The apiPath given by the caller travels with the response and comes back out of
     * SyncSuccessEvent through getSourceTag.
     */
    @Produce
    private SyncSuccessEvent createSyncSuccess(SyncResponse response, String apiPath) {
        return new SyncSuccessEvent(response, apiPath);
    }

    @Produce
    private BackgroundSyncErrorEvent createBackgroundSyncError(String title, String message, String code) {
        return new BackgroundSyncErrorEvent(title, message, code);
    }

    @Produce
    private BackgroundSyncSuccessEvent createBackgroundSyncSuccess(SyncResponse response, String apiPath) {
        return new BackgroundSyncSuccessEvent(response, apiPath);
    }

    /**
     * Sends even when a sync is already flagged as running. It returns at once, and results arrive
     * later as bus events.
     */
    public void syncUser(final Context context, String appId, String appVersion, String appType,
                         String userToken, String deviceToken, AuthView loader, String apiPath) {

        this.loader = loader;
        this.context = context;

        this.loader.showProgress();
        this.loader.clearErrors();

        // Cleared before sending. The callbacks later call completeRequest and hide progress only
        // if the pending count is then zero.
        UserSession.getInstance().clearPending();

        // Fallback: if the TLS socket factory or trust manager throws, the error is printed and
        // the request uses OkHttp's default client settings.
        OkHttpClient client = new OkHttpClient();

        try {

            // Retries are off, so a dropped connection goes to onFailure rather than being
            // retried.
            client = new OkHttpClient.Builder()
                    .retryOnConnectionFailure(false)
                    .sslSocketFactory(new TlsSocketFactory(), TrustManagers.getSystemTrustManager())
                    .build();

        } catch (Exception e) {

            e.printStackTrace();

        }

        // Retrofit tries converter factories in the order they are added, so
        // OptionalConverterFactory sees each type before Gson does.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(AppUtils.getApiBaseUrl(context))
                .client(client)
                .addConverterFactory(new OptionalConverterFactory())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        IdeeApi authApi = retrofit.create(IdeeApi.class);

        String currentLocale = LocaleHelper.getLocale(context);

        SyncRequest request = new SyncRequest.Builder()
                .setContext(context)
                .setLanguage(currentLocale)
                .setAppVersion(appVersion)
                .setAppType(appType)
                .setUserToken(userToken)
                .setDeviceToken(deviceToken)
                .setDeviceInfo()
                .setRequestTimestamp()
                .build();

        Call<SyncResponse> call = authApi.syncUserData(request);

        // Set before enqueue so that syncUserIfIdle skips while this call is in flight. Both
        // callbacks clear it.
        UserSession.getInstance().setSyncing(true);

        call.enqueue(new Callback<SyncResponse>() {

            @Override
            public void onResponse(Call<SyncResponse> call, Response<SyncResponse> response) {

                UserSession.getInstance().setSyncing(false);

                UserSession.getInstance().completeRequest();

                // Progress stays visible while other requests remain pending after this one
                // completes.
                if (UserSession.getInstance().getPendingRequests() == 0) {

                    SyncManager.this.loader.hideProgress();

                }

                // Retrofit returns a null body for non-2xx or empty responses, so the else branch
                // handles HTTP errors.
                if (response.body() != null) {

                    // A body without a status posts no event and tracks nothing.
                    if (response.body().getStatus() == null) {

                        return;

                    }

                    // The check ignores case, so "SUCCESS" also counts as success.
                    if (response.body().getStatus().equalsIgnoreCase("success")) {

                        BusProvider.getBus().post(createSyncSuccess(response.body(), apiPath));

                        return;

                    }

                    // Any other status is an API error. The event carries the server's error code,
                    // and its message is built from that code and getErrorMessage.
                    BusProvider.getBus().post(createSyncError("", ErrorMessages.build(SyncManager.this.context, response.body().getErrorCode(),
                            response.body().getErrorMessage()), response.body().getErrorCode()));

                    params.remove("status-code");
                    params.put("API", "Sync API");
                    // The analytics cause uses getMessage, while the posted event uses
                    // getErrorMessage.
                    params.put("cause", ErrorMessages.build(SyncManager.this.context, response.body().getErrorCode(),
                            response.body().getMessage()));

                    Analytics.trackEvent(Analytics.EVENT_ERROR, params);

                } else {

                    // For example, a 503 posts code "503" with the HTTP reason phrase, and "503"
                    // is also stored under "status-code" for EVENT_FAILURE.
                    BusProvider.getBus().post(createSyncError(null, response.raw().message(),
                            String.valueOf(response.raw().code())));

                    params.put("API", "Sync API");
                    params.put("cause", ErrorMessages.build(SyncManager.this.context, String.valueOf(response.raw().code()),
                            response.message()));
                    params.put("status-code", String.valueOf(response.raw().code()));

                    Analytics.trackEvent(Analytics.EVENT_FAILURE, params);

                }

            }

            // Retrofit calls this for transport failures such as a timeout, and for errors reading
            // the response.
            @Override
            public void onFailure(Call<SyncResponse> call, Throwable t) {

                // Exceptions from the session, the loader or the bus are printed and swallowed, so
                // one thrown before the post skips the error event.
                try {

                    UserSession.getInstance().setSyncing(false);

                    UserSession.getInstance().completeRequest();

                    if (UserSession.getInstance().getPendingRequests() == 0) {

                        SyncManager.this.loader.hideProgress();

                    }

                    t.printStackTrace();
                    // Network failures carry the fixed code "ENO01" and the throwable's message,
                    // which may be null. No analytics event is tracked.
                    BusProvider.getBus().post(createSyncError(null, t.getMessage(), "ENO01"));

                } catch (Exception e) {

                    e.printStackTrace();

                }

            }
        });

    }

    /**
     * Builds the same request as syncUser. The base URL here comes from getApiBaseUrlForRegion
     * with apiPath, pending requests are neither cleared nor completed, and the results go out as
     * Background events.
     */
    public void syncUserIfIdle(final Context context, String appId, String appVersion, String appType,
                               String userToken, String deviceToken, AuthView loader, String apiPath) {

        // Skipped while another sync is still running.
        if (!UserSession.getInstance().isSyncing()) {

            this.loader = loader;
            this.context = context;

            this.loader.showProgress();
            this.loader.clearErrors();

            OkHttpClient client = new OkHttpClient();

            try {

                client = new OkHttpClient.Builder()
                        .retryOnConnectionFailure(false)
                        .sslSocketFactory(new TlsSocketFactory(), TrustManagers.getSystemTrustManager())
                        .build();

            } catch (Exception e) {

                e.printStackTrace();

            }

            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(AppUtils.getApiBaseUrlForRegion(context, apiPath))
                    .client(client)
                    .addConverterFactory(new OptionalConverterFactory())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();

            IdeeApi authApi = retrofit.create(IdeeApi.class);

            String currentLocale = LocaleHelper.getLocale(context);

            SyncRequest request = new SyncRequest.Builder()
                    .setContext(context)
                    .setLanguage(currentLocale)
                    .setAppVersion(appVersion)
                    .setAppType(appType)
                    .setUserToken(userToken)
                    .setDeviceToken(deviceToken)
                    .setDeviceInfo()
                    .setRequestTimestamp()
                    .build();

            Call<SyncResponse> call = authApi.syncUserData(request);

            UserSession.getInstance().setSyncing(true);

            call.enqueue(new Callback<SyncResponse>() {

                @Override
                public void onResponse(Call<SyncResponse> call, Response<SyncResponse> response) {

                    UserSession.getInstance().setSyncing(false);

                    // Progress is hidden on every response, with no check of the pending count.
                    SyncManager.this.loader.hideProgress();

                    if (response.body() != null) {

                        if (response.body().getStatus() == null) {

                            return;

                        }

                        if (response.body().getStatus().equalsIgnoreCase("success")) {

                            BusProvider.getBus().post(createBackgroundSyncSuccess(response.body(), apiPath));

                            return;

                        }

                        BusProvider.getBus().post(createBackgroundSyncError("", ErrorMessages.build(SyncManager.this.context, response.body().getErrorCode(),
                                response.body().getErrorMessage()), response.body().getErrorCode()));

                        params.remove("status-code");
                        params.put("API", "Sync API");
                        params.put("cause", ErrorMessages.build(SyncManager.this.context, response.body().getErrorCode(),
                                response.body().getMessage()));

                        Analytics.trackEvent(Analytics.EVENT_ERROR, params);

                    } else {

                        BusProvider.getBus().post(createBackgroundSyncError(null, response.raw().message(),
                                String.valueOf(response.raw().code())));

                        params.put("API", "Sync API");
                        params.put("cause", ErrorMessages.build(SyncManager.this.context, String.valueOf(response.raw().code()),
                                response.message()));
                        params.put("status-code", String.valueOf(response.raw().code()));

                        Analytics.trackEvent(Analytics.EVENT_FAILURE, params);

                    }

                }

                @Override
                public void onFailure(Call<SyncResponse> call, Throwable t) {

                    UserSession.getInstance().setSyncing(false);

                    // Hides the loader captured from this call's parameter, whereas onResponse
                    // reads the field, which a later call may have replaced.
                    loader.hideProgress();

                    t.printStackTrace();
                    // No try/catch surrounds this callback, so an exception thrown above leaves
                    // the error event unposted.
                    BusProvider.getBus().post(createBackgroundSyncError(null, t.getMessage(), "ENO01"));

                }
            });

        }

    }

}
