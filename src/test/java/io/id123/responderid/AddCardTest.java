/*
 * Robolectric tests of adding a card from the dashboard, run against a fresh StubServer and a
 * signed-in account for each test. They cover the organisation search (by name, by zip, by the
 * device's position and through the filter), how the form's field adapter binds reused rows, and
 * whole flows through the form, photo, security question, card chooser, signature and
 * confirmation. The private steps at the end drive the screen that current() finds in the fragment
 * container and wait on it with TestApp.await. Several helpers walk the view tree depth-first to
 * find rows, text and views by class.
 */
package io.id123.responderid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dorbedex.dorbedex.DashboardNativeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.dorbedex.dorbedex.CropperActivity;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;

import app.common.AppUtils;
import android.location.Location;
import android.location.LocationManager;


import app.fragments.AddRequestFragment;
import app.fragments.CardCreateFragment;
import app.fragments.CardTemplateListFragment;
import app.fragments.CreateCardAddSignatureFragment;
import app.fragments.DigitalSignatureFragment;
import app.fragments.CardCreationFragment;
import app.fragments.CardDetailFillFormFragment;
import app.fragments.ContactInfoFragment;
import app.fragments.LearnMoreFragment;
import com.dorbedex.dorbedex.DataPrivacyActivity;
import app.fragments.CreateCardSecurityQuestionsFragment;
import app.fragments.FilterFragment;
import app.fragments.CardInvitationFragment;
import app.fragments.InviteOnlyCardFragment;
import app.fragments.CreateCardConfirmInfoFragment;
import fragments.PhotoUploadFragment;
import app.fragments.OrganisationResultFragment;
import app.fragments.OrganisationSearchFragment;
import organizations.Organization;
import stub.StubServer;

/** Adding a card from the dashboard's add button: the organisation search and the server's issue-card steps. */
@RunWith(RobolectricTestRunner.class)
public class AddCardTest {

    /**
     * The only account the tests sign in; every server call that adds a card or reads the account
     * passes it with the "US" region.
     */
    private static final String EMAIL = "dana.reyes@example.com";
    private StubServer server;
    private DashboardNativeActivity dashboard;

    /**
     * Runs before each test, so no test sees another's server, accounts or cards.
     */
    @Before
    public void signIn() {
        server = TestApp.startServer();
        server.addAccount("US", EMAIL, "Dana", "Reyes");
        dashboard = TestApp.signIn(server, EMAIL);
    }

    /**
     * Runs after each test, passed or failed; clearing both cache slots here keeps a position
     * found by the near-me test from narrowing a later test's search.
     */
    @After
    public void stop() {
        server.stop();
        // The app keeps the last position in a static array for every later search.
        AppUtils.DOUBLE_CACHE[0] = null;
        AppUtils.DOUBLE_CACHE[1] = null;
    }

    /** The add-card form's field adapter over the given fields, as the server sends them. */
    private androidx.recyclerview.widget.RecyclerView.Adapter<?> formAdapter(String fieldsJson) {
        // The anonymous TypeToken subclass keeps the element type ArrayList<CardField>, so Gson
        // builds CardField objects rather than generic maps.
        java.util.ArrayList<model.CardField> fields = new com.google.gson.Gson().fromJson(fieldsJson,
                new com.google.gson.reflect.TypeToken<java.util.ArrayList<model.CardField>>() {}.getType());
        // No RecyclerView is attached to this adapter, so the tests create and bind its view
        // holders by hand.
        return new adapters.FormFieldAdapter(dashboard, true, fields, false, false, "en");
    }

