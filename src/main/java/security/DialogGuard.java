package security;

import android.app.Dialog;
import android.view.Window;
import android.view.WindowManager;

/**
 * Keeps a dialog's window out of screenshots, screen recordings and non-secure displays, as the
 * app's own windows are. Callers decide when to apply it.
 */
public final class DialogGuard {

    private DialogGuard() {
    }

    public static void guard(Dialog dialog) {
        if (dialog == null) {
            return;
        }
        Window window = dialog.getWindow();
        if (window != null) {
            window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
    }
}
