/*
 * Sends two kinds of request to the auth API through Retrofit and reports outcomes by posting
 * events on the shared Otto bus instead of returning them. The five public check-user entry points
 * all run check; they differ only in whether failures go out as DialogText or as
 * LoginPhoneDataErrorEvent. The two authenticate-user entry points both run sendRestoreRequest.
 * Every call stores its context and view in fields, shows progress, builds a new Retrofit service
 * and enqueues the call; the callback then hides progress and usually posts one event. Because the
 * fields are overwritten on each call, a second call made before the first returns makes both
 * callbacks use the newer view.
 */
package app.auth;

import android.content.Context;

import com.squareup.otto.Produce;

import java.util.HashMap;

import analytics.Analytics;
import app.api.ApiResponse;
import app.api.DeviceRequest;
import app.api.IdentifierRequest;
import app.api.StatusResponse;
import app.common.AppUtils;
import app.common.ErrorMessages;
import app.common.LocaleHelper;
import app.common.OptionalConverterFactory;
import app.common.TlsSocketFactory;
import app.common.TrustManagers;
import okhttp3.OkHttpClient;
import prefs.SharedPreferenceData;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Check-user and authenticate-user for a phone number or an extra e-mail address (phone login,
 * adding or changing a phone or an e-mail). A check-user reply with status "success" is posted as
 * LoginPhoneDataResponseEvent; its failures as DialogText (title = error code) or as
 * LoginPhoneDataErrorEvent, whichever the calling screen listens for. The authenticate-user step
 * posts AuthResponseHolder or AuthErrorEvent.
 */
public class EmailChangeRequest {

    private Context context;
    private AuthView view;
    private final HashMap<String, Object> analyticsParams = new HashMap<>();

    public EmailChangeRequest() {
    }

    /** Check-user for identifier; failures are posted as DialogText. */
    public void checkUser(Context context, String appId, String appVersion, String appType, String identifier,
                          String identifierType, String deviceId, AuthView view, String region) {
        // true sends every failure of this check to DialogText, with the error code as its title.
        check(context, appVersion, appType, identifier, identifierType, view, region, true);
    }

    /** Check-user for a new e-mail address; failures are posted as DialogText. */
    public void requestVerification(Context context, String appId, String appVersion, String appType, String identifier,
                                    String identifierType, String deviceId, AuthView view, String region) {
        check(context, appVersion, appType, identifier, identifierType, view, region, true);
    }

    /** Check-user for the phone number of a phone login; failures are posted as DialogText. */
    public void sendPhoneLoginRequest(Context context, String appId, String appVersion, String appType, String identifier,
                                      String identifierType, String deviceId, AuthView view, String region) {
        check(context, appVersion, appType, identifier, identifierType, view, region, true);
    }

    /** Check-user for an alternate e-mail; failures are posted as LoginPhoneDataErrorEvent. */
    public void send(Context context, String appId, String appVersion, String appType, String identifier,
                     String identifierType, String deviceId, AuthView view, String region) {
        check(context, appVersion, appType, identifier, identifierType, view, region, false);
    }

    /** Check-user again for a phone number (resend); failures are posted as LoginPhoneDataErrorEvent. */
    public void authenticatePhone(Context context, String appId, String appVersion, String appType, String identifier,
                                  String identifierType, String deviceId, AuthView view, String region) {
        check(context, appVersion, appType, identifier, identifierType, view, region, false);
    }

