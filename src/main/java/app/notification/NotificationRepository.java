/*
 * Sends the notification list and notification meta requests, each through a freshly built OkHttp
 * client and Retrofit instance, and reports outcomes by posting result or error objects on the bus
 * from BusProvider. fetchNotifications and fetchNotificationMeta store the caller's AuthView in a
 * shared field, show progress, build an IssueCardResponse from their arguments and enqueue it.
 * Their anonymous callbacks later hide progress through getLoadingView and post an object made by
 * one of the four private factory methods, reached through the static to... accessors. The meta
 * path also reads and updates the UserSession singleton, while fetchMetaAndSaveCount uses neither
 * bus nor view and hands its response to CardCountCallback.
 */
package app.notification;

import com.dorbedex.dorbedex.Id123Application;

import app.auth.AppUrls;
import app.auth.AuthView;
import app.auth.BusProvider;
import app.common.AppUtils;
import app.common.LocaleHelper;
import app.common.OptionalConverterFactory;
import app.common.TlsSocketFactory;
import app.common.TrustManagers;


import app.model.IssueCardResponse;
import app.model.NotificationDataResponse;
import app.model.NotificationMetaResponse;


import kotlin.jvm.internal.Intrinsics;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import prefs.SharedPreferenceData;
import session.UserSession;
import com.squareup.otto.Produce;
import kotlin.text.StringsKt;
import retrofit2.converter.gson.GsonConverterFactory;


public final class NotificationRepository implements AppUrls {
    /**
     * Set by fetchNotifications and fetchNotificationMeta and read by their callbacks only when a
     * response arrives, so a callback hides progress on the view stored by the most recent call,
     * which may belong to a later request.
     */
    private AuthView loadingView;

    /**
     * A null errorMessage fails here with NullPointerException; a null status or errorCode is
     * rejected by the MetaErrorResult constructor instead.
     */
    @Produce
    private final MetaErrorResult createMetaError(String status, String errorMessage, String errorCode) {
        Intrinsics.checkNotNull(errorMessage);
        return new MetaErrorResult(status, errorMessage, errorCode);
    }

    /**
     * Clears the session's in-progress flag before building the result, so every error that
     * fetchNotificationMeta posts through toDataErrorResult also resets that flag, even when a
     * null errorMessage then throws.
     */
    @Produce
    private final DataErrorResult createDataError(String status, String errorMessage, String errorCode) {
        UserSession session = UserSession.Companion.getInstance();
        Intrinsics.checkNotNull(session);
        session.setInProgress(false);
        Intrinsics.checkNotNull(errorMessage);
        return new DataErrorResult(status, errorMessage, errorCode);
    }

    /**
     * Both result factories are reached only after the callback checked the body for null and a
     * "success" status, so this null check is a second guard.
     */
    @Produce
    private final MetaResponseHolder createMetaResult(NotificationMetaResponse response) {
        Intrinsics.checkNotNull(response);
        return new MetaResponseHolder(response);
    }

    @Produce
    private final DataResponseHolder createDataResult(NotificationDataResponse response) {
        Intrinsics.checkNotNull(response);
        return new DataResponseHolder(response);
    }

