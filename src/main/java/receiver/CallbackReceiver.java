package receiver;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Receives, through the local broadcast ReceiverFilterFactory filters for, the URL an
 * identity-exchange callback answered with, and opens it in the browser.
 */
public class CallbackReceiver extends BroadcastReceiver {

    /** The action of the broadcast. */
    public static final String ACTION_CALLBACK = "io.id123.responderid.IDENTITY_EXCHANGE_CALLBACK";
    /** The extra holding the URL. */
    public static final String EXTRA_CALLBACK_URL = "CALLBACK_URL";

    @Override
    public void onReceive(Context context, Intent intent) {
        String url = intent.getStringExtra(EXTRA_CALLBACK_URL);
        if (url == null || url.trim().isEmpty()) {
            return;
        }
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.trim()));
        browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(browserIntent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
