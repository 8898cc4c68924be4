/*
 * Both public entry points fill a VerifyRequest through its builder, stamp it with the language
 * and the current time, and hand it to send. send records the caller's context and view, shows
 * progress, builds a fresh OkHttp client and Retrofit instance for that one call, and enqueues it.
 * Replies come back through the Retrofit callback, which hides the progress, turns the reply into
 * a bus event and logs API and HTTP failures to Analytics. The context, view and analytics map are
 * instance state read by the callback, so each holds what the most recent send stored.
 */
package app.verify;

import android.content.Context;

import com.squareup.otto.Produce;

import java.util.HashMap;

import analytics.Analytics;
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
 * Sends the verification step to the API of the current region: the code the user received
 * (verifyCode), or a credential action with the session tokens (verifyCredential). A "success"
 * reply is posted as VerifyEmailDataResponse; anything else as VerifyErrorEvent.
 */
public class CredentialApi {

    interface VerifyService {
        /**
         * The relative path resolves against the base URL chosen in send.
         */
        @POST("v02/verify")
        Call<VerifyEmailDataResponse> verify(@Body VerifyRequest request);
    }

    /**
     * Set by send and read later by the callback, both to hide progress and to resolve error
     * causes.
     */
    private Context context;
    private AuthView view;
    /**
     * Reused for every reply and cleared at the start of onResponse, so keys such as status-code
     * from an earlier reply do not carry over.
     */
    private final HashMap<String, Object> analyticsParams = new HashMap<>();

    public CredentialApi() {
    }

    /**
     * Verifies code against authToken, the token of the step that sent the code.
     */
    public void verifyCode(Context context, String appId, String appVersion, String appType, String authToken,
                           String code, String deviceId, AuthView view) {
        // Only code is set here and action stays null, so Gson leaves action out of the body.
        VerifyRequest request = new VerifyRequest.Builder()
                .setAppVersion(appVersion)
                .setAppType(appType)
                .setAuthToken(authToken)
                .setCode(code)
                .setDeviceId(deviceId)
                .setLanguage(LocaleHelper.getLocale(context))
                .useCurrentTime()
                .build();
        send(context, request, view);
    }

    /**
     * Verifies a credential action ("add-credential", "unlink-credential") for the signed-in user.
     */
    public void verifyCredential(Context context, String appId, String authToken, String action, String deviceId,
                                 String userToken, String deviceToken, String appVersion, String appType,
                                 AuthView view) {
        // action takes the place of code, and the session tokens are added; code stays null and is
        // omitted.
        VerifyRequest request = new VerifyRequest.Builder()
                .setAppVersion(appVersion)
                .setAppType(appType)
                .setAuthToken(authToken)
                .setAction(action)
                .setDeviceId(deviceId)
                .setUserToken(userToken)
                .setDeviceToken(deviceToken)
                .setLanguage(LocaleHelper.getLocale(context))
                .useCurrentTime()
                .build();
        send(context, request, view);
    }

    private void send(Context context, VerifyRequest request, AuthView view) {
        // Stored before the call is enqueued, because the callback runs later and reads these
        // fields rather than the parameters.
        this.context = context;
        this.view = view;
        if (view != null) {
            view.showProgress();
            view.clearErrors();
        }

        // This default client is kept if the TLS socket factory or the system trust manager cannot
        // be built, so the call still goes out.
        OkHttpClient client = new OkHttpClient();
        try {
            // Connection failures are not retried, so a dropped connection reaches onFailure at
            // once.
            client = new OkHttpClient.Builder().retryOnConnectionFailure(false)
                    .sslSocketFactory(new TlsSocketFactory(), TrustManagers.getSystemTrustManager()).build();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Built anew per call. Retrofit tries converter factories in the order added, so
        // OptionalConverterFactory gets the first chance at the reply before Gson.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(AppUtils.getApiBaseUrl(context))
                .client(client)
                .addConverterFactory(new OptionalConverterFactory())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        retrofit.create(VerifyService.class).verify(request).enqueue(new Callback<VerifyEmailDataResponse>() {
            @Override
            public void onResponse(Call<VerifyEmailDataResponse> call, Response<VerifyEmailDataResponse> response) {
                // Progress is hidden first on every outcome, including the early return below.
                hideProgress();
                analyticsParams.clear();
                // Retrofit gives a null body for a non-2xx reply, which leads to the HTTP branch
                // below.
                VerifyEmailDataResponse body = response.body();
                if (body != null) {
                    // A body without a status posts no event at all, so bus listeners get neither
                    // success nor error.
                    if (body.getStatus() == null)
                        return;
                    // The status is compared ignoring case, so "SUCCESS" counts too; any other
                    // status, e.g. "failed", is treated as an API error.
                    if (body.getStatus().equalsIgnoreCase("success")) {
                        BusProvider.getBus().post(body);
                    } else {
                        BusProvider.getBus().post(createVerifyError(body.getErrorCode(), body.getErrorMessage()));
                        // Logged as API_ERROR, with the server's code turned into a cause text
                        // through the context that send stored.
                        analyticsParams.put("API", "Verify API");
                        analyticsParams.put("cause", ErrorMessages.getCause(CredentialApi.this.context, body.getErrorCode(), body.getErrorMessage()));
                        Analytics.logEvent(Analytics.API_ERROR, analyticsParams);
                    }
                } else {
                    // For example, a 500 reply posts code "500" with the HTTP reason phrase as the
                    // message, and that code is also logged as status-code under NETWORK_ERROR.
                    String code = String.valueOf(response.raw().code());
                    BusProvider.getBus().post(createVerifyError(code, response.message()));
                    analyticsParams.put("API", "Verify API");
                    analyticsParams.put("cause", ErrorMessages.getCause(CredentialApi.this.context, code, response.message()));
                    analyticsParams.put("status-code", code);
                    Analytics.logEvent(Analytics.NETWORK_ERROR, analyticsParams);
                }
            }

            @Override
            public void onFailure(Call<VerifyEmailDataResponse> call, Throwable throwable) {
                hideProgress();
                throwable.printStackTrace();
                // Transport failures, including a body the converters cannot parse, post the fixed
                // code ENO01; nothing is sent to Analytics on this path.
                BusProvider.getBus().post(createVerifyError("ENO01", throwable.getMessage()));
            }
        });
    }

    /**
     * Uses the stored view, which is null when the caller passed none.
     */
    private void hideProgress() {
        if (view != null) {
            view.hideProgress();
        }
    }

    @Produce
    private VerifyErrorEvent createVerifyError(String code, String message) {
        // The message may be null, e.g. when the failing throwable carried none.
        return new VerifyErrorEvent(code, message);
    }
}
