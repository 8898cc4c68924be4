package model;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import app.common.DateFormatter;
import app.common.DeviceIdProvider;
import prefs.SharedPreferenceData;

/**
 * Body of the activate-cards-with-token request: the SSO token from the sign-in link, the card to
 * activate, the user's tokens, the app and this device. It is created only through Builder.
 */
public class RefreshTokenRequest {

    @SerializedName("service-id")
    @Expose
    private String serviceId;

    @SerializedName("app-version")
    @Expose
    private String appVersion;

    @SerializedName("app-type")
    @Expose
    private String appType;

    @SerializedName("token")
    @Expose
    private String token;

    @SerializedName("card-id")
    @Expose
    private String cardId;

    @SerializedName("user-token")
    @Expose
    private String userToken;

    @SerializedName("device-token")
    @Expose
    private String deviceToken;

    @SerializedName("device-id")
    @Expose
    private String deviceId;

    @SerializedName("language")
    @Expose
    private String language;

    @SerializedName("device-timezone")
    @Expose
    private String deviceTimezone;

    @SerializedName("request-timestamp")
    @Expose
    private String requestTimestamp;

    private RefreshTokenRequest(Builder builder) {
        this.serviceId = builder.serviceId;
        this.appVersion = builder.appVersion;
        this.appType = builder.appType;
        this.token = builder.token;
        this.cardId = builder.cardId;
        this.userToken = builder.userToken;
        this.deviceToken = builder.deviceToken;
        this.deviceId = builder.deviceId;
        this.language = builder.language;
        this.deviceTimezone = builder.deviceTimezone;
        this.requestTimestamp = builder.requestTimestamp;
    }

    /**
     * Setters chain; fields left unset stay null and Gson leaves them out of the body.
     */
    public static class Builder {
        private Context context;
        private SharedPreferenceData preferences;
        private String serviceId;
        private String appVersion;
        private String appType;
        private String token;
        private String cardId;
        private String userToken;
        private String deviceToken;
        private String deviceId;
        private String language;
        private String deviceTimezone;
        private String requestTimestamp;

        public Builder() {
        }

        public RefreshTokenRequest build() {
            return new RefreshTokenRequest(this);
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
         * Used to read the device id and the stored card id; it is not sent.
         */
        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        /**
         * This device's id, with the current time and the device's time zone.
         */
        public Builder setDeviceInfo() {
            this.deviceId = new DeviceIdProvider().getDeviceId(this.context);
            DateFormatter formatter = new DateFormatter();
            this.deviceTimezone = formatter.getTimezone();
            this.requestTimestamp = formatter.getCurrentTimestamp();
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
         * The card waiting for activation, as stored under CARD_ID_FOR_ACTIVATE_CARD; needs
         * setContext and setPreferences first.
         */
        public Builder setPendingCardId() {
            this.cardId = this.preferences.getString(this.context, "CARD_ID_FOR_ACTIVATE_CARD");
            return this;
        }

        public Builder setPreferences(SharedPreferenceData preferences) {
            this.preferences = preferences;
            return this;
        }

        public Builder setServiceId(String serviceId) {
            this.serviceId = serviceId;
            return this;
        }

        public Builder setToken(String token) {
            this.token = token;
            return this;
        }

        public Builder setUserToken(String userToken) {
            this.userToken = userToken;
            return this;
        }
    }
}
