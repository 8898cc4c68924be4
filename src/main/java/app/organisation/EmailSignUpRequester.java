/*
 * Builds an OrganisationLookupRequest, sends it through a Retrofit service made for each call, and
 * turns the reply into bus events. requestSignUp, sendSignUp and requestInvite each store the
 * context and view in fields, show progress, then enqueue. The shared callback hides progress and
 * posts one event, or none when the status is missing. The callback reads the stored context
 * later, so if a second request starts on the same instance before the first returns, both
 * callbacks use the newest context and view. Server and HTTP errors are also logged to Analytics
 * through one reused parameter map.
 */
package app.organisation;

import android.content.Context;

import com.squareup.otto.Produce;

import java.util.HashMap;

import analytics.Analytics;
import app.auth.AuthPresenter;
import app.auth.AuthView;
import app.auth.BusProvider;
import app.common.AppUtils;
import app.common.ErrorMessages;
import app.common.LocaleHelper;
import app.common.OptionalConverterFactory;
import app.common.TlsSocketFactory;
import app.common.TrustManagers;
import app.model.RegistrationData;
import okhttp3.OkHttpClient;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Organisation lookups before login: the organisations that match the domain of an e-mail
 * address (sign-up and e-mail login), and the organisation an invitation link names. Results are
 * posted as OrganisationResponseEvent / OrganisationErrorEvent. The token and e-mail logins of an
 * invitation go through AuthPresenter and report its events.
 */
public class EmailSignUpRequester {

    /**
     * Both endpoints take the same body type and reply with OrganisationResponse; the bodies
     * differ only in which of their fields are set.
     */
    interface OrganisationService {
        @POST("v02/organizations")
        Call<OrganisationResponse> findByEmail(@Body OrganisationLookupRequest request);

        @POST("v02/organization-invite")
        Call<OrganisationResponse> findByInvite(@Body OrganisationLookupRequest request);
    }

    /**
     * Set by each request method before enqueueing. The callback reads the context to work out
     * error causes, and showProgress and hideProgress act on the view.
     */
    private Context context;
    private AuthView view;
    /**
     * One map reused across calls on this instance, so keys from an earlier error stay unless they
     * are overwritten or removed. That is why status-code is removed before an API error is
     * logged.
     */
    private final HashMap<String, Object> analyticsParams = new HashMap<>();

    public EmailSignUpRequester() {
    }

    /**
     * Looks up the organisations of the e-mail domain in data: pageSize results from offset.
     */
    public void requestSignUp(Context context, String appName, String appType, String appId, String appVersion,
                              String deviceModel, RegistrationData data, String pageSize, String offset,
                              String deviceMake, AuthView view, String region) {
        // The language comes from the context's locale. byEmail fills the e-mail, paging and
        // device fields and returns the same object.
        OrganisationLookupRequest request = new OrganisationLookupRequest(appId, appType, appVersion,
                LocaleHelper.getLocale(context))
                .byEmail(data, pageSize, offset, deviceModel, deviceMake);
        // The fields are set before showProgress because showProgress reads view.
        this.context = context;
        this.view = view;
        showProgress();
        // region picks the base URL inside createService; the label names this call in the
        // analytics parameters.
        enqueue(createService(context, region).findByEmail(request), "Organisation By Email API");
    }

    /** Same lookup as requestSignUp (the e-mail login of RegionLoginFragment). */
    public void sendSignUp(Context context, String appName, String appType, String appId, String appVersion,
                           String deviceModel, RegistrationData data, String pageSize, String offset,
                           String deviceMake, AuthView view, String region) {
        // Delegates with identical arguments, so both entry points send the same body and post the
        // same events.
        requestSignUp(context, appName, appType, appId, appVersion, deviceModel, data, pageSize, offset, deviceMake,
                view, region);
    }

    /**
     * Looks up the organisation and card template of an invitation link (its token, iid and ctid).
     */
    public void requestInvite(Context context, String appId, String appVersion, String appType, String token,
                              String installId, String iid, String ctid, AuthView view, String region) {
        // byInvite sets the token, installation id, iid as institute id and ctid as card template
        // id; the e-mail and paging fields stay unset.
        OrganisationLookupRequest request = new OrganisationLookupRequest(appId, appType, appVersion,
                LocaleHelper.getLocale(context))
                .byInvite(token, installId, iid, ctid);
        this.context = context;
        this.view = view;
        showProgress();
        enqueue(createService(context, region).findByInvite(request), "Organisation Invite API");
    }

