/*
 * Sends one directory search per call and reports the outcome on the shared event bus instead of
 * returning it. requestOrganisationList shows progress on the given AuthView and builds a Retrofit
 * adapter for the region's base URL. It wraps the search fields, together with locale, timezone
 * and timestamp, into an OrganisationSearchRequest and enqueues the POST. The callback hides
 * progress and posts a success or error event. The context, view and tracking map are fields the
 * callback reads, so a second call made before the first answers replaces the view and context the
 * first callback will use.
 */
package organisation;

import android.content.Context;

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
import app.organisation.OrganisationErrorEvent;
import app.organisation.OrganisationResponse;
import app.organisation.OrganisationResponseEvent;
import okhttp3.OkHttpClient;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Searches the organisation directory for the add-card flow. Each page of results is posted as
 * OrganisationResponseEvent (status "success") or OrganisationErrorEvent.
 */
public class OrganisationRequester {

    /**
     * Retrofit builds this interface; the relative path is joined to the base URL chosen for each
     * call.
     */
    interface SearchService {
        @POST("v02/search-organizations")
        Call<OrganisationResponse> searchOrganisations(@Body OrganisationSearchRequest request);
    }

    private Context context;
    private AuthView view;
    /**
     * Reused across responses and filled just before each Analytics.track call.
     */
    private final HashMap<String, Object> trackingParams = new HashMap<>();

    public void requestOrganisationList(Context context, String appId, String appVersion, String appType, String type,
                                        String mode, String country, String latitude, String longitude, String zip,
                                        String radius, String distanceUnit, String name, String defaultRadius,
                                        String offset, String userCountry, String phoneCountry, AuthView view,
                                        String region) {
        this.context = context;
        this.view = view;
        view.showProgress();
        view.clearErrors();
        // This default client is kept if building the TLS client below throws, so the request
        // still goes out, without the custom socket factory and timeouts.
        OkHttpClient client = new OkHttpClient();
        try {
            // Turns off automatic retry on connection failure and allows up to 100 seconds each to
            // connect and to read.
            client = new OkHttpClient.Builder().retryOnConnectionFailure(false).sslSocketFactory(new TlsSocketFactory(), TrustManagers.getSystemTrustManager())
                    .connectTimeout(100, TimeUnit.SECONDS)
                    .readTimeout(100, TimeUnit.SECONDS).build();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A null or empty region uses the default API base URL; any other region picks that
        // region's URL.
        String baseUrl = AppUtils.isEmptyOrNull(region)
                ? AppUtils.getApiBaseUrl(context)
                : AppUtils.getApiBaseUrlForRegion(context, region);
        Retrofit restAdapter = new Retrofit.Builder()
                .baseUrl(baseUrl).client(client)
                .addConverterFactory(new OptionalConverterFactory())
                .addConverterFactory(GsonConverterFactory.create()).build();
        DateFormatter formatter = new DateFormatter();
        OrganisationSearchRequest data = new OrganisationSearchRequest(appId, appVersion, appType, type, mode, country,
                latitude, longitude, zip, radius, distanceUnit, name, defaultRadius, offset, userCountry, phoneCountry,
                LocaleHelper.getLocale(context), formatter.getTimezone(), formatter.getTimestamp());

        Call<OrganisationResponse> call = restAdapter.create(SearchService.class).searchOrganisations(data);
        call.enqueue(new Callback<OrganisationResponse>() {
            @Override
            public void onResponse(Call<OrganisationResponse> call, Response<OrganisationResponse> response) {
                OrganisationRequester.this.view.hideProgress();
                OrganisationResponse body = response.body();
                if (body != null) {
                    // A body without a status posts no event; the progress indicator has already
                    // been hidden.
                    if (body.getStatus() == null)
                        return;
                    // The status is compared ignoring case, so "SUCCESS" also counts as success.
                    // Any other status is an API error carrying the body's own code and message.
                    if (body.getStatus().equalsIgnoreCase("success")) {
                        BusProvider.getBus().post(createSuccess(body));
                    } else {
                        BusProvider.getBus().post(createError(body.getErrorCode(), body.getErrorMessage()));
                        trackingParams.clear();
                        trackingParams.put("API", "Search Organisation API");
                        trackingParams.put("cause", ErrorMessages.getErrorMessage(OrganisationRequester.this.context, body.getErrorCode(), body.getErrorMessage()));
                        Analytics.track(Analytics.EVENT_API_ERROR, trackingParams);
                    }
                } else {
                    // With no body, the HTTP status becomes the error code. For example, a 500
                    // reply posts an error event with code "500" and the raw status message, and
                    // is tracked as an HTTP error.
                    String code = String.valueOf(response.raw().code());
                    BusProvider.getBus().post(createError(code, response.raw().message()));
                    trackingParams.put("API", "Search Organisation API");
                    trackingParams.put("cause", ErrorMessages.getErrorMessage(OrganisationRequester.this.context, code, response.message()));
                    trackingParams.put("status-code", code);
                    Analytics.track(Analytics.EVENT_HTTP_ERROR, trackingParams);
                }
            }

            @Override
            public void onFailure(Call<OrganisationResponse> call, Throwable t) {
                OrganisationRequester.this.view.hideProgress();
                // A network or conversion failure has no HTTP code, so a fixed code is posted with
                // the exception's message.
                BusProvider.getBus().post(createError("ENO01", t.getMessage()));
            }
        });
    }

    @Produce
    private OrganisationResponseEvent createSuccess(OrganisationResponse response) {
        return new OrganisationResponseEvent(response);
    }

    @Produce
    private OrganisationErrorEvent createError(String code, String message) {
        return new OrganisationErrorEvent(code, message);
    }
}
