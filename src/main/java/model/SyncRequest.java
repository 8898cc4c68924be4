package model;

import android.content.Context;
import android.os.Build;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import app.common.DateFormatter;
import app.common.DeviceIdProvider;

/**
 * Body of the sync-user-data request: the app, the user's tokens, this device and, for the
 * background sync, the stored SSO tokens. It is created only through Builder.
 */
public class SyncRequest {

    @SerializedName("app-version")
    @Expose
    private String appVersion;

    @SerializedName("app-type")
    @Expose
    private String appType;

    @SerializedName("user-token")
    @Expose
    private String userToken;

    @SerializedName("device-token")
    @Expose
    private String deviceToken;

    @SerializedName("device-id")
    @Expose
    private String deviceId;

    @SerializedName("device-type")
    @Expose
    private String deviceType;

    @SerializedName("device-model")
    @Expose
    private String deviceModel;

    @SerializedName("device-make")
    @Expose
    private String deviceMake;

    @SerializedName("sso-tokens")
    @Expose
    private List<String> ssoTokens;

    @SerializedName("language")
    @Expose
    private String language;

    @SerializedName("device-timezone")
    @Expose
    private String deviceTimezone;

    @SerializedName("request-timestamp")
    @Expose
    private String requestTimestamp;

    private SyncRequest(Builder builder) {
        this.appVersion = builder.appVersion;
        this.appType = builder.appType;
        this.userToken = builder.userToken;
        this.deviceToken = builder.deviceToken;
        this.deviceId = builder.deviceId;
        this.deviceType = builder.deviceType;
        this.deviceModel = builder.deviceModel;
        this.deviceMake = builder.deviceMake;
        this.ssoTokens = builder.ssoTokens;
        this.language = builder.language;
        this.deviceTimezone = builder.deviceTimezone;
        this.requestTimestamp = builder.requestTimestamp;
    }

    /**
     * Setters chain; fields left unset stay null and Gson leaves them out of the body.
     */
    public static class Builder {
        private Context context;
        private String appVersion;
        private String appType;
        private String userToken;
        private String deviceToken;
        private String deviceId;
        private String deviceType;
        private String deviceModel;
        private String deviceMake;
        private List<String> ssoTokens;
        private String language;
        private String deviceTimezone;
        private String requestTimestamp;

        public Builder() {
        }

        public SyncRequest build() {
            return new SyncRequest(this);
        }

        public Builder setAppType(String appType) {
            this.appType = appType;
            return this;
        }

        public Builder setAppVersion(String appVersion) {
            this.appVersion = appVersion;
            return this;
        }

        /**
         * Needed by setDeviceInfo, which reads the device id through it; it is not sent.
         */
        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        /**
         * This device: its id, "android" as the type, and the Build model and manufacturer.
         */
        public Builder setDeviceInfo() {
            this.deviceId = new DeviceIdProvider().getDeviceId(this.context);
            this.deviceType = "android";
            this.deviceModel = Build.MODEL;
            this.deviceMake = Build.MANUFACTURER;
            return this;
        }

        /**
         * The device as the caller describes it, in place of setDeviceInfo.
         */
        public Builder setDeviceDetails(String deviceId, String deviceType, String deviceModel, String deviceMake) {
            this.deviceId = deviceId;
            this.deviceType = deviceType;
            this.deviceModel = deviceModel;
            this.deviceMake = deviceMake;
            return this;
        }

        public Builder setDeviceToken(String deviceToken) {
            this.deviceToken = deviceToken;
            return this;
        }

        public Builder setLanguage(String language) {
            this.language = language;
            return this;
        }

        /**
         * Stamps the request with the current time and the device's time zone.
         */
        public Builder setRequestTimestamp() {
            DateFormatter formatter = new DateFormatter();
            this.deviceTimezone = formatter.getTimezone();
            this.requestTimestamp = formatter.getCurrentTimestamp();
            return this;
        }

        public Builder setSsoTokens(List<String> ssoTokens) {
            this.ssoTokens = ssoTokens;
            return this;
        }

        public Builder setUserToken(String userToken) {
            this.userToken = userToken;
            return this;
        }
    }
}
