package app.model;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import app.common.DateFormatter;
import prefs.SharedPreferenceData;

/**
 * Body of the notification requests (v03/notifications-meta and v02/notifications). It is built
 * only through Builder. NotificationRepository hands its values to the builder by position, so
 * each builder method below names the value that arrives there. Fields left unset stay null and
 * Gson leaves them out of the JSON.
 */
public class IssueCardResponse {

    @SerializedName("app-id")
    @Expose
    private String appId;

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

    @SerializedName("type")
    @Expose
    private String type;

    @SerializedName("timestamp")
    @Expose
    private String timestamp;

    @SerializedName("page-size")
    @Expose
    private Integer pageSize;

    @SerializedName("offset")
    @Expose
    private Integer offset;

    @SerializedName("device-timezone")
    @Expose
    private String deviceTimezone;

    @SerializedName("language")
    @Expose
    private String language;

    @SerializedName("request-timestamp")
    @Expose
    private String requestTimestamp;

    private IssueCardResponse(Builder builder) {
        this.appId = builder.appId;
        this.appVersion = builder.appVersion;
        this.appType = builder.appType;
        this.userToken = builder.userToken;
        this.deviceToken = builder.deviceToken;
        this.type = builder.type;
        this.timestamp = builder.timestamp;
        this.pageSize = builder.pageSize;
        this.offset = builder.offset;
        this.deviceTimezone = builder.deviceTimezone;
        this.language = builder.language;
        this.requestTimestamp = builder.requestTimestamp;
    }

    /**
     * Setters chain. The context and the preference store are not written into the body: withAuth
     * reads the stored tokens through them.
     */
    public static class Builder {
        private Context context;
        private SharedPreferenceData sharedPreferenceData;
        private String appId;
        private String appVersion;
        private String appType;
        private String userToken;
        private String deviceToken;
        private String type;
        private String timestamp;
        private Integer pageSize;
        private Integer offset;
        private String deviceTimezone;
        private String language;
        private String requestTimestamp;

        public Builder() {
        }

        public Builder context(Context context) {
            this.context = context;
            return this;
        }

        public Builder sharedPreferenceData(SharedPreferenceData sharedPreferenceData) {
            this.sharedPreferenceData = sharedPreferenceData;
            return this;
        }

        public Builder language(String language) {
            this.language = language;
            return this;
        }

        /** The app id (e.g. "responderid123"). */
        public Builder cardId(String appId) {
            this.appId = appId;
            return this;
        }

        /** The app version name. */
        public Builder token(String appVersion) {
            this.appVersion = appVersion;
            return this;
        }

        /** The app type (R.string.app_type). */
        public Builder deviceId(String appType) {
            this.appType = appType;
            return this;
        }

        /** The user token. */
        public Builder email(String userToken) {
            this.userToken = userToken;
            return this;
        }

        /** The device token. */
        public Builder phone(String deviceToken) {
            this.deviceToken = deviceToken;
            return this;
        }

        /** What is listed, e.g. "notifications". */
        public Builder name(String type) {
            this.type = type;
            return this;
        }

        /** The paging timestamp: every page of one listing sends the same one. */
        public Builder code(String timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        /** The page size (10). */
        public Builder page(Integer pageSize) {
            this.pageSize = pageSize;
            return this;
        }

        /** The number of rows already loaded, where the page starts. */
        public Builder pageSize(Integer offset) {
            this.offset = offset;
            return this;
        }

        /**
         * Fills device-timezone and request-timestamp. The timestamp is the time of this call.
         */
        public Builder withDefaults() {
            DateFormatter formatter = new DateFormatter();
            this.deviceTimezone = formatter.getTimezone();
            this.requestTimestamp = formatter.getTimestamp();
            return this;
        }

        /**
         * Takes the stored USER_TOKEN and DEVICE_TOKEN for the tokens that were not given.
         */
        public Builder withAuth() {
            if (context != null && sharedPreferenceData != null) {
                if (userToken == null) {
                    userToken = sharedPreferenceData.getString(context, "USER_TOKEN");
                }
                if (deviceToken == null) {
                    deviceToken = sharedPreferenceData.getString(context, "DEVICE_TOKEN");
                }
            }
            return this;
        }

        public IssueCardResponse build() {
            return new IssueCardResponse(this);
        }
    }
}
