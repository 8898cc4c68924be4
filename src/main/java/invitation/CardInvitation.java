/*
 * Gson model of one invitation, with each JSON key mapped to the field beside it. Every field
 * carries @Expose, so all of them still map when Gson is set to skip unexposed fields. Every value
 * is kept as a String, dates included, with no parsing or checks. Several getters are aliases that
 * read the same field under another name, so one setter changes what each of its aliases returns.
 */
package invitation;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * An invitation to add a card (card invitations API "card-invitations"; table
 * iDeeDashboardCardInvitationInfo): the institution and template, the invited e-mail, the link
 * that adds the card, its status ("new" ...) and dates, and the region it belongs to.
 */
public class CardInvitation {

    @Expose
    @SerializedName("id")
    private String id;
    /**
     * Hyphenated keys such as template-id cannot be Java names, so SerializedName maps them to
     * camel-case fields.
     */
    @Expose
    @SerializedName("template-id")
    private String templateId;
    @Expose
    @SerializedName("institution-name")
    private String institutionName;
    @Expose
    @SerializedName("institution-id")
    private String institutionId;
    @Expose
    @SerializedName("email")
    private String email;
    @Expose
    @SerializedName("link")
    private String link;
    /**
     * Kept as the raw string the server sends; this class checks no set of allowed values.
     */
    @Expose
    @SerializedName("status")
    private String status;
    @Expose
    @SerializedName("sent-on")
    private String sentOn;
    /**
     * Dates are stored unparsed, so comparing or formatting them is up to the caller.
     */
    @Expose
    @SerializedName("expiration-date")
    private String expirationDate;
    @Expose
    @SerializedName("region")
    private String region;
    /**
     * Held as a String; this model does not parse its content.
     */
    @Expose
    @SerializedName("meta")
    private String meta;

    /**
     * A no-argument constructor that Gson can use to create an instance before filling its fields.
     */
    public CardInvitation() {
    }

    public String getId() {
        return id;
    }

    /**
     * Alias of getId; both read id, so setId changes both.
     */
    public String getInvitationId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTemplateId() {
        return templateId;
    }

    /** The institution's id, sent as the institute-id of the organisation lookup. */
    public String getCode() {
        return institutionId;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    public String getInstitutionName() {
        return institutionName;
    }

    /**
     * Alias of getInstitutionName, reading the same field.
     */
    public String getInstituteName() {
        return institutionName;
    }

    public void setInstitutionName(String institutionName) {
        this.institutionName = institutionName;
    }

    public String getInstitutionId() {
        return institutionId;
    }

    public void setInstitutionId(String institutionId) {
        this.institutionId = institutionId;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getLink() {
        return link;
    }

    /**
     * Alias of getLink; setLink changes both.
     */
    public String getUrl() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getSentOn() {
        return sentOn;
    }

    /**
     * getSentOn, getInvitedDate and getDate all return the same sent-on value.
     */
    public String getInvitedDate() {
        return sentOn;
    }

    public String getDate() {
        return sentOn;
    }

    public void setSentOn(String sentOn) {
        this.sentOn = sentOn;
    }

    public String getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(String expirationDate) {
        this.expirationDate = expirationDate;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getMeta() {
        return meta;
    }

    public void setMeta(String meta) {
        this.meta = meta;
    }
}
