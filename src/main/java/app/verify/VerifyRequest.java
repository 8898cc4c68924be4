/*
 * The Builder collects values through chained setters, and build() copies them into a new
 * VerifyRequest whose fields have no setters. Which fields get filled depends on the caller: code
 * for a code check, or action and the two session tokens for a credential action. useCurrentTime
 * is the only way to set timezone and timestamp, so a request built without it sends neither.
 */
package app.verify;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import app.common.DateFormatter;

/**
 * Body of the verify call. Fields left unset stay null and Gson leaves them out.
 */
public class VerifyRequest {

    @SerializedName("app-type")
    @Expose
    private String appType;
    @SerializedName("app-version")
    @Expose
    private String appVersion;
    @SerializedName("auth-token")
    @Expose
    private String authToken;
    @SerializedName("code")
    @Expose
    private String code;
    @SerializedName("action")
    @Expose
    private String action;
    @SerializedName("device-id")
    @Expose
    private String deviceId;
    @SerializedName("user-token")
    @Expose
    private String userToken;
    @SerializedName("device-token")
    @Expose
    private String deviceToken;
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
     * Values are copied at build time, so changing the builder afterwards leaves an already built
     * request as it was, and one builder can build several requests.
     */
    private VerifyRequest(Builder builder) {
        this.appType = builder.appType;
        this.appVersion = builder.appVersion;
        this.authToken = builder.authToken;
        this.code = builder.code;
        this.action = builder.action;
        this.deviceId = builder.deviceId;
        this.userToken = builder.userToken;
        this.deviceToken = builder.deviceToken;
        this.deviceTimezone = builder.deviceTimezone;
        this.language = builder.language;
        this.requestTimestamp = builder.requestTimestamp;
    }

    /**
     * Its fields mirror the request's. Each setter returns the same builder so calls chain, and a
     * setter called twice keeps its last value.
     */
    public static class Builder {
        private String appType;
        private String appVersion;
        private String authToken;
        private String code;
        private String action;
        private String deviceId;
        private String userToken;
        private String deviceToken;
        private String deviceTimezone;
        private String language;
        private String requestTimestamp;

        public Builder() {}

        /**
         * No field is required: build() succeeds even when every value is null, which Gson writes
         * as an empty JSON object.
         */
        public VerifyRequest build() {
            return new VerifyRequest(this);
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

        public Builder setCode(String code) {
            this.code = code;
            return this;
        }

        public Builder setAction(String action) {
            this.action = action;
            return this;
        }

        public Builder setDeviceId(String deviceId) {
            this.deviceId = deviceId;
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

        /** Fills device-timezone and request-timestamp at the moment it is called. */
        public Builder useCurrentTime() {
            // Both values come from one formatter at the moment of this call, so a request built
            // early and sent later carries the earlier timestamp.
            DateFormatter formatter = new DateFormatter();
            this.deviceTimezone = formatter.getTimezone();
            this.requestTimestamp = formatter.getTimestamp();
            return this;
        }
    }
}
