/*
 * Shows a web form for requesting a new institution inside a WebView, with the activity's toolbar
 * set up as a back-navigable, accessible heading. inflateView reads the fragment arguments first,
 * and setupWebView then builds the form URL from them and from stored user preferences, records it
 * in currentUrl and loads it. The WebViewClient reads that same field: onReceivedError compares
 * failing URLs against it to choose between an error dialog that pops the back stack and a
 * cache-first reload. Links using the sampleco or mailto scheme are handed to AppUtils.openLink
 * instead of loading in the page.
 */
package app.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.widget.Toolbar;

import java.util.Locale;
import java.util.Objects;

import app.auth.AppUrls;
import app.common.AppDialogs;
import app.common.AppUtils;
import app.common.DialogCallback;
import io.id123.responderid.R;
import organizations.Organization;
import prefs.SharedPreferenceData;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;

public final class AddRequestFragment extends BaseFragment {

    /**
     * Holds no state; its private constructor leaves this static instance as the only one.
     */
    public static final Companion Companion = new Companion();

    private WebView webViewAddRequest;
    private SharedPreferenceData sharedPreferenceData = new SharedPreferenceData();
    private String mInstituteType;
    private String mZipCode;
    private String mCountryCode;
    /**
     * Base form URL without the load-time suffix, set in setupWebView; onReceivedError uses it as
     * the prefix that identifies failures of the form itself.
     */
    private String currentUrl = "";

    public AddRequestFragment() {
        // Required empty public constructor
    }

    /**
     * Set up the arguments need to render this fragment
     *
     * @param savedInstanceState the saved instance state for this fragment
     */
    private void readArguments( Bundle savedInstanceState) {

        if (savedInstanceState != null) {
            Bundle arguments = getArguments();

            // String.valueOf turns a missing key into the text "null", so an absent
            // ORGANISATION_ZIP_CODE puts zip=null into the URL.
            mInstituteType = String.valueOf(arguments.getString("INSTITUTE_TYPE"));
            mZipCode = String.valueOf(arguments.getString("ORGANISATION_ZIP_CODE"));
            mCountryCode = String.valueOf(arguments.getString("PHONE_COUNTRY_SHORT_NAME"));
        }
    }

    /**
     * The activity's toolbar; it must be assigned before setupToolbar runs, because that method
     * dereferences it.
     */
    private Toolbar toolbar;

    /**
     * Each action-bar step fetches getActivity() again and is skipped when the activity or its
     * support action bar is absent, while the toolbar accessibility steps always run.
     */
    private void setupToolbar() {
        AppCompatActivity compatActivity = ((AppCompatActivity) getActivity());
        if (compatActivity != null) {
            ActionBar supportActionBar = compatActivity.getSupportActionBar();
            if (supportActionBar != null)
                supportActionBar.setDisplayHomeAsUpEnabled(true);
        }
        AppCompatActivity appCompatActivity = ((AppCompatActivity) getActivity());
        if (appCompatActivity != null) {
            ActionBar supportActionBar1 = appCompatActivity.getSupportActionBar();
            if (supportActionBar1 != null)
                supportActionBar1.setDisplayShowHomeEnabled(true);
        }
        AppCompatActivity appCompatActivity2 = ((AppCompatActivity) getActivity());
        ActionBar supportActionBar2 = appCompatActivity2 == null ? null : appCompatActivity2.getSupportActionBar();
        if (supportActionBar2 != null) {
            Activity activity = getActivity();
            supportActionBar2.setTitle(activity.getResources().getString(R.string.request_to_add_an_institution));
        }

        toolbar.setContentDescription(getString(R.string.request_to_add_an_institution));
        ViewCompat.setAccessibilityHeading(toolbar, true);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView(WebView webView) {

        webView.getSettings();
        // Together with setJavaScriptCanOpenWindowsAutomatically below, this lets page scripts ask
        // for new windows, which WebView routes to the chrome client from AppUtils.
        webView.getSettings().setSupportMultipleWindows(true);
        webView.setWebChromeClient(AppUtils.createWebChromeClient());

        WebViewClient webViewClient = new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Ends the progress indicator that inflateView showed before the first load.
                hideProgress();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Each new page load resets earlier errors and lets the user cancel the progress
                // indicator.
                clearErrors();
                setProgressCancelable(true);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Errors are handled only when isAdded() is true, and super is called in every case.
                if (isAdded()) {
                    // This branch and the next show the same dialog, so any failure whose URL
                    // starts with currentUrl ends in that dialog, whether or not cache-first mode
                    // was already set.
                    if ((view.getSettings().getCacheMode() == WebSettings.LOAD_CACHE_ELSE_NETWORK) && failingUrl != null && failingUrl.startsWith(currentUrl)) {
                        view.loadUrl("");
                        new AppDialogs(getActivity(), getResources().getString(R.string.error_title),
                                getResources().getString(R.string.no_internet_connection),
                                getResources().getString(android.R.string.ok), new DialogCallback() {
                            @Override
                            public void onNegativeButton() {

                            }

                            @Override
                            public void onPositiveButton() {
                                // OK pops the activity's top back-stack entry, leaving the failed
                                // form.
                                getActivity().getSupportFragmentManager().popBackStack();
                            }

                            @Override
                            public void onTextEntered(CharSequence input) {

                            }

                            @Override
                            public void onOptionSelected(int selectCode, String selectData, String selectDataUrl, Organization organization) {

                            }
                        });

                    } else if (failingUrl != null && failingUrl.startsWith(currentUrl)) {
                        view.loadUrl("");
                        new AppDialogs(getActivity(), getResources().getString(R.string.error_title),
                                getResources().getString(R.string.no_internet_connection),
                                getResources().getString(android.R.string.ok), new DialogCallback() {
                            @Override
                            public void onNegativeButton() {

                            }

                            @Override
                            public void onPositiveButton() {
                                getActivity().getSupportFragmentManager().popBackStack();
                            }

                            @Override
                            public void onTextEntered(CharSequence input) {

                            }

                            @Override
                            public void onOptionSelected(int selectCode, String selectData, String selectDataUrl, Organization organization) {

                            }
                        });
                    } else {
                        // retry the failed page from the cache
                        view.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                        // The cache mode stays set on the WebView, so a later failure matching
                        // currentUrl takes the first branch instead of retrying again.
                        view.loadUrl(currentUrl + AppUtils.buildUrlSuffix());
                    }
                }


                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Only the sampleco and mailto schemes are opened outside the page. They are
                // compared in lower case with Locale.ROOT, so MAILTO also matches. Returning true
                // stops the WebView from loading them, and false lets it load every other URL
                // itself.
                Uri mUri = Uri.parse(url);
                if (mUri != null) {
                  boolean areEqual = Objects.equals("sampleco", mUri.getScheme().toLowerCase(Locale.ROOT));
                  if (!areEqual && !Objects.equals("mailto", mUri.getScheme().toLowerCase(Locale.ROOT))) return false;

                    AppUtils.openLink(getActivity(), url);
                    return true;
                }

                return false;
            }

        };

