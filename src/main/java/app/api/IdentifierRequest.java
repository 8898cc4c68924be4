/*
 * Builds a request that sends an identifier and its type to the network layer, together with app
 * and locale details. Builder setters collect the values, and build() passes the Builder to the
 * constructor. The constructor forwards context and callback to BaseRequest, sets the session key
 * through its setter, and copies the rest into fields that Gson serializes under the keys in
 * @SerializedName.
 */
package app.api;

import android.content.Context;

import app.common.AppUtils;
import app.common.DateFormatter;
import app.network.BaseRequest;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import prefs.SharedPreferenceData;

public class IdentifierRequest extends BaseRequest {

    @SerializedName("identifier")
    @Expose
    private String identifier;
    @SerializedName("identifier-type")
    @Expose
    private String identifierType;
    @SerializedName("app-type")
    @Expose
    private String appType;
    @SerializedName("app-version")
    @Expose
    private String appVersion;
    @SerializedName("device-timezone")
    @Expose
    private String deviceTimezone;
    @SerializedName("language")
    @Expose
    private String language;
    @SerializedName("request-timestamp")
    @Expose
    private String requestTimestamp;
    @SerializedName("sub-app")
    @Expose
    private String subApp;

    /**
     * Public, unlike the private constructors of DeviceRequest and TokenRequest, so a Builder can
     * also be turned into a request without calling build(). The result is the same either way.
     */
    public IdentifierRequest(Builder builder) {
        super(builder.context, builder.callback);
        // Must follow the super call, which Java requires to come first. The key is held by
        // BaseRequest, not by a field in this class.
        super.setSessionKey(builder.sessionKey);
        this.appVersion = builder.appVersion;
        this.appType = builder.appType;
        this.identifier = builder.identifier;
        this.identifierType = builder.identifierType;
        this.deviceTimezone = builder.deviceTimezone;
        this.language = builder.language;
        this.requestTimestamp = builder.requestTimestamp;

        String subApp = "";
        if (!AppUtils.isEmptyOrNull(subApp)) {
            this.subApp = subApp;
        }
    }

    /**
     * Mutable holder whose chained setters return this. Values are read only once, at build(), so
     * later changes to the Builder do not affect a request already built.
     */
    public static class Builder {

        @SerializedName("identifier")
        @Expose
        private String identifier;
        @SerializedName("identifier-type")
        @Expose
        private String identifierType;
        @SerializedName("app-type")
        @Expose
        private String appType;
        @SerializedName("app-version")
        @Expose
        private String appVersion;
        @SerializedName("device-timezone")
        @Expose
        private String deviceTimezone;
        @SerializedName("language")
        @Expose
        private String language;
        @SerializedName("request-timestamp")
        @Expose
        private String requestTimestamp;

        private Context context;
        private String sessionKey;
        private SharedPreferenceData callback;

        public Builder() {}

        public IdentifierRequest build() {
            return new IdentifierRequest(this);
        }

        public Builder setAppType(String appType) {
            this.appType = appType;
            return this;
        }

        public Builder setAppVersion(String appVersion) {
            this.appVersion = appVersion;
            return this;
        }

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        /**
         * Sets deviceTimezone from a new DateFormatter. No other Builder method sets it, so it
         * stays null unless this is called.
         */
        public Builder useDefaultTimezone() {
            DateFormatter formatter = new DateFormatter();
            this.deviceTimezone = formatter.getTimezone();
            return this;
        }

        public Builder setIdentifier(String identifier) {
            this.identifier = identifier;
            return this;
        }

        public Builder setIdentifierType(String identifierType) {
            this.identifierType = identifierType;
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
         * Fixes requestTimestamp to the DateFormatter value at the moment of this call. Build the
         * request close to sending it if the timestamp should match the request.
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
    }
}