    /** One row view bound to the first of two fields, then reused for the second, as a scrolled list reuses it. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private androidx.recyclerview.widget.RecyclerView.ViewHolder rowReusedForTheSecondField(String fieldsJson) {
        // A raw type, so bindViewHolder takes the holder without a generic capture that
        // createViewHolder's wildcard result could not satisfy.
        androidx.recyclerview.widget.RecyclerView.Adapter adapter = formAdapter(fieldsJson);
        // One holder of view type 0, bound to position 0 and then to 1; whatever the first bind
        // leaves on the views is still there for the second, just as when a scrolled list recycles
        // a row.
        androidx.recyclerview.widget.RecyclerView.ViewHolder row = adapter.createViewHolder(new android.widget.FrameLayout(dashboard), 0);
        adapter.bindViewHolder(row, 0);
        adapter.bindViewHolder(row, 1);
        return row;
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void aFieldRowReusedAfterAHiddenLogoRowShowsAgain() {
        // The first field's key is logo; the test expects binding it to hide card_detail_linear
        // (GONE) and binding the next, ordinary field to the same holder to show it again.
        androidx.recyclerview.widget.RecyclerView.Adapter adapter = formAdapter("[{\"field-key\":\"logo\",\"field-type\":\"text\"},"
                + "{\"field-key\":\"first_name\",\"field-type\":\"text\",\"label\":\"First name\",\"static\":true,\"field-value\":\"Dana\"}]");
        androidx.recyclerview.widget.RecyclerView.ViewHolder row = adapter.createViewHolder(new android.widget.FrameLayout(dashboard), 0);
        adapter.bindViewHolder(row, 0);
        assertEquals(View.GONE, row.itemView.findViewById(R.id.card_detail_linear).getVisibility());
        adapter.bindViewHolder(row, 1);
        assertEquals(View.VISIBLE, row.itemView.findViewById(R.id.card_detail_linear).getVisibility());
    }

    @Test
    public void aFieldWithoutATypeIsBoundAsAPlainInput() {
        // A date field first, then a field with no field-type; after the reuse the plain input
        // must be visible and the date layout gone.
        androidx.recyclerview.widget.RecyclerView.ViewHolder row = rowReusedForTheSecondField("[{\"field-key\":\"expiry\",\"field-type\":\"date\",\"label\":\"Expiry\"},"
                + "{\"field-key\":\"nickname\",\"label\":\"Nickname\",\"editable\":true}]");
        assertEquals(View.VISIBLE, row.itemView.findViewById(R.id.edit_text_input).getVisibility());
        assertEquals(View.GONE, row.itemView.findViewById(R.id.layout_date_fields).getVisibility());
    }

    @Test
    public void aFieldRowReusedForAnotherFieldKeepsNeitherItsTextNorItsLimit() {
        // The first field caps input at 3 characters and holds "123"; after rebinding for the
        // note, the input must start empty and keep all 14 characters of "a longer note!", which a
        // leftover 3-character limit would cut off.
        androidx.recyclerview.widget.RecyclerView.ViewHolder row = rowReusedForTheSecondField("[{\"field-key\":\"pin\",\"field-type\":\"text\",\"label\":\"PIN\",\"static\":true,\"editable\":true,\"max-length\":3,\"field-value\":\"123\"},"
                + "{\"field-key\":\"note\",\"field-type\":\"text\",\"label\":\"Note\",\"static\":true,\"editable\":true,\"hint\":\"A note\"}]");
        EditText input = row.itemView.findViewById(R.id.edit_text_input);
        assertEquals("", input.getText().toString());
        input.setText("a longer note");
        input.append("!");
        assertEquals("a longer note!", input.getText().toString());
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void aValidationErrorIsShownPastAnInputWithoutATag() {
        // The first field has no field-key; the error for pin must still reach the second row's
        // error text.
        adapters.FormFieldAdapter adapter = (adapters.FormFieldAdapter) formAdapter("[{\"field-type\":\"text\",\"label\":\"Note\"},"
                + "{\"field-key\":\"pin\",\"field-type\":\"text\",\"label\":\"PIN\",\"static\":true}]");
        // The same adapter as a raw type, for createViewHolder and bindViewHolder, while the typed
        // reference keeps access to showValidationErrors.
        androidx.recyclerview.widget.RecyclerView.Adapter rows = adapter;
        // Two separate holders, one per field, so both rows stay bound when the errors are shown.
        androidx.recyclerview.widget.RecyclerView.ViewHolder untagged = rows.createViewHolder(new android.widget.FrameLayout(dashboard), 0);
        androidx.recyclerview.widget.RecyclerView.ViewHolder pin = rows.createViewHolder(new android.widget.FrameLayout(dashboard), 0);
        rows.bindViewHolder(untagged, 0);
        rows.bindViewHolder(pin, 1);
        // The error JSON is parsed into a CardResponse just as a server reply is, and its error
        // list is handed to the adapter.
        adapter.showValidationErrors(new com.google.gson.Gson().fromJson("{\"error-info\":[{\"field-key\":\"pin\",\"error-message\":\"Wrong PIN\"}]}",
                app.card.model.CardResponse.class).getErrorInfo());
        assertEquals("Wrong PIN", pin.itemView.<TextView>findViewById(R.id.tv_error_text).getText().toString());
    }

    @Test
    public void searchByNameListsTheOrganisation() {
        OrganisationResultFragment results = search("Northfield", null);
        // The tests take the list adapter's count as one more than the organisations listed, so 1
        // here means exactly one organisation matched.
        assertEquals(1, results.getView().<ListView>findViewById(R.id.organisation_list_view).getAdapter().getCount() - 1);
        Organization org = (Organization) results.getView().<ListView>findViewById(R.id.organisation_list_view).getItemAtPosition(0);
        assertEquals("Northfield University", org.getName());
    }

    @Test
    public void searchByZipListsOnlyTheOrganisationsNearIt() {
        // Name "a" with zip 94103: of the organisations the name matches, only Harbor Health must
        // remain.
        ListView list = search("a", "94103").getView().findViewById(R.id.organisation_list_view);
        assertEquals(1, list.getAdapter().getCount() - 1);
        assertEquals("Harbor Health", ((Organization) list.getItemAtPosition(0)).getName());
    }

    @Test
    public void searchNearMeTakesTheDevicesLocation() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Both location permissions are granted, only the GPS provider is enabled, and it is given
        // a last-known fix stamped with the current time.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = dashboard.getSystemService(LocationManager.class);
        shadowOf(locationManager).setLocationEnabled(true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(37.7750);
        here.setLongitude(-122.4180);
        here.setTime(System.currentTimeMillis());
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        dashboard.findViewById(R.id.linear_add_card).performClick();
        TestApp.await("the search screen", () -> current() instanceof OrganisationSearchFragment && current().getView() != null);
        // The zip button asks for the device's position in place of a typed zip.
        current().getView().findViewById(R.id.zipcode_button).performClick();
        // Robolectric's geocoder knows no address: the zip field tells so for a moment, the position stays.
        TestApp.await("the geocoder's answer", () -> current().getView().<EditText>findViewById(R.id.zip_code_input).length() > 0);
        // Lets three seconds of clock pass so the zip field's brief message clears before the name
        // is typed.
        TestApp.idleFor(3000);
        current().getView().<EditText>findViewById(R.id.organization_input).setText("a");
        current().getView().findViewById(R.id.search_button).performClick();
        // The same wait as in search, repeated here because this test opens the search without
        // that helper.
        TestApp.await("the results", () -> current() instanceof OrganisationResultFragment && current().getView() != null
                && current().getView().<ListView>findViewById(R.id.organisation_list_view).getCount() > 0);
        ListView list = current().getView().findViewById(R.id.organisation_list_view);
        // No zip was typed, so only the device's position narrows the results to Harbor Health.
        assertEquals("Harbor Health", ((Organization) list.getItemAtPosition(0)).getName());
        assertEquals(1, list.getAdapter().getCount() - 1);
    }

    @Test
    public void issueCardThroughTheServersSteps() {
        // The plain path: Northfield's form, a student number, a gallery photo, then confirm and
        // agree; the card must show on the dashboard and its template id must be in the account.
        openTheForm();
        fill("Student number", "20240001");
        current().getView().findViewById(R.id.next_button).performClick();
        addThePhotoAndConfirm();
        cardOnTheDashboard("Northfield Student ID", "northfield-student-id");
    }

    /** Take a photo on the photo step: the camera screen sizes its preview to the camera's frames. */
    @Test
    public void theCameraPreviewTakesTheFramesShape() {
        openTheForm();
        fill("Student number", "20240001");
        current().getView().findViewById(R.id.next_button).performClick();
        TestApp.await("the photo step", () -> current() instanceof PhotoUploadFragment && current().getView() != null);
        // The camera permission and one CameraInfo registered at index 0 give the camera screen a
        // camera to open.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, new android.hardware.Camera.CameraInfo());
        current().getView().findViewById(R.id.btn_upload_photo).performClick();
        // The upload button's choice dialog appears only after the main looper runs, and
        // chooseInDialog reads the latest dialog.
        TestApp.idleFor(100);
        chooseInDialog(dashboard.getString(R.string.take_photo));
        // Robolectric records the intent started for a result but does not launch it, so the test
        // builds CameraOverlayActivity from that intent itself.
        Intent camera = shadowOf(dashboard).getNextStartedActivityForResult().intent;
        Activity screen = org.robolectric.Robolectric.buildActivity(com.camera.overlay.CameraOverlayActivity.class, camera).setup().get();
        // The preview is taken to be the first child of full_camera_content; its RelativeLayout
        // rules must centre it in the parent.
        View preview = screen.<android.view.ViewGroup>findViewById(R.id.full_camera_content).getChildAt(0);
        android.widget.RelativeLayout.LayoutParams size = (android.widget.RelativeLayout.LayoutParams) preview.getLayoutParams();
        assertEquals(android.widget.RelativeLayout.TRUE, size.getRules()[android.widget.RelativeLayout.CENTER_IN_PARENT]);
    }