    /**
     * Authenticate-user with the check-user token and action (e.g. "restore"); the server sends
     * the code. Posts AuthResponseHolder on "success", AuthErrorEvent otherwise.
     */
    public void sendRestoreRequest(Context context, String appId, String appVersion, String appType, String authToken,
                                   String action, String deviceId, String deviceMake, String deviceModel,
                                   String deviceType, AuthView view) {
        // Stored before the call so the callbacks, hideProgress and logError can use them. They
        // always belong to the most recent call on this object.
        this.context = context;
        this.view = view;
        // Shows the spinner and clears earlier field errors before anything is sent.
        showProgress();

        // The request carries the check-user token and action together with the device details.
        // LocaleHelper supplies the language.
        DeviceRequest request = new DeviceRequest.Builder()
                .setContext(context)
                .setCallback(new SharedPreferenceData())
                .setLanguage(LocaleHelper.getLocale(context))
                .setAppVersion(appVersion)
                .setAppType(appType)
                .setAuthToken(authToken)
                .setAction(action)
                .setDeviceId(deviceId)
                .setDeviceMake(deviceMake)
                .setDeviceModel(deviceModel)
                .setDeviceType(deviceType)
                .useDefaultTimezone()
                .useCurrentTimestamp()
                .build();

        // A null region makes createService use AppUtils.getApiBaseUrl, not the regional URL that
        // check can use.
        createService(context, null).authenticateUser(request).enqueue(new Callback<StatusResponse>() {
            @Override
            public void onResponse(Call<StatusResponse> call, Response<StatusResponse> response) {
                // Progress is hidden first, so the spinner stops on every outcome, including the
                // silent return below.
                hideProgress();
                StatusResponse body = response.body();
                if (body != null) {
                    // A body with no status posts no event, so listeners hear nothing and only the
                    // spinner stops.
                    if (body.getStatus() == null)
                        return;
                    // Compared ignoring case, so "Success" and "SUCCESS" also count.
                    if (body.getStatus().equalsIgnoreCase("success")) {
                        BusProvider.getBus().post(createAuthResponse(body));
                    } else {
                        BusProvider.getBus().post(createAuthError(body.getErrorCode(), body.getErrorMessage()));
                        logError("Authenticate User API", body.getErrorCode(), body.getErrorMessage(), null);
                    }
                } else {
                    // No parsed body, as with a non-2xx reply. For an HTTP 500, code is "500" and
                    // the reason phrase becomes the message.
                    String code = String.valueOf(response.raw().code());
                    BusProvider.getBus().post(createAuthError(code, response.message()));
                    // Passing the code as statusCode makes logError record NETWORK_ERROR rather
                    // than API_ERROR.
                    logError("Authenticate User API", code, response.message(), code);
                }
            }

            @Override
            public void onFailure(Call<StatusResponse> call, Throwable throwable) {
                hideProgress();
                throwable.printStackTrace();
                // "ENO01" marks a call that got no response at all. Unlike the other failures,
                // this one is not logged to Analytics.
                BusProvider.getBus().post(createAuthError("ENO01", throwable.getMessage()));
            }
        });
    }

    /** The same authenticate-user step (login after the phone check). */
    public void restoreLogin(Context context, String appId, String appVersion, String appType, String authToken,
                             String action, String deviceId, String deviceMake, String deviceModel,
                             String deviceType, AuthView view) {
        sendRestoreRequest(context, appId, appVersion, appType, authToken, action, deviceId, deviceMake, deviceModel,
                deviceType, view);
    }

