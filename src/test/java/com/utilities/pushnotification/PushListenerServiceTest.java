/*
 * Tests for push handling: deliver builds the message that the stub server would push and hands it
 * to PushListenerService the way Firebase does, then checks that exactly one notification is
 * posted on admin_channel. The tests then follow the notification's content intent, either through
 * SplashScreen to the dashboard or straight to a browser VIEW. tearDown closes the activities
 * before stopping the server.
 */
package com.utilities.pushnotification;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dorbedex.dorbedex.DashboardNativeActivity;
import com.dorbedex.dorbedex.SplashScreen;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

import app.fragments.PushNotificationFragment;
import io.id123.responderid.R;
import io.id123.responderid.TestApp;
import stub.StubServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushListenerServiceTest {

    private static final String EMAIL = "ann@example.org";
    private StubServer server;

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

    /** Hands the server's push for notification id to the service as Firebase does; returns the notification shown. */
    private Notification deliver(String id) {
        // Gives each delivery its own google.message_id. The loop below copies every key and value
        // of the server's push payload in as string extras.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("google.message_id", "m-" + System.nanoTime());
        for (Map.Entry<String, String> e : server.pushData("US", EMAIL, id).entrySet()) message.putExtra(e.getKey(), e.getValue());
        // Runs the Firebase receive path synchronously on a set-up service, so the notification is
        // posted before the lines below read it.
        Robolectric.setupService(PushListenerService.class).handleIntent(message);
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        // Each test delivers once, so exactly one notification must be present.
        assertEquals(1, shown.size());
        assertEquals("admin_channel", shown.get(0).getChannelId());
        return shown.get(0);
    }

    @Test
    public void tappedPushOpensTheAppOnThatNotification() {
        String id = server.addNotification("US", EMAIL, "Drill tonight", "Meet at 7 pm at station 2.");
        TestApp.signIn(server, EMAIL);
        Notification notification = deliver(id);

        // The intent saved in the content PendingIntent is launched into SplashScreen, as a tap
        // would start it.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, tap).setup().get();
        // TestApp.next follows the splash screen until it has moved on to the dashboard.
        DashboardNativeActivity dashboard = TestApp.next(splash, DashboardNativeActivity.class);
        TestApp.await("the push notification", () -> dashboard.getSupportFragmentManager()
                .findFragmentById(R.id.FragmentContainer) instanceof PushNotificationFragment);
        Fragment shown = dashboard.getSupportFragmentManager().findFragmentById(R.id.FragmentContainer);
        assertEquals("Drill tonight", ((TextView) shown.getView().findViewById(R.id.title)).getText().toString());
        // The app reports the notification as read to the server asynchronously, so this waits for
        // the status instead of reading it once.
        TestApp.await("marked read", () -> "read".equals(server.notificationStatus("US", EMAIL, id)));
    }

    @Test
    public void viewInBrowserPushOpensItsUrl() {
        String url = "https://us.portal.example/learn-more";
        // The added notification carries a URL with the view_in_browser action.
        String id = server.addNotification("US", EMAIL, "News", "Read more", url, "view_in_browser", null);
        // No sign-in is needed here: the tap intent itself is a VIEW of the URL.
        Intent tap = shadowOf(deliver(id).contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, tap.getAction());
        assertEquals(url, tap.getDataString());
    }
}
