/*
 * Robolectric tests open a card's views from the dashboard: the card info screen, the full card in
 * native and web form, the feedback and terms pages, and the details list. Each test starts a new
 * stub server with one US account and one card. The full-card tests flip the server's native-cards
 * flag, then pause and resume the activity with CardSteps.leaveAndReturn, so the app shows either
 * the native CardCreationFragment2 or the web CardCreationFragment. The webPage helper returns the
 * URL that the feedback/terms WebView last loaded, and the assertions match its start against the
 * card's own URLs.
 */
package io.id123.responderid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dorbedex.dorbedex.DashboardNativeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.webkit.WebView;

import app.fragments.CardCreationFragment;
import app.fragments.CardCreationFragment2;
import app.fragments.CardInfoFragment;
import app.fragments.WebPageFragment;
import model.Card;
import stub.StubServer;

/** A card's views: its info, the full card native and web, its feedback and terms pages, its media. */
@RunWith(RobolectricTestRunner.class)
public class CardViewsTest {

    private static final String EMAIL = "ada@mail.example";
    private StubServer server;
    private String cardId;

    @Before
    public void setUp() {
        server = TestApp.startServer();
        server.addAccount("US", EMAIL, "Ada", "Lovelace");
        // Its id is kept so that tests can add media to the card, show its signature or remove it.
        cardId = server.addCard("US", EMAIL, "northfield-student-id", null);
    }

    @After
    public void tearDown() {
        TestApp.closeAll();
        server.stop();
    }

    @Test
    public void cardInfoShowsFieldsPhotoSignatureAndMedia() {
        // Adds one media item, which the count check at the end of the test expects.
        server.addCardMedia("US", EMAIL, cardId, "Campus map", "#3366CC");
        server.showSignature("US", EMAIL, cardId);
        DashboardNativeActivity dashboard = CardSteps.dashboard(server, EMAIL);
        // The signature bitmap is stored locally under the card's id after sign-in, next to the
        // server's signature flag set above.
        CardSteps.signatureDrawn(dashboard, cardId);
        CardSteps.dashboardCardPage(dashboard).findViewById(R.id.fab_card_info).performClick();
        CardInfoFragment info = CardSteps.await(dashboard, CardInfoFragment.class);
        View view = info.requireView();
        RecyclerView fields = view.findViewById(R.id.rv_confirmation_fields);
        CardSteps.until("the fields", () -> fields.getChildCount() > 0);
        // The first field's value is the account's first name given in setUp.
        assertEquals("Ada", ((TextView) fields.getChildAt(0).findViewById(R.id.value)).getText().toString());
        ImageView photo = view.findViewById(R.id.iv_profile_image);
        // The photo loads asynchronously, so the test waits until the ImageView has a drawable.
        CardSteps.until("the photo", () -> photo.getDrawable() != null);
        assertEquals(View.VISIBLE, view.findViewById(R.id.digital_sig_image_vertical).getVisibility());
        RecyclerView media = view.findViewById(R.id.recycle_view);
        assertEquals(View.VISIBLE, view.findViewById(R.id.recycle_view_layout).getVisibility());
        assertEquals(1, media.getAdapter().getItemCount());
    }

    @Test
    public void fullCardOpensNativeThenWebAndBack() {
        DashboardNativeActivity dashboard = CardSteps.dashboard(server, EMAIL);
        // Read from the server's account JSON; index 0 is the only card, and its URLs are used in
        // the checks below.
        Card card = CardSteps.card(server, EMAIL, 0);
        CardSteps.openFullCard(dashboard, card);
        CardSteps.nativeCardPage(dashboard);

        server.setNativeCards(false);
        // Pausing and resuming makes the app check the server's flag again; with it off, the web
        // fragment is expected to replace the native one.
        CardSteps.leaveAndReturn(dashboard);
        CardCreationFragment web = CardSteps.await(dashboard, CardCreationFragment.class);
        WebView page = web.requireView().findViewById(R.id.web_view_card_create);
        // The card's own URL is followed by an "&ut=" parameter; only the start is compared, so
        // the parameter's value doesn't matter.
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith(card.getCardUrl() + "&ut="));

        server.setNativeCards(true);
        // With the flag back on, the same pause and resume should bring back the native card.
        CardSteps.leaveAndReturn(dashboard);
        CardSteps.await(dashboard, CardCreationFragment2.class);
        CardSteps.nativeCardPage(dashboard);
    }

    @Test
    public void feedbackAndTermsPagesOpenFromTheDashboardAndTheFullCard() {
        DashboardNativeActivity dashboard = CardSteps.dashboard(server, EMAIL);
        Card card = CardSteps.card(server, EMAIL, 0);
        CardSteps.dashboardCardPage(dashboard).findViewById(R.id.table_give_feed_back).performClick();
        // The feedback page opened from the dashboard adds "&lastupdated=", while the terms page
        // opened from the full card adds "&ut=".
        assertTrue(webPage(dashboard).startsWith(card.getFeedbackUrl() + "&lastupdated="));

        // Returns to the dashboard before opening the full card.
        dashboard.getOnBackPressedDispatcher().onBackPressed();
        CardSteps.openFullCard(dashboard, card);
        CardSteps.nativeCardPage(dashboard).findViewById(R.id.table_terms_of_use).performClick();
        assertTrue(webPage(dashboard).startsWith(card.getTermsUrl() + "&ut="));
    }

    @Test
    public void fullCardClosesWhenTheServerNoLongerHasTheCard() {
        DashboardNativeActivity dashboard = CardSteps.dashboard(server, EMAIL);
        // null is passed because openFullCard never reads its card argument.
        CardSteps.openFullCard(dashboard, null);
        CardSteps.nativeCardPage(dashboard);
        server.removeCard("US", EMAIL, cardId);
        CardSteps.leaveAndReturn(dashboard);
        // Once the card is gone from the server, resuming should clear every fragment, which
        // closes the full card.
        CardSteps.until("the full card to close", () -> dashboard.getSupportFragmentManager().getFragments().isEmpty());
    }

    @Test
    public void cardDetailsShowNoModerationBannerWhenTheCardHasNoModerationText() {
        // The extra map value gives this card a back-side field; removing the setUp card next
        // leaves this card as the only one on the dashboard.
        server.addCard("US", EMAIL, "riverside-responder-id", java.util.Map.of("back-1", "Station 3"));
        server.removeCard("US", EMAIL, cardId);
        DashboardNativeActivity dashboard = CardSteps.dashboard(server, EMAIL);
        View page = CardSteps.dashboardCardPage(dashboard);
        // Tapping this row expands the card's details list on the page.
        page.findViewById(R.id.relData).performClick();
        RecyclerView details = page.findViewById(R.id.recyclerView);
        CardSteps.until("the card's details", () -> details.getChildCount() > 0);
        // The first detail row's moderation text must be hidden.
        assertEquals(View.GONE, details.getChildAt(0).findViewById(R.id.text_moderation).getVisibility());
    }

    /** The URL the feedback/terms page loads, once it is showing. */
    private static String webPage(DashboardNativeActivity dashboard) {
        WebPageFragment page = CardSteps.await(dashboard, WebPageFragment.class);
        WebView web = page.requireView().findViewById(R.id.web_view_feedback_terms);
        return shadowOf(web).getLastLoadedUrl();
    }
}
