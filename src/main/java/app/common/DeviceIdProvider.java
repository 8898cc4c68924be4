package app.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.provider.Settings;

/**
 * The id this device is known by to the server: Android's ANDROID_ID, which stays the same for this
 * app on this device until a factory reset.
 */
public class DeviceIdProvider {

    @SuppressLint("HardwareIds")
    public String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
