package app.fragments;

import app.common.CardTemplateListener;
import organizations.Organization;
import session.UserSession;



/**
 * Both confirm and dismiss clear the card-updating flag, so the update state ends however the
 * dialog closes. Input and selection events are ignored.
 */
public final class CardSelectionCallback implements CardTemplateListener {
    CardSelectionCallback() {
    }

    @Override
    public void onInputChanged(CharSequence input) {

    }

    @Override
    public void onDataSelected(int event, String selectData, String selectDataUrl, Organization organization) {

    }

    @Override
    public void onConfirm() {
        UserSession userSession = UserSession.Companion.getInstance();
        userSession.setCardUpdating(false);
    }

    @Override
    public void onDismiss() {
        UserSession userSession = UserSession.Companion.getInstance();
        userSession.setCardUpdating(false);
    }
}
