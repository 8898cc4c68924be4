/*
 * Shows a Learn More screen that explains how a card is issued. inflateView binds the layout and
 * the activity toolbar, then titles the toolbar. It reads the issuance type from the fragment
 * arguments and puts the matching note into both a text view and a web view. On Android 10 and
 * later, the web view takes its dark-mode behaviour from stored theme preferences before the note
 * is loaded as HTML. The options menu is cleared and gets no items of its own.
 */
package app.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;

import app.common.AppUtils;
import io.id123.responderid.R;
import kotlin.Unit;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import prefs.SharedPreferenceData;

/**
 * bindViews sets the views and readArguments sets cardIssuanceType; both must run before
 * showIssuanceNote, which reads them.
 */
public final class LearnMoreFragment extends BaseFragment {
    public static final LearnMoreCompanion companion = new LearnMoreCompanion(null);
    public static String tag = "LearnMore";
    private TextView noteView;
    private WebView webView;
    private String cardIssuanceType;
    private Toolbar toolbar;

    public static final class LearnMoreCompanion {
        private LearnMoreCompanion() {
        }

        public LearnMoreCompanion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }

    /**
     * cardIssuanceType stays null when there are no arguments or no CARD_ISSUANCE_TYPE key, and
     * showIssuanceNote then does nothing. The Unit return carries no value.
     */
    private final Unit readArguments() {
        if (getArguments() != null) {
            Bundle arguments = getArguments();
            Intrinsics.checkNotNull(arguments);
            cardIssuanceType = arguments.getString("CARD_ISSUANCE_TYPE");
        }
        return Unit.INSTANCE;
    }

    /**
     * institution-issued is matched ignoring case, so INSTITUTION-ISSUED picks the institution
     * note too. Any other non-empty value, such as self-issued or a misspelling, gets the
     * self-issued note. The same string becomes plain text in noteView and HTML in the web view.
     */
    private final void showIssuanceNote() {

        // With a null or empty type, neither view is touched, so both keep their layout state.
        if (!AppUtils.isEmptyOrNull(cardIssuanceType)) {
            WebView webView;
            String institutionIssuedNote;
            if (StringsKt.equals(cardIssuanceType, "institution-issued", true)) {
                TextView textView = noteView;
                Intrinsics.checkNotNull(textView);
                textView.setText(getResources().getString(R.string.institution_issued_note));
                webView = this.webView;
                institutionIssuedNote = getResources().getString(R.string.institution_issued_note);
                Intrinsics.checkNotNullExpressionValue(institutionIssuedNote, "resources.getString(R.st\u2026.institution_issued_note)");
            } else {
                TextView textView3 = noteView;
                Intrinsics.checkNotNull(textView3);
                textView3.setText(getResources().getString(R.string.self_issued_note));
                webView = this.webView;

                institutionIssuedNote = getResources().getString(R.string.self_issued_note);
                Intrinsics.checkNotNullExpressionValue(institutionIssuedNote, "resources.getString(R.string.self_issued_note)");
            }
            // Runs for either branch with the chosen string; loadHtmlContent also makes the web
            // view visible.
            loadHtmlContent(webView, institutionIssuedNote);
        }

    }

    /**
     * Throws if the fragment has no activity or the activity has no support action bar. It must
     * run after bindViews, because the toolbar check throws while toolbar is unset.
     */
    private final void setupToolbar(String title) {
        AppCompatActivity activity1 = (AppCompatActivity) getActivity();
        ActionBar actionBar1;
        if (activity1 == null) {
            actionBar1 = null;
        } else {
            actionBar1 = activity1.getSupportActionBar();
        }
        Intrinsics.checkNotNull(actionBar1);
        actionBar1.setDisplayHomeAsUpEnabled(true);
        AppCompatActivity activity2 = (AppCompatActivity) getActivity();
        ActionBar actionBar2;
        if (activity2 == null) {
            actionBar2 = null;
        } else {
            actionBar2 = activity2.getSupportActionBar();
        }
        Intrinsics.checkNotNull(actionBar2);
        actionBar2.setDisplayShowHomeEnabled(true);
        AppCompatActivity activity3 = (AppCompatActivity) getActivity();
        ActionBar actionBar3;
        if (activity3 == null) {
            actionBar3 = null;
        } else {
            actionBar3 = activity3.getSupportActionBar();
        }
        Intrinsics.checkNotNull(actionBar3);
        actionBar3.setTitle(title);
        ViewGroup viewGroup = toolbar;
        if (toolbar == null) {
            Intrinsics.throwUninitializedPropertyAccessException("toolbar");
            viewGroup = null;
        }
        // The content description and the accessibility heading let screen readers announce the
        // title as a heading.
        viewGroup.setContentDescription(title);
        Toolbar view = null;
        if (toolbar == null) {
            Intrinsics.throwUninitializedPropertyAccessException("toolbar");
        } else {
            view = toolbar;
        }
        ViewCompat.setAccessibilityHeading(view, true);
    }

