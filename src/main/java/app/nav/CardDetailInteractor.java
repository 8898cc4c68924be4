/*
 * Sends card create, update and issue requests to the card API and turns each reply into an event
 * on the shared Otto bus. Each public method stores the view and context it is given and shows
 * progress. It then builds its own OkHttp client and Retrofit adapter, assembles a CardRequest and
 * enqueues one CardApi call. The callback hides progress. On success it posts a CardResult; on
 * failure it posts a CardDetailErrorEvent or a CardIssueError and records API or HTTP errors
 * through Analytics. A FileNotFoundException while sending leads to a storage permission request
 * instead of an error event.
 */
package app.nav;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import io.id123.responderid.R;

import com.squareup.otto.Produce;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;


import app.auth.AppUrls;
import app.auth.AuthView;
import app.auth.BusProvider;
import app.card.model.CardRequest;
import app.card.model.CardResponse;
import app.card.model.FormField;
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


import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

import retrofit2.converter.gson.GsonConverterFactory;

import com.google.gson.Gson;


import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import analytics.Analytics;
import prefs.SharedPreferenceData;
import session.UserSession;

public class CardDetailInteractor implements AppUrls {

    /**
     * Every public call overwrites view, context and activity. The callbacks read these fields
     * rather than their own call's arguments, so with two requests in flight both callbacks act on
     * the view that was stored last.
     */
    private AuthView view;
    private Context context;
    private Activity activity;
    /**
     * These tracking maps are reused across requests and never cleared. An API error removes the
     * "status-code" that an earlier HTTP error left in the map.
     */
    private final HashMap<String, Object> trackingParams = new HashMap<>();
    private final HashMap<String, Object> updateTrackingParams = new HashMap<>();

