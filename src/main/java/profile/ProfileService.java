/*
 * Builds and sends one update-profile request per sendRequest call. It fills a ProfileBody from
 * the arguments plus the device timezone, locale and timestamp, and builds a fresh Retrofit API
 * for the chosen region. The body goes as plain JSON, or as multipart when a photo file exists.
 * The asynchronous callback hides the view's progress, posts at most one event, and logs analytics
 * for API and HTTP errors. The context, view and analytics map are fields that each call
 * overwrites and the callback reads later, so overlapping calls on one instance all report to the
 * latest call's view.
 */
package profile;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.squareup.otto.Produce;

import java.io.File;
import java.util.HashMap;

import analytics.Analytics;
import app.auth.AuthView;
import app.auth.BusProvider;
import app.common.AppUtils;
import app.common.DateFormatter;
import app.common.ErrorMessages;
import app.common.LocaleHelper;
import app.common.OptionalConverterFactory;
import app.common.TlsSocketFactory;
import app.common.TrustManagers;
import migration.MigrationInfo;
import migration.MigrationRequest;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import requests.ProfileRequest;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

/**
 * Sends a profile request to the API of the given region: action "update" (the profile fields,
 * with the new photo when an image path is given), "unlink-photo", "add-alternate-email" (an SSO
 * token) or "update-migration-info". The outcome is posted on BusProvider's bus:
 * ProfileResponseEvent for status "success", ProfileErrorEvent otherwise. The view, when given,
 * only gets progress calls.
 */
public class ProfileService {

    interface ProfileApi {

        /**
         * Both methods use the same relative path, which Retrofit resolves against the base URL
         * chosen in createApi, so that URL has to end in a slash.
         */
        @POST("v02/update-profile")
        Call<ProfileResponse> updateProfile(@Body ProfileBody body);

        /** The same request as multipart: the body as part "json" and the photo as part "photo". */
        @Multipart
        @POST("v02/update-profile")
        Call<ProfileResponse> updateProfileWithPhoto(@Part("json") ProfileBody body, @Part MultipartBody.Part photo);
    }

    /** The JSON body: the usual request fields, the action, and the profile under "user". */
    static class ProfileBody {
        @SerializedName("app-version")
        @Expose
        String appVersion;
        @SerializedName("app-type")
        @Expose
        String appType;
        @SerializedName("user-token")
        @Expose
        String userToken;
        @SerializedName("device-token")
        @Expose
        String deviceToken;
        @SerializedName("action")
        @Expose
        String action;
        @SerializedName("user")
        @Expose
        ProfileRequest user;
        /**
         * Gson by default leaves null fields out of the JSON, so photo and thumb-photo are sent
         * only when sendRequest got URLs for them.
         */
        @SerializedName("photo")
        @Expose
        String photo;
        @SerializedName("thumb-photo")
        @Expose
        String thumbPhoto;
        /**
         * Filled from MigrationRequest.getInfo() only when a migration payload is given;
         * updateProfile always passes none, so the key is then left out.
         */
        @SerializedName("info")
        @Expose
        MigrationInfo migrationInfo;
        @SerializedName("device-timezone")
        @Expose
        String deviceTimezone;
        @SerializedName("language")
        @Expose
        String language;
        @SerializedName("request-timestamp")
        @Expose
        String requestTimestamp;
    }

    /**
     * Set by each sendRequest and read by logError when a reply arrives.
     */
    private Context context;
    private AuthView view;
    /**
     * Shared by all calls on this instance, so entries put by one call are still there for the
     * next.
     */
    private final HashMap<String, Object> analyticsParams = new HashMap<>();

    public ProfileService() {
    }

