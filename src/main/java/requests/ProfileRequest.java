package requests;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The "user" part of a profile request: the profile fields to change, and for an SSO
 * add-alternate-email the identity token. Fields left unset stay null and Gson leaves them out,
 * so the server only changes what was set (an empty string clears a field, e.g. the phone).
 */
public class ProfileRequest {

    @SerializedName("first-name")
    @Expose
    private String firstName;
    @SerializedName("last-name")
    @Expose
    private String lastName;
    @SerializedName("file-name")
    @Expose
    private String fileName;
    @SerializedName("gender")
    @Expose
    private String gender;
    @SerializedName("dob")
    @Expose
    private String dateOfBirth;
    @SerializedName("street")
    @Expose
    private String street;
    @SerializedName("city")
    @Expose
    private String city;
    @SerializedName("zip")
    @Expose
    private String zip;
    @SerializedName("state")
    @Expose
    private String state;
    @SerializedName("country-code")
    @Expose
    private String countryCode;
    @SerializedName("phone")
    @Expose
    private String phoneNumber;
    @SerializedName("auth-identity")
    @Expose
    private AuthIdentity authIdentity;

    private ProfileRequest(Builder builder) {
        this.firstName = builder.firstName;
        this.lastName = builder.lastName;
        this.fileName = builder.fileName;
        this.gender = builder.gender;
        this.dateOfBirth = builder.dateOfBirth;
        this.street = builder.street;
        this.city = builder.city;
        this.zip = builder.zip;
        this.state = builder.state;
        this.countryCode = builder.countryCode;
        this.phoneNumber = builder.phoneNumber;
        if (builder.token != null || builder.type != null) {
            this.authIdentity = new AuthIdentity(builder.type, builder.token);
        }
    }

    /** The identity the token comes from, as issue-card sends it: {"source": "sso", "token": JWT}. */
    public static class AuthIdentity {
        @SerializedName("source")
        @Expose
        private final String source;
        @SerializedName("token")
        @Expose
        private final String token;

        AuthIdentity(String source, String token) {
            this.source = source;
            this.token = token;
        }
    }

    public static class Builder {
        private String firstName;
        private String lastName;
        private String fileName;
        private String gender;
        private String dateOfBirth;
        private String street;
        private String city;
        private String zip;
        private String state;
        private String countryCode;
        private String phoneNumber;
        private String token;
        private String type;

        public Builder() {
        }

        public ProfileRequest build() {
            return new ProfileRequest(this);
        }

        public Builder firstName(String firstName) {
            this.firstName = firstName;
            return this;
        }

        public Builder lastName(String lastName) {
            this.lastName = lastName;
            return this;
        }

        /** Name of the photo file sent with the request. */
        public Builder fileName(String fileName) {
            this.fileName = fileName;
            return this;
        }

        public Builder gender(String gender) {
            this.gender = gender;
            return this;
        }

        public Builder dateOfBirth(String dateOfBirth) {
            this.dateOfBirth = dateOfBirth;
            return this;
        }

        public Builder street(String street) {
            this.street = street;
            return this;
        }

        public Builder city(String city) {
            this.city = city;
            return this;
        }

        public Builder zip(String zip) {
            this.zip = zip;
            return this;
        }

        public Builder state(String state) {
            this.state = state;
            return this;
        }

        public Builder countryCode(String countryCode) {
            this.countryCode = countryCode;
            return this;
        }

        public Builder phoneNumber(String phoneNumber) {
            this.phoneNumber = phoneNumber;
            return this;
        }

        /** The SSO token (a JWT whose "email" claim is the address to add). */
        public Builder setToken(String token) {
            this.token = token;
            return this;
        }

        /** Where the token comes from, e.g. "sso". */
        public Builder setType(String type) {
            this.type = type;
            return this;
        }

        /** AppUtils.addAlternateEmail's name for setToken: the SSO token that carries the e-mail. */
        public Builder setEmail(String token) {
            return setToken(token);
        }

        /** AppUtils.addAlternateEmail's name for setType. */
        public Builder setLoginType(String type) {
            return setType(type);
        }
    }
}
