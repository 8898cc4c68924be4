/*
 * Covers the notification list behind the dashboard's bell and the detail a row opens, against a
 * fresh StubServer with one US account. openList taps the bell and waits until the adapter holds
 * the expected count. openOnlyNotification signs in first, then opens the single row's detail.
 * Results are read back from the server (read and archived status), from Robolectric shadows
 * (loaded URL, started activity) and from view visibility. Rows load ten at a time, and selecting
 * the last shown row brings in the next page.
 */
package app.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.dorbedex.dorbedex.DashboardNativeActivity;
import com.dorbedex.dorbedex.MediaPlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.util.HashMap;

import io.id123.responderid.R;
import io.id123.responderid.TestApp;
import stub.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

/** The bell's notification list, a notification's detail, and what goes wrong while listing. */
@RunWith(RobolectricTestRunner.class)
public class NotificationFragmentTest {

    private static final String EMAIL = "ann@example.org";
    private StubServer server;
    private DashboardNativeActivity dashboard;

    @Before
    public void setUp() {
        server = TestApp.startServer();
        server.addAccount("US", EMAIL, "Ann", "Lee");
    }

    @After
    public void tearDown() {
        TestApp.closeAll();
        server.stop();
    }

    private Fragment current() {
        return dashboard.getSupportFragmentManager().findFragmentById(R.id.FragmentContainer);
    }

    /** Taps the dashboard's bell; returns the list once it shows count rows. */
    private ListView openList(int count) {
        dashboard.findViewById(R.id.notification_bell_icon).performClick();
        TestApp.await("the notification list", () -> current() instanceof NotificationFragment);
        // Kept by the caller for later waits and taps, so the same fragment must stay shown while
        // it is used.
        ListView list = current().getView().findViewById(R.id.notification_list_view);
        TestApp.await(count + " notifications", () -> list.getAdapter().getCount() == count);
        return list;
    }

    /** Signs in, opens the list and taps its only row; returns the detail's view. */
    private View openOnlyNotification() {
        dashboard = TestApp.signIn(server, EMAIL);
        ListView list = openList(1);
        // Waits for laid-out children as well as adapter rows, so getChildAt(0) has a row to
        // click.
        TestApp.await("the row", () -> list.getChildCount() == 1);
        list.getChildAt(0).findViewById(R.id.linear_noti_item_parent).performClick();
        TestApp.await("the detail", () -> current() instanceof NotificationDetailFragment);
        return current().getView();
    }

    @Test
    public void listShowsStoredRowsFirstThenPagesOfTen() {
        // With twelve notifications the first page shows 10, and selecting index 9 must load the
        // other 2.
        for (int i = 1; i <= 12; i++) server.addNotification("US", EMAIL, "Title " + i, "Message " + i);
        dashboard = TestApp.signIn(server, EMAIL);
        ListView list = openList(10);
        list.setSelection(9);
        TestApp.await("the second page", () -> list.getAdapter().getCount() == 12);
        // Opened again without a network, the list shows what the first visit stored.
        Fragment first = current();
        dashboard.getSupportFragmentManager().popBackStack();
        TestApp.idleFor(300);
        // With no active network reported, the second list can only show what the first visit
        // stored.
        shadowOf((ConnectivityManager) dashboard.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        openList(12);
        assertNotSame(first, current());
    }

    @Test
    public void archivedRowStaysGoneWhenTheNextPageLoads() {
        for (int i = 1; i <= 12; i++) server.addNotification("US", EMAIL, "Title " + i, "Message " + i);
        dashboard = TestApp.signIn(server, EMAIL);
        ListView list = openList(10);
        TestApp.await("the rows", () -> list.getChildCount() > 0);
        // Archiving the first of the 10 rows must leave 9.
        list.getChildAt(0).findViewById(R.id.linear_noti_item_parent).performLongClick();
        TestApp.clickDialog(DialogInterface.BUTTON_POSITIVE);
        TestApp.await("the archived row gone", () -> list.getAdapter().getCount() == 9);
        // Index 8 is now the last row, so selecting it asks for the next page. The wait accepts 11
        // or more, and the extra idle lets any late rows arrive. A final count of 11 then shows
        // that the archived row did not come back.
        list.setSelection(8);
        TestApp.await("the second page", () -> list.getAdapter().getCount() >= 11);
        TestApp.idleFor(300);
        assertEquals(11, list.getAdapter().getCount());
    }

    @Test
    public void detailShowsWebContentAndIsMarkedRead() {
        // The page sits under the stub server's origin, so the load can be checked without a real
        // network.
        String page = server.origin() + "/us.portal.example/learn-more";
        // Passes a page with "view_in_app" and no video. The video test below passes only a video.
        String id = server.addNotification("US", EMAIL, "Welcome", "Read this", page, "view_in_app", null);
        WebView web = openOnlyNotification().findViewById(R.id.web_view);
        assertEquals(page, shadowOf(web).getLastLoadedUrl());
        // Opening the detail must mark the notification read on the server.
        assertEquals("read", server.notificationStatus("US", EMAIL, id));
    }

    @Test
    public void detailPlaysItsVideoAndArchives() {
        String video = server.origin() + "/us.portal.example/media/welcome.mp4";
        String id = server.addNotification("US", EMAIL, "Welcome", "Watch this", null, null, video);
        // The video's first frame, as the device's decoder gives it (getFrameAtTime() reads the one at 1 µs).
        ShadowMediaMetadataRetriever.addFrame(video, new HashMap<>(), 1, Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888));
        // The play button is waited for until it becomes visible, which here follows the frame
        // above being read.
        View play = openOnlyNotification().findViewById(R.id.play_button);
        TestApp.await("the video's thumbnail", () -> play.getVisibility() == View.VISIBLE);
        play.performClick();
        // The tap must start MediaPlayerActivity with the video's URL in VIDEO_URL.
        Intent player = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(MediaPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(video, player.getStringExtra("VIDEO_URL"));

        // Archives through the activity's options menu and confirms with the dialog's positive
        // button.
        shadowOf(dashboard).clickMenuItem(R.id.archive_menu_item);
        TestApp.clickDialog(DialogInterface.BUTTON_POSITIVE);
        // idleFor inside the condition moves the clock on at each check, giving the return to the
        // list time to happen.
        TestApp.await("the list again", () -> {
            TestApp.idleFor(100);
            return current() instanceof NotificationFragment;
        });
        assertEquals("archived", server.notificationStatus("US", EMAIL, id));
    }

    @Test
    public void emptyListSaysSo() {
        dashboard = TestApp.signIn(server, EMAIL);
        openList(0);
        TestApp.await("the empty note", () -> current().getView().findViewById(R.id.linear_no_notification).getVisibility() == View.VISIBLE);
        // With no rows, the list container must be GONE while the empty note shows.
        assertEquals(View.GONE, current().getView().findViewById(R.id.linear_list_view).getVisibility());
    }

    @Test
    public void serverFailureWhilePagingKeepsTheListAndSaysSo() {
        for (int i = 1; i <= 12; i++) server.addNotification("US", EMAIL, "Title " + i, "Message " + i);
        dashboard = TestApp.signIn(server, EMAIL);
        ListView list = openList(10);
        // The next request on the notifications path fails, so the second page is lost. The first
        // 10 rows must stay, and a snackbar must be shown.
        server.failNext("v02/notifications");
        list.setSelection(9);
        TestApp.await("the error message", () -> current().getView().findViewById(R.id.snackbar_text) != null);
        assertEquals(10, list.getAdapter().getCount());
    }
}
