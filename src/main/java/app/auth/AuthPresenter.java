/*
 * Sends the authentication, registration and user-check requests and reports each result only as
 * an event posted on the BusProvider bus, never as a return value, so screens must subscribe to
 * the event types to learn the outcome. Each public method stores the view and context, shows
 * progress, builds its own OkHttp client and Retrofit instance, builds the request body and
 * enqueues one AuthApi call. Its callback hides progress, then posts a success or error event. For
 * error responses, though not for transport failures, it also logs an analytics event from the
 * shared parameter map. The context passed in must be an Activity.
 */
package app.auth;

import android.app.Activity;
import android.content.Context;

import io.id123.responderid.R;

import java.io.File;
import java.net.URLConnection;
import java.util.HashMap;

import app.api.ApiResponse;
import app.api.AuthResponse;
import app.api.DeviceRequest;
import app.api.IdentifierRequest;
import app.api.StatusResponse;
import app.api.TokenRequest;
import app.api.UserProfile;
import app.common.AppUtils;
import app.common.ErrorMessages;
import app.common.LocaleHelper;
import app.common.OptionalConverterFactory;
import app.common.PermissionCallback;
import app.common.PermissionRequester;
import app.common.PermissionType;
import app.common.TlsSocketFactory;
import app.common.TrustManagers;
import app.db.DashboardDatabase;
import app.login.JwtHelper;



import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import analytics.Analytics;
import prefs.SharedPreferenceData;
import com.squareup.otto.Produce;
import retrofit2.converter.gson.GsonConverterFactory;

public class AuthPresenter implements AppUrls {

    /**
     * Replaced on every call. Callbacks read it through AuthPresenter.this, so if a second request
     * starts before the first answers, the first reply's error cause is resolved with the newer
     * context.
     */
    private Context context;
    /**
     * Cast from the context on every call and read only by showStoragePermissionDialog.
     */
    private Activity activity;
    /**
     * Shared by all calls and never cleared. Each error event rewrites "API" and "cause"; an API
     * error drops the "status-code" that an earlier network error left.
     */
    private final HashMap<String, Object> analyticsParams = new HashMap<>();

    /**
     * Also replaced on every call: a reply hides progress on the view of the latest call, which is
     * not necessarily the view that sent the request.
     */
    private AuthView view;

    /**
     * Asks for storage access with request code 7. The grant callback is empty, so granting access
     * does not resend the upload.
     */
    private void showStoragePermissionDialog() {
        new PermissionRequester(PermissionType.STORAGE, 7, activity, true,
                activity.getResources().getString(R.string.here_needs_read_and_write_storage_permission), new PermissionCallback() {
                    @Override
                    public void onPermissionGranted() {}
                });
    }

    /**
     * The create* methods only wrap their arguments in an event object; each callback hands the
     * result straight to BusProvider.getBus().post.
     */
    @Produce
    private AuthenticateEmailErrorEvent createAuthFailureEvent(String status, String message, String code) {
        return new AuthenticateEmailErrorEvent(status, message, code);
    }

    @Produce
    private AuthSuccessEvent createAuthSuccessEvent(StatusResponse response) {
        return new AuthSuccessEvent(response);
    }

    @Produce
    private AutoRegistrationErrorEvent createRegisterFailureEvent(String status, String message, String code) {
        return new AutoRegistrationErrorEvent(status, message, code);
    }

    @Produce
    private RegisterSuccessEvent createRegisterSuccessEvent(AuthResponse response) {
        return new RegisterSuccessEvent(response);
    }

    /**
     * Unlike the other failure events, this one takes the error code first and the message second,
     * and has no status.
     */
    @Produce
    private CheckUserErrorEvent createCheckFailureEvent(String errorCode, String errorMessage) {
        return new CheckUserErrorEvent(errorCode, errorMessage);
    }

    @Produce
    private CheckSuccessEvent createCheckSuccessEvent(ApiResponse response) {
        return new CheckSuccessEvent(response);
    }

