/*
 * Robolectric tests drive the dashboard activity against a StubServer that is started before each
 * test and stopped after it. Each test seeds the server with an account, cards or invitations and
 * signs in through TestApp. It waits until a sync has filled the card pager, then acts as a user
 * would and checks views, dialogs, fragments, started intents, preferences or the server's
 * records. Private helpers find pager pages by layout position, build swipe and pull gestures from
 * raw MotionEvents, decode QR bitmaps with ZXing, and find dialogs and fragments on screen. Each
 * sync reply rebuilds the pager's pages, so tests look a page up again after awaiting a state
 * instead of keeping an old view.
 */
package com.dorbedex.dorbedex;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import adapters.CardPagerAdapter2;
import adapters.ExtendedCardAdapter;
import app.auth.BusProvider;
import app.db.DashboardDatabase;
import app.events.OrientationEvent;
import app.model.NotificationMetaResponse;
import app.notification.CardCountCallback;
import app.notification.NotificationApi;
import app.regions.Region;
import io.id123.responderid.R;
import io.id123.responderid.TestApp;
import com.utilities.CustomViewPager;
import model.Card;
import prefs.SharedPreferenceData;
import stub.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DashboardNativeActivityTest {

    private static final String EMAIL = "dana@example.org";
    /**
     * Display name of the card type that setUp gives the account; it is compared with cardNames
     * after a sync.
     */
    private static final String STUDENT_ID = "Northfield Student ID";
    /**
     * A new server for each test. One test stops it early to make the next launch's sync fail.
     */
    private StubServer server;
    private Context app;

    @Before
    public void setUp() {
        // The server is running before any account or card is added, so the first sync after
        // sign-in already returns one card.
        server = TestApp.startServer();
        app = RuntimeEnvironment.getApplication();
        // A new process: no popup of an earlier test is up (the flag is static).
        DashboardNativeActivity.setNativeFlag(false);
        // Every test starts with this account and its one card. Tests that need more add them
        // before sign-in, or after the first sync when only a refresh may deliver them.
        server.addAccount("US", EMAIL, "Dana", "Reyes");
        server.addCard("US", EMAIL, "northfield-student-id", null);
        // A phone on Wi-Fi (Robolectric's default network is not connected).
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The names of the cards on the pager's pages (its last page is the add-card page). */
    private static List<String> cardNames(DashboardNativeActivity activity) {
        // getCards holds the pager's entries, including the add-card entry whose id is null.
        // Filtering on the id drops that entry, so two cards (three entries) give two names.
        List<String> names = new ArrayList<>();
        for (Object card : DashboardNativeActivity.getCards(activity)) {
            if (((Card) card).getId() != null) names.add(((Card) card).getName());
        }
        return names;
    }

    /** The page of the card pager that shows position (laid out: its left edge is position pager widths in). */
    private static View page(DashboardNativeActivity activity, int position) {
        // Pager children are not kept in page order, so a page is found by its left edge. On a
        // pager 480 px wide, page 1 starts at 480. The width check skips children not yet laid
        // out, which would otherwise match position 0 at left 0.
        CustomViewPager pager = DashboardNativeActivity.getViewPager(activity);
        // A one-slot array lets the polling lambda hand its result out. If several children match,
        // the last one wins.
        View[] found = new View[1];
        TestApp.await("page " + position, () -> {
            TestApp.idleFor(50);
            for (int i = 0; i < pager.getChildCount(); i++) {
                View child = pager.getChildAt(i);
                if (child.getLeft() == position * pager.getWidth() && child.getWidth() > 0) found[0] = child;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** A user's swipe from right to left on the card pager. */
    private static void swipeLeft(DashboardNativeActivity activity) {
        CustomViewPager pager = DashboardNativeActivity.getViewPager(activity);
        // The gesture starts 10 px inside the right edge and makes ten moves of 25 px, 10 ms
        // apart. It lifts 250 px to the left at 110 ms. The one-second idle lets the pager settle
        // before getCurrentItem is read.
        long t = SystemClock.uptimeMillis();
        float y = pager.getHeight() / 2f, from = pager.getWidth() - 10;
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        for (int i = 1; i <= 10; i++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, from - i * 25, y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, from - 250, y, 0));
        TestApp.idleFor(1000);
    }

    /** The text of the QR code image shows. */
    private static String decodeQr(ImageView image) throws Exception {
        // The cast needs a BitmapDrawable, so callers await that drawable first. Pixels are copied
        // row by row with a stride of the bitmap width, then binarized and decoded; if no code is
        // found, the reader throws.
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return new com.google.zxing.qrcode.QRCodeReader().decode(new com.google.zxing.BinaryBitmap(
                new com.google.zxing.common.HybridBinarizer(new com.google.zxing.RGBLuminanceSource(
                        bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
    }

    /** A user's pull on the card pager. */
    private static void pullDown(DashboardNativeActivity activity) {
        androidx.swiperefreshlayout.widget.SwipeRefreshLayout view = activity.findViewById(R.id.swipe_refresh_layout);
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        // The finger goes down 10 px from the top and moves in 30 px steps to 600 px before
        // lifting, a drag of 590 px.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 30; y <= 600; y += 30) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, x, 600, 0));
        // This confirms that the gesture alone put the layout into its refreshing state before the
        // listener is invoked below.
        assertTrue(view.isRefreshing());
        // The library calls the listener from View.onAnimationEnd of its spinner, which Robolectric's animations skip.
        ((androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener)
                org.robolectric.util.ReflectionHelpers.getField(view, "mListener")).onRefresh();
    }

    @Test
    public void storedCardsShowWhenTheServerCannotBeReached() {
        // The first sign-in stores the synced card on the device. The server is then stopped, so
        // the next launch's sync cannot reach it.
        DashboardNativeActivity first = TestApp.signIn(server, EMAIL);
        TestApp.await("the synced card", () -> cardNames(first).equals(Arrays.asList(STUDENT_ID)));
        server.stop();

        // A fresh launch goes from the splash screen to the dashboard with the stored sign-in.
        DashboardNativeActivity again = TestApp.next(TestApp.launch(), DashboardNativeActivity.class);
        assertEquals(Arrays.asList(STUDENT_ID), cardNames(again));
        // The failing sync gets three seconds to run. The second check would catch any clearing of
        // the stored cards that the failure caused.
        TestApp.idleFor(3000);
        assertEquals(Arrays.asList(STUDENT_ID), cardNames(again));
    }

    /** With no screen reader on, a card's field pages (here front and back) are all offered, under their tabs. */
    @Test
    public void aCardsFieldPagesShowUnderTabsWhenNoScreenReaderIsOn() {
        server.addCard("US", EMAIL, "riverside-responder-id", null);
        DashboardNativeActivity activity = TestApp.signIn(server, EMAIL);
        TestApp.await("the synced cards", () -> cardNames(activity).size() == 2);
        // Pages follow the order of cardNames, so the card's index there is its page position.
        View card = page(activity, cardNames(activity).indexOf("Riverside Responder ID"));
        // The card page holds its own ViewPager of field pages; a count of 2 means both front and
        // back are offered.
        assertEquals(2, card.<androidx.viewpager.widget.ViewPager>findViewById(R.id.view_pager).getAdapter().getCount());
        assertEquals(View.VISIBLE, card.findViewById(R.id.tab_layout_square).getVisibility());
    }

    @Test
    public void pullToRefreshShowsACardTheServerIssuedSince() {
        DashboardNativeActivity activity = TestApp.signIn(server, EMAIL);
        TestApp.await("the synced card", () -> cardNames(activity).size() == 1);
        // The card is added after the first sync, so only the refresh below can bring it.
        server.addCard("US", EMAIL, "riverside-responder-id", null);

        pullDown(activity);
        TestApp.await("the new card", () -> cardNames(activity).contains("Riverside Responder ID"));
        // Two cards plus the add-card page.
        assertEquals(3, DashboardNativeActivity.getViewPager(activity).getAdapter().getCount());
        // The replaced pages' field lists and field pagers no longer take the orientation events
        Map<Class<?>, java.util.Set<?>> handlers = ReflectionHelpers.getField(BusProvider.getBus(), "handlersByType");
        // The bus maps each event class to its handlers, and each handler's target field is the
        // subscribed object. The bound of 3 allows for the current pages. Adapters of pages from
        // the earlier sync that stayed registered would push the count past it.
        for (Class<?> kind : Arrays.asList(ExtendedCardAdapter.class, CardPagerAdapter2.class)) {
            long held = handlers.get(OrientationEvent.class).stream().filter(handler ->
                    kind.isInstance(ReflectionHelpers.getField(handler, "target"))).count();
            assertTrue(held + " " + kind.getSimpleName(), held <= 3);
        }
    }

    /** The app's data restored onto another phone (another ANDROID_ID): the sync at its start finds no such device. */
    @Test
    public void aSyncWhoseDeviceListLacksThisDeviceWipesTheLocalData() {
        DashboardNativeActivity first = TestApp.signIn(server, EMAIL);
        TestApp.await("the synced card", () -> cardNames(first).size() == 1);

        // The ANDROID_ID changes after the splash screen is created but before the dashboard
        // starts. The dashboard's sync therefore reports a device the server never registered.
        SplashScreen splash = TestApp.launch();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "f0e1d2c3b4a59687");
        DashboardNativeActivity restored = TestApp.next(splash, DashboardNativeActivity.class);
        // The wipe sends the user to the add-first-card welcome screen.
        TestApp.next(restored, WelcomeAddIdCard.class);
        // The stored dashboard reply is emptied and no US cards remain in the database.
        assertEquals("", new SharedPreferenceData().getString(app, "SUCCESS_DASHBOARD"));
        assertTrue(new DashboardDatabase(app).getCardsByRegion("US").isEmpty());
    }

    @Test
    public void swipingShowsTheSecondCardWhoseQrCodeIsDrawnAndEnlarges() throws Exception {
        // The card's barcode-id value is what its QR code must encode.
        server.addCard("US", EMAIL, "riverside-responder-id", Map.of("barcode-id", "RF-2024"));
        DashboardNativeActivity activity = TestApp.signIn(server, EMAIL);
        TestApp.await("two cards", () -> cardNames(activity).size() == 2);

        swipeLeft(activity);
        assertEquals(1, DashboardNativeActivity.getViewPager(activity).getCurrentItem());
        // Each sync's reply builds the pages anew: look at the page on screen once it shows the code.
        TestApp.await("the QR code", () -> ((ImageView) page(activity, 1).findViewById(R.id.qrcode_image))
                .getDrawable() instanceof BitmapDrawable);
        // Fetched again after the await, because a later sync may have replaced the page that was
        // polled.
        View second = page(activity, 1);
        ImageView qr = second.findViewById(R.id.qrcode_image);
        assertEquals("RF-2024", decodeQr(qr));
        // Tapping the QR code opens the same full-size view as the barcode.
        qr.performClick();
        assertEquals(View.VISIBLE, second.findViewById(R.id.layout_barcode_full_view).getVisibility());
    }

    @Test
    public void theBarcodeEnlargesAndCloses() {
        DashboardNativeActivity activity = TestApp.signIn(server, EMAIL);
        TestApp.await("the barcode", () -> ((ImageView) page(activity, 0).findViewById(R.id.barcode_image))
                .getDrawable() instanceof BitmapDrawable);
        View card = page(activity, 0);
        ImageView barcode = card.findViewById(R.id.barcode_image);

        barcode.performClick();
        assertEquals(View.VISIBLE, card.findViewById(R.id.layout_barcode_full_view).getVisibility());
        // The enlarged view has been given an image, not just made visible.
        assertTrue(((ImageView) card.findViewById(R.id.img_barcode)).getDrawable() != null);
        card.findViewById(R.id.bt_close_barcode_view).performClick();
        // Gives the close half a second to take effect before the visibility check.
        TestApp.idleFor(500);
        assertEquals(View.GONE, card.findViewById(R.id.layout_barcode_full_view).getVisibility());
    }

    @Test
    public void aLongPressCopiesTheField() {
        DashboardNativeActivity activity = TestApp.signIn(server, EMAIL);
        // The primary field on the first card shows the account's first name.
        TextView name = page(activity, 0).findViewById(R.id.primary);
        assertEquals("Dana", name.getText().toString());

        name.performLongClick();
        TestApp.idleFor(200);
        // The long press opens a popup whose content is a ListView of menu items.
        android.widget.ListView menu = (android.widget.ListView) shadowOf(RuntimeEnvironment.getApplication())
                .getLatestPopupWindow().getContentView();
        assertEquals(activity.getString(R.string.copy), ((android.view.MenuItem) menu.getAdapter().getItem(0)).getTitle());
        // A click at position 0 chooses the Copy item; the item's view is not needed here.
        menu.performItemClick(null, 0, 0);
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Dana", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void theLinksDialogOpensTheCardsLink() {
        DashboardNativeActivity activity = TestApp.signIn(server, EMAIL);
        page(activity, 0).findViewById(R.id.fab_more).performClick();
        TestApp.idleFor(200);
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        androidx.recyclerview.widget.RecyclerView links = dialog.findViewById(R.id.recycle_view);
        // The dialog's list is never laid out under Robolectric. Measuring it and laying it out at
        // 320 by 400 px attaches its rows, so getChildAt(0) is not null.
        links.measure(0, 0);
        links.layout(0, 0, 320, 400);
        TextView help = links.getChildAt(0).findViewById(R.id.tv_link);
        assertEquals("Help", help.getText().toString());
        help.performClick();
        // Tapping the link starts a browser intent whose data is the card's link.
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://northfield.example", String.valueOf(browser.getData()));
    }

    @Test
    public void theSyncAsksForAnUpdateAndARating() {
        SharedPreferenceData prefs = new SharedPreferenceData();
        DashboardNativeActivity activity = TestApp.signIn(server, EMAIL);
        // The question about notifications that comes with the first cards: "no" (one such popup shows at a time).
        assertTrue(shows(shownDialog(R.id.no_button).getWindow().getDecorView(),
                activity.getString(R.string.would_you_like_to_turn_on_notifications)));
        // Answering "no" closes this popup so that the popups of the later sync can show.
        shownDialog(R.id.no_button).findViewById(R.id.no_button).performClick();
        // A user who has opened the app five times since more than a week ago.
        prefs.putInt(app, "COUNTER", 5);
        // The date is written as "MMM dd, yyyy" in the default locale, 691,200,000 ms (eight days)
        // ago.
        prefs.putString(app, "LAST_LAUNCH", new java.text.SimpleDateFormat("MMM dd, yyyy", java.util.Locale.getDefault())
                .format(new java.util.Date(System.currentTimeMillis() - 8 * 24 * 3600 * 1000L)));
        // Sets the notice text that the next sync's update dialog must show.
        server.appNotice(true, "Version 2 is out.", false);

        pullDown(activity);
        // The update dialog is the one with a standard message view; it is found by that id.
        TestApp.await("the update dialog", () -> shownDialog(android.R.id.message) != null);
        assertEquals("Version 2 is out.", ((TextView) shownDialog(android.R.id.message).findViewById(android.R.id.message)).getText().toString());
        // The rating dialog is up at the same time as the update dialog.
        assertTrue(shownDialog(R.id.image_view_good_feedback) != null);
        View rating = shownDialog(R.id.image_view_good_feedback).getWindow().getDecorView();
        // Each of the three strings must be on a visible view of the rating dialog.
        for (int text : new int[] {R.string.how_would_you_rate_this_app, R.string.rating_bad, R.string.rating_good}) {
            assertTrue(activity.getString(text), shows(rating, activity.getString(text)));
        }
        // "Bad" asks whether the user would tell how to improve.
        rating.findViewById(R.id.image_view_bad_feedback).performClick();
        TestApp.await("the question after a bad rating", () -> shownDialog(R.id.yes_button) != null);
        assertTrue(shows(shownDialog(R.id.yes_button).getWindow().getDecorView(),
                activity.getString(R.string.would_you_like_to_tell_us_how_we_can_improve)));
    }

    /** True when a visible TextView under view shows text. */
    private static boolean shows(View view, String text) {
        // The walk is depth-first and stops at the first view that is not VISIBLE, so text hidden
        // by a GONE or INVISIBLE ancestor does not count. contentEquals also matches styled text.
        if (view.getVisibility() != View.VISIBLE) return false;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return true;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                if (shows(((android.view.ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** The dialog on screen that has a view of id, or null. */
    private static android.app.Dialog shownDialog(int id) {
        // The shown-dialogs list also holds dialogs already dismissed, so isShowing is checked.
        // The first match in list order is returned.
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.findViewById(id) != null) return d;
        }
        return null;
    }

    @Test
    public void theHeaderAndTheInvitationCountShow() {
        // One invitation, so the singular message is expected.
        server.addInvitation("US", EMAIL, "riverside-responder-id");
        DashboardNativeActivity activity = TestApp.signIn(server, EMAIL);
        assertEquals("Dana Reyes", ((TextView) activity.findViewById(R.id.user_name)).getText().toString());
        // The account's region code US is stored as its country name.
        assertEquals("United States", new SharedPreferenceData().getString(app, "COUNTRY_NAME"));
        // With one card, page 1 is the add-card page, where the invitation count shows.
        TextView count = page(activity, 1).findViewById(R.id.card_invitation_count);
        // Polled, because the count can arrive after the page is built.
        TestApp.await("the invitation count", () -> count.getText().toString().equals(
                activity.getString(R.string.you_have_pending_card_invitation)));
    }

    @Test
    public void aMetaReplyWithoutAnInvitationCountKeepsTheStoredCount() {
        SharedPreferenceData prefs = new SharedPreferenceData();
        // A count stored before the reply, which the reply must leave as it is.
        prefs.saveInt(app, "NEW_CARD_INVITATION_COUNT", 2);
        // The call is only created here, never executed; it fills onResponse's first parameter.
        retrofit2.Call<NotificationMetaResponse> call = new retrofit2.Retrofit.Builder().baseUrl("http://localhost/")
                .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create()).build()
                .create(NotificationApi.class).fetchNotificationMeta(null);
        // The meta-data has a region but no invitation count.
        NotificationMetaResponse reply = new com.google.gson.Gson().fromJson(
                "{\"status\":\"success\",\"meta-data\":{\"region\":\"US\"}}", NotificationMetaResponse.class);
        // The callback is built through reflection, with the preferences it writes to.
        CardCountCallback callback = ReflectionHelpers.callConstructor(CardCountCallback.class,
                ReflectionHelpers.ClassParameter.from(SharedPreferenceData.class, prefs));
        callback.onResponse(call, retrofit2.Response.success(reply));
        assertEquals(Integer.valueOf(2), prefs.getInt(app, "NEW_CARD_INVITATION_COUNT"));
    }

    @Test
    public void theOpenCardButtonShowsTheFullCard() {
        // The bottom bar's open-card button shows the full card in the dashboard's fragment
        // container.
        DashboardNativeActivity activity = TestApp.signIn(server, EMAIL);
        activity.findViewById(R.id.button_open_card).performClick();
        TestApp.idleFor(500);
        androidx.fragment.app.Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.FragmentContainer);
        assertTrue(shown instanceof app.fragments.CardCreationFragment2 && shown.isVisible());
    }

    @Test
    public void theHeaderAndBottomBarButtonsShowAnImage() {
        DashboardNativeActivity activity = TestApp.signIn(server, EMAIL);
        // The content description names a failing button in the assertion message.
        for (int id : new int[] {R.id.button_scanner, R.id.iv_region_setting, R.id.setting_button, R.id.button_open_card}) {
            ImageView button = activity.findViewById(id);
            assertTrue(String.valueOf(button.getContentDescription()), button.isShown() && button.getDrawable() != null);
        }
    }

    @Test
    public void eachHeaderButtonAndCardMenuRowReachesItsScreen() {
        DashboardNativeActivity activity = TestApp.signIn(server, EMAIL);
        // Each row pairs a view id with the fragment class that must end up on top after a tap.
        Object[][] buttons = {
                {R.id.profile_photo_linear, app.fragments.MyIdentityFragment.class},
                {R.id.notification_bell_icon, app.fragments.NotificationFragment.class},
                {R.id.setting_button, app.fragments.SettingsFragment.class},
                {R.id.table_card_info, app.fragments.CardInfoFragment.class},
                {R.id.table_get_help, app.fragments.ContactInfoFragment.class},
                {R.id.table_terms_of_use, app.fragments.WebPageFragment.class},
                {R.id.table_give_feed_back, app.fragments.WebPageFragment.class},
        };
        for (Object[] button : buttons) {
            View card = page(activity, 0);
            // Card menu rows are looked up on the first card's page; header buttons are not found
            // there and come from the activity.
            View view = card.findViewById((Integer) button[0]);
            (view != null ? view : activity.findViewById((Integer) button[0])).performClick();
            TestApp.idleFor(500);
            List<androidx.fragment.app.Fragment> shown = activity.getSupportFragmentManager().getFragments();
            // The last fragment in the manager's list is the one just added.
            assertTrue(button[1] + " in " + shown, ((Class<?>) button[1]).isInstance(shown.get(shown.size() - 1)));
            // Going back and idling returns to the dashboard before the next button is tapped.
            activity.getSupportFragmentManager().popBackStack();
            TestApp.idleFor(500);
        }
        activity.findViewById(R.id.button_scanner).performClick();
        assertEquals(com.obmeren.view.BarCodeScannerActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Deleting a card asks for confirmation, then for an emailed code. The code is typed but
        // nothing is submitted. The test relies on the typed code alone to lead to the card being
        // unlinked on the server.
        page(activity, 0).findViewById(R.id.table_delete_card).performClick();
        TestApp.clickDialog(android.content.DialogInterface.BUTTON_POSITIVE);
        EmailVerifyCodeActivity verify = TestApp.next(activity, EmailVerifyCodeActivity.class);
        verify.<android.widget.EditText>findViewById(R.id.verificationInput).setText(server.latestCode(EMAIL));
        TestApp.await("the card unlinked", () -> server.accountJson("US", EMAIL).contains("\"cards\":[]"));
    }

    @Test
    public void activateOpensTheOrganisationsSignIn() {
        String cardId = server.addCard("US", EMAIL, "harbor-staff-badge", Map.of("barcode-id", "HH-1"));
        // The card waits for activation, so its page offers an Activate button.
        server.awaitActivation("US", EMAIL, cardId);
        DashboardNativeActivity activity = TestApp.signIn(server, EMAIL);
        // The new card is on page 1, after the card added in setUp.
        TestApp.await("the activate button", () ->
                page(activity, 1).findViewById(R.id.relative_parent_activate).getVisibility() == View.VISIBLE);
        View card = page(activity, 1);
        assertEquals("Activate", ((TextView) card.findViewById(R.id.text_activate)).getText().toString());

        card.findViewById(R.id.relative_parent_activate).performClick();
        String opened = String.valueOf(shadowOf(activity).getNextStartedActivity().getData());
        // The opened address is the organisation's sign-in, carrying the institution id, the card
        // id and a state value.
        assertTrue(opened, opened.contains("/us.portal.example/sso/authorize?iid=harbor-health&card-id=" + cardId + "&state="));
        // The deep link built from the app's type string comes back to card activation.
        assertTrue(opened, opened.endsWith("&dl=" + activity.getString(R.string.app_type_for_deep_link) + "://sso/card/activate"));
    }

    /** The fragment shown over the dashboard, or null. */
    private static androidx.fragment.app.Fragment shown(DashboardNativeActivity activity) {
        // Only the fragment in the dashboard's container counts, not every fragment the manager
        // holds.
        return activity.getSupportFragmentManager().findFragmentById(R.id.FragmentContainer);
    }

    /** The first row of the invitations list once it shows. */
    private static View firstInvitation(DashboardNativeActivity activity) {
        // The fragment and its view may come later than the click, so both are awaited before the
        // list is read.
        TestApp.await("the invitations", () -> shown(activity) instanceof app.fragments.CardInvitationFragment
                && shown(activity).getView() != null);
        android.widget.ListView list = shown(activity).getView().findViewById(R.id.list_view);
        TestApp.await("the first invitation", () -> list.getChildCount() > 0);
        // The clickable layout inside the first row, which takes the long press.
        return list.getChildAt(0).findViewById(R.id.card_invitation_linear_parent);
    }

    @Test
    public void anAccountWithoutCardsAddsOneAndOpensItsInvitationsFromTheDashboard() {
        // A second account with no cards, so the dashboard shows its no-card layout instead of a
        // pager.
        server.addAccount("US", "nora@example.org", "Nora", "Cole");
        server.addInvitation("US", "nora@example.org", "riverside-responder-id");
        DashboardNativeActivity activity = TestApp.signIn(server, "nora@example.org");
        assertEquals("Nora Cole", ((TextView) activity.findViewById(R.id.user_name)).getText().toString());
        View noCard = activity.findViewById(R.id.no_added_card_layout);
        TestApp.clickText(noCard, activity.getString(R.string.add_card));
        TestApp.await("the search", () -> shown(activity) instanceof app.fragments.OrganisationSearchFragment);
        // Going back from the search returns to the no-card layout.
        activity.getSupportFragmentManager().popBackStack();
        TestApp.clickText(noCard, activity.getString(R.string.you_have_pending_card_invitation));
        firstInvitation(activity).performLongClick();
        // The account's region is known, so a long press asks to archive the invitation.
        TestApp.clickDialog(android.content.DialogInterface.BUTTON_POSITIVE);
        // With its only invitation archived, the list shows its empty state.
        TestApp.await("the invitation archived", () -> shown(activity).getView()
                .findViewById(R.id.linear_no_card_invitation).getVisibility() == View.VISIBLE);
    }

    @Test
    public void theLastPageAddsACardAndOpensTheInvitationsWhoseCountFollowsAnArchive() {
        // Three invitations make the plural message, with a count that can drop to 2.
        for (int i = 0; i < 3; i++) server.addInvitation("US", EMAIL, "riverside-responder-id");
        DashboardNativeActivity activity = TestApp.signIn(server, EMAIL);
        // With one card, page 1 is the add-card page.
        TestApp.clickText(page(activity, 1), activity.getString(R.string.add_card));
        TestApp.await("the search", () -> shown(activity) instanceof app.fragments.OrganisationSearchFragment);
        activity.getSupportFragmentManager().popBackStack();
        TestApp.clickText(page(activity, 1), "You have 3 card invitations.");
        firstInvitation(activity).performLongClick();
        TestApp.clickDialog(android.content.DialogInterface.BUTTON_POSITIVE);
        // Archiving one invitation lowers the stored count from 3 to 2.
        TestApp.await("the new count", () -> new SharedPreferenceData().getInt(app, "NEW_CARD_INVITATION_COUNT") == 2);
        activity.getSupportFragmentManager().popBackStack();
        // After going back, the add-card page shows the lowered count.
        TestApp.clickText(page(activity, 1), "You have 2 card invitations.");
    }
}