    /**
     * Returns right after enqueueing; the outcome arrives later on the bus. Unlike
     * fetchNotificationMeta it has no UserSession guard, so overlapping calls each send a request.
     * Offset and limit go into the request's page and pageSize fields.
     */
    public final void fetchNotifications(String host, String authToken, String appHash,
            String from, String to, String notificationId, String type,
            Integer offset, Integer limit, AuthView loadingView, String region) {
        Intrinsics.checkNotNullParameter(region, "region");
        this.loadingView = loadingView;
        if (loadingView != null) loadingView.showProgress();
        AuthView lv = this.loadingView;
        if (lv != null) lv.clearErrors();

        // The default client is built first so that, if configuring the TLS socket factory throws,
        // the request still goes out on this plain client; the exception is only printed.
        OkHttpClient client = new OkHttpClient();
        try {
            // With connection retries off, OkHttp reports a failed connection once, to onFailure,
            // instead of retrying it silently.
            client = new OkHttpClient.Builder().retryOnConnectionFailure(false)
                    .sslSocketFactory(new TlsSocketFactory(), TrustManagers.getSystemTrustManager())
                    .build();
        } catch (Exception e) { e.printStackTrace(); }

        // Retrofit asks converter factories in the order added, so OptionalConverterFactory gets
        // the first chance at each type and Gson handles the rest; endpoint paths resolve against
        // the base URL from AppUtils.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(AppUtils.getApiBaseUrl(Id123Application.Companion.getAppContext()))
                .client(client)
                .addConverterFactory(new OptionalConverterFactory())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        IssueCardResponse request = new IssueCardResponse.Builder()
                .context(Id123Application.Companion.getAppContext())
                .sharedPreferenceData(new SharedPreferenceData())
                .language(LocaleHelper.getLocale(Id123Application.Companion.getAppContext()))
                .token(authToken)
                .deviceId(appHash)
                .email(from)
                .phone(to)
                .name(notificationId)
                .code(type)
                .page(offset)
                .pageSize(limit)
                .withDefaults()
                .withAuth()
                .build();

        // The client, Retrofit instance and API proxy are all created per call; nothing is reused
        // between requests.
        NotificationApi api = retrofit.create(NotificationApi.class);
        Call<NotificationDataResponse> call = api.fetchNotificationData(request);
        Intrinsics.checkNotNull(call);

        // enqueue runs the request off the calling thread; on Android, Retrofit delivers both
        // callbacks on the main thread.
        call.enqueue(new Callback<NotificationDataResponse>() {
            @Override
            public void onFailure(Call<NotificationDataResponse> call, Throwable error) {
                Intrinsics.checkNotNullParameter(call, "call");
                Intrinsics.checkNotNullParameter(error, "error");
                // Transport and body-conversion errors end here; the message falls back to the
                // exception's toString when it has none, and the code is the fixed "ENO01".
                AuthView lv = NotificationRepository.getLoadingView(NotificationRepository.this);
                if (lv != null) lv.hideProgress();
                error.printStackTrace();
                BusProvider.getBus().post(NotificationRepository.toMetaErrorResult(
                        NotificationRepository.this, "",
                        error.getMessage() != null ? error.getMessage() : error.toString(), "ENO01"));
            }

            @Override
            public void onResponse(Call<NotificationDataResponse> call, Response<NotificationDataResponse> response) {
                Intrinsics.checkNotNullParameter(call, "call");
                Intrinsics.checkNotNullParameter(response, "response");
                AuthView lv = NotificationRepository.getLoadingView(NotificationRepository.this);
                // Progress is hidden before any branch, so every response, success or not, stops
                // it.
                if (lv != null) lv.hideProgress();

                // No body, or a body with a null status, posts an error. A status that
                // passes the "success" check posts the data.
                if (response.body() != null) {
                    NotificationDataResponse body = response.body();
                    Intrinsics.checkNotNull(body);
                    // An error is posted on this path, and the progress has already been hidden.
                    if (body.getStatus() == null) {
                        // The error code is the HTTP status as text: a 200 reply whose body lacks
                        // a status posts code "200" with the HTTP reason phrase.
                        BusProvider.getBus().post(NotificationRepository.toMetaErrorResult(
                                NotificationRepository.this, "", response.message(),
                                String.valueOf(response.raw().code())));
                        return;
                    }
                    body = response.body();
                    Intrinsics.checkNotNull(body);
                    // Case-insensitive, so "Success" matches; a status such as "failed" takes the
                    // else branch and posts the HTTP status, e.g. "200", with the reason phrase.
                    if (StringsKt.equals(body.getStatus(), "success", true)) {
                        BusProvider.getBus().post(NotificationRepository.toDataResult(
                                NotificationRepository.this, response.body()));
                    } else {
                        BusProvider.getBus().post(NotificationRepository.toMetaErrorResult(
                                NotificationRepository.this, "", response.message(),
                                String.valueOf(response.raw().code())));
                    }
                } else {
                    // Retrofit leaves body() null for non-2xx replies, so a 404 reply posts code
                    // "404" here.
                    BusProvider.getBus().post(NotificationRepository.toMetaErrorResult(
                            NotificationRepository.this, "", response.message(),
                            String.valueOf(response.raw().code())));
                }
            }
        });
    }

