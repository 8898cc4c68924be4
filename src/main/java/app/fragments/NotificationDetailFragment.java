/*
 * Shows one notification taken from the fragment arguments, either as a page in an embedded
 * WebView or as text with an optional video thumbnail. inflateView drives setup: it reads the
 * argument into the notification field, binds the views from it, sets the toolbar and options
 * menu, then takes the web path when the URL is marked for in-app viewing and the thumbnail path
 * otherwise. The archive menu item opens a confirmation dialog, and on confirm it gathers version,
 * app type, tokens and a timestamp and sends an archive request through NotificationArchiver. The
 * bus handlers then either delete the local row and pop the back stack after 500 ms, or show a
 * session error or a snackbar. The view fields are filled in bindViews and read later by callbacks
 * and the background task, so bindViews has to run first.
 */
package app.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.text.util.LinkifyCompat;

import app.notification.NotificationArchiver;
import app.notification.UpdateNotificationErrorEvent;
import app.notification.UpdateNotificationResponseEvent;

import com.dorbedex.dorbedex.MediaPlayerActivity;

import app.db.DashboardDatabase;


import io.id123.responderid.R;

import java.util.HashMap;
import java.util.Locale;

import app.notification.model.Notification;
import app.common.ErrorMessages;
import app.common.AppUtils;
import app.common.AppDialogs;
import app.common.DialogCallback;
import app.common.DateFormatter;
import organizations.Organization;
import prefs.SharedPreferenceData;
import com.squareup.otto.Subscribe;
import kotlin.Unit;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * The view fields below stay null until bindViews assigns them, and notification stays null until
 * loadNotificationArgument runs. Each read of a null field goes through
 * throwUninitializedPropertyAccessException, which throws instead of returning.
 */
public final class NotificationDetailFragment extends BaseFragment {
    /**
     * One shared extractor instance, built through the marker constructor, used by the background
     * thumbnail task to pull a frame from the video URL.
     */
    public static final ThumbnailExtractor companion = new ThumbnailExtractor(null);
    private ImageView landscapeThumbnail;
    private RelativeLayout childLayoutOfPlay;
    private Notification notification;
    private CoordinatorLayout coordinatorLayout;
    private WebView webView;
    private TextView instituteNameView;
    private ImageView playButton;
    private ImageView portraitThumbnail;
    private ProgressBar progressBar;
    /**
     * One archiver per fragment, used only by sendArchiveRequest.
     */
    private final NotificationArchiver notificationArchiver = new NotificationArchiver();
    /**
     * Used for reading stored values: region, user and device tokens, and the dashboard flag
     * checked by the error handler.
     */
    private final SharedPreferenceData sharedPreferenceData = new SharedPreferenceData();

    /**
     * These static accessors let the anonymous AsyncTask, WebViewClient and dialog callback read
     * the private fields through a plain static call. Each returns the field as it is, null
     * included.
     */
    public static final ImageView getPlayButton(NotificationDetailFragment fragment) {
        return fragment.playButton;
    }

    public static final ImageView getLandscapeThumbnail(NotificationDetailFragment fragment) {
        return fragment.landscapeThumbnail;
    }

    public static final ImageView getPortraitThumbnail(NotificationDetailFragment fragment) {
        return fragment.portraitThumbnail;
    }

    public static final Notification getNotification(NotificationDetailFragment fragment) {
        return fragment.notification;
    }

    public static final ProgressBar getProgressBar(NotificationDetailFragment fragment) {
        return fragment.progressBar;
    }

    public static final RelativeLayout getChildLayoutOfPlay(NotificationDetailFragment fragment) {
        return fragment.childLayoutOfPlay;
    }

    public static final WebView getWebView(NotificationDetailFragment fragment) {
        return fragment.webView;
    }

    public static final SharedPreferenceData getSharedPreferenceData(NotificationDetailFragment fragment) {
        return fragment.sharedPreferenceData;
    }

    /**
     * Static entry used by the confirmation dialog's positive button. It forwards all six values
     * unchanged to sendArchiveRequest.
     */
    public static final void archiveNotification(
            NotificationDetailFragment notificationDetailFragment,
            String versionCodeName,
            String appType,
            String notificationId,
            String userToken,
            String deviceToken,
            String timestamp) {

        notificationDetailFragment.sendArchiveRequest(
                versionCodeName,
                appType,
                notificationId,
                userToken,
                deviceToken,
                timestamp);
    }

    /**
     * The notification field is only assigned when getArguments() is non-null. Otherwise it stays null for
     * every later read in bindViews and inflateView.
     */
    private Unit loadNotificationArgument() {
        // Uses getArguments() only as a presence check, then reads through requireArguments(). If
        // the bundle has no NOTIFICATION_MODEL entry, checkNotNull throws a NullPointerException
        // rather than leaving the field unset.
        if (this.getArguments() != null) {
            Parcelable notificationExtra = this.requireArguments().getParcelable("NOTIFICATION_MODEL");
            Intrinsics.checkNotNull(notificationExtra);
            Intrinsics.checkNotNullExpressionValue(notificationExtra, "requireArguments().getPa\u2026nts.NOTIFICATION_MODEL)!!");
            Notification notification = (Notification) notificationExtra;
            this.notification = notification;
        }
        return Unit.INSTANCE;
    }

