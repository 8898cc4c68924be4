/*
 * Tests the phone number of the signed-in account on MyIdentityFragment, with the profile opened
 * from the dashboard before each test. The helpers open AddPhoneFragment, type a US number and
 * submit it. They then wait until the server has issued a code for the number with its +1 prefix
 * and enter that code on the verify screen. Each result is checked both on screen and in the
 * account JSON that phone() reads. The outbox count is used to check that a refused number sends
 * nothing and that an unlink sends its code.
 */
package io.id123.responderid;

import static io.id123.responderid.AccountSteps.click;
import static io.id123.responderid.AccountSteps.shows;
import static io.id123.responderid.AccountSteps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.ImageView;

import com.belvatro.CountrySelectionList;
import com.dorbedex.dorbedex.DashboardNativeActivity;
import com.dorbedex.dorbedex.PhoneVerifyCodeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.fragments.AddPhoneFragment;
import app.fragments.EditPhoneFragment;
import app.fragments.MyIdentityFragment;
import stub.StubServer;

/** The account's phone on MyIdentityFragment: add it with its SMS code, change it, unlink it; the errors on the way. */
@RunWith(RobolectricTestRunner.class)
public class PhoneTest {

    private StubServer server;
    private DashboardNativeActivity dashboard;

    @Before
    public void signIn() {
        server = TestApp.startServer();
        dashboard = AccountSteps.openProfile(server);
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Reads user.phone from the server's JSON for the account the profile was opened with; it is
     * "" when no phone is linked.
     */
    private String phone() {
        return com.google.gson.JsonParser.parseString(server.accountJson("US", "ana@example.com")).getAsJsonObject()
                .getAsJsonObject("user").get("phone").getAsString();
    }

    @Test
    public void addsAPhoneWithItsSmsCode() {
        addPhone("5550100200");
        assertEquals("5550100200", phone());
    }

    @Test
    public void changesThePhoneWithTheNewNumbersCode() {
        addPhone("5550100200");
        click(dashboard, R.id.table_layout_edit_phone);
        AccountSteps.await(dashboard, EditPhoneFragment.class);
        type(dashboard, R.id.edit_phone_input, "5550100300");
        // The change is submitted from the menu item, then confirmed in a dialog. The code is sent
        // to the new number, "+15550100300".
        shadowOf(dashboard).clickMenuItem(R.id.edit_phone_menu_item);
        AccountSteps.answer(DialogInterface.BUTTON_POSITIVE);
        AccountSteps.enterCode(dashboard, PhoneVerifyCodeActivity.class, waitForCode("+15550100300"));
        AccountSteps.await(dashboard, MyIdentityFragment.class);
        AccountSteps.settle("the new phone", () -> shows(dashboard, "5550100300"));
        assertEquals("5550100300", phone());
    }

    @Test
    public void unlinksTheSavedPhoneEvenAfterTheNumberWasEdited() {
        addPhone("5550100200");
        click(dashboard, R.id.table_layout_edit_phone);
        AccountSteps.await(dashboard, EditPhoneFragment.class);
        // The input now shows a new number, but the unlink must act on the saved one, 5550100200.
        type(dashboard, R.id.edit_phone_input, "5550100300");
        click(dashboard, R.id.delete_button);
        AccountSteps.answer(DialogInterface.BUTTON_POSITIVE);
        // Three messages are expected: the one already present after opening the profile, the SMS
        // from adding the phone and the unlink code.
        TestApp.await("the unlink code", () -> server.outbox().size() == 3);
        // The code is taken from the saved number "+15550100200", not the edited one, which is
        // what this test checks.
        AccountSteps.enterCode(dashboard, PhoneVerifyCodeActivity.class, server.latestCode("+15550100200"));
        AccountSteps.await(dashboard, MyIdentityFragment.class);
        AccountSteps.settle("no phone", () -> !shows(dashboard, "5550100200"));
        assertEquals("", phone());
    }

    @Test
    public void refusesAnEmptyOrMalformedNumber() {
        openAddPhone();
        click(dashboard, R.id.submit_button);
        AccountSteps.settle("the empty-number message", () -> shows(dashboard, dashboard.getString(R.string.please_enter_phone_number)));
        type(dashboard, R.id.verificationInput, "55501");
        click(dashboard, R.id.submit_button);
        AccountSteps.settle("the malformed-number message", () -> shows(dashboard, dashboard.getString(R.string.invalid_phone_number_msg)));
        // The count stays at the one message present after opening the profile, so neither "" nor
        // "55501" caused a code to be sent.
        assertEquals(1, server.outbox().size());
    }

    @Test
    public void theCountryListAndThePhoneScreenShowTheCountrysFlag() {
        openAddPhone();
        click(dashboard, R.id.layout_county_code);
        CountrySelectionList countries = TestApp.next(dashboard, CountrySelectionList.class);
        // The flag's view can exist before its image is set, so the wait checks both the view and
        // its drawable.
        TestApp.await("a flag in the list", () -> countries.findViewById(R.id.country_flag) != null
                && countries.<ImageView>findViewById(R.id.country_flag).getDrawable() != null);
        countries.onTouchingLetterChanged("G");
        TestApp.clickText(countries.getWindow().getDecorView(), "Germany");
        TestApp.finished(countries);
        assertNotNull(dashboard.<ImageView>findViewById(R.id.flag_image).getDrawable());
    }

    @Test
    public void aWrongSmsCodeLinksNoPhone() {
        openAddPhone();
        type(dashboard, R.id.verificationInput, "5550100200");
        click(dashboard, R.id.submit_button);
        PhoneVerifyCodeActivity verify = TestApp.next(dashboard, PhoneVerifyCodeActivity.class);
        String code = waitForCode("+15550100200");
        // Whichever code the server sent, a different one is typed. If the real code were
        // "000000", "111111" is typed instead.
        type(verify, R.id.verificationInput, code.equals("000000") ? "111111" : "000000");
        AccountSteps.settle("the wrong-code message", () -> shows(verify, "The verification code is incorrect."));
        // After the wrong code no phone is linked, so the account's phone stays "".
        assertEquals("", phone());
    }

    private void openAddPhone() {
        click(dashboard, R.id.table_layout_edit_phone);
        AccountSteps.await(dashboard, AddPhoneFragment.class);
    }

    /** Adds number (a US one) through AddPhoneFragment and its SMS code, back on the profile. */
    private void addPhone(String number) {
        openAddPhone();
        type(dashboard, R.id.verificationInput, number);
        click(dashboard, R.id.submit_button);
        // The code is looked up under "+1" plus the number, for example "+15550100200" for
        // "5550100200", because the number is entered as a US one.
        AccountSteps.enterCode(dashboard, PhoneVerifyCodeActivity.class, waitForCode("+1" + number));
        AccountSteps.await(dashboard, MyIdentityFragment.class);
        AccountSteps.settle("the phone", () -> shows(dashboard, number));
    }

    private String waitForCode(String to) {
        // The code arrives after the request completes, so the test waits for it before reading
        // it.
        TestApp.await("the code for " + to, () -> server.latestCode(to) != null);
        return server.latestCode(to);
    }
}
