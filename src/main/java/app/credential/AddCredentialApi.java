/*
 * Sends credential actions and logout requests to the region's API through Retrofit and turns each
 * reply into an event on BusProvider's bus. Every public action method (add, change, update, send,
 * the card variants and unlinkDevice) funnels into unlinkCredential and differs only in the name
 * of the identifier parameter. Both unlinkCredential and logout store the context and view in
 * fields before the call, and the async callbacks and analytics helpers read those fields. As a
 * result, two requests in flight on one instance share the values of the latest call. Error
 * statuses and replies without a body are also logged to analytics.
 */
package app.credential;

import android.content.Context;

import com.squareup.otto.Produce;

import java.util.HashMap;

import analytics.Analytics;
import api.MyDeviceErrorEvent;
import api.MyDeviceResponseEvent;
import app.api.ApiResponse;
import app.api.StatusResponse;
import app.auth.AuthView;
import app.auth.BusProvider;
import app.common.AppUtils;
import app.common.ErrorMessages;
import app.common.LocaleHelper;
import app.common.OptionalConverterFactory;
import app.common.TlsSocketFactory;
import app.common.TrustManagers;
import okhttp3.OkHttpClient;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Account actions that need an e-mail or SMS code (add, change or unlink a credential, unlink a
 * card, a device or an alternate e-mail), and logout. Each call goes to the API of the given
 * region and reports its outcome on BusProvider's bus: UnlinkResponseEvent / UnlinkErrorEvent for
 * the actions, MyDeviceResponseEvent / MyDeviceErrorEvent for logout. The view only gets progress
 * calls.
 */
public class AddCredentialApi {

    /**
     * Paths are relative to the base URL chosen in createService. Both calls post a
     * CredentialRequest serialized by the converters registered there.
     */
    interface CredentialService {

        /** Starts the action; the reply's auth-token is the token for the code step. */
        @POST("v02/authenticate-user")
        Call<StatusResponse> sendCredentialAction(@Body CredentialRequest request);

        /**
         * Logout returns ApiResponse rather than StatusResponse. Its callback reads the same
         * status, error code and error message getters from it.
         */
        @POST("v02/logout")
        Call<ApiResponse> logout(@Body CredentialRequest request);
    }

    /**
     * Set by each request method and read later in the callbacks by hideProgress and the error
     * logging. A newer call replaces them before an older reply arrives.
     */
    private Context context;
    private AuthView view;
    /**
     * Reused for every analytics event. logApiError clears it first. logNetworkError writes the
     * same API and cause keys and adds status-code.
     */
    private final HashMap<String, Object> analyticsParams = new HashMap<>();

    public AddCredentialApi() {
    }

    /**
     * Sends action (e.g. "unlink-card", "unlink-alternate-email", "unlink-device",
     * "add-credential") for the target identifier (card id, e-mail, device id, phone number).
     */
    public void unlinkCredential(Context context, String appId, String appVersion, String appType, String authToken,
                                 String action, String deviceId, String userToken, String deviceToken,
                                 String identifier, AuthView view, String region) {
        this.context = context;
        this.view = view;
        // The view may be null. In that case no progress calls happen, but the bus events are
        // still posted.
        if (view != null) {
            view.showProgress();
            view.clearErrors();
        }

        // The timezone and timestamp are taken when build runs, not when the request is sent.
        // Every other field comes from the arguments, with the language taken from LocaleHelper.
        CredentialRequest request = new CredentialRequest.Builder()
                .setAppVersion(appVersion)
                .setAppType(appType)
                .setAuthToken(authToken)
                .setAction(action)
                .setDeviceId(deviceId)
                .setUserToken(userToken)
                .setDeviceToken(deviceToken)
                .setIdentifier(identifier)
                .setLanguage(LocaleHelper.getLocale(context))
                .useCurrentTime()
                .build();

        // enqueue runs the call asynchronously. Retrofit on Android delivers the callbacks on the
        // main thread, so hideProgress can touch the view.
        createService(context, region).sendCredentialAction(request).enqueue(new Callback<StatusResponse>() {
            @Override
            public void onResponse(Call<StatusResponse> call, Response<StatusResponse> response) {
                // Progress is hidden first on every path, including the return below when the
                // status is missing.
                hideProgress();
                StatusResponse body = response.body();
                if (body != null) {
                    // A body without a status posts no event, so bus subscribers hear nothing
                    // about this request.
                    if (body.getStatus() == null)
                        return;
                    // The match ignores case, so "SUCCESS" and "Success" both post
                    // UnlinkResponseEvent. Any other text posts UnlinkErrorEvent with the body's
                    // error code and message.
                    if (body.getStatus().equalsIgnoreCase("success")) {
                        BusProvider.getBus().post(createUnlinkResponse(body));
                    } else {
                        BusProvider.getBus().post(createUnlinkError(body.getErrorCode(), body.getErrorMessage()));
                        logApiError("Credential API", body.getErrorCode(), body.getErrorMessage());
                    }
                } else {
                    // Retrofit gives no parsed body for a non-2xx reply. In that case the HTTP
                    // status as text (for example "500") and the reason phrase become the error
                    // code and message.
                    String code = String.valueOf(response.raw().code());
                    BusProvider.getBus().post(createUnlinkError(code, response.message()));
                    logNetworkError("Credential API", code, response.message());
                }
            }

            @Override
            public void onFailure(Call<StatusResponse> call, Throwable throwable) {
                hideProgress();
                throwable.printStackTrace();
                // Transport, timeout and conversion failures post the fixed code "ENO01" with the
                // exception message and log nothing to analytics.
                BusProvider.getBus().post(createUnlinkError("ENO01", throwable.getMessage()));
            }
        });
    }

