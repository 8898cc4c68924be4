/*
 * Sends a login request and reports the outcome asynchronously on the shared Otto bus rather than
 * through a return value. login stores the view, shows progress and clears errors, then builds a
 * Retrofit client whose converters turn the raw reply body into a LoginResponse, and enqueues the
 * call. The callbacks hide progress on the stored view, then post either a JwtResult or an
 * ErrorResult. The static access methods let those anonymous callbacks reach the presenter's
 * private view and builders. A second login call replaces the stored view, so callbacks still
 * pending report to the newer one.
 */
package app.login;

import com.dorbedex.dorbedex.Id123Application;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import app.auth.AppUrls;
import app.auth.AuthView;
import app.auth.BusProvider;
import app.common.AppUtils;
import app.common.JwtErrorChecker;
import app.common.LocaleHelper;
import app.common.OptionalConverterFactory;
import app.common.TlsSocketFactory;
import app.common.TrustManagers;
import androidx.annotation.VisibleForTesting;
import app.model.LoginRequest;
import app.model.LoginResponse;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Converter;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import prefs.SharedPreferenceData;
import com.squareup.otto.Bus;

public final class LoginPresenter implements AppUrls {
    private AuthView view;

    /** Passes the raw response body on as the URL field of a {@link LoginResponse}. */
    public static final class HtmlResponseConverter implements Converter<ResponseBody, LoginResponse> {
        public static final Companion companion = new Companion((DefaultConstructorMarker) null);
        /**
         * Retrofit asks each converter factory in turn. This one claims only responses declared as
         * LoginResponse and returns null for other types, so later factories such as Gson can
         * handle them.
         */
        private static final Converter.Factory factory = new Converter.Factory() {
            @Override
            public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
                Intrinsics.checkNotNullParameter(type, "type");
                Intrinsics.checkNotNullParameter(annotations, "annotations");
                Intrinsics.checkNotNullParameter(retrofit, "retrofit");
                if (type != LoginResponse.class) {
                    return null;
                }
                return new HtmlResponseConverter();
            }
        };

        /**
         * Reads the whole body into one string, which consumes it; the other three fields are set
         * to empty strings, not null.
         */
        @Override
        public LoginResponse convert(ResponseBody responseBody) throws IOException {
            Intrinsics.checkNotNullParameter(responseBody, "responseBody");
            String string = responseBody.string();
            Intrinsics.checkNotNullExpressionValue(string, "html");
            return new LoginResponse("", "", string, "");
        }

        public static final class Companion {
            private Companion() {
            }

            public /* synthetic */ Companion(DefaultConstructorMarker defaultConstructorMarker) {
                this();
            }

