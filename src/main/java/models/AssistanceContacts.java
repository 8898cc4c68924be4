/*
 * Holds an institution's help contacts as Gson parses them from JSON, and carries them between
 * screens as a Parcelable. Gson fills the private fields through their SerializedName keys. The
 * Parcel constructor and writeToParcel copy the same six strings in one fixed order.
 */
package models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Whom a card holder contacts for help with a card: the institution's e-mail, phone and website,
 * its administrator and a custom message. Passed to ContactInfoFragment as SUPPORT_MODEL.
 */
public class AssistanceContacts implements Parcelable {

    @Expose
    @SerializedName("email")
    private String email;
    @Expose
    @SerializedName("phone")
    private String phone;
    @Expose
    @SerializedName("website")
    private String website;
    @Expose
    @SerializedName("custom-message")
    private String customMessage;
    @Expose
    @SerializedName("admin-name")
    private String adminName;
    @Expose
    @SerializedName("admin-email")
    private String adminEmail;

    /**
     * Gson builds the object through this no-argument constructor, so any key missing from the
     * JSON leaves its field null and its getter returns null.
     */
    public AssistanceContacts() {
    }

    /**
     * Reads the six strings in exactly the order writeToParcel writes them: email, phone, website,
     * custom message, admin name, admin e-mail. Adding or moving a field in one method but not the
     * other shifts every later value.
     */
    protected AssistanceContacts(Parcel in) {
        email = in.readString();
        phone = in.readString();
        website = in.readString();
        customMessage = in.readString();
        adminName = in.readString();
        adminEmail = in.readString();
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }

    /**
     * Reads the same field as getPhone, so the two always agree.
     */
    public String getPhoneNumber() {
        return phone;
    }

    public String getWebsite() {
        return website;
    }

    public String getCustomMessage() {
        return customMessage;
    }

    public String getAdminName() {
        return adminName;
    }

    public String getAdminEmail() {
        return adminEmail;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(email);
        dest.writeString(phone);
        dest.writeString(website);
        dest.writeString(customMessage);
        dest.writeString(adminName);
        dest.writeString(adminEmail);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AssistanceContacts> CREATOR = new Creator<AssistanceContacts>() {
        @Override
        public AssistanceContacts createFromParcel(Parcel in) {
            return new AssistanceContacts(in);
        }

        @Override
        public AssistanceContacts[] newArray(int size) {
            return new AssistanceContacts[size];
        }
    };
}
