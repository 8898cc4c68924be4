package app.cardupdate;

/**
 * Receives the actions taken on a card invitation row ("view" when a new invitation is opened,
 * "archive" after a confirmed long press) and sends them to the server.
 */
public interface InvitationListener {

    void sendInvitationAction(String invitationId, String action);
}
