/*
 * Covers the card invitations screen opened from the dashboard, each test against a fresh
 * StubServer holding a US account for one e-mail with one card already on it. openInvitations
 * signs in, taps the dashboard's invitation entry and waits for the adapter to reach the expected
 * count. The tests then tap, long-press or scroll the rows to drive accept, archive and paging. An
 * accepted invitation ends in an activity start whose data is the link the server gives for that
 * invitation, and an invitation of another region first goes through a three-button dialog.
 * tearDown closes what TestApp opened before the server stops.
 */
package app.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dorbedex.dorbedex.DashboardNativeActivity;
import com.zalraro.LinkDispatcherActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.common.ThreeButtonDialog;
import io.id123.responderid.R;
import io.id123.responderid.TestApp;
import prefs.SharedPreferenceData;
import stub.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** The card invitations from the dashboard: the list, accepting one (in this region or another) and archiving. */
@RunWith(RobolectricTestRunner.class)
public class CardInvitationFragmentTest {

    /**
     * TEMPLATE is used for US invitations and EU_TEMPLATE for EU ones.
     */
    private static final String EMAIL = "ann@example.org";
    private static final String TEMPLATE = "riverside-responder-id";
    private static final String EU_TEMPLATE = "lindenberg-schuelerausweis";
    private StubServer server;
    private DashboardNativeActivity dashboard;

    @Before
    public void setUp() {
        server = TestApp.startServer();
        server.addAccount("US", EMAIL, "Ann", "Lee");
        // A card already on the account.
        server.addCard("US", EMAIL, "northfield-student-id", null);
    }

    @After
    public void tearDown() {
        TestApp.closeAll();
        server.stop();
    }

    private Fragment current() {
        return dashboard.getSupportFragmentManager().findFragmentById(R.id.FragmentContainer);
    }

    /** Signs in and opens the invitations from the dashboard; returns their list once it shows count rows. */
    private ListView openInvitations(int count) {
        dashboard = TestApp.signIn(server, EMAIL);
        dashboard.findViewById(R.id.linear_card_invitation).performClick();
        TestApp.await("the invitations", () -> current() instanceof CardInvitationFragment);
        ListView list = current().getView().findViewById(R.id.list_view);
        // Waiting on the adapter count, not just on the fragment, means the rows have arrived from
        // the server before the caller uses the list.
        TestApp.await(count + " invitations", () -> list.getAdapter().getCount() == count);
        return list;
    }

    /** The first row of list, once it is laid out. */
    private static View firstRow(ListView list) {
        // getChildAt needs a laid-out row, so the wait on getChildCount keeps it from returning
        // null.
        TestApp.await("the first row", () -> list.getChildCount() > 0);
        return list.getChildAt(0).findViewById(R.id.card_invitation_linear_parent);
    }

    /** Waits until the invitation's link is opened, and checks that the system hands it to the app. */
    private void assertOpensTheLinkOf(String invitationId) {
        // The wait uses peekNextStartedActivity, so the intent stays queued for
        // getNextStartedActivity to take.
        TestApp.await("the invitation's link", () -> shadowOf(dashboard).peekNextStartedActivity() != null);
        Intent link = shadowOf(dashboard).getNextStartedActivity();
        // The intent's data must equal the link the stub server built for this invitation id.
        assertEquals(server.invitationLink(invitationId), link.getDataString());
        // The link is on the app's web host with the deep link in dl=, which LinkDispatcherActivity follows.
        assertEquals(LinkDispatcherActivity.class.getName(),
                dashboard.getPackageManager().resolveActivity(link, 0).activityInfo.name);
    }

    /** Taps the only invitation, which is of a region the app has no account in, and goes on with its e-mail. */
    private void acceptInAnotherRegion() {
        // Expects a list of exactly one row. Tapping an invitation of another region raises the
        // region question dialog.
        firstRow(openInvitations(1)).performClick();
        TestApp.await("the region question", () -> ShadowDialog.getLatestDialog() instanceof ThreeButtonDialog);
        // btn_continue goes on with the same e-mail. In these tests it either registers in the new
        // region or leads to that region's login.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_continue).performClick();
    }

    @Test
    public void listShowsPageByPage() {
        // With twelve invitations the first load shows 10, and selecting index 9, the last shown
        // row, must bring in the next page for a total of 12.
        for (int i = 0; i < 12; i++) server.addInvitation("US", EMAIL, TEMPLATE);
        ListView list = openInvitations(10);
        list.setSelection(9);
        TestApp.await("the second page", () -> list.getAdapter().getCount() == 12);
    }

    @Test
    public void acceptLooksUpTheOrganisationAndOpensTheInvitation() {
        String id = server.addInvitation("US", EMAIL, TEMPLATE);
        firstRow(openInvitations(1)).performClick();
        assertOpensTheLinkOf(id);
    }

    @Test
    public void acceptInAnotherRegionRegistersThereFirst() {
        String id = server.addInvitation("EU", EMAIL, EU_TEMPLATE);
        acceptInAnotherRegion();
        assertOpensTheLinkOf(id);
        // After the flow, the server must hold an EU account for the e-mail, and DEFAULT_REGION in
        // preferences must now be EU.
        assertNotNull(server.accountJson("EU", EMAIL));
        assertEquals("EU", new SharedPreferenceData().getString(dashboard, "DEFAULT_REGION"));
    }

    @Test
    public void acceptInARegionWithAnAccountAsksToLogInThere() {
        // With an EU account already there, the same tap must lead to RegionLoginFragment, with
        // the e-mail and region in its arguments, instead of registering.
        server.addAccount("EU", EMAIL, "Ann", "Lee");
        server.addInvitation("EU", EMAIL, EU_TEMPLATE);
        acceptInAnotherRegion();
        TestApp.await("the login", () -> current() instanceof RegionLoginFragment);
        assertEquals(EMAIL, current().requireArguments().getString("EMAIL_ID"));
        assertEquals("EU", current().requireArguments().getString("REGION"));
    }

    @Test
    public void archiveRemovesTheInvitation() {
        server.addInvitation("US", EMAIL, TEMPLATE);
        ListView list = openInvitations(1);
        // A long press asks whether to archive, and the positive button confirms. The list must
        // then be empty and the empty note shown.
        firstRow(list).performLongClick();
        TestApp.clickDialog(DialogInterface.BUTTON_POSITIVE);
        TestApp.await("the empty note", () -> current().getView().findViewById(R.id.linear_no_card_invitation)
                .getVisibility() == View.VISIBLE);
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void emptyListNamesTheEmailsLookedAt() {
        openInvitations(0);
        View screen = current().getView();
        TestApp.await("the empty note", () -> screen.findViewById(R.id.linear_no_card_invitation).getVisibility() == View.VISIBLE);
        // The empty note shows the e-mail that was looked at after "- ".
        assertEquals("- " + EMAIL, ((TextView) screen.findViewById(R.id.email_id)).getText().toString());
    }

    @Test
    public void serverFailureWhilePagingKeepsTheListAndSaysSo() {
        for (int i = 0; i < 12; i++) server.addInvitation("US", EMAIL, TEMPLATE);
        ListView list = openInvitations(10);
        // failNext makes the stub server fail the next request on this path, so the page-two
        // request fails. The list must keep its 10 rows, and a snackbar must appear.
        server.failNext("v02/card-invitations");
        list.setSelection(9);
        TestApp.await("the error message", () -> current().getView().findViewById(R.id.snackbar_text) != null);
        assertEquals(10, list.getAdapter().getCount());
    }
}