    /**
     * Sends the meta request unless the session reports one in progress. Before enqueueing it
     * calls startProgress and setSyncing(true); both callbacks call setSyncing(false) and
     * clearProgress, and error results also call setInProgress(false) through createDataError.
     */
    public final void fetchNotificationMeta(String host, String cardId, String authToken, String appHash,
            String from, String to, AuthView loadingView, String region) {
        Intrinsics.checkNotNullParameter(region, "region");
        UserSession session = UserSession.Companion.getInstance();
        Intrinsics.checkNotNull(session);
        // A meta request is already running.
        if (session.isInProgress()) return;

        this.loadingView = loadingView;
        if (loadingView != null) loadingView.showProgress();
        AuthView lv = this.loadingView;
        if (lv != null) lv.clearErrors();

        UserSession session2 = UserSession.Companion.getInstance();
        Intrinsics.checkNotNull(session2);
        session2.startProgress();

        OkHttpClient client = new OkHttpClient();
        try {
            client = new OkHttpClient.Builder().retryOnConnectionFailure(false)
                    .sslSocketFactory(new TlsSocketFactory(), TrustManagers.getSystemTrustManager())
                    .build();
        } catch (Exception e) { e.printStackTrace(); }

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(AppUtils.getApiBaseUrl(Id123Application.Companion.getAppContext()))
                .client(client)
                .addConverterFactory(new OptionalConverterFactory())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        // Unlike fetchNotifications, no name, code, page or pageSize is set on this request.
        IssueCardResponse request = new IssueCardResponse.Builder()
                .context(Id123Application.Companion.getAppContext())
                .sharedPreferenceData(new SharedPreferenceData())
                .language(LocaleHelper.getLocale(Id123Application.Companion.getAppContext()))
                .token(authToken)
                .deviceId(appHash)
                .email(from)
                .phone(to)
                .withDefaults()
                .withAuth()
                .build();

        NotificationApi api = retrofit.create(NotificationApi.class);
        Call<NotificationMetaResponse> call = api.fetchNotificationMeta(request);
        UserSession session3 = UserSession.Companion.getInstance();
        Intrinsics.checkNotNull(session3);
        // Set just before enqueue; each callback resets it to false as its first session step.
        session3.setSyncing(true);
        Intrinsics.checkNotNull(call);

        call.enqueue(new Callback<NotificationMetaResponse>() {
            @Override
            public void onFailure(Call<NotificationMetaResponse> call, Throwable error) {
                Intrinsics.checkNotNullParameter(call, "call");
                Intrinsics.checkNotNullParameter(error, "error");
                UserSession s = UserSession.Companion.getInstance();
                Intrinsics.checkNotNull(s);
                s.setSyncing(false);
                UserSession s2 = UserSession.Companion.getInstance();
                Intrinsics.checkNotNull(s2);
                s2.clearProgress();
                UserSession s3 = UserSession.Companion.getInstance();
                Intrinsics.checkNotNull(s3);
                // Progress is hidden only when getPendingCount() is 0; otherwise the view keeps
                // its progress indicator.
                if (s3.getPendingCount() == 0) {
                    AuthView lv = NotificationRepository.getLoadingView(NotificationRepository.this);
                    if (lv != null) lv.hideProgress();
                }
                error.printStackTrace();
                BusProvider.getBus().post(NotificationRepository.toDataErrorResult(
                        NotificationRepository.this, "",
                        error.getMessage() != null ? error.getMessage() : error.toString(), "ENO01"));
            }

            @Override
            public void onResponse(Call<NotificationMetaResponse> call, Response<NotificationMetaResponse> response) {
                Intrinsics.checkNotNullParameter(call, "call");
                Intrinsics.checkNotNullParameter(response, "response");
                // The try covers the session updates and every bus post; an exception thrown in
                // them posts nothing and only hides progress when getPendingCount() is 0.
                try {
                    UserSession s = UserSession.Companion.getInstance();
                    Intrinsics.checkNotNull(s);
                    s.setSyncing(false);
                    UserSession s2 = UserSession.Companion.getInstance();
                    Intrinsics.checkNotNull(s2);
                    s2.clearProgress();
                    UserSession s3 = UserSession.Companion.getInstance();
                    Intrinsics.checkNotNull(s3);
                    if (s3.getPendingCount() == 0) {
                        AuthView lv = NotificationRepository.getLoadingView(NotificationRepository.this);
                        if (lv != null) lv.hideProgress();
                    }

                    if (response.body() != null) {
                        NotificationMetaResponse body = response.body();
                        Intrinsics.checkNotNull(body);
                        // A null status posts an error.
                        if (body.getStatus() == null) {
                            BusProvider.getBus().post(NotificationRepository.toDataErrorResult(
                                    NotificationRepository.this, "", response.message(),
                                    String.valueOf(response.raw().code())));
                            return;
                        }
                        body = response.body();
                        Intrinsics.checkNotNull(body);
                        // Only this branch posts a MetaResponseHolder; the other posting branches
                        // use toDataErrorResult.
                        if (StringsKt.equals(body.getStatus(), "success", true)) {
                            BusProvider.getBus().post(NotificationRepository.toMetaResult(
                                    NotificationRepository.this, response.body()));
                        } else {
                            BusProvider.getBus().post(NotificationRepository.toDataErrorResult(
                                    NotificationRepository.this, "", response.message(),
                                    String.valueOf(response.raw().code())));
                        }
                    } else {
                        // No body, as for non-2xx replies, posts the HTTP status and reason
                        // phrase.
                        BusProvider.getBus().post(NotificationRepository.toDataErrorResult(
                                NotificationRepository.this, "", response.message(),
                                String.valueOf(response.raw().code())));
                    }
                } catch (Exception e) {
                    UserSession s = UserSession.Companion.getInstance();
                    Intrinsics.checkNotNull(s);
                    if (s.getPendingCount() == 0) {
                        AuthView lv = NotificationRepository.getLoadingView(NotificationRepository.this);
                        if (lv != null) lv.hideProgress();
                    }
                }
            }
        });
    }

