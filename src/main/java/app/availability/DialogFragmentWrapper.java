/*
 * Hosts a caller-built Dialog inside a DialogFragment so the fragment manager shows it and keeps
 * it across its lifecycle. newInstance stores the dialog and an optional cancel listener,
 * onCreateDialog hands the stored dialog to the framework, and onCancel forwards cancel events to
 * that listener.
 */
package app.availability;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;

import com.google.android.gms.common.internal.Preconditions;

public class DialogFragmentWrapper extends DialogFragment {
    private Dialog dialog;
    private DialogInterface.OnCancelListener cancelListener;
    private Dialog defaultDialog;

    public static DialogFragmentWrapper newInstance(Dialog dialog, DialogInterface.OnCancelListener listener) {
        DialogFragmentWrapper wrapper = new DialogFragmentWrapper();
        // A null dialog throws here with the given message. Both dialog listeners are cleared, so
        // a cancel reaches the caller only through this fragment's onCancel.
        Dialog localDialog = Preconditions.checkNotNull(dialog, "Cannot display null dialog");
        localDialog.setOnCancelListener((DialogInterface.OnCancelListener) null);
        localDialog.setOnDismissListener((DialogInterface.OnDismissListener) null);
        wrapper.dialog = localDialog;
        if (listener != null) {
            wrapper.cancelListener = listener;
        }
        return wrapper;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        if (this.cancelListener != null) {
            this.cancelListener.onCancel(dialogInterface);
        }

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = this.dialog;
        // With no stored dialog, as when the fragment was built without newInstance, showsDialog
        // is turned off and one empty AlertDialog is built and reused, so the framework still gets
        // a non-null Dialog.
        if (dialog == null) {
            this.setShowsDialog(false);
            if (this.defaultDialog == null) {
                this.defaultDialog = (new AlertDialog.Builder(Preconditions.checkNotNull(this.getActivity()))).create();
            }

            dialog = this.defaultDialog;
        }

        return dialog;
    }

    @Override
    public void show(FragmentManager fm, String tag) {
        super.show(fm, tag);
    }
}
