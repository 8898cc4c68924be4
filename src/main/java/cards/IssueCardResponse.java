package cards;

import adapters.InvitationListAdapter;

/**
 * What a card invitation row reports to its screen: a tap on an invitation whose region has an
 * account here, or any tap or long press on one whose region has none yet.
 */
public interface IssueCardResponse {

    /**
     * A tap on the invitation at position; id and code are the invitation's getId() and getCode().
     */
    void onInvitationClick(int position, String invitationId, String code, boolean isLongPress,
                           InvitationListAdapter.InvitationViewHolder holder);

    /**
     * The invitation's region has no account on this device yet.
     */
    void onRegionNotFound(int position, String invitationId, String code, boolean isLongPress);
}
