/*
 * Tests for deep links: each one builds a BROWSABLE VIEW intent, asserts that the manifest
 * resolves it to LinkDispatcherActivity, runs that activity and polls for the first activity it
 * starts. Links that need an account call signIn before open; the rest run signed out. Assertions
 * check the landing class and the data or extras the dispatcher passed on. Every test starts a
 * fresh stub server with one account and stops it afterwards.
 */
package com.zalraro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.dorbedex.dorbedex.DashboardNativeActivity;
import com.dorbedex.dorbedex.EmailVerifyCodeActivity;
import com.dorbedex.dorbedex.PhoneVerifyCodeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

import app.db.DashboardDatabase;
import io.id123.responderid.TestApp;
import organizations.Organization;
import prefs.SharedPreferenceData;
import stub.StubServer;

/** Each deep link, opened as the system opens it (a VIEW intent resolved through the manifest), lands on its screen. */
@RunWith(RobolectricTestRunner.class)
public class LinkDispatcherActivityTest {

    private StubServer server;

    @Before
    public void setUp() {
        server = TestApp.startServer();
        server.addAccount("US", EMAIL, "Ann", "Lee");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The account signIn uses; tests that need a signed-in user call signIn before open.
     */
    private static final String EMAIL = "ann@example.com";

    /** Signs the account of EMAIL in through the app (an e-mail login ending on the dashboard). */
    private void signIn() {
        TestApp.signIn(server, EMAIL);
    }

    /** Opens link as the browser would and returns the screen it leads to (null when it leads nowhere). */
    private Intent open(String link) {
        return open(link, false);
    }

    /** As open(link); with leaveAndReturn the user leaves the screen and comes back at once. */
    private Intent open(String link, boolean leaveAndReturn) {
        // Resolving through the package manager first asserts that the manifest's intent filter
        // routes the link here. setClassName then pins that component.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0);
        assertEquals(LinkDispatcherActivity.class.getName(), info.activityInfo.name);
        view.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        ActivityController<LinkDispatcherActivity> dispatcher = Robolectric.buildActivity(LinkDispatcherActivity.class, view);
        // leaveAndReturn pauses and resumes the screen straight after start, to check that a reply
        // arriving late still leads somewhere.
        if (leaveAndReturn) {
            // before the server's reply to what the screen asked at its start has come back
            dispatcher.create().start().postCreate(null).resume().pause().resume().visible();
        } else {
            dispatcher.setup();
        }
        DashboardDatabase database = new DashboardDatabase(dispatcher.get());
        // Waits until the iDeeRegion table has rows, since the dispatcher loads regions when it
        // starts.
        TestApp.await("the regions", () -> database.countRows("iDeeRegion") > 0);
        Intent next = null;
        // Polls up to 250 rounds. Each round idles the looper for 50 ms and sleeps 20 ms of real
        // time so that server replies on other threads arrive. next stays null if nothing starts,
        // as for an unknown host.
        for (int i = 0; i < 250 && next == null; i++) {
            TestApp.idleFor(50);
            sleep();
            next = shadowOf(dispatcher.get()).getNextStartedActivity();
        }
        // Tears the dispatcher down before returning, so the next open in the same test starts
        // from a new activity.
        dispatcher.pause().stop().destroy();
        return next;
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of swallowing it.
            Thread.currentThread().interrupt();
        }
    }

