/*
 * Displays a terms page from a URL in the fragment arguments and moves on to the card form when
 * the user agrees. inflateView binds the views, wires the agree button, sets the toolbar title,
 * reads the arguments and configures the web view. The web view client shows a cancellable
 * progress dialog while each page loads. Agreeing, by the bottom button or the menu item, puts the
 * card values into requestExtras and replaces this fragment in the activity container, keeping it
 * on the back stack. When offline, the web view prefers cached content.
 */
package app.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.io.File;

import app.common.AppUtils;
import io.id123.responderid.R;
import kotlin.Unit;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import cardinfo.CardInfo;
import organizations.Organization;

/**
 * Shows the terms page in a WebView. Agreeing opens CardDetailFillFormFragment with the card name,
 * selection position, organization and cardInfo.
 */
public final class TermsConditionsFragment extends BaseFragment implements View.OnClickListener {
    public static final TermsConditionsCompanion companion = new TermsConditionsCompanion(null);
    private Toolbar toolbar;
    private WebView webView;
    private LinearLayout agreeButton;

    /**
     * Filled by readArguments and passed unchanged to the next fragment. organization and cardInfo
     * stay null if those parcelables were not supplied.
     */
    private CardInfo cardInfo;
    private String termsCondition;
    private String cardName;
    private String selectDataPosition;
    private Organization organization;
    private static String tag = "TermsConditions";

    /**
     * The fragment opened by agreeing receives this exact object as its arguments.
     */
    private Bundle requestExtras;

    {
        // These start as empty strings, but readArguments sets them to null when a key is absent,
        // because Bundle.getString returns null for missing keys.
        termsCondition = "";
        cardName = "";

        selectDataPosition = "";
    }

    public static final class TermsConditionsCompanion {
        private TermsConditionsCompanion() {
        }

        public TermsConditionsCompanion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }

    /**
     * Reads all five values only when arguments exist. TERMS_CONDITION holds the URL that
     * setupWebView loads.
     */
    private Unit readArguments() {
        if (getArguments() != null) {
            Bundle termsBundle = getArguments();
            Intrinsics.checkNotNull(termsBundle);
            termsCondition = termsBundle.getString("TERMS_CONDITION");
            Bundle cardNameBundle = getArguments();
            Intrinsics.checkNotNull(cardNameBundle);
            cardName = cardNameBundle.getString("CARD_NAME");
            Bundle positionBundle = getArguments();
            Intrinsics.checkNotNull(positionBundle);
            selectDataPosition = positionBundle.getString("SELECT_DATA_POSITION");
            Bundle organizationBundle = getArguments();
            Intrinsics.checkNotNull(organizationBundle);
            organization = organizationBundle.getParcelable("ORGANIZATION_MODEL");
            cardInfo = organizationBundle.getParcelable("CARD_INFO_CARD");
        }
        return Unit.INSTANCE;
    }

    /**
     * Writes four values into bundle, overwriting earlier ones with the same keys, and makes it
     * the fragment's arguments. It then replaces what FragmentContainer holds. With no activity,
     * the Bundle is still filled but no transaction runs, so the screen stays. TERMS_CONDITION is
     * not passed on.
     */
    private void navigateToFragment(Fragment fragment, String tag, Bundle bundle,String selectDataPosition, String cardName, Organization organizationModel, CardInfo cardInfo) {


        FragmentActivity activity = getActivity();
        FragmentManager fm = null;
        if (activity != null) {
            fm = activity.getSupportFragmentManager();
        }
        FragmentTransaction fragmentTransaction = null;
        if (fm != null) {
            fragmentTransaction = fm.beginTransaction();
        }
        // Throws if requestExtras has not yet been created, which happens only in inflateView.
        Intrinsics.checkNotNull(bundle);
        bundle.putString("CARD_NAME", cardName);
        bundle.putString("SELECT_DATA_POSITION", selectDataPosition);
        bundle.putParcelable("ORGANIZATION_MODEL", organizationModel);
        bundle.putParcelable("CARD_INFO_CARD", cardInfo);
        fragment.setArguments(bundle);
        // Adding to the back stack under this tag lets Back return to the terms page.
        if(fragmentTransaction != null)
            fragmentTransaction.addToBackStack(tag);
        if(fragmentTransaction != null)
            fragmentTransaction.replace(R.id.FragmentContainer, fragment);
        if(fragmentTransaction != null)
            fragmentTransaction.commit();

    }

