/*
 * Builds a device-related request body for the network layer. Callers chain Builder setters, then
 * build() passes the Builder to the private constructor, which copies the values into fields that
 * Gson serializes under the keys in @SerializedName. The context and callback go to the
 * BaseRequest constructor and the session key goes to its setter, so these three reach the base
 * class rather than this class's JSON fields. Timezone and timestamp have no plain setters; they
 * are computed from DateFormatter when useDefaultTimezone or useCurrentTimestamp is called.
 */
package app.api;

import android.content.Context;

import app.common.AppUtils;
import app.common.DateFormatter;
import app.network.BaseRequest;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import prefs.SharedPreferenceData;

public class DeviceRequest extends BaseRequest {

    @SerializedName("action")
    @Expose
    private String action;
    @SerializedName("app-type")
    @Expose
    private String appType;
    @SerializedName("app-version")
    @Expose
    private String appVersion;
    @SerializedName("auth-token")
    @Expose
    private String authToken;
    @SerializedName("user")
    @Expose
    private UserProfile user;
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
     * Private, so instances come only from Builder.build(). Any field the caller did not set stays
     * null here.
     */
    private DeviceRequest(Builder builder) {
        // Java requires the super call to come first, so the session key can only be passed
        // afterwards through the BaseRequest setter.
        super(builder.context, builder.callback);
        super.setSessionKey(builder.sessionKey);
        this.appVersion = builder.appVersion;
        this.appType = builder.appType;
        this.authToken = builder.authToken;
        this.action = builder.action;
        this.user = builder.user;
        this.deviceTimezone = builder.deviceTimezone;
        this.language = builder.language;
        this.requestTimestamp = builder.requestTimestamp;

        String subApp = "";
        if (!AppUtils.isEmptyOrNull(subApp)) {
            this.subApp = subApp;
        }
    }

    /**
     * Collects request values in mutable fields, and each setter returns this so calls can be
     * chained. Nothing is checked until build(), which reads the values set at that moment.
     */
    public static class Builder {

        @SerializedName("action")
        @Expose
        private String action;
        @SerializedName("app-type")
        @Expose
        private String appType;
        @SerializedName("app-version")
        @Expose
        private String appVersion;
        @SerializedName("auth-token")
        @Expose
        private String authToken;
        @SerializedName("user")
        private UserProfile user;

        @SerializedName("device-id")
        @Expose
        private String deviceId;
        @SerializedName("device-make")
        @Expose
        private String deviceMake;
        @SerializedName("device-model")
        @Expose
        private String deviceModel;
        @SerializedName("device-type")
        @Expose
        private String deviceType;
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

        public DeviceRequest build() {
            return new DeviceRequest(this);
        }

        public Builder setAction(String action) {
            this.action = action;
            return this;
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

        public Builder setDeviceId(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        public Builder setDeviceMake(String deviceMake) {
            this.deviceMake = deviceMake;
            return this;
        }

        public Builder setDeviceModel(String deviceModel) {
            this.deviceModel = deviceModel;
            return this;
        }

        /**
         * Reads the timezone from a new DateFormatter when called. This is the only way the
         * Builder sets deviceTimezone, so skipping it leaves the field null.
         */
        public Builder useDefaultTimezone() {
            DateFormatter formatter = new DateFormatter();
            this.deviceTimezone = formatter.getTimezone();
            return this;
        }

        public Builder setDeviceType(String deviceType) {
            this.deviceType = deviceType;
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

        public Builder setUser(UserProfile profile) {
            this.user = profile;
            return this;
        }

        /**
         * Takes the timestamp from a new DateFormatter when this method runs, so the value is
         * fixed at that moment and not at build() or send time. This is the only way
         * requestTimestamp gets set.
         */
        public Builder useCurrentTimestamp() {
            DateFormatter formatter = new DateFormatter();
            this.requestTimestamp = formatter.getTimestamp();
            return this;
        }

        /**
         * The SharedPreferenceData callback is handed to BaseRequest together with the context.
         */
        public Builder setCallback(SharedPreferenceData callback) {
            this.callback = callback;
            return this;
        }
    }
}