    /**
     * Same request as unlinkCredential. Only the action string from the caller tells the server
     * what to do.
     */
    public void addCredential(Context context, String appId, String appVersion, String appType, String authToken,
                              String action, String deviceId, String userToken, String deviceToken,
                              String identifier, AuthView view, String region) {
        unlinkCredential(context, appId, appVersion, appType, authToken, action, deviceId, userToken, deviceToken, identifier, view, region);
    }

    public void changeCredential(Context context, String appId, String appVersion, String appType, String authToken,
                                 String action, String deviceId, String userToken, String deviceToken,
                                 String identifier, AuthView view, String region) {
        unlinkCredential(context, appId, appVersion, appType, authToken, action, deviceId, userToken, deviceToken, identifier, view, region);
    }

    public void updateCredential(Context context, String appId, String appVersion, String appType, String authToken,
                                 String action, String deviceId, String userToken, String deviceToken,
                                 String identifier, AuthView view, String region) {
        unlinkCredential(context, appId, appVersion, appType, authToken, action, deviceId, userToken, deviceToken, identifier, view, region);
    }

    public void send(Context context, String appId, String appVersion, String appType, String authToken,
                     String action, String deviceId, String userToken, String deviceToken,
                     String identifier, AuthView view, String region) {
        unlinkCredential(context, appId, appVersion, appType, authToken, action, deviceId, userToken, deviceToken, identifier, view, region);
    }

    /** Card actions ("unlink-card"): identifier is the card id. */
    public void updateCard(Context context, String appId, String appVersion, String appType, String authToken,
                           String action, String deviceId, String userToken, String deviceToken,
                           String cardId, AuthView view, String region) {
        // The card id travels in the identifier field.
        unlinkCredential(context, appId, appVersion, appType, authToken, action, deviceId, userToken, deviceToken, cardId, view, region);
    }

    public void submitCardAction(Context context, String appId, String appVersion, String appType, String authToken,
                                 String action, String deviceId, String userToken, String deviceToken,
                                 String cardId, AuthView view, String region) {
        unlinkCredential(context, appId, appVersion, appType, authToken, action, deviceId, userToken, deviceToken, cardId, view, region);
    }

    /** "unlink-device": identifier is the id of the device to remove. */
    public void unlinkDevice(Context context, String appId, String appVersion, String appType, String authToken,
                             String action, String deviceId, String userToken, String deviceToken,
                             String targetDeviceId, AuthView view, String region) {
        // deviceId is the calling device. targetDeviceId goes into identifier as the device to
        // remove.
        unlinkCredential(context, appId, appVersion, appType, authToken, action, deviceId, userToken, deviceToken, targetDeviceId, view, region);
    }

