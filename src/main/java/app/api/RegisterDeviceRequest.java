/*
 * Builds the device-registration body in two steps: callers fill a Builder through chained
 * setters, then build copies every builder field into a new request object that only Gson reads.
 * The private constructor makes Builder the only way to create a request. Each built request is a
 * snapshot, so later setter calls on the same Builder do not change a request that was already
 * built. setRequestTimestamp is the one setter that computes its values instead of taking them: it
 * fills both time fields from a DateFormatter when it is called.
 */
package app.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import app.common.DateFormatter;

/**
 * Body of the register-user-device request: this device's details and its push (FCM) token, sent
 * with the user's tokens. It is created only through Builder.
 */
public class RegisterDeviceRequest {

    @SerializedName("app-id")
    @Expose
    private String appId;

    @SerializedName("app-version")
    @Expose
    private String appVersion;

    @SerializedName("app-type")
    @Expose
    private String appType;

    @SerializedName("device-type")
    @Expose
    private String deviceType;

    @SerializedName("device-model")
    @Expose
    private String deviceModel;

    @SerializedName("device-make")
    @Expose
    private String deviceMake;

    @SerializedName("device-id")
    @Expose
    private String deviceId;

    @SerializedName("notification-token")
    @Expose
    private String notificationToken;

    @SerializedName("user-token")
    @Expose
    private String userToken;

    @SerializedName("device-token")
    @Expose
    private String deviceToken;

    @SerializedName("language")
    @Expose
    private String language;

    @SerializedName("device-timezone")
    @Expose
    private String deviceTimezone;

    @SerializedName("request-timestamp")
    @Expose
    private String requestTimestamp;

    /**
     * Copies field by field. A field added to the class must also be copied here, or it stays null
     * in every request.
     */
    private RegisterDeviceRequest(Builder builder) {
        this.appId = builder.appId;
        this.appVersion = builder.appVersion;
        this.appType = builder.appType;
        this.deviceType = builder.deviceType;
        this.deviceModel = builder.deviceModel;
        this.deviceMake = builder.deviceMake;
        this.deviceId = builder.deviceId;
        this.notificationToken = builder.notificationToken;
        this.userToken = builder.userToken;
        this.deviceToken = builder.deviceToken;
        this.language = builder.language;
        this.deviceTimezone = builder.deviceTimezone;
        this.requestTimestamp = builder.requestTimestamp;
    }

    /**
     * Setters chain; fields left unset stay null and Gson leaves them out of the body.
     */
    public static class Builder {
        private String appId;
        private String appVersion;
        private String appType;
        private String deviceType;
        private String deviceModel;
        private String deviceMake;
        private String deviceId;
        private String notificationToken;
        private String userToken;
        private String deviceToken;
        private String language;
        private String deviceTimezone;
        private String requestTimestamp;

        public Builder() {
        }

        /**
         * Can be called more than once. Each call returns a new request holding the builder's
         * current values.
         */
        public RegisterDeviceRequest build() {
            return new RegisterDeviceRequest(this);
        }

        public Builder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder setAppVersion(String appVersion) {
            this.appVersion = appVersion;
            return this;
        }

        public Builder setAppType(String appType) {
            this.appType = appType;
            return this;
        }

        /**
         * Sets the four device fields together. The parameters run deviceId, deviceType,
         * deviceModel, deviceMake, so positional arguments must follow that order.
         */
        public Builder setDevice(String deviceId, String deviceType, String deviceModel, String deviceMake) {
            this.deviceId = deviceId;
            this.deviceType = deviceType;
            this.deviceModel = deviceModel;
            this.deviceMake = deviceMake;
            return this;
        }

        public Builder setNotificationToken(String notificationToken) {
            this.notificationToken = notificationToken;
            return this;
        }

        public Builder setUserToken(String userToken) {
            this.userToken = userToken;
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
            // Both values are taken when this setter runs, not at build or send time. A Builder
            // reused later keeps the old time unless this is called again.
            DateFormatter formatter = new DateFormatter();
            this.deviceTimezone = formatter.getTimezone();
            this.requestTimestamp = formatter.getCurrentTimestamp();
            return this;
        }
    }
}
