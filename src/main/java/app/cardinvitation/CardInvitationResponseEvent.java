/*
 * Immutable bus event wrapping the whole successful reply, so subscribers read the invitation list
 * and message from it.
 */
package app.cardinvitation;

/**
 * Posted when v02/card-invitations returns status "success".
 */
public class CardInvitationResponseEvent {

    private final CardInvitationsResponse response;

    public CardInvitationResponseEvent(CardInvitationsResponse response) {
        this.response = response;
    }

    public CardInvitationsResponse getResponse() {
        return response;
    }
}