    /**
     * Builds the archive call from the caller's values plus the stored DEFAULT_REGION. It passes
     * the fixed action "archive" and the fragment itself to
     * NotificationArchiver.updateNotification.
     */
    private void sendArchiveRequest(
            String versionCodeName,
            String appType,
            String notificationId,
            String userToken,
            String deviceToken,
            String timestamp) {

        NotificationArchiver archiver = this.notificationArchiver;

        // The region is read from shared preferences on every request rather than cached. The call
        // then requires a non-null result.
        String region = this.sharedPreferenceData
                .getSharedPreference(
                        this.getActivity(),
                        "DEFAULT_REGION");

        Intrinsics.checkNotNullExpressionValue(region, "sharedPreferenceData.sha\u2026Constants.DEFAULT_REGION)");

        // Argument order matters: the fixed client string, version, app type, notification id,
        // user token, device token, action, timestamp, this fragment, and region last.
        archiver.updateNotification(
                "exampleclient",
                versionCodeName,
                appType,
                notificationId,
                userToken,
                deviceToken,
                "archive",
                timestamp,
                this,
                region);
    }

    /**
     * Prepares the WebView and loads the given URL into it. The client hooks drive the progress
     * indicator and catch links that use the app's own scheme. JavaScript and automatic window
     * opening are switched on, which is why the lint warning is suppressed.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void loadWebPage(String url) {
        // Hides the soft keyboard before the web page takes over the screen.
        AppUtils.hideKeyboard(this.getActivity());

        WebView webView = this.webView;

        // Each fresh read of webView below repeats this null check. If bindViews never ran, the
        // first check throws and nothing is loaded.
        if (webView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mWebView");
            webView = null;
        }

        // 0 is View.VISIBLE. The WebView overlays the detail content, and the options menu is
        // hidden so the archive item is not offered while a page is showing.
        webView.setVisibility(0);
        this.setMenuVisibility(false);

        WebView webView2 = this.webView;

        if (webView2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mWebView");
            webView2 = null;
        }

        webView2.getSettings();

        WebView webView3 = this.webView;

        if (webView3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mWebView");
            webView3 = null;
        }

        // Multiple-window support, together with setJavaScriptCanOpenWindowsAutomatically further
        // down, sends window.open requests to the chrome client instead of replacing the current
        // page.
        webView3.getSettings().setSupportMultipleWindows(true);

        WebView webView4 = this.webView;

        if (webView4 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mWebView");
            webView4 = null;
        }

        // The chrome client comes from AppUtils.createWebChromeClient, so window handling depends
        // on that factory.
        webView4.setWebChromeClient(AppUtils.createWebChromeClient());

        WebView webView5 = this.webView;

        if (webView5 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mWebView");
            webView5 = null;
        }

        // Progress starts in onPageStarted and is hidden again in onPageFinished or
        // onReceivedError, so each load that ends either way clears the indicator.
        webView5.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                Intrinsics.checkNotNullParameter(view, "view");
                Intrinsics.checkNotNullParameter(url, "url");

                // Works on the scheme of the finished URL. A URL that parses without a scheme
                // makes the checkNotNull below throw a NullPointerException inside the callback.
                String scheme = Uri.parse(url)
                        .getScheme();

                Intrinsics.checkNotNull(scheme);
                Intrinsics.checkNotNullExpressionValue(scheme, "parse(url)\n                    .scheme!!");

                Locale root = Locale.ROOT;
                Intrinsics.checkNotNullExpressionValue(root, "ROOT");

                String lowerScheme = scheme
                        .toLowerCase(root);

                Intrinsics.checkNotNullExpressionValue(lowerScheme, "this as java.lang.String).toLowerCase(locale)");

                // Links with the app's own scheme close the web view and are handed to the app
                if (Intrinsics.areEqual("exampleapp", lowerScheme)) {
                    // Inside the callback the field is read through the static accessor, with the
                    // same null check as the outer method.
                    WebView webView = getWebView(NotificationDetailFragment.this);

                    if (webView == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("mWebView");
                        webView = null;
                    }

                    // Order: the page is hidden and the close icon set before the URL is passed to
                    // AppUtils.openLink.
                    webView.setVisibility(8);

                    // Swaps the toolbar's up indicator to a close icon, as set by showCloseIcon.
                    NotificationDetailFragment.this
                            .showCloseIcon();

                    // getActivity() can be null once the fragment is detached. checkNotNull then
                    // throws before the back stack is touched.
                    androidx.fragment.app.FragmentActivity activity =
                            NotificationDetailFragment.this
                                    .getActivity();

                    Intrinsics.checkNotNull(activity);

                    // Pops the host activity's fragment back stack, which removes this detail
                    // screen before the link is handed to AppUtils.openLink.
                    activity.getSupportFragmentManager()
                            .popBackStack();

                    AppUtils.openLink(
                            NotificationDetailFragment.this.getActivity(),
                            url);
                }

                // Runs for every finished page, whether or not the scheme matched.
                NotificationDetailFragment.this
                        .hideProgress();
            }

            // Shows the progress indicator at the start of each page load and marks it cancelable
            // through the base fragment.
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Intrinsics.checkNotNullParameter(view, "view");
                Intrinsics.checkNotNullParameter(url, "url");

                NotificationDetailFragment.this
                        .showProgress();

                NotificationDetailFragment.this
                        .setProgressCancelable(true);
            }

            // This overload is called for failing resources in general, not only the main page, so
            // a single broken image also hides the progress indicator.
            @Override
            public void onReceivedError(
                    WebView view,
                    WebResourceRequest request,
                    WebResourceError error) {

                Intrinsics.checkNotNullParameter(view, "view");
                Intrinsics.checkNotNullParameter(request, "request");
                Intrinsics.checkNotNullParameter(error, "error");

                // Keeps the default WebViewClient handling before the progress indicator is
                // hidden.
                super.onReceivedError(
                        view,
                        request,
                        error);

                NotificationDetailFragment.this
                        .hideProgress();
            }
        });

        WebView webView6 = this.webView;

        if (webView6 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mWebView");
            webView6 = null;
        }

        // 5120 × 1024 = 5,242,880 bytes, a 5 MB ceiling for the app cache. The cache lives under
        // the application cache directory set next.
        webView6.getSettings()
                .setAppCacheMaxSize(5120L * 1024L);

        WebView webView7 = this.webView;

        if (webView7 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mWebView");
            webView7 = null;
        }

        // requireActivity() throws if the fragment is not attached at this point.
        webView7.getSettings()
                .setAppCachePath(
                        this.requireActivity()
                                .getApplicationContext()
                                .getCacheDir()
                                .getAbsolutePath());

        WebView webView8 = this.webView;

        if (webView8 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mWebView");
            webView8 = null;
        }

        // -1 is WebSettings.LOAD_DEFAULT, which lets normal HTTP cache rules decide. It is set
        // first so the offline branch below can override it.
        webView8.getSettings()
                .setCacheMode(-1);

        // When there is no network, mode 1 (LOAD_CACHE_ELSE_NETWORK) serves any cached copy even
        // if it has expired, so a page seen before can still open offline.
        if (!AppUtils.isNetworkConnected(this.getActivity())) {
            WebView webView9 = this.webView;

            if (webView9 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mWebView");
                webView9 = null;
            }

            webView9.getSettings()
                    .setCacheMode(1);
        }

        WebView webView9 = this.webView;

        if (webView9 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mWebView");
            webView9 = null;
        }

        // JavaScript is enabled for every page this method loads, whatever its origin.
        webView9.getSettings()
                .setJavaScriptEnabled(true);

        WebView webView10 = this.webView;

        if (webView10 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mWebView");
            webView10 = null;
        }

        // Lets scripts open windows without a user gesture, which works together with
        // setSupportMultipleWindows above.
        webView10.getSettings()
                .setJavaScriptCanOpenWindowsAutomatically(true);

        WebView webView11 = this.webView;

        if (webView11 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mWebView");
            webView11 = null;
        }

        // Every setting and both clients are applied before loadUrl, so the first load already
        // uses them.
        webView11.loadUrl(url);
    }

    /**
     * Click handler for the play button. It starts MediaPlayerActivity through
     * AppUtils.startActivityAnnounce, passing the notification's video URL under the key VIDEO_URL
     * in a new empty extras bundle.
     */
    private static void onPlayButtonClick(NotificationDetailFragment this$0, View view) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");

