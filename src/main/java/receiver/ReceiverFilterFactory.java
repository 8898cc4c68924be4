package receiver;

import android.content.IntentFilter;

/** Builds the filter a CallbackReceiver is registered with. */
public class ReceiverFilterFactory {

    public IntentFilter build() {
        return new IntentFilter(CallbackReceiver.ACTION_CALLBACK);
    }
}
