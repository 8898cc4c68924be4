/*
 * Builds a request body from the app and user tokens and sends it by POST to the card-info
 * endpoint at the chosen region's base URL, then turns the reply into a bus event. fetchCardInfo
 * shows progress on the optional view, creates a fresh Retrofit service for each call and enqueues
 * the request. Both callbacks hide the progress first and then post exactly one event. A body
 * whose status is "success" becomes a server event, and every other outcome (missing status,
 * another status, no body, transport failure) becomes an error event with a code and a message.
 */
package cardinfo;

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
 * Reads one card's details (fields, barcode, security questions) from the API of the given region,
 * for editing the card or for the widget. The outcome is posted on BusProvider's bus:
 * CardInfoServerEvent for status "success", CardInfoErrorEvent otherwise. The view only gets
 * progress calls.
 */
public class CardInfoRequest {

    interface CardInfoApi {
        @POST("v02/card-info")
        Call<CardInfoResponse> fetchCardInfo(@Body CardInfoRequestBody request);
    }

    /**
     * Replaced on each call and read later by the callbacks, so if calls overlap on one instance,
     * the callbacks act on the latest call's view.
     */
    private AuthView view;

    public CardInfoRequest() {
    }

    public void fetchCardInfo(Context context, String appId, String appVersion, String appType, String apiToken,
                              String cardId, String userToken, String deviceToken, AuthView view, String region) {
        this.view = view;
        if (view != null) {
            view.showProgress();
            view.clearErrors();
        }
        CardInfoRequestBody request = new CardInfoRequestBody(appId, appVersion, appType, apiToken, cardId, userToken,
                deviceToken, LocaleHelper.getLocale(context));

        // Retrofit runs the request off the calling thread and later delivers onResponse or
        // onFailure, on the main thread on Android.
        createService(context, region).fetchCardInfo(request).enqueue(new Callback<CardInfoResponse>() {
            @Override
            public void onResponse(Call<CardInfoResponse> call, Response<CardInfoResponse> response) {
                hideProgress();
                CardInfoResponse body = response.body();
                // Retrofit leaves the body null for non-2xx replies, so those fall through to the
                // HTTP code branch below.
                if (body != null) {
                    // A body without a status posts an error event.
                    if (body.getStatus() == null) {
                        BusProvider.getBus().post(createErrorEvent(body.getErrorCode(), body.getErrorMessage()));
                        return;
                    }
                    // Case does not matter, so "SUCCESS" also counts as success.
                    if (body.getStatus().equalsIgnoreCase("success")) {
                        BusProvider.getBus().post(createResponseEvent(body));
                    } else {
                        BusProvider.getBus().post(createErrorEvent(body.getErrorCode(), body.getErrorMessage()));
                    }
                } else {
                    // For example, a 500 reply posts the code "500" with the HTTP reason phrase as
                    // the message.
                    BusProvider.getBus().post(createErrorEvent(String.valueOf(response.raw().code()), response.message()));
                }
            }

            @Override
            public void onFailure(Call<CardInfoResponse> call, Throwable throwable) {
                hideProgress();
                throwable.printStackTrace();
                // Reached on connection or TLS errors and on replies the converters could not
                // parse; the throwable's message, which may be null, becomes the event message.
                BusProvider.getBus().post(createErrorEvent("ENO01", throwable.getMessage()));
            }
        });
    }

    private CardInfoApi createService(Context context, String region) {
        OkHttpClient client = new OkHttpClient();
        try {
            // The request is tried once, with no silent retry after a connection failure; if
            // building the TLS client throws, the default client created above is used instead.
            client = new OkHttpClient.Builder().retryOnConnectionFailure(false)
                    .sslSocketFactory(new TlsSocketFactory(), TrustManagers.getSystemTrustManager()).build();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // An empty or null region picks the app's default API base URL.
        String baseUrl = AppUtils.isEmptyOrNull(region)
                ? AppUtils.getApiBaseUrl(context)
                : AppUtils.getApiBaseUrlForRegion(context, region);
        // Retrofit asks converter factories in the order they were added, so
        // OptionalConverterFactory gets the first chance at each type and Gson handles the rest.
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(new OptionalConverterFactory())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(CardInfoApi.class);
    }

    private void hideProgress() {
        if (view != null) {
            view.hideProgress();
        }
    }

    @Produce
    private CardInfoServerEvent createResponseEvent(CardInfoResponse response) {
        return new CardInfoServerEvent(response);
    }

    @Produce
    private CardInfoErrorEvent createErrorEvent(String code, String message) {
        return new CardInfoErrorEvent(code, message);
    }
}
