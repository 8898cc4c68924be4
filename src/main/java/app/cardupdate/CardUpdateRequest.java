/*
 * Sends one card-invitation action to the server without blocking and reports the outcome on the
 * shared bus. updateCardInvitation shows progress on the optional view, builds the request body,
 * and enqueues the call on a service made fresh for each call. The Retrofit callback hides
 * progress, then turns the reply into exactly one event. The view field is shared between the call
 * and its callback.
 */
package app.cardupdate;

import android.content.Context;

import com.squareup.otto.Produce;

import app.auth.AuthView;
import app.auth.BusProvider;
import app.common.AppUtils;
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
 * Sends an action on a card invitation ("view", "archive") to the API of the given region. The
 * outcome is posted on BusProvider's bus: CardUpdateResponseEvent for status "success",
 * CardUpdateErrorEvent otherwise. The view only gets progress calls.
 */
public class CardUpdateRequest {

    interface CardUpdateApi {
        @POST("v02/update-card-invitation")
        Call<CardUpdateResponse> updateCardInvitation(@Body CardUpdateRequestBody request);
    }

    /**
     * Read again when the callback runs, so progress is hidden on the view passed by the latest
     * call on this instance.
     */
    private AuthView view;

    public CardUpdateRequest() {
    }

    public void updateCardInvitation(Context context, String appId, String appVersion, String appType,
                                     String userToken, String deviceToken, String invitationId, String action,
                                     AuthView view, String region) {
        // Stored before the call is enqueued so that hideProgress can reach the view from either
        // callback.
        this.view = view;
        if (view != null) {
            view.showProgress();
            view.clearErrors();
        }
        // The language sent is the app's locale from LocaleHelper, not a value from the caller.
        CardUpdateRequestBody request = new CardUpdateRequestBody(appId, appVersion, appType, userToken, deviceToken,
                invitationId, action, LocaleHelper.getLocale(context));

        // A new client and Retrofit service are built for every call; the callback runs after the
        // reply arrives.
        createService(context, region).updateCardInvitation(request).enqueue(new Callback<CardUpdateResponse>() {
            @Override
            public void onResponse(Call<CardUpdateResponse> call, Response<CardUpdateResponse> response) {
                hideProgress();
                CardUpdateResponse body = response.body();
                // Retrofit gives no body for non-2xx replies, so those fall to the else branch.
                if (body != null) {
                    // A body without a status posts an error.
                    if (body.getStatus() == null) {
                        BusProvider.getBus().post(createErrorEvent(body.getErrorCode(), body.getErrorMessage()));
                        return;
                    }
                    // Matching ignores case, so "SUCCESS" or "Success" also counts as success.
                    if (body.getStatus().equalsIgnoreCase("success")) {
                        BusProvider.getBus().post(createResponseEvent(body));
                    } else {
                        BusProvider.getBus().post(createErrorEvent(body.getErrorCode(), body.getErrorMessage()));
                    }
                } else {
                    // The HTTP status becomes the error code, so a 404 reply posts code "404" with
                    // the reason phrase as its message.
                    BusProvider.getBus().post(createErrorEvent(String.valueOf(response.raw().code()), response.message()));
                }
            }

            @Override
            public void onFailure(Call<CardUpdateResponse> call, Throwable throwable) {
                hideProgress();
                throwable.printStackTrace();
                // Network or conversion failures post a fixed code with the exception's message.
                BusProvider.getBus().post(createErrorEvent("ENO01", throwable.getMessage()));
            }
        });
    }

    private CardUpdateApi createService(Context context, String region) {
        // Kept as the client if building the TLS client below throws.
        OkHttpClient client = new OkHttpClient();
        try {
            // Automatic retry on connection failure is turned off, and sockets come from
            // TlsSocketFactory with the system trust manager.
            client = new OkHttpClient.Builder().retryOnConnectionFailure(false)
                    .sslSocketFactory(new TlsSocketFactory(), TrustManagers.getSystemTrustManager()).build();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A null or empty region uses the default API base URL.
        String baseUrl = AppUtils.isEmptyOrNull(region)
                ? AppUtils.getApiBaseUrl(context)
                : AppUtils.getApiBaseUrlForRegion(context, region);
        // OptionalConverterFactory is added before Gson, so it is tried first for each type.
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(new OptionalConverterFactory())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(CardUpdateApi.class);
    }

    private void hideProgress() {
        if (view != null) {
            view.hideProgress();
        }
    }

    /**
     * Called directly by the callback to build each posted event.
     */
    @Produce
    private CardUpdateResponseEvent createResponseEvent(CardUpdateResponse response) {
        return new CardUpdateResponseEvent(response);
    }

    @Produce
    private CardUpdateErrorEvent createErrorEvent(String code, String message) {
        return new CardUpdateErrorEvent(code, message);
    }
}
