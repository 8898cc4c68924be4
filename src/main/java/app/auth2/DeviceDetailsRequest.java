/*
 * Builds a Retrofit client for the region's API on every call and sends one device-registration
 * request carrying the push token and the user and device tokens. The asynchronous reply is mapped
 * to a bus event, and a reply that reports failure is also sent to analytics. The analytics map is
 * a field reused by every call on the same instance.
 */
package app.auth2;

import android.content.Context;

import java.util.HashMap;

import analytics.Analytics;
import api.PushTokenErrorEvent;
import api.PushTokenResponseEvent;
import app.api.RegisterDeviceRequest;
import app.api.RegisterDeviceResponse;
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

/**
 * Registers this device and its push (FCM) token with the region's server and reports the outcome
 * on the shared bus as a PushTokenResponseEvent or a PushTokenErrorEvent.
 */
public class DeviceDetailsRequest {

    /**
     * Analytics parameters reused across replies and never cleared; each branch sets every key it
     * needs, and the error-status branch removes status-code so that a code left by an earlier
     * no-body reply is not sent with a server error.
     */
    private final HashMap<String, Object> params = new HashMap<>();

    /**
     * Sends register-user-device to the server of region. Nothing is shown while it runs; the
     * caller learns the result from the bus.
     */
    public void send(final Context context, String appVersion, String appType, String deviceType, String deviceModel,
                     String deviceMake, String userToken, String appId, String deviceToken, String notificationToken,
                     String deviceId, String region) {

        // The default client is kept if building the TLS-configured client throws, and the request
        // then still goes out on it.
        OkHttpClient client = new OkHttpClient();
        try {
            client = new OkHttpClient.Builder()
                    .retryOnConnectionFailure(false)
                    .sslSocketFactory(new TlsSocketFactory(), TrustManagers.getSystemTrustManager())
                    .build();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Converter order matters: Retrofit uses the first factory that accepts a type, and Gson's
        // accepts any type, so it comes last.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(AppUtils.getApiBaseUrlForRegion(context, region))
                .client(client)
                .addConverterFactory(new OptionalConverterFactory())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        IdeeApi api = retrofit.create(IdeeApi.class);

        RegisterDeviceRequest request = new RegisterDeviceRequest.Builder()
                .setAppId(appId)
                .setAppVersion(appVersion)
                .setAppType(appType)
                .setDevice(deviceId, deviceType, deviceModel, deviceMake)
                .setNotificationToken(notificationToken)
                .setUserToken(userToken)
                .setDeviceToken(deviceToken)
                .setLanguage(LocaleHelper.getLocale(context))
                .setRequestTimestamp()
                .build();

        // The callbacks run after send has returned, on Retrofit's Android callback executor,
        // which is the main thread.
        api.registerUserDevice(request).enqueue(new Callback<RegisterDeviceResponse>() {

            @Override
            public void onResponse(Call<RegisterDeviceResponse> call, Response<RegisterDeviceResponse> response) {
                RegisterDeviceResponse body = response.body();
                if (body != null) {
                    // A body without a status posts nothing, as in the other requests.
                    if (body.getStatus() == null) {
                        return;
                    }
                    // The status is compared without regard to case; on success the whole response
                    // goes to subscribers, which read any returned data from it.
                    if (body.getStatus().equalsIgnoreCase("success")) {
                        BusProvider.getBus().post(new PushTokenResponseEvent(body));
                        return;
                    }
                    // Unlike the sync events, the push-token events take the code first and the
                    // message second; the posted text uses error-message, while analytics uses the
                    // body's message field.
                    BusProvider.getBus().post(new PushTokenErrorEvent(body.getErrorCode(),
                            ErrorMessages.build(context, body.getErrorCode(), body.getErrorMessage())));
                    params.remove("status-code");
                    params.put("API", "Register Device API");
                    params.put("cause", ErrorMessages.build(context, body.getErrorCode(), body.getMessage()));
                    Analytics.trackEvent(Analytics.EVENT_ERROR, params);
                } else {
                    // The body is null for replies such as non-2xx codes; the event then gets the
                    // status as text, e.g. "404", and the reason phrase.
                    BusProvider.getBus().post(new PushTokenErrorEvent(String.valueOf(response.raw().code()),
                            response.raw().message()));
                    params.put("API", "Register Device API");
                    params.put("cause", ErrorMessages.build(context, String.valueOf(response.raw().code()),
                            response.message()));
                    params.put("status-code", String.valueOf(response.raw().code()));
                    Analytics.trackEvent(Analytics.EVENT_FAILURE, params);
                }
            }

            @Override
            public void onFailure(Call<RegisterDeviceResponse> call, Throwable t) {
                t.printStackTrace();
                // Transport or conversion failure: code "ENO01" with the exception text, and no
                // analytics event.
                BusProvider.getBus().post(new PushTokenErrorEvent("ENO01", t.getMessage()));
            }
        });
    }
}
