/*
 * setUp opens the settings screen from a signed-in dashboard, against a StubServer holding a US
 * account with one card, and the tests drive its rows. Some rows replace the whole fragment,
 * checked through the fragment in FragmentContainer. Others swap panels inside SettingsFragment,
 * checked through view visibility, and others start activities or dialogs, checked through
 * Robolectric shadows. Results are read back from SharedPreferenceData, AppCompatDelegate's night
 * mode, the dashboard database and the stub server's pages. tearDown sets the night mode back to
 * following the system, because the setting is static and tests here change it.
 */
package app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.dorbedex.dorbedex.DashboardNativeActivity;
import com.dorbedex.dorbedex.PassCodeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Map;

import app.db.DashboardDatabase;
import io.id123.responderid.R;
import io.id123.responderid.TestApp;
import prefs.SharedPreferenceData;
import stub.StubServer;

/** The settings screen, opened from the dashboard's settings button of a signed-in account. */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    private static final String EMAIL = "ann@example.org";
    private StubServer server;
    private DashboardNativeActivity dashboard;
    private final SharedPreferenceData prefs = new SharedPreferenceData();

    @Before
    public void setUp() {
        server = TestApp.startServer();
        server.addAccount("US", EMAIL, "Ann", "Lee");
        server.addCard("US", EMAIL, "northfield-student-id", null);
        dashboard = TestApp.signIn(server, EMAIL);
        dashboard.findViewById(R.id.setting_button).performClick();
        TestApp.await("the settings", () -> shown() instanceof SettingsFragment);
    }

    @After
    public void tearDown() {
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        server.stop();
    }

    private Fragment shown() {
        return dashboard.getSupportFragmentManager().findFragmentById(R.id.FragmentContainer);
    }

    /**
     * The short idle lets the click post its fragment change or panel swap before the caller
     * looks.
     */
    private void click(int id) {
        shown().requireView().findViewById(id).performClick();
        TestApp.idleFor(100);
    }

    /** The page the app's URL gives, as a browser would load it. */
    private static String fetch(String url) throws Exception {
        // Fetches the URL with OkHttp, outside the app, so the check sees the server's HTML. The
        // WebView shadow only records the URL.
        try (okhttp3.Response response = new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder().url(url).build()).execute()) {
            return response.body().string();
        }
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void back() {
        dashboard.getSupportFragmentManager().popBackStack();
        TestApp.await("the settings again", () -> shown() instanceof SettingsFragment);
    }

    @Test
    public void eachRowOpensItsScreen() {
        // Map.of gives no set iteration order, so each row must open from the plain settings list.
        // back() returns to that list between rows.
        Map<Integer, Class<?>> rows = Map.of(R.id.table_my_cards, MyCardsFragment.class,
                R.id.table_my_accounts, MyIdentityFragment.class, R.id.table_layout_my_devices, MyDevicesFragment.class,
                R.id.table_layout_account_regions, RegionSwitchFragment.class,
                R.id.table_layout_language, LanguageFragment.class, R.id.identity_table, IdentityWidgetFragment.class,
                R.id.id_card_table, IdCardWidgetFragment.class, R.id.table_about_id123, AboutFragment.class,
                R.id.table_app_stats, AppStatsFragment.class);
        for (Map.Entry<Integer, Class<?>> row : rows.entrySet()) {
            // The app stats row sits inside the My data section, so that section is opened first.
            if (row.getKey() == R.id.table_app_stats) click(R.id.table_my_data);
            click(row.getKey());
            TestApp.await(row.getValue().getSimpleName(), () -> row.getValue().isInstance(shown()));
            back();
        }
    }

    @Test
    public void pinSwitchSetsThePinAndChangePinAsksForANewOne() {
        click(R.id.table_layout_pin_code);
        View pinSwitch = shown().requireView().findViewById(R.id.switch_compat);
        // The switch is pressed and then clicked, as a touch would do.
        pinSwitch.setPressed(true);
        pinSwitch.performClick();
        PassCodeActivity passCode = TestApp.next(dashboard, PassCodeActivity.class);
        // Eight presses of the same key in two groups of four, with a 600 ms idle after the 4th
        // and 8th (digit 3 and 7).
        for (int digit = 0; digit < 8; digit++) {
            passCode.findViewById(R.id.one).performClick();
            if (digit % 4 == 3) TestApp.idleFor(600);
        }
        // Only once PassCodeActivity finishes are the stored lock flag and the change-PIN row
        // checked.
        TestApp.await("the new PIN", passCode::isFinishing);
        TestApp.finished(passCode);
        assertEquals("IS_LOCKED", prefs.getString(dashboard, "KEY_IS_LOCKED"));
        assertEquals(View.VISIBLE, shown().requireView().findViewById(R.id.table_layout_change_pass).getVisibility());

        click(R.id.table_layout_change_pass);
        // Changing the PIN must start PassCodeActivity again.
        assertEquals(PassCodeActivity.class.getName(),
                shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pushStatusLeadsToTheSystemSettings() {
        click(R.id.table_layout_notification);
        click(R.id.switch_enable_text);
        // The dialog's positive button must start the system's app notification settings action.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.idleFor(100);
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", shadowOf(dashboard).getNextStartedActivity().getAction());
    }

    @Test
    public void leavingASubPageReturnsToTheListAndSettingsOpenOnIt() {
        View list = shown().requireView().findViewById(R.id.linear_settings);
        View notifications = shown().requireView().findViewById(R.id.linear_push_notification_enable);
        click(R.id.table_layout_notification);
        // As for the system notification settings and back
        TestApp.leaveAndReturn(dashboard);
        // After the return, the notifications panel must still show and not fall back to the list.
        assertEquals(View.VISIBLE, notifications.getVisibility());
        // Back from a panel closes it inside SettingsFragment, and the fragment stays.
        dashboard.onBackPressed();
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, notifications.getVisibility());
        click(R.id.table_layout_app_theme);
        // The toolbar's home item must do the same for the theme panel.
        shadowOf(dashboard).clickMenuItem(android.R.id.home);
        assertEquals(View.VISIBLE, list.getVisibility());
        // A second back, from the list, leaves settings, so FragmentContainer ends up empty.
        dashboard.onBackPressed();
        TestApp.await("the dashboard", () -> shown() == null);
        dashboard.findViewById(R.id.setting_button).performClick();
        TestApp.await("the settings", () -> shown() instanceof SettingsFragment && shown().getView() != null);
        // Settings opened again must start on the list, with the theme panel hidden.
        assertEquals(View.VISIBLE, shown().requireView().findViewById(R.id.linear_settings).getVisibility());
        assertEquals(View.GONE, shown().requireView().findViewById(R.id.layout_theme).getVisibility());
    }

    @Test
    public void themeSwitchesStoreTheChoice() {
        click(R.id.table_layout_app_theme);
        click(R.id.switch_system_setting);
        // After the system switch is turned off, its stored flag must read false. The dark switch
        // then flips DARK_MODE from whatever value it had.
        assertTrue(!prefs.getBoolean(dashboard, "DARK_MODE_SYSTEM_DEFAULT"));
        boolean dark = prefs.getBoolean(dashboard, "DARK_MODE");
        click(R.id.switch_dark_mode);
        assertEquals(!dark, prefs.getBoolean(dashboard, "DARK_MODE"));
        // The night mode must follow the new value: if dark was true it becomes MODE_NIGHT_NO, and
        // if false, MODE_NIGHT_YES.
        assertEquals(dark ? AppCompatDelegate.MODE_NIGHT_NO : AppCompatDelegate.MODE_NIGHT_YES,
                AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void darkModeTurnsTheDashboardDark() {
        click(R.id.table_layout_app_theme);
        click(R.id.switch_system_setting);
        click(R.id.switch_dark_mode);
        // The activity is rebuilt under the new night mode. Popping its back stack returns to the
        // bare dashboard, whose colours are then checked.
        DashboardNativeActivity night = TestApp.recreated(dashboard);
        night.getSupportFragmentManager().popBackStack();
        TestApp.await("the dashboard", () -> night.getSupportFragmentManager().findFragmentById(R.id.FragmentContainer) == null);
        int background = ((ColorDrawable) night.findViewById(R.id.toolbar).getBackground()).getColor();
        int text = ((TextView) night.findViewById(R.id.top_header_text)).getCurrentTextColor();
        // Dark here means toolbar luminance below 0.2 and header text luminance above 0.6, for
        // example a near-black bar with near-white text.
        assertTrue(Color.luminance(background) < 0.2f && Color.luminance(text) > 0.6f);
    }

    @Test
    public void settingsStartBelowTheToolbarUnderOneTitle() {
        Toolbar toolbar = dashboard.findViewById(R.id.toolbar);
        int[] bar = new int[2], page = new int[2];
        TestApp.idleFor(100);
        toolbar.getLocationOnScreen(bar);
        shown().requireView().getLocationOnScreen(page);
        // getLocationOnScreen fills [x, y]. The page's top y must be at or below the toolbar's
        // bottom edge.
        assertTrue(page[1] >= bar[1] + toolbar.getHeight());
        // Counts the toolbar's visible TextViews that hold text, and there must be exactly one.
        assertEquals(1, java.util.stream.IntStream.range(0, toolbar.getChildCount()).mapToObj(toolbar::getChildAt)
                .filter(v -> v instanceof TextView && v.isShown() && ((TextView) v).length() > 0).count());
    }

    private String pageOf(int row) {
        click(row);
        TestApp.await("the web page", () -> shown() instanceof InfoWebViewFragment);
        WebView web = shown().requireView().findViewById(R.id.web_view_iDee_info);
        // Returns only the URL the WebView shadow last recorded, not the loaded content.
        return shadowOf(web).getLastLoadedUrl();
    }

    @Test
    public void webRowsOpenTheAccountsPagesOnTheWebHost() throws Exception {
        String feedback = pageOf(R.id.table_feedback);
        // The feedback URL must carry the user's stored token as ut.
        assertTrue(feedback, feedback.contains("/app/feedback?") && feedback.contains("ut=" + prefs.getString(dashboard, "USER_TOKEN")));
        back();
        click(R.id.table_my_data);
        String delete = pageOf(R.id.table_delete_account);
        // The delete page, fetched from the stub server, must name the signed-in e-mail.
        assertTrue(delete, fetch(delete).contains("Delete the account of " + EMAIL));
        back();
        click(R.id.table_add_request_institute);
        // Picks position 2 in the dialog's list, and the page that opens must have "/ai?3" in its
        // URL.
        dialog().getListView().performItemClick(null, 2, 2);
        TestApp.await("the request page", () -> shown() instanceof InfoWebViewFragment);
        String request = shadowOf((WebView) shown().requireView().findViewById(R.id.web_view_iDee_info)).getLastLoadedUrl();
        assertTrue(request, request.contains("/ai?3"));
        back();
        click(R.id.table_claim_institute);
        android.net.Uri claim = shadowOf(dashboard).getNextStartedActivity().getData();
        assertTrue(claim.toString(), claim.getPath().endsWith("/ci"));
        // The ui parameter, decoded with the MIME Base64 decoder, must be the account's first
        // name, last name and e-mail as a query string.
        assertEquals("fname=Ann&lname=Lee&email=" + EMAIL,
                new String(java.util.Base64.getMimeDecoder().decode(claim.getQueryParameter("ui"))));
    }

    @Test
    public void clearCacheEmptiesTheCachesEvenWhenEmpty() throws Exception {
        File cached = new File(dashboard.getCacheDir(), "card.png");
        assertTrue(cached.createNewFile());
        // Runs twice, so the second clear finds empty caches and must still show the success
        // toast.
        for (int run = 0; run < 2; run++) {
            click(R.id.table_my_data);
            click(R.id.table_clear_cache);
            dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            TestApp.idleFor(1500);
            assertEquals(dashboard.getString(R.string.cleared_cache_successfully_message), ShadowToast.getTextOfLatestToast());
            assertTrue(!cached.exists());
            // The card image cache table in the dashboard database must be empty as well.
            assertEquals(0, new DashboardDatabase(dashboard).countRows("iDeeDashboardCardImageCache"));
        }
    }

    @Test
    public void refreshLoadsTheAccountAgain() {
        // The second card is added on the server only after sign-in, so the refresh row must fetch
        // it and store 2 US cards.
        server.addCard("US", EMAIL, "northfield-student-id", Map.of("barcode-id", "12345678"));
        click(R.id.table_my_data);
        click(R.id.table_refresh);
        TestApp.await("the second card", () -> new DashboardDatabase(dashboard).getCardsFromJson("US").size() == 2);
    }
}
