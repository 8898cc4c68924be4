/*
 * Sends one paged invitation query per call. The view, if given, gets showProgress and clearErrors
 * first, and a Retrofit service is then built for the region. The asynchronous reply hides
 * progress and posts one event on the bus, except that a body without a status posts nothing. The
 * view is kept in a field so the callbacks can reach it.
 */
package app.cardinvitation;

import android.content.Context;

import com.squareup.otto.Produce;

import java.util.ArrayList;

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
 * Fetches the user's card invitations a page at a time from the API of the given region. The
 * outcome is posted on BusProvider's bus: CardInvitationResponseEvent for status "success",
 * CardInvitationErrorEvent otherwise. The view only gets progress calls.
 */
public class InvitationRequest {

    /**
     * Retrofit interface; the path is resolved against the base URL chosen in createService.
     */
    interface InvitationApi {
        @POST("v02/card-invitations")
        Call<CardInvitationsResponse> getCardInvitations(@Body CardInvitationsRequest request);
    }

    /**
     * Holds the last view passed in; a second call before the first reply replaces it, so both
     * replies then hide the newer view's progress.
     */
    private AuthView view;

    public InvitationRequest() {
    }

    /**
     * Asks for pageSize invitations from offset on, for every e-mail in emailIds.
     */
    public void getCardInvitations(Context context, String appId, String appVersion, String appType,
                                   String userToken, String deviceToken, int pageSize, int offset, String region,
                                   ArrayList<String> emailIds, AuthView view) {
        this.view = view;
        // A null view is allowed: no progress is shown, and only bus events report the result.
        if (view != null) {
            view.showProgress();
            view.clearErrors();
        }
        CardInvitationsRequest request = new CardInvitationsRequest(appId, appVersion, appType, userToken,
                deviceToken, pageSize, offset, emailIds, LocaleHelper.getLocale(context));

        createService(context, region).getCardInvitations(request).enqueue(new Callback<CardInvitationsResponse>() {
            @Override
            public void onResponse(Call<CardInvitationsResponse> call, Response<CardInvitationsResponse> response) {
                // Progress is hidden before any early return, so a body without a status still
                // ends the progress display.
                hideProgress();
                CardInvitationsResponse body = response.body();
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
                    // With no body, as for a non-2xx reply, the code is the HTTP status as text
                    // and the message is the reason phrase from Response.message().
                    BusProvider.getBus().post(createErrorEvent(String.valueOf(response.raw().code()), response.message()));
                }
            }

            @Override
            public void onFailure(Call<CardInvitationsResponse> call, Throwable throwable) {
                hideProgress();
                throwable.printStackTrace();
                // Connection, TLS and conversion failures reach here, and "ENO01" marks them for
                // subscribers.
                BusProvider.getBus().post(createErrorEvent("ENO01", throwable.getMessage()));
            }
        });
    }

    private InvitationApi createService(Context context, String region) {
        // The default client is the fallback when building the TLS-configured one throws.
        OkHttpClient client = new OkHttpClient();
        try {
            client = new OkHttpClient.Builder().retryOnConnectionFailure(false)
                    .sslSocketFactory(new TlsSocketFactory(), TrustManagers.getSystemTrustManager()).build();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // An empty or null region falls back to the default API base URL.
        String baseUrl = AppUtils.isEmptyOrNull(region)
                ? AppUtils.getApiBaseUrl(context)
                : AppUtils.getApiBaseUrlForRegion(context, region);
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(new OptionalConverterFactory())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(InvitationApi.class);
    }

    private void hideProgress() {
        if (view != null) {
            view.hideProgress();
        }
    }

    /**
     * Builds the event passed to post; the callback calls it directly.
     */
    @Produce
    private CardInvitationResponseEvent createResponseEvent(CardInvitationsResponse response) {
        return new CardInvitationResponseEvent(response);
    }

    @Produce
    private CardInvitationErrorEvent createErrorEvent(String code, String message) {
        return new CardInvitationErrorEvent(code, message);
    }
}
