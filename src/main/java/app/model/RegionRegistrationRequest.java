package app.model;

import android.content.Context;

import java.util.ArrayList;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import app.common.DateFormatter;
import app.common.LocaleHelper;
import prefs.SharedPreferenceData;

/**
 * Body of the region registrations lookup (which regions hold an account for these e-mails). The builder's setters carry the names of
 * RegistrationRequester's parameters; each one's comment says what the callers pass in it.
 */
public class RegionRegistrationRequest {

    @SerializedName("region")
    @Expose
    private String region;
    @SerializedName("emails")
    @Expose
    private ArrayList<String> emailIds;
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
    @SerializedName("device-token")
    @Expose
    private String deviceToken;
    @SerializedName("device-id")
    @Expose
    private String deviceId;
    @SerializedName("device-timezone")
    @Expose
    private String deviceTimezone;
    @SerializedName("request-timestamp")
    @Expose
    private String requestTimestamp;

    private RegionRegistrationRequest(Builder builder) {
        this.region = builder.region;
        this.emailIds = builder.emailIds;
        this.language = builder.language;
        this.appVersion = builder.appVersion;
        this.appType = builder.appType;
        this.userToken = builder.userToken;
        this.deviceToken = builder.deviceToken;
        this.deviceId = builder.deviceId;
        this.deviceTimezone = builder.deviceTimezone;
        this.requestTimestamp = builder.requestTimestamp;
    }

    public static class Builder {
        private Context context;
        private SharedPreferenceData preferences;
        private String region;
        private ArrayList<String> emailIds;
        private String language;
        private String appVersion;
        private String appType;
        private String userToken;
        private String deviceToken;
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

        public Builder region(String region) {
            this.region = region;
            return this;
        }

        /** The e-mail addresses of the user (alternate ones and EMAIL_ID). */
        public Builder emailIds(ArrayList<String> emailIds) {
            this.emailIds = emailIds;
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

        /** The user token. */
        public Builder countryCode(String userToken) {
            this.userToken = userToken;
            return this;
        }

        /** The device token. */
        public Builder mobile(String deviceToken) {
            this.deviceToken = deviceToken;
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

        public RegionRegistrationRequest build() {
            return new RegionRegistrationRequest(this);
        }
    }
}
