/*
 * Sends three kinds of registration requests: the region list, a region registration with email
 * ids, and a device registration. Each method stores the caller's view and context in fields,
 * shows progress, builds a TLS OkHttp client and a Retrofit instance against the same base URL,
 * fills its own request builder and enqueues the call. Each callback hides progress, then posts a
 * success or error event on the shared bus; private factory methods build those events. The
 * callbacks read the view field when they run, so they act on whichever view the latest call
 * stored, not necessarily the one their own call was given.
 */
package app.registration;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.squareup.otto.Produce;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

import app.auth.AppUrls;
import app.auth.AuthView;
import app.auth.BusProvider;
import app.common.ErrorMessages;
import app.common.LocaleHelper;
import app.common.OptionalConverterFactory;
import app.common.TrustManagers;

import app.model.RegionMetaDataRequest;
import app.model.RegionRegistrationRequest;
import app.model.RegionRegistrationsResponse;
import app.model.RegionsResponse;
import app.model.RegistrationRequest;
import app.model.RegistrationResponseBody;


import kotlin.text.StringsKt;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import analytics.Analytics;
import prefs.SharedPreferenceData;
import app.common.TlsSocketFactory;
import app.common.AppUtils;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * This Class is used to retrieve data from server
 *
 */

public final class RegistrationRequester implements AppUrls {
    /**
     * Read by the callbacks, not captured, so a later call that replaces it changes which view an
     * earlier request hides progress on.
     */
    private AuthView view;
    /**
     * Filled only when the region-list call returns no body, then passed to Analytics.track; its
     * three keys are overwritten on each such error.
     */
    private final HashMap<String, Object> analyticsParams = new HashMap<>();
    private final HashMap<String, Object> extraParams = new HashMap<>();
    private Context context;
    /**
     * Set only by startRegistration, by casting the context it receives.
     */
    private Activity activity;

    public RegistrationRequester() {
    }

