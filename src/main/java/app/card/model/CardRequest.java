/*
 * Carries the body of a card request for Gson, assembled through the nested builder and then
 * passed, with a context and a preferences config, to the shared request base. Callers chain the
 * with... methods, each of which stores one value and returns the same builder, and then call
 * build, which copies every builder field into a new request. After build, only authIdentity and
 * cardId can still change, through their setters. Each @Expose field maps to the hyphenated JSON
 * key in its @SerializedName. That mapping matters when Gson is set to skip fields without
 * @Expose.
 */
package app.card.model;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import app.api.TokenSource;
import app.common.DateFormatter;
import app.network.BaseRequest;
import prefs.SharedPreferenceData;

public class CardRequest  extends BaseRequest {

    @Expose
    @SerializedName("app-version")
    private String appVersion;
    @Expose
    @SerializedName("app-type")
    private String appType;
    @Expose
    @SerializedName("installation-type")
    private String installationType;
    @Expose
    @SerializedName("api-token")
    private String apiToken;
    @Expose
    @SerializedName("card-template-id")
    private String cardTemplateId;
    @Expose
    @SerializedName("user-token")
    private String userToken;
    @Expose
    @SerializedName("device-token")
    private String deviceToken;
    @Expose
    @SerializedName("auth-identity")
    private TokenSource authIdentity;
    @Expose
    @SerializedName("fields")
    private ArrayList<FormField> fields;
    @Expose
    @SerializedName("device-timezone")
    private String deviceTimezone;
    @Expose
    @SerializedName("language")
    private String language;
    @Expose
    @SerializedName("request-timestamp")
    private String requestTimestamp;
    @Expose
    @SerializedName("step-action")
    private String stepAction;
    @Expose
    @SerializedName("total-steps")
    private int totalSteps;
    @Expose
    @SerializedName("card-id")
    private String cardId;
    @Expose
    @SerializedName("institute-id")
    private String instituteId;
    @Expose
    @SerializedName("next-step")
    private String nextStep;

    /**
     * Private, so instances come only from CardRequestBuilder.build. Context and config go to
     * BaseRequest rather than into body fields. Without withContext or withConfig, both reach the
     * base constructor as null.
     */
    private CardRequest(CardRequestBuilder cardBuilder) {
        super(cardBuilder.context, cardBuilder.config);
        this.appVersion = cardBuilder.appVersion;
        this.appType = cardBuilder.appType;
        this.installationType = cardBuilder.installationType;
        this.apiToken = cardBuilder.apiToken;
        this.cardTemplateId = cardBuilder.cardTemplateId;
        this.userToken = cardBuilder.userToken;
        this.deviceToken = cardBuilder.deviceToken;
        this.authIdentity = cardBuilder.authIdentity;
        // The builder's list object itself is stored, not a copy, so later changes to that list
        // still show in this request.
        this.fields = cardBuilder.fields;
        this.deviceTimezone = cardBuilder.deviceTimezone;
        this.language = cardBuilder.language;
        this.requestTimestamp = cardBuilder.requestTimestamp;
        this.stepAction = cardBuilder.stepAction;
        this.totalSteps = cardBuilder.totalSteps;
        this.cardId = cardBuilder.cardId;
        this.instituteId = cardBuilder.instituteId;
        this.nextStep = cardBuilder.nextStep;
    }

    /**
     * The builder has no method for authIdentity, so this setter is the way to give a built
     * request an identity; call it before the request is serialized.
     */
    public void setAuthIdentity(TokenSource authIdentity){
        this.authIdentity = authIdentity;
    }

    /**
     * Overwrites any id given through withCardId, so one built request can be pointed at another
     * card before it is sent.
     */
    public void setCardId(String cardId) {
        this.cardId = cardId;
    }
    /**
     * One builder can serve several build calls. Each call snapshots the current values into a new
     * CardRequest, so later with... calls leave earlier requests unchanged, except for the shared
     * fields list.
     */
    public static class CardRequestBuilder {

