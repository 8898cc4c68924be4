/*
 * Checks how a card's media is shown, using a signed-in dashboard and a StubServer seeded with one
 * account and one card. One test opens the card's info and taps the first thumbnail in its image
 * strip. It then checks the full-screen viewer's counter and swipes to the second image. The other
 * test opens a notification with a video, plays it and drives the player through Robolectric's
 * shadow VideoView. Each test closes every screen before the server stops.
 */
package io.id123.responderid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager2.widget.ViewPager2;

import com.dorbedex.dorbedex.DashboardNativeActivity;
import com.dorbedex.dorbedex.MediaPlayerActivity;
import com.dorbedex.dorbedex.MediaScreenActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

import stub.StubServer;

/** A card's images, full screen and swiped; a video played in the app's player. */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {

    private static final String EMAIL = "ada@mail.example";
    private StubServer server;
    private String cardId;

    @Before
    public void setUp() {
        server = TestApp.startServer();
        server.addAccount("US", EMAIL, "Ada", "Lovelace");
        // The card's id is kept because each media item added in a test is attached to this card.
        cardId = server.addCard("US", EMAIL, "northfield-student-id", null);
    }

    @After
    public void tearDown() {
        TestApp.closeAll();
        server.stop();
    }

    @Test
    public void cardImagesOpenFullScreenAndSwipe() {
        // Two images are added, so the strip should hold two children and the viewer's counter
        // should run from "1 / 2" to "2 / 2".
        server.addCardMedia("US", EMAIL, cardId, "Campus map", "#3366CC");
        server.addCardMedia("US", EMAIL, cardId, "Library", "#33AA66");
        DashboardNativeActivity dashboard = CardSteps.dashboard(server, EMAIL);
        CardSteps.dashboardCardPage(dashboard).findViewById(R.id.fab_card_info).performClick();
        RecyclerView strip = CardSteps.await(dashboard, app.fragments.CardInfoFragment.class).requireView().findViewById(R.id.recycle_view);
        CardSteps.until("the card's images", () -> strip.getChildCount() == 2);
        strip.getChildAt(0).findViewById(R.id.image_view).performClick();

        MediaScreenActivity screen = TestApp.next(dashboard, MediaScreenActivity.class);
        TextView counter = screen.findViewById(R.id.imageNumbers);
        assertEquals("1 / 2", counter.getText().toString());
        ViewPager2 pager = screen.findViewById(R.id.viewPager);
        pager.setCurrentItem(1);
        // The counter updates only after the page change, so the test waits for it instead of
        // asserting at once.
        CardSteps.until("the second image", () -> "2 / 2".equals(counter.getText().toString()));
        CardSteps.until("the second image loaded", () -> {
            View shown = pager.findViewWithTag(null);
            // ViewPager2 keeps its pages in a RecyclerView, its only child. Page 1 counts as
            // loaded once its image view has a drawable.
            RecyclerView pages = (RecyclerView) pager.getChildAt(0);
            View page = pages.getLayoutManager().findViewByPosition(1);
            return page != null && ((ImageView) page.findViewById(R.id.iv_image)).getDrawable() != null;
        });
    }

    @Test
    public void notificationVideoPlaysInTheAppsPlayer() {
        String video = server.origin() + "/us.portal.example/media/welcome.mp4";
        server.addNotification("US", EMAIL, "Welcome", "Watch this", null, null, video);
        // The video's first frame, as the device's decoder gives it (the detail shows it under the play button).
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addFrame(video, new java.util.HashMap<>(), 1,
                android.graphics.Bitmap.createBitmap(64, 36, android.graphics.Bitmap.Config.ARGB_8888));
        DashboardNativeActivity dashboard = CardSteps.dashboard(server, EMAIL);
        dashboard.findViewById(R.id.notification_bell_icon).performClick();
        android.widget.ListView list = CardSteps.await(dashboard, app.fragments.NotificationFragment.class).requireView()
                .findViewById(R.id.notification_list_view);
        CardSteps.until("the notification", () -> list.getChildCount() == 1);
        list.getChildAt(0).findViewById(R.id.linear_noti_item_parent).performClick();
        View play = CardSteps.await(dashboard, app.fragments.NotificationDetailFragment.class).requireView().findViewById(R.id.play_button);
        CardSteps.until("the play button", () -> play.getVisibility() == View.VISIBLE);
        play.performClick();

        MediaPlayerActivity player = TestApp.next(dashboard, MediaPlayerActivity.class);
        VideoView videoView = player.findViewById(R.id.video);
        ShadowVideoView shadow = shadowOf(videoView);
        // The player must load exactly the URL carried by the notification.
        assertEquals(video, shadow.getVideoURIString());
        // Robolectric's player reports the video ready; the app then loops it and starts playing.
        MediaPlayer mediaPlayer = new MediaPlayer();
        // A fresh MediaPlayer is passed in, so its looping flag can only be true if the app's
        // listener set it.
        shadow.getOnPreparedListener().onPrepared(mediaPlayer);
        assertTrue(mediaPlayer.isLooping());
        assertTrue(videoView.isPlaying());
    }
}
