/*
 * Checks that the app stats screen shows the launch counter stored in preferences, and that a
 * shake asks for a PIN which, when right, sets the counter to zero. The accelerometer is added to
 * Robolectric's shadow sensor manager before sign-in, ahead of any screen that looks for it.
 * shakeAndEnter then pushes one sensor event, fills the newest dialog's input and confirms it. A
 * wrong PIN must leave the invalid-PIN toast, and the right one must leave the success toast and a
 * count of 0.
 */
package app.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.dorbedex.dorbedex.DashboardNativeActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

import io.id123.responderid.R;
import io.id123.responderid.TestApp;
import prefs.SharedPreferenceData;
import stub.StubServer;

/** The hidden stats screen (settings, my data, app stats): a shake asks for a PIN that resets the stats. */
@RunWith(RobolectricTestRunner.class)
public class AppStatsFragmentTest {

    private StubServer server;
    private DashboardNativeActivity dashboard;

    @After
    public void tearDown() {
        server.stop();
    }

    private Fragment shown() {
        return dashboard.getSupportFragmentManager().findFragmentById(R.id.FragmentContainer);
    }

    /**
     * Reads whatever dialog is newest right after the event, so the shake must have opened the PIN
     * dialog by then. The short idle lets the toast and the counter update before the caller
     * checks them.
     */
    private void shakeAndEnter(ShadowSensorManager sensors, Sensor accelerometer, String pin) {
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{40f, 0f, 9.8f}).build());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.tv_input_text)).setText(pin);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.idleFor(100);
    }

    @Test
    public void shakeThenThePinResetsTheStats() throws Exception {
        server = TestApp.startServer();
        server.addAccount("US", "ann@example.org", "Ann", "Lee");
        SensorManager sensorManager = (SensorManager) org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager sensors = shadowOf(sensorManager);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(accelerometer);
        dashboard = TestApp.signIn(server, "ann@example.org");
        // The counter is set to 7 after sign-in and before the stats screen opens, so the first
        // assert sees this stored value rather than a count of real launches.
        SharedPreferenceData prefs = new SharedPreferenceData();
        prefs.putInt(dashboard, "COUNTER", 7);
        dashboard.findViewById(R.id.setting_button).performClick();
        TestApp.await("the settings", () -> shown() instanceof SettingsFragment);
        // The app stats row sits inside the My data section, so both taps are needed, in this
        // order.
        shown().requireView().findViewById(R.id.table_my_data).performClick();
        shown().requireView().findViewById(R.id.table_app_stats).performClick();
        TestApp.await("the stats", () -> shown() instanceof AppStatsFragment);
        assertEquals("7", ((TextView) shown().requireView().findViewById(R.id.tv_app_lounched_count)).getText().toString());

        shakeAndEnter(sensors, accelerometer, "1234");
        assertEquals(dashboard.getString(R.string.invalid_pin), ShadowToast.getTextOfLatestToast());
        // Real time, not the test clock, passes between the two shakes.
        Thread.sleep(600);
        // This string is the PIN the screen accepts, as the success toast and the counter going to
        // 0 show.
        shakeAndEnter(sensors, accelerometer, "1.1.31.107");
        assertEquals(dashboard.getString(R.string.pin_reset_successful), ShadowToast.getTextOfLatestToast());
        assertEquals("0", ((TextView) shown().requireView().findViewById(R.id.tv_app_lounched_count)).getText().toString());
    }
}
