package app.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The "meta-data" part of the notifications-meta reply: the region it was computed for and the
 * number of new card invitations.
 */
public class NotificationMetaData {

    @SerializedName("region")
    @Expose
    private String region;

    @SerializedName("card-invitation-count")
    @Expose
    private Integer cardInvitationCount;

    public String getRegion() {
        return region;
    }

    public Integer getCardInvitationCount() {
        return cardInvitationCount;
    }
}