    /**
     * Caching and JavaScript are set before loadUrl, so the first load already uses them. A null
     * url leaves the web view configured but empty.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private final void setupWebView(WebView webView, String url) {

        Intrinsics.checkNotNull(webView);
        webView.getSettings();
        webView.getSettings().setSupportMultipleWindows(true);
        webView.setWebChromeClient(AppUtils.createWebChromeClient());
        webView.setWebViewClient(new WebViewClient() {
            // Hides the dialog started in onPageStarted; both callbacks run for every page,
            // including pages the terms link to.
            @Override
            public void onPageFinished(WebView view, String url) {
                Intrinsics.checkNotNullParameter(view, "view");
                Intrinsics.checkNotNullParameter(url, "url");
                hideProgress();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Intrinsics.checkNotNullParameter(view, "view");
                Intrinsics.checkNotNullParameter(url, "url");
                showProgress();
                // Cancelable, so the user can dismiss the dialog while a slow page loads.
                setProgressCancelable(true);
            }
        });
        // 5242880 bytes is 5 × 1024 × 1024, so the application cache is capped at 5 MB.
        webView.getSettings().setAppCacheMaxSize(5242880L);
        WebSettings webSettings = webView.getSettings();
        String str = null;
        // The cache path is the app's cache directory, or null when the fragment has no activity.
        Activity activity = getActivity();

        if (activity != null) {
            Context context = activity.getApplicationContext();
            if (context != null) {
                File cacheDir = context.getCacheDir();
                if (cacheDir != null) {
                    str = cacheDir.getAbsolutePath();
                }
            }
        }

        webSettings.setAppCachePath(str);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        // Offline, cached copies are used even when stale, and the network is tried only for pages
        // not cached. Online, normal cache rules apply.
        if (!AppUtils.isNetworkConnected(getActivity())) {
            webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        if (url != null) {
            webView.loadUrl(url);
        }
    }

    /**
     * The home-as-up and show-home steps are skipped quietly when the activity or action bar is
     * missing. Setting the title throws in that case, as does the toolbar step before bindViews.
     */
    private void setupToolbar() {
        AppCompatActivity activity1 = (AppCompatActivity) getActivity();
        if (activity1 != null) {
            ActionBar actionBar1 = activity1.getSupportActionBar();
            if (actionBar1 != null)
                actionBar1.setDisplayHomeAsUpEnabled(true);
        }
        AppCompatActivity activity2 = (AppCompatActivity) getActivity();
        if (activity2 != null) {
            ActionBar actionBar2 = activity2.getSupportActionBar();
            if (actionBar2 != null)
                actionBar2.setDisplayShowHomeEnabled(true);
        }
        AppCompatActivity activity3 = (AppCompatActivity) getActivity();
        Intrinsics.checkNotNull(activity3);
        ActionBar ab = activity3.getSupportActionBar();
        Intrinsics.checkNotNull(ab);
        ab.setTitle(requireActivity().getResources().getString(R.string.terms_and_conditions_amp));
        ViewGroup viewGroup = toolbar;
        if (toolbar == null) {
            Intrinsics.throwUninitializedPropertyAccessException("toolbar");
            viewGroup = null;
        }
        // The same string is used as the spoken content description, and the toolbar is marked as
        // an accessibility heading.
        viewGroup.setContentDescription(getString(R.string.terms_and_conditions_amp));
        Toolbar view = null;
        if (toolbar == null) {
            Intrinsics.throwUninitializedPropertyAccessException("toolbar");
        } else {
            view = toolbar;

        }
        ViewCompat.setAccessibilityHeading(view, true);

    }

    /**
     * Registers this fragment as the agree button's listener. Throws if bindViews did not find
     * linear_agree_button.
     */
    @Override
    public void resetState() {
        LinearLayout button = agreeButton;
        Intrinsics.checkNotNull(button);
        button.setOnClickListener(this);
    }