        webView.setWebViewClient(webViewClient);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        // A non-empty SUCCESS_DASHBOARD preference selects the full query URL with location and
        // user details; otherwise the institute type is appended directly to AI_URL.
        boolean hasDashboard = sharedPreferenceData.getString(getActivity(), "SUCCESS_DASHBOARD").length() > 0;
        String url;
        if (hasDashboard) {
            String zipCode = mZipCode;
            String countryCode = mCountryCode;

            String fName = sharedPreferenceData.getString(getActivity(), "USER_FIRST_NAME");
            String lName = sharedPreferenceData.getString(getActivity(), "USER_LAST_NAME");
            String email = sharedPreferenceData.getString(getActivity(), "EMAIL_ID");

            // The user's names and email are joined as a query string and passed through
            // AppUtils.encodeBase64 into the single ui parameter; for example, type school, zip
            // 12345 and country US give AI_URL +
            // app=samplecofield&type=school&zip=12345&country=US&ui=… plus the suffix.
            url = AppUrls.AI_URL + "app=" + "samplecofield" + "&type=" + mInstituteType + "&zip=" + zipCode + "&country=" + countryCode + "&ui=" + AppUtils.encodeBase64("fname=" + fName + "&lname=" + lName + "&email=" + email) + AppUtils.buildUrlSuffix();
        } else {
            url = AppUrls.AI_URL + mInstituteType;
        }

        // currentUrl is recorded before loading so the error handler can match failures of this
        // load.
        currentUrl = url;
        webView.loadUrl(currentUrl + AppUtils.buildUrlSuffix());
    }




    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first removes items other menu contributors already added, so only what the
        // superclass adds remains; setHasOptionsMenu in inflateView makes this callback run.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }


    /**
     * Inflates the layout and sets up the toolbar and the web view.
     */
    @Override
    public View inflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View rootView = inflater.inflate(R.layout.fragment_add_request, container, false);

        // setup views
        webViewAddRequest = rootView.findViewById(R.id.web_view_add_request);
        // The toolbar belongs to the activity layout rather than this fragment's, so it is looked
        // up through requireActivity().
        toolbar = requireActivity().findViewById(R.id.toolbar);

        // setupToolbar
        setupToolbar();

        // show progress
        showProgress();

        // read arguments
        readArguments(new Bundle());
        // Arguments are read before setupWebView because the URL is built from mInstituteType,
        // mZipCode and mCountryCode. readArguments gets a non-null Bundle here, so the fields are
        // always read from getArguments().
        setupWebView(webViewAddRequest);


        setHasOptionsMenu(true);
        return rootView;
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
