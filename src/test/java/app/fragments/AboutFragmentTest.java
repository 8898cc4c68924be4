/*
 * Drives a signed-in dashboard through settings into the about screen with Robolectric, against a
 * StubServer that the test starts and tearDown stops. Each row is tapped through open, which waits
 * for an InfoWebViewFragment with a view, and back pops the back stack until AboutFragment shows
 * again, so every check starts from the about list. The native pages are checked by their header
 * text, contact by a visible layout, feedback by the URL the WebView last loaded, and the cache
 * row by a file it must delete.
 */
package app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dorbedex.dorbedex.DashboardNativeActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import io.id123.responderid.R;
import io.id123.responderid.TestApp;
import stub.StubServer;

/** The app's information hub (settings, about) and the pages it opens. */
@RunWith(RobolectricTestRunner.class)
public class AboutFragmentTest {

    private StubServer server;
    private DashboardNativeActivity dashboard;

    @After
    public void tearDown() {
        server.stop();
    }

    private Fragment shown() {
        return dashboard.getSupportFragmentManager().findFragmentById(R.id.FragmentContainer);
    }

    /**
     * Returns the page's root view so the caller can look up one widget in it. Waiting for
     * getView() as well as for the type keeps findViewById from running before the page has a
     * view.
     */
    private View open(int aboutRow) {
        shown().requireView().findViewById(aboutRow).performClick();
        TestApp.await("the page", () -> shown() instanceof InfoWebViewFragment && shown().getView() != null);
        return shown().requireView();
    }

    private void back() {
        dashboard.getSupportFragmentManager().popBackStack();
        TestApp.await("about again", () -> shown() instanceof AboutFragment);
    }

    @Test
    public void aboutRowsOpenTheInformationPages() throws Exception {
        server = TestApp.startServer();
        server.addAccount("US", "ann@example.org", "Ann", "Lee");
        dashboard = TestApp.signIn(server, "ann@example.org");
        dashboard.findViewById(R.id.setting_button).performClick();
        TestApp.await("the settings", () -> shown() instanceof SettingsFragment);
        shown().requireView().findViewById(R.id.table_about_id123).performClick();
        TestApp.await("about", () -> shown() instanceof AboutFragment);

        // Each pair is a row id and the string its page's header must show; for example, the legal
        // row must open a page titled with R.string.terms.
        int[][] nativePages = {{R.id.about_table, R.string.about_us}, {R.id.legal_table, R.string.terms},
                {R.id.privacy_policy_table, R.string.privacy}};
        for (int[] page : nativePages) {
            TextView header = open(page[0]).findViewById(R.id.header_text);
            assertEquals(dashboard.getString(page[1]), header.getText().toString());
            back();
        }
        assertEquals(View.VISIBLE, open(R.id.email_us_table).findViewById(R.id.contact_us_layout).getVisibility());
        back();
        WebView web = open(R.id.feedback_table).findViewById(R.id.web_view_iDee_info);
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("/app/feedback?"));
        back();

        // An empty file in the cache directory gives the clear-cache row something to delete.
        // createNewFile returns false if the file already exists, so the assert also catches a
        // leftover file.
        File cached = new File(dashboard.getCacheDir(), "page.html");
        assertTrue(cached.createNewFile());
        shown().requireView().findViewById(R.id.clear_card_cache_table).performClick();
        // Gives the clearing time to finish before the file is checked.
        TestApp.idleFor(1500);
        assertTrue(!cached.exists());
    }
}