    @Test
    public void aRequiredFieldLeftEmptyIsNotSent() {
        openTheForm();
        // The last name is cleared while the student number is filled, so only the required field
        // is missing.
        fill("Last name", "");
        fill("Student number", "20240001");
        current().getView().findViewById(R.id.next_button).performClick();
        // After a second of clock a dialog must be showing, the form must still be in front, and
        // the server's log must hold exactly one line ending in /issue-card.
        TestApp.idleFor(1000);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(current() instanceof CardCreateFragment);
        assertEquals(1, requests("issue-card"));
    }

    @Test
    public void theCardLimitStopsTheLastStep() {
        // Five extra staff badges go into the account before the form opens, and the test expects
        // the last step to stop with the limit message and stay on the confirmation.
        for (int i = 0; i < 5; i++) server.addCard("US", EMAIL, "harbor-staff-badge", null);
        openTheForm();
        fill("Student number", "20240001");
        current().getView().findViewById(R.id.next_button).performClick();
        addThePhotoAndConfirm();
        TestApp.await("the limit message", () -> shows(dashboard.getWindow().getDecorView(), "Maximum card limit was reached."));
        assertTrue(current() instanceof CreateCardConfirmInfoFragment);
    }

    @Test
    public void inviteOnlyCardSaysSoAndLeadsToTheInvitations() {
        // Riverside's first result leads to the invite-only screen, whose button opens the
        // invitations.
        clickRow(search("Riverside", null), 0);
        TestApp.await("the invite-only screen", () -> current() instanceof InviteOnlyCardFragment && current().getView() != null);
        assertTrue(current().getView().<TextView>findViewById(R.id.text_view_error_msg).getText().toString().contains("by invitation only"));
        current().getView().findViewById(R.id.btn_view_invitations).performClick();
        TestApp.await("the invitations", () -> current() instanceof CardInvitationFragment);
    }