        /**
         * Not body data: context and config are handed to the BaseRequest constructor when build
         * runs.
         */
        private Context context;
        private SharedPreferenceData config;
        @Expose
        @SerializedName("app-version")
        private String appVersion;
        @Expose
        @SerializedName("app-type")
        private String appType;
        @Expose
        @SerializedName("installation-type")
        private String installationType;
        @Expose
        @SerializedName("api-token")
        private String apiToken;
        @Expose
        @SerializedName("card-template-id")
        private String cardTemplateId;
        @Expose
        @SerializedName("user-token")
        private String userToken;
        @Expose
        @SerializedName("device-token")
        private String deviceToken;
        @Expose
        @SerializedName("auth-identity")
        private TokenSource authIdentity;
        @Expose
        @SerializedName("fields")
        private ArrayList<FormField> fields;
        @Expose
        @SerializedName("device-timezone")
        private String deviceTimezone;
        @Expose
        @SerializedName("language")
        private String language;
        @Expose
        @SerializedName("request-timestamp")
        private String requestTimestamp;
        @Expose
        @SerializedName("step-action")
        private String stepAction;
        /**
         * A primitive, so an unset value is sent as 0 rather than left out like a null string.
         */
        @Expose
        @SerializedName("total-steps")
        private int totalSteps;
        @Expose
        @SerializedName("card-id")
        private String cardId;
        @Expose
        @SerializedName("institute-id")
        private String instituteId;
        @Expose
        @SerializedName("next-step")
        private String nextStep;

        public CardRequestBuilder(){
        }
        /**
         * Reads the timezone through a new DateFormatter at the moment this method runs, not when
         * build is called.
         */
        public CardRequestBuilder withDeviceTimezone() {
            deviceTimezone = new DateFormatter().getTimezone();
            return this;
        }
        public CardRequestBuilder withDeviceToken(String deviceToken) {
            this.deviceToken = deviceToken;
            return this;
        }
        public CardRequestBuilder withFields(ArrayList<FormField> fields) {
            this.fields = fields;
            return this;
        }
        public CardRequestBuilder withInstallationType(String installationType) {
            this.installationType = installationType;
            return this;
        }
        public CardRequestBuilder withInstituteId(String instituteId) {
            this.instituteId = instituteId;
            return this;
        }
        public CardRequestBuilder withLanguage(String language) {
            this.language = language;
            return this;
        }
        /**
         * The timestamp is taken when this method runs, so calling it just before build keeps it
         * close to send time.
         */
        public CardRequestBuilder withRequestTimestamp() {
            requestTimestamp = new DateFormatter().getTimestamp();
            return this;
        }
        public CardRequestBuilder withConfig(SharedPreferenceData config) {
            this.config = config;
            return this;
        }
        public CardRequestBuilder  withStepAction(String stepAction) {
            this.stepAction = stepAction;
            return this;
        }
        public CardRequestBuilder  withTotalSteps(int totalSteps) {
            this.totalSteps = totalSteps;
            return this;
        }
        public CardRequestBuilder  withUserToken(String userToken) {
            this.userToken = userToken;
            return this;
        }
        /**
         * Nothing is validated here: missing tokens or ids simply stay null in the new request.
         */
        public CardRequest build() {
            return new CardRequest(this);
        }

        public CardRequestBuilder withApiToken(String token) { apiToken = token; return this; }

        public CardRequestBuilder withAppType(String appType) { this.appType = appType; return this; }

        public CardRequestBuilder withAppVersion(String appVersion) { this.appVersion = appVersion; return this;}

        public CardRequestBuilder withCardId(String cardId) { this.cardId = cardId; return this;}

        public CardRequestBuilder withCardTemplateId(String cardTemplateId) {
            this.cardTemplateId = cardTemplateId;
            return this;
        }

        public CardRequestBuilder withContext(Context context) {
            this.context = context;
            return this;
        }
    }
}