    /**
     * Turns on JavaScript, multiple-window support and automatic window opening, with a chrome
     * client built by AppUtils.
     */
    @SuppressLint({"SetJavaScriptEnabled"})
    private final void loadHtmlContent(WebView webView, String str) {

        Intrinsics.checkNotNull(webView);
        webView.setVisibility(View.VISIBLE);
        webView.getSettings();
        webView.getSettings().setSupportMultipleWindows(true);
        webView.setWebChromeClient(AppUtils.createWebChromeClient());

        webView.getSettings().setJavaScriptEnabled(true);
        SharedPreferenceData preferences = new SharedPreferenceData();
        // Any exception while reading preferences or setting dark mode is swallowed, so the note
        // still loads with default colours.
        try {
            // setForceDark exists only from API 29, so older devices skip the dark-mode step
            // entirely.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                preferences.init(getContext());
                // An explicit app theme choice overrides the system setting; otherwise WebView follows the system
                if (!preferences.contains("DARK_MODE_SYSTEM_DEFAULT") || preferences.getBoolean(getContext(), "DARK_MODE_SYSTEM_DEFAULT")) {
                    webView.getSettings().setForceDark(WebSettings.FORCE_DARK_AUTO);
                } else if (preferences.getBoolean(getContext(), "DARK_MODE")) {
                    // Reached when system default is off and DARK_MODE is true. Example:
                    // DARK_MODE_SYSTEM_DEFAULT false with DARK_MODE false skips this and turns
                    // force dark off.
                    webView.getSettings().setForceDark(WebSettings.FORCE_DARK_ON);
                } else {
                    webView.getSettings().setForceDark(WebSettings.FORCE_DARK_OFF);
                }
            }
        } catch (Exception ignored) {
        }

        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        // The string is treated as a UTF-8 HTML document, so markup in the string resource is
        // rendered rather than shown as text.
        webView.loadDataWithBaseURL("", str, "text/html", "UTF-8", "");
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        Intrinsics.checkNotNullParameter(menu, "menu");
        Intrinsics.checkNotNullParameter(menuInflater, "inflater");
        // Clearing removes items left by the previous screen, and nothing is inflated, so this
        // screen shows an empty menu.
        menu.clear();
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Intrinsics.checkNotNullParameter(menuItem, "item");
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        Intrinsics.checkNotNullParameter(menu, "menu");
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void bindViews(View view) {
        // The toolbar belongs to the activity layout, not to this fragment's view, so it is found
        // through requireActivity, which throws if the fragment is detached.
        View findViewById = requireActivity().findViewById(R.id.toolbar);
        Intrinsics.checkNotNullExpressionValue(findViewById, "requireActivity().findViewById(R.id.toolbar)");
        toolbar = (Toolbar) findViewById;
        Intrinsics.checkNotNull(view);
        noteView = view.findViewById(R.id.tv_note);

        webView = view.findViewById(R.id.web_view);
    }

    /**
     * setupToolbar needs the toolbar from bindViews. showIssuanceNote needs both the bound views
     * and the type set by readArguments.
     */
    @Override
    public View inflateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        Intrinsics.checkNotNull(layoutInflater);
        View inflate = layoutInflater.inflate(R.layout.fragment_learn_more, viewGroup, false);
        bindViews(inflate);

        // Needed for this fragment's onCreateOptionsMenu and onPrepareOptionsMenu to be called.
        setHasOptionsMenu(true);

        String text = getResources().getString(R.string.learn_more);
        Intrinsics.checkNotNullExpressionValue(text, "resources.getString(R.string.learn_more)");
        setupToolbar(text);
        readArguments();
        showIssuanceNote();

        return inflate;
    }

}