    /**
     * errorAsDialogText picks the event type for every failure path below. Success always posts
     * LoginPhoneDataResponseEvent.
     */
    private void check(Context context, String appVersion, String appType, String identifier, String identifierType,
                       AuthView view, String region, boolean errorAsDialogText) {
        this.context = context;
        this.view = view;
        showProgress();

        // region is used twice: as the request's session key here, and to choose the base URL in
        // createService.
        IdentifierRequest request = new IdentifierRequest.Builder()
                .setContext(context)
                .setSessionKey(region)
                .setCallback(new SharedPreferenceData())
                .setLanguage(LocaleHelper.getLocale(context))
                .setAppVersion(appVersion)
                .setAppType(appType)
                .setIdentifier(identifier)
                .setIdentifierType(identifierType)
                .useDefaultTimezone()
                .useCurrentTimestamp()
                .build();

        createService(context, region).checkUser(request).enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                hideProgress();
                ApiResponse body = response.body();
                if (body != null) {
                    // As in the authenticate step, a reply with no status posts no event.
                    if (body.getStatus() == null)
                        return;
                    if (body.getStatus().equalsIgnoreCase("success")) {
                        BusProvider.getBus().post(createCheckResponse(body));
                    } else {
                        // The server refused the request: the error is posted, then logged as
                        // API_ERROR because no status code is passed.
                        postCheckError(body.getErrorCode(), body.getErrorMessage(), errorAsDialogText);
                        logError("Check User API", body.getErrorCode(), body.getErrorMessage(), null);
                    }
                } else {
                    // HTTP-level failure. For example, a 404 posts code "404" and logs
                    // NETWORK_ERROR with status-code "404".
                    String code = String.valueOf(response.raw().code());
                    postCheckError(code, response.message(), errorAsDialogText);
                    logError("Check User API", code, response.message(), code);
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable throwable) {
                hideProgress();
                throwable.printStackTrace();
                // A transport failure is posted as "ENO01" and, unlike the other failures, is not
                // logged to Analytics.
                postCheckError("ENO01", throwable.getMessage(), errorAsDialogText);
            }
        });
    }

    /**
     * Both event types receive the same code and message; only the listening screen differs.
     */
    private void postCheckError(String code, String message, boolean asDialogText) {
        if (asDialogText) {
            BusProvider.getBus().post(new DialogText(code, message));
        } else {
            BusProvider.getBus().post(new LoginPhoneDataErrorEvent(code, message));
        }
    }

    private AuthApi createService(Context context, String region) {
        // A plain client is made first, so if building the TLS client below throws, a default
        // client is still used.
        OkHttpClient client = new OkHttpClient();
        try {
            // retryOnConnectionFailure(false) stops OkHttp from silently repeating a failed
            // attempt, so a dropped connection goes straight to onFailure.
            client = new OkHttpClient.Builder().retryOnConnectionFailure(false)
                    .sslSocketFactory(new TlsSocketFactory(), TrustManagers.getSystemTrustManager()).build();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A null or empty region uses the app-wide base URL; any other value uses that region's
        // URL.
        String baseUrl = AppUtils.isEmptyOrNull(region)
                ? AppUtils.getApiBaseUrl(context)
                : AppUtils.getApiBaseUrlForRegion(context, region);
        // OptionalConverterFactory is added before Gson, so Retrofit asks it first for each type
        // and falls back to Gson when it declines.
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(new OptionalConverterFactory())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(AuthApi.class);
    }

    /**
     * Null-safe: a call made without a view still runs and posts its events.
     */
    private void showProgress() {
        if (view != null) {
            view.showProgress();
            view.clearErrors();
        }
    }

    private void hideProgress() {
        if (view != null) {
            view.hideProgress();
        }
    }

    /**
     * analyticsParams is a field reused by every call, so its entries carry over between logs. The
     * remove keeps a status-code from an earlier network error out of a later API error.
     */
    private void logError(String api, String code, String message, String statusCode) {
        analyticsParams.put("API", api);
        // getCause uses the context stored by the most recent call.
        analyticsParams.put("cause", ErrorMessages.getCause(context, code, message));
        if (statusCode != null) {
            analyticsParams.put("status-code", statusCode);
            Analytics.logEvent(Analytics.NETWORK_ERROR, analyticsParams);
        } else {
            analyticsParams.remove("status-code");
            Analytics.logEvent(Analytics.API_ERROR, analyticsParams);
        }
    }

    @Produce
    private LoginPhoneDataResponseEvent createCheckResponse(ApiResponse response) {
        return new LoginPhoneDataResponseEvent(response);
    }

    @Produce
    private AuthResponseHolder createAuthResponse(StatusResponse response) {
        return new AuthResponseHolder(response);
    }

    @Produce
    private AuthErrorEvent createAuthError(String code, String message) {
        return new AuthErrorEvent(code, message);
    }
}
