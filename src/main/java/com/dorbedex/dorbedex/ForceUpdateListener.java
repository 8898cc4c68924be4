package com.dorbedex.dorbedex;

import app.common.DialogCallback;
import organizations.Organization;

/**
 * Listener of the forced-update dialog that the dashboard shows through showAlertDialog. That
 * dialog's only button opens the store page itself and leaves the dialog up, so none of these
 * callbacks has work to do.
 */
public class ForceUpdateListener implements DialogCallback {

    @Override
    public void onPositiveButton() {
    }

    @Override
    public void onNegativeButton() {
    }

    @Override
    public void onTextEntered(CharSequence input) {
    }

    @Override
    public void onOptionSelected(int position, String selectData, String selectDataUrl, Organization organization) {
    }
}
