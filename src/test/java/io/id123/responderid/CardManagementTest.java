/*
 * Robolectric tests drive the signed-in dashboard through Settings and My cards into a card's
 * detail, then check its labels, the edit flow and the delete flow. Each test gets a new stub
 * server with one US account holding one card, and after each test the app's activities are closed
 * and the server is stopped. Both delete tests share startDelete, which returns once the server
 * has issued a code, so each test can read that code and type a right or wrong one.
 */
package io.id123.responderid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import android.content.DialogInterface;
import android.widget.EditText;

import app.db.DashboardDatabase;

import com.dorbedex.dorbedex.DashboardNativeActivity;
import com.dorbedex.dorbedex.EmailVerifyCodeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.fragments.CardDetailFragment;
import app.fragments.MyCardsFragment;
import stub.StubServer;

/** Card management: my cards and a card's detail, editing and deleting a card. */
@RunWith(RobolectricTestRunner.class)
public class CardManagementTest {

    /**
     * The account is keyed on the server by region and this email, so sign-in and every server
     * lookup must use the same value.
     */
    private static final String EMAIL = "ada@mail.example";
    private StubServer server;
    /**
     * Kept so the wrong-code test can check that the account's JSON still holds this id.
     */
    private String cardId;

    @Before
    public void setUp() {
        // A fresh server per test, so requests, mails and codes from one test never show up in
        // another.
        server = TestApp.startServer();
        server.addAccount("US", EMAIL, "Ada", "Lovelace");
        // Added before sign-in so that the dashboard's first sync already includes this card.
        cardId = server.addCard("US", EMAIL, "northfield-student-id", null);
    }

    @After
    public void tearDown() {
        TestApp.closeAll();
        server.stop();
    }

    @Test
    public void myCardsListsTheCardsThenShowsOne() {
        DashboardNativeActivity dashboard = CardSteps.dashboard(server, EMAIL);
        View detail = CardSteps.cardDetail(dashboard);
        // The expected names are what the stub gives for the "northfield-student-id" card.
        assertEquals("Northfield University", ((TextView) detail.findViewById(R.id.institute_name)).getText().toString());
        assertEquals("Northfield Student ID", ((TextView) detail.findViewById(R.id.card_name)).getText().toString());
    }

    @Test
    public void editStartsWithInitializeThenTheServersNextStep() {
        DashboardNativeActivity dashboard = CardSteps.dashboard(server, EMAIL);
        CardSteps.cardDetail(dashboard).findViewById(R.id.edit_button).performClick();
        app.fragments.CardCreateFragment form = CardSteps.await(dashboard, app.fragments.CardCreateFragment.class);
        // The request list is the failure message, so a failed run shows what was sent; endsWith
        // matches the path with any host in front.
        assertTrue(String.valueOf(server.requests()), server.requests().stream().anyMatch(r -> r.endsWith("/issue-card")));
        assertTrue(form.isResumed());
    }

    @Test
    public void deleteTakesTheEmailCodeThenTheCardIsGone() {
        DashboardNativeActivity dashboard = CardSteps.dashboard(server, EMAIL);
        EmailVerifyCodeActivity verify = startDelete(dashboard);
        // Only the text is set and no button is pressed; the test then waits for the screen to
        // finish on its own.
        verify.<EditText>findViewById(R.id.verificationInput).setText(server.latestCode(EMAIL));
        CardSteps.until("the verification", verify::isFinishing);
        TestApp.finished(verify);
        // A plain string match, so it holds only if the server writes an empty array as "cards":[]
        // with no spaces.
        assertTrue(server.accountJson("US", EMAIL).contains("\"cards\":[]"));
        // The app's local copy may update after the server, so this is polled and not asserted
        // once.
        CardSteps.until("the card gone from the app", () -> new DashboardDatabase(dashboard).getCardsFromJson("US").isEmpty());
        dashboard.getOnBackPressedDispatcher().onBackPressed();
        // Going back lands on My cards, whose no-data view must now be visible.
        View list = CardSteps.await(dashboard, MyCardsFragment.class).requireView();
        assertEquals(View.VISIBLE, list.findViewById(R.id.lnrNoData).getVisibility());
    }

    @Test
    public void wrongDeleteCodeKeepsTheCard() {
        DashboardNativeActivity dashboard = CardSteps.dashboard(server, EMAIL);
        EmailVerifyCodeActivity verify = startDelete(dashboard);
        // The wrong code can never equal the real one: if the real code is 000000, 111111 is sent
        // instead, otherwise 000000 is sent.
        String wrong = server.latestCode(EMAIL).equals("000000") ? "111111" : "000000";
        verify.<EditText>findViewById(R.id.verificationInput).setText(wrong);
        CardSteps.until("the wrong-code message", () -> TestApp.text(verify).contains("The verification code is incorrect."));
        // After a wrong code, the screen stays open, the card stays on the server, and one card
        // remains stored locally.
        assertFalse(verify.isFinishing());
        assertTrue(server.accountJson("US", EMAIL).contains(cardId));
        assertEquals(1, new DashboardDatabase(dashboard).getCardsFromJson("US").size());
    }

    /** My cards, the card's detail, "Delete card" confirmed: the code screen, once the code is sent. */
    private EmailVerifyCodeActivity startDelete(DashboardNativeActivity dashboard) {
        CardSteps.cardDetail(dashboard).findViewById(R.id.delete_button).performClick();
        // Confirms the "Delete card" dialog.
        TestApp.clickDialog(DialogInterface.BUTTON_POSITIVE);
        EmailVerifyCodeActivity verify = TestApp.next(dashboard, EmailVerifyCodeActivity.class);
        // Waits until the server has issued a code, so callers can read it with latestCode.
        CardSteps.until("the code", () -> server.latestCode(EMAIL) != null);
        return verify;
    }
}
