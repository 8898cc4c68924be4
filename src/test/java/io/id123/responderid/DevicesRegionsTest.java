package io.id123.responderid;

import static io.id123.responderid.AccountSteps.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import com.dorbedex.dorbedex.DashboardNativeActivity;
import com.dorbedex.dorbedex.EmailVerifyCodeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.db.DashboardDatabase;
import app.fragments.MyDevicesFragment;
import app.fragments.RegionSwitchFragment;
import app.fragments.SettingsFragment;
import prefs.SharedPreferenceData;
import stub.StubServer;

/** The account's devices (MyDevicesFragment) and regions (RegionSwitchFragment), opened from the settings. */
@RunWith(RobolectricTestRunner.class)
public class DevicesRegionsTest {

    private StubServer server;
    private DashboardNativeActivity dashboard;

    @Before
    public void start() {
        server = TestApp.startServer();
        server.addAccount("US", "ana@example.com", "Ana", "Lee");
        server.addCard("US", "ana@example.com", "northfield-student-id", null);
    }

    @After
    public void stop() {
        server.stop();
    }

    /** Signs ana@example.com in (a US account with a card, made in @Before) and opens the settings' row id. */
    private void openFromSettings(int id) {
        dashboard = TestApp.signIn(server, "ana@example.com");
        click(dashboard, R.id.setting_button);
        AccountSteps.await(dashboard, SettingsFragment.class);
        click(dashboard, id);
    }

    @Test
    public void listsTheDevicesAndRevokesAnotherWithTheEmailCode() {
        // A second session for the account, so that the devices list shows two rows.
        server.session("US", "ana@example.com", "f00dfeed12345678");
        openFromSettings(R.id.table_layout_my_devices);
        AccountSteps.await(dashboard, MyDevicesFragment.class);
        ListView list = (ListView) AccountSteps.view(dashboard, R.id.device_list_view);
        AccountSteps.settle("both devices", () -> list.getChildCount() == 2);
        // Picks the row that isn't the current device: if row 0 shows the current-device badge,
        // row 1 is taken, otherwise row 0.
        View other = list.getChildAt(0).findViewById(R.id.current_device).getVisibility() == View.VISIBLE
                ? list.getChildAt(1) : list.getChildAt(0);
        assertEquals(View.GONE, other.findViewById(R.id.current_device).getVisibility());
        // A long press on the other device opens the revoke prompt, which is then confirmed.
        other.findViewById(R.id.device_linear_parent).performLongClick();
        AccountSteps.answer(DialogInterface.BUTTON_POSITIVE);
        // Two mails are expected: the sign-in code and the revoke code.
        TestApp.await("the revoke code", () -> server.outbox().size() == 2);
        AccountSteps.enterCode(dashboard, EmailVerifyCodeActivity.class, server.latestCode("ana@example.com"));
        // Counted through the adapter; the row left must be the current device, and the server
        // must list one device.
        AccountSteps.settle("one device left", () -> list.getAdapter().getCount() == 1);
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.current_device).getVisibility());
        assertEquals(1, com.google.gson.JsonParser.parseString(server.accountJson("US", "ana@example.com"))
                .getAsJsonObject().getAsJsonArray("devices").size());
    }

    @Test
    public void addsTheAccountsOtherRegion() {
        addEurope();
        // The stored regions keep their order, with the signed-in US first and the added EU
        // second, and the default region moves to EU.
        assertEquals(java.util.List.of("US", "EU"), new DashboardDatabase(dashboard).getUserRegions());
        assertEquals("EU", new SharedPreferenceData().getString(dashboard, "DEFAULT_REGION"));
    }

    @Test
    public void switchesToAnotherRegionOfTheAccount() {
        addEurope();
        TestApp.settle();
        // Subscribes to the app's bus to learn when a sync has finished; the finally block
        // unregisters it even if a wait fails.
        TestApp.Synced synced = new TestApp.Synced();
        app.auth.BusProvider.getBus().register(synced);
        try {
            AccountSteps.clickText(dashboard, R.id.recycler_view, "United States");
            AccountSteps.answer(DialogInterface.BUTTON_POSITIVE);
            // The switch is done once the stored default region reads US again.
            AccountSteps.settle("the switch", () -> "US".equals(new SharedPreferenceData().getString(dashboard, "DEFAULT_REGION")));
            TestApp.await("the US account's sync, with its own session", () -> synced.done);
        } finally {
            app.auth.BusProvider.getBus().unregister(synced);
        }
        TestApp.quiet();
        assertEquals("US", new SharedPreferenceData().getString(dashboard, "DEFAULT_REGION"));
        // If the dashboard were finishing, the switch would have signed the user out.
        assertFalse("signed out", dashboard.isFinishing());
    }

    /** Ana, with accounts in the US and in Europe, signed in to the US, signs in to Europe from the regions screen. */
    private void addEurope() {
        // The same email now also exists in Europe, so it can be picked on the regions screen.
        server.addAccount("EU", "ana@example.com", "Ana", "Lee");
        openFromSettings(R.id.table_layout_account_regions);
        AccountSteps.await(dashboard, RegionSwitchFragment.class);
        AccountSteps.clickText(dashboard, R.id.recycler_view, "Europe");
        AccountSteps.clickText(dashboard, R.id.lv_email, "ana@example.com");
        // The second mail, after the one sent at sign-in, is the code for Europe.
        TestApp.await("the code for Europe", () -> server.outbox().size() == 2);
        AccountSteps.enterCode(dashboard, EmailVerifyCodeActivity.class, server.latestCode("ana@example.com"));
        // After verification the app returns to the regions screen, and the test then waits until
        // EU is stored on the phone.
        AccountSteps.await(dashboard, RegionSwitchFragment.class);
        AccountSteps.settle("Europe on the phone", () -> new DashboardDatabase(dashboard).getUserRegions().contains("EU"));
    }
}