            /**
             * Returns the one shared factory instance, so every client built by login reuses it.
             */
            public final Converter.Factory getFactory() {
                return HtmlResponseConverter.factory;
            }
        }
    }

    /**
     * Returns the view set by the most recent login call; the callbacks read it when they run, not
     * when the request was made.
     */
    public static final /* synthetic */ AuthView access$getView$p(LoginPresenter loginPresenter) {
        return loginPresenter.view;
    }

    public static final /* synthetic */ ErrorResult access$newErrorResult(LoginPresenter loginPresenter, String str, String str2, String str3) {
        return loginPresenter.buildErrorResult(str, str2, str3);
    }

    public static final /* synthetic */ JwtResult access$newJwtResult(LoginPresenter loginPresenter, LoginResponse loginResponse) {
        return loginPresenter.buildJwtResult(loginResponse);
    }

    /**
     * Requires a non-null status, throwing otherwise, and replaces a null message with an empty
     * string; the code is passed on, and ErrorResult rejects a null there. Example: a failure
     * whose getMessage() is null yields status "", message "" and code "".
     */
    @VisibleForTesting
    private final ErrorResult buildErrorResult(String str, String str2, String str3) {
        String str4 = str;
        Intrinsics.checkNotNull(str4);
        String str5 = str2;
        // A failure without a message, such as some network errors, gets an empty one.
        if (str5 == null) {
            str5 = "";
        }
        Intrinsics.checkNotNull(str5);
        return new ErrorResult(str4, str5, str3);
    }

    @VisibleForTesting
    private final JwtResult buildJwtResult(LoginResponse loginResponse) {
        return new JwtResult(loginResponse);
    }

    /**
     * Takes the request URL, the email and the password, plus the view to report to; the view must
     * be non-null because it is used at once. The method returns right after enqueueing, and the
     * outcome arrives later on the bus.
     */
    public final void login(String str, String str2, String str3, AuthView authView) {
        this.view = authView;
        Intrinsics.checkNotNull(authView);
        authView.showProgress();
        AuthView authView2 = this.view;
        Intrinsics.checkNotNull(authView2);
        authView2.clearErrors();
        // This default client is kept if building the TLS-configured one throws, so the request is
        // still sent, just without that socket factory.
        OkHttpClient okHttpClient = new OkHttpClient();
        try {
            // Uses the custom TLS socket factory with the system trust manager and turns off
            // OkHttp's automatic retry on connection failure, so such a failure reaches onFailure
            // after one attempt.
            OkHttpClient sslSocketFactory = new OkHttpClient.Builder().retryOnConnectionFailure(false).sslSocketFactory(new TlsSocketFactory(), TrustManagers.getSystemTrustManager()).build();
            Intrinsics.checkNotNullExpressionValue(sslSocketFactory, "Builder()\n              \u2026\n                .build()");
            okHttpClient = sslSocketFactory;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Factory order matters: the HTML converter is registered ahead of Gson, so Gson never
        // parses a LoginResponse reply here, and the reply arrives as raw text in the URL field.
        Retrofit build = new Retrofit.Builder().baseUrl(AppUtils.getApiBaseUrl(Id123Application.Companion.getAppContext())).client(okHttpClient).addConverterFactory(new OptionalConverterFactory()).addConverterFactory(HtmlResponseConverter.companion.getFactory()).addConverterFactory(GsonConverterFactory.create()).build();
        // The first argument is the request URL, resolved against the API base URL. The body
        // combines the credentials with the locale, the stored preferences, the defaults and a
        // signature from the request builder.
        Call<LoginResponse> submitLogin = ((LoginApi) build.create(LoginApi.class)).submitLogin(str, new LoginRequest.Builder().context(Id123Application.Companion.getAppContext()).preferences(new SharedPreferenceData()).language(LocaleHelper.getLocale(Id123Application.Companion.getAppContext())).email(str2).password(str3).language(LocaleHelper.getLocale(Id123Application.Companion.getAppContext())).addDefaults().addSignature().build());
        Intrinsics.checkNotNull(submitLogin);
        submitLogin.enqueue(new Callback<LoginResponse>() {
            // Called on transport failures such as a lost connection or a timeout; the error is
            // posted with an empty status and code and the throwable's message.
            @Override
            public void onFailure(Call<LoginResponse> call, Throwable th) {

                Intrinsics.checkNotNullParameter(call, "call");
                Intrinsics.checkNotNullParameter(th, "error");
                AuthView access$getView$p = LoginPresenter.access$getView$p(LoginPresenter.this);
                Intrinsics.checkNotNull(access$getView$p);
                access$getView$p.hideProgress();
                th.printStackTrace();
                Bus bus = BusProvider.getBus();
                bus.post(LoginPresenter.access$newErrorResult(LoginPresenter.this, "", th.getMessage(), ""));
            }

            // Retrofit leaves the body null for non-2xx replies, which fall through to the error
            // branch at the end. When there is a body, a null token ends the callback without
            // posting anything.
            @Override
            public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                Intrinsics.checkNotNullParameter(call, "call");
                Intrinsics.checkNotNullParameter(response, "response");
                AuthView access$getView$p = LoginPresenter.access$getView$p(LoginPresenter.this);
                Intrinsics.checkNotNull(access$getView$p);
                access$getView$p.hideProgress();
                if (response.body() != null) {
                    LoginResponse body = response.body();
                    Intrinsics.checkNotNull(body);
                    if (body.getToken() != null) {
                        LoginResponse body2 = response.body();
                        Intrinsics.checkNotNull(body2);
                        // A valid callback URL is posted directly; otherwise the URL field holds JSON to parse.
                        if (body2.getUrl() != null) {
                            LoginResponse body3 = response.body();
                            Intrinsics.checkNotNull(body3);
                            // When JwtErrorChecker accepts the URL, the URL and the code are
                            // reposted in a fresh response whose other fields are empty.
                            if (JwtErrorChecker.isValid(body3.getUrl())) {
                                Bus bus2 = BusProvider.getBus();
                                LoginPresenter loginPresenter = LoginPresenter.this;
                                LoginResponse body4 = response.body();
                                Intrinsics.checkNotNull(body4);
                                String url = body4.getUrl();
                                LoginResponse body5 = response.body();
                                Intrinsics.checkNotNull(body5);
                                bus2.post(LoginPresenter.access$newJwtResult(loginPresenter, new LoginResponse("", "", url, body5.getCode())));
                                return;
                            }
                        }
                        Gson gson = new Gson();
                        LoginResponse body6 = response.body();
                        Intrinsics.checkNotNull(body6);
                        try {
                            // When the URL field holds a JSON object, its fields replace the outer
                            // response. A null URL also makes fromJson return null, so the
                            // original body is posted.
                            LoginResponse loginResponse = (LoginResponse) gson.fromJson(body6.getUrl(), LoginResponse.class);
                            // An empty reply reads as null; it is posted as it came, as is text that is not JSON
                            if (loginResponse == null) loginResponse = body6;
                            Bus bus3 = BusProvider.getBus();
                            LoginPresenter loginPresenter2 = LoginPresenter.this;
                            Intrinsics.checkNotNullExpressionValue(loginResponse, "jwtCallBackUrlResponse");
                            bus3.post(LoginPresenter.access$newJwtResult(loginPresenter2, loginResponse));
                        } catch (JsonSyntaxException e) {
                            BusProvider.getBus().post(LoginPresenter.access$newJwtResult(LoginPresenter.this, body6));
                        }
                        return;
                    }
                    return;
                }
                // Non-2xx path: the status is empty, the message is the HTTP reason phrase and the
                // code is the numeric status as text; for example, a 401 reply gives code "401".
                Bus bus4 = BusProvider.getBus();
                bus4.post(LoginPresenter.access$newErrorResult(LoginPresenter.this, "", response.message(), String.valueOf(response.raw().code())));
            }
        });
    }
}
