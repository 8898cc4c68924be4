/*
 * requestToken shows progress on the view, builds an OkHttp client and a Retrofit adapter for the
 * region, sends a TokenRequest, and turns the reply into one bus event, or none when the status is
 * missing. The view and context are kept in fields because the callback reads them after the
 * method returns. A later requestToken on the same instance replaces them. Server and HTTP errors
 * are also tracked in Analytics through a map reused across calls.
 */
package app.token;

import android.content.Context;

import com.google.gson.Gson;
import com.squareup.otto.Produce;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import analytics.Analytics;
import app.auth.AuthView;
import app.auth.BusProvider;
import app.common.AppUtils;
import app.common.DateFormatter;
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

/**
 * Requests the api-token of a card template for the card screens. The reply is posted on the
 * shared bus: GetTokenResponseEvent on success, GetTokenErrorEvent otherwise.
 */
public class EventBusMarker {

    private AuthView view;
    private Context context;
    private final HashMap<String, Object> trackingParams = new HashMap<>();

    public void requestToken(Context context, String appId, String appVersion, String appType, String userToken,
                             String deviceToken, String instituteId, String cardTemplateId, AuthView view, String region) {
        this.view = view;
        this.context = context;
        // view must not be null: it is used here and in the callback without a check.
        view.showProgress();
        view.clearErrors();
        OkHttpClient client = new OkHttpClient();
        try {
            // The 100-second connect and read timeouts apply only if this builder succeeds; after
            // an exception, the default client with OkHttp's default timeouts is used.
            client = new OkHttpClient.Builder().retryOnConnectionFailure(false).sslSocketFactory(new TlsSocketFactory(), TrustManagers.getSystemTrustManager())
                    .connectTimeout(100, TimeUnit.SECONDS)
                    .readTimeout(100, TimeUnit.SECONDS).build();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A null or empty region goes to the default API base URL.
        Retrofit restAdapter = new Retrofit.Builder()
                .baseUrl(AppUtils.isEmptyOrNull(region) ? AppUtils.getApiBaseUrl(context) : AppUtils.getApiBaseUrlForRegion(context, region)).client(client)
                .addConverterFactory(new OptionalConverterFactory())
                .addConverterFactory(GsonConverterFactory.create(new Gson())).build();
        // Time zone and timestamp come from one formatter at build time and go into the request
        // together with the locale.
        DateFormatter formatter = new DateFormatter();
        TokenRequest data = new TokenRequest(appVersion, appType, userToken, deviceToken, instituteId, cardTemplateId,
                formatter.getTimezone(), LocaleHelper.getLocale(context), formatter.getTimestamp());

        Call<TokenResponse> call = restAdapter.create(TokenApi.class).getToken(data);
        call.enqueue(new Callback<TokenResponse>() {
            @Override
            public void onResponse(Call<TokenResponse> call, Response<TokenResponse> response) {
                // Progress is hidden before any check, so even a reply with no status stops the
                // progress display.
                EventBusMarker.this.view.hideProgress();
                TokenResponse body = response.body();
                if (body != null) {
                    // A reply with no status returns here, and no event is posted.
                    if (body.getStatus() == null)
                        return;
                    if (body.getStatus().equalsIgnoreCase("success")) {
                        BusProvider.getBus().post(createSuccess(body));
                    } else {
                        BusProvider.getBus().post(createError(body.getErrorCode(), body.getErrorMessage()));
                        // The map is cleared first, so a status-code left by an earlier HTTP error
                        // is not sent with this API error.
                        trackingParams.clear();
                        trackingParams.put("API", "Get Token API");
                        trackingParams.put("cause", ErrorMessages.getErrorMessage(EventBusMarker.this.context, body.getErrorCode(), body.getErrorMessage()));
                        Analytics.track(Analytics.EVENT_API_ERROR, trackingParams);
                    }
                } else {
                    // No body: the HTTP code, for example "401", becomes the error code and the
                    // raw reason phrase becomes the message.
                    BusProvider.getBus().post(createError(String.valueOf(response.raw().code()), response.raw().message()));
                    // The map is not cleared here, but all three keys it can hold are overwritten
                    // below.
                    trackingParams.put("API", "Get Token API");
                    trackingParams.put("cause", ErrorMessages.getErrorMessage(EventBusMarker.this.context, String.valueOf(response.raw().code()), response.message()));
                    trackingParams.put("status-code", String.valueOf(response.raw().code()));
                    Analytics.track(Analytics.EVENT_HTTP_ERROR, trackingParams);
                }
            }

            @Override
            public void onFailure(Call<TokenResponse> call, Throwable t) {
                // Transport failure posts "ENO01" with the exception message, which may be null,
                // and tracks nothing in Analytics.
                EventBusMarker.this.view.hideProgress();
                BusProvider.getBus().post(createError("ENO01", t.getMessage()));
            }
        });
    }

    @Produce
    private GetTokenResponseEvent createSuccess(TokenResponse response) {
        return new GetTokenResponseEvent(response);
    }

    @Produce
    private GetTokenErrorEvent createError(String code, String message) {
        return new GetTokenErrorEvent(code, message);
    }
}
