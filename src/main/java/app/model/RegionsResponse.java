/*
 * Holds the parsed reply of the global region list; Gson fills the private fields from the JSON
 * keys named in SerializedName, and callers can only read them through the getters, since there
 * are no setters.
 */
package app.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import app.regions.Region;

/**
 * Reply of the global region list: each region's abbreviation, name and API and web hosts.
 */
public class RegionsResponse {

    @SerializedName("status")
    @Expose
    private String status;
    @SerializedName("message")
    @Expose
    private String message;
    @SerializedName("error-code")
    @Expose
    private String errorCode;
    @SerializedName("error-message")
    @Expose
    private String errorMessage;
    /**
     * Null when the reply has no "regions" key, so callers must check it before iterating.
     */
    @SerializedName("regions")
    @Expose
    private List<Region> regions;

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public List<Region> getRegions() {
        return regions;
    }
}
