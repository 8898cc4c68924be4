/*
 * Binds each field to its hyphenated JSON key with @SerializedName, so Gson fills a Card, and the
 * nested static classes that mirror nested JSON objects, straight from server JSON. Most getters
 * are aliases: several names return the same field, so a change to one field shows through every
 * alias. Boolean-like values come in three forms: primitive boolean (false when the key is
 * missing), Boolean (null when missing), and String ("true"/"false", read with
 * Boolean.parseBoolean). For a Parcel the card is written as one Gson JSON string by writeToParcel
 * and rebuilt from that string by CREATOR, so the two must stay in step.
 */
package model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import app.card.data.SsoSettings;
import models.AssistanceContacts;
import w1.CardSettings;

/**
 * A card as the server sends it in the sync "cards" list and in the issue-card reply "card", and
 * a card template as an organisation lists it ("cards" of an organisation). The whole list is
 * also kept as JSON in iDeeDashboardCardFieldsJsonInfo and read back with Gson, and
 * DashboardDatabase keeps a few plain columns of it in iDeeDashboardCardInfo. Screens pass it on
 * as CARD (Parcelable, carried as its JSON). Cards sort by name.
 */
public class Card implements Parcelable, Comparable<Card> {

    /**
     * Read through getId and getCardId; setId is the only writer besides Gson.
     */
    @Expose
    @SerializedName("card-id")
    private String id;
    /**
     * The template id, also read as getTemplateId and getCardTemplateId.
     */
    @Expose
    @SerializedName("card-template-id")
    private String tempId;
    @Expose
    @SerializedName("name")
    private String name;
    /**
     * Read through five names: getApiToken, getCardData, getCategory, getCardKey and
     * getSecurityQuestions.
     */
    @Expose
    @SerializedName("api-token")
    private String apiToken;
    @Expose
    @SerializedName("type")
    private String type;
    @Expose
    @SerializedName("organization")
    private String organization;
    @Expose
    @SerializedName("title")
    private String title;
    @Expose
    @SerializedName("url")
    private String url;
    @Expose
    @SerializedName("feedback-url")
    private String feedBack;
    @Expose
    @SerializedName("barcode-url")
    private String barCodeImageUrl;
    @Expose
    @SerializedName("barcode-type")
    private String barCodeType;
    @Expose
    @SerializedName("terms-url")
    private String termsUrl;
    @Expose
    @SerializedName("credential")
    private String credential;
    @Expose
    @SerializedName("created-at")
    private String createdAt;
    /**
     * Kept as the raw string; isExpired turns it into a boolean, so a missing or non-"true" value
     * counts as not expired.
     */
    @Expose
    @SerializedName("is-expired")
    private String expired;
    @Expose
    @SerializedName("expiration-date")
    private String expirationDate;
    @Expose
    @SerializedName("expiration-time-zone")
    private String expirationTimeZone;
    @Expose
    @SerializedName("last-update")
    private String lastUpdate;
    /**
     * Primitive, so a card whose JSON lacks "editable" stays false.
     */
    @Expose
    @SerializedName("editable")
    private boolean editable;
    @Expose
    @SerializedName("edit-url")
    private String editUrl;
    @Expose
    @SerializedName("subtitle")
    private String subtitle;
    @Expose
    @SerializedName("description")
    private String description;
    @Expose
    @SerializedName("card-number")
    private String cardNumber;
    /**
     * Read through getIid and five more aliases; none of them falls back to another field when it
     * is null.
     */
    @Expose
    @SerializedName("iid")
    private String iid;
    @Expose
    @SerializedName("institute-type")
    private String organizationType;
    @Expose
    @SerializedName("institute-logo")
    private String organizationLogo;
    /**
     * Read as getRegionCode, getRegionAbbr and getRegionKey.
     */
    @Expose
    @SerializedName("region")
    private String region;
    @Expose
    @SerializedName("issuance-type")
    private String issuanceType;
    @Expose
    @SerializedName("verified")
    private boolean verified;
    /**
     * Like verified and removed, a missing key leaves it false.
     */
    @Expose
    @SerializedName("quick-card")
    private boolean quickCard;
    @Expose
    @SerializedName("removed")
    private boolean removed;
    @Expose
    @SerializedName("flagged")
    private String flagged;
    @Expose
    @SerializedName("force-sso")
    private String forceSso;
    @Expose
    @SerializedName("data-privacy-flag")
    private String dataPrivacyFlag;
    /**
     * A Boolean object, not a primitive: a missing key leaves null, which is not the same as
     * false, so unboxing it without a null check throws.
     */
    @Expose
    @SerializedName("show-expiration")
    private Boolean showExpiration;
    /**
     * A string; isTimeZoneEnabled reads it with parseBoolean.
     */
    @Expose
    @SerializedName("hide-time-zone")
    private String hideTimeZone;
    @Expose
    @SerializedName("show-time")
    private String showTime;
    @Expose
    @SerializedName("allow-photo-navigation")
    private boolean allowPhotoNavigation;
    @Expose
    @SerializedName("status")
    private Status status;
    /**
     * Gson builds a Card through the public no-argument constructor, so a JSON object without
     * "fields" keeps this empty list. The list is only a default for a missing key, so getPhotoUrl
     * still checks for null.
     */
    @Expose
    @SerializedName("fields")
    private ArrayList<CardField> fields = new ArrayList<>();
    /**
     * No default, so this stays null when the JSON has no "links".
     */
    @Expose
    @SerializedName("links")
    private ArrayList<LinkItem> links;
    @Expose
    @SerializedName("attachments")
    private MediaContainer attachments;
    /**
     * getEmail, getWebsite and three getters read this; only getEmail and getWebsite check it for
     * null.
     */
    @Expose
    @SerializedName("assistance-contacts")
    private AssistanceContacts assistanceContacts;
    @Expose
    @SerializedName("help-links")
    private HelpLinks helpLinks;
    @Expose
    @SerializedName("design")
    private Design design;
    /**
     * The template the card came from; five getters return this same object.
     */
    @Expose
    @SerializedName("template")
    private Template template;
    @Expose
    @SerializedName("config")
    private Config config;
    @Expose
    @SerializedName("activation")
    private Activation activation;
    @Expose
    @SerializedName("restrictions")
    private Restrictions restrictions;
    @Expose
    @SerializedName("sso-field")
    private SsoField ssoField;
    @Expose
    @SerializedName("sso-settings")
    private SsoSettings ssoSettings;
    /**
     * No default, so a template without "authentication-fields" gives null, not an empty list.
     */
    @Expose
    @SerializedName("authentication-fields")
    private ArrayList<CardField> authenticationFields;