    /**
     * Sends the plain JSON DeviceRequest. sessionKey is sent as the action, acousticDevice as the
     * device id and networkOperator as the device type. codeLanguage must not be null, because
     * equals is called on it.
     */
    public void authenticateUser(Context context, String deviceName, String appVersion, String appType,
                                 String auth, String sessionKey, String acousticDevice, String deviceInfoMake,
                                 String deviceInfoModel, String networkOperator, AuthView view,
                                 String codeLanguage) {
        this.view = view;
        this.context = context;
        // Progress is shown before anything can fail, and every onResponse and onFailure path
        // calls hideProgress first.
        view.showProgress();
        this.view.clearErrors();
        // Throws ClassCastException when the context is not an Activity; showProgress has already
        // run by then, so the progress stays visible.
        activity = (Activity) this.context;

        if (codeLanguage.equals("")) {
            codeLanguage = "";
        }

        // This default client is kept if building the configured one throws. The request then goes
        // out with OkHttp's default socket factory and retry behaviour.
        OkHttpClient BuildClient = new OkHttpClient();

        try {
            // retryOnConnectionFailure(false) stops OkHttp from resending the POST after a
            // connection problem, so the error reaches onFailure instead.
            BuildClient = new OkHttpClient.Builder().retryOnConnectionFailure(false)
                    .sslSocketFactory(new TlsSocketFactory(), TrustManagers.getSystemTrustManager()).build();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Each call gets a fresh client and Retrofit instance, so no connection pool is shared
        // between calls. OptionalConverterFactory is registered first, so Retrofit asks it before
        // Gson for each body type.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(AppUtils.getApiBaseUrl(context))
                .client(BuildClient)
                .addConverterFactory(new OptionalConverterFactory())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        DeviceRequest deviceRequest = new DeviceRequest.Builder()
                .setContext(context)
                .setCallback(new SharedPreferenceData())
                .setLanguage(LocaleHelper.getLocale(context))
                .setAppVersion(appVersion)
                .setAppType(appType)
                .setAuthToken(auth)
                .setAction(sessionKey)
                .setDeviceId(acousticDevice)
                .setDeviceMake(deviceInfoMake)
                .setDeviceModel(deviceInfoModel)
                .setDeviceType(networkOperator)
                .useDefaultTimezone()
                .useCurrentTimestamp()
                .build();

        AuthApi apiService = retrofit.create(AuthApi.class);

        // enqueue is asynchronous: this method returns at once, and the outcome arrives only
        // through the callback below.
        apiService.authenticateUser(deviceRequest).enqueue(new Callback<StatusResponse>() {
            @Override
            public void onResponse(Call<StatusResponse> call, Response<StatusResponse> response) {
                AuthPresenter.this.view.hideProgress();
                // Retrofit leaves body() null for a non-2xx status, and such replies take the else
                // branch.
                if (response.body() != null) {
                    // A reply without a status ends here: progress is hidden, but no event is
                    // posted and nothing is logged.
                    if (response.body().getStatus() == null)
                        return;

                    // The match ignores case, so "SUCCESS" also passes. Any other status, not just
                    // "failure", is treated as an error.
                    if (response.body().getStatus().equalsIgnoreCase("success")) {
                        BusProvider.getBus().post(createAuthSuccessEvent(response.body()));
                    } else {
                        // The error event carries the server's own status, message and code;
                        // analytics get a readable cause from ErrorMessages.getCause.
                        BusProvider.getBus().post(createAuthFailureEvent(response.body().getStatus(), response.body().getErrorMessage(), response.body().getErrorCode()));
                        analyticsParams.remove("status-code");
                        analyticsParams.put("API", "Authenticate User API");
                        analyticsParams.put("cause", ErrorMessages.getCause(AuthPresenter.this.context, response.body().getErrorCode(), response.body().getErrorMessage()));
                        Analytics.logEvent(Analytics.API_ERROR, analyticsParams);
                    }

                } else {
                    // Example: HTTP 503 with message "Service Unavailable" posts status "", that
                    // message and code "503", and logs a network error with status-code "503".
                    BusProvider.getBus().post(createAuthFailureEvent("", response.message(), String.valueOf(response.raw().code())));
                    analyticsParams.put("API", "Authenticate User API");
                    analyticsParams.put("cause", ErrorMessages.getCause(AuthPresenter.this.context, String.valueOf(response.raw().code()), response.message()));
                    analyticsParams.put("status-code", String.valueOf(response.raw().code()));
                    // NETWORK_ERROR marks HTTP-level failures, while API_ERROR above marks replies
                    // where the server returned a non-success status.
                    Analytics.logEvent(Analytics.NETWORK_ERROR, analyticsParams);
                }
            }

            @Override
            public void onFailure(Call<StatusResponse> call, Throwable throwable) {
                AuthPresenter.this.view.hideProgress();
                if (throwable != null)
                    throwable.printStackTrace();
                // Transport failures such as no connection or a timeout post a CheckUserErrorEvent
                // with code "ENO01", not an AuthenticateEmailErrorEvent, and log no analytics.
                BusProvider.getBus().post(createCheckFailureEvent("ENO01", throwable.getMessage()));
            }
        });
    }

    /**
     * Multipart variant of authenticateUser. The DeviceRequest, which here also carries the user
     * profile, goes in the part named "json", with an optional photo part beside it.
     */
    public void authenticateUserWithProfile(Context context, String deviceName, String appVersion, String appType,
                                            String auth, String sessionKey, String acousticDevice, String deviceInfoMake,
                                            String deviceInfoModel, String networkOperator, UserProfile userProfile,
                                            String imagePath, AuthView view, String country) {
        this.view = view;
        this.context = context;
        view.showProgress();
        this.view.clearErrors();
        activity = (Activity) this.context;

        // An empty country becomes "US" and is sent as the session key; a null country throws
        // NullPointerException.
        if (country.equals("")) {
            country = "US";
        }

        OkHttpClient BuildClient = new OkHttpClient();

        try {
            BuildClient = new OkHttpClient.Builder().retryOnConnectionFailure(false)
                    .sslSocketFactory(new TlsSocketFactory(), TrustManagers.getSystemTrustManager()).build();
        } catch (Exception e) {
            e.printStackTrace();
        }

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(AppUtils.getApiBaseUrl(context))
                .client(BuildClient)
                .addConverterFactory(new OptionalConverterFactory())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        // The country goes in as the session key, followed by the same fields as authenticateUser
        // plus the user profile.
        DeviceRequest deviceRequest = new DeviceRequest.Builder()
                .setSessionKey(country)
                .setContext(context)
                .setCallback(new SharedPreferenceData())
                .setLanguage(LocaleHelper.getLocale(context))
                .setAppVersion(appVersion)
                .setAppType(appType)
                .setAuthToken(auth)
                .setAction(sessionKey)
                .setDeviceId(acousticDevice)
                .setDeviceMake(deviceInfoMake)
                .setDeviceModel(deviceInfoModel)
                .setDeviceType(networkOperator)
                .setUser(userProfile)
                .useDefaultTimezone()
                .useCurrentTimestamp()
                .build();

        AuthApi apiService = retrofit.create(AuthApi.class);

        // Retrofit leaves out a null part, so when there is no imagePath only the json part is
        // sent.
        MultipartBody.Part avatarPart = null;

        if (imagePath != null) {
            File avatarFile = new File(imagePath);
            // The type is guessed from the file name alone: for example, "face.jpg" gives
            // "image/jpeg", and a name it cannot map falls back to application/octet-stream.
            String avatarType = URLConnection.guessContentTypeFromName(avatarFile.getName());
            // The file is not read here. OkHttp reads it while writing the request, so a missing
            // or unreadable file shows up later in onFailure.
            RequestBody avatarBody = RequestBody.create(MediaType.parse(avatarType != null ? avatarType : "application/octet-stream"), avatarFile);
            avatarPart = MultipartBody.Part.createFormData("photo", avatarFile.getName(), avatarBody);
        }

        apiService.authenticateUserMultipart(deviceRequest, avatarPart).enqueue(new Callback<StatusResponse>() {
            @Override
            public void onResponse(Call<StatusResponse> call, Response<StatusResponse> response) {
                AuthPresenter.this.view.hideProgress();
                // Same status and error handling as the authenticateUser callback.
                if (response.body() != null) {
                    if (response.body().getStatus() == null)
                        return;
                    if (response.body().getStatus().equalsIgnoreCase("success")) {
                        BusProvider.getBus().post(createAuthSuccessEvent(response.body()));
                    } else {
                        BusProvider.getBus().post(createAuthFailureEvent(response.body().getStatus(), response.body().getErrorMessage(), response.body().getErrorCode()));
                        analyticsParams.remove("status-code");
                        analyticsParams.put("API", "Authenticate User API");
                        analyticsParams.put("cause", ErrorMessages.getCause(AuthPresenter.this.context, response.body().getErrorCode(), response.body().getErrorMessage()));
                        Analytics.logEvent(Analytics.API_ERROR, analyticsParams);
                    }
                } else {
                    BusProvider.getBus().post(createAuthFailureEvent("", response.message(), String.valueOf(response.raw().code())));
                    analyticsParams.put("API", "Authenticate User API");
                    analyticsParams.put("cause", ErrorMessages.getCause(AuthPresenter.this.context, String.valueOf(response.raw().code()), response.message()));
                    analyticsParams.put("status-code", String.valueOf(response.raw().code()));
                    Analytics.logEvent(Analytics.NETWORK_ERROR, analyticsParams);
                }
            }

            @Override
            public void onFailure(Call<StatusResponse> call, Throwable throwable) {
                AuthPresenter.this.view.hideProgress();
                // A null throwable posts nothing, which leaves the screen with progress hidden and
                // no result.
                if (throwable != null) {
                    // The photo file could not be read: ask for storage access
                    if (String.valueOf(throwable).contains("java.io.FileNotFoundException")) {
                        // This path posts no error event.
                        showStoragePermissionDialog();
                    } else {
                        // "ENO01" is sent as both the status and the code.
                        BusProvider.getBus().post(createAuthFailureEvent("ENO01", throwable.getMessage(), "ENO01"));
                    }
                }
            }
        });
    }

    /**
     * Auto-registers through v02/auto-register with a TokenRequest. tappToAuthSessionKey is sent
     * as the token, emailId as the session key and ssoType as the source; tappToAuthToken goes
     * separately as the auth token.
     */
    public void registerUser(Context context, String appId, String applVersion, String applType, String tappToAuthToken,
                             String tappToAuthSessionKey, String encp, String ackey, String codeVersion,
                             String txtFeatureType, AuthView view, String emailId, String ssoType) {

        this.view = view;
        this.context = context;
        view.showProgress();
        this.view.clearErrors();
        activity = (Activity) this.context;

        OkHttpClient BuildClient = new OkHttpClient();

        try {
            BuildClient = new OkHttpClient.Builder().retryOnConnectionFailure(false)
                    .sslSocketFactory(new TlsSocketFactory(), TrustManagers.getSystemTrustManager()).build();
        } catch (Exception e) {
            e.printStackTrace();
        }

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(AppUtils.getApiBaseUrl(context))
                .client(BuildClient)
                .addConverterFactory(new OptionalConverterFactory())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        TokenRequest tokenRequest = new TokenRequest.Builder()
                .setToken(tappToAuthSessionKey)
                .setSessionKey(emailId)
                .setContext(context)
                .setCallback(new SharedPreferenceData())
                .setLanguage(LocaleHelper.getLocale(context))
                .setAppVersion(applVersion)
                .setAppType(applType)
                .setAuthToken(tappToAuthToken)
                .setSource(ssoType)
                .useDefaultTimezone()
                .useCurrentTimestamp()
                .build();

        AuthApi apiService = retrofit.create(AuthApi.class);

        apiService.registerUser(tokenRequest).enqueue(new Callback<AuthResponse>() {
            @Override
            public void onResponse(Call<AuthResponse> call, Response<AuthResponse> response) {
                AuthPresenter.this.view.hideProgress();
                if (response.body() != null) {
                    if (response.body().getStatus() == null)
                        return;
                    if (response.body().getStatus().equalsIgnoreCase("success")) {
                        BusProvider.getBus().post(createRegisterSuccessEvent(response.body()));
                    } else {
                        // Registration errors are logged under the same "Authenticate User API"
                        // label that authenticateUser uses.
                        BusProvider.getBus().post(createRegisterFailureEvent(response.body().getStatus(), response.body().getErrorMessage(), response.body().getErrorCode()));
                        analyticsParams.remove("status-code");
                        analyticsParams.put("API", "Authenticate User API");
                        analyticsParams.put("cause", ErrorMessages.getCause(AuthPresenter.this.context, response.body().getErrorCode(), response.body().getErrorMessage()));
                        Analytics.logEvent(Analytics.API_ERROR, analyticsParams);
                    }

                } else {
                    BusProvider.getBus().post(createRegisterFailureEvent("", response.message(), String.valueOf(response.raw().code())));
                    analyticsParams.put("API", "Authenticate User API");
                    analyticsParams.put("cause", ErrorMessages.getCause(AuthPresenter.this.context, String.valueOf(response.raw().code()), response.message()));
                    analyticsParams.put("status-code", String.valueOf(response.raw().code()));
                    Analytics.logEvent(Analytics.NETWORK_ERROR, analyticsParams);
                }
            }

            @Override
            public void onFailure(Call<AuthResponse> call, Throwable throwable) {
                AuthPresenter.this.view.hideProgress();
                if (throwable != null)
                    throwable.printStackTrace();
                // Posts a failure event with an empty status and code "ENO01"; no analytics are
                // logged for transport failures.
                BusProvider.getBus().post(createRegisterFailureEvent("", throwable.getMessage(), "ENO01"));
            }
        });
    }

    /**
     * Auto-register with a link token (source e.g. "token"): the registerUser call above without
     * an auth token, for this device.
     */
    public void registerUser(Context context, String appId, String applVersion, String applType, String token,
                             String source, String deviceId, AuthView view, String region) {
        // Traced through the longer registerUser: token becomes the request token, region becomes
        // the session key, source becomes the source, and the auth token is null.
        registerUser(context, appId, applVersion, applType, null, token, deviceId, "Android",
                AppUtils.getDeviceName(), "Android", view, region, source);
    }

    /**
     * Also calls v02/auto-register, but with its own field mapping: tappToAuthSessionKey is the
     * session key, ssoType the token, emailId the source and codeVersion the app version. On
     * success it can store SSO details before posting the success event.
     */
    public void registerUserAndStore(Context context, String appId, String applType, String tappToAuthToken,
                                     String ssoType, String emailId, String encp, String acKey, String codeVersion,
                                     String txtFeatureType, String rawNonce, AuthView view, String tappToAuthSessionKey) {
        this.view = view;
        this.context = context;
        view.showProgress();
        this.view.clearErrors();
        activity = (Activity) this.context;

        OkHttpClient BuildClient = new OkHttpClient();

        try {
            BuildClient = new OkHttpClient.Builder().retryOnConnectionFailure(false)
                    .sslSocketFactory(new TlsSocketFactory(), TrustManagers.getSystemTrustManager()).build();
        } catch (Exception e) {
            e.printStackTrace();
        }

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(AppUtils.getApiBaseUrl(context))
                .client(BuildClient)
                .addConverterFactory(new OptionalConverterFactory())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        TokenRequest tokenRequest = new TokenRequest.Builder()
                .setSessionKey(tappToAuthSessionKey)
                .setContext(context)
                .setCallback(new SharedPreferenceData())
                .setAppType(applType)
                .setToken(ssoType)
                .setSource(emailId)
                .setLanguage(LocaleHelper.getLocale(context))
                .setAppVersion(codeVersion)
                .useDefaultTimezone()
                .useCurrentTimestamp()
                .build();

        AuthApi apiService = retrofit.create(AuthApi.class);

        apiService.registerUser(tokenRequest).enqueue(new Callback<AuthResponse>() {
            @Override
            public void onResponse(Call<AuthResponse> call, Response<AuthResponse> response) {
                AuthPresenter.this.view.hideProgress();
                if (response.body() != null) {
                    if (response.body().getStatus() == null)
                        return;
                    if (response.body().getStatus().equalsIgnoreCase("success")) {
                        // Details are stored only when both ssoType and rawNonce are non-empty.
                        // For example, an empty rawNonce skips storage, but the success event is
                        // still posted.
                        if (!AppUtils.isEmptyOrNull(ssoType) && !AppUtils.isEmptyOrNull(rawNonce)) {
                            String token = null;
                            try {
                                // If encryption throws, token stays null and the row is still
                                // saved with a null token.
                                token = new JwtHelper().encrypt(ssoType, "email");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // The save runs before the post below, so the row already exists when
                            // subscribers receive RegisterSuccessEvent. Here, context is the
                            // method parameter.
                            new DashboardDatabase(context)
                                    .saveSsoDetails(rawNonce, ssoType, "", token, "OK", "");
                        }
                        BusProvider.getBus().post(createRegisterSuccessEvent(response.body()));
                    } else {
                        BusProvider.getBus().post(createRegisterFailureEvent(response.body().getStatus(), response.body().getErrorMessage(), response.body().getErrorCode()));
                        analyticsParams.remove("status-code");
                        analyticsParams.put("API", "Authenticate User API");
                        analyticsParams.put("cause", ErrorMessages.getCause(AuthPresenter.this.context, response.body().getErrorCode(), response.body().getErrorMessage()));
                        Analytics.logEvent(Analytics.API_ERROR, analyticsParams);
                    }
                } else {
                    BusProvider.getBus().post(createRegisterFailureEvent("", response.message(), String.valueOf(response.raw().code())));
                    analyticsParams.put("API", "Authenticate User API");
                    analyticsParams.put("cause", ErrorMessages.getCause(AuthPresenter.this.context, String.valueOf(response.raw().code()), response.message()));
                    analyticsParams.put("status-code", String.valueOf(response.raw().code()));
                    Analytics.logEvent(Analytics.NETWORK_ERROR, analyticsParams);
                }
            }

            @Override
            public void onFailure(Call<AuthResponse> call, Throwable throwable) {
                AuthPresenter.this.view.hideProgress();
                if (throwable != null)
                    throwable.printStackTrace();
                BusProvider.getBus().post(createRegisterFailureEvent("", throwable.getMessage(), "ENO01"));
            }
        });
    }

    /**
     * Asks v02/check-user about an identifier. emailId is sent as the identifier, ssoType as its
     * type and tappToAuthSessionKey as the session key.
     */
    public void checkUser(Context context, String handle, String applVersion, String applType, String emailId, String ssoType,
                          String requiredLocation, AuthView view, String tappToAuthSessionKey) {
        this.view = view;
        this.context = context;
        view.showProgress();
        this.view.clearErrors();
        activity = (Activity) this.context;

        OkHttpClient BuildClient = new OkHttpClient();

        try {
            BuildClient = new OkHttpClient.Builder().retryOnConnectionFailure(false)
                    .sslSocketFactory(new TlsSocketFactory(), TrustManagers.getSystemTrustManager()).build();
        } catch (Exception e) {
            e.printStackTrace();
        }

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(AppUtils.getApiBaseUrl(context))
                .client(BuildClient)
                .addConverterFactory(new OptionalConverterFactory())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        IdentifierRequest identifierRequest = new IdentifierRequest.Builder()
                .setContext(context)
                .setSessionKey(tappToAuthSessionKey)
                .setCallback(new SharedPreferenceData())
                .setLanguage(LocaleHelper.getLocale(context))
                .setLanguage(LocaleHelper.getLocale(context))
                .setAppVersion(applVersion)
                .setAppType(applType)
                .setIdentifier(emailId)
                .setIdentifierType(ssoType)
                .useDefaultTimezone()
                .useCurrentTimestamp()
                .build();

        AuthApi apiService = retrofit.create(AuthApi.class);

        apiService.checkUser(identifierRequest).enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                AuthPresenter.this.view.hideProgress();
                if (response.body() != null) {
                    if (response.body().getStatus() == null)
                        return;
                    if (response.body().getStatus().equalsIgnoreCase("success")) {
                        BusProvider.getBus().post(createCheckSuccessEvent(response.body()));

                    } else if (response.body().getStatus().equalsIgnoreCase("failure")) {
                        // The message comes from getMessage, whereas the authentication replies
                        // use getErrorMessage.
                        BusProvider.getBus().post(createCheckFailureEvent(response.body().getErrorCode(), response.body().getMessage()));
                        analyticsParams.remove("status-code");
                        analyticsParams.put("API", "Check User API");
                        analyticsParams.put("cause", ErrorMessages.getCause(AuthPresenter.this.context, response.body().getErrorCode(), response.body().getMessage()));
                        Analytics.logEvent(Analytics.API_ERROR, analyticsParams);
                    }

                } else {
                    // Here the HTTP code is the first argument, for example "404" together with
                    // the status message.
                    BusProvider.getBus().post(createCheckFailureEvent(String.valueOf(response.raw().code()), response.message()));
                    analyticsParams.put("API", "Check User API");
                    analyticsParams.put("cause", ErrorMessages.getCause(AuthPresenter.this.context, String.valueOf(response.raw().code()), response.message()));
                    analyticsParams.put("status-code", String.valueOf(response.raw().code()));
                    Analytics.logEvent(Analytics.NETWORK_ERROR, analyticsParams);
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable throwable) {
                AuthPresenter.this.view.hideProgress();
                if (throwable != null)
                    throwable.printStackTrace();
                // Transport failures post code "ENO01" with the exception message and log no
                // analytics.
                BusProvider.getBus().post(createCheckFailureEvent("ENO01", throwable.getMessage()));
            }
        });
    }
}
