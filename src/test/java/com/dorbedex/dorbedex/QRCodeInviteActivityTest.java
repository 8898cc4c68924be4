/*
 * One Robolectric test follows an invitation QR code from the dashboard's add-card search to the
 * scanner, through the link dispatcher and back to the dashboard. The stub server issues the
 * invitation and its link, and TestApp shows that link to the scanner as a scanned code. The test
 * then checks that the dispatcher starts the dashboard with the invited institution in its
 * HASH_MAP_KEY extra.
 */
package com.dorbedex.dorbedex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.zalraro.LinkDispatcherActivity;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.id123.responderid.R;
import io.id123.responderid.TestApp;
import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class QRCodeInviteActivityTest {

    private StubServer server;

    @Before
    public void setUp() {
        server = TestApp.startServer();
        // Camera use is allowed so the scanner can open.
        TestApp.allowCamera();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void scannedInviteOpensTheInstitution() throws Exception {
        server.addAccount("US", "zoe@example.com", "Zoe", "Ray");
        String invite = server.addInvitation("US", "zoe@example.com", "northfield-student-id");
        DashboardNativeActivity dashboard = TestApp.signIn(server, "zoe@example.com");
        dashboard.findViewById(R.id.linear_add_card).performClick();
        // The search screen opens inside the dashboard, so its scan button is awaited there.
        TestApp.await("the search screen", () -> dashboard.findViewById(R.id.relative_scan_qr) != null);
        dashboard.findViewById(R.id.relative_scan_qr).performClick();
        QRCodeInviteActivity scanner = TestApp.next(dashboard, QRCodeInviteActivity.class);
        TestApp.showQrCode(scanner, server.invitationLink(invite));
        LinkDispatcherActivity dispatcher = TestApp.next(scanner, LinkDispatcherActivity.class);
        Intent[] landed = new Intent[1];
        // Polls until the dispatcher has started an activity and keeps that intent for the checks
        // below.
        TestApp.await("the institution", () -> (landed[0] = shadowOf(dispatcher).getNextStartedActivity()) != null);
        assertEquals(DashboardNativeActivity.class.getName(), landed[0].getComponent().getClassName());
        Map<?, ?> institution = (Map<?, ?>) landed[0].getSerializableExtra("HASH_MAP_KEY");
        assertEquals("Northfield University", institution.get("ORGANISATION_NAME"));
    }
}
