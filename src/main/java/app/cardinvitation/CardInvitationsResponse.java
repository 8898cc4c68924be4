/*
 * Gson-mapped reply of the card-invitations call: the status, the optional message and error
 * fields, and one page of invitations.
 */
package app.cardinvitation;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import invitation.CardInvitation;

/**
 * Reply of v02/card-invitations: one page of card invitations.
 */
public class CardInvitationsResponse {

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
     * Starts empty, and Gson runs the implicit no-arg constructor, so a reply without this key
     * yields an empty list rather than null.
     */
    @SerializedName("card-invitations")
    @Expose
    private ArrayList<CardInvitation> cardInvitations = new ArrayList<>();

    /**
     * InvitationRequest posts no event when this is null.
     */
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

    public ArrayList<CardInvitation> getCardInvitations() {
        return cardInvitations;
    }
}
