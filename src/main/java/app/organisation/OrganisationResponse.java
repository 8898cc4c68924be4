package app.organisation;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import organizations.Organization;

/**
 * Reply of the organisation lookups: a page of organisations with the total count of matches,
 * or, for a lookup by link or invitation, the one organisation it names.
 */
public class OrganisationResponse {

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
    @SerializedName("organizations")
    @Expose
    private ArrayList<Organization> organizations = new ArrayList<>();
    @SerializedName("organization")
    @Expose
    private Organization organization;
    @SerializedName("total-count")
    @Expose
    private int totalCount;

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

    public ArrayList<Organization> getOrganizations() {
        return organizations;
    }

    public Organization getOrganization() {
        return organization;
    }

    public int getTotalCount() {
        return totalCount;
    }
}