    /**
     * Requests the region list. A "success" status posts RegionsSuccessEvent. A "failure" status, a
     * transport failure or a missing body posts RegionsErrorEvent. view must be non-null here,
     * unlike in the other two methods.
     */
    public final void startRegistration(Context mContext, String serviceId, String clientId, String userId,
                           String countryCode, String mobile, String deviceToken, AuthView loginFragment) {
        this.view = loginFragment;
        this.context = mContext;
        // Progress is shown before the client is built; both callbacks of this call hide it again.
        view.showProgress();
        view.clearErrors();

        // The cast throws ClassCastException when the context is not an Activity, such as an
        // application context, and this happens before any request is sent.
        activity = (Activity) context;
        // Kept as a plain client if the TLS builder below throws.
        OkHttpClient client = new OkHttpClient();
        RegionMetaDataRequest request;


        try {
            client = new OkHttpClient.Builder()
                    .retryOnConnectionFailure(false)
                    .sslSocketFactory(new TlsSocketFactory(), TrustManagers.getSystemTrustManager())
                    .build();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Carries the locale and the caller's identifiers; no region or email ids go into this
        // request.
        request = new RegionMetaDataRequest.Builder()
                .context(mContext)
                .sharedPreferenceData(new SharedPreferenceData())
                .language(LocaleHelper.getLocale(mContext))
                .language(LocaleHelper.getLocale(mContext))
                .clientId(clientId)
                .userId(userId)
                .countryCode(countryCode)
                .mobile(mobile)
                .deviceToken(deviceToken)
                .defaults()
                .ready()
                .build();
        // Built inline with the same base URL and converter order as the other two methods.
        Call<RegionsResponse> call = new Retrofit.Builder()
                .baseUrl(AppUtils.serverUrl("https://api-global.example/api/"))
                .client(client)
                .addConverterFactory(new OptionalConverterFactory())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(RegistrationApi.class)
                .regionMetaData(request);
        assert call != null;
        call.enqueue(new Callback<RegionsResponse>() {

            @Override
            public void onFailure(Call<RegionsResponse> call, Throwable t) {
                view.hideProgress();
                if (t != null) {
                    t.printStackTrace();
                }
                // Unlike the other callbacks, this one checks the throwable for null before
                // reading its message; either way a transport failure posts code ENO01.
                BusProvider.getBus().post(createRegionsError("ENO01", t != null && t.getMessage() != null ? t.getMessage() : ""));
            }

            @Override
            public void onResponse(Call<RegionsResponse> call, Response<RegionsResponse> response) {
                view.hideProgress();
                assert response != null;
                if (response.body() != null) {
                    assert response.body() != null;
                    // A null status, or any status other than success or failure, posts no event.
                    if (response.body().getStatus() != null) {
                        if (StringsKt.equals(response.body().getStatus(), "success", true)) {
                            BusProvider.getBus().post(createRegionsResult(response.body()));
                        } else if (StringsKt.equals(response.body().getStatus(), "failure", true)) {
                            // A failure status always posts this fixed code and text, whatever
                            // else the server sent.
                            BusProvider.getBus().post(createRegionsError("ENO01", "No Internet Connection!"));
                        }
                    }
                } else {
                    // Without a body the code is the HTTP status as text, so a 500 posts code
                    // "500" with the HTTP message as reason.
                    BusProvider.getBus().post(createRegionsError(String.valueOf(response.raw().code()), response.message()));
                    analyticsParams.put("API", "region api");
                    // The analytics cause is looked up through ErrorMessages from the context, the
                    // status code text and the HTTP message.
                    analyticsParams.put("cause", ErrorMessages.getJsonErrorMsgFromAsset(context, String.valueOf(response.raw().code()), response.message()));
                    analyticsParams.put("status-code", String.valueOf((response.raw().code())));
                    Analytics.track(Analytics.REGION_API_ERROR, analyticsParams);
                }
            }
        });
    }

    /**
     * Same flow as the email region request, but success posts RegionRegistrationsResponseEvent, a
     * non-success status posts RegionRegistrationErrorEvent and an empty body posts a generic
     * ErrorEvent.
     */
    public final void registerRegion(Context context, String serviceId, String clientId, String userId,
                        String countryCode, String mobile, String deviceToken, @NonNull String region, @NonNull ArrayList<String> emailIdJson, AuthView loginFragment) {

        this.view = loginFragment;
        this.context = context;

        // Here the view may be null; every use of it in this method and its callbacks is guarded.
        if (view != null)
            view.showProgress();
        if (view != null)
            view.clearErrors();

        OkHttpClient client = new OkHttpClient();
        RegionRegistrationRequest request;
        try {
            client = new OkHttpClient.Builder()
                    .retryOnConnectionFailure(false)
                    .sslSocketFactory(new TlsSocketFactory(), TrustManagers.getSystemTrustManager())
                    .build();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Built from the region, the email ids and the caller's identifiers, then finished with
        // defaults() and ready() before build().
        request = new RegionRegistrationRequest.Builder()
                .context(context)
                .sharedPreferenceData(new SharedPreferenceData())
                .region(region)
                .emailIds(emailIdJson)
                .clientId(clientId)
                .userId(userId)
                .countryCode(countryCode)
                .mobile(mobile)
                .deviceToken(deviceToken)
                .defaults()
                .ready()
                .build();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(AppUtils.serverUrl("https://api-global.example/api/"))
                .client(client)
                .addConverterFactory(new OptionalConverterFactory())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        Call<RegionRegistrationsResponse> call = retrofit.create(RegistrationApi.class).registerRegion(request);
        assert call != null;
        call.enqueue(new Callback<RegionRegistrationsResponse>() {

            @Override
            public void onFailure(@NonNull Call<RegionRegistrationsResponse> call, @NonNull Throwable error) {
                if (view != null) {
                    view.hideProgress();
                }
                error.printStackTrace();
                // A transport failure posts code ENO01 with the exception message, or "" when
                // there is none.
                BusProvider.getBus().post(createRegionError("ENO01", error.getMessage() != null ? error.getMessage() : ""));
            }

            @Override
            public void onResponse(@NonNull Call<RegionRegistrationsResponse> call, @NonNull Response<RegionRegistrationsResponse> response) {
                if (view != null) {
                    view.hideProgress();
                }
                if (response.body() != null) {
                    // A body without a status posts nothing, though progress has already been
                    // hidden.
                    if (response.body().getStatus() == null) {
                        return;
                    }
                    if ((!StringsKt.equals(response.body().getStatus(), "success", true))) {
                        // A missing error code falls back to the HTTP status code, and a missing
                        // message to an empty reason, so an error event is still posted.
                        try {
                            RegionRegistrationsResponse body = response.body();
                            // For a body with status "error", no error code and HTTP 200, this
                            // posts code "200" with reason "".
                            BusProvider.getBus().post(createRegionError(body.getErrorCode() != null ? body.getErrorCode() : String.valueOf(response.raw().code()), body.getErrorMessage() != null ? body.getErrorMessage() : ""));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        BusProvider.getBus().post(createResult(response.body()));
                    }
                } else {
                    // An empty body posts ErrorEvent rather than RegionRegistrationErrorEvent, so
                    // a subscriber must listen for ErrorEvent to see this case.
                    BusProvider.getBus().post(createError(response.raw().message(), ""));
                }
            }
        });
    }

    /**
     * Registers the device with the server and posts the result or the error on the bus.
     *
     * @param context         registration context
     * @param serviceId       service id
     * @param countryCode     country code
     * @param clientId        client id
     * @param userId          user id
     * @param mobile          mobile number
     * @param deviceToken     device token assigned to the device
     * @param email           email address
     * @param mDeviceModel    model name of the mobile device
     * @param registerEmailFr view that shows the progress
     */
    public final void registerDevice(Context context, String serviceId, String countryCode, String clientId, String userId, String mobile, String deviceToken, String email, @NonNull String mDeviceModel, AuthView registerEmailFr) {

        this.view = registerEmailFr;
        this.context = context;

        // The view may be null here too; each use is guarded.
        if (view != null)
            view.showProgress();
        if (view != null)
            view.clearErrors();

        OkHttpClient client = new OkHttpClient();
        RegistrationRequest request;
        try {
            client = new OkHttpClient.Builder()
                    .retryOnConnectionFailure(false)
                    .sslSocketFactory(new TlsSocketFactory(), TrustManagers.getSystemTrustManager())
                    .build();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Carries the locale, service id, client id and user id, then defaults() and ready() run
        // before build().
        request = new RegistrationRequest.Builder()
                .context(context)
                .sharedPreferenceData(new SharedPreferenceData())
                .language(LocaleHelper.getLocale(context))
                .serviceId(serviceId)
                .clientId(clientId)
                .userId(userId)
                .defaults()
                .ready()
                .build();


        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(AppUtils.serverUrl("https://api-global.example/api/"))
                .client(client)
                .addConverterFactory(new OptionalConverterFactory())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        Call<RegistrationResponseBody> call = retrofit.create(RegistrationApi.class).registerDevice(request);
        assert call != null;
        call.enqueue(new Callback<RegistrationResponseBody>() {
            @Override
            public void onFailure(@NonNull Call<RegistrationResponseBody> call, @NonNull Throwable error) {
                if (view != null) {
                    view.hideProgress();
                }
                error.printStackTrace();
                // A transport failure posts a RegistrationError with code ENO01 and the exception
                // message or "".
                BusProvider.getBus().post(createRegistrationError("ENO01", error.getMessage() != null ? error.getMessage() : ""));
            }

            @Override
            public void onResponse(@NonNull Call<RegistrationResponseBody> call, @NonNull Response<RegistrationResponseBody> response) {
                if (view != null) {
                    view.hideProgress();
                }
                if (response.body() != null) {
                    if (response.body().getStatus() == null) {
                        return;
                    }
                    if ((!StringsKt.equals(response.body().getStatus(), "success", true))) {
                        // A missing error code falls back to the HTTP status code, and a missing
                        // message to an empty reason, so an error event is still posted.
                        try {
                            RegistrationResponseBody body = response.body();
                            // Falls back to the HTTP status code when the body has no error code,
                            // and to "" when it has no message.
                            BusProvider.getBus().post(createRegistrationError(body.getErrorCode() != null ? body.getErrorCode() : String.valueOf(response.raw().code()), body.getErrorMessage() != null ? body.getErrorMessage() : ""));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Success posts a RegistrationResponse wrapping the parsed body.
                        BusProvider.getBus().post(createRegistrationResponse(response.body()));
                    }
                } else {
                    // As in registerRegion, an empty body posts a generic ErrorEvent keyed by the
                    // HTTP reason phrase.
                    BusProvider.getBus().post(createError(response.raw().message(), ""));
                }
            }
        });

    }

    /**
     * Shared by registerRegion and registerDevice for the empty-body case; a null reason throws
     * NullPointerException.
     */
    @Produce
    private ErrorEvent createError(@NonNull String code, @Nullable String reason) {
        Objects.requireNonNull(reason);
        return new ErrorEvent(code, reason);
    }

    @Produce
    private RegionRegistrationErrorEvent createRegionError(@NonNull String code, @Nullable String reason) {
        Objects.requireNonNull(reason);
        return new RegionRegistrationErrorEvent(code, reason);
    }

    @Produce
    private RegionRegistrationsResponseEvent createResult(@NonNull RegionRegistrationsResponse regionRegistrationsResponse) {
        Objects.requireNonNull(regionRegistrationsResponse);
        return new RegionRegistrationsResponseEvent(regionRegistrationsResponse);
    }

    @Produce
    private RegistrationError createRegistrationError(@NonNull String code, @Nullable String reason) {
        Objects.requireNonNull(reason);
        return new RegistrationError(code, reason);
    }

    @Produce
    private RegistrationResponse createRegistrationResponse(@NonNull RegistrationResponseBody registrationResponseBody) {
        Objects.requireNonNull(registrationResponseBody);
        return new RegistrationResponse(registrationResponseBody);
    }

    @Produce
    private RegionsSuccessEvent createRegionsResult(@NonNull RegionsResponse regionsResponse) {
        Objects.requireNonNull(regionsResponse);
        return new RegionsSuccessEvent(regionsResponse);
    }

    /**
     * Same null rule as createError; the result is the region-list error type the screens wait for.
     */
    @Produce
    private RegionsErrorEvent createRegionsError(@NonNull String code, @Nullable String reason) {
        Objects.requireNonNull(reason);
        return new RegionsErrorEvent(code, reason);
    }

}
