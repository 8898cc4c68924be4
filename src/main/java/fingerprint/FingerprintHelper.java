package fingerprint;

import android.annotation.TargetApi;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.widget.TextView;

import io.id123.responderid.R;

/**
 * Listens for a fingerprint through FingerprintManager with a CryptoObject and shows the progress
 * in the dialog's status text. Errors go to the Callback (the PIN screen); a recognised finger runs
 * the authenticated action.
 */
@TargetApi(Build.VERSION_CODES.M)
public class FingerprintHelper extends FingerprintManager.AuthenticationCallback {

    private static final long ERROR_TIMEOUT_MILLIS = 1600;
    private static final long SUCCESS_DELAY_MILLIS = 1300;

    /** The screen that asked for the fingerprint. */
    public interface Callback {
        /** Authentication stopped with this FingerprintManager error code (7 = too many attempts). */
        void onFingerprintError(int flag);

        /** The status text is back to the hint after an error was shown. */
        void resetView();

        /** A finger was not recognised or needs to be placed again; the status text shows why. */
        void refreshView();
    }

    private final FingerprintManager fingerprintManager;
    private final TextView statusText;
    private final Callback callback;
    private final Runnable onAuthenticated;
    private CancellationSignal cancellationSignal;
    private boolean selfCancelled;

    private final Runnable resetStatusRunnable = new Runnable() {
        @Override
        public void run() {
            statusText.setTextColor(statusText.getResources().getColor(R.color.black_color));
            statusText.setText(R.string.fingerprint_hint);
            callback.resetView();
        }
    };

    public FingerprintHelper(FingerprintManager fingerprintManager, TextView statusText, Callback callback,
                             Runnable onAuthenticated) {
        this.fingerprintManager = fingerprintManager;
        this.statusText = statusText;
        this.callback = callback;
        this.onAuthenticated = onAuthenticated;
    }

    public boolean isFingerprintAuthAvailable() {
        return fingerprintManager != null && fingerprintManager.isHardwareDetected()
                && fingerprintManager.hasEnrolledFingerprints();
    }

    public void startListening(FingerprintManager.CryptoObject cryptoObject) {
        if (!isFingerprintAuthAvailable()) {
            return;
        }
        cancellationSignal = new CancellationSignal();
        selfCancelled = false;
        fingerprintManager.authenticate(cryptoObject, cancellationSignal, 0, this, null);
        statusText.setText(R.string.fingerprint_hint);
    }

    public void stopListening() {
        if (cancellationSignal != null) {
            selfCancelled = true;
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
        if (!selfCancelled) {
            showError(errString);
            callback.onFingerprintError(errMsgId);
        }
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        showError(helpString);
        callback.refreshView();
    }

    @Override
    public void onAuthenticationFailed() {
        showError(statusText.getResources().getString(R.string.fingerprint_not_recognized));
        callback.refreshView();
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        statusText.removeCallbacks(resetStatusRunnable);
        statusText.setTextColor(statusText.getResources().getColor(R.color.confirm_color));
        statusText.setText(R.string.fingerprint_success);
        statusText.postDelayed(onAuthenticated, SUCCESS_DELAY_MILLIS);
    }

    private void showError(CharSequence error) {
        statusText.setText(error);
        statusText.setTextColor(statusText.getResources().getColor(R.color.error_color));
        statusText.removeCallbacks(resetStatusRunnable);
        statusText.postDelayed(resetStatusRunnable, ERROR_TIMEOUT_MILLIS);
    }
}
