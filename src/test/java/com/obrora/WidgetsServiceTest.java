/*
 * Robolectric tests for the two home-screen widgets: each test signs an account into a stub
 * server, uses the settings screens to choose what a widget shows, then runs WidgetsService by
 * hand and reads the views Robolectric keeps for each widget id. setUp creates one instance of
 * each widget provider before any sign-in, so the service always finds both widgets. The screens
 * store their choices in preferences, which the tests wait for before they call runWidgetsService.
 * ProviderUpdates makes provider-wide updates reach those ids, so getViewFor sees what the service
 * drew.
 */
package com.obrora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dorbedex.dorbedex.DashboardNativeActivity;
import com.dorbedex.dorbedex.WelcomeAddIdCard;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

import app.fragments.IdCardWidgetFragment;
import app.fragments.IdentityWidgetFragment;
import app.fragments.SettingsFragment;
import app.fragments.WidgetSettingFragment;
import io.id123.responderid.R;
import io.id123.responderid.TestApp;
import prefs.SharedPreferenceData;
import stub.StubServer;
import widget.AlarmWidgetProvider;

/** The two home-screen widgets, set up from the settings of a signed-in account and filled by WidgetsService. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetsServiceTest.ProviderUpdates.class)
public class WidgetsServiceTest {

    /** The system updates every widget of a provider; Robolectric's AppWidgetManager only does it by widget id. */
    @Implements(AppWidgetManager.class)
    public static class ProviderUpdates extends ShadowAppWidgetManager {
        /**
         * Without this override, views the service sends for a whole provider would never reach
         * getViewFor, and every widget check would read a stale or empty view.
         */
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            // Fans the update out to every id that createWidget bound to this provider, using the
            // id-based path that the stock shadow does record.
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    /**
     * The same address is used for both the server account and TestApp.signIn, so the signed-in
     * user is the one whose cards the tests add.
     */
    private static final String EMAIL = "ann@example.org";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Reads the same preference keys the widget screens write and the tests assert on.
     */
    private final SharedPreferenceData prefs = new SharedPreferenceData();
    private StubServer server;
    private DashboardNativeActivity dashboard;
    /**
     * Holds the rendered views per widget id; idCard reads through it.
     */
    private ShadowAppWidgetManager widgets;
    /**
     * Widget ids returned by createWidget in setUp; they are valid for the whole test.
     */
    private int idCardWidget;
    private int identityWidget;

    @Before
    public void setUp() {
        server = TestApp.startServer();
        server.addAccount("US", EMAIL, "Ann", "Lee");
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Each createWidget call binds a provider to its layout and returns a fresh widget id.
        idCardWidget = widgets.createWidget(WidgetIdCardProvider.class, R.layout.widget_id_card_layout);
        identityWidget = widgets.createWidget(AlarmWidgetProvider.class, R.layout.widgets_identity_card);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Returns the fragment now in FragmentContainer, or null when none has been added yet.
     */
    private Fragment shown() {
        return dashboard.getSupportFragmentManager().findFragmentById(R.id.FragmentContainer);
    }

    /**
     * Requires dashboard to be set by TestApp.signIn first. Opens the settings, waits for
     * SettingsFragment, taps the given row, then waits until the target screen class is shown,
     * because each transaction finishes asynchronously.
     */
    private void open(int settingsRow, Class<? extends Fragment> screen) {
        dashboard.findViewById(R.id.setting_button).performClick();
        TestApp.await("the settings", () -> shown() instanceof SettingsFragment);
        shown().requireView().findViewById(settingsRow).performClick();
        TestApp.await(screen.getSimpleName(), () -> screen.isInstance(shown()));
    }

    /** Runs WidgetsService once if the app asked for it since the last run (the alarm starts it every second too). */
    private boolean runWidgetsService() {
        // Every started-service intent queued since the last call is drained, so a request made by
        // an earlier step cannot make a later call report true.
        boolean asked = false;
        for (Intent start; (start = shadowOf(app).getNextStartedService()) != null; ) {
            // Remembers whether any of the drained starts targeted WidgetsService; other services
            // started meanwhile are ignored.
            asked |= WidgetsService.class.getName().equals(start.getComponent().getClassName());
        }
        // The service is started in every case, even when nothing asked for it, so the widgets are
        // always redrawn from the current preferences.
        Robolectric.buildService(WidgetsService.class, new Intent(app, WidgetsService.class)).create().startCommand(0, 1);
        // Gives posted work 100 ms to run before the widget views are read.
        TestApp.idleFor(100);
        return asked;
    }

    /**
     * Looks the id up in the view inflated from the RemoteViews last applied to the ID card
     * widget.
     */
    private View idCard(int id) {
        return widgets.getViewFor(idCardWidget).findViewById(id);
    }

    @Test
    public void idCardWidgetShowsTheChosenCardWithOrWithoutItsBarcode() {
        // The first card has no extra fields; the second carries a barcode-id field worth RF-2024,
        // which the widget must pick up.
        server.addCard("US", EMAIL, "northfield-student-id", null);
        server.addCard("US", EMAIL, "riverside-responder-id", java.util.Map.of("barcode-id", "RF-2024"));
        dashboard = TestApp.signIn(server, EMAIL);
        open(R.id.id_card_table, IdCardWidgetFragment.class);
        RecyclerView cards = shown().requireView().findViewById(R.id.recycler_view_widgets);
        // Only rows the RecyclerView has laid out are scanned. If no row matches, responder stays
        // null and the click below fails the test.
        View responder = null;
        for (int i = 0; i < cards.getChildCount(); i++) {
            TextView name = cards.getChildAt(i).findViewById(R.id.card_name);
            if (name.getText().toString().equals("Riverside Responder ID")) responder = cards.getChildAt(i);
        }
        responder.performClick();
        // Choosing the card must store both its barcode id and a non-empty barcode value before
        // the widget is refreshed.
        TestApp.await("the card's barcode", () -> prefs.getString(app, "ID_CARD_WIDGETS_BARCODE_ID").equals("RF-2024")
                && !prefs.getString(app, "ID_CARD_WIDGETS_BARCODE").isEmpty());
        assertEquals(View.VISIBLE, responder.findViewById(R.id.icon_right).getVisibility());
        // Also checks that choosing the card itself asked for WidgetsService.
        assertTrue(runWidgetsService());
        assertEquals("Ann", ((TextView) idCard(R.id.text_name)).getText().toString());
        assertEquals("Riverside Responder ID", ((TextView) idCard(R.id.text_card_name)).getText().toString());
        assertEquals("Riverside Fire Department", ((TextView) idCard(R.id.text_institute_name)).getText().toString());
        // With the barcode setting off, the barcode area stays hidden; the toggle below makes it
        // and the QR code visible.
        assertEquals(View.GONE, idCard(R.id.relative_place_holder).getVisibility());

        shown().requireView().findViewById(R.id.table_widget_setting).performClick();
        TestApp.await("the widget setting", () -> shown() instanceof WidgetSettingFragment);
        shown().requireView().findViewById(R.id.show_bar_code_toggle_button).performClick();
        // Its return value is ignored here; only the redrawn views are checked.
        runWidgetsService();
        assertEquals(View.VISIBLE, idCard(R.id.relative_place_holder).getVisibility());
        assertEquals(View.VISIBLE, idCard(R.id.widget_qr_code).getVisibility());
    }

    private String idCardText(int id) {
        return ((TextView) idCard(id)).getText().toString();
    }

    /** Taps the card named name in the ID card widget screen's list and waits until the widget's values are its. */
    private void chooseForTheWidget(String name) {
        RecyclerView cards = shown().requireView().findViewById(R.id.recycler_view_widgets);
        for (int i = 0; i < cards.getChildCount(); i++) {
            TextView row = cards.getChildAt(i).findViewById(R.id.card_name);
            if (row.getText().toString().equals(name)) cards.getChildAt(i).performClick();
        }
        TestApp.await(name + " on the widget", () -> prefs.getString(app, "ID_CARD_WIDGETS_CARD_NAME").equals(name));
        runWidgetsService();
    }

    @Test
    public void idCardWidgetShowsOnlyTheChosenCardsFields() {
        // The Riverside card's sec-1 field holds Lieutenant; the widget labels it Rank. The Cedar
        // card has no such field.
        server.addCard("US", EMAIL, "riverside-responder-id", java.util.Map.of("sec-1", "Lieutenant"));
        server.addCard("US", EMAIL, "cedar-member-card", null);
        dashboard = TestApp.signIn(server, EMAIL);
        open(R.id.id_card_table, IdCardWidgetFragment.class);
        chooseForTheWidget("Riverside Responder ID");
        assertEquals("Rank", idCardText(R.id.sec_id_label));
        assertEquals("Lieutenant", idCardText(R.id.sec_id_value));
        chooseForTheWidget("Cedar Library Member Card");
        // After switching cards, the label and value are blank rather than left over from the
        // Riverside card, and no photo URL is stored.
        assertEquals("", idCardText(R.id.sec_id_label));
        assertEquals("", idCardText(R.id.sec_id_value));
        assertEquals("", prefs.getString(app, "ID_CARD_WIDGETS_URL_PHOTO"));
    }

    @Test
    public void identityWidgetTogglesAreStoredAndTheWidgetRefreshed() {
        dashboard = TestApp.signIn(server, EMAIL);
        open(R.id.identity_table, IdentityWidgetFragment.class);
        // Each toggle is clicked once; the assertions below expect all four to be on afterwards.
        for (int toggle : new int[]{R.id.name_toggle_button, R.id.id_picture_toggle_button,
                R.id.contact_info_toggle_button, R.id.address_toggle_button}) {
            shown().requireView().findViewById(toggle).performClick();
        }
        for (String key : new String[]{"IDENTITY_CARD_NAME_ALLOW", "IDENTITY_CARD_IDENTITY_PICTURE_ALLOW",
                "IDENTITY_CARD_CONTACT_INFO_ALLOW", "IDENTITY_CARD_ADDRESS_ALLOW"}) {
            // Uses the key as the failure message, so a failed check names the preference that
            // stayed off.
            assertTrue(key, prefs.getBoolean(app, key));
        }
        assertTrue(runWidgetsService());
        // Only checks that the identity widget received views after the refresh.
        assertNotNull(widgets.getViewFor(identityWidget));
    }

    @Test
    public void withNoCardTheWidgetOffersToAddOne() {
        dashboard = TestApp.signIn(server, EMAIL);
        open(R.id.table_my_data, SettingsFragment.class);
        // The account has no cards, so refreshing the data sets ID_CARD_WIDGETS_NO_CARD, which the
        // wait below watches for.
        shown().requireView().findViewById(R.id.table_refresh).performClick();
        TestApp.await("the refreshed card data", () -> prefs.getBoolean(app, "ID_CARD_WIDGETS_NO_CARD"));
        shown().requireView().findViewById(R.id.id_card_table).performClick();
        TestApp.await("the ID card widget screen", () -> shown() instanceof IdCardWidgetFragment);
        // With no card, the ID card widget screen hides its scroll view.
        assertEquals(View.GONE, shown().requireView().findViewById(R.id.scroll_view).getVisibility());
        // Sends the update broadcast to the ID card widget provider, as the system does.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app, WidgetIdCardProvider.class));
        runWidgetsService();
        assertEquals(View.VISIBLE, idCard(R.id.add_card_button).getVisibility());
        assertEquals(View.INVISIBLE, idCard(R.id.linear_add_card_info).getVisibility());
        // Drains every activity start queued so far, so the next one read is the one the add-card
        // tap caused.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // earlier screens
        }
        idCard(R.id.add_card_button).performClick();
        // When signed in, add card leads to the dashboard.
        assertEquals(DashboardNativeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signedOutTheWidgetsAddCardOpensTheWelcomeScreen() {
        // No sign-in here, so the service draws the widget for a signed-out user, and add card
        // leads to WelcomeAddIdCard instead.
        runWidgetsService();
        assertEquals(View.VISIBLE, idCard(R.id.add_card_button).getVisibility());
        idCard(R.id.add_card_button).performClick();
        assertEquals(WelcomeAddIdCard.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
