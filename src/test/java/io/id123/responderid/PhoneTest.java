package io.id123.responderid;

import static io.id123.responderid.AccountSteps.click;
import static io.id123.responderid.AccountSteps.shows;
import static io.id123.responderid.AccountSteps.type;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;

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

/** The account's phone on MyIdentityFragment: add it with its SMS code, change it, unlink it. */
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
        shadowOf(dashboard).clickMenuItem(R.id.edit_phone_menu_item);
        AccountSteps.answer(DialogInterface.BUTTON_POSITIVE);
        AccountSteps.enterCode(dashboard, PhoneVerifyCodeActivity.class, waitForCode("+15550100300"));
        AccountSteps.await(dashboard, MyIdentityFragment.class);
        AccountSteps.settle("the new phone", () -> shows(dashboard, "5550100300"));
        assertEquals("5550100300", phone());
    }

    @Test
    public void unlinksThePhone() {
        addPhone("5550100200");
        click(dashboard, R.id.table_layout_edit_phone);
        AccountSteps.await(dashboard, EditPhoneFragment.class);
        click(dashboard, R.id.delete_button);
        AccountSteps.answer(DialogInterface.BUTTON_POSITIVE);
        TestApp.await("the unlink code", () -> server.outbox().size() == 3);
        AccountSteps.enterCode(dashboard, PhoneVerifyCodeActivity.class, server.latestCode("+15550100200"));
        AccountSteps.await(dashboard, MyIdentityFragment.class);
        AccountSteps.settle("no phone", () -> !shows(dashboard, "5550100200"));
        assertEquals("", phone());
    }

    /** Adds number (a US one) through AddPhoneFragment and its SMS code, back on the profile. */
    private void addPhone(String number) {
        click(dashboard, R.id.table_layout_edit_phone);
        AccountSteps.await(dashboard, AddPhoneFragment.class);
        type(dashboard, R.id.verificationInput, number);
        click(dashboard, R.id.submit_button);
        AccountSteps.enterCode(dashboard, PhoneVerifyCodeActivity.class, waitForCode("+1" + number));
        AccountSteps.await(dashboard, MyIdentityFragment.class);
        AccountSteps.settle("the phone", () -> shows(dashboard, number));
    }

    private String waitForCode(String to) {
        TestApp.await("the code for " + to, () -> server.latestCode(to) != null);
        return server.latestCode(to);
    }
}
