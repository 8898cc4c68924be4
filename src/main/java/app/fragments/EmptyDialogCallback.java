package app.fragments;

import androidx.annotation.NonNull;

import app.common.DialogCallback;
import organizations.Organization;


/**
 * No-op callback for dialogs that only need dismissing, such as the already-linked error.
 */
public final class EmptyDialogCallback implements DialogCallback {
    EmptyDialogCallback(){
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onInput(@NonNull CharSequence input) {

    }

    @Override
    public void onConfirm() {

    }

    @Override
    public void onSelect(int selectedPosition, @NonNull String selectedText, @NonNull String id, @NonNull Organization organization) {
    }
}
