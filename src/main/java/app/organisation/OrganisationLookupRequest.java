/*
 * Request body whose constructor fills the fields every lookup shares: app identity, language,
 * time zone and a timestamp. byEmail or byInvite then fills one lookup's own fields and returns
 * this for chaining. The @SerializedName keys give the JSON names.
 */
package app.organisation;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import app.common.DateFormatter;
import app.model.RegistrationData;

/**
 * Body of the organisation lookups of EmailSignUpRequester: by e-mail domain (a page of results)
 * or by an invitation link (its token, institution and card template). Unset fields stay null and
 * Gson leaves them out.
 */
public class OrganisationLookupRequest {

    @SerializedName("app-id")
    @Expose
    private String appId;
    @SerializedName("app-type")
    @Expose
    private String appType;
    @SerializedName("app-version")
    @Expose
    private String appVersion;
    @SerializedName("device-model")
    @Expose
    private String deviceModel;
    @SerializedName("device-make")
    @Expose
    private String deviceMake;
    /**
     * Despite its name, this holds the whole RegistrationData, which Gson writes as a nested
     * object under "email".
     */
    @SerializedName("email")
    @Expose
    private RegistrationData email;
    @SerializedName("page-size")
    @Expose
    private String pageSize;
    @SerializedName("offset")
    @Expose
    private String offset;
    @SerializedName("token")
    @Expose
    private String token;
    @SerializedName("installation-id")
    @Expose
    private String installationId;
    @SerializedName("institute-id")
    @Expose
    private String instituteId;
    @SerializedName("card-template-id")
    @Expose
    private String cardTemplateId;
    @SerializedName("language")
    @Expose
    private String language;
    @SerializedName("device-timezone")
    @Expose
    private String deviceTimezone;
    @SerializedName("request-timestamp")
    @Expose
    private String requestTimestamp;

    public OrganisationLookupRequest(String appId, String appType, String appVersion, String language) {
        this.appId = appId;
        this.appType = appType;
        this.appVersion = appVersion;
        this.language = language;
        // Time zone and timestamp are read once here, so the timestamp records when the object was
        // built, not when it was sent. A request built early and sent later carries the older
        // time.
        DateFormatter formatter = new DateFormatter();
        this.deviceTimezone = formatter.getTimezone();
        this.requestTimestamp = formatter.getTimestamp();
    }

    /**
     * Overwrites any earlier values of these five fields. Calling both byEmail and byInvite on one
     * object sets both groups.
     */
    public OrganisationLookupRequest byEmail(RegistrationData email, String pageSize, String offset,
                                             String deviceModel, String deviceMake) {
        this.email = email;
        this.pageSize = pageSize;
        this.offset = offset;
        this.deviceModel = deviceModel;
        this.deviceMake = deviceMake;
        return this;
    }

    /**
     * This path leaves device model and make unset, so invitation lookups send neither.
     */
    public OrganisationLookupRequest byInvite(String token, String installationId, String instituteId,
                                              String cardTemplateId) {
        this.token = token;
        this.installationId = installationId;
        this.instituteId = instituteId;
        this.cardTemplateId = cardTemplateId;
        return this;
    }
}