    /**
     * Logs this device out of region. Success posts MyDeviceResponseEvent; anything else posts
     * MyDeviceErrorEvent.
     */
    public void logout(Context context, String appId, String appVersion, String appType, String userToken,
                       String deviceToken, AuthView view, String region) {
        this.context = context;
        this.view = view;
        if (view != null) {
            view.showProgress();
            view.clearErrors();
        }

        // Logout sets no action, auth token, device id or identifier, so those body fields stay
        // null.
        CredentialRequest request = new CredentialRequest.Builder()
                .setAppVersion(appVersion)
                .setAppType(appType)
                .setUserToken(userToken)
                .setDeviceToken(deviceToken)
                .setLanguage(LocaleHelper.getLocale(context))
                .useCurrentTime()
                .build();

        // Same reply handling as the credential actions, but it posts the MyDevice events and logs
        // under "Logout API".
        createService(context, region).logout(request).enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                hideProgress();
                ApiResponse body = response.body();
                if (body != null) {
                    if (body.getStatus() == null)
                        return;
                    if (body.getStatus().equalsIgnoreCase("success")) {
                        BusProvider.getBus().post(createLogoutResponse(body));
                    } else {
                        BusProvider.getBus().post(createLogoutError(body.getErrorCode(), body.getErrorMessage()));
                        logApiError("Logout API", body.getErrorCode(), body.getErrorMessage());
                    }
                } else {
                    String code = String.valueOf(response.raw().code());
                    BusProvider.getBus().post(createLogoutError(code, response.message()));
                    logNetworkError("Logout API", code, response.message());
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable throwable) {
                hideProgress();
                throwable.printStackTrace();
                BusProvider.getBus().post(createLogoutError("ENO01", throwable.getMessage()));
            }
        });
    }

    /**
     * Builds a new OkHttpClient and Retrofit service on every request. Nothing is cached between
     * calls.
     */
    private CredentialService createService(Context context, String region) {
        // A client with default settings, kept if building the TLS client below throws.
        OkHttpClient client = new OkHttpClient();
        try {
            // Failed connections are not retried. Sockets come from TlsSocketFactory and are
            // checked with the system trust manager.
            client = new OkHttpClient.Builder().retryOnConnectionFailure(false)
                    .sslSocketFactory(new TlsSocketFactory(), TrustManagers.getSystemTrustManager()).build();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // When AppUtils.isEmptyOrNull(region) holds, the default base URL is used instead of the
        // region's.
        String baseUrl = AppUtils.isEmptyOrNull(region)
                ? AppUtils.getApiBaseUrl(context)
                : AppUtils.getApiBaseUrlForRegion(context, region);
        // OptionalConverterFactory is registered before Gson, so Retrofit asks it first for each
        // type and falls back to Gson for the types it declines.
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(new OptionalConverterFactory())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(CredentialService.class);
    }

    private void hideProgress() {
        if (view != null) {
            view.hideProgress();
        }
    }

    /**
     * Clearing first means the event carries only API and cause, with no status-code left from an
     * earlier network error.
     */
    private void logApiError(String api, String code, String message) {
        analyticsParams.clear();
        analyticsParams.put("API", api);
        analyticsParams.put("cause", ErrorMessages.getCause(context, code, message));
        Analytics.logEvent(Analytics.API_ERROR, analyticsParams);
    }

    /**
     * Records the HTTP status code as status-code alongside the API name and cause.
     */
    private void logNetworkError(String api, String code, String message) {
        analyticsParams.put("API", api);
        analyticsParams.put("cause", ErrorMessages.getCause(context, code, message));
        analyticsParams.put("status-code", code);
        Analytics.logEvent(Analytics.NETWORK_ERROR, analyticsParams);
    }

    @Produce
    private UnlinkResponseEvent createUnlinkResponse(StatusResponse response) {
        return new UnlinkResponseEvent(response);
    }

    @Produce
    private UnlinkErrorEvent createUnlinkError(String code, String message) {
        return new UnlinkErrorEvent(code, message);
    }

    @Produce
    private MyDeviceResponseEvent createLogoutResponse(ApiResponse response) {
        return new MyDeviceResponseEvent(response);
    }

    @Produce
    private MyDeviceErrorEvent createLogoutError(String code, String message) {
        return new MyDeviceErrorEvent(code, message);
    }
}
