/*
 * Tests for MyIdentityFragment's e-mail screen, driven through AccountSteps against the stub
 * server. Verification codes are read from the server's outbox, and results are checked both on
 * screen and in accountJson. Before each test, a signed-in profile is opened and the e-mail row
 * tapped, so every test starts on the address list. The outbox count already holds one mail at
 * that point, so tests use later counts to tell whether a new code was sent.
 */
package io.id123.responderid;

import static io.id123.responderid.AccountSteps.click;
import static io.id123.responderid.AccountSteps.shows;
import static io.id123.responderid.AccountSteps.type;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import com.dorbedex.dorbedex.DashboardNativeActivity;
import com.dorbedex.dorbedex.EmailVerifyCodeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.fragments.AddAlternateEmailFragment;
import app.fragments.ChangeEmailFragment;
import app.fragments.VerifyEmailChangeFragment;
import app.fragments.MyIdentityFragment;
import stub.StubServer;

/** The account's e-mail addresses on MyIdentityFragment: add and remove an alternate one, change the primary one. */
@RunWith(RobolectricTestRunner.class)
public class AccountEmailTest {

    private StubServer server;
    private DashboardNativeActivity dashboard;

    @Before
    public void signIn() {
        server = TestApp.startServer();
        dashboard = AccountSteps.openProfile(server);
        click(dashboard, R.id.table_layout_edit_email);
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void addsAndRemovesAnAlternateEmail() {
        AccountSteps.clickText(dashboard, R.id.rv_additional_email_address, dashboard.getString(R.string.add_email_address));
        AccountSteps.await(dashboard, AddAlternateEmailFragment.class);
        type(dashboard, R.id.edit_email_input, "ana.work@example.com");
        click(dashboard, R.id.submit_button);
        // Waits for the code because the add request reaches the server asynchronously.
        TestApp.await("the code", () -> server.latestCode("ana.work@example.com") != null);
        AccountSteps.enterCode(dashboard, EmailVerifyCodeActivity.class, server.latestCode("ana.work@example.com"));
        AccountSteps.await(dashboard, MyIdentityFragment.class);
        AccountSteps.settle("the new address", () -> shows(dashboard, "ana.work@example.com"));
        // Checks that the server stored the address, not only that the screen shows it.
        AccountSteps.settle("the saved address", () -> server.accountJson("US", "ana@example.com").contains("ana.work@example.com"));

        AccountSteps.clickInRow(dashboard, "ana.work@example.com", R.id.iv_remove_email);
        AccountSteps.settle("the remove dialog", () -> AccountSteps.dialogShows(dashboard.getString(R.string.remove_email_dialog_msg)));
        AccountSteps.answer(DialogInterface.BUTTON_POSITIVE);
        // The third mail in the outbox, after the one present at the start and the add code, is
        // the unlink code.
        TestApp.await("the unlink code", () -> server.outbox().size() == 3);
        AccountSteps.enterCode(dashboard, EmailVerifyCodeActivity.class, server.latestCode("ana.work@example.com"));
        AccountSteps.settle("the address removed", () -> !shows(dashboard, "ana.work@example.com"));
        assertFalse(server.accountJson("US", "ana@example.com").contains("ana.work@example.com"));
    }

    @Test
    public void changesThePrimaryEmailWithBothCodes() {
        AccountSteps.clickText(dashboard, R.id.rv_additional_email_address, "ana@example.com");
        AccountSteps.await(dashboard, ChangeEmailFragment.class);
        type(dashboard, R.id.edit_email_input, "ana.new@example.com");
        click(dashboard, R.id.submit_button);
        AccountSteps.await(dashboard, VerifyEmailChangeFragment.class);
        // Changing the primary address needs two codes: one sent to the old address and one sent
        // to the new address.
        type(dashboard, R.id.edit_old_email_verify_code, server.latestCode("ana@example.com"));
        type(dashboard, R.id.edit_new_email_verify_code, server.latestCode("ana.new@example.com"));
        click(dashboard, R.id.verify_button);
        AccountSteps.await(dashboard, MyIdentityFragment.class);
        AccountSteps.settle("the new address", () -> shows(dashboard, "ana.new@example.com"));
        // After the change, the account is found under the new address with it as its e-mail.
        assertTrue(server.accountJson("US", "ana.new@example.com").contains("\"email\":\"ana.new@example.com\""));
    }

    @Test
    public void refusesAnEmptyOrMalformedAddress() {
        AccountSteps.clickText(dashboard, R.id.rv_additional_email_address, dashboard.getString(R.string.add_email_address));
        AccountSteps.await(dashboard, AddAlternateEmailFragment.class);
        // Submitting an empty field, then an address with no top-level domain, must each show
        // their own message.
        click(dashboard, R.id.submit_button);
        AccountSteps.settle("the empty-address message", () -> shows(dashboard, dashboard.getString(R.string.please_enter_email)));
        type(dashboard, R.id.edit_email_input, "ana.work@example");
        click(dashboard, R.id.submit_button);
        AccountSteps.settle("the malformed-address message", () -> shows(dashboard, dashboard.getString(R.string.please_enter_valid_email_id)));
        // The outbox still holds one mail, so neither attempt sent a code.
        assertTrue(server.outbox().size() == 1);
    }

    @Test
    public void aWrongCodeAddsNothing() {
        AccountSteps.clickText(dashboard, R.id.rv_additional_email_address, dashboard.getString(R.string.add_email_address));
        AccountSteps.await(dashboard, AddAlternateEmailFragment.class);
        type(dashboard, R.id.edit_email_input, "ana.work@example.com");
        click(dashboard, R.id.submit_button);
        EmailVerifyCodeActivity verify = TestApp.next(dashboard, EmailVerifyCodeActivity.class);
        String code = server.latestCode("ana.work@example.com");
        // Types a code that can never match: 111111 if the real code happens to be 000000,
        // otherwise 000000.
        type(verify, R.id.verificationInput, code.equals("000000") ? "111111" : "000000");
        AccountSteps.settle("the wrong-code message", () -> shows(verify, "The verification code is incorrect."));
        // The address must not reach the account after a wrong code.
        assertFalse(server.accountJson("US", "ana@example.com").contains("ana.work@example.com"));
    }

    @Test
    public void refusesTheAccountsOwnAddressAsTheNewOne() {
        AccountSteps.clickText(dashboard, R.id.rv_additional_email_address, "ana@example.com");
        AccountSteps.await(dashboard, ChangeEmailFragment.class);
        // Offering the account's current address as the new one is refused with the already-linked
        // dialog, and no code is sent.
        type(dashboard, R.id.edit_email_input, "ana@example.com");
        click(dashboard, R.id.submit_button);
        AccountSteps.settle("the already-linked dialog", () -> AccountSteps.dialogShows(dashboard.getString(R.string.this_email_id_already_linked)));
        assertTrue(server.outbox().size() == 1);
    }
}