    /**
     * Creates or continues a card and can attach a photo. requestId is sent as the installation
     * type, and when it is "sso" a stored token is attached. action is sent as the step and is
     * echoed back in the success or issue-error event. context must be an Activity because it is
     * cast below. requestId and action must not be null, since equals and equalsIgnoreCase are
     * called on them.
     */
    public void createCard(Context context, String instanceUrl, String appVersion, String appName, String requestId,
                           String apiKey, String cardTemplateId, String userIdIdentifier, String identifier,
                           ArrayList<FormField> formFields, String photoPath, boolean isEmailChecked, String cardId, String action,
                           String installationId, AuthView view, String requestToken) {
        this.view = view;
        this.context = context;
        activity = (Activity) context;
        // Progress is shown before any network work. Every callback path hides it again, including
        // the early return on a null status.
        view.showProgress();
        view.clearErrors();
        // This default client is a fallback. If building the TLS client throws, the request still
        // goes out, but without the custom socket factory, the 100-second timeouts or the no-retry
        // setting.
        OkHttpClient client = new OkHttpClient();
        try {
            // With retryOnConnectionFailure(false), a dropped connection reaches onFailure instead
            // of being retried silently by OkHttp.
            client = new OkHttpClient.Builder().retryOnConnectionFailure(false).sslSocketFactory(new TlsSocketFactory(), TrustManagers.getSystemTrustManager())
                    .connectTimeout(100, TimeUnit.SECONDS)
                    .readTimeout(100, TimeUnit.SECONDS).build();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Retrofit asks converter factories in the order they are added, so
        // OptionalConverterFactory is tried first for each type. Gson serializes the CardRequest
        // into the "json" part and parses the CardResponse.
        Retrofit restAdapter = new Retrofit.Builder()
                .baseUrl(AppUtils.getApiBaseUrl(context)).client(client)
                .addConverterFactory(new OptionalConverterFactory())
                .addConverterFactory(GsonConverterFactory.create(new Gson())).build();
        SharedPreferenceData sharedPreference = new SharedPreferenceData();
        CardRequest data = new CardRequest.CardRequestBuilder()
                .withContext(context)
                .withConfig(sharedPreference)
                .withLanguage(LocaleHelper.getLocale(context))
                .withAppVersion(appVersion)
                .withAppType(appName)
                .withInstallationType(requestId)
                .withApiToken(apiKey)
                .withCardTemplateId(cardTemplateId)
                .withUserToken(userIdIdentifier)
                .withDeviceToken(identifier)
                .withFields(formFields)
                .withDeviceTimezone()
                .withRequestTimestamp()
                .withCardId(cardId)
                .withStepAction(action)
                .build();

        // Only the "sso" installation type adds an auth identity. The token stored for
        // installationId is attached with source "sso", and a null or empty token leaves the
        // request without one.
        if (requestId.equals("sso")) {
            DashboardDatabase dashboardDatabase = new DashboardDatabase(context);
            String authToken = dashboardDatabase.getTokenByIid(installationId);
            if (!AppUtils.isEmptyOrNull(authToken)) {
                app.api.TokenSource tokenSource = new app.api.TokenSource();
                tokenSource.setSource("sso");
                tokenSource.setToken(authToken);
                data.setAuthIdentity(tokenSource);
            }
        }

        // The builder has already set cardId, so an empty id is cleared to null here. That makes
        // "" behave like null, and the default Gson instance used here skips null fields when
        // serializing.
        if (cardId != null && cardId.equals("")) {
            data.setCardId(null);
        }

        // The photo is attached only when isEmailChecked is false, and photoPath must then be
        // non-null. Otherwise the part stays null, and Retrofit leaves a null part out of the
        // body.
        MultipartBody.Part fileWithParam = null;
        if (!isEmailChecked) {
            // The file is not read here. OkHttp reads it while writing the request, so a missing
            // or unreadable file only surfaces later as a FileNotFoundException in onFailure.
            File file = new File(photoPath);

            // create RequestBody instance from file
            RequestBody requestFile =
                    RequestBody.create(MediaType.parse("multipart/form-data"), file);

            // MultipartBody.Part is used to send also the actual file name
            fileWithParam = MultipartBody.Part.createFormData("thumb", file.getName(), requestFile);
        }
        // A new client, adapter and proxy are created for every call, so nothing is shared between
        // requests except the tracking maps.
        CardApi api = restAdapter.create(CardApi.class);

        Call<CardResponse> call = api.issueCardWithThumb(data, fileWithParam);
        // Retrofit on Android delivers these callbacks on the main thread, so the view calls below
        // run on the UI thread.
        call.enqueue(new Callback<CardResponse>() {
            @Override
            public void onResponse(Call<CardResponse> call, Response<CardResponse> response) {
                CardDetailInteractor.this.view.hideProgress();

                // Retrofit leaves body() null for non-2xx replies. Such replies are reported as
                // HTTP errors in the else branch, using the raw response.
                if (response.body() != null) {
                    // A reply without a status posts no event at all. Progress is already hidden,
                    // so the screen simply stops waiting.
                    if (response.body().getStatus() == null)
                        return;
                    // The status is compared ignoring case, so "SUCCESS" also counts. An
                    // "initialize" step resets the session's initialized flag before the
                    // CardResult is posted with the step.
                    if (response.body().getStatus().equalsIgnoreCase("success")) {
                        if (action.equalsIgnoreCase("initialize")) {
                            UserSession.getInstance().setInitialized(false);
                        }
                        BusProvider.getBus().post(createSuccess(response.body(), action));
                    } else {

                        // A non-empty top-level errorMessage produces a CardDetailErrorEvent. A
                        // null or empty one falls back to a CardIssueError that carries the
                        // errorInfo list and the step.
                        if (response.body().getErrorMessage() != null && !response.body().getErrorMessage().equalsIgnoreCase("")) {
                            BusProvider.getBus().post(createError(response.body().getStatus(), response.body().getErrorMessage(), response.body().getErrorCode()));
                            trackingParams.remove("status-code");
                            trackingParams.put("API", "Create Card API");
                            trackingParams.put("cause", ErrorMessages.getErrorMessage(CardDetailInteractor.this.context,response.body().getErrorCode(), response.body().getErrorMessage()));
                            Analytics.track(Analytics.EVENT_API_ERROR, trackingParams);
                        } else {
                            BusProvider.getBus().post(createIssueError(response.body().getStatus(), response.body().getErrorInfo(), action));
                            trackingParams.remove("status-code");
                            trackingParams.put("API", "Issue card:" + action);
                            // In this branch the tracked cause is still built from the top-level
                            // errorCode and errorMessage, not from the errorInfo list.
                            trackingParams.put("cause", ErrorMessages.getErrorMessage(CardDetailInteractor.this.context,response.body().getErrorCode(), response.body().getErrorMessage()));
                            Analytics.track(Analytics.EVENT_API_ERROR, trackingParams);
                        }
                    }
                } else {
                    // Without a body, the HTTP reason phrase serves as both status and message,
                    // and the numeric code becomes the error code. For example, a 404 "Not Found"
                    // reply posts status and message "Not Found" with code "404".
                    BusProvider.getBus().post(createError(response.raw().message(), response.raw().message(), String.valueOf(response.raw().code())));
                    trackingParams.put("API", "Create Card API");
                    trackingParams.put("cause", ErrorMessages.getErrorMessage(CardDetailInteractor.this.context,String.valueOf(response.raw().code()), response.message()));
                    // Only the HTTP path records status-code. The value stays in the shared map
                    // until a later API error removes it.
                    trackingParams.put("status-code", String.valueOf(response.raw().code()));
                    Analytics.track(Analytics.EVENT_HTTP_ERROR, trackingParams);
                }
            }

            @Override
            public void onFailure(Call<CardResponse> call, Throwable t) {
                // onFailure covers transport errors, timeouts and exceptions thrown while the body
                // is written, such as a photo file that cannot be opened.
                CardDetailInteractor.this.view.hideProgress();
                if (t != null) {
                    Log.e("CardDetailInteractor", String.valueOf(t.getMessage()));
                    t.printStackTrace();
                    // The check matches on the throwable's string form, which begins with its
                    // class name. A FileNotFoundException therefore requests storage permission
                    // instead of posting an error.
                    if (String.valueOf(t).contains("java.io.FileNotFoundException")) {
                        requestStoragePermission();
                    } else {
                        // Every other failure is reported under the fixed code "ENO01", with the
                        // throwable's message used as both status and message.
                        BusProvider.getBus().post(createError(t.getMessage(), t.getMessage(), "ENO01"));
                    }
                }
            }
        });
    }

    /**
     * Asks for storage permission with request code 7 and the app's rationale string, using the
     * activity stored by the last public call. When permission is granted, it passes the value
     * saved under USER_PROFILE_PHOTO to AppUtils.downloadAndSaveImage; the failed card request is
     * not sent again here.
     */
    private void requestStoragePermission() {
        new PermissionRequester(PermissionType.STORAGE, 7, activity, true,
                activity.getResources().getString(R.string.here_needs_read_and_write_storage_permission),
                new PermissionCallback() {
                    @Override
                    public void onPermissionGranted() {
                        SharedPreferenceData sharedPreferenceData = new SharedPreferenceData();
                        AppUtils.downloadAndSaveImage(activity, sharedPreferenceData.getString(context, "USER_PROFILE_PHOTO"));
                    }
                });
    }

    /**
     * Sends an update through updateCardWithThumb, always passing cardId to the builder. Unlike
     * createCard, it attaches the photo when isEmailChecked is true, and it sets no installation
     * type or auth identity. step plays the role of action and must not be null, because
     * equalsIgnoreCase is called on it in the callback.
     */
    public void updateCard(Context context, String instanceUrl, String appVersion, String appName, String appKey,
                           String cardId, String cardTemplateId, String userId, String deviceToken,
                           ArrayList<FormField> formFields, String photoPath,
                           boolean isEmailChecked, String step, AuthView view, String requestToken) {
        this.view = view;
        this.context = context;
        activity = (Activity) context;
        view.showProgress();
        view.clearErrors();
        OkHttpClient client = new OkHttpClient();
        try {
            client = new OkHttpClient.Builder().retryOnConnectionFailure(false).sslSocketFactory(new TlsSocketFactory(), TrustManagers.getSystemTrustManager())
                    .connectTimeout(100, TimeUnit.SECONDS)
                    .readTimeout(100, TimeUnit.SECONDS).build();
        } catch (Exception e) {
            e.printStackTrace();
        }

        Retrofit restAdapter = new Retrofit.Builder()
                .baseUrl(AppUtils.getApiBaseUrl(context)).client(client)
                .addConverterFactory(new OptionalConverterFactory())
                .addConverterFactory(GsonConverterFactory.create()).build();
        SharedPreferenceData sharedPreference = new SharedPreferenceData();
        final CardRequest data = new CardRequest.CardRequestBuilder()
                .withContext(context)
                .withConfig(sharedPreference)
                .withLanguage(LocaleHelper.getLocale(context))
                .withLanguage(LocaleHelper.getLocale(context))
                .withAppVersion(appVersion)
                .withAppType(appName)
                .withApiToken(appKey)
                .withCardId(cardId)
                .withCardTemplateId(cardTemplateId)
                .withUserToken(userId)
                .withDeviceToken(deviceToken)
                .withFields(formFields)
                .withDeviceTimezone()
                .withRequestTimestamp()
                .withStepAction(step)
                .build();

        MultipartBody.Part fileWithParam = null;
        // Here a true isEmailChecked attaches the photo from photoPath, and false sends the
        // request with no file part.
        if (isEmailChecked) {
            File file = new File(photoPath);

            // create RequestBody instance from file
            RequestBody requestFile =
                    RequestBody.create(MediaType.parse("multipart/form-data"), file);

            // MultipartBody.Part is used to send also the actual file name
            fileWithParam = MultipartBody.Part.createFormData("thumb", file.getName(), requestFile);
        }
        CardApi api = restAdapter.create(CardApi.class);

        Call<CardResponse> call = api.updateCardWithThumb(data, fileWithParam);
        call.enqueue(new Callback<CardResponse>() {

            @Override
            public void onResponse(Call<CardResponse> call, Response<CardResponse> response) {
                // The handling matches createCard's callback, with two differences. API and HTTP
                // errors go to updateTrackingParams under "Update Card API", while the issue-error
                // branch uses the shared trackingParams.
                CardDetailInteractor.this.view.hideProgress();

                if (response.body() != null) {
                    if (response.body().getStatus() == null)
                        return;
                    if (response.body().getStatus().equalsIgnoreCase("success")) {
                        if (step.equalsIgnoreCase("initialize")) {
                            UserSession.getInstance().setInitialized(false);
                        }
                        BusProvider.getBus().post(createSuccess(response.body(), step));
                    } else {

                        if (response.body().getErrorMessage() != null && !response.body().getErrorMessage().equalsIgnoreCase("")) {
                            BusProvider.getBus().post(createError(response.body().getStatus(), response.body().getErrorMessage(), response.body().getErrorCode()));
                            updateTrackingParams.remove("status-code");
                            updateTrackingParams.put("API", "Update Card API");
                            updateTrackingParams.put("cause", ErrorMessages.getErrorMessage(CardDetailInteractor.this.context,response.body().getErrorCode(), response.body().getErrorMessage()));
                            Analytics.track(Analytics.EVENT_API_ERROR, updateTrackingParams);
                        } else {
                            BusProvider.getBus().post(createIssueError(response.body().getStatus(), response.body().getErrorInfo(), step));
                            trackingParams.remove("status-code");
                            trackingParams.put("API", "Issue card:" + step);
                            // Only the first errorInfo entry supplies the tracked cause, so this
                            // branch expects at least one entry whenever errorMessage is empty.
                            trackingParams.put("cause", ErrorMessages.getErrorMessage(CardDetailInteractor.this.context,response.body().getErrorInfo().get(0).getErrorCode(), response.body().getErrorInfo().get(0).getErrorMessage()));
                            Analytics.track(Analytics.EVENT_API_ERROR, trackingParams);
                        }
                    }
                } else {
                    BusProvider.getBus().post(createError(response.raw().message(), response.raw().message(), String.valueOf(response.raw().code())));
                    updateTrackingParams.put("API", "Update Card API");
                    updateTrackingParams.put("cause", ErrorMessages.getErrorMessage(CardDetailInteractor.this.context,String.valueOf(response.raw().code()), response.message()));
                    updateTrackingParams.put("status-code", String.valueOf(response.raw().code()));
                    Analytics.track(Analytics.EVENT_HTTP_ERROR, updateTrackingParams);
                }
            }

            @Override
            public void onFailure(Call<CardResponse> call, Throwable t) {
                CardDetailInteractor.this.view.hideProgress();
                // Nothing is logged here. The same FileNotFoundException test as in createCard
                // decides between a permission request and an ENO01 error event.
                if (String.valueOf(t).contains("java.io.FileNotFoundException")) {
                    requestStoragePermission();
                } else {
                    BusProvider.getBus().post(createError(t.getMessage(), t.getMessage(), "ENO01"));
                }
            }
        });
    }

    /**
     * Sends one step of the multi-step issue flow with no photo, through the single-part issueCard
     * call. steps is sent as the total step count, together with instituteId. context is cast to
     * Activity, and action must not be null.
     */
    public void issueCard(final Context context, String instanceUrl, String appVersion, String appName, String requestId,
                          String apiKey, String cardId, String cardTemplateId, String userId, String identifier,
                          ArrayList<FormField> formFields, AuthView view, String action, int steps, String instituteId, String iid, String requestToken) {
        this.view = view;
        this.context = context;
        activity = (Activity) context;
        view.showProgress();
        view.clearErrors();
        OkHttpClient client = new OkHttpClient();

        try {
            client = new OkHttpClient.Builder().retryOnConnectionFailure(false).sslSocketFactory(new TlsSocketFactory(), TrustManagers.getSystemTrustManager())
                    .connectTimeout(100, TimeUnit.SECONDS)
                    .readTimeout(100, TimeUnit.SECONDS).build();
        } catch (Exception e) {
            e.printStackTrace();
        }

        Retrofit restAdapter = new Retrofit.Builder()
                .baseUrl(AppUtils.getApiBaseUrl(context)).client(client)
                .addConverterFactory(new OptionalConverterFactory())
                .addConverterFactory(GsonConverterFactory.create(new Gson())).build();
        SharedPreferenceData sharedPreference = new SharedPreferenceData();
        CardRequest data = new CardRequest.CardRequestBuilder()
                .withContext(context)
                .withConfig(sharedPreference)
                .withLanguage(LocaleHelper.getLocale(context))
                .withAppVersion(appVersion)
                .withAppType(appName)
                .withInstallationType(requestId)
                .withApiToken(apiKey)
                .withCardTemplateId(cardTemplateId)
                .withUserToken(userId)
                .withDeviceToken(identifier)
                .withFields(formFields)
                .withDeviceTimezone()
                .withTotalSteps(steps)
                .withStepAction(action)
                .withInstituteId(instituteId)
                .withRequestTimestamp()
                .build();

        // The card id is set only when non-empty, so a null or "" cardId leaves the request
        // without one.
        if (cardId != null && !cardId.equals(""))
            data.setCardId(cardId);
        CardApi api = restAdapter.create(CardApi.class);

        Call<CardResponse> call = api.issueCard(data);
        call.enqueue(new Callback<CardResponse>() {
            @Override
            public void onResponse(Call<CardResponse> call, Response<CardResponse> response) {
                CardDetailInteractor.this.view.hideProgress();

                if (response.body() != null) {
                    if (response.body().getStatus() == null)
                        return;
                    if (response.body().getStatus().equalsIgnoreCase("success")) {
                        if (action.equalsIgnoreCase("initialize")) {
                            UserSession.getInstance().setInitialized(false);
                        }
                        BusProvider.getBus().post(createSuccess(response.body(), action));
                    } else {

                        if (response.body().getErrorMessage() != null && !response.body().getErrorMessage().equalsIgnoreCase("")) {
                            BusProvider.getBus().post(createError(response.body().getStatus(), response.body().getErrorMessage(), response.body().getErrorCode()));
                            trackingParams.remove("status-code");
                            // Both API-error branches label the event "Issue card:" plus the
                            // action; an "initialize" step, for example, is tracked as "Issue
                            // card:initialize".
                            trackingParams.put("API", "Issue card:" + action);
                            trackingParams.put("cause", ErrorMessages.getErrorMessage(CardDetailInteractor.this.context,response.body().getErrorCode(), response.body().getErrorMessage()));
                            Analytics.track(Analytics.EVENT_API_ERROR, trackingParams);
                        } else {
                            BusProvider.getBus().post(createIssueError(response.body().getStatus(), response.body().getErrorInfo(), action));
                            trackingParams.remove("status-code");
                            trackingParams.put("API", "Issue card:" + action);
                            trackingParams.put("cause", ErrorMessages.getErrorMessage(CardDetailInteractor.this.context,response.body().getErrorInfo().get(0).getErrorCode(), response.body().getErrorInfo().get(0).getErrorMessage()));
                            Analytics.track(Analytics.EVENT_API_ERROR, trackingParams);
                        }
                    }
                } else {
                    // HTTP errors here are tracked under "Create Card API", the same label that
                    // createCard uses.
                    BusProvider.getBus().post(createError(response.raw().message(), response.raw().message(), String.valueOf(response.raw().code())));
                    trackingParams.put("API", "Create Card API");
                    trackingParams.put("cause", ErrorMessages.getErrorMessage(CardDetailInteractor.this.context,String.valueOf(response.raw().code()), response.message()));
                    trackingParams.put("status-code", String.valueOf(response.raw().code()));
                    Analytics.track(Analytics.EVENT_HTTP_ERROR, trackingParams);
                }
            }

            @Override
            public void onFailure(Call<CardResponse> call, Throwable t) {
                CardDetailInteractor.this.view.hideProgress();
                if (t != null) {
                    Log.e("CardDetailInteractor", String.valueOf(t.getMessage()));
                    t.printStackTrace();
                    if (String.valueOf(t).contains("java.io.FileNotFoundException")) {
                        requestStoragePermission();

                    } else {
                        // When the device is offline, the error goes to a snackbar with the ENO01
                        // message instead of the bus, so subscribers receive no event. An
                        // exception from showing the snackbar is only printed.
                        if (!AppUtils.isNetworkConnected(context)) {
                            try {
                                AppUtils.showSnackbar(ErrorMessages.getErrorMessage(context,"ENO01", ""), context, true);
                            } catch (Exception exp) {
                                exp.printStackTrace();
                            }
                        } else {
                            // When the device is online, an error event is posted under code
                            // ENO01, as createCard does.
                            BusProvider.getBus().post(createError(t.getMessage(), t.getMessage(), "ENO01"));
                        }
                    }
                }
            }
        });
    }

    /**
     * These three methods only wrap their arguments in event objects. The callbacks post the
     * objects on the bus, where subscribers receive them by type.
     */
    @Produce
    private CardResult createSuccess(CardResponse cardResponse, String step) {
        return new CardResult(cardResponse, step);
    }

    @Produce
    private CardDetailErrorEvent createError(String status, String errorMessage, String errorCode) {
        return new CardDetailErrorEvent(status, errorMessage, errorCode);
    }

    @Produce
    private CardIssueError createIssueError(String status, List<CardResponse.ErrorInfo> errorInfo, String action) {
        return new CardIssueError(status, errorInfo, action);
    }
}
