/*
 * Sends one email-region registration request to the server and reports the outcome as an event on
 * the shared bus. registerRegion builds an OkHttp client with a TLS socket factory, wraps it in
 * Retrofit with the optional converter ahead of Gson, fills an EmailRegionRequest from its
 * arguments and the app locale, then enqueues the call. The callback turns a transport failure, a
 * non-success status or an empty body into a RegionMetaDataErrorEvent, and a success status into
 * an EmailRegionsResponseEvent. The method returns nothing, so a caller learns the result only by
 * subscribing to the bus.
 */
package app.registration;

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
import app.common.LocaleHelper;
import app.common.OptionalConverterFactory;
import app.common.TrustManagers;

import app.model.EmailRegionRequest;
import app.model.EmailRegistrationResponse;


import kotlin.text.StringsKt;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import prefs.SharedPreferenceData;
import app.common.TlsSocketFactory;
import app.common.AppUtils;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * This Class is used to retrieve data from server for Multiple email registrations
 *
 */

public final class EmailRegistrationRequester implements AppUrls {
    /**
     * Replaced on every registerRegion call, as is mContext.
     */
    private AuthView view;
    private final HashMap<String, Object> analyticsParams = new HashMap<>();
    private final HashMap<String, Object> extraParams = new HashMap<>();
    private Context mContext;

    public EmailRegistrationRequester() {
    }

    /**
     * Find Region api details from the server for Email registrations
     *
     * @param context         registration context
     * @param serviceId       service id
     * @param clientId        client id
     * @param userId          user id
     * @param countryCode     country code
     * @param mobile          mobile number
     * @param deviceToken     device Token assigned to the device
     * @param region          region sent with the request
     * @param emailIdJson     email ids sent with the request
     * @param loginFragment   view of the caller
     */
    public final void registerRegion(Context context, String serviceId, String clientId, String userId,
                        String countryCode, String mobile, String deviceToken, @NonNull String region,
                        @NonNull ArrayList<String> emailIdJson, AuthView loginFragment) {

        this.view = loginFragment;
        this.mContext = context;

        // Kept as a plain default client if building the TLS client below throws, so the request
        // is still sent, only without the custom socket factory.
        OkHttpClient client = new OkHttpClient();
        EmailRegionRequest request;

        try {
            // With retries off, a dropped connection reaches onFailure at once instead of being
            // retried by OkHttp.
            client = new OkHttpClient.Builder()
                    .retryOnConnectionFailure(false)
                    .sslSocketFactory(new TlsSocketFactory(), TrustManagers.getSystemTrustManager())
                    .build();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Retrofit asks converter factories in the order they were added, so
        // OptionalConverterFactory gets each type before Gson does.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(AppUtils.serverUrl("https://api-global.example/api/"))
                .client(client)
                .addConverterFactory(new OptionalConverterFactory())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        request = new EmailRegionRequest.Builder()
                .context(this.mContext)
                .sharedPreferenceData(new SharedPreferenceData())
                .language(LocaleHelper.getLocale(this.mContext))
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

        Call<EmailRegistrationResponse> call = retrofit.create(RegistrationApi.class).emailRegion(request);
        assert call != null;
        // enqueue returns at once; the callback runs later, and on Android Retrofit delivers it on
        // the main thread by default.
        call.enqueue(new Callback<EmailRegistrationResponse>() {
            @Override
            public void onFailure(@NonNull Call<EmailRegistrationResponse> call, @NonNull Throwable error) {
                error.printStackTrace();
                // A transport failure always uses code ENO01; a null exception message becomes ""
                // because createError rejects a null reason.
                BusProvider.getBus().post(createError("ENO01", error.getMessage() != null ? error.getMessage() : ""));
            }

            @Override
            public void onResponse(@NonNull Call<EmailRegistrationResponse> call, @NonNull Response<EmailRegistrationResponse> response) {
                if (response.body() != null) {
                    if (response.body().getStatus() == null) {
                        // A body without a status posts no event at all, so subscribers hear
                        // nothing for this request.
                        return;
                    }
                    // The match ignores case, so "SUCCESS" and "Success" both take the success
                    // branch.
                    if ((!StringsKt.equals(response.body().getStatus(), "success", true))) {
                        // A missing error code falls back to the raw HTTP message, and a missing
                        // error message to an empty reason.
                        try {
                            String errorCode = response.body().getErrorCode();
                            String errorMessage = response.body().getErrorMessage();
                            BusProvider.getBus().post(createError(errorCode != null ? errorCode : response.raw().message(), errorMessage != null ? errorMessage : ""));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        BusProvider.getBus().post(createResult(response.body()));
                    }
                } else {
                    // An empty body uses the HTTP reason phrase as the code, so a 404 answered
                    // with "Not Found" posts code "Not Found" and reason "".
                    BusProvider.getBus().post(createError(response.raw().message(), ""));
                }
            }
        });
    }

    /**
     * Objects.requireNonNull makes a null reason throw NullPointerException, which is why every
     * caller swaps a null message for "".
     */
    @Produce
    private RegionMetaDataErrorEvent createError(@NonNull String code, @Nullable String reason) {
        Objects.requireNonNull(reason);
        return new RegionMetaDataErrorEvent(code, reason);
    }

    /**
     * The wrapped body must be non-null; onResponse only calls this after checking that the body
     * exists.
     */
    @Produce
    private EmailRegionsResponseEvent createResult(EmailRegistrationResponse regionRegistrationsResponse) {
        Objects.requireNonNull(regionRegistrationsResponse);
        return new EmailRegionsResponseEvent(regionRegistrationsResponse);
    }
}