    /**
     * Gson uses this constructor, so the field initializers in this class run before the JSON
     * values are copied in.
     */
    public Card() {
    }

    public String getId() {
        return id;
    }

    /**
     * Only the fields from id to lastUpdate, plus editable, have setters; every other field is set
     * only by Gson.
     */
    public void setId(String id) {
        this.id = id;
    }

    public String getTempId() {
        return tempId;
    }

    public void setTempId(String tempId) {
        this.tempId = tempId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getApiToken() {
        return apiToken;
    }

    public void setApiToken(String apiToken) {
        this.apiToken = apiToken;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getOrganization() {
        return organization;
    }

    public void setOrganization(String organization) {
        this.organization = organization;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getFeedBack() {
        return feedBack;
    }

    public void setFeedBack(String feedBack) {
        this.feedBack = feedBack;
    }

    public String getBarCodeImageUrl() {
        return barCodeImageUrl;
    }

    public void setBarCodeImageUrl(String barCodeImageUrl) {
        this.barCodeImageUrl = barCodeImageUrl;
    }

    public String getBarCodeType() {
        return barCodeType;
    }

    public void setBarCodeType(String barCodeType) {
        this.barCodeType = barCodeType;
    }

    public String getTermsUrl() {
        return termsUrl;
    }

    public void setTermsUrl(String termsUrl) {
        this.termsUrl = termsUrl;
    }

    public String getCredential() {
        return credential;
    }

    public void setCredential(String credential) {
        this.credential = credential;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getExpired() {
        return expired;
    }

    public void setExpired(String expired) {
        this.expired = expired;
    }

    public String getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(String expirationDate) {
        this.expirationDate = expirationDate;
    }

    public String getExpirationTimeZone() {
        return expirationTimeZone;
    }

    public void setExpirationTimeZone(String expirationTimeZone) {
        this.expirationTimeZone = expirationTimeZone;
    }

    public String getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(String lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    /** "true" or "false", as the card_editable column keeps it (read back with parseBoolean). */
    public String getEditable() {
        // Built from the primitive, so it is never null, unlike getIsExpired, which returns the
        // server's string as is.
        return String.valueOf(editable);
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    // Callers name the same values in several ways; each of these reads one of the fields above.

    public String getCardId() {
        return id;
    }

    public String getTemplateId() {
        return tempId;
    }

    public String getCardTemplateId() {
        return tempId;
    }

    public String getCardName() {
        return name;
    }

    public String getTemplateName() {
        return name;
    }

    public String getCardDetails() {
        return name;
    }

    public String getCardTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getDescription() {
        return description;
    }

    public String getBody() {
        return description;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public String getCardType() {
        return type;
    }

    /** The card's API token, which screens pass on as API_TOKEN. */
    public String getCardData() {
        return apiToken;
    }

    /**
     * Like getCardData, this and the next two return the API token.
     */
    public String getCategory() {
        return apiToken;
    }

    public String getCardKey() {
        return apiToken;
    }

    public String getSecurityQuestions() {
        return apiToken;
    }

    /**
     * This and the next three all return the organization; getSupportEmail further down returns it
     * too.
     */
    public String getInstituteName() {
        return organization;
    }

    public String getOrganizationName() {
        return organization;
    }

    public String getIssuerName() {
        return organization;
    }

    public String getHelpTitle() {
        return organization;
    }

    /** The issuing institution's id (iid), the key of its row in iDeeSSODetails. */
    public String getIid() {
        return iid;
    }

    /**
     * Same value as getIid; the next three return it as well.
     */
    public String getIssuerId() {
        return iid;
    }

    public String getOrganizationId() {
        return iid;
    }

    public String getCode() {
        return iid;
    }

    public String getOwnerId() {
        return iid;
    }

    /**
     * Both spellings return the same field.
     */
    public String getOrganisationType() {
        return organizationType;
    }

    public String getOrganizationType() {
        return organizationType;
    }

    public String getOrganizationLogo() {
        return organizationLogo;
    }

    /**
     * All three region getters return one field; none of them maps or checks it.
     */
    public String getRegionCode() {
        return region;
    }

    public String getRegionAbbr() {
        return region;
    }

    public String getRegionKey() {
        return region;
    }

    /**
     * getUrl, getCardUrl and getDataUrl are the same value.
     */
    public String getCardUrl() {
        return url;
    }

    public String getDataUrl() {
        return url;
    }

    public String getEditUrl() {
        return editUrl;
    }

    public String getFeedbackUrl() {
        return feedBack;
    }

    /**
     * getTermsUrl and the next three (with getLink below) return the terms URL.
     */
    public String getTermsOfUse() {
        return termsUrl;
    }

    public String getTermsCondition() {
        return termsUrl;
    }

    public String getTermsConditions() {
        return termsUrl;
    }

    /**
     * Same value as getBarCodeImageUrl; getBarcodeType mirrors getBarCodeType.
     */
    public String getBarcodeUrl() {
        return barCodeImageUrl;
    }

    public String getBarcodeType() {
        return barCodeType;
    }

    public String getIssueDate() {
        return createdAt;
    }

    public String getTimestamp() {
        return lastUpdate;
    }

    /** "true" or "false" as the server sends it. */
    public String getIsExpired() {
        return expired;
    }

    public boolean isExpired() {
        // parseBoolean ignores case and is false for null, so "TRUE" gives true, while null, "yes"
        // or "1" give false.
        return Boolean.parseBoolean(expired);
    }

    /**
     * Returns the primitive, whereas getEditable returns the same value as a string.
     */
    public boolean getCardEditable() {
        return editable;
    }

    public boolean isCardEditable() {
        return editable;
    }

    public String getIssuanceType() {
        return issuanceType;
    }

    public boolean isVerified() {
        return verified;
    }

    public boolean isQuickCard() {
        return quickCard;
    }

    public boolean isRemoved() {
        return removed;
    }

    /**
     * Kept as a string as sent; unlike expired, no getter parses it.
     */
    public String getFlagged() {
        return flagged;
    }

    /** "true" when the template may only be added through the institution's SSO. */
    public String getForceSso() {
        return forceSso;
    }

    public String getDataPrivacyFlag() {
        return dataPrivacyFlag;
    }

    /**
     * May be null; see the field.
     */
    public Boolean getShowExpiration() {
        return showExpiration;
    }

    public String getHideTimeZone() {
        return hideTimeZone;
    }

    public String getShowTime() {
        return showTime;
    }

    /** True unless the card hides the time zone of its expiration. */
    public boolean isTimeZoneEnabled() {
        // Worked through: a missing value gives parseBoolean(null) = false, so the zone is shown;
        // "True" gives true, so it is hidden.
        return !Boolean.parseBoolean(hideTimeZone);
    }

    /** The value of the card's "thumb" field, the URL of the holder's photo; null without one. */
    public String getPhotoUrl() {
        // A JSON "fields": null leaves this list null, so the loop is skipped and the method ends
        // with null.
        if (fields != null) {
            for (CardField field : fields) {
                // The key is matched without regard to case ("Thumb" matches), and the first match
                // wins, so a later duplicate "thumb" is never read. Calling equalsIgnoreCase on
                // the constant means a field with a null key just fails to match.
                if ("thumb".equalsIgnoreCase(field.getKey())) {
                    // The value may itself be null, which the caller gets back as well.
                    return field.getValue();
                }
            }
        }
        return null;
    }

    public boolean getAllowPhotoNavigation() {
        return allowPhotoNavigation;
    }

    public Status getStatus() {
        return status;
    }

    public ArrayList<CardField> getFields() {
        // Returns the card's own list, so adding to it or removing from it changes this card.
        return fields;
    }

    public ArrayList<CardField> getCardFields() {
        return fields;
    }

    public ArrayList<LinkItem> getLinks() {
        return links;
    }

    public MediaContainer getAttachments() {
        return attachments;
    }

    public MediaContainer getMediaContainer() {
        return attachments;
    }

    public AssistanceContacts getAssistanceContacts() {
        return assistanceContacts;
    }

    public AssistanceContacts getSupportInfo() {
        return assistanceContacts;
    }

    public AssistanceContacts getSupport() {
        return assistanceContacts;
    }

    public String getEmail() {
        // Null-safe: a card without assistance contacts gives null instead of throwing.
        return assistanceContacts == null ? null : assistanceContacts.getEmail();
    }

    // The next three serve CardCreationFragment2 alone, which passes them where the dashboard and
    // CardCreationFragment pass the institute name, the feedback URL and the terms URL (help
    // screen: name and feedback URL; feedback page; terms page).

    /** The institute name (the help screen's heading). */
    public String getSupportEmail() {
        return organization;
    }

    /** The feedback page's URL. */
    public String getPhone() {
        return feedBack;
    }

    /** The terms page's URL. */
    public String getLink() {
        return termsUrl;
    }

    public String getWebsite() {
        // Null-safe, like getEmail.
        return assistanceContacts == null ? null : assistanceContacts.getWebsite();
    }

    public HelpLinks getHelpLinks() {
        return helpLinks;
    }

    public String getHelpInfo() {
        // Only the help URL is exposed this way; the email and phone are reached through
        // getHelpLinks.
        return helpLinks == null ? null : helpLinks.getHelpUrl();
    }

    /**
     * design(), getDesign and getCardDesign return the same object.
     */
    public Design design() {
        return design;
    }

    public Design getDesign() {
        return design;
    }

    public Design getCardDesign() {
        return design;
    }

    // How the template may be installed (invite-only); read by CardTemplateListFragment.
    @Expose
    @SerializedName("installation")
    private app.institute.model.Installation installation;

    /**
     * Declared after the getters but mapped like every other field, so it goes into the parcel's
     * JSON too.
     */
    public app.institute.model.Installation getInstallation() {
        return installation;
    }

    public Template getTemplate() {
        return template;
    }

    public Template getCardTemplate() {
        return template;
    }

    /**
     * Returns the template object, as getTemplate does; the "config" object is reached through
     * getConfig.
     */
    public Template getCardConfig() {
        return template;
    }

    public Template getDetails() {
        return template;
    }

    public Template getLocaleData() {
        return template;
    }

    public Config getConfig() {
        return config;
    }

    public Activation getActivation() {
        return activation;
    }

    public Restrictions getRestrictions() {
        return restrictions;
    }

    /**
     * The photo permission sits at
     * getRestrictions().getSsoRestrictions().getPhotoRestrictions().getAllowed(), and any step of
     * that chain can be null when the JSON lacks that level.
     */
    public Restrictions getPhotoPolicy() {
        return restrictions;
    }

    public SsoField getSsoField() {
        return ssoField;
    }

    /** For a template that is issued through the institution's SSO: whether, and where. */
    public SsoSettings getSsoSettings() {
        return ssoSettings;
    }

    /** Fields of a template that the user fills in to prove membership. */
    public ArrayList<CardField> getAuthenticationFields() {
        // May be null; see the field.
        return authenticationFields;
    }

    /** Cards and templates sort by name, ignoring case; a missing name sorts first. */
    @Override
    public int compareTo(Card other) {
        // Turning a null name into "" makes it sort before any non-empty name.
        String a = name == null ? "" : name;
        String b = other.name == null ? "" : other.name;
        // Example: "apple" against "Banana" is negative, so apple comes first; "Card" and "card"
        // compare as 0, so a stable sort keeps their order.
        return a.compareToIgnoreCase(b);
    }

    /** Validity of the card with the label shown when it is not valid. */
    public static class Status {
        /**
         * A missing "valid" leaves the card not valid.
         */
        @Expose
        @SerializedName("valid")
        private boolean valid;
        @Expose
        @SerializedName("label")
        private String label;

        public boolean isValid() {
            return valid;
        }

        public String getLabel() {
            return label;
        }
    }

    /** Attached media of the card. */
    public static class MediaContainer {
        /**
         * Defaults to an empty list when "items" is missing, as Card.fields does.
         */
        @Expose
        @SerializedName("items")
        private ArrayList<CardMedia> items = new ArrayList<>();

        public ArrayList<CardMedia> getItems() {
            return items;
        }
    }

    public static class HelpLinks {
        /**
         * Of these three values, Card itself reads only helpUrl (through getHelpInfo).
         */
        @Expose
        @SerializedName("help-url")
        private String helpUrl;
        @Expose
        @SerializedName("help-email")
        private String helpEmail;
        @Expose
        @SerializedName("help-phone")
        private String helpPhone;

        public String getHelpUrl() {
            return helpUrl;
        }

        public String getHelpEmail() {
            return helpEmail;
        }

        public String getHelpPhone() {
            return helpPhone;
        }
    }

    /** A prompt with a button, as app and web activation actions carry it. */
    public static class Action {
        /**
         * Each part may be null when its key is missing; nothing here checks them.
         */
        @Expose
        @SerializedName("message")
        private String message;
        @Expose
        @SerializedName("button-text")
        private String buttonText;
        @Expose
        @SerializedName("url")
        private String url;

        public String getMessage() {
            return message;
        }

        public String getButtonText() {
            return buttonText;
        }

        public String getUrl() {
            return url;
        }
    }

    public static class Actions {
        /**
         * Either list is null when its key is missing.
         */
        @Expose
        @SerializedName("app-actions")
        private List<Action> appActions;
        @Expose
        @SerializedName("web-actions")
        private List<Action> webActions;

        public List<Action> getAppActions() {
            return appActions;
        }

        public List<Action> getWebActions() {
            return webActions;
        }
    }

    /** Status shown over the card instead of the regular one. */
    public static class StatusOverride {
        /**
         * Primitive, so an override without "deactivated" does not deactivate.
         */
        @Expose
        @SerializedName("deactivated")
        private boolean deactivated;
        @Expose
        @SerializedName("text")
        private String text;
        @Expose
        @SerializedName("text-color")
        private String textColor;
        @Expose
        @SerializedName("background-color")
        private String backgroundColor;

        public boolean isDeactivated() {
            return deactivated;
        }

        public String getText() {
            return text;
        }

        public String getTextColor() {
            return textColor;
        }

        public String getBackgroundColor() {
            return backgroundColor;
        }
    }

    public static class AccessRules {
        /**
         * Same shape as Display and ActivationStatus: each wraps one CardSettings under
         * "settings".
         */
        @Expose
        @SerializedName("settings")
        private CardSettings settings;

        public CardSettings getSettings() {
            return settings;
        }
    }

    /** Look of the card: colours, fonts, logo, hologram, status and actions. */
    public static class Design {
        @Expose
        @SerializedName("background-color")
        private String backgroundColor;
        @Expose
        @SerializedName("secondary-color")
        private String secondaryColor;
        @Expose
        @SerializedName("accent-color")
        private String accentColor;
        @Expose
        @SerializedName("text-color")
        private String textColor;
        @Expose
        @SerializedName("status-text")
        private String statusText;
        @Expose
        @SerializedName("status-text-color")
        private String statusTextColor;
        @Expose
        @SerializedName("status-background")
        private String statusBackground;
        @Expose
        @SerializedName("status-override")
        private StatusOverride statusOverride;
        /**
         * The default of 1 (fully opaque) stays when the key is missing, because Gson builds
         * Design through its default constructor; a JSON 0.5 replaces it with 0.5.
         */
        @Expose
        @SerializedName("bar-opacity")
        private float barOpacity = 1f;
        @Expose
        @SerializedName("logo-url")
        private String logoUrl;
        @Expose
        @SerializedName("logo-shape")
        private String logoShape;
        @Expose
        @SerializedName("title-font")
        private String titleFont;
        @Expose
        @SerializedName("body-font")
        private String bodyFont;
        @Expose
        @SerializedName("footer-image")
        private String footerImage;
        /**
         * Boolean, so a design without "hologram" gives null, which callers must treat apart from
         * false.
         */
        @Expose
        @SerializedName("hologram")
        private Boolean hologramEnabled;
        @Expose
        @SerializedName("hologram-color")
        private String hologramColor;
        @Expose
        @SerializedName("show-animation")
        private Boolean showAnimation;
        /**
         * Kept apart from the Boolean "signature" below; the template and the config carry their
         * own signature-required flags as well.
         */
        @Expose
        @SerializedName("is-signature-required")
        private boolean signatureRequired;
        @Expose
        @SerializedName("signature")
        private Boolean signature;
        /**
         * Primitive; false when missing.
         */
        @Expose
        @SerializedName("added")
        private boolean added;
        @Expose
        @SerializedName("language")
        private String language;
        @Expose
        @SerializedName("under-moderation")
        private Boolean underModeration;
        @Expose
        @SerializedName("moderation-text")
        private String moderationText;
        /**
         * Boolean, so null when missing, like underModeration.
         */
        @Expose
        @SerializedName("card-active")
        private Boolean cardActive;
        /**
         * Kept apart from Card.Status.valid; the two come from different JSON objects.
         */
        @Expose
        @SerializedName("valid")
        private boolean valid;
        @Expose
        @SerializedName("message")
        private String message;
        @Expose
        @SerializedName("actions")
        private Actions actions;
        @Expose
        @SerializedName("access-rules")
        private AccessRules accessRules;

        public String getBackgroundColor() {
            return backgroundColor;
        }

        public String getSecondaryColor() {
            return secondaryColor;
        }

        public String getAccentColor() {
            return accentColor;
        }

        public String getTextColor() {
            return textColor;
        }

        public String getStatusText() {
            return statusText;
        }

        public String getStatusTextColor() {
            return statusTextColor;
        }

        public String getStatusBackground() {
            return statusBackground;
        }

        public StatusOverride getStatusOverride() {
            return statusOverride;
        }

        public float getBarOpacity() {
            return barOpacity;
        }

        public String getLogoUrl() {
            return logoUrl;
        }

        public String getLogoShape() {
            return logoShape;
        }

        public String getTitleFont() {
            return titleFont;
        }

        public String getBodyFont() {
            return bodyFont;
        }

        public String getFooterImage() {
            return footerImage;
        }

        public Boolean getHologramEnabled() {
            return hologramEnabled;
        }

        public String getHologramColor() {
            return hologramColor;
        }

        public Boolean getShowAnimation() {
            return showAnimation;
        }

        public boolean isSignatureRequired() {
            return signatureRequired;
        }

        public Boolean getSignature() {
            return signature;
        }

        public boolean isAdded() {
            return added;
        }

        public String getLanguage() {
            return language;
        }

        public Boolean getUnderModeration() {
            return underModeration;
        }

        public String getModerationText() {
            return moderationText;
        }

        public Boolean getCardActive() {
            return cardActive;
        }

        public boolean isValid() {
            return valid;
        }

        public String getMessage() {
            return message;
        }

        /**
         * No "get" prefix, unlike the other accessors; Gson maps by field, so the method name has
         * no bearing on parsing.
         */
        public Actions actions() {
            return actions;
        }

        public AccessRules getAccessRules() {
            return accessRules;
        }
    }

    /** The template the card was issued from, with its language. */
    public static class Template {
        @Expose
        @SerializedName("template-id")
        private String templateId;
        @Expose
        @SerializedName("api-token")
        private String apiToken;
        /**
         * Returned through getLanguage, getLanguageCode and getLocale; Design has a "language" of
         * its own.
         */
        @Expose
        @SerializedName("language")
        private String language;
        @Expose
        @SerializedName("enabled")
        private Boolean enabled;
        @Expose
        @SerializedName("mobile-verification")
        private boolean mobileVerification;
        @Expose
        @SerializedName("is-signature-required")
        private boolean signatureRequired;
        @Expose
        @SerializedName("under-moderation")
        private boolean underModeration;

        public String getTemplateId() {
            return templateId;
        }

        public String getApiToken() {
            return apiToken;
        }

        public String getLanguage() {
            return language;
        }

        public String getLanguageCode() {
            return language;
        }

        public String getLocale() {
            return language;
        }

        /**
         * Returns a Boolean that is null when "enabled" is missing, so a bare if
         * (template.isEnabled()) throws on null.
         */
        public Boolean isEnabled() {
            return enabled;
        }

        /**
         * Primitive; false when missing.
         */
        public boolean hasMobileVerification() {
            return mobileVerification;
        }

        public boolean isSignatureRequired() {
            return signatureRequired;
        }

        public boolean isUnderModeration() {
            return underModeration;
        }
    }

    public static class Options {
        /**
         * Reached as getConfig().getSettings().getOptions().getEnabled(); each level may be null.
         */
        @Expose
        @SerializedName("enabled")
        private Boolean enabled;

        public Boolean getEnabled() {
            return enabled;
        }
    }

    public static class ConfigSettings {
        @Expose
        @SerializedName("options")
        private Options options;

        public Options getOptions() {
            return options;
        }
    }

    public static class Display {
        @Expose
        @SerializedName("settings")
        private CardSettings settings;

        public CardSettings getSettings() {
            return settings;
        }
    }

    /** Settings of the card: options, display settings, signature and display mode. */
    public static class Config {
        /**
         * Its display settings are at getDisplay().getSettings().
         */
        @Expose
        @SerializedName("settings")
        private ConfigSettings settings;
        @Expose
        @SerializedName("display")
        private Display display;
        @Expose
        @SerializedName("is-signature-required")
        private boolean signatureRequired;
        @Expose
        @SerializedName("is-signature-enabled")
        private boolean signatureEnabled;
        /**
         * Kept as the server's string; nothing here checks it against a set of values.
         */
        @Expose
        @SerializedName("display-mode")
        private String displayMode;

        public ConfigSettings getSettings() {
            return settings;
        }

        public Display getDisplay() {
            return display;
        }

        public boolean isSignatureRequired() {
            return signatureRequired;
        }

        public boolean isSignatureEnabled() {
            return signatureEnabled;
        }

        public String getDisplayMode() {
            return displayMode;
        }
    }

    public static class ActivationStatus {
        @Expose
        @SerializedName("settings")
        private CardSettings settings;

        public CardSettings getSettings() {
            return settings;
        }
    }

    /** Activation of the card: where it is done, whether it is required, its status and prompts. */
    public static class Activation {
        @Expose
        @SerializedName("url")
        private String url;
        /**
         * Boolean, so null when the server leaves "required" out.
         */
        @Expose
        @SerializedName("required")
        private Boolean required;
        @Expose
        @SerializedName("status")
        private ActivationStatus status;
        /**
         * Null when missing; each item is an Action with its message, button text and URL.
         */
        @Expose
        @SerializedName("actions")
        private List<Action> actions;

        public String getUrl() {
            return url;
        }

        public Boolean getRequired() {
            return required;
        }

        public ActivationStatus getStatus() {
            return status;
        }

        public List<Action> getActions() {
            return actions;
        }
    }

    /** Whether the photo may be changed, as the SSO policy of the institution says. */
    public static class PhotoRestrictions {
        @Expose
        @SerializedName("allowed")
        private Boolean allowed;

        /**
         * getAllowed and isNavigable return the same Boolean, null when "allowed" is missing.
         */
        public Boolean getAllowed() {
            return allowed;
        }

        public Boolean isNavigable() {
            return allowed;
        }
    }

    public static class SsoRestrictions {
        @Expose
        @SerializedName("photo")
        private PhotoRestrictions photoRestrictions;

        public PhotoRestrictions getPhotoRestrictions() {
            return photoRestrictions;
        }

        /**
         * Same object as getPhotoRestrictions.
         */
        public PhotoRestrictions getPolicyRules() {
            return photoRestrictions;
        }
    }

    public static class Restrictions {
        @Expose
        @SerializedName("sso")
        private SsoRestrictions ssoRestrictions;

        public SsoRestrictions getSsoRestrictions() {
            return ssoRestrictions;
        }

        /**
         * Same object as getSsoRestrictions.
         */
        public SsoRestrictions getPolicyDetails() {
            return ssoRestrictions;
        }
    }

    /** A flag the institution sets for SSO cards; its value is a JSON boolean. */
    public static class SsoField {
        /**
         * Declared as Object, so Gson picks the Java type from the JSON: a JSON boolean arrives as
         * java.lang.Boolean, a number as Double, and a string as String. Callers must check the
         * type before casting.
         */
        @Expose
        @SerializedName("value")
        private Object value;

        public Object getValue() {
            return value;
        }
    }

    // The parcel carries the card as its JSON, so every nested object travels with it.
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A plain new Gson() ignores @Expose, so every non-static, non-transient field goes into
        // the string, and the static CREATOR stays out. The parcel holds exactly this one string,
        // which createFromParcel reads back.
        dest.writeString(new Gson().toJson(this));
    }

    @Override
    public int describeContents() {
        // The parcel holds only a string, with no file descriptors, so no content flags are set.
        return 0;
    }

    /**
     * The Parcelable contract needs this static CREATOR to rebuild cards from a parcel.
     */
    public static final Creator<Card> CREATOR = new Creator<Card>() {
        @Override
        public Card createFromParcel(Parcel in) {
            // Gson builds a new Card from the string, so the receiver gets an equal copy, never
            // the sender's instance, and edits on one side don't reach the other.
            return new Gson().fromJson(in.readString(), Card.class);
        }

        @Override
        public Card[] newArray(int size) {
            // Part of the Creator contract: an empty array of the requested length for the
            // platform to fill.
            return new Card[size];
        }
    };
}
