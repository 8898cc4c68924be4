/*
 * Sends one RefreshTokenRequest asynchronously through activateCardsWithToken and reports the
 * outcome on the bus and to analytics. refreshToken stores the loader and context and builds the
 * same TLS-configured OkHttp client and Retrofit API as the sync code. It fills the request from
 * its arguments, stored preferences, device info and a pending card id, then enqueues it. The
 * callback hides progress, posts a RefreshSuccessEvent or RefreshErrorEvent, and records API and
 * HTTP errors in the shared analytics map.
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

import app.db.DashboardDatabase;


import java.util.HashMap;


import model.RefreshTokenRequest;
import model.RefreshTokenResponse;


import prefs.SharedPreferenceData;

import app.common.TlsSocketFactory;
import com.squareup.otto.Produce;
import okhttp3.OkHttpClient;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class TokenRefresher implements AppUrls {

    /**
     * Each refreshToken call overwrites these, and the callback reads the latest values.
     */
    private AuthView loader;
    private Context context;

    /**
     * One map serves every analytics event from this instance; put replaces matching keys, and an
     * API error drops the "status-code" that an earlier network error left.
     */
    private final HashMap<String, Object> params = new HashMap<>();

    /**
     * The title is "" for errors the API reports and null for HTTP and network failures.
     */
    @Produce
    private RefreshErrorEvent createRefreshError(String title, String message, String code) {
        return new RefreshErrorEvent(title, message, code);
    }

    @Produce
    private RefreshSuccessEvent createRefreshSuccess(RefreshTokenResponse response) {
        return new RefreshSuccessEvent(response);
    }

    /**
     * Shows progress and clears errors before sending. The callback always hides progress, with no
     * syncing flag or pending-request check.
     */
    public void refreshToken(final Context context, String merchantId, String appId, String appSecret,
                             String userId, String pushToken, String applicationVersion,
                             String platform, String deviceId, AuthView loader, String apiPath) {

        this.loader = loader;
        this.context = context;

        this.loader.showProgress();
        this.loader.clearErrors();

        // If building the TLS client throws, the request goes out with OkHttp's default client
        // settings.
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
                .baseUrl(AppUtils.getApiBaseUrl(context))
                .client(client)
                .addConverterFactory(new OptionalConverterFactory())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        IdeeApi authApi = retrofit.create(IdeeApi.class);

        String currentLocale = LocaleHelper.getLocale(context);

        // Arguments map to setters by position rather than by name: appId goes to setAppVersion,
        // appSecret to setAppType, userId to setServiceId, pushToken to setToken,
        // applicationVersion to setDeviceToken and platform to setUserToken.
        RefreshTokenRequest request = new RefreshTokenRequest.Builder()
                .setContext(context)
                .setPreferences(new SharedPreferenceData())
                .setAppVersion(appId)
                .setAppType(appSecret)
                .setServiceId(userId)
                .setToken(pushToken)
                .setDeviceToken(applicationVersion)
                .setLanguage(currentLocale)
                .setUserToken(platform)
                .setDeviceInfo()
                .setPendingCardId()
                .build();

        Call<RefreshTokenResponse> call = authApi.activateCardsWithToken(request);

        call.enqueue(new Callback<RefreshTokenResponse>() {

            @Override
            public void onResponse(Call<RefreshTokenResponse> call, Response<RefreshTokenResponse> response) {

                TokenRefresher.this.loader.hideProgress();

                // A null body means a non-2xx or empty response. A body with no status ends the
                // callback with no event.
                if (response.body() != null) {

                    if (response.body().getStatus() == null) {

                        return;

                    }

                    if (response.body().getStatus().equalsIgnoreCase("success")) {

                        BusProvider.getBus().post(createRefreshSuccess(response.body()));

                        // Constructed after the success event is posted, using the context
                        // argument. The instance is not kept.
                        new DashboardDatabase(context);

                        return;

                    }

                    // The event's message uses the context argument, while the analytics cause
                    // uses the field set by the latest call.
                    BusProvider.getBus().post(createRefreshError("",
                            ErrorMessages.build(context, response.body().getErrorCode(), response.body().getErrorMessage()),
                            response.body().getErrorCode()));

                    params.remove("status-code");
                    params.put("API", "Refresh SSO Token API");
                    params.put("cause", ErrorMessages.build(TokenRefresher.this.context, response.body().getErrorCode(), response.body().getErrorMessage()));

                    Analytics.trackEvent(Analytics.EVENT_ERROR, params);

                } else {

                    // For example, a 401 posts code "401" with the HTTP reason phrase, and "401"
                    // also goes under "status-code" for EVENT_FAILURE.
                    BusProvider.getBus().post(createRefreshError(null, response.raw().message(),
                            String.valueOf(response.raw().code())));

                    params.put("API", "Refresh SSO Token API");
                    params.put("cause", ErrorMessages.build(TokenRefresher.this.context,
                            String.valueOf(response.raw().code()), response.message()));
                    params.put("status-code", String.valueOf(response.raw().code()));

                    Analytics.trackEvent(Analytics.EVENT_FAILURE, params);
                }

            }

            @Override
            public void onFailure(Call<RefreshTokenResponse> call, Throwable t) {

                TokenRefresher.this.loader.hideProgress();

                t.printStackTrace();
                // Transport and parsing failures post the fixed code "ENO01" with the throwable's
                // message and track no analytics.
                BusProvider.getBus().post(createRefreshError(null, t.getMessage(), "ENO01"));

            }
        });

    }

}