    @Test
    public void theFilterNarrowsTheSearchToAZip() {
        search("a", null);
        shadowOf(dashboard).clickMenuItem(R.id.filter_menu_item);
        TestApp.await("the filter", () -> current() instanceof FilterFragment && current().getView() != null);
        current().getView().findViewById(R.id.zip_button).performClick();
        // The zip dialog's first EditText, found by class, takes the zip before the positive
        // button is tapped.
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).setText("94103");
        TestApp.clickDialog(android.content.DialogInterface.BUTTON_POSITIVE);
        // Apply reruns the earlier search for "a" with the zip, which again leaves only Harbor
        // Health.
        current().getView().findViewById(R.id.apply_button).performClick();
        TestApp.await("the filtered results", () -> current() instanceof OrganisationResultFragment && current().getView() != null
                && current().getView().<ListView>findViewById(R.id.organisation_list_view).getCount() > 0);
        ListView list = current().getView().findViewById(R.id.organisation_list_view);
        assertEquals(1, list.getAdapter().getCount() - 1);
        assertEquals("Harbor Health", ((Organization) list.getItemAtPosition(0)).getName());
    }

    @Test
    public void askingForAMissingInstitutionOpensTheServersForm() throws Exception {
        // The zip from this search must reappear in the request page's address as zip=94103.
        search("a", "94103");
        shadowOf(dashboard).clickMenuItem(R.id.filter_menu_item);
        TestApp.await("the filter", () -> current() instanceof FilterFragment && current().getView() != null);
        current().getView().findViewById(R.id.add_request_linear).performClick();
        TestApp.await("the request page", () -> current() instanceof AddRequestFragment && current().getView() != null);
        // The shadow WebView records the last URL loaded; it must point at the stub server's /ai
        // page.
        String url = shadowOf(current().getView().<android.webkit.WebView>findViewById(R.id.web_view_add_request)).getLastLoadedUrl();
        assertTrue(url, url.startsWith(server.origin()) && url.contains("/ai?") && url.contains("zip=94103"));
        // As the WebView does, the line breaks of the Base64 user part are dropped from the address.
        java.net.HttpURLConnection page = (java.net.HttpURLConnection) new java.net.URL(url.replaceAll("\\s", "")).openConnection();
        // The page is fetched straight from the stub server, so the test checks the server's reply
        // as well as the address the WebView was given.
        assertEquals(200, page.getResponseCode());
        assertTrue(new String(page.getInputStream().readAllBytes()).contains("Add your institution"));
    }

    @Test
    public void aWrongAnswerToTheSecurityQuestionsIsRefused() {
        // Cedar's first result asks a security question; a wrong member number must keep the user
        // on the questions with the error shown.
        clickRow(search("Cedar", null), 0);
        answerTheQuestion("CL-9999");
        TestApp.await("the answer's error", () -> shows(current().getView(),
                "We could not find a member of Cedar County Library with these details."));
        assertTrue(current() instanceof CreateCardSecurityQuestionsFragment);
        TestApp.idleFor(1000); // the screen takes a second tap after a second
        answerTheQuestion("CL-3301");
        // The right answer leads on to the card's form, filled from the organisation's roster.
        awaitTheForm();
        // The form is pre-filled from the roster, so the right member number shows on it.
        assertTrue(shows(current().getView(), "CL-3301"));
    }

    @Test
    public void theConfirmationShowsThePrivacySlidesLearnMoreAndContactInfo() {
        clickRow(search("Cedar", null), 0);
        answerTheQuestion("CL-3301");
        awaitTheForm();
        current().getView().findViewById(R.id.next_button).performClick();
        TestApp.await("the confirmation", () -> current() instanceof CreateCardConfirmInfoFragment && current().getView() != null);
        current().getView().findViewById(R.id.tv_privacy_click_here).performClick();
        DataPrivacyActivity privacy = TestApp.next(dashboard, DataPrivacyActivity.class);
        // One tap of layout_next per slide; after the last slide the privacy activity must be
        // finishing, and more than one slide is required so the test passes through at least one
        // slide change.
        int slides = privacy.<androidx.viewpager2.widget.ViewPager2>findViewById(R.id.view_pager).getAdapter().getItemCount();
        for (int i = 0; i < slides; i++) privacy.findViewById(R.id.layout_next).performClick();
        assertTrue(slides > 1 && privacy.isFinishing());
        // Hands the finished privacy activity back so the dashboard's confirmation is in front
        // again.
        TestApp.finished(privacy);
        current().getView().findViewById(R.id.tv_issued_type).performClick();
        TestApp.await("learn more", () -> current() instanceof LearnMoreFragment && current().getView() != null);
        assertEquals(dashboard.getString(R.string.institution_issued_note),
                current().getView().<TextView>findViewById(R.id.tv_note).getText().toString());
        // Pops Learn More off the back stack to return to the confirmation, then opens the contact
        // info through the help icon.
        dashboard.getSupportFragmentManager().popBackStack();
        TestApp.await("the confirmation", () -> current() instanceof CreateCardConfirmInfoFragment && current().getView() != null);
        current().getView().findViewById(R.id.help_icon).performClick();
        TestApp.await("the contact info", () -> current() instanceof ContactInfoFragment && current().getView() != null);
        assertTrue(shows(current().getView(), "cards@cedarlibrary.example"));
    }

    @Test
    public void theWebCardsEditUsesTheOneScreenFormAndSavesTheChange() {
        // The account starts with a Northfield card whose barcode-id is the old student number;
        // leaving and returning shows it on the dashboard.
        server.addCard("US", EMAIL, "northfield-student-id", java.util.Map.of("barcode-id", "20240001"));
        CardSteps.leaveAndReturn(dashboard);
        CardSteps.openFullCard(dashboard, null);
        CardSteps.nativeCardPage(dashboard);
        // The sync tells the app to show cards as the portal's page: the full card becomes the web card.
        server.setNativeCards(false);
        CardSteps.leaveAndReturn(dashboard);
        CardSteps.await(dashboard, CardCreationFragment.class);
        shadowOf(dashboard).clickMenuItem(R.id.edit_card);
        CardDetailFillFormFragment form = CardSteps.await(dashboard, CardDetailFillFormFragment.class);
        fill("Student number", "20240002");
        shadowOf(dashboard).clickMenuItem(R.id.next_menu_item);
        // The next menu item moves the one-screen form to step 3, whose layout must become visible
        // before save.
        CardSteps.until("the confirm step", () -> form.requireView().findViewById(R.id.layout_step3).getVisibility() == View.VISIBLE);
        shadowOf(dashboard).clickMenuItem(R.id.save_menu_item);
        // Saving is confirmed by the new number showing up in the account the server holds.
        CardSteps.until("the saved card", () -> server.accountJson("US", EMAIL).contains("20240002"));
    }

    @Test
    public void anOrganisationWithTwoCardsLetsTheUserChooseOne() {
        clickRow(search("Oakridge", null), 0);
        // Oakridge has two cards; the student card is chosen and filled, and it must reach the
        // dashboard with its own template id.
        chooseCard("Oakridge Student ID", "Oakridge Staff ID");
        awaitTheForm();
        fill("Student number", "240001");
        current().getView().findViewById(R.id.next_button).performClick();
        confirmAndAgree();
        cardOnTheDashboard("Oakridge Student ID", "oakridge-student-id");
    }

    @Test
    public void theSignatureCardAsksForTheSignatureAndShowsItOnTheCard() {
        clickRow(search("Oakridge", null), 0);
        // The staff card needs a signature, which is drawn and then expected on the dashboard
        // card.
        chooseCard("Oakridge Staff ID", "Oakridge Student ID");
        awaitTheForm();
        fill("Staff number", "4321");
        current().getView().findViewById(R.id.next_button).performClick();
        TestApp.await("the signature step", () -> current() instanceof CreateCardAddSignatureFragment && current().getView() != null);
        current().getView().findViewById(R.id.linear_add_signature).performClick();
        TestApp.await("the signature pad", () -> current() instanceof DigitalSignatureFragment && current().getView() != null);
        View canvas = current().getView().findViewById(R.id.signature_canvas);
        // One stroke: down at (10,10), a move to (60,40) 10 ms later, and up at (90,30) after 20
        // ms, all sharing the same down time.
        long t = android.os.SystemClock.uptimeMillis();
        canvas.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
        canvas.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 10, android.view.MotionEvent.ACTION_MOVE, 60, 40, 0));
        canvas.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 20, android.view.MotionEvent.ACTION_UP, 90, 30, 0));
        current().getView().findViewById(R.id.save_button).performClick();
        // Saved for the card, the pad goes back to the signature step.
        TestApp.await("the drawn signature", () -> current() instanceof CreateCardAddSignatureFragment && current().getView() != null
                && current().getView().findViewById(R.id.layout_signature_image).getVisibility() == View.VISIBLE);
        current().getView().findViewById(R.id.next_button).performClick();
        confirmAndAgree();
        // An empty fragment container means the dashboard itself is in front again.
        TestApp.await("the dashboard", () -> current() == null);
        CardSteps.until("the card's signature on the dashboard", () -> {
            View signature = CardSteps.dashboardCardPage(dashboard).findViewById(R.id.digital_sig_image_vertical);
            // The image counts only when it is shown and holds a drawable, so a present but empty
            // view does not pass.
            return signature != null && signature.isShown() && ((android.widget.ImageView) signature).getDrawable() != null;
        });
    }

    // ---- steps

    /** Answers Cedar County Library's security question and goes on. */
    private void answerTheQuestion(String memberNumber) {
        // Waits for the questions fragment and its view, then fills the Member number row and taps
        // Next.
        TestApp.await("the questions", () -> current() instanceof CreateCardSecurityQuestionsFragment && current().getView() != null);
        fill("Member number", memberNumber);
        current().getView().findViewById(R.id.next_button).performClick();
    }

    /** From the dashboard's add button: Northfield by name, its card form. */
    private void openTheForm() {
        // The first result of a search for Northfield leads straight to its form.
        clickRow(search("Northfield", null), 0);
        awaitTheForm();
    }

    private void awaitTheForm() {
        // The form counts as open only when CardCreateFragment is in front and has its view.
        TestApp.await("the card form", () -> current() instanceof CardCreateFragment && current().getView() != null);
    }

    /** Back on the dashboard, which shows the card, and the account holds it. */
    private void cardOnTheDashboard(String title, String templateId) {
        // Waits for the dashboard, then for the title in its window, and then checks the account
        // the server holds.
        TestApp.await("the dashboard", () -> current() == null);
        TestApp.await("the card on the dashboard", () -> shows(dashboard.getWindow().getDecorView(), title));
        assertTrue(server.accountJson("US", EMAIL).contains(templateId));
    }

    /** On the photo step: a photo from the gallery, then the confirmation, its terms and Agree. */
    private void addThePhotoAndConfirm() {
        TestApp.await("the photo step", () -> current() instanceof PhotoUploadFragment && current().getView() != null);
        pickFromGallery();
        // text_accept is tapped after the photo and before Next.
        current().getView().findViewById(R.id.text_accept).performClick();
        current().getView().findViewById(R.id.next_button).performClick();
        confirmAndAgree();
    }

    /** On the confirmation: Add, the card's terms, then Agree. */
    private void confirmAndAgree() {
        TestApp.await("the confirmation", () -> current() instanceof CreateCardConfirmInfoFragment && current().getView() != null);
        current().getView().findViewById(R.id.add_card_button).performClick();
        // The card's terms show first; the same button then reads Agree.
        assertEquals(dashboard.getString(R.string.agree_button),
                current().getView().<TextView>findViewById(R.id.add_card_button).getText().toString());
        current().getView().findViewById(R.id.add_card_button).performClick();
    }

    /** On the chooser of an organisation's cards: both cards listed, then the one named choice. */
    private void chooseCard(String choice, String other) {
        // Waits for the chooser, then for both card rows to be laid out.
        TestApp.await("the card chooser", () -> current() instanceof CardTemplateListFragment && current().getView() != null);
        androidx.recyclerview.widget.RecyclerView cards = current().getView().findViewById(R.id.recycler_view);
        CardSteps.until("both cards", () -> cards.getChildCount() == 2);
        // The other card must be listed too, so the test proves there is a choice.
        assertTrue(shows(cards, other));
        for (int i = 0; i < cards.getChildCount(); i++) {
            // Each laid-out row is checked, and the root layout of each row whose text equals
            // choice is tapped; the match ignores case.
            if (shows(cards.getChildAt(i), choice)) cards.getChildAt(i).findViewById(R.id.root_layout).performClick();
        }
    }

    private int requests(String endpoint) {
        // Counts the server's logged request lines whose end is exactly "/" + endpoint; a line
        // with anything after the name does not count.
        int count = 0;
        for (String line : server.requests()) if (line.endsWith("/" + endpoint)) count++;
        return count;
    }

    /** Adds the photo as a user does from the gallery: the picker's image (through the content resolver), cropped. */
    private void pickFromGallery() {
        // Both storage permissions are granted before the upload button is tapped.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        current().getView().findViewById(R.id.btn_upload_photo).performClick();
        // Lets the looper run for 100 ms so the choice dialog is showing before chooseInDialog
        // reads it.
        TestApp.idleFor(100);
        chooseInDialog(dashboard.getString(R.string.choose_from_library));
        ShadowActivity.IntentForResult pick = shadowOf(dashboard).getNextStartedActivityForResult();
        // Choosing the library must start a pick with ACTION_GET_CONTENT.
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        Uri photo = Uri.parse("content://media/external/images/media/7");
        // The content resolver serves the PNG bytes for this URI, with a new stream each time the
        // app opens it.
        shadowOf(dashboard.getContentResolver()).registerInputStreamSupplier(photo, () -> new ByteArrayInputStream(png()));
        // Delivers the picked URI as a successful result, the way the picker answers.
        shadowOf(dashboard).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(photo));
        // The cropper must be the next activity started; tapping done finishes it and
        // TestApp.finished returns its result to the dashboard.
        CropperActivity cropper = TestApp.next(dashboard, CropperActivity.class);
        cropper.findViewById(R.id.crop_done_button).performClick();
        TestApp.finished(cropper);
    }

    /** Taps the row of the dialog's list that shows label. */
    private static void chooseInDialog(String label) {
        // Looks only at the list's laid-out children, not at its adapter, so a row that has no
        // view yet cannot be chosen; a missing label throws an AssertionError.
        ListView list = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shows(list.getChildAt(i), label)) {
                list.performItemClick(list.getChildAt(i), i, i);
                return;
            }
        }
        throw new AssertionError("no " + label + " in the dialog");
    }

    /** Whether a shown text view under view reads text. */
    private static boolean shows(View view, String text) {
        // Skips any view that is not VISIBLE, together with all its children.
        if (view.getVisibility() != View.VISIBLE) return false;
        if (view instanceof TextView && text.equalsIgnoreCase(((TextView) view).getText().toString())) return true;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                if (shows(((android.view.ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // The view itself is tested first, then its children depth-first; the first match wins,
        // and null means none.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                T found = find(((android.view.ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A small portrait photo as a PNG file holds it. */
    private static byte[] png() {
        try {
            // A new TYPE_INT_RGB image starts with every pixel zero, so this is a plain black 60
            // by 80 portrait.
            java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(60, 80, java.awt.image.BufferedImage.TYPE_INT_RGB);
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            javax.imageio.ImageIO.write(image, "png", out);
            return out.toByteArray();
        } catch (java.io.IOException e) {
            // Wrapped unchecked so the stream supplier lambda that calls png() does not have to
            // declare IOException.
            throw new java.io.UncheckedIOException(e);
        }
    }

    private void clickRow(OrganisationResultFragment results, int position) {
        ListView list = results.getView().findViewById(R.id.organisation_list_view);
        // The adapter builds a fresh row view for the position, not one attached to the list, so
        // the click works only through a listener that getView sets on linear_org_parent.
        list.getAdapter().getView(position, null, list).findViewById(R.id.linear_org_parent).performClick();
    }

    /** Opens the search from the dashboard's add button, types the name (and zip) and searches. */
    private OrganisationResultFragment search(String name, String zip) {
        // The add button opens the search, and the results count as shown once the list holds at
        // least one row.
        dashboard.findViewById(R.id.linear_add_card).performClick();
        TestApp.await("the search screen", () -> current() instanceof OrganisationSearchFragment && current().getView() != null);
        View view = current().getView();
        view.<EditText>findViewById(R.id.organization_input).setText(name);
        // With a null zip the zip field is left as the search screen sets it.
        if (zip != null) view.<EditText>findViewById(R.id.zip_code_input).setText(zip);
        view.findViewById(R.id.search_button).performClick();
        TestApp.await("the results", () -> current() instanceof OrganisationResultFragment
                && current().getView() != null
                && current().getView().<ListView>findViewById(R.id.organisation_list_view).getCount() > 0);
        return (OrganisationResultFragment) current();
    }

    /** Types value into the form row labelled label. */
    private void fill(String label, String value) {
        // Lets the looper run so the form's rows are bound before one is looked up; if no row has
        // the label, row returns null and the call on it throws.
        TestApp.idleFor(100);
        EditText input = row(current().getView(), label).findViewById(R.id.edit_text_input);
        input.setText(value);
    }

    private static View row(View view, String label) {
        // A row is a card_detail_linear view whose header text equals the label exactly, case
        // included; visibility is not checked.
        if (view.getId() == R.id.card_detail_linear
                && label.contentEquals(view.<TextView>findViewById(R.id.edit_text_header).getText())) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = row(group.getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    private Fragment current() {
        // Returns null when the container holds no fragment, which the tests read as the dashboard
        // being in front.
        return dashboard.getSupportFragmentManager().findFragmentById(R.id.FragmentContainer);
    }
}
