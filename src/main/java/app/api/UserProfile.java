/*
 * Describes a user profile (name, gender, date of birth, country and photo) that Gson writes to
 * JSON under the keys in @SerializedName, such as dob and first-name. Instances come only from
 * Builder.build() because the constructor is private. The class has no setters or getters, so the
 * values are fixed once it is built.
 */
package app.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UserProfile {

    @SerializedName("dob")
    @Expose
    private String dateOfBirth;
    @SerializedName("first-name")
    @Expose
    private String firstName;
    @SerializedName("last-name")
    @Expose
    private String lastName;
    @SerializedName("country")
    @Expose
    private String country;
    @SerializedName("gender")
    @Expose
    private String gender;
    @SerializedName("photo")
    @Expose
    private String photo;

    /**
     * Copies each Builder field, and any field not set stays null.
     */
    private UserProfile(Builder builder) {
        this.firstName = builder.firstName;
        this.lastName = builder.lastName;
        this.gender = builder.gender;
        this.dateOfBirth = builder.dateOfBirth;
        this.country = builder.country;
        this.photo = builder.photo;
    }

    /**
     * Chained setters return this. DeviceRequest.Builder.setUser takes the built profile, which
     * then becomes the request's user key.
     */
    public static class Builder {

        @SerializedName("dob")
        @Expose
        private String dateOfBirth;
        @SerializedName("first-name")
        @Expose
        private String firstName;
        @SerializedName("last-name")
        @Expose
        private String lastName;
        @SerializedName("country")
        @Expose
        private String country;
        @SerializedName("gender")
        @Expose
        private String gender;
        @SerializedName("photo")
        @Expose
        private String photo;

        public Builder() {}

        public UserProfile build() {
            return new UserProfile(this);
        }

        public Builder setCountry(String country) {
            this.country = country;
            return this;
        }

        /**
         * The date of birth is a plain String, and no format is checked here, so it is sent
         * exactly as given.
         */
        public Builder setDateOfBirth(String dateOfBirth) {
            this.dateOfBirth = dateOfBirth;
            return this;
        }

        public Builder setFirstName(String firstName) {
            this.firstName = firstName;
            return this;
        }

        public Builder setGender(String gender) {
            this.gender = gender;
            return this;
        }

        public Builder setLastName(String lastName) {
            this.lastName = lastName;
            return this;
        }
    }
}
