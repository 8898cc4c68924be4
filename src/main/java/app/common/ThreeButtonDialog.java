/*
 * A dialog without a title that shows a message and an email address with continue and cancel
 * buttons. Any button click is passed to the caller's listener and then closes the dialog, so the
 * caller tells the buttons apart by view ID.
 */
package app.common;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import io.id123.responderid.R;

public class ThreeButtonDialog extends Dialog implements
        View.OnClickListener {
    private String email;
    private String message;
    public Context context;
    private TextView tvEmail, btnContinue, btnCancel, btnChangeEmail, tvMessage;
    private View.OnClickListener clickListener;

    /**
     * Values are only stored here. They reach the views in onCreate, which runs when the dialog is
     * first shown.
     */
    public ThreeButtonDialog(Context context, String massage, String emailAddress, View.OnClickListener clickListener) {
        super(context);
        this.context = context;
        this.email = emailAddress;
        this.clickListener = clickListener;
        this.message = massage;
    }

    @Override
    public void onClick(View v) {
        clickListener.onClick(v);
        dismiss();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before setContentView, because Android rejects window features requested
        // after content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_box_with_3button);
        tvEmail = (TextView) findViewById(R.id.tv_email_id);
        btnContinue = (TextView) findViewById(R.id.btn_continue);
        btnCancel = (TextView) findViewById(R.id.btn_cancel);
        btnChangeEmail = (TextView) findViewById(R.id.btn_change_email);
        tvMessage = (TextView) findViewById(R.id.tv_message);
        // The address is shown with a question mark appended, turning it into the question the
        // buttons answer.
        tvEmail.setText(email + "?");
        tvMessage.setText(message);
        btnCancel.setOnClickListener(this);
        btnContinue.setOnClickListener(this);
        // The change-email button is hidden but still wired, so it would forward clicks if it were
        // made visible.
        btnChangeEmail.setVisibility(View.GONE);
        btnChangeEmail.setOnClickListener(this);
    }
}
