/*
 * Holds one card as Gson reads it from the "card-info" object of the reply, with each field bound
 * to its hyphenated JSON key, and lets screens pass it to each other as a Parcelable. Most getters
 * return a field directly. Several are second names for the same field, and the contact getters
 * reach into the nested assistance contacts. Parceling also goes through Gson, so the parcel holds
 * the same JSON shape the server sends, and a card rebuilt from a parcel has the values of the one
 * written.
 */
package cardinfo;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import model.CardField;
import models.AssistanceContacts;

/**
 * A card as the card-info reply ("card-info") describes it for editing: ids, names, the issuing
 * institution, barcode, the fields with their values, the security questions that must be
 * answered, whether it may be edited and whether it is under review. Screens pass it on as
 * CARD_INFO_CARD.
 */
public class CardInfo implements Parcelable {

    @Expose
    @SerializedName("card-id")
    private String cardId;
    @Expose
    @SerializedName("card-name")
    private String cardName;
    @Expose
    @SerializedName("title")
    private String title;
    @Expose
    @SerializedName("card-type")
    private String cardType;
    @Expose
    @SerializedName("template-id")
    private String templateId;
    @Expose
    @SerializedName("institute-name")
    private String instituteName;
    @Expose
    @SerializedName("organization-id")
    private String organizationId;
    @Expose
    @SerializedName("organization-type")
    private String organizationType;
    @Expose
    @SerializedName("issuance-type")
    private String issuanceType;
    @Expose
    @SerializedName("terms-url")
    private String termsUrl;
    /**
     * A primitive, so a reply without this key leaves it false and the card reads as not editable.
     */
    @Expose
    @SerializedName("editable")
    private boolean editable;
    @Expose
    @SerializedName("barcode")
    private String barcode;
    @Expose
    @SerializedName("barcode-type")
    private String barcodeType;
    @Expose
    @SerializedName("barcode-value")
    private String barcodeValue;
    /**
     * Gson builds the object through its no-argument constructor, so this empty list remains when
     * the reply has no "fields" key; securityQuestions has no such default and stays null in that
     * case.
     */
    @Expose
    @SerializedName("fields")
    private ArrayList<CardField> fields = new ArrayList<>();
    @Expose
    @SerializedName("security-questions")
    private ArrayList<CardField> securityQuestions;
    /**
     * Null when the reply has no "status" object, so callers check it before asking isUnderReview.
     */
    @Expose
    @SerializedName("status")
    private Status status;
    @Expose
    @SerializedName("assistance-contacts")
    private AssistanceContacts assistanceContacts;

    public String getCardId() {
        return cardId;
    }

    public String getCardName() {
        return cardName;
    }

    /**
     * Second name for getCardName; both return cardName.
     */
    public String getTemplateName() {
        return cardName;
    }

    public String getTitle() {
        return title;
    }

    public String getCardType() {
        return cardType;
    }

    public String getTemplateId() {
        return templateId;
    }

    public String getInstituteName() {
        return instituteName;
    }

    /**
     * Returns instituteName, the same value as getInstituteName.
     */
    public String getOrganizationName() {
        return instituteName;
    }

    public String getOrganizationId() {
        return organizationId;
    }

    /**
     * Returns organizationId, the same value as getOrganizationId.
     */
    public String getOwnerId() {
        return organizationId;
    }

    public String getOrganizationType() {
        return organizationType;
    }

    /**
     * Spelling variant of getOrganizationType that returns the same field.
     */
    public String getOrganisationType() {
        return organizationType;
    }

    public String getIssuanceType() {
        return issuanceType;
    }

    public String getTermsUrl() {
        return termsUrl;
    }

    /**
     * Same value as getTermsUrl.
     */
    public String getTerms() {
        return termsUrl;
    }

    public boolean isEditable() {
        return editable;
    }

    /** The URL of the barcode image. */
    public String getBarcode() {
        return barcode;
    }

    public String getBarcodeType() {
        return barcodeType;
    }

    public String getBarcodeValue() {
        return barcodeValue;
    }

    public ArrayList<CardField> getFields() {
        return fields;
    }

    public ArrayList<CardField> getSecurityQuestions() {
        return securityQuestions;
    }

    public Status getStatus() {
        return status;
    }

    public AssistanceContacts getAssistanceContacts() {
        return assistanceContacts;
    }

    /**
     * Gives null when the reply carried no assistance contacts, instead of failing on the missing
     * object.
     */
    public String getEmail() {
        return assistanceContacts == null ? null : assistanceContacts.getEmail();
    }

    public String getWebsite() {
        return assistanceContacts == null ? null : assistanceContacts.getWebsite();
    }

    /**
     * This method and getHelpInfo both return the website from the assistance contacts, or null
     * when there are none.
     */
    public String getSupportInfo() {
        return getWebsite();
    }

    public String getHelpInfo() {
        return getWebsite();
    }

    /** Review state of the card's last change. */
    public static class Status {
        @Expose
        @SerializedName("under-review")
        private Boolean underReview;

        public Boolean isUnderReview() {
            return underReview;
        }
    }

    // The parcel carries the card info as its JSON, so its fields travel with it.
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A default Gson writes every non-transient field under its JSON name, so the parcel
        // carries exactly one string, and createFromParcel must read back that one string.
        dest.writeString(new Gson().toJson(this));
    }

    @Override
    public int describeContents() {
        // The parcel holds only a string and no file descriptors.
        return 0;
    }

    public static final Creator<CardInfo> CREATOR = new Creator<CardInfo>() {
        @Override
        public CardInfo createFromParcel(Parcel in) {
            // Rebuilds the card by parsing the single string that writeToParcel wrote, with the
            // same hyphenated keys the server reply uses.
            return new Gson().fromJson(in.readString(), CardInfo.class);
        }

        @Override
        public CardInfo[] newArray(int size) {
            return new CardInfo[size];
        }
    };
}
