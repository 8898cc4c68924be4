/*
 * Builds a request that carries a token and its source, together with an auth token and app and
 * locale details. Builder setters gather the values, and build() hands the Builder to the private
 * constructor. The constructor passes context and callback to BaseRequest, sets the session key
 * through the base setter, and copies the other eight values into fields that Gson writes under
 * the @SerializedName keys.
 */
package app.api;

import android.content.Context;

import app.common.DateFormatter;
import app.network.BaseRequest;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import prefs.SharedPreferenceData;

public class TokenRequest extends BaseRequest {

    @SerializedName("token")
    @Expose
    private String token;

    @SerializedName("source")
    @Expose
    private String source;

    @SerializedName("app-type")
    @Expose
    private String appType;

    @SerializedName("app-version")
    @Expose
    private String appVersion;

    @SerializedName("auth-token")
    @Expose
    private String authToken;

    @SerializedName("device-timezone")
    @Expose
    private String deviceTimezone;

    @SerializedName("language")
    @Expose
    private String language;

    @SerializedName("request-timestamp")
    @Expose
    private String requestTimestamp;

    /**
     * Every Builder field that has a matching request field is copied, so an unset value stays
     * null in the request.
     */
    private TokenRequest(Builder builder) {
        super(builder.context, builder.callback);
        // Comes after super because Java requires the super call first. The session key lives in
        // BaseRequest.
        super.setSessionKey(builder.sessionKey);

        this.token = builder.token;
        this.appVersion = builder.appVersion;
        this.appType = builder.appType;
        this.authToken = builder.authToken;
        this.deviceTimezone = builder.deviceTimezone;
        this.language = builder.language;
        this.requestTimestamp = builder.requestTimestamp;
        this.source = builder.source;
    }

    /**
     * Chained setters return this and overwrite earlier values. Nothing is validated, so a missing
     * token or source only shows up as a null field in the built request.
     */
    public static class Builder {

        @SerializedName("source")
        @Expose
        private String source;

        @SerializedName("token")
        @Expose
        private String token;

        @SerializedName("app-type")
        @Expose
        private String appType;

        @SerializedName("app-version")
        @Expose
        private String appVersion;

        @SerializedName("auth-token")
        @Expose
        private String authToken;

        @SerializedName("device-timezone")
        @Expose
        private String deviceTimezone;
        @SerializedName("language")
        @Expose
        private String language;
        @SerializedName("request-timestamp")
        @Expose
        private String requestTimestamp;

        /**
         * These go to BaseRequest rather than into this class's JSON fields.
         */
        private Context context;
        private String sessionKey;
        private SharedPreferenceData callback;

        public Builder() {}

        public TokenRequest build() {
            return new TokenRequest(this);
        }

        public Builder setAppType(String appType) {
            this.appType = appType;
            return this;
        }

        public Builder setAppVersion(String appVersion) {
            this.appVersion = appVersion;
            return this;
        }

        public Builder setAuthToken(String authToken) {
            this.authToken = authToken;
            return this;
        }

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        /**
         * The only Builder path to deviceTimezone; it reads the value from a new DateFormatter
         * when called.
         */
        public Builder useDefaultTimezone() {
            DateFormatter formatter = new DateFormatter();
            this.deviceTimezone = formatter.getTimezone();
            return this;
        }

        public Builder setLanguage(String language) {
            this.language = language;
            return this;
        }

        public Builder setSessionKey(String sessionKey) {
            this.sessionKey = sessionKey;
            return this;
        }

        /**
         * The only Builder path to requestTimestamp; the value is taken when this method runs, not
         * when build() runs.
         */
        public Builder useCurrentTimestamp() {
            DateFormatter formatter = new DateFormatter();
            this.requestTimestamp = formatter.getTimestamp();
            return this;
        }

        public Builder setCallback(SharedPreferenceData callback) {
            this.callback = callback;
            return this;
        }

        /**
         * Pairs with setToken. Both end up as separate top-level keys, source and token, in the
         * request.
         */
        public Builder setSource(String source) {
            this.source = source;
            return this;
        }

        public Builder setToken(String token) {
            this.token = token;
            return this;
        }
    }
}
