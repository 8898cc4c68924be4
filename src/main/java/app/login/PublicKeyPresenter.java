/*
 * Fetches a public key response from a URL the caller gives and reports the outcome on the shared
 * Otto bus. fetchPublicKey stores the view, shows progress, clears errors and enqueues a GET
 * through a Retrofit client that uses the default HTTP client and Gson. The callbacks hide
 * progress on the stored view and post either a PublicKeyResult or an ErrorDetails. The static
 * access methods let the anonymous callback reach the private view and builders.
 */
package app.login;

import com.dorbedex.dorbedex.Id123Application;

import app.auth.AppUrls;
import app.auth.AuthView;
import app.auth.BusProvider;
import app.common.AppUtils;

import androidx.annotation.VisibleForTesting;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import okhttp3.OkHttpClient;

import app.model.PublicKeyResponse;
import com.squareup.otto.Bus;

public final class PublicKeyPresenter implements AppUrls {
    private AuthView view;

    public static final /* synthetic */ AuthView access$getView$p(PublicKeyPresenter publicKeyPresenter) {
        return publicKeyPresenter.view;
    }

    public static final /* synthetic */ ErrorDetails access$newErrorResult(PublicKeyPresenter publicKeyPresenter, String str, String str2, String str3) {
        return publicKeyPresenter.buildErrorResult(str, str2, str3);
    }

    public static final /* synthetic */ app.login.PublicKeyResult access$newKeyResult(PublicKeyPresenter publicKeyPresenter, PublicKeyResponse publicKeyResponse) {
        return publicKeyPresenter.buildKeyResult(publicKeyResponse);
    }

    /**
     * Requires a non-null status and turns a null message into an empty string; ErrorDetails then
     * rejects a null code. Example: a timeout with no message posts status "", message "" and code
     * "".
     */
    @VisibleForTesting
    private final ErrorDetails buildErrorResult(String str, String str2, String str3) {
        String str4 = str;
        Intrinsics.checkNotNull(str4);
        String str5 = str2;
        // A failure without a message, such as some network errors, gets an empty one.
        if (str5 == null) {
            str5 = "";
        }
        Intrinsics.checkNotNull(str5);
        return new ErrorDetails(str4, str5, str3);
    }

    /**
     * Throws on a null response; the only caller passes a body it has already checked for null.
     */
    @VisibleForTesting
    private final app.login.PublicKeyResult buildKeyResult(PublicKeyResponse publicKeyResponse) {
        PublicKeyResponse publicKeyResponse2 = publicKeyResponse;
        Intrinsics.checkNotNull(publicKeyResponse2);
        return new app.login.PublicKeyResult(publicKeyResponse2);
    }

    /**
     * The view must be non-null. str is the request URL, resolved against the API base URL, and
     * the method returns before the reply arrives.
     */
    public final void fetchPublicKey(AuthView authView, String str) {
        AuthView authView2 = authView;
        this.view = authView2;
        Intrinsics.checkNotNull(authView2);
        authView2.showProgress();
        AuthView authView3 = this.view;
        Intrinsics.checkNotNull(authView3);
        authView3.clearErrors();
        new OkHttpClient();
        PublicKeyApi publicKeyApi = (PublicKeyApi) new Retrofit.Builder().baseUrl(AppUtils.getApiBaseUrl(Id123Application.Companion.getAppContext())).addConverterFactory(GsonConverterFactory.create()).build().create(PublicKeyApi.class);
        Call<PublicKeyResponse> fetchPublicKey = publicKeyApi.fetchPublicKey(str);
        Intrinsics.checkNotNull(fetchPublicKey);
        fetchPublicKey.enqueue(new Callback<PublicKeyResponse>() {
            // A transport failure posts an ErrorDetails with an empty status and code and the
            // throwable's message, or an empty message if it has none.
            @Override
            public void onFailure(Call<PublicKeyResponse> call, Throwable th) {
                Intrinsics.checkNotNullParameter(call, "call");
                Intrinsics.checkNotNullParameter(th, "error");
                AuthView access$getView$p = PublicKeyPresenter.access$getView$p(PublicKeyPresenter.this);
                Intrinsics.checkNotNull(access$getView$p);
                access$getView$p.hideProgress();
                th.printStackTrace();
                BusProvider.getBus().post(PublicKeyPresenter.access$newErrorResult(PublicKeyPresenter.this, "", th.getMessage(), ""));
            }

            // There are three outcomes. No body, as on a non-2xx reply, posts an ErrorDetails with
            // the reason phrase and the HTTP code. A body with a null status posts nothing.
            // Otherwise the status string picks the event.
            @Override
            public void onResponse(Call<PublicKeyResponse> call, Response<PublicKeyResponse> response) {
                Bus bus;
                Object access$newKeyResult;
                Intrinsics.checkNotNullParameter(call, "call");
                Intrinsics.checkNotNullParameter(response, "response");
                AuthView access$getView$p = PublicKeyPresenter.access$getView$p(PublicKeyPresenter.this);
                Intrinsics.checkNotNull(access$getView$p);
                access$getView$p.hideProgress();
                Response<PublicKeyResponse> response2 = response;
                if (response2.body() != null) {
                    PublicKeyResponse body = response.body();
                    Intrinsics.checkNotNull(body);
                    if (body.getStatus() == null) {
                        return;
                    }
                    PublicKeyResponse body2 = response.body();
                    Intrinsics.checkNotNull(body2);
                    // The match ignores case, so "success" and "SUCCESS" both yield a
                    // PublicKeyResult. Any other status, such as "failed", posts an ErrorDetails
                    // that carries it as the status, with an empty message and code.
                    if (StringsKt.equals(body2.getStatus(), "success", true)) {
                        bus = BusProvider.getBus();
                        access$newKeyResult = PublicKeyPresenter.access$newKeyResult(PublicKeyPresenter.this, response.body());
                    } else {
                        bus = BusProvider.getBus();
                        PublicKeyResponse body3 = response.body();
                        Intrinsics.checkNotNull(body3);
                        access$newKeyResult = PublicKeyPresenter.access$newErrorResult(PublicKeyPresenter.this, body3.getStatus(), "", "");
                    }
                } else {
                    bus = BusProvider.getBus();
                    access$newKeyResult = PublicKeyPresenter.access$newErrorResult(PublicKeyPresenter.this, "", response.message(), String.valueOf(response.raw().code()));
                }
                // One post serves the three posting branches; the null-status branch has already
                // returned, so bus is always assigned here.
                bus.post(access$newKeyResult);
            }
        });
    }
}
