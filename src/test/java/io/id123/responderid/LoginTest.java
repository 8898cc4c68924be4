/*
 * Drives the log-in screens under Robolectric against a StubServer that holds one US account,
 * started before each test and stopped after it. Each test goes through the screens by clicking
 * views and typing into them. It then waits on the UI with TestApp.await and checks what the
 * server recorded: the codes it issued, the requests it received and its outbox. Log-ins go by
 * e-mail, by phone, by an OTP link or by an SSO return link. Other tests cover logging out and the
 * refusals for an empty, malformed or unknown e-mail and for a wrong code.
 */
package io.id123.responderid;

import android.widget.TextView;

import com.dorbedex.dorbedex.DashboardNativeActivity;
import com.belvatro.CountrySelectionList;
import com.dorbedex.dorbedex.EmailVerifyCodeActivity;
import com.dorbedex.dorbedex.LoginEmailPhoneActivity;
import com.dorbedex.dorbedex.PhoneVerifyCodeActivity;
import com.dorbedex.dorbedex.WelcomeAddIdCard;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.fragments.LoginPhoneFragment;
import prefs.SharedPreferenceData;
import stub.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Logging in with an e-mail from the Welcome screen, and the errors the login screens check for. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * The account that setUp registers in the US region; most tests log in with it.
     */
    private static final String EMAIL = "ann@example.org";
    private StubServer server;

    @Before
    public void setUp() {
        // A fresh server for each test, so the codes, requests and outbox start empty every time.
        server = TestApp.startServer();
        server.addAccount("US", EMAIL, "Ann", "Lee");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void logInWithEmailOnAnotherRegion() {
        // This second account exists only in the EU region, so the log-in can succeed only if the
        // chosen region reaches the server.
        server.addAccount("EU", "eva@example.org", "Eva", "Berg");
        WelcomeAddIdCard welcome = TestApp.openLogin();
        welcome.findViewById(R.id.layout_region).performClick();
        TestApp.clickText(welcome.getWindow().getDecorView(), "Europe");
        // The code is read from the server rather than typed from a known value, because the
        // server issues it for each log-in.
        EmailVerifyCodeActivity verify = TestApp.logInWith(welcome, "eva@example.org");
        ((TextView) verify.findViewById(R.id.verificationInput)).setText(server.latestCode("eva@example.org"));
        DashboardNativeActivity dashboard = TestApp.dashboard(verify);
        // The chosen region must be kept as the default after log-in; "EU" here matches the region
        // the account was added to.
        assertEquals("EU", new SharedPreferenceData().getString(dashboard, "DEFAULT_REGION"));
    }

    /** From Welcome's "Add card" search to the phone page of the log-in screen it opens. */
    private static LoginEmailPhoneActivity openPhoneLogin(WelcomeAddIdCard welcome) {
        // The search field appears only after this click, so the test waits for it before typing.
        welcome.findViewById(R.id.button_add_id_card).performClick();
        TestApp.await("the search", () -> welcome.findViewById(R.id.organization_input) != null);
        ((TextView) welcome.findViewById(R.id.organization_input)).setText("Northfield");
        welcome.findViewById(R.id.search_button).performClick();
        TestApp.clickText(welcome.getWindow().getDecorView(), "Northfield University");
        LoginEmailPhoneActivity login = TestApp.next(welcome, LoginEmailPhoneActivity.class);
        ((androidx.viewpager.widget.ViewPager) login.findViewById(R.id.pager)).setCurrentItem(1);
        TestApp.idleFor(500);
        return login;
    }

    @Test
    public void logInWithPhoneOnTheDefaultCountry() {
        // No country is picked in this test. The code is looked up under "+15125550123" although
        // only "5125550123" is typed, so the test passes only if the default country adds the +1
        // prefix.
        server.addPhone("US", EMAIL, "+15125550123");
        LoginEmailPhoneActivity login = openPhoneLogin(TestApp.welcome());
        android.view.View phonePage = fragment(login, LoginPhoneFragment.class).getView();
        ((TextView) phonePage.findViewById(R.id.verificationInput)).setText("5125550123");
        phonePage.findViewById(R.id.login_phone_button).performClick();
        TestApp.next(login, PhoneVerifyCodeActivity.class);
        // A code on record for the full number shows the request reached the server with the
        // prefix added.
        assertTrue(server.latestCode("+15125550123") != null);
    }

    @Test
    public void logInWithPhone() {
        server.addPhone("US", EMAIL, "+15125550123");
        WelcomeAddIdCard welcome = TestApp.welcome();
        LoginEmailPhoneActivity login = openPhoneLogin(welcome);
        android.view.View phonePage = fragment(login, LoginPhoneFragment.class).getView();
        phonePage.findViewById(R.id.linear_select_country).performClick();
        CountrySelectionList countries = TestApp.next(login, CountrySelectionList.class);
        // Touches the letter U on the index before looking for the row, as a user would to reach
        // it.
        countries.onTouchingLetterChanged("U");
        TestApp.clickText(countries.getWindow().getDecorView(), "United States");
        // The country list must close before typing, since the number goes into the phone page of
        // the log-in screen behind it.
        TestApp.finished(countries);
        ((TextView) phonePage.findViewById(R.id.verificationInput)).setText("5125550123");
        phonePage.findViewById(R.id.login_phone_button).performClick();
        PhoneVerifyCodeActivity verify = TestApp.next(login, PhoneVerifyCodeActivity.class);
        ((TextView) verify.findViewById(R.id.verificationInput)).setText(server.latestCode("+15125550123"));
        // After a correct code, both the code screen and the log-in screen must close. The
        // dashboard then opens from the Welcome screen that started them.
        TestApp.await("the code screen to close", verify::isFinishing);
        TestApp.finished(verify);
        TestApp.await("the log-in screen to close", login::isFinishing);
        TestApp.finished(login);
        TestApp.dashboard(welcome);
    }

    /**
     * Returns the first fragment of the given type, so a second instance of the same type would be
     * ignored. If there is none, the test fails with an AssertionError that names the type.
     */
    private static <T extends androidx.fragment.app.Fragment> T fragment(androidx.fragment.app.FragmentActivity a, Class<T> type) {
        for (androidx.fragment.app.Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    @Test
    public void codeFromAnOtpLinkFillsTheCodeScreenAndSubmits() {
        EmailVerifyCodeActivity verify = TestApp.logInWith(TestApp.openLogin(), EMAIL);
        // The link carries the code the server issued for this log-in. It must resolve to the code
        // screen itself, as checked next.
        android.content.Intent link = TestApp.openLink("id123://otp123?action=restore&identifiertype=email&otp="
                + server.latestCode(EMAIL));
        assertEquals(EmailVerifyCodeActivity.class.getName(), link.getComponent().getClassName());
        // The link reaches the code screen that is already open as a new intent, so the test
        // checks that the same screen fills in the code.
        TestApp.newIntent(verify, link);
        assertEquals(server.latestCode(EMAIL), ((TextView) verify.findViewById(R.id.verificationInput)).getText().toString());
        TestApp.dashboard(verify);
    }

    @Test
    public void rejectedCodeFromAnOtpLinkIsNotSentAgainOnReturn() {
        EmailVerifyCodeActivity verify = TestApp.logInWith(TestApp.openLogin(), EMAIL);
        // The code 000000 in this link is rejected, as the awaited message shows.
        TestApp.newIntent(verify, TestApp.openLink("id123://otp123?action=restore&identifiertype=email&otp=000000"));
        TestApp.await("the wrong-code message", () -> TestApp.text(verify).contains("The verification code is incorrect."));
        // Counts the verify calls made so far, so that any call made after leaving and returning
        // to the screen would raise the count and fail the last assert.
        long sent = server.requests().stream().filter(r -> r.endsWith("/v02/verify")).count();
        TestApp.leaveAndReturn(verify);
        TestApp.quiet();
        assertEquals(sent, server.requests().stream().filter(r -> r.endsWith("/v02/verify")).count());
    }

    @Test
    public void ssoReturnLinkRegistersTheUser() {
        String email = "lee.park@harborhealth.example";
        WelcomeAddIdCard welcome = TestApp.openLogin();
        ((TextView) welcome.findViewById(R.id.verificationInput)).setText(email);
        welcome.findViewById(R.id.login_button).performClick();
        // An e-mail on this domain gets an organisation sign-in button instead of a code, so the
        // test waits for that button to show.
        TestApp.await("the organisation's sign-in button", () -> welcome.findViewById(R.id.login_button_for_sso).isShown());
        welcome.findViewById(R.id.login_button_for_sso).performClick();
        // The page the button opens carries a state parameter. The return link echoes it, which
        // lets the link match this sign-in.
        android.net.Uri page = org.robolectric.Shadows.shadowOf(welcome).getNextStartedActivity().getData();
        android.content.Intent landed = TestApp.openLink("id123://sso/sign-in?token=" + server.ssoToken("US",
                "harbor-health", email) + "&state=" + page.getQueryParameter("state"));
        assertEquals(DashboardNativeActivity.class.getName(), landed.getComponent().getClassName());
        // The stored flag and the account created on the server both show the SSO link signed the
        // user in, not just opened the dashboard.
        assertEquals("SUCCESS_DASHBOARD", new SharedPreferenceData().getString(welcome, "SUCCESS_DASHBOARD"));
        assertTrue(server.accountJson("US", email) != null);
    }

    @Test
    public void resendACode() {
        EmailVerifyCodeActivity verify = TestApp.logInWith(TestApp.openLogin(), EMAIL);
        // The first code is kept so the wait below ends only when the server has issued a
        // different one.
        String first = server.latestCode(EMAIL);
        verify.findViewById(R.id.not_receive_code).performClick();
        // The resend goes through a confirmation dialog; its positive button sends the new code.
        TestApp.clickDialog(android.content.DialogInterface.BUTTON_POSITIVE);
        TestApp.await("a new code", () -> !first.equals(server.latestCode(EMAIL)));
        TestApp.await("the sent message", () -> TestApp.text(verify).contains(verify.getString(R.string.we_have_sent_verification_code_to)));
        ((TextView) verify.findViewById(R.id.verificationInput)).setText(server.latestCode(EMAIL));
        TestApp.dashboard(verify);
    }

    @Test
    public void logOutFromTheSettings() {
        DashboardNativeActivity dashboard = TestApp.signIn(server, EMAIL);
        dashboard.findViewById(R.id.setting_button).performClick();
        TestApp.await("the settings", () -> dashboard.findViewById(R.id.table_logout) != null);
        dashboard.findViewById(R.id.table_logout).performClick();
        TestApp.clickDialog(android.content.DialogInterface.BUTTON_POSITIVE);
        WelcomeAddIdCard welcome = TestApp.next(dashboard, WelcomeAddIdCard.class);
        SharedPreferenceData prefs = new SharedPreferenceData();
        // Logging out must clear the stored flag and the local dashboard table, and remove this
        // device from the server account.
        assertEquals("", prefs.getString(welcome, "SUCCESS_DASHBOARD"));
        assertEquals(0, new app.db.DashboardDatabase(welcome).countRows("iDeeDashboardUserInfo"));
        assertTrue(server.accountJson("US", EMAIL).contains("\"devices\":[]"));
    }

    @Test
    public void emptyOrMalformedEmailIsRefused() {
        WelcomeAddIdCard welcome = TestApp.openLogin();
        welcome.findViewById(R.id.login_button).performClick();
        // With the field empty, the click must show the empty-e-mail message and not send a code.
        TestApp.await("the empty e-mail message", () -> TestApp.text(welcome).contains(welcome.getString(R.string.please_enter_email)));
        ((TextView) welcome.findViewById(R.id.verificationInput)).setText("ann@");
        welcome.findViewById(R.id.login_button).performClick();
        TestApp.await("the malformed e-mail message", () -> TestApp.text(welcome).contains(welcome.getString(R.string.please_enter_valid_email_id)));
        // The outbox stays empty because neither refused e-mail, "" nor "ann@", reaches the
        // server.
        assertEquals(0, server.outbox().size());
    }

    @Test
    public void unknownUserIsTold() {
        WelcomeAddIdCard welcome = TestApp.openLogin();
        ((TextView) welcome.findViewById(R.id.verificationInput)).setText("nobody@example.org");
        welcome.findViewById(R.id.login_button).performClick();
        TestApp.await("the no-account dialog", () -> TestApp.text(welcome).contains(welcome.getString(R.string.an_account_does_not_exist)));
        // No code is sent to an address that has no account.
        assertEquals(0, server.outbox().size());
    }

    @Test
    public void wrongCodeKeepsTheCodeScreen() {
        EmailVerifyCodeActivity verify = TestApp.logInWith(TestApp.openLogin(), EMAIL);
        ((TextView) verify.findViewById(R.id.verificationInput)).setText("000000");
        TestApp.await("the wrong-code message", () -> TestApp.text(verify).contains("The verification code is incorrect."));
        // Waiting three seconds more gives any delayed step time to close the screen, and the
        // assert checks that it did not.
        TestApp.idleFor(3000);
        assertFalse(verify.isFinishing());
    }
}
