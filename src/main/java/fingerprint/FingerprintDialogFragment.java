/*
 * A dialog for the PIN screen. The stage set before showing decides its text and whether the
 * fingerprint area is visible, and the dialog listens only in FINGERPRINT. The helper built in
 * onCreateView reports progress to the status text and errors to the host activity, which must be
 * a PassCodeActivity because onAttach casts it. Listening starts on each resume and stops on each
 * pause; a success runs the stored action, which passes the CryptoObject to the activity and
 * dismisses the dialog.
 */
package fingerprint;

import android.app.DialogFragment;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dorbedex.dorbedex.PassCodeActivity;

import io.id123.responderid.R;

/**
 * Asks for a fingerprint to unlock the PIN screen. In the FINGERPRINT stage it authenticates the
 * CryptoObject and, on success, hands it to PassCodeActivity.onPurchased. In the other stages
 * (fingerprint use turned off, or a new fingerprint enrolled so the key is no longer valid) it only
 * tells the user to enter the PIN.
 */
public class FingerprintDialogFragment extends DialogFragment {

    public enum Stage {
        FINGERPRINT,
        NEW_FINGERPRINT_ENROLLED,
        PASSWORD
    }

    /**
     * Defaults to FINGERPRINT, so a caller that sets no stage gets a dialog that listens.
     */
    private Stage stage = Stage.FINGERPRINT;
    /**
     * Must be set before onResume in the FINGERPRINT stage, since it is passed to authenticate and
     * then handed back to the activity.
     */
    private FingerprintManager.CryptoObject cryptoObject;
    private FingerprintHelper fingerprintHelper;
    private PassCodeActivity activity;

    public FingerprintDialogFragment() {
    }

    public void setCryptoObject(FingerprintManager.CryptoObject cryptoObject) {
        this.cryptoObject = cryptoObject;
    }

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A ClassCastException here means the dialog was shown from an activity other than
        // PassCodeActivity.
        activity = (PassCodeActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is retained across configuration changes, so stage and cryptoObject survive
        // rotation, while the view and helper are rebuilt in onCreateView.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle(R.string.sign_in);
        View view = inflater.inflate(R.layout.dialog_fingerprint, container, false);
        TextView descriptionText = view.findViewById(R.id.fingerprint_description);
        TextView statusText = view.findViewById(R.id.fingerprint_status);
        View fingerprintContainer = view.findViewById(R.id.fingerprint_container);
        Button cancelButton = view.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // A new helper is built each time the view is created, so it binds to the fresh status
        // TextView; the activity also serves as its error Callback.
        fingerprintHelper = new FingerprintHelper(getActivity().getSystemService(FingerprintManager.class),
                statusText, activity, new Runnable() {
            @Override
            public void run() {
                // The cipher of the CryptoObject is now authenticated.
                activity.onPurchased(true, cryptoObject);
                // Allows state loss because the helper runs this from a delayed post, which may
                // fire after the activity has saved its state.
                dismissAllowingStateLoss();
            }
        });

        // Only FINGERPRINT shows the sensor area; the other two stages only ask for the PIN.
        switch (stage) {
            case FINGERPRINT:
                descriptionText.setText(R.string.fingerprint_description);
                fingerprintContainer.setVisibility(View.VISIBLE);
                break;
            case NEW_FINGERPRINT_ENROLLED:
                descriptionText.setText(R.string.new_fingerprint_enrolled_description);
                fingerprintContainer.setVisibility(View.GONE);
                break;
            case PASSWORD:
                descriptionText.setText(R.string.fingerprint_use_pin_description);
                fingerprintContainer.setVisibility(View.GONE);
                break;
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The other stages never start listening, so the helper's cancellation signal stays null
        // in them.
        if (stage == Stage.FINGERPRINT) {
            fingerprintHelper.startListening(cryptoObject);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Runs in every stage; stopListening does nothing when no signal is active. It marks the
        // cancel as self-made, so the error callback that follows is ignored.
        fingerprintHelper.stopListening();
    }
}
