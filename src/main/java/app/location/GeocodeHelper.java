/*
 * Looks up an address for a latitude and longitude on a new background thread and reports the
 * outcome to the caller's Handler as one Message. The static method only starts the thread. The
 * finally block sends the message whether the lookup succeeds, finds nothing or throws, so the
 * handler hears back once per call.
 */
package app.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Turns a position into an address with Android's Geocoder, off the main thread. The handler gets
 * what = 1 with "address" = postalCode + "&@" + countryCode + "#" + countryName when an address
 * was found (a missing postal code is the text "null"), and what = 0 otherwise.
 */
public final class GeocodeHelper {

    private static final String TAG = "GeocodeHelper";

    private GeocodeHelper() {
    }

    public static void getAddressFromLatLng(final double latitude, final double longitude,
                                            final Context context, final Handler handler) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                Geocoder geocoder = new Geocoder(context, Locale.getDefault());
                String result = null;
                try {
                    // Only the single best match is requested, and only the first entry is used.
                    List<Address> addressList = geocoder.getFromLocation(latitude, longitude, 1);
                    if (addressList != null && !addressList.isEmpty()) {
                        Address address = addressList.get(0);
                        // A missing country code or name also becomes "null", e.g.
                        // "10115&@DE#Germany" or "null&@DE#Germany".
                        result = address.getPostalCode() + "&@" + address.getCountryCode() + "#" + address.getCountryName();
                    }
                } catch (IOException | IllegalArgumentException e) {
                    Log.e(TAG, "Unable to connect to Geocoder", e);
                } finally {
                    Message message = Message.obtain();
                    // Message.obtain() gives a message without a target, so sendToTarget needs
                    // this to reach the handler's thread.
                    message.setTarget(handler);
                    if (result != null) {
                        message.what = 1;
                        Bundle bundle = new Bundle();
                        bundle.putString("address", result);
                        message.setData(bundle);
                    } else {
                        message.what = 0;
                    }
                    message.sendToTarget();
                }
            }
        };
        thread.start();
    }
}
