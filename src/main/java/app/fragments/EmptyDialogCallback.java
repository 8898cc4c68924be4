/*
 * Implements every DialogCallback method as a no-op, for dialogs such as the already-linked error
 * that need no response.
 */
package app.fragments;

import androidx.annotation.NonNull;

import app.common.DialogCallback;
import organizations.Organization;


public final class EmptyDialogCallback implements DialogCallback {
    /**
     * Package-private, so only classes in this package can create it.
     */
    EmptyDialogCallback(){
    }

    @Override
    public void onNegativeButton() {
    }

    @Override
    public void onTextEntered(@NonNull CharSequence input) {

    }

    @Override
    public void onPositiveButton() {

    }

    @Override
    public void onOptionSelected(int selectedPosition, @NonNull String selectedText, @NonNull String id, @NonNull Organization organization) {
    }
}
