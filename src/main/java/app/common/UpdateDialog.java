/*
 * Shows the app-update dialog and opens the store link when the user agrees to update. The
 * callback is built first and then handed to an AppDialogs constructor. When forceUpdate is TRUE,
 * the dialog has a single button. Otherwise it has two buttons, the second being "later", and that
 * second button does nothing.
 */
package app.common;

import android.app.Activity;
import android.content.Context;

import io.id123.responderid.R;
import organizations.Organization;
import prefs.SharedPreferenceData;

/**
 * Offers the app update the server announced. Updating opens the store page; a forced update
 * gives no choice but to update.
 */
public class UpdateDialog {

    public void show(final Context context, SharedPreferenceData preferences, Boolean forceUpdate, String message) {
        DialogCallback callback = new DialogCallback() {
            @Override
            public void onPositiveButton() {
                // Casts context to Activity, so show must be given an Activity or pressing the
                // button throws ClassCastException.
                AppUtils.openLink((Activity) context, new LinkConstants().appLink);
            }

            @Override
            public void onNegativeButton() {
                // The one-button (forced) dialog reports its button here.
                if (Boolean.TRUE.equals(forceUpdate)) {
                    AppUtils.openLink((Activity) context, new LinkConstants().appLink);
                }
            }

            @Override
            public void onTextEntered(CharSequence input) {
            }

            @Override
            public void onOptionSelected(int position, String selectData, String selectDataUrl, Organization organization) {
            }
        };
        String title = context.getResources().getString(R.string.app_update);
        String update = context.getResources().getString(R.string.update_app);
        // A null forceUpdate counts as false, so the user gets the two-button dialog.
        if (Boolean.TRUE.equals(forceUpdate)) {
            new AppDialogs(context, title, message, update, callback);
        } else {
            new AppDialogs(context, title, message, update, context.getResources().getString(R.string.later), callback);
        }
    }
}
