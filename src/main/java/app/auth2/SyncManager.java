package app.auth2;

import android.content.Context;

import analytics.Analytics;

import app.auth.AppUrls;
import app.auth.AuthView;
import app.auth.BusProvider;

import app.common.AppUtils;
import app.common.ErrorMessages;
import app.common.LocaleHelper;
import app.common.OptionalConverterFactory;
import app.common.TrustManagers;


import java.util.HashMap;


import model.SyncRequest;
import model.SyncResponse;


import session.UserSession;

import app.common.TlsSocketFactory;
import com.squareup.otto.Produce;
import okhttp3.OkHttpClient;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Sends sync requests and posts the outcome on the shared bus. syncUser posts foreground events
 * and syncUserIfIdle posts background ones.
 */
public class SyncManager implements AppUrls {

    private AuthView loader;
    private Context context;

    /**
     * One map serves every analytics event from this instance; keys not overwritten stay from
     * earlier events.
     */
    private final HashMap<String, Object> params = new HashMap<>();

    @Produce
    private DashboardErrorEvent createSyncError(String title, String message, String code) {
        return new DashboardErrorEvent(title, message, code);
    }

    @Produce
    private SyncSuccessEvent createSyncSuccess(SyncResponse response, String apiPath) {
        return new SyncSuccessEvent(response, apiPath);
    }

    @Produce
    private BackgroundSyncErrorEvent createBackgroundSyncError(String title, String message, String code) {
        return new BackgroundSyncErrorEvent(title, message, code);
    }

    @Produce
    private BackgroundSyncSuccessEvent createBackgroundSyncSuccess(SyncResponse response, String apiPath) {
        return new BackgroundSyncSuccessEvent(response, apiPath);
    }

    /**
     * Foreground sync. It always sends, even while UserSession reports another sync running.
     */
    public void syncUser(final Context context, String merchantId, String appId, String applicationId,
                         String currentLanguage, String deviceId, AuthView loader, String apiPath) {

        this.loader = loader;
        this.context = context;

        this.loader.showProgress();
        this.loader.clearErrors();

        // Pending requests are cleared before this sync starts.
        UserSession.getInstance().clearPending();

        OkHttpClient client = new OkHttpClient();

        try {

            client = new OkHttpClient.b_2()
                    .e(false)
                    .f(new TlsSocketFactory(), TrustManagers.getSystemTrustManager())
                    .a();

        } catch (Exception e) {

            e.printStackTrace();

        }

        Retrofit retrofit = new Retrofit.b_2()
                .b(AppUtils.getApiBaseUrl(context))
                .f(client)
                .a(new OptionalConverterFactory())
                .a(GsonConverterFactory.create())
                .d();

        AuthApi authApi = retrofit.b(AuthApi.class);

        String currentLocale = LocaleHelper.getLocale(context);

        SyncRequest request = new SyncRequest.Builder()
                .l(context)
                .o(currentLocale)
                .k(appId)
                .j(applicationId)
                .q(currentLanguage)
                .n(deviceId)
                .m()
                .p()
                .i();

        Call<SyncResponse> call = authApi.sync(request);

        // Set before enqueueing, so syncUserIfIdle skips until one of the callbacks below resets
        // it.
        UserSession.getInstance().setSyncing(true);

        call.Z(new Callback<SyncResponse>() {

            @Override
            public void b(Call<SyncResponse> call, Response<SyncResponse> response) {

                // Both callbacks reset the flag and complete the request before anything else, so
                // later early returns still leave the session updated.
                UserSession.getInstance().setSyncing(false);

                UserSession.getInstance().completeRequest();

                // Progress stays visible while other requests remain pending.
                if (UserSession.getInstance().getPendingRequests() == 0) {

                    SyncManager.this.loader.hideProgress();

                }

                if (response.a() != null) {

                    // A body without a status posts nothing.
                    if (response.a().g() == null) {

                        return;

                    }

                    if (response.a().g().equalsIgnoreCase("success")) {

                        // apiPath is passed through so receivers can read it back via
                        // getSourceTag.
                        BusProvider.getBus().i(createSyncSuccess(response.a(), apiPath));

                        return;

                    }

                    // The event message is built from e() of the body, while the analytics cause
                    // below uses f().
                    BusProvider.getBus().i(createSyncError("", ErrorMessages.build(SyncManager.this.context, response.a().d(),
                            response.a().e()), response.a().d()));

                    params.put("API", "Sync API");
                    params.put("cause", ErrorMessages.build(SyncManager.this.context, response.a().d(),
                            response.a().f()));

                    Analytics.trackEvent(Analytics.EVENT_ERROR, params);

                } else {

                    // With a null body, the event and the analytics use the raw HTTP response.
                    BusProvider.getBus().i(createSyncError(null, response.f().t(),
                            String.valueOf(response.f().e())));

                    params.put("API", "Sync API");
                    params.put("cause", ErrorMessages.build(SyncManager.this.context, String.valueOf(response.f().e()),
                            response.e()));
                    params.put("status-code", String.valueOf(response.f().e()));

                    Analytics.trackEvent(Analytics.EVENT_FAILURE, params);

                }

            }

            @Override
            public void a(Call<SyncResponse> call, Throwable t) {

                // Wrapped so that an exception while updating the session or posting is printed
                // instead of escaping the callback.
                try {

                    UserSession.getInstance().setSyncing(false);

                    UserSession.getInstance().completeRequest();

                    if (UserSession.getInstance().getPendingRequests() == 0) {

                        SyncManager.this.loader.hideProgress();

                    }

                    t.printStackTrace();
                    BusProvider.getBus().i(createSyncError(null, t.getMessage(), "ENO01"));

                } catch (Exception e) {

                    e.printStackTrace();

                }

            }
        });

    }