    /**
     * Registers or logs in with an invitation token (auto-register with source, e.g.
     * "card-invite"); the result is AuthPresenter's RegisterSuccessEvent / AutoRegistrationErrorEvent.
     */
    public void loginWithToken(Context context, String appId, String appVersion, String appType, String authToken,
                               String token, String deviceId, String deviceMake, String deviceModel,
                               String deviceType, AuthView view, String region, String source) {
        // A new AuthPresenter is made for each call. This method neither stores the context or
        // view nor shows progress itself.
        new AuthPresenter().registerUser(context, appId, appVersion, appType, authToken, token, deviceId, deviceMake,
                deviceModel, deviceType, view, region, source);
    }

    /**
     * Checks the e-mail of an invitation (check-user); the result is AuthPresenter's
     * CheckSuccessEvent / CheckUserErrorEvent.
     */
    public void loginEmail(Context context, String appId, String appVersion, String appType, String email,
                           String identifierType, String deviceId, AuthView view, String region) {
        // Same pattern as loginWithToken: a fresh AuthPresenter does the work, and no field of
        // this requester changes.
        new AuthPresenter().checkUser(context, appId, appVersion, appType, email, identifierType, deviceId, view, region);
    }

    private void enqueue(Call<OrganisationResponse> call, String apiName) {
        call.enqueue(new Callback<OrganisationResponse>() {
            @Override
            public void onResponse(Call<OrganisationResponse> call, Response<OrganisationResponse> response) {
                // Progress is hidden first, for every outcome, including the early return below.
                hideProgress();
                OrganisationResponse body = response.body();
                if (body != null) {
                    // A body without a status posts no event, so subscribers get no result for
                    // this request.
                    if (body.getStatus() == null)
                        return;
                    // The comparison ignores case, so "SUCCESS" or "Success" also count as
                    // success.
                    if (body.getStatus().equalsIgnoreCase("success")) {
                        BusProvider.getBus().post(createResponseEvent(body));
                    } else {
                        BusProvider.getBus().post(createErrorEvent(body.getErrorCode(), body.getErrorMessage()));
                        // Removes any status code left by an earlier HTTP error, because a
                        // server-side error carries none.
                        analyticsParams.remove("status-code");
                        analyticsParams.put("API", apiName);
                        analyticsParams.put("cause", ErrorMessages.getCause(context, body.getErrorCode(), body.getErrorMessage()));
                        Analytics.logEvent(Analytics.API_ERROR, analyticsParams);
                    }
                } else {
                    // No parsable body, for example on HTTP 500: the code becomes the error code
                    // "500", and response.message() is the reason.
                    String code = String.valueOf(response.raw().code());
                    BusProvider.getBus().post(createErrorEvent(code, response.message()));
                    analyticsParams.put("API", apiName);
                    analyticsParams.put("cause", ErrorMessages.getCause(context, code, response.message()));
                    analyticsParams.put("status-code", code);
                    Analytics.logEvent(Analytics.NETWORK_ERROR, analyticsParams);
                }
            }

            @Override
            public void onFailure(Call<OrganisationResponse> call, Throwable throwable) {
                // Transport failure with no reply at all: the event carries "ENO01" and the
                // exception text, which may be null, and nothing is logged to Analytics.
                hideProgress();
                throwable.printStackTrace();
                BusProvider.getBus().post(createErrorEvent("ENO01", throwable.getMessage()));
            }
        });
    }

    /**
     * If building the TLS client throws, the plain default client made here is kept and the
     * request still goes out.
     */
    private OrganisationService createService(Context context, String region) {
        OkHttpClient client = new OkHttpClient();
        try {
            client = new OkHttpClient.Builder().retryOnConnectionFailure(false)
                    .sslSocketFactory(new TlsSocketFactory(), TrustManagers.getSystemTrustManager()).build();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A null or empty region uses the app's default API base URL; otherwise the base URL for
        // that region is used.
        String baseUrl = AppUtils.isEmptyOrNull(region)
                ? AppUtils.getApiBaseUrl(context)
                : AppUtils.getApiBaseUrlForRegion(context, region);
        // OptionalConverterFactory is added before Gson, so Retrofit asks it first for each type,
        // and Gson handles whatever it declines.
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(new OptionalConverterFactory())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(OrganisationService.class);
    }

    /**
     * A null view is allowed; the lookup then runs without progress or error clearing.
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

    @Produce
    private OrganisationResponseEvent createResponseEvent(OrganisationResponse response) {
        return new OrganisationResponseEvent(response);
    }

    @Produce
    private OrganisationErrorEvent createErrorEvent(String code, String message) {
        return new OrganisationErrorEvent(code, message);
    }
}