    /**
     * Sends the meta request with cardId set but no view, session guard or bus: the response goes
     * to CardCountCallback, which stores the card invitation count. It therefore runs even while a
     * fetchNotificationMeta request is in progress, and callers see the outcome only through the
     * stored value.
     */
    public final void fetchMetaAndSaveCount(String host, String cardId, String authToken, String appHash,
            String from, String to, SharedPreferenceData sharedPreferenceData, String region) {
        Intrinsics.checkNotNullParameter(sharedPreferenceData, "sharedPreferenceData");
        Intrinsics.checkNotNullParameter(region, "region");

        OkHttpClient client = new OkHttpClient();
        try {
            client = new OkHttpClient.Builder().retryOnConnectionFailure(false)
                    .sslSocketFactory(new TlsSocketFactory(), TrustManagers.getSystemTrustManager())
                    .build();
        } catch (Exception e) { e.printStackTrace(); }

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(AppUtils.getApiBaseUrl(Id123Application.Companion.getAppContext()))
                .client(client)
                .addConverterFactory(new OptionalConverterFactory())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        IssueCardResponse request = new IssueCardResponse.Builder()
                .context(Id123Application.Companion.getAppContext())
                .sharedPreferenceData(new SharedPreferenceData())
                .language(LocaleHelper.getLocale(Id123Application.Companion.getAppContext()))
                .cardId(cardId)
                .token(authToken)
                .deviceId(appHash)
                .email(from)
                .phone(to)
                .withDefaults()
                .withAuth()
                .build();

        NotificationApi api = retrofit.create(NotificationApi.class);
        Call<NotificationMetaResponse> call = api.fetchNotificationMeta(request);
        Intrinsics.checkNotNull(call);
        // Each call gets its own CardCountCallback bound to the given preference store.
        call.enqueue(new CardCountCallback(sharedPreferenceData));
    }

    /**
     * These static accessors let the anonymous callbacks, which hold NotificationRepository.this,
     * read loadingView and reach the private factory methods; each forwards to one private member.
     */
    public static final AuthView getLoadingView(NotificationRepository repo) {
        return repo.loadingView;
    }

    public static final MetaErrorResult toMetaErrorResult(NotificationRepository repo, String status,
            String errorMessage, String errorCode) {
        return repo.createMetaError(status, errorMessage, errorCode);
    }

    public static final DataErrorResult toDataErrorResult(NotificationRepository repo, String status,
            String errorMessage, String errorCode) {
        return repo.createDataError(status, errorMessage, errorCode);
    }

    public static final MetaResponseHolder toMetaResult(NotificationRepository repo, NotificationMetaResponse response) {
        return repo.createMetaResult(response);
    }

    public static final DataResponseHolder toDataResult(NotificationRepository repo, NotificationDataResponse response) {
        return repo.createDataResult(response);
    }
}
