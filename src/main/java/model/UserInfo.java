/*
 * Holds the signed-in user's profile, filled by Gson from the sync reply and by the database layer
 * through the setters. Most fields map one-to-one to a JSON key, and several getters and setters
 * are aliases over one field, such as email, phone, photo and token. Region has no JSON mapping
 * and is set by the caller. The alternate e-mails arrive in two forms, a list from JSON and a JSON
 * array string from storage, and both setters leave the list field holding the result.
 */
package model;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * The signed-in user's profile, as the dashboard sync sends it ("user") and as DashboardDatabase
 * keeps it in iDeeDashboardUserInfo (one row per region; the alternate e-mails as a JSON array).
 */
public class UserInfo {

    @Expose
    @SerializedName("id")
    private String id;
    @Expose
    @SerializedName("full-name")
    private String fullName;
    @Expose
    @SerializedName("first-name")
    private String firstName;
    @Expose
    @SerializedName("last-name")
    private String lastName;
    @Expose
    @SerializedName("gender")
    private String gender;
    @Expose
    @SerializedName("dob")
    private String dob;
    @Expose
    @SerializedName("street")
    private String street;
    @Expose
    @SerializedName("city")
    private String city;
    @Expose
    @SerializedName("zip")
    private String zip;
    @Expose
    @SerializedName("state")
    private String state;
    @Expose
    @SerializedName("country-code")
    private String countryCode;
    @Expose
    @SerializedName("country-short-name")
    private String countryShortName;
    @Expose
    @SerializedName("country-name")
    private String countryName;
    @Expose
    @SerializedName("photo")
    private String photo;
    @Expose
    @SerializedName("thumb-photo")
    private String thumbPhoto;
    @Expose
    @SerializedName("email")
    private String email;
    @Expose
    @SerializedName("phone")
    private String phone;
    @Expose
    @SerializedName("phone-country-short-name")
    private String phoneCountryShortName;
    @Expose
    @SerializedName("token")
    private String token;
    /**
     * Starts as an empty list, so a profile whose JSON lacks "alternate-emails" still gives a
     * non-null list from getAlternateEmails, unless a null is set later.
     */
    @Expose
    @SerializedName("alternate-emails")
    private ArrayList<String> alternateEmails = new ArrayList<>();
    /**
     * Carries no Expose or SerializedName annotation, unlike every other field; it is filled
     * through setRegion to tell one region's stored row from another's.
     */
    private String region;

    /**
     * Gson builds instances through this constructor, so the alternate e-mail list initializer
     * runs.
     */
    public UserInfo() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getDob() {
        return dob;
    }

    public void setDob(String dob) {
        this.dob = dob;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getZip() {
        return zip;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getCountryShortName() {
        return countryShortName;
    }

    public void setCountryShortName(String countryShortName) {
        this.countryShortName = countryShortName;
    }

    public String getCountryName() {
        return countryName;
    }

    public String getPhoto() {
        return photo;
    }

    public String getPhotoUrl() {
        return photo;
    }

    public String getThumbPhoto() {
        return thumbPhoto;
    }

    /**
     * Returns photo, not thumbPhoto, exactly like getPhoto and getPhotoUrl; only getThumbPhoto
     * reads the thumbnail.
     */
    public String getProfilePhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getEmailId() {
        return email;
    }

    /**
     * Writes the same email field as setEmail; whichever setter runs last wins.
     */
    public void setEmailId(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public String getPhoneNumber() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPhoneCountryShortName() {
        return phoneCountryShortName;
    }

    public void setPhoneCountryShortName(String phoneCountryShortName) {
        this.phoneCountryShortName = phoneCountryShortName;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * Alias of setToken over the one token field.
     */
    public void setUserToken(String token) {
        this.token = token;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    /**
     * Returns the stored list itself, so changes the caller makes to it show up in this profile.
     */
    public ArrayList<String> getAlternateEmails() {
        return alternateEmails;
    }

    /**
     * Keeps the given reference, null included; the String overload below is the one that replaces
     * null with an empty list.
     */
    public void setAlternateEmails(ArrayList<String> alternateEmails) {
        this.alternateEmails = alternateEmails;
    }

    /** Reads the JSON array text kept in the alternate_emails column; null or empty gives an empty list. */
    public void setAlternateEmails(String alternateEmailsJson) {
        ArrayList<String> emails = null;
        // Null and "" skip parsing entirely, so nothing is handed to Gson for an empty column.
        if (alternateEmailsJson != null && !alternateEmailsJson.isEmpty()) {
            emails = new Gson().fromJson(alternateEmailsJson, new TypeToken<ArrayList<String>>() {}.getType());
        }
        // Gson returns null for the text null, and the guard above leaves emails null too, so both
        // cases end as a fresh empty list instead of null.
        this.alternateEmails = emails != null ? emails : new ArrayList<>();
    }
}
