package app.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import regions.RegionGroup;

/**
 * Reply of the region lookup for several e-mails: for each region that holds an account for one
 * of them, its name and the account entries (id, date).
 */
public class EmailRegistrationResponse {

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
    @SerializedName("regions")
    @Expose
    private List<RegionGroup> regions;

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

    public List<RegionGroup> getRegions() {
        return regions;
    }
}
