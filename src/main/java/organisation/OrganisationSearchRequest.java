/*
 * Carries one directory search as the JSON body of the search POST. OrganisationRequester fills
 * every field through the constructor, and the Gson converter writes each field under its
 * SerializedName key.
 */
package organisation;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Body of the directory search: the institution type and search mode, where to look (country,
 * position or zip code and radius) and the name, one page at a time from offset.
 */
public class OrganisationSearchRequest {

    @Expose
    @SerializedName("app-id")
    private String appId;
    @Expose
    @SerializedName("app-version")
    private String appVersion;
    @Expose
    @SerializedName("app-type")
    private String appType;
    @Expose
    @SerializedName("type")
    private String type;
    @Expose
    @SerializedName("mode")
    private String mode;
    @Expose
    @SerializedName("country")
    private String country;
    @Expose
    @SerializedName("latitude")
    private String latitude;
    @Expose
    @SerializedName("longitude")
    private String longitude;
    /**
     * A null argument, such as an unset zip, is left out of the JSON entirely, because the
     * converter's default Gson skips null fields.
     */
    @Expose
    @SerializedName("zip")
    private String zip;
    @Expose
    @SerializedName("radius")
    private String radius;
    @Expose
    @SerializedName("distance-unit")
    private String distanceUnit;
    @Expose
    @SerializedName("search-name")
    private String name;
    @Expose
    @SerializedName("default-radius")
    private String defaultRadius;
    /**
     * Every field is a String, so numbers such as offset, radius and the coordinates go out as
     * JSON strings.
     */
    @Expose
    @SerializedName("offset")
    private String offset;
    @Expose
    @SerializedName("user-country")
    private String userCountry;
    @Expose
    @SerializedName("phone-country")
    private String phoneCountry;
    /**
     * The user does not choose the last three fields: the requester passes the app locale, the
     * device timezone and a timestamp taken when the request is built.
     */
    @Expose
    @SerializedName("language")
    private String language;
    @Expose
    @SerializedName("device-timezone")
    private String deviceTimezone;
    @Expose
    @SerializedName("request-timestamp")
    private String requestTimestamp;

    /**
     * All nineteen parameters are Strings, so swapping two of them still compiles. The order must
     * match the call in OrganisationRequester, where language, timezone and timestamp come last.
     */
    public OrganisationSearchRequest(String appId, String appVersion, String appType, String type, String mode,
                                     String country, String latitude, String longitude, String zip, String radius,
                                     String distanceUnit, String name, String defaultRadius, String offset,
                                     String userCountry, String phoneCountry, String language, String deviceTimezone,
                                     String requestTimestamp) {
        this.appId = appId;
        this.appVersion = appVersion;
        this.appType = appType;
        this.type = type;
        this.mode = mode;
        this.country = country;
        this.latitude = latitude;
        this.longitude = longitude;
        this.zip = zip;
        this.radius = radius;
        this.distanceUnit = distanceUnit;
        this.name = name;
        this.defaultRadius = defaultRadius;
        this.offset = offset;
        this.userCountry = userCountry;
        this.phoneCountry = phoneCountry;
        this.language = language;
        this.deviceTimezone = deviceTimezone;
        this.requestTimestamp = requestTimestamp;
    }
}