        androidx.fragment.app.FragmentActivity activity = this$0.getActivity();
        Bundle extras = new Bundle();

        Notification notification = this$0.notification;

        if (notification == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mNotification");
            notification = null;
        }

        // The video URL can be null here; bindViews only hides the play area when the URL is empty
        // or null, and startActivityAnnounce receives whatever getVideoUrl returns.
        AppUtils.startActivityAnnounce(
                activity,
                MediaPlayerActivity.class,
                extras,
                "VIDEO_URL",
                notification.getVideoUrl(),
                true,
                "");
    }

    /**
     * Runs from the Handler posted 500 ms after a successful archive. Nothing happens unless isAdded()
     * is true at that moment.
     */
    private static void popBackStackDelayed(NotificationDetailFragment this$0) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");

        // The fragment may be removed during the 500 ms delay. getParentFragmentManager() throws
        // IllegalStateException when the fragment has no manager, and the isAdded() check avoids
        // that.
        if (this$0.isAdded()) {
            if (this$0.isAdded()) {
                this$0.getParentFragmentManager()
                        .popBackStack();
            }
        }
    }

    /**
     * Turns on the up arrow, shows the home affordance and sets the title on the host's support
     * action bar. The host must be an AppCompatActivity, or the cast throws ClassCastException. An
     * activity without a support action bar makes checkNotNull throw.
     */
    private void setupToolbar(String title) {
        AppCompatActivity activity = (AppCompatActivity) this.getActivity();
        Intrinsics.checkNotNull(activity);

        androidx.appcompat.app.ActionBar actionBar = activity.getSupportActionBar();
        Intrinsics.checkNotNull(actionBar);

        actionBar.setDisplayHomeAsUpEnabled(true);

        AppCompatActivity activity1 = (AppCompatActivity) this.getActivity();
        Intrinsics.checkNotNull(activity1);

        androidx.appcompat.app.ActionBar actionBar1 = activity1.getSupportActionBar();
        Intrinsics.checkNotNull(actionBar1);

        actionBar1.setDisplayShowHomeEnabled(true);

        AppCompatActivity activity3 = (AppCompatActivity) this.getActivity();
        Intrinsics.checkNotNull(activity3);

        androidx.appcompat.app.ActionBar actionBar3 = activity3.getSupportActionBar();
        Intrinsics.checkNotNull(actionBar3);

        actionBar3.setTitle(title);
    }

    /**
     * Adds tappable phone, email and web links to the text that is already set, so the caller must
     * call setText first. The link color is reapplied after each pass and covers every link span
     * in the view.
     */
    private void linkifyText(TextView textView) {
        // sPhoneNumberMatchFilter only accepts matches with at least five digits. The transform
        // filter reduces the match to its digits before tel: is put in front.
        Linkify.addLinks(
                textView,
                Patterns.PHONE,
                "tel:",
                Linkify.sPhoneNumberMatchFilter,
                Linkify.sPhoneNumberTransformFilter);

        // LinkMovementMethod is what makes the link spans respond to taps; without it they would
        // only be colored.
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        textView.setLinkTextColor(
                this.requireActivity()
                        .getResources()
                        .getColor(R.color.link_color));

        // Email matches get mailto: put in front, so tapping one opens a mail intent.
        Linkify.addLinks(
                textView,
                Patterns.EMAIL_ADDRESS,
                "mailto:");

        textView.setLinkTextColor(
                this.requireActivity()
                        .getResources()
                        .getColor(R.color.link_color));

        LinkifyCompat.addLinks(
                textView,
                Patterns.WEB_URL,
                "https://",
                new String[]{"http://"},
                null,
                null);

        textView.setLinkTextColor(
                this.requireActivity()
                        .getResources()
                        .getColor(R.color.link_color));
    }

    /**
     * Uses requireActivity() as an AppCompatActivity, with the same cast requirement as setupToolbar.
     */
    public final void showCloseIcon() {
        // Shares the host-cast requirement of setupToolbar. The close drawable replaces the up
        // arrow until something sets the indicator again.
        androidx.appcompat.app.ActionBar actionBar = ((AppCompatActivity) this.requireActivity())
                .getSupportActionBar();

        Intrinsics.checkNotNull(actionBar);

        actionBar.setHomeAsUpIndicator(R.drawable.ic_close);
    }

    /**
     * Clears the menu first so items left by another fragment or an earlier inflation are not
     * doubled. It then inflates the archive menu and styles the items only after super has had its
     * turn.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Intrinsics.checkNotNullParameter(menu, "menu");
        Intrinsics.checkNotNullParameter(inflater, "inflater");

        menu.clear();
        inflater.inflate(R.menu.fragment_archive, menu);
        super.onCreateOptionsMenu(menu, inflater);

        AppUtils.style_menu_items(this.getActivity(), menu);
    }

    /**
     * An error code that ErrorMessages lists goes to AppUtils.handleSessionError only when
     * SUCCESS_DASHBOARD holds a non-empty value. An empty value, or an unknown code, falls through
     * to a snackbar on the coordinator layout.
     */
    @Subscribe
    public void onUpdateNotificationDataErrorEvent(UpdateNotificationErrorEvent updateNotificationErrorEvent) throws Exception {
        Intrinsics.checkNotNullParameter(updateNotificationErrorEvent, "updateNotificationErrorEvent");

        // A fresh ErrorMessages list decides whether the code counts as a session-type error.
        boolean contains = new ErrorMessages()
                .getErrorCodes()
                .contains(updateNotificationErrorEvent.getErrorCode());

        CoordinatorLayout layout = null;

        if (contains) {
            CharSequence dashboardFile = this.sharedPreferenceData
                    .getSharedPreference(this.getActivity(), "SUCCESS_DASHBOARD");

            Intrinsics.checkNotNullExpressionValue(dashboardFile, "sharedPreferenceData.sha\u2026SHBOARD\n                )");

            // For example, an empty string stored under SUCCESS_DASHBOARD gives length 0, so even
            // a listed code skips handleSessionError and shows a snackbar.
            boolean hasDashboardFile = dashboardFile.length() > 0;

            if (hasDashboardFile) {
                // The session handler takes over completely; no snackbar is shown on this branch.
                AppUtils.handleSessionError(
                        this.getActivity(),
                        this.sharedPreferenceData,
                        updateNotificationErrorEvent.getErrorCode(),
                        updateNotificationErrorEvent.getErrorMessage());

                return;
            }

            // Both branches need the coordinator layout from bindViews. It throws if bindViews has
            // not run.
            CoordinatorLayout coordinatorLayout = this.coordinatorLayout;

            if (coordinatorLayout != null) {
                layout = coordinatorLayout;
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("mCoordinatorLayout");
            }
        } else {
            CoordinatorLayout coordinatorLayout = this.coordinatorLayout;

            if (coordinatorLayout != null) {
                layout = coordinatorLayout;
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("mCoordinatorLayout");
            }
        }

        // The snackbar text comes from ErrorMessages.getErrorMessage for the event's code and
        // message, so unknown codes can still produce readable text.
        AppUtils.showSnackbarOnLayout(
                layout,
                ErrorMessages.getErrorMessage(
                        this.getActivity(),
                        updateNotificationErrorEvent.getErrorCode(),
                        updateNotificationErrorEvent.getErrorMessage()),
                true);
    }

    /**
     * Handles the reply to an update request. Only a status equal to "success", ignoring case
     * ("SUCCESS" also matches), has any effect; any other status is dropped silently.
     */
    @Subscribe
    public void onUpdateNotificationDataResponseEvent(UpdateNotificationResponseEvent updateNotificationResponseEvent) {
        Intrinsics.checkNotNullParameter(updateNotificationResponseEvent, "updateNotificationResponseEvent");

        boolean isSuccessful = StringsKt.equals(
                updateNotificationResponseEvent.getResponse()
                        .getStatus(),
                "success",
                true);

        if (isSuccessful) {
            // A new DashboardDatabase over the host activity removes the local copy by the
            // notification's id before the screen closes.
            DashboardDatabase dashboardDatabase = new DashboardDatabase(this.getActivity());

            Notification notification = this.notification;

            if (notification == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mNotification");
                notification = null;
            }

            dashboardDatabase.deleteNotification(notification.getId());

            (new Handler())
                    .postDelayed((Runnable) (new Runnable() {
                        // The pop is posted 500 ms later on the Handler of the thread that
                        // delivered the event. popBackStackDelayed checks isAdded() when it runs.
                        @Override
                        public void run() {
                            NotificationDetailFragment.popBackStackDelayed(NotificationDetailFragment.this);
                        }
                    }), 500L);
        }
    }

    /**
     * Selecting archive only opens a confirmation dialog. The request is sent from
     * onPositiveButton, and cancel does nothing. super.onOptionsItemSelected decides the return
     * value for every item, archive included.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intrinsics.checkNotNullParameter(item, "item");

        int itemId = item.getItemId();

        // Only the archive item is handled here; every other item goes straight to super.
        if (itemId == R.id.archive_menu_item) {
            // The dialog's title, message and button labels are resource strings read through
            // requireActivity(), so this branch throws if the fragment is detached.
            new AppDialogs(
                    this.getActivity(),
                    this.requireActivity()
                            .getResources()
                            .getString(R.string.confirmed_required_revoke),
                    this.requireActivity()
                            .getResources()
                            .getString(R.string.are_you_sure_you_want_to_archive_this_notification),
                    this.requireActivity()
                            .getResources()
                            .getString(R.string.yes_continue),
                    this.requireActivity()
                            .getResources()
                            .getString(android.R.string.cancel),
                    new DialogCallback() {
                        // The text-entry and option-selection callbacks only check their arguments
                        // for null; this dialog uses only the two buttons.
                        @Override
                        public void onTextEntered(CharSequence input) {
                            Intrinsics.checkNotNullParameter(input, "input");
                        }

                        @Override
                        public void onOptionSelected(
                                int position,
                                String selectData,
                                String selectDataUrl,
                                Organization organization) {

                            Intrinsics.checkNotNullParameter(selectData, "selectData");
                            Intrinsics.checkNotNullParameter(selectDataUrl, "selectDataUrl");
                            Intrinsics.checkNotNullParameter(organization, "organization");
                        }

                        @Override
                        public void onPositiveButton() {
                            // Any failure while gathering values is caught and printed, and no
                            // request is sent. A null notification id, checked with checkNotNull
                            // below, is one such case.
                            try {
                                NotificationDetailFragment fragment = NotificationDetailFragment.this;

                                // The version string comes from AppUtils.getVersionString with
                                // false as its flag.
                                String versionCodeName = AppUtils.getVersionString(
                                        fragment.getActivity(),
                                        false);

                                Intrinsics.checkNotNullExpressionValue(versionCodeName, "getVersionCodeName(\n    \u2026                        )");

                                Activity activity = NotificationDetailFragment.this
                                        .getActivity();

                                Intrinsics.checkNotNull(activity);

                                // getActivity() is checked for non-null before the app_type
                                // resource is read.
                                String appType = activity
                                        .getResources()
                                        .getString(R.string.app_type);

                                Intrinsics.checkNotNullExpressionValue(appType, "activity!!.resources\n   \u2026String(R.string.app_type)");

                                Notification notification = NotificationDetailFragment.getNotification(NotificationDetailFragment.this);

                                if (notification == null) {
                                    Intrinsics.throwUninitializedPropertyAccessException("mNotification");
                                    notification = null;
                                }

                                String notificationId = notification.getId();
                                Intrinsics.checkNotNull(notificationId);

                                // The user and device tokens are read from shared preferences
                                // under USER_TOKEN and DEVICE_TOKEN at the moment of confirmation.
                                String userToken = NotificationDetailFragment.getSharedPreferenceData(NotificationDetailFragment.this)
                                        .getSharedPreference(NotificationDetailFragment.this.getActivity(), "USER_TOKEN");

                                Intrinsics.checkNotNullExpressionValue(userToken, "sharedPreferenceData.sha\u2026                        )");

                                String deviceToken = NotificationDetailFragment.getSharedPreferenceData(NotificationDetailFragment.this)
                                        .getSharedPreference(NotificationDetailFragment.this.getActivity(), "DEVICE_TOKEN");

                                Intrinsics.checkNotNullExpressionValue(deviceToken, "sharedPreferenceData.sha\u2026                        )");

                                // The timestamp is taken when the user confirms, not when the menu
                                // item was tapped.
                                String timestamp = (new DateFormatter())
                                        .currentTimestamp();

                                Intrinsics.checkNotNullExpressionValue(timestamp, "DateFormatter().currentTimestamp()");

                                NotificationDetailFragment.archiveNotification(
                                        fragment,
                                        versionCodeName,
                                        appType,
                                        notificationId,
                                        userToken,
                                        deviceToken,
                                        timestamp);
                            } catch (Exception exception) {
                                exception.printStackTrace();
                            }
                        }

                        @Override
                        public void onNegativeButton() {
                        }
                    });
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Finds and caches every view this screen uses and fills the institute name, date, description
     * and play controls from the notification field. That field must already be set, or the first
     * read throws UninitializedPropertyAccessException. Each findViewById result is checked for
     * non-null, so a layout without one of these ids fails here.
     */
    @Override
    public void bindViews(View view) {
        Intrinsics.checkNotNull(view);

        View webViewFragment = view.findViewById(R.id.web_view);
        Intrinsics.checkNotNullExpressionValue(webViewFragment, "view!!.findViewById(R.id.web_view)");
        this.webView = (WebView) webViewFragment;

        View coordinatorLayoutFragment = view.findViewById(R.id.coordinatorLayout);
        Intrinsics.checkNotNullExpressionValue(coordinatorLayoutFragment, "view.findViewById(R.id.coordinatorLayout)");
        this.coordinatorLayout = (CoordinatorLayout) coordinatorLayoutFragment;

        View portraitThumbnailView = view.findViewById(R.id.video_thumbnail_portrait);
        Intrinsics.checkNotNullExpressionValue(portraitThumbnailView, "view.findViewById(R.id.video_thumbnail_portrait)");
        this.portraitThumbnail = (ImageView) portraitThumbnailView;

        View landscapeThumbnailView = view.findViewById(R.id.video_thumbnail_landscape);
        Intrinsics.checkNotNullExpressionValue(landscapeThumbnailView, "view.findViewById(R.id.video_thumbnail_landscape)");
        this.landscapeThumbnail = (ImageView) landscapeThumbnailView;

        View progressBarView = view.findViewById(R.id.progress_view);
        Intrinsics.checkNotNullExpressionValue(progressBarView, "view.findViewById(R.id.progress_view)");
        this.progressBar = (ProgressBar) progressBarView;

        // The outer play layout is kept only in this local variable; it is used further down to
        // hide the whole play area when there is no video.
        RelativeLayout layoutPlay = (RelativeLayout) view.findViewById(R.id.layout_of_play);

        View relativeChildLayoutPlayView = view.findViewById(R.id.child_layout_of_play);
        Intrinsics.checkNotNullExpressionValue(relativeChildLayoutPlayView, "view.findViewById(R.id.child_layout_of_play)");
        this.childLayoutOfPlay = (RelativeLayout) relativeChildLayoutPlayView;

        RelativeLayout childLayout = this.childLayoutOfPlay;

        if (childLayout == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mRelativeChildLayoutPlay");
            childLayout = null;
        }

        // The child play layout gets a gray background; the thumbnail task later shows it while
        // loading and hides it when done.
        childLayout.setBackgroundResource(R.color.gray_color_vector);

        View texViewDetailInstituteNameView = view.findViewById(R.id.detail_institute_name);
        Intrinsics.checkNotNullExpressionValue(texViewDetailInstituteNameView, "view.findViewById<TextVi\u2026id.detail_institute_name)");

        TextView texViewDetailInstituteName = (TextView) texViewDetailInstituteNameView;
        this.instituteNameView = texViewDetailInstituteName;

        if (texViewDetailInstituteName == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mTexViewDetailInstituteName");
            texViewDetailInstituteName = null;
        }

        Notification notification = this.notification;

        if (notification == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mNotification");
            notification = null;
        }

        texViewDetailInstituteName.setText(notification.getInstituteName());

        TextView textViewDetailDateOfNotification = (TextView) view.findViewById(R.id.detail_date_of_notification);

        // A date that cannot be parsed is caught here, and the date view keeps whatever the layout
        // gave it, so the rest of the binding still runs.
        try {
            DateFormatter dateFormatter = new DateFormatter();

            Notification notificationDate = this.notification;

            if (notificationDate == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mNotification");
                notificationDate = null;
            }

            String date = notificationDate.getCreatedDate();

            // Replaces each literal "Z" with "+0000", case-sensitive. For example, "10:00:00Z"
            // becomes "10:00:00+0000". A null date stays null and is passed on to formatDate as
            // is.
            date = date == null ? null : StringsKt.replace(
                    date,
                    "Z",
                    "+0000",
                    false);

            // formatDate outputs the "MMM d, yyyy" pattern: short month name, day without a
            // leading zero, four-digit year.
            textViewDetailDateOfNotification.setText(
                    dateFormatter
                            .formatDate(date, "MMM d, yyyy"));
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        TextView textViewDetailDescOfNotification = (TextView) view.findViewById(R.id.detail_desc_of_notification);

        Notification notificationDescription = this.notification;

        if (notificationDescription == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mNotification");
            notificationDescription = null;
        }

        // The description is set before linkifyText, because the link passes run over the text
        // already in the view.
        textViewDetailDescOfNotification.setText(notificationDescription.getDescription());

        Intrinsics.checkNotNullExpressionValue(textViewDetailDescOfNotification, "mTextViewDetailDescOfNotification");
        this.linkifyText(textViewDetailDescOfNotification);

        View playButtonView = view.findViewById(R.id.play_button);
        Intrinsics.checkNotNullExpressionValue(playButtonView, "view.findViewById(R.id.play_button)");
        this.playButton = (ImageView) playButtonView;

        Notification notificationVideo = this.notification;

        if (notificationVideo == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mNotification");
            notificationVideo = null;
        }

        // AppUtils.isEmptyOrNull is true for a missing video URL, and 8 (View.GONE) then removes
        // the whole play area from the layout.
        if (AppUtils.isEmptyOrNull(notificationVideo.getVideoUrl())) {
            layoutPlay.setVisibility(8);
        }

        ImageView playButton = this.playButton;

        if (playButton == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mImageViewPlayButton");
            playButton = null;
        }

        NotificationDetailFragment fragment = this;

        // The listener holds the fragment and sends clicks to onPlayButtonClick. The listener is
        // attached even when the play area is hidden.
        playButton.setOnClickListener((View.OnClickListener) (new View.OnClickListener() {
            public final void onClick(View view) {
                NotificationDetailFragment.onPlayButtonClick(fragment, view);
            }
        }));
    }

    /**
     * Builds the screen: inflates the layout, loads the argument, binds views, sets the toolbar
     * and menu, then chooses the web page or the thumbnail task. The anonymous AsyncTask keeps a
     * reference to the fragment, and the lint warning about that is suppressed.
     */
    @SuppressLint("StaticFieldLeak")
    @Override
    public View inflateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        Intrinsics.checkNotNull(inflater);

        // attachToRoot is false, so the fragment framework adds the returned view to the
        // container.
        View view = inflater.inflate(
                R.layout.fragment_notification_detail,
                container,
                false);

        // loadNotificationArgument must run before bindViews, because bindViews reads the
        // notification field right away.
        this.loadNotificationArgument();
        this.bindViews(view);

        // The toolbar title is the notifications string resource, not anything from the
        // notification itself.
        String notifications = this.requireActivity()
                .getResources()
                .getString(R.string.notifications);

        Intrinsics.checkNotNullExpressionValue(notifications, "requireActivity().resour\u2026g(R.string.notifications)");

        this.setupToolbar(notifications);
        // Without setHasOptionsMenu(true), onCreateOptionsMenu would never be called and the
        // archive item would not appear.
        this.setHasOptionsMenu(true);

        Notification notificationViewInApp = this.notification;

        if (notificationViewInApp == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mNotification");
            notificationViewInApp = null;
        }

        // For example, a non-empty URL with open type "VIEW_IN_APP" (any case) loads the web page.
        // An empty URL, or any other open type, takes the thumbnail path instead.
        boolean urlOpenInApp = !AppUtils.isEmptyOrNull(notificationViewInApp.getUrl())
                && StringsKt.equals(
                notificationViewInApp.getUrlOpenType(),
                "view_in_app",

                true);

        if (urlOpenInApp) {
            Notification notificationUrl = this.notification;

            if (notificationUrl == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mNotification");
                notificationUrl = null;
            }

            String urlString = notificationUrl.getUrl();

            // The extra null check keeps loadWebPage from being called with a null URL.
            if (urlString != null) {
                this.loadWebPage(urlString);
            }
        } else {
            // The thumbnail path runs even when there is no video URL. doInBackground then returns
            // null and onPostExecute only hides the loading views.
            new AsyncTask<Void, Void, Bitmap>() {
                // Runs off the main thread because reading a frame from a remote video can block
                // on network and decoding. Any Throwable is printed and turned into a null result.
                protected Bitmap doInBackground(Void... params) {
                    Intrinsics.checkNotNullParameter(params, "params");

                    Bitmap videoBitMap = null;

                    try {
                        Notification mNotification = getNotification(NotificationDetailFragment.this);

                        if (mNotification == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("mNotification");
                            mNotification = null;
                        }

                        String videoUrl = mNotification.getVideoUrl();

                        // extractFrame can throw the Throwable raised by retrieveFrame without
                        // declaring it; the catch below handles it.
                        if (videoUrl != null) {
                            videoBitMap = NotificationDetailFragment.ThumbnailExtractor.extractFrame(
                                    NotificationDetailFragment.companion,
                                    videoUrl);
                        }
                    } catch (Throwable exception) {
                        exception.printStackTrace();
                    }

                    return videoBitMap;
                }

                // Runs on the main thread. A non-null frame picks the orientation, fills that
                // thumbnail and shows the play button. Both cases then hide the play overlay and
                // the progress bar.
                protected void onPostExecute(Bitmap bitMap) {
                    if (bitMap != null) {
                        ImageView imageViewThumbnail = null;

                        // Strictly wider counts as landscape. For example, 1920×1080 shows the
                        // landscape view, while a square 1080×1080 frame goes to the portrait
                        // branch.
                        if (bitMap.getWidth() > bitMap.getHeight()) {
                            ImageView mImageViewThumbnailLandscape = getLandscapeThumbnail(NotificationDetailFragment.this);

                            if (mImageViewThumbnailLandscape == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("mImageViewThumbnailLandscape");
                                mImageViewThumbnailLandscape = null;
                            }

                            mImageViewThumbnailLandscape.setVisibility(0);

                            ImageView mImageViewThumbnailPortrait = getPortraitThumbnail(NotificationDetailFragment.this);

                            if (mImageViewThumbnailPortrait == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("mImageViewThumbnailPortrait");
                                mImageViewThumbnailPortrait = null;
                            }

                            mImageViewThumbnailPortrait.setVisibility(8);

                            // The chosen thumbnail view is kept in imageViewThumbnail so one
                            // setImageBitmap call below serves both branches.
                            imageViewThumbnail = getLandscapeThumbnail(NotificationDetailFragment.this);

                            if (imageViewThumbnail == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("mImageViewThumbnailLandscape");
                                imageViewThumbnail = null;
                            }
                        } else {
                            ImageView mImageViewThumbnailLandscape = getLandscapeThumbnail(NotificationDetailFragment.this);

                            if (mImageViewThumbnailLandscape == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("mImageViewThumbnailLandscape");
                                mImageViewThumbnailLandscape = null;
                            }

                            mImageViewThumbnailLandscape.setVisibility(8);

                            ImageView mImageViewThumbnailPortrait = getPortraitThumbnail(NotificationDetailFragment.this);

                            if (mImageViewThumbnailPortrait == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("mImageViewThumbnailPortrait");
                                mImageViewThumbnailPortrait = null;
                            }

                            mImageViewThumbnailPortrait.setVisibility(0);

                            imageViewThumbnail = getPortraitThumbnail(NotificationDetailFragment.this);

                            if (imageViewThumbnail == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("mImageViewThumbnailPortrait");
                                imageViewThumbnail = null;
                            }
                        }

                        imageViewThumbnail.setImageBitmap(bitMap);

                        ImageView mImageViewPlayButton = getPlayButton(NotificationDetailFragment.this);

                        if (mImageViewPlayButton == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("mImageViewPlayButton");
                            mImageViewPlayButton = null;
                        }

                        // The play button only becomes visible once a frame was found; a failed
                        // extraction leaves it hidden from onPreExecute.
                        mImageViewPlayButton.setVisibility(0);
                    }

                    // On every result, frame or null, the gray child layout is hidden again.
                    RelativeLayout mRelativeChildLayoutPlay = getChildLayoutOfPlay(NotificationDetailFragment.this);

                    if (mRelativeChildLayoutPlay == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("mRelativeChildLayoutPlay");
                        mRelativeChildLayoutPlay = null;
                    }

                    mRelativeChildLayoutPlay.setVisibility(8);

                    ProgressBar mProgressBar = getProgressBar(NotificationDetailFragment.this);

                    if (mProgressBar == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("mProgressBar");
                        mProgressBar = null;
                    }

                    mProgressBar.setVisibility(8);
                }

                // Runs on the main thread before the background work. It shows the progress bar
                // and gray overlay and hides both thumbnails and the play button, so nothing stale
                // is shown while the frame loads.
                protected void onPreExecute() {
                    super.onPreExecute();

                    ProgressBar mProgressBar = getProgressBar(NotificationDetailFragment.this);

                    if (mProgressBar == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("mProgressBar");
                        mProgressBar = null;
                    }

                    mProgressBar.setVisibility(0);

                    RelativeLayout mRelativeChildLayoutPlay = getChildLayoutOfPlay(NotificationDetailFragment.this);

                    if (mRelativeChildLayoutPlay == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("mRelativeChildLayoutPlay");
                        mRelativeChildLayoutPlay = null;
                    }

                    mRelativeChildLayoutPlay.setVisibility(0);

                    ImageView mImageViewThumbnailLandscape = getLandscapeThumbnail(NotificationDetailFragment.this);

                    if (mImageViewThumbnailLandscape == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("mImageViewThumbnailLandscape");
                        mImageViewThumbnailLandscape = null;
                    }

                    mImageViewThumbnailLandscape.setVisibility(8);

                    ImageView mImageViewThumbnailPortrait = getPortraitThumbnail(NotificationDetailFragment.this);

                    if (mImageViewThumbnailPortrait == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("mImageViewThumbnailPortrait");
                        mImageViewThumbnailPortrait = null;
                    }

                    mImageViewThumbnailPortrait.setVisibility(8);

                    ImageView mImageViewPlayButton = getPlayButton(NotificationDetailFragment.this);

                    if (mImageViewPlayButton == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("mImageViewPlayButton");
                        mImageViewPlayButton = null;
                    }

                    mImageViewPlayButton.setVisibility(8);
                }
            }.execute();
        }

        return view;
    }

    /**
     * Reads the first frame of a video to use as its thumbnail.
     */
    public static final class ThumbnailExtractor {
        /**
         * The marker constructor below is the form used to build the shared companion instance; it
         * simply delegates here.
         */
        private ThumbnailExtractor() {
        }

        public ThumbnailExtractor(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Opens the URL with an empty header map, reads one frame and always releases the
         * retriever in finally. Any Exception, including a null frame caught by checkNotNull, is
         * printed and rethrown as a plain Throwable that keeps only the message.
         */
        private Bitmap retrieveFrame(String videoUrl) throws Throwable {
            MediaMetadataRetriever mediaMetadataRetriever = null;

            try {
                mediaMetadataRetriever = new MediaMetadataRetriever();

                mediaMetadataRetriever.setDataSource(
                        videoUrl,
                        new HashMap());

                // getFrameAtTime() without a time lets the retriever pick the frame. It can return
                // null, which checkNotNull turns into an exception.
                Bitmap bitMap = mediaMetadataRetriever
                        .getFrameAtTime();

                Intrinsics.checkNotNull(bitMap);
                Intrinsics.checkNotNullExpressionValue(bitMap, "mediaMetadataRetriever.frameAtTime!!");

                return bitMap;
            } catch (Exception exception) {
                exception.printStackTrace();
                throw new Throwable(exception.getMessage());
            } finally {
                // The null check covers a failure in the MediaMetadataRetriever constructor, where
                // there is nothing to release.
                if (mediaMetadataRetriever != null) {
                    mediaMetadataRetriever.release();
                }
            }
        }

        /**
         * Static entry used by the background task. It calls retrieveFrame and lets its checked
         * Throwable escape through rethrow without a throws clause.
         */
        public static final Bitmap extractFrame(ThumbnailExtractor thumbnailExtractor, String videoUrl) {
            try {
                return thumbnailExtractor.retrieveFrame(videoUrl);
            } catch (Throwable throwable) {
                throw rethrow(throwable);
            }
        }

        /**
         * Because of type erasure, the cast to T is not checked at runtime, so the original
         * Throwable is thrown as is. The RuntimeException return type only lets callers write
         * "throw rethrow(...)"; the method never returns normally.
         */
        private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
