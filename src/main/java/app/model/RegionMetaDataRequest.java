package app.model;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import app.common.DateFormatter;
import app.common.LocaleHelper;
import prefs.SharedPreferenceData;

/**
 * Body of the global region list request. The builder's setters carry the names of
 * RegistrationRequester's parameters; each one's comment says what the callers pass in it.
 */
public class RegionMetaDataRequest {

    @SerializedName("language")
    @Expose
    private String language;
    @SerializedName("app-version")
    @Expose
    private String appVersion;
    @SerializedName("app-type")
    @Expose
    private String appType;
    @SerializedName("user-token")
    @Expose
    private String userToken;
    @SerializedName("device-type")
    @Expose
    private String deviceType;
    @SerializedName("device-id")
    @Expose
    private String deviceId;
    @SerializedName("device-timezone")
    @Expose
    private String deviceTimezone;
    @SerializedName("request-timestamp")
    @Expose
    private String requestTimestamp;

    private RegionMetaDataRequest(Builder builder) {
        this.language = builder.language;
        this.appVersion = builder.appVersion;
        this.appType = builder.appType;
        this.userToken = builder.userToken;
        this.deviceType = builder.deviceType;
        this.deviceId = builder.deviceId;
        this.deviceTimezone = builder.deviceTimezone;
        this.requestTimestamp = builder.requestTimestamp;
    }

    public static class Builder {
        private Context context;
        private SharedPreferenceData preferences;
        private String language;
        private String appVersion;
        private String appType;
        private String userToken;
        private String deviceType;
        private String deviceId;
        private String deviceTimezone;
        private String requestTimestamp;

        public Builder() {}

        public Builder context(Context context) {
            this.context = context;
            return this;
        }

        public Builder sharedPreferenceData(SharedPreferenceData preferences) {
            this.preferences = preferences;
            return this;
        }

        public Builder language(String language) {
            this.language = language;
            return this;
        }

        /** The app version. */
        public Builder clientId(String appVersion) {
            this.appVersion = appVersion;
            return this;
        }

        /** The app type (R.string.app_type). */
        public Builder userId(String appType) {
            this.appType = appType;
            return this;
        }

        /** The user token; empty before login. */
        public Builder countryCode(String userToken) {
            this.userToken = userToken;
            return this;
        }

        /** The device type ("phone"). */
        public Builder mobile(String deviceType) {
            this.deviceType = deviceType;
            return this;
        }

        /** The device id. */
        public Builder deviceToken(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        /** Fills the language from the saved locale when none was set, and the device time zone. */
        public Builder defaults() {
            if (language == null && context != null) {
                language = LocaleHelper.getLocale(context);
            }
            deviceTimezone = new DateFormatter().getTimezone();
            return this;
        }

        /** Stamps the request time; call it last before build(). */
        public Builder ready() {
            requestTimestamp = new DateFormatter().getTimestamp();
            return this;
        }

        public RegionMetaDataRequest build() {
            return new RegionMetaDataRequest(this);
        }
    }
}