    /**
     * @param photoUrl  the stored photo URL, sent back so the server keeps it (may be null)
     * @param thumbUrl  the stored thumbnail URL (may be null)
     * @param imagePath a new photo to upload, or null
     * @param view      gets showProgress/hideProgress; may be null
     * @param region    the region whose API gets the request; empty or null for the current one
     * @param migration the update-migration-info payload, or null
     */
    public void sendRequest(Context context, String appId, String appVersion, String appType, String userToken,
                            String deviceToken, String action, ProfileRequest request, String photoUrl,
                            String thumbUrl, String imagePath, AuthView view, String region,
                            MigrationRequest migration) {
        this.context = context;
        this.view = view;
        // Progress starts before any work, so every path through the callback below begins with
        // hideProgress.
        if (view != null) {
            view.showProgress();
            view.clearErrors();
        }

        ProfileBody body = new ProfileBody();
        body.appVersion = appVersion;
        body.appType = appType;
        body.userToken = userToken;
        body.deviceToken = deviceToken;
        body.action = action;
        body.user = request;
        body.photo = photoUrl;
        body.thumbPhoto = thumbUrl;
        body.migrationInfo = migration == null ? null : migration.getInfo();
        // One formatter supplies both the timezone and the timestamp of this request.
        DateFormatter formatter = new DateFormatter();
        body.deviceTimezone = formatter.getTimezone();
        body.language = LocaleHelper.getLocale(context);
        body.requestTimestamp = formatter.getTimestamp();

        ProfileApi api = createApi(context, region);
        Call<ProfileResponse> call;
        // A path whose file is missing falls back to the plain JSON request: no photo is sent and
        // no error is raised.
        if (imagePath != null && new File(imagePath).exists()) {
            File photoFile = new File(imagePath);
            // The part is always labelled image/jpeg and keeps the file's own name as its
            // filename.
            RequestBody photoBody = RequestBody.create(photoFile, MediaType.parse("image/jpeg"));
            call = api.updateProfileWithPhoto(body,
                    MultipartBody.Part.createFormData("photo", photoFile.getName(), photoBody));
        } else {
            call = api.updateProfile(body);
        }
        // enqueue returns at once, so sendRequest ends before any reply; the outcome arrives only
        // through this callback.
        call.enqueue(new Callback<ProfileResponse>() {
            @Override
            public void onResponse(Call<ProfileResponse> call, Response<ProfileResponse> response) {
                hideProgress();
                // Retrofit gives a null body for any non-2xx reply, so a 404 carrying a JSON error
                // body still takes the HTTP branch below.
                ProfileResponse reply = response.body();
                if (reply != null) {
                    // A reply with no status posts no event and logs nothing, so subscribers hear
                    // nothing for that request.
                    if (reply.getStatus() == null)
                        return;
                    // The match ignores case, so "SUCCESS" counts as success; any other status,
                    // such as "failure", is posted and logged as an API error.
                    if (reply.getStatus().equalsIgnoreCase("success")) {
                        BusProvider.getBus().post(createProfileResponse(reply));
                    } else {
                        BusProvider.getBus().post(createProfileError(reply.getErrorCode(), reply.getErrorMessage()));
                        // The map outlives each call, so a status-code left by an earlier HTTP
                        // failure is dropped before logging an API error.
                        analyticsParams.remove("status-code");
                        logError(Analytics.API_ERROR, reply.getErrorCode(), reply.getErrorMessage());
                    }
                } else {
                    // Example: a 500 reply posts ProfileErrorEvent("500", the HTTP reason) and
                    // logs status-code "500" as a network error.
                    String code = String.valueOf(response.raw().code());
                    BusProvider.getBus().post(createProfileError(code, response.message()));
                    analyticsParams.put("status-code", code);
                    logError(Analytics.NETWORK_ERROR, code, response.message());
                }
            }

            @Override
            public void onFailure(Call<ProfileResponse> call, Throwable throwable) {
                hideProgress();
                throwable.printStackTrace();
                // Transport failures, such as no connection, a timeout or a body Gson cannot read,
                // post "ENO01" with the exception's message, which may be null, and log no
                // analytics.
                BusProvider.getBus().post(createProfileError("ENO01", throwable.getMessage()));
            }
        });
    }

    /** sendRequest without a migration payload. */
    public void updateProfile(Context context, String appId, String appVersion, String appType, String userToken,
                              String deviceToken, String action, ProfileRequest request, String photoUrl,
                              String thumbUrl, String imagePath, AuthView view, String region) {
        sendRequest(context, appId, appVersion, appType, userToken, deviceToken, action, request, photoUrl, thumbUrl,
                imagePath, view, region, null);
    }

    private ProfileApi createApi(Context context, String region) {
        // If the builder below throws, this default client is the one the API uses.
        OkHttpClient client = new OkHttpClient();
        try {
            // With retryOnConnectionFailure(false), OkHttp does not silently repeat the request
            // after a failed connection, so the failure goes to onFailure.
            client = new OkHttpClient.Builder().retryOnConnectionFailure(false)
                    .sslSocketFactory(new TlsSocketFactory(), TrustManagers.getSystemTrustManager()).build();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A null or empty region uses the current base URL; any other value asks AppUtils for that
        // region's URL.
        String baseUrl = AppUtils.isEmptyOrNull(region)
                ? AppUtils.getApiBaseUrl(context)
                : AppUtils.getApiBaseUrlForRegion(context, region);
        // Retrofit asks converter factories in the order they were added, so
        // OptionalConverterFactory gets first say and Gson handles what it declines.
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(new OptionalConverterFactory())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ProfileApi.class);
    }

    private void hideProgress() {
        if (view != null) {
            view.hideProgress();
        }
    }

    /**
     * The whole shared map is logged, so status-code is included only when the last branch that
     * touched the map was an HTTP failure.
     */
    private void logError(String event, String code, String message) {
        analyticsParams.put("API", "Profile API");
        analyticsParams.put("cause", ErrorMessages.getCause(context, code, message));
        Analytics.logEvent(event, analyticsParams);
    }

    /**
     * Each of these two methods only wraps its arguments in a new event object for posting on the
     * bus.
     */
    @Produce
    private ProfileResponseEvent createProfileResponse(ProfileResponse response) {
        return new ProfileResponseEvent(response);
    }

    @Produce
    private ProfileErrorEvent createProfileError(String code, String message) {
        return new ProfileErrorEvent(code, message);
    }
}
