package app.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.WindowManager;

import com.dorbedex.dorbedex.Id123Application;

import io.id123.responderid.R;

import java.util.Objects;

public class WaitDialog extends ProgressDialog {
    public WaitDialog (Context context) {
        super(context, R.style.CustomAlertDialogStyle); // Setting the theme for the progress dialog.
    }

    /**
     * Static function
     * to create the instance of the dialog.
     *
     * @param context the activity context showing the dialog
     * @return WaitDialog.
     */

    public static WaitDialog createWaitDialog(final Context context) {
        WaitDialog dialog = new WaitDialog(context);
        dialog.setTitle(context.getResources().getString(R.string.please_wait));
        if(dialog.getWindow()!=null)
        {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.transparent)));
        }

        if (!((Activity) context).isFinishing()) // check the activity is live or not
        {
            dialog.show();
        }

        dialog.setContentView(R.layout.progress_bar);
        dialog.setCanceledOnTouchOutside(false);

       if(!Objects.requireNonNull(Id123Application.Companion.getInstance()).getPackageName().equals("com.staging.id123.app"))
        {
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,WindowManager.LayoutParams.FLAG_SECURE);
        }
        return dialog;
    }
}
