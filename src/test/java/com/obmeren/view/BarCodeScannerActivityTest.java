/*
 * Robolectric tests open the dashboard's scanner and show it codes. openScanner signs in, with a
 * card when asked, and taps the dashboard's scanner button. Most tests have the StubServer build
 * an identity request, whose URL TestApp shows as a scanned code. They then check the identity
 * screen and the JSON that the server's callback received. received waits for that callback and
 * parses it, while shown and snackbarText read what the screens display. One test covers the help
 * page and the torch, using the toolbar menu and a shadow camera.
 */
package com.obmeren.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.dorbedex.dorbedex.DashboardNativeActivity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

import io.id123.responderid.R;
import io.id123.responderid.TestApp;
import stub.StubServer;

/** The QR scanner of the dashboard: identity requests of a verifier (the stand-in), its help page and its flash. */
@RunWith(RobolectricTestRunner.class)
public class BarCodeScannerActivityTest {

    private static final String EMAIL = "mia@example.com";

    private StubServer server;

    @Before
    public void setUp() {
        server = TestApp.startServer();
        // Camera use is allowed before any scanner opens.
        TestApp.allowCamera();
        // The account starts without cards; openScanner adds one when a test needs it.
        server.addAccount("US", EMAIL, "Mia", "Stone");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Signs in (with a card when withCard) and opens the scanner from the dashboard's scanner button. */
    private BarCodeScannerActivity openScanner(boolean withCard) {
        // 4711 is the barcode value that scans expect to be shared.
        if (withCard) server.addCard("US", EMAIL, "northfield-student-id", Map.of("barcode-id", "4711"));
        DashboardNativeActivity dashboard = TestApp.signIn(server, EMAIL);
        // Waits until the dashboard holds the card's id, so the scanner opens with a card known.
        if (withCard) TestApp.await("the card on the dashboard",
                () -> !android.text.TextUtils.isEmpty(ReflectionHelpers.getField(dashboard, "cardId")));
        dashboard.findViewById(R.id.button_scanner).performClick();
        return TestApp.next(dashboard, BarCodeScannerActivity.class);
    }

    private static JsonObject received(StubServer server, StubServer.IdentityRequest request) {
        // The wait needs exactly one callback; if two arrive before the check, it never succeeds.
        TestApp.await("the verifier's callback", () -> server.identityCallbacks(request).size() == 1);
        return JsonParser.parseString(server.identityCallbacks(request).get(0)).getAsJsonObject();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void scanSharesTheRequestedCardAndProfileFields() throws Exception {
        BarCodeScannerActivity scanner = openScanner(true);
        // A valid request for one profile field and one card field.
        StubServer.IdentityRequest request = server.identityRequest("profile.first_name", "card.barcode-id");
        TestApp.showQrCode(scanner, request.qrUrl);
        BarCodeScannerIdentityRequestActivity identity = TestApp.next(scanner, BarCodeScannerIdentityRequestActivity.class);
        // A request row lists the requested keys, joined by a comma.
        assertTrue(shown(identity.findViewById(R.id.recycler_request_details)).contains("first_name,barcode-id"));
        // A valid request shows no warning message.
        assertEquals(View.GONE, identity.findViewById(R.id.text_identity_request_message).getVisibility());
        identity.findViewById(R.id.button_send_data).performClick();
        JsonObject sent = received(server, request);
        // The server's check of the request signature on the callback.
        assertTrue(sent.get("signature-valid").getAsBoolean());
        assertEquals("Mia", sent.getAsJsonObject("shared").get("profile.first_name").getAsString());
        assertEquals("4711", sent.getAsJsonObject("shared").get("card.barcode-id").getAsString());
        TestApp.await("the identity screen to close", identity::isFinishing);
        TestApp.finished(identity);
        // Sending closes the scanner as well as the identity screen.
        assertTrue(scanner.isFinishing());
    }

    @Test
    public void aCallbackThatAnswersWithAPageStillClosesTheRequest() throws Exception {
        BarCodeScannerActivity scanner = openScanner(true);
        StubServer.IdentityRequest request = server.identityRequest("profile.first_name");
        // The request's callback answers with a page instead of a plain reply.
        server.answerWithPage(request);
        TestApp.showQrCode(scanner, request.qrUrl);
        BarCodeScannerIdentityRequestActivity identity = TestApp.next(scanner, BarCodeScannerIdentityRequestActivity.class);
        identity.findViewById(R.id.button_send_data).performClick();
        assertTrue(received(server, request).get("signature-valid").getAsBoolean());
        TestApp.await("the identity screen to close", identity::isFinishing);
    }

    @Test
    public void helpPageAndFlash() {
        // The device declares a flash, so the scanner can offer its flash item.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        BarCodeScannerActivity scanner = openScanner(true);
        Toolbar toolbar = scanner.findViewById(R.id.toolbar);
        // Agreeing opens the help page in the web view.
        scanner.findViewById(R.id.agree_button).performClick();
        WebView help = scanner.findViewById(R.id.web_view_tell_me_more);
        assertEquals(View.VISIBLE, help.getVisibility());
        assertEquals("https://scanner-host.example/app/identity-exchange-barcode-scanner/", shadowOf(help).getLastLoadedUrl());
        // The flash item is hidden while the help page shows.
        assertFalse(toolbar.getMenu().findItem(R.id.switch_flash).isVisible());
        // Back closes the help page first, not the scanner.
        scanner.onBackPressed();
        assertEquals(View.GONE, help.getVisibility());
        assertFalse(scanner.isFinishing());

        // The torch mode must be supported before the flash can be switched on.
        shadowOf(TestApp.cameraOf(scanner).getParameters()).setSupportedFlashModes("off", "torch");
        toolbar.getMenu().performIdentifierAction(R.id.switch_flash, 0);
        assertEquals(scanner.getString(R.string.flash_on), toolbar.getMenu().findItem(R.id.switch_flash).getTitle());
        // Gives the camera source time to apply the new flash mode.
        TestApp.idleFor(1000);
        // The camera held inside the scanner's camera source, read through reflection.
        Camera lit = ReflectionHelpers.getField(ReflectionHelpers.getField(scanner, "cameraSource"), "camera");
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, lit.getParameters().getFlashMode());
    }

    @Test
    public void requestWithABadSignatureGetsOnlyTheName() throws Exception {
        BarCodeScannerActivity scanner = openScanner(true);
        // A request with an invalid signature for the same two fields.
        StubServer.IdentityRequest request = server.forgedIdentityRequest("profile.first_name", "card.barcode-id");
        TestApp.showQrCode(scanner, request.qrUrl);
        BarCodeScannerIdentityRequestActivity identity = TestApp.next(scanner, BarCodeScannerIdentityRequestActivity.class);
        assertEquals(identity.getString(R.string.identity_request_not_verified), text(identity, R.id.text_identity_request_message));
        // Only the name is listed among the shared details.
        assertTrue(shown(identity.findViewById(R.id.recycler_shared_details)).contains("Mia"));
        identity.findViewById(R.id.button_send_data).performClick();
        JsonObject shared = received(server, request).getAsJsonObject("shared");
        assertEquals("Mia", shared.get("profile.first_name").getAsString());
        // The card field is left out of what is sent.
        assertFalse(shared.has("card.barcode-id"));
    }

    @Test
    public void codeWithoutARequestIsNoIdentityRequest() throws Exception {
        BarCodeScannerActivity scanner = openScanner(true);
        // A page on the server's origin that carries no identity request.
        TestApp.showQrCode(scanner, server.origin() + "/us.portal.example/learn-more");
        BarCodeScannerIdentityRequestActivity identity = TestApp.next(scanner, BarCodeScannerIdentityRequestActivity.class);
        assertEquals(identity.getString(R.string.not_an_identity_request), text(identity, R.id.text_identity_request_message));
        // No send button, since there is nothing to answer.
        assertEquals(View.GONE, identity.findViewById(R.id.button_send_data).getVisibility());
    }

    @Test
    public void requestForACardTheUserLacksIsRefused() throws Exception {
        // The account has no card, so a request for a card field is refused.
        BarCodeScannerActivity scanner = openScanner(false);
        StubServer.IdentityRequest request = server.identityRequest("profile.first_name", "card.barcode-id");
        TestApp.showQrCode(scanner, request.qrUrl);
        // The refusal sends no callback and shows the invalid-card snackbar.
        TestApp.await("the refusal", () -> server.identityCallbacks(request).isEmpty()
                && scanner.getString(R.string.invalid_card).equals(snackbarText(scanner)));
        // No identity screen is started.
        assertNull(shadowOf(scanner).getNextStartedActivity());
    }

    /** The text of a list's rows, one per line. */
    private static String shown(RecyclerView list) {
        // Only rows attached to the list are read, so rows scrolled out of view are missed.
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            RecyclerView.ViewHolder row = list.getChildViewHolder(list.getChildAt(i));
            text.append(((TextView) row.itemView.findViewById(R.id.text_key_of_request_details)).getText()).append(' ')
                    .append(((TextView) row.itemView.findViewById(R.id.text_value_of_request_details)).getText()).append('\n');
        }
        return text.toString();
    }

    private static String snackbarText(Activity activity) {
        TextView text = activity.findViewById(R.id.snackbar_text);
        // Null when no snackbar is on screen.
        return text == null ? null : text.getText().toString();
    }
}
