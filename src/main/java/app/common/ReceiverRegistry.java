package app.common;

import android.content.Context;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Hands out the app's LocalBroadcastManager, through which the scanner registers its
 * receiver.CallbackReceiver and the identity-request screen reaches it.
 */
public class ReceiverRegistry {

    private final Context context;

    public ReceiverRegistry(Context context) {
        this.context = context;
    }

    public LocalBroadcastManager getBroadcastManager() {
        return LocalBroadcastManager.getInstance(context);
    }
}
