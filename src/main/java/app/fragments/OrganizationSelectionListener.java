/*
 * Gives a dialog a callback that only checks its arguments. The text and option callbacks throw on
 * null input, and the two button callbacks do nothing.
 */
package app.fragments;

import app.common.DialogCallback;

import kotlin.jvm.internal.Intrinsics;
import organizations.Organization;

/**
 * Listener for organization selection that ignores all events.
 */
public final class OrganizationSelectionListener implements DialogCallback {

    /**
     * Package-private, so only code in app.fragments can create one.
     */
    OrganizationSelectionListener() {
    }

    @Override
    public void onTextEntered(CharSequence input) {
        Intrinsics.checkNotNullParameter(input, "input");
    }

    @Override
    public void onOptionSelected(int which, String selectData,
            String selectDataUrl, Organization organization) {
        // These checks are the whole behaviour: a null selectData, selectDataUrl or organization
        // throws rather than being ignored.
        Intrinsics.checkNotNullParameter(selectData, "selectData");
        Intrinsics.checkNotNullParameter(selectDataUrl, "selectDataUrl");
        Intrinsics.checkNotNullParameter(organization, "organization");
    }

    @Override
    public void onPositiveButton() {
        // No-op
    }

    @Override
    public void onNegativeButton() {
        // No-op
    }
}
