/*
 * Holds one institution as Gson reads it from the lookup JSON, including nested Card templates, an
 * ErrorModel and a verification status. The same Gson mapping carries it between screens:
 * writeToParcel writes the whole object as one JSON string and CREATOR reads it back through
 * fromJson, so the Parcel and JSON forms hold the same fields. Several getters are aliases that
 * return the same field.
 */
package organizations;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import app.models.ErrorModel;
import model.Card;

/**
 * An institution from the organisation lookups ("organizations" / "organization") with its place,
 * its SSO sign-in and the card templates it issues ("cards", each a Card). Screens pass it on as
 * ORGANIZATION_MODEL (Parcelable) or as its JSON (read back with fromJson). When the app may not
 * add its cards, "error" holds the reason.
 */
public class Organization implements Parcelable {

    @Expose
    @SerializedName("id")
    private String id;
    @Expose
    @SerializedName("institute-id")
    private String instituteId;
    @Expose
    @SerializedName("iid")
    private String iid;
    @Expose
    @SerializedName("name")
    private String name;
    @Expose
    @SerializedName("type")
    private String type;
    @Expose
    @SerializedName("category-id")
    private String categoryId;
    @Expose
    @SerializedName("logo")
    private String logo;
    @Expose
    @SerializedName("locality")
    private String locality;
    @Expose
    @SerializedName("area")
    private String area;
    @Expose
    @SerializedName("city")
    private String city;
    @Expose
    @SerializedName("state")
    private String state;
    @Expose
    @SerializedName("country")
    private String country;
    @Expose
    @SerializedName("region")
    private String region;
    @Expose
    @SerializedName("ssoUrl")
    private String ssoUrl;
    @Expose
    @SerializedName("ssoLoginRequired")
    private String ssoLoginRequired;
    /**
     * Starts empty. Because Gson builds the object through the no-arg constructor, the list stays
     * empty when the JSON has no "cards" key, but an explicit null value in the JSON sets it to
     * null.
     */
    @Expose
    @SerializedName("cards")
    private ArrayList<Card> cards = new ArrayList<>();
    @Expose
    @SerializedName("error")
    private ErrorModel error;
    @Expose
    @SerializedName("verification")
    private Verification verification;

    public Organization() {
    }

    /**
     * Uses a new default Gson on each call. Malformed JSON makes Gson throw, and a null or empty
     * string gives null.
     */
    public static Organization fromJson(String json) {
        return new Gson().fromJson(json, Organization.class);
    }

    public String getId() {
        return id;
    }

    public String getInstituteId() {
        return instituteId;
    }

    public String getIid() {
        return iid;
    }

    public String getName() {
        return name;
    }

    /**
     * Alias of getName over the same field, so the two always agree.
     */
    public String getInstituteName() {
        return name;
    }

    public String getType() {
        return type;
    }

    /**
     * getType, getOrganisationType and getOrganizationType all read the one type field.
     */
    public String getOrganisationType() {
        return type;
    }

    public String getOrganizationType() {
        return type;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public String getLogo() {
        return logo;
    }

    public String getLocality() {
        return locality;
    }

    public String getArea() {
        return area;
    }

    public String getCity() {
        return city;
    }

    public String getState() {
        return state;
    }

    public String getCountry() {
        return country;
    }

    public String getRegion() {
        return region;
    }

    public String getSsoUrl() {
        return ssoUrl;
    }

    /** "true" when the institution signs its members in through its own SSO. */
    public String getSsoLoginRequired() {
        return ssoLoginRequired;
    }

    /**
     * Returns the same String as getSsoLoginRequired, not a boolean, so a check must compare the
     * text with "true".
     */
    public String getSsoEnabled() {
        return ssoLoginRequired;
    }

    /**
     * Returns the live list, not a copy. getTemplates and getItems return the same object, so a
     * change made through any of them changes this organisation.
     */
    public ArrayList<Card> getCards() {
        return cards;
    }

    public ArrayList<Card> getTemplates() {
        return cards;
    }

    public ArrayList<Card> getItems() {
        return cards;
    }

    public ErrorModel getError() {
        return error;
    }

    public Verification getVerification() {
        return verification;
    }

    /** The state of the user's membership check with the institution. */
    public static class Verification {
        @Expose
        @SerializedName("status")
        private VerificationStatus status;

        public VerificationStatus getStatus() {
            return status;
        }
    }

    /**
     * code, text and color arrive as strings and are passed on as received.
     */
    public static class VerificationStatus {
        @Expose
        @SerializedName("code")
        private String code;
        @Expose
        @SerializedName("text")
        private String text;
        @Expose
        @SerializedName("color")
        private String color;

        public String getCode() {
            return code;
        }

        public String getText() {
            return text;
        }

        public String getColor() {
            return color;
        }
    }

    // The parcel carries the organisation as its JSON, so its cards travel with it.
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only what Gson writes survives the trip. Null fields are left out and come back as the
        // no-arg constructor leaves them, and the nested cards, error and verification are rebuilt
        // from their own fields.
        dest.writeString(new Gson().toJson(this));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Organization> CREATOR = new Creator<Organization>() {
        @Override
        public Organization createFromParcel(Parcel in) {
            // Reads the single string that writeToParcel wrote; nothing else may be written before
            // or after it.
            return fromJson(in.readString());
        }

        @Override
        public Organization[] newArray(int size) {
            return new Organization[size];
        }
    };
}
