/*
 * Dialog callback for the card edit dialog: either button clears the session's card-updating flag,
 * and text and option events are ignored.
 */
package app.fragments;

import app.common.DialogCallback;
import organizations.Organization;
import session.UserSession;



public final class CardSelectionCallback implements DialogCallback {
    /**
     * Package-private, so only classes in this package can create one.
     */
    CardSelectionCallback() {
    }

    @Override
    public void onTextEntered(CharSequence input) {

    }

    @Override
    public void onOptionSelected(int event, String selectData, String selectDataUrl, Organization organization) {

    }

    @Override
    public void onPositiveButton() {
        UserSession userSession = UserSession.Companion.getInstance();
        userSession.setCardUpdating(false);
    }

    @Override
    public void onNegativeButton() {
        UserSession userSession = UserSession.Companion.getInstance();
        userSession.setCardUpdating(false);
    }
}
