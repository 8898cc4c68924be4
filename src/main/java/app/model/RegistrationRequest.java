/*
 * Collects the device registration fields through a chained Builder and copies them into a body
 * with no setters, which Gson then serializes. The intended order is the setters, then defaults()
 * for language and time zone, then ready() for the timestamp, then build(). build() copies
 * whatever is set at that moment, so skipping defaults() or ready() leaves those fields null, and
 * Gson omits null fields by default.
 */
package app.model;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import app.common.DateFormatter;
import app.common.LocaleHelper;
import prefs.SharedPreferenceData;

/**
 * Body of the device registration on the global API.
 */
public class RegistrationRequest {

    @SerializedName("language")
    @Expose
    private String language;
    @SerializedName("service-id")
    @Expose
    private String serviceId;
    @SerializedName("client-id")
    @Expose
    private String clientId;
    @SerializedName("user-id")
    @Expose
    private String userId;
    @SerializedName("device-timezone")
    @Expose
    private String deviceTimezone;
    @SerializedName("request-timestamp")
    @Expose
    private String requestTimestamp;

    /**
     * Only the six body fields are copied; the builder's context and preferences stay in the
     * builder and never reach the JSON.
     */
    private RegistrationRequest(Builder builder) {
        this.language = builder.language;
        this.serviceId = builder.serviceId;
        this.clientId = builder.clientId;
        this.userId = builder.userId;
        this.deviceTimezone = builder.deviceTimezone;
        this.requestTimestamp = builder.requestTimestamp;
    }

    public static class Builder {
        /**
         * Only defaults() reads this, to look up the saved locale; without it, language stays null
         * unless language() set it.
         */
        private Context context;
        private SharedPreferenceData preferences;
        private String language;
        private String serviceId;
        private String clientId;
        private String userId;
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

        public Builder serviceId(String serviceId) {
            this.serviceId = serviceId;
            return this;
        }

        public Builder clientId(String clientId) {
            this.clientId = clientId;
            return this;
        }

        public Builder userId(String userId) {
            this.userId = userId;
            return this;
        }

        /** Fills the language from the saved locale when none was set, and the device time zone. */
        public Builder defaults() {
            // A value passed to language() wins. The locale lookup runs only when language is
            // still null and a context was given.
            if (language == null && context != null) {
                language = LocaleHelper.getLocale(context);
            }
            // Unlike language, the time zone has no null check and is overwritten on every call.
            deviceTimezone = new DateFormatter().getTimezone();
            return this;
        }

        /** Stamps the request time; call it last before build(). */
        public Builder ready() {
            // The time is taken when ready() is called, not when build() is called, so any work
            // between the two does not move the stamp.
            requestTimestamp = new DateFormatter().getTimestamp();
            return this;
        }

        public RegistrationRequest build() {
            return new RegistrationRequest(this);
        }
    }
}
