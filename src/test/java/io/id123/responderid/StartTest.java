/*
 * Starts the app from the launcher and checks where it goes: Welcome with nothing stored, the PIN
 * screen while a lock is stored, the dashboard otherwise. Tests also cover stored theme and
 * language, regions fetched again, and a push payload. setUp gives the StubServer one account with
 * one card. signInWithPin signs in and turns the lock on through the settings, entering 1234
 * twice. TestApp.launch closes every open screen first, so each launch behaves like a fresh start
 * from the launcher.
 */
package io.id123.responderid;

import android.view.View;

import com.dorbedex.dorbedex.DashboardNativeActivity;
import com.dorbedex.dorbedex.PassCodeActivity;
import com.dorbedex.dorbedex.SplashScreen;
import com.dorbedex.dorbedex.WelcomeAddIdCard;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.fragments.SettingsFragment;
import stub.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The start from the launcher: Welcome, the PIN lock, language. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private static final String EMAIL = "ann@example.org";
    /**
     * Keypad button ids, clicked in this order to type 1234.
     */
    private static final int[] PIN_1234 = {R.id.one, R.id.two, R.id.three, R.id.four};
    private StubServer server;

    @Before
    public void setUp() {
        server = TestApp.startServer();
        server.addAccount("US", EMAIL, "Ann", "Lee");
        server.addCard("US", EMAIL, "northfield-student-id", null);
    }

    @After
    public void tearDown() {
        server.stop();
        // The language and theme the app set are process-wide; the next test starts from the defaults.
        java.util.Locale.setDefault(java.util.Locale.US);
        androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    /**
     * Clicks each digit's view in turn, then runs 600 ms of looper time so a delayed check of the
     * entry has run before the caller looks.
     */
    private static void enter(PassCodeActivity pin, int... digits) {
        for (int digit : digits) pin.findViewById(digit).performClick();
        TestApp.idleFor(600);
    }

    /** Signs in and sets the PIN 1234 from the settings' lock switch (request 17). */
    private DashboardNativeActivity signInWithPin() {
        DashboardNativeActivity dashboard = TestApp.signIn(server, EMAIL);
        dashboard.findViewById(R.id.setting_button).performClick();
        TestApp.await("the settings", () -> dashboard.getSupportFragmentManager()
                .findFragmentById(R.id.FragmentContainer) instanceof SettingsFragment);
        View lock = dashboard.findViewById(R.id.switch_compat);
        // Marked pressed first, as a touch would leave it, and then clicked.
        lock.setPressed(true);
        lock.performClick();
        PassCodeActivity pin = TestApp.next(dashboard, PassCodeActivity.class);
        enter(pin, PIN_1234);
        // Two entries are needed: the first sets the PIN, the second, after this prompt, confirms
        // it.
        TestApp.await("the confirm step", () -> TestApp.text(pin).contains(pin.getString(R.string.confirm_4_digit_pin_code)));
        enter(pin, PIN_1234);
        TestApp.await("the PIN screen to close", pin::isFinishing);
        // Hands the PIN screen's result back to the dashboard, which resumes.
        TestApp.finished(pin);
        return dashboard;
    }

    @Test
    public void chosenLanguageChangesTheDashboardsStrings() {
        DashboardNativeActivity dashboard = TestApp.signIn(server, EMAIL);
        assertTrue(TestApp.text(dashboard).contains(dashboard.getString(R.string.card_information)));
        dashboard.findViewById(R.id.setting_button).performClick();
        TestApp.await("the settings", () -> dashboard.findViewById(R.id.table_layout_language) != null);
        dashboard.findViewById(R.id.table_layout_language).performClick();
        // Matches a visible TextView whose text is exactly "Español" and clicks it or its nearest
        // clickable ancestor.
        TestApp.clickText(dashboard.getWindow().getDecorView(), "Español");
        // The language change opens a new dashboard started from the old one; the sync is awaited
        // there.
        DashboardNativeActivity spanish = TestApp.dashboard(dashboard);
        TestApp.await("the Spanish dashboard", () -> TestApp.text(spanish).contains("Información de la tarjeta"));
    }

    @Test
    public void storedDarkModeIsApplied() {
        // As the settings' theme switches store it
        prefs.SharedPreferenceData prefs = new prefs.SharedPreferenceData();
        android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
        // Same keys as the settings' theme switches store; system default off, dark on.
        prefs.putBoolean(app, "DARK_MODE_SYSTEM_DEFAULT", false);
        prefs.putBoolean(app, "DARK_MODE", true);
        // Waiting for Welcome ensures the splash screen has run and applied the stored theme.
        TestApp.next(TestApp.launch(), WelcomeAddIdCard.class);
        assertEquals(androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_YES,
                androidx.appcompat.app.AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void noStoredDataOpensWelcome() {
        WelcomeAddIdCard welcome = TestApp.next(TestApp.launch(), WelcomeAddIdCard.class);
        assertTrue(TestApp.text(welcome).contains(welcome.getString(R.string.log_in)));
    }

    @Test
    public void storedLockAsksForThePinFirst() {
        // Leaves the lock stored; the launch below closes the signed-in screens first.
        signInWithPin();
        SplashScreen splash = TestApp.launch();
        PassCodeActivity pin = TestApp.next(splash, PassCodeActivity.class);
        assertTrue(TestApp.text(pin).contains(pin.getString(R.string.enter_pin_code_to_unlock)));
        // 4321 is the wrong PIN; the screen shows the error and stays open.
        enter(pin, R.id.four, R.id.three, R.id.two, R.id.one);
        TestApp.await("the wrong-PIN message", () -> TestApp.text(pin).contains(pin.getString(R.string.please_enter_correct_passcode)));
        assertFalse(pin.isFinishing());
        pin.findViewById(R.id.cross_button).performClick();
        // Three digits are not checked yet.
        enter(pin, R.id.one, R.id.two, R.id.three);
        assertFalse("an incomplete PIN is not checked", pin.isFinishing());
        pin.findViewById(R.id.cross_button).performClick();
        // Relies on cross_button removing the last digit: 1,2,3 then the cross leaves 1,2, and 3,4
        // completes 1234.
        enter(pin, R.id.three, R.id.four);
        TestApp.await("the PIN screen to close", pin::isFinishing);
        TestApp.finished(pin);
        TestApp.dashboard(splash);
    }

    @Test
    public void pinIsAskedAgainWhenTheAppComesBack() {
        DashboardNativeActivity dashboard = signInWithPin();
        dashboard.findViewById(R.id.button_scanner).performClick();
        com.obmeren.view.BarCodeScannerActivity scanner = TestApp.next(dashboard, com.obmeren.view.BarCodeScannerActivity.class);
        // Pauses and stops the scanner, then restarts and resumes it, as leaving with the home
        // button and coming back would.
        TestApp.leaveAndReturn(scanner);
        PassCodeActivity pin = TestApp.next(scanner, PassCodeActivity.class);
        enter(pin, PIN_1234);
        TestApp.await("the PIN screen to close", pin::isFinishing);
    }

    @Test
    public void pinIsAskedOnceWhenTheAppComesBackToTheDashboard() {
        DashboardNativeActivity dashboard = signInWithPin();
        TestApp.leaveAndReturn(dashboard);
        PassCodeActivity pin = TestApp.next(dashboard, PassCodeActivity.class);
        // next() has already taken the PIN screen's intent, so a second start would show up here.
        assertNull("the PIN is asked once", org.robolectric.Shadows.shadowOf(dashboard).getNextStartedActivity());
        enter(pin, PIN_1234);
        TestApp.await("the PIN screen to close", pin::isFinishing);
        TestApp.finished(pin);
        TestApp.idleFor(500);
        // After the PIN screen's result is delivered and delayed messages run, the dashboard
        // starts nothing further.
        assertNull("the PIN screen's return asks nothing", org.robolectric.Shadows.shadowOf(dashboard).getNextStartedActivity());
    }

    @Test
    public void pinTurnedOffInTheSettingsIsNotAskedAtStart() {
        DashboardNativeActivity dashboard = signInWithPin();
        View lock = dashboard.findViewById(R.id.switch_compat);
        lock.setPressed(true);
        // A second click turns the lock off, which again asks for the PIN.
        lock.performClick();
        PassCodeActivity pin = TestApp.next(dashboard, PassCodeActivity.class);
        enter(pin, PIN_1234);
        TestApp.await("the PIN screen to close", pin::isFinishing);
        TestApp.finished(pin);
        // dashboard() would time out if the splash screen started the PIN screen instead.
        TestApp.dashboard(TestApp.launch());
    }

    @Test
    public void forgotPinLogsOut() {
        signInWithPin();
        PassCodeActivity pin = TestApp.next(TestApp.launch(), PassCodeActivity.class);
        pin.findViewById(R.id.forgot_pin_text).performClick();
        // Confirms the forgot-PIN dialog; the app then opens Welcome.
        TestApp.clickDialog(android.content.DialogInterface.BUTTON_POSITIVE);
        WelcomeAddIdCard welcome = TestApp.next(pin, WelcomeAddIdCard.class);
        // The stored dashboard value is empty once logged out.
        assertTrue(new prefs.SharedPreferenceData().getString(welcome, "SUCCESS_DASHBOARD").isEmpty());
    }

    @Test
    public void storedDashboardWithoutRegionsFetchesThem() {
        DashboardNativeActivity dashboard = TestApp.signIn(server, EMAIL);
        app.db.DashboardDatabase database = new app.db.DashboardDatabase(dashboard);
        // Deletes every row of the regions table while the rest of the stored dashboard stays.
        database.getWritableDatabase().delete("iDeeRegion", null, null);
        TestApp.dashboard(TestApp.launch());
        // The relaunch refetched regions from the server.
        assertTrue(database.getRegions().size() > 0);
    }

    @Test
    public void pushPayloadIsHandedToTheDashboard() {
        TestApp.signIn(server, EMAIL);
        // As PushListenerService puts a tapped notification on the launch intent
        android.os.Bundle push = new android.os.Bundle();
        push.putParcelable("PUSH_NOTIFICATION_PAYLOAD", new payload.PushNotificationPayload(
                java.util.Map.of("id", "N1", "title", "Badge renewed", "body", "Your badge is ready.")));
        android.os.Bundle extras = new android.os.Bundle();
        // The payload bundle is nested under the same key inside the launch extras.
        extras.putBundle("PUSH_NOTIFICATION_PAYLOAD", push);
        DashboardNativeActivity dashboard = TestApp.dashboard(TestApp.launch(extras));
        TestApp.await("the notification", () -> TestApp.text(dashboard).contains("Badge renewed"));
    }
}
