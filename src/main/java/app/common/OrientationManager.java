/*
 * A single shared instance is built on the application context. The first addListener creates the
 * sensor listener, and removing the last listener disables and drops it, so the accelerometer only
 * runs while the listener list is non-empty. register and unregister simply forward to these two
 * methods. lastDegrees is shared between the sensor callback and addListener. It is reset to -1
 * whenever a new sensor listener is created, so the first reading after that is always passed on.
 */
package app.common;

import android.content.Context;
import android.hardware.SensorManager;
import android.view.OrientationEventListener;

import com.dorbedex.dorbedex.Id123Application;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Follows how the device is held, through the accelerometer, and tells its listeners each time it
 * turns to another quarter: 0, 90, 180 or 270 degrees. The sensor runs only while someone listens.
 */
public final class OrientationManager {

    /** Told the new orientation, in degrees (0, 90, 180 or 270). */
    public interface OrientationListener {
        void onOrientationChanged(int degrees);
    }

    private static OrientationManager instance;

    /**
     * Copy-on-write lets the sensor callback iterate while listeners are added or removed, even by
     * a listener from inside its own callback, without a ConcurrentModificationException.
     */
    private final List<OrientationListener> listeners = new CopyOnWriteArrayList<>();
    private final Context context;
    private OrientationEventListener sensorListener;
    private int lastDegrees = -1;

    private OrientationManager(Context context) {
        this.context = context;
    }

    public static synchronized OrientationManager getInstance() {
        if (instance == null) {
            instance = new OrientationManager(Id123Application.getAppContext());
        }
        return instance;
    }

    public synchronized void addListener(OrientationListener listener) {
        // Duplicates are ignored, so each listener is told once per change and a single
        // removeListener detaches it.
        if (listener == null || listeners.contains(listener)) {
            return;
        }
        listeners.add(listener);
        // With a null context no sensor is created: the listener stays registered but is never
        // called.
        if (sensorListener == null && context != null) {
            lastDegrees = -1;
            sensorListener = new OrientationEventListener(context, SensorManager.SENSOR_DELAY_NORMAL) {
                @Override
                public void onOrientationChanged(int orientation) {
                    if (orientation == ORIENTATION_UNKNOWN) {
                        return;
                    }
                    // Rounds 0–359 degrees to the nearest quarter, and the modulo folds the top
                    // back to 0: 44 gives 89/90=0, so 0; 46 gives 91/90=1, so 90; 330 gives
                    // 375/90=4, and 4%4=0, so 0.
                    int degrees = ((orientation + 45) / 90 % 4) * 90;
                    if (degrees != lastDegrees) {
                        lastDegrees = degrees;
                        for (OrientationListener each : listeners) {
                            each.onOrientationChanged(degrees);
                        }
                    }
                }
            };
            // Where orientation cannot be detected the listener stays created but disabled, so
            // later adds do not try again until all listeners are removed.
            if (sensorListener.canDetectOrientation()) {
                sensorListener.enable();
            }
        }
    }

    public synchronized void removeListener(OrientationListener listener) {
        listeners.remove(listener);
        if (listeners.isEmpty() && sensorListener != null) {
            sensorListener.disable();
            sensorListener = null;
        }
    }

    public void register(OrientationListener listener) {
        addListener(listener);
    }

    public void unregister(OrientationListener listener) {
        removeListener(listener);
    }
}