    /**
     * Replaces the menu with this screen's own, which contains agree_menu_item, then applies the
     * shared AppUtils styling.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        Intrinsics.checkNotNullParameter(menu, "menu");
        Intrinsics.checkNotNullParameter(menuInflater, "inflater");
        menu.clear();
        menuInflater.inflate(R.menu.fragment_terms_condition, menu);
        super.onCreateOptionsMenu(menu, menuInflater);
        AppUtils.style_menu_items(getActivity(), menu);
    }

    @Override
    public void onClick(View view) {

        Intrinsics.checkNotNullParameter(view, "view");
        // Clicks on any other view id are ignored.
        if (view.getId() == R.id.linear_agree_button) {
            CardDetailFillFormFragment cardPreviewFragment = new CardDetailFillFormFragment();
            {
                // Only checks that the CARD_CREATE_FIELD constant is non-null; the same constant
                // becomes the back-stack tag.
                String cardTag = CardDetailFillFormFragment.CARD_CREATE_FIELD;
                Intrinsics.checkNotNullExpressionValue(cardTag, "TAG");
            }

            navigateToFragment(cardPreviewFragment, CardDetailFillFormFragment.CARD_CREATE_FIELD, requestExtras, selectDataPosition, cardName, organization, cardInfo);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Intrinsics.checkNotNullParameter(menuItem, "item");
        // Same navigation as the agree button. super is still called afterwards and its result
        // returned.
        if (menuItem.getItemId() == R.id.agree_menu_item) {
            CardDetailFillFormFragment cardPreviewFragment = new CardDetailFillFormFragment();
            String cardTag = CardDetailFillFormFragment.CARD_CREATE_FIELD;
            Intrinsics.checkNotNullExpressionValue(cardTag, "TAG");
            navigateToFragment(cardPreviewFragment, CardDetailFillFormFragment.CARD_CREATE_FIELD, requestExtras, selectDataPosition, cardName, organization, cardInfo);
        }

        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        Intrinsics.checkNotNullParameter(menu, "menu");
        // Hides the agree item on every menu preparation, so the bottom button is the visible way
        // to agree. findItem relies on onCreateOptionsMenu having inflated this item.
        MenuItem inner = menu.findItem(R.id.agree_menu_item).setVisible(false);
        SpannableString outer = new SpannableString(inner.getTitle());
        // Colours the whole title white by spanning from 0 to its length.
        outer.setSpan(new ForegroundColorSpan(this.getResources().getColor(R.color.white)), 0, outer.length(), 0);
        inner.setTitle(outer);
        super.onPrepareOptionsMenu(menu);

    }

    @Override
    public void bindViews(View view) {
        // The toolbar comes from the activity, while the web view and the button come from this
        // fragment's layout. requireActivity throws if the fragment is detached.
        View findViewById = requireActivity().findViewById(R.id.toolbar);
        Intrinsics.checkNotNullExpressionValue(findViewById, "requireActivity().findViewById(R.id.toolbar)");
        this.toolbar = (Toolbar) findViewById;
        Intrinsics.checkNotNull(view);
        this.webView = view.findViewById(R.id.web_view_add_request);
        this.agreeButton = (LinearLayout)view.findViewById(R.id.linear_agree_button);
    }

    /**
     * Order matters here. bindViews must come first because resetState and setupToolbar use the
     * bound views. Any earlier progress dialog is dismissed before setupWebView, whose client shows
     * a new one.
     * requestExtras starts as a new empty Bundle on every inflate. readArguments must run before
     * setupWebView because termsCondition is the URL.
     */
    @Override
    public View inflateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        Intrinsics.checkNotNull(layoutInflater);
        View inflate = layoutInflater.inflate(R.layout.fragment_terms_and_condition, viewGroup, false);
        bindViews(inflate);
        resetState();
        setupToolbar();

        hideProgress();
        this.requestExtras = new Bundle();
        this.readArguments();
        WebView webView = this.webView;
        WebSettings wideViewSettings = null;
        WebSettings overviewSettings;
        if (webView == null) {
            overviewSettings = null;
        } else {
            overviewSettings = webView.getSettings();
        }

        // Overview mode together with a wide viewport lets the page lay out at its own width and
        // zoom out to fit the screen. Each step is skipped when no web view was bound.
        if (overviewSettings != null) {
            overviewSettings.setLoadWithOverviewMode(true);
        }

        WebView currentWebView = this.webView;
        if (currentWebView != null) {
            wideViewSettings = currentWebView.getSettings();
        }

        if (wideViewSettings != null) {
            wideViewSettings.setUseWideViewPort(true);
        }
        // Runs after these settings and after readArguments, so termsCondition holds the URL or
        // null.
        this.setupWebView(this.webView, termsCondition);
        // Turns on the options-menu callbacks, including onPrepareOptionsMenu, which hides the
        // agree item.
        this.setHasOptionsMenu(true);
        return inflate;
    }


}