    private static void assertLands(Class<?> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void codeLinksOpenTheVerifyScreens() {
        // Register and restore links work signed out; the e-mail one carries the otp through in
        // its data.
        Intent email = open("id123://otp123?action=register&identifiertype=email&otp=123456");
        assertLands(EmailVerifyCodeActivity.class, email);
        assertEquals("123456", email.getData().getQueryParameter("otp"));
        assertLands(PhoneVerifyCodeActivity.class, open("id123://otp123?action=restore&identifiertype=phone&otp=654321"));
        // The add, unlink and update actions below need a signed-in account.
        signIn();
        assertLands(PhoneVerifyCodeActivity.class, open("id123://otp123?action=add-credential&identifiertype=phone&otp=1"));
        assertLands(PhoneVerifyCodeActivity.class, open("id123://otp123?action=unlink-credential&identifiertype=phone&otp=2"));
        assertLands(EmailVerifyCodeActivity.class, open("id123://otp123?action=unlink-device&identifiertype=email&otp=3"));
        assertLands(EmailVerifyCodeActivity.class, open("id123://otp123?action=unlink-card&identifiertype=email&otp=4"));
        assertLands(DashboardNativeActivity.class, open("id123://otp123?action=update-credential&identifiertype=email&otp=5"
                + "&new-email=ann.new@example.com"));
        // The update-credential link stores its otp, 5 here, under NEW_EMAIL_ID_OTP instead of
        // opening a verify screen.
        assertEquals("5", new SharedPreferenceData().getString(RuntimeEnvironment.getApplication(), "NEW_EMAIL_ID_OTP"));
    }

    @Test
    public void profileLinkOpensTheDashboard() {
        signIn();
        assertLands(DashboardNativeActivity.class, open("id123://profile123"));
    }

    @Test
    public void cardLinksOpenTheCard() {
        String cardId = server.addCard("US", EMAIL, "northfield-student-id", null);
        signIn();
        // A ctid link is resolved to the account's card of that template; the CARD_MODEL extra
        // carries that card's id.
        Intent byTemplate = open("id123://card123?ctid=northfield-student-id");
        assertLands(DashboardNativeActivity.class, byTemplate);
        assertEquals(cardId, byTemplate.<model.Card>getParcelableExtra("CARD_MODEL").getId());
        // A cid link passes the id through in its data.
        Intent byId = open("id123://card123?cid=" + cardId);
        assertLands(DashboardNativeActivity.class, byId);
        assertEquals(cardId, byId.getData().getQueryParameter("cid"));
    }

    @Test
    public void searchLinksOpenTheSearchAndTheCardForm() {
        // Signed out with an empty token: primary-1=Zoe becomes the value of the first field of
        // the organisation's first card.
        Intent card = open("id123://search123/institution/create-card?token=&iid=northfield-university"
                + "&ctid=northfield-student-id&primary-1=Zoe&primary-2=Ray");
        assertLands(DashboardNativeActivity.class, card);
        assertEquals("Northfield Student ID", card.getStringExtra("CARD_NAME"));
        Organization org = card.getParcelableExtra("ORGANIZATION_MODEL");
        assertEquals("Zoe", org.getCards().get(0).getFields().get(0).getValue());
        Intent search = open("id123://search123/institutes?type=1&search-name=North&zip=30033&radius=30");
        assertLands(DashboardNativeActivity.class, search);
        // The search query is passed on as a map in HASH_MAP_KEY. As asserted, search-name maps to
        // ORGANISATION_NAME, and type=1 gives an INSTITUTE_NAME of university.
        Map<?, ?> params = (Map<?, ?>) search.getSerializableExtra("HASH_MAP_KEY");
        assertEquals("North", params.get("ORGANISATION_NAME"));
        assertEquals("university", params.get("INSTITUTE_NAME"));
    }

    @Test
    public void invitationEmailLinkOpensTheInstitution() {
        // The invitation is for another address and nobody is signed in; the server's link leads
        // to a search123 dashboard entry for the institution.
        String invitation = server.addInvitation("US", "zoe@example.com", "northfield-student-id");
        Intent landed = open(server.invitationLink(invitation));
        assertLands(DashboardNativeActivity.class, landed);
        assertEquals("search123", landed.getData().getHost());
        Map<?, ?> institution = (Map<?, ?>) landed.getSerializableExtra("HASH_MAP_KEY");
        assertEquals("Northfield University", institution.get("ORGANISATION_NAME"));
    }

    @Test
    public void ssoLinksSignInAndOpenTheDashboard() {
        // The state the app stored when it opened the organisation's sign-in page in the browser
        SharedPreferenceData prefs = new SharedPreferenceData();
        // The state in the links below must match this stored value.
        prefs.putString(RuntimeEnvironment.getApplication(), "STATE_VALUE", "5eed");
        String token = server.ssoToken("US", "harbor-health", "lee.park@harborhealth.example");
        // The SSO sign-in link stores the token's e-mail under EMAIL_ID and marks
        // SUCCESS_DASHBOARD.
        assertLands(DashboardNativeActivity.class, open("id123://sso/sign-in?token=" + token + "&state=5eed"));
        assertEquals("lee.park@harborhealth.example", prefs.getString(RuntimeEnvironment.getApplication(), "EMAIL_ID"));
        assertEquals("SUCCESS_DASHBOARD", prefs.getString(RuntimeEnvironment.getApplication(), "SUCCESS_DASHBOARD"));
        Intent create = open("id123://sso/create-card?token=" + token + "&state=5eed");
        assertLands(DashboardNativeActivity.class, create);
        // The create-card link keeps its path in the data passed on.
        assertEquals("/create-card", create.getData().getPath());
        assertLands(DashboardNativeActivity.class, open("id123://sso/card/activate?token=" + token + "&state=5eed"));
    }

    @Test
    public void linkWithAnUnknownHostOpensNothing() {
        // This link still resolves to the dispatcher (open asserts that), but nothing is started,
        // so open returns null.
        assertNull(open("id123://nowhere123/card?cid=1"));
    }

    @Test
    public void aLinkStillLandsWhenTheUserLeavesAndReturnsWhileTheAppRegisters() {
        assertLands(EmailVerifyCodeActivity.class, open("id123://otp123?action=register&identifiertype=email&otp=123456", true));
    }
}
