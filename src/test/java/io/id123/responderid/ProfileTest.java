/*
 * Tests profile editing on MyIdentityFragment, with the profile opened from a signed-in dashboard
 * before each test. The tests edit the name, save with no gender chosen, draw and remove a
 * signature, and change the photo from a library pick through the cropper. Where a change is
 * saved, the test waits for the server's account JSON or its request log to show it, then checks
 * the screen.
 */
package io.id123.responderid;

import static io.id123.responderid.AccountSteps.click;
import static io.id123.responderid.AccountSteps.shows;
import static io.id123.responderid.AccountSteps.type;

import com.dorbedex.dorbedex.DashboardNativeActivity;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;

import com.dorbedex.dorbedex.CropperActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.fragments.DigitalSignatureFragment;
import app.fragments.MyIdentityFragment;
import stub.StubServer;

/** The profile on MyIdentityFragment, opened from the dashboard's header photo: name, photo, signature. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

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

    @Test
    public void editsTheName() {
        // The profile must show the server's name before editing, so the edit starts from "Ana
        // Lee".
        AccountSteps.settle("the profile", () -> shows(dashboard, "Ana Lee"));
        click(dashboard, R.id.full_name_table_layout);
        click(dashboard, R.id.first_name_text);
        type(dashboard, R.id.first_name_text, "Anna");
        click(dashboard, R.id.update_button);
        // The edit is saved only when the server's account holds the new full name "Anna Lee".
        TestApp.await("the saved name", () -> server.accountJson("US", "ana@example.com").contains("\"full-name\":\"Anna Lee\""));
        AccountSteps.settle("the name on screen", () -> shows(dashboard, "Anna Lee"));
    }

    @Test
    public void savingWithoutAGenderLeavesItUnset() {
        AccountSteps.settle("the profile", () -> shows(dashboard, "Ana Lee"));
        // Only requests sent after this point are searched, so an earlier update-profile request
        // cannot satisfy the wait.
        int sent = server.requests().size();
        click(dashboard, R.id.full_name_table_layout);
        click(dashboard, R.id.update_button);
        TestApp.await("the saved profile", () -> server.requests().subList(sent, server.requests().size()).toString().contains("update-profile"));
        TestApp.idleFor(300);
        String account = server.accountJson("US", "ana@example.com");
        // Saving without choosing a gender must store an empty gender string. The account JSON is
        // the failure message, so a failing run shows what was stored.
        assertTrue(account, account.contains("\"gender\":\"\""));
    }

    @Test
    public void drawsAndRemovesTheSignature() {
        click(dashboard, R.id.linear_add_signature);
        AccountSteps.await(dashboard, DigitalSignatureFragment.class);
        View canvas = AccountSteps.view(dashboard, R.id.signature_canvas);
        long t = android.os.SystemClock.uptimeMillis();
        // A down, move and up sequence draws one stroke from (10,10) through (60,40) to (90,30),
        // so there is a signature to save.
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 90, 30, 0));
        click(dashboard, R.id.save_button);
        AccountSteps.answer(DialogInterface.BUTTON_POSITIVE);
        AccountSteps.await(dashboard, MyIdentityFragment.class);
        AccountSteps.settle("the signature", () -> AccountSteps.view(dashboard, R.id.layout_signature_image).getVisibility() == View.VISIBLE);
        click(dashboard, R.id.remove_signature_button);
        // Removing the signature shows the add button again and hides the image, without a
        // confirmation step.
        assertEquals(View.VISIBLE, AccountSteps.view(dashboard, R.id.linear_add_signature).getVisibility());
        assertEquals(View.GONE, AccountSteps.view(dashboard, R.id.layout_signature_image).getVisibility());
    }

    @Test
    public void changesThePhotoFromTheLibrary() throws Exception {
        // The permission is granted first, so the library option goes straight to the picker.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        click(dashboard, R.id.profile_image);
        AccountSteps.choose(dashboard.getString(R.string.choose_from_library));
        // The picker is an outside app, so the test answers its intent itself with a 300 by 200
        // PNG written to the cache.
        Intent pick = AccountSteps.startedOutside(dashboard, Intent.ACTION_GET_CONTENT);
        File picked = new File(dashboard.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(dashboard).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        CropperActivity cropper = TestApp.next(dashboard, CropperActivity.class);
        click(cropper, R.id.crop_done_button);
        // The photo preview appears only after the cropper has finished.
        TestApp.finished(cropper);
        AccountSteps.settle("the photo preview", () -> AccountSteps.view(dashboard, R.id.layout_update).getVisibility() == View.VISIBLE);
        click(dashboard, R.id.text_accept);
        // The upload counts as done once the server's account holds a photo.
        TestApp.await("the uploaded photo", () -> server.accountJson("US", "ana@example.com").contains("\"photo\""));
    }
}
