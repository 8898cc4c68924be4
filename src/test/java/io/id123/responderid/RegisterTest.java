/*
 * Drives the app's registration screens under Robolectric, from Welcome or its login form through
 * the code screen to the dashboard, against a StubServer that setUp starts and tearDown stops for
 * each test. Each hop goes through TestApp.next, which waits for the started intent and stops the
 * screen it came from. The e-mailed code is read back with server.latestCode. The server's stored
 * account JSON is what the registration tests assert on.
 */
package io.id123.responderid;

import android.content.DialogInterface;
import android.widget.TextView;

import com.dorbedex.dorbedex.CropperActivity;
import com.dorbedex.dorbedex.DashboardNativeActivity;
import com.dorbedex.dorbedex.EmailVerifyCodeActivity;
import com.dorbedex.dorbedex.RegistrationActivity;
import com.dorbedex.dorbedex.WelcomeAddIdCard;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Registering a new account from the Welcome screen. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    /**
     * The same address fills the form and looks up both the code and the stored account, so all
     * three must agree.
     */
    private static final String EMAIL = "new@example.org";
    private StubServer server;

    @Before
    public void setUp() {
        server = TestApp.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void registerWithEmail() {
        WelcomeAddIdCard welcome = TestApp.welcome();
        // welcome() returns only once the regions are stored, so the register click never runs
        // before they exist.
        welcome.findViewById(R.id.button_register).performClick();
        RegistrationActivity registration = TestApp.next(welcome, RegistrationActivity.class);
        ((TextView) registration.findViewById(R.id.email_verify_text)).setText(EMAIL);
        registration.findViewById(R.id.next_button).performClick();
        EmailVerifyCodeActivity verify = TestApp.next(registration, EmailVerifyCodeActivity.class);
        ((TextView) verify.findViewById(R.id.verificationInput)).setText(server.latestCode(EMAIL));
        // clickDialog waits for an AlertDialog to show before it presses its positive button; the
        // dashboard is awaited only after that.
        TestApp.clickDialog(DialogInterface.BUTTON_POSITIVE);
        // Returns once the app's bus has posted SyncSuccessEvent, so the account lookup below runs
        // after the sync.
        DashboardNativeActivity dashboard = TestApp.dashboard(verify);
        // The account is looked up under region "US".
        assertNotNull(server.accountJson("US", EMAIL));
    }

    @Test
    public void termsLinkShowsTheTerms() {
        WelcomeAddIdCard welcome = TestApp.welcome();
        welcome.findViewById(R.id.button_register).performClick();
        RegistrationActivity registration = TestApp.next(welcome, RegistrationActivity.class);
        registration.findViewById(R.id.terms_of_use).performClick();
        // Polls the fragment container on each looper pass for about a minute before failing.
        TestApp.await("the terms page", () -> registration.getSupportFragmentManager()
                .findFragmentById(R.id.FragmentContainer) instanceof app.fragments.InfoWebViewFragment);
        // Lets 300 ms of delayed main-looper messages run before the header text is read.
        TestApp.idleFor(300);
        assertEquals(registration.getString(R.string.terms),
                ((TextView) registration.findViewById(R.id.header_text)).getText().toString());
    }

    @Test
    public void registerWithProfileAndPhoto() throws Exception {
        WelcomeAddIdCard welcome = TestApp.openLogin();
        ((TextView) welcome.findViewById(R.id.verificationInput)).setText(EMAIL);
        welcome.findViewById(R.id.register_button).performClick();
        RegistrationActivity registration = TestApp.next(welcome, RegistrationActivity.class);
        ((TextView) registration.findViewById(R.id.first_name_text)).setText("Nora");
        ((TextView) registration.findViewById(R.id.last_name_text)).setText("Vance");
        // Granted before the profile image is clicked, so the app finds both storage permissions
        // already allowed.
        org.robolectric.Shadows.shadowOf(registration.getApplication())
                .grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        registration.findViewById(R.id.profile_image).performClick();
        TestApp.clickDialogRow(registration.getString(R.string.choose_from_library));
        // A 40×30 PNG in the cache directory is what the library picker hands back.
        java.io.File picked = new java.io.File(registration.getCacheDir(), "picked.png");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(picked)) {
            android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        // Answers the pending startActivityForResult with RESULT_OK and the file's Uri.
        TestApp.reply(registration, new android.content.Intent().setData(android.net.Uri.fromFile(picked)));
        CropperActivity cropper = TestApp.next(registration, CropperActivity.class);
        cropper.findViewById(R.id.crop_done_button).performClick();
        // Destroys the cropper and delivers its result to the registration screen, which resumes.
        TestApp.finished(cropper);
        registration.findViewById(R.id.text_accept).performClick();
        registration.findViewById(R.id.next_button).performClick();
        EmailVerifyCodeActivity verify = TestApp.next(registration, EmailVerifyCodeActivity.class);
        ((TextView) verify.findViewById(R.id.verificationInput)).setText(server.latestCode(EMAIL));
        TestApp.dashboard(verify);
        String account = server.accountJson("US", EMAIL);
        // The JSON is the failure message; "/media/" in it shows the cropped photo reached the
        // account.
        assertTrue(account, account.contains("\"first-name\":\"Nora\"") && account.contains("/media/"));
    }
}