    /**
     * Background sync. While UserSession reports a sync running, the call does nothing, so
     * overlapping calls are dropped rather than queued.
     */
    public void syncUserIfIdle(final Context context, String merchantId, String appId, String applicationId,
                               String currentLanguage, String deviceId, AuthView loader, String apiPath) {

        // Skipped while another sync is still running.
        if (!UserSession.getInstance().isSyncing()) {

            this.loader = loader;
            this.context = context;

            this.loader.showProgress();
            this.loader.clearErrors();

            OkHttpClient client = new OkHttpClient();

            try {

                client = new OkHttpClient.b_2()
                        .e(false)
                        .f(new TlsSocketFactory(), TrustManagers.getSystemTrustManager())
                        .a();

            } catch (Exception e) {

                e.printStackTrace();

            }

            // The base URL is chosen for apiPath, unlike syncUser, which uses the default.
            Retrofit retrofit = new Retrofit.b_2()
                    .b(AppUtils.getApiBaseUrlForPath(context, apiPath))
                    .f(client)
                    .a(new OptionalConverterFactory())
                    .a(GsonConverterFactory.create())
                    .d();

            AuthApi authApi = retrofit.b(AuthApi.class);

            String currentLocale = LocaleHelper.getLocale(context);

            SyncRequest request = new SyncRequest.Builder()
                    .l(context)
                    .o(currentLocale)
                    .k(appId)
                    .j(applicationId)
                    .q(currentLanguage)
                    .n(deviceId)
                    .m()
                    .p()
                    .i();

            Call<SyncResponse> call = authApi.sync(request);

            // Set before enqueueing so that a second call made meanwhile is skipped.
            UserSession.getInstance().setSyncing(true);

            call.Z(new Callback<SyncResponse>() {

                @Override
                public void b(Call<SyncResponse> call, Response<SyncResponse> response) {

                    // Hidden unconditionally here; the pending-request count is not consulted.
                    SyncManager.this.loader.hideProgress();

                    if (response.a() != null) {

                        if (response.a().g() == null) {

                            return;

                        }

                        if (response.a().g().equalsIgnoreCase("success")) {

                            // A background success carries apiPath as its source tag.
                            BusProvider.getBus().i(createBackgroundSyncSuccess(response.a(), apiPath));

                            return;

                        }

                        BusProvider.getBus().i(createBackgroundSyncError("", ErrorMessages.build(SyncManager.this.context, response.a().d(),
                                response.a().e()), response.a().d()));

                        params.put("API", "Sync API");
                        params.put("cause", ErrorMessages.build(SyncManager.this.context, response.a().d(),
                                response.a().f()));

                        Analytics.trackEvent(Analytics.EVENT_ERROR, params);

                    } else {

                        BusProvider.getBus().i(createSyncError(null, response.f().t(),
                                String.valueOf(response.f().e())));

                        params.put("API", "Sync API");
                        params.put("cause", ErrorMessages.build(SyncManager.this.context, String.valueOf(response.f().e()),
                                response.e()));
                        params.put("status-code", String.valueOf(response.f().e()));

                        Analytics.trackEvent(Analytics.EVENT_FAILURE, params);

                    }

                }

                @Override
                public void a(Call<SyncResponse> call, Throwable t) {

                    // Uses the loader passed to this call, captured by the closure, not the field
                    // a later call may have replaced.
                    loader.hideProgress();

                    t.printStackTrace();
                    // Uses the same "ENO01" code as foreground failures but is posted as a
                    // background error.
                    BusProvider.getBus().i(createBackgroundSyncError(null, t.getMessage(), "ENO01"));

                }
            });

        }

    }

}
