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

import api.NotificationApi;
import app.notification.UpdateNotificationErrorEvent;
import app.notification.UpdateNotificationResponseEvent;

import com.dorbedex.dorbedex.MediaPlayerActivity;

import app.db.DashboardDatabase;

import entities.Organization;

import io.id123.responderid.R;

import java.util.HashMap;
import java.util.Locale;

import models.NotificationModel;
import preferences.SharedPreferenceData;
import sb.f_2;
import utils.ApiErrorHandler;
import app.common.AppUtils;
import utils.ConfirmationDialog;
import utils.DateFormats;
import utils.DialogListener;
import za.u_2;

public final class NotificationDetailFragment extends BaseFragment {
    /**
     * The single shared extractor, built with an ignored null argument.
     */
    public static final ThumbnailExtractor companion = new ThumbnailExtractor(null);
    private ImageView landscapeThumbnail;
    private RelativeLayout childLayoutOfPlay;
    private NotificationModel notification;
    private CoordinatorLayout coordinatorLayout;
    private WebView webView;
    private TextView instituteNameView;
    private ImageView playButton;
    private ImageView portraitThumbnail;
    private ProgressBar progressBar;
    private final NotificationApi notificationArchiver = new NotificationApi();
    private final SharedPreferenceData sharedPreferenceData = new SharedPreferenceData();

    /**
     * These static accessors let the anonymous listeners and the background task read private
     * fields of a given fragment.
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

    public static final NotificationModel getNotification(NotificationDetailFragment fragment) {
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
     * A static entry point so the anonymous dialog listener can reach the private
     * sendArchiveRequest.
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
     * The notification field is only assigned when d0() is non-null. Otherwise it stays null for
     * every later read in initView and onCreateView.
     */
    private u_2 loadNotificationArgument() {
        if (this.d0() != null) {
            Parcelable notificationExtra = this.c2().getParcelable("NOTIFICATION_MODEL");
            kb.g_2.c(notificationExtra);
            kb.g_2.e(notificationExtra, "requireArguments().getPa\u2026nts.NOTIFICATION_MODEL)!!");
            NotificationModel notification = (NotificationModel) notificationExtra;
            this.notification = notification;
        }
        return u_2.a;
    }

    private void sendArchiveRequest(
            String versionCodeName,
            String appType,
            String notificationId,
            String userToken,
            String deviceToken,
            String timestamp) {

        NotificationApi archiver = this.notificationArchiver;

        // The region comes from the stored DEFAULT_REGION preference at request time.
        String region = this.sharedPreferenceData
                .getSharedPreference(
                        this.Z(),
                        "DEFAULT_REGION");

        kb.g_2.e(region, "sharedPreferenceData.sha\u2026Constants.DEFAULT_REGION)");

        // The arguments follow the positional order of updateNotification: client, version name,
        // app type, id, user token, device token, the "archive" action, timestamp, this fragment,
        // then region.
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

    @SuppressLint("SetJavaScriptEnabled")
    private void loadWebPage(String url) {
        this.beforeWebPageLoad();

        WebView webView = this.webView;

        if (webView == null) {
            kb.g_2.s("mWebView");
            webView = null;
        }

        // The web view is made visible (0 is View.VISIBLE) before loading starts, so progress
        // callbacks have a visible target.
        webView.setVisibility(0);
        this.o2(false);

        WebView webView2 = this.webView;

        if (webView2 == null) {
            kb.g_2.s("mWebView");
            webView2 = null;
        }

        webView2.getSettings();

        WebView webView3 = this.webView;

        if (webView3 == null) {
            kb.g_2.s("mWebView");
            webView3 = null;
        }

        // With multiple windows supported, window-open requests reach the WebChromeClient set
        // below instead of replacing the current page.
        webView3.getSettings().setSupportMultipleWindows(true);

        WebView webView4 = this.webView;

        if (webView4 == null) {
            kb.g_2.s("mWebView");
            webView4 = null;
        }

        webView4.setWebChromeClient(AppUtils.getWebChromeClient());

        WebView webView5 = this.webView;

        if (webView5 == null) {
            kb.g_2.s("mWebView");
            webView5 = null;
        }

        webView5.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                kb.g_2.f(view, "view");
                kb.g_2.f(url, "url");

                String scheme = Uri.parse(url)
                        .getScheme();

                kb.g_2.c(scheme);
                kb.g_2.e(scheme, "parse(url)\n                    .scheme!!");

                Locale root = Locale.ROOT;
                kb.g_2.e(root, "ROOT");

                String lowerScheme = scheme
                        .toLowerCase(root);

                kb.g_2.e(lowerScheme, "this as java.lang.String).toLowerCase(locale)");

                // Links with the app's own scheme close the web view and are handed to the app
                if (kb.g_2.a("exampleapp", lowerScheme)) {
                    WebView webView = getWebView(NotificationDetailFragment.this);

                    if (webView == null) {
                        kb.g_2.s("mWebView");
                        webView = null;
                    }

                    // Order: the page is hidden and the close icon set before the URL is passed to
                    // AppUtils.handleAppLink.
                    webView.setVisibility(8);

                    NotificationDetailFragment.this
                            .showCloseIcon();

                    androidx.fragment.app.FragmentActivity activity =
                            NotificationDetailFragment.this
                                    .Z();

                    kb.g_2.c(activity);

                    activity.s0()
                            .c1();

                    AppUtils.handleAppLink(
                            NotificationDetailFragment.this.Z(),
                            url);
                }

                // Runs for every finished page, including app-scheme ones, so the loading
                // indicator is always cleared.
                NotificationDetailFragment.this
                        .hideLoading();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                kb.g_2.f(view, "view");
                kb.g_2.f(url, "url");

                // Every page start, redirects included, shows a loading indicator that the user
                // may cancel.
                NotificationDetailFragment.this
                        .showLoading();

                NotificationDetailFragment.this
                        .setProgressCancelable(true);
            }

            @Override
            public void onReceivedError(
                    WebView view,
                    WebResourceRequest request,
                    WebResourceError error) {

                kb.g_2.f(view, "view");
                kb.g_2.f(request, "request");
                kb.g_2.f(error, "error");

                super.onReceivedError(
                        view,
                        request,
                        error);

                // Error callbacks also clear the loading indicator, so a failed load does not
                // leave it showing. This overload can fire for subresources as well as the main
                // page.
                NotificationDetailFragment.this
                        .hideLoading();
            }
        });

        WebView webView6 = this.webView;

        if (webView6 == null) {
            kb.g_2.s("mWebView");
            webView6 = null;
        }

        // 5120 * 1024 = 5,242,880 bytes, a 5 MB cap for the application cache.
        webView6.getSettings()
                .setAppCacheMaxSize(5120L * 1024L);

        WebView webView7 = this.webView;

        if (webView7 == null) {
            kb.g_2.s("mWebView");
            webView7 = null;
        }

        webView7.getSettings()
                .setAppCachePath(
                        this.b2()
                                .getApplicationContext()
                                .getCacheDir()
                                .getAbsolutePath());

        WebView webView8 = this.webView;

        if (webView8 == null) {
            kb.g_2.s("mWebView");
            webView8 = null;
        }

        // -1 is WebSettings.LOAD_DEFAULT, the normal cache policy when online.
        webView8.getSettings()
                .setCacheMode(-1);

        // This check must follow the default above so that, when offline, LOAD_CACHE_ELSE_NETWORK
        // (1) overrides it and cached copies are used even if stale.
        if (!AppUtils.isNetworkAvailable(this.Z())) {
            WebView webView9 = this.webView;

            if (webView9 == null) {
                kb.g_2.s("mWebView");
                webView9 = null;
            }

            webView9.getSettings()
                    .setCacheMode(1);
        }

        WebView webView9 = this.webView;

        if (webView9 == null) {
            kb.g_2.s("mWebView");
            webView9 = null;
        }

        webView9.getSettings()
                .setJavaScriptEnabled(true);

        WebView webView10 = this.webView;

        if (webView10 == null) {
            kb.g_2.s("mWebView");
            webView10 = null;
        }

        webView10.getSettings()
                .setJavaScriptCanOpenWindowsAutomatically(true);

        WebView webView11 = this.webView;

        if (webView11 == null) {
            kb.g_2.s("mWebView");
            webView11 = null;
        }

        // Loaded last, so the clients and every setting above apply to the very first request.
        webView11.loadUrl(url);
    }

    /**
     * Opens MediaPlayerActivity with the notification's video URL under the "VIDEO_URL" extra.
     */
    private static void onPlayButtonClick(NotificationDetailFragment this$0, View view) {
        kb.g_2.f(this$0, "this$0");

        androidx.fragment.app.FragmentActivity activity = this$0.Z();
        Bundle extras = new Bundle();

        NotificationModel notification = this$0.notification;

        if (notification == null) {
            kb.g_2.s("mNotification");
            notification = null;
        }

        AppUtils.startActivityWithExtra(
                activity,
                MediaPlayerActivity.class,
                extras,
                "VIDEO_URL",
                notification.getVideoUrl(),
                true,
                "");
    }

    /**
     * Runs from the Handler posted 500 ms after a successful archive. Nothing happens unless N0()
     * is true at that moment.
     */
    private static void popBackStackDelayed(NotificationDetailFragment this$0) {
        kb.g_2.f(this$0, "this$0");

        if (this$0.N0()) {
            if (this$0.N0()) {
                this$0.e2()
                        .c1();
            }
        }
    }

    /**
     * The host activity must be an AppCompatActivity. Any other host throws ClassCastException at
     * the cast.
     */
    private void setupToolbar(String title) {
        AppCompatActivity activity = (AppCompatActivity) this.Z();
        kb.g_2.c(activity);

        androidx.appcompat.app.ActionBar actionBar = activity.E0();
        kb.g_2.c(actionBar);

        actionBar.v(true);

        AppCompatActivity activity1 = (AppCompatActivity) this.Z();
        kb.g_2.c(activity1);

        androidx.appcompat.app.ActionBar actionBar1 = activity1.E0();
        kb.g_2.c(actionBar1);

        actionBar1.x(true);

        AppCompatActivity activity3 = (AppCompatActivity) this.Z();
        kb.g_2.c(activity3);

        androidx.appcompat.app.ActionBar actionBar3 = activity3.E0();
        kb.g_2.c(actionBar3);

        actionBar3.F(title);
    }

    /**
     * Each Linkify pass adds spans for one pattern. The link colour is reapplied after every pass.
     */
    private void linkifyText(TextView textView) {
        // The phone match filter drops runs with fewer than five digits. The transform filter
        // keeps only digits and a plus sign, so "555-1234" links to "tel:5551234".
        Linkify.addLinks(
                textView,
                Patterns.PHONE,
                "tel:",
                Linkify.sPhoneNumberMatchFilter,
                Linkify.sPhoneNumberTransformFilter);

        // Link spans only react to taps once LinkMovementMethod is set.
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        textView.setLinkTextColor(
                this.b2()
                        .getResources()
                        .getColor(R.color.link_color));

        Linkify.addLinks(
                textView,
                Patterns.EMAIL_ADDRESS,
                "mailto:");

        textView.setLinkTextColor(
                this.b2()
                        .getResources()
                        .getColor(R.color.link_color));

        Linkify.addLinks(
                textView,
                Patterns.WEB_URL,
                "https://");

        textView.setLinkTextColor(
                this.b2()
                        .getResources()
                        .getColor(R.color.link_color));

        Linkify.addLinks(
                textView,
                Patterns.WEB_URL,
                "http://");

        textView.setLinkTextColor(
                this.b2()
                        .getResources()
                        .getColor(R.color.link_color));
    }

    /**
     * Uses b2() as an AppCompatActivity, with the same cast requirement as setupToolbar.
     */
    public final void showCloseIcon() {
        androidx.appcompat.app.ActionBar actionBar = ((AppCompatActivity) this.b2())
                .E0();

        kb.g_2.c(actionBar);

        actionBar.A(R.drawable.ic_close);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        kb.g_2.f(menu, "menu");
        kb.g_2.f(inflater, "inflater");

        // Clearing first leaves only this fragment's archive menu, whatever the activity added.
        // Styling is applied last so it covers the inflated items.
        menu.clear();
        inflater.inflate(R.menu.fragment_archive, menu);
        super.onCreateOptionsMenu(menu, inflater);

        AppUtils.applyMenuStyle(this.Z(), menu);
    }

    /**
     * An error code that ApiErrorHandler knows goes to AppUtils.handleKnownError only when
     * SUCCESS_DASHBOARD holds a non-empty value. An empty value, or an unknown code, falls through
     * to a snackbar on the coordinator layout.
     */
    @ja.h_2
    public void onUpdateNotificationDataErrorEvent(UpdateNotificationErrorEvent updateNotificationErrorEvent) throws Exception {
        kb.g_2.f(updateNotificationErrorEvent, "updateNotificationErrorEvent");

        boolean contains = new ApiErrorHandler()
                .getKnownErrorCodes()
                .contains(updateNotificationErrorEvent.getCode());

        CoordinatorLayout layout = null;

        if (contains) {
            CharSequence dashboardFile = this.sharedPreferenceData
                    .getSharedPreference(this.Z(), "SUCCESS_DASHBOARD");

            kb.g_2.e(dashboardFile, "sharedPreferenceData.sha\u2026SHBOARD\n                )");

            // An empty stored value counts as "no dashboard" and leads to the snackbar path.
            boolean hasDashboardFile = dashboardFile.length() > 0;

            if (hasDashboardFile) {
                AppUtils.handleKnownError(
                        this.Z(),
                        this.sharedPreferenceData,
                        updateNotificationErrorEvent.getCode(),
                        updateNotificationErrorEvent.getMessage());

                return;
            }

            CoordinatorLayout coordinatorLayout = this.coordinatorLayout;

            if (coordinatorLayout != null) {
                layout = coordinatorLayout;
            } else {
                kb.g_2.s("mCoordinatorLayout");
            }
        } else {
            CoordinatorLayout coordinatorLayout = this.coordinatorLayout;

            if (coordinatorLayout != null) {
                layout = coordinatorLayout;
            } else {
                kb.g_2.s("mCoordinatorLayout");
            }
        }

        AppUtils.showSnackbar(
                layout,
                ApiErrorHandler.getErrorMessage(
                        this.Z(),
                        updateNotificationErrorEvent.getCode(),
                        updateNotificationErrorEvent.getMessage()),
                true);
    }

    /**
     * Only a response that passes the "success" status check deletes the local row. The later step
     * waits 500 ms, and any other status leaves the screen and the database unchanged.
     */
    @ja.h_2
    public void onUpdateNotificationDataResponseEvent(UpdateNotificationResponseEvent updateNotificationResponseEvent) {
        kb.g_2.f(updateNotificationResponseEvent, "updateNotificationResponseEvent");

        boolean isSuccessful = f_2.h(
                updateNotificationResponseEvent.getResponse()
                        .getStatus(),
                "success",
                true);

        if (isSuccessful) {
            DashboardDatabase dashboardDatabase = new DashboardDatabase(this.Z());

            NotificationModel notification = this.notification;

            if (notification == null) {
                kb.g_2.s("mNotification");
                notification = null;
            }

            // The local copy is removed by id before the delayed step, so the row is gone even if
            // the fragment has already left the screen.
            dashboardDatabase.deleteNotification(notification.getId());

            (new Handler())
                    .postDelayed((Runnable) (new Runnable() {
                        @Override
                        public void run() {
                            NotificationDetailFragment.popBackStackDelayed(NotificationDetailFragment.this);
                        }
                    }), 500L);
        }
    }

    /**
     * Selecting archive only opens a confirmation dialog. The request is sent from onConfirm, and
     * cancel does nothing. super.p1 decides the return value for every item, archive included.
     */
    @Override
    public boolean p1(MenuItem item) {
        kb.g_2.f(item, "item");

        int itemId = item.getItemId();

        if (itemId == R.id.archive_menu_item) {
            new ConfirmationDialog(
                    this.Z(),
                    this.b2()
                            .getResources()
                            .getString(R.string.confirmed_required_revoke),
                    this.b2()
                            .getResources()
                            .getString(R.string.are_you_sure_you_want_to_archive_this_notification),
                    this.b2()
                            .getResources()
                            .getString(R.string.yes_continue),
                    this.b2()
                            .getResources()
                            .getString(android.R.string.cancel),
                    new DialogListener() {
                        @Override
                        public void onInput(CharSequence input) {
                            kb.g_2.f(input, "input");
                        }

                        @Override
                        public void onItemSelected(
                                int position,
                                String selectData,
                                String selectDataUrl,
                                Organization organization) {

                            kb.g_2.f(selectData, "selectData");
                            kb.g_2.f(selectDataUrl, "selectDataUrl");
                            kb.g_2.f(organization, "organization");
                        }

                        @Override
                        public void onConfirm() {
                            // Any failure while gathering the request values, such as a missing id
                            // or resources, is printed and no request is sent.
                            try {
                                NotificationDetailFragment fragment = NotificationDetailFragment.this;

                                String versionCodeName = AppUtils.getVersionCodeName(
                                        fragment.Z(),
                                        false);

                                kb.g_2.e(versionCodeName, "getVersionCodeName(\n    \u2026                        )");

                                Activity activity = NotificationDetailFragment.this
                                        .Z();

                                kb.g_2.c(activity);

                                String appType = activity
                                        .getResources()
                                        .getString(R.string.app_type);

                                kb.g_2.e(appType, "activity!!.resources\n   \u2026String(R.string.app_type)");

                                NotificationModel notification = NotificationDetailFragment.getNotification(NotificationDetailFragment.this);

                                if (notification == null) {
                                    kb.g_2.s("mNotification");
                                    notification = null;
                                }

                                String notificationId = notification.getId();
                                kb.g_2.c(notificationId);

                                String userToken = NotificationDetailFragment.getSharedPreferenceData(NotificationDetailFragment.this)
                                        .getSharedPreference(NotificationDetailFragment.this.Z(), "USER_TOKEN");

                                kb.g_2.e(userToken, "sharedPreferenceData.sha\u2026                        )");

                                String deviceToken = NotificationDetailFragment.getSharedPreferenceData(NotificationDetailFragment.this)
                                        .getSharedPreference(NotificationDetailFragment.this.Z(), "DEVICE_TOKEN");

                                kb.g_2.e(deviceToken, "sharedPreferenceData.sha\u2026                        )");

                                // The timestamp is taken when the user confirms, not when the
                                // screen opened.
                                String timestamp = (new DateFormats())
                                        .currentTimestamp();

                                kb.g_2.e(timestamp, "DateFormats().currentTimestamp()");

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
                        public void onCancel() {
                        }
                    });
        }

        return super.p1(item);
    }

    @Override
    public void initView(View view) {
        kb.g_2.c(view);

        View webViewFragment = view.findViewById(R.id.web_view);
        kb.g_2.e(webViewFragment, "view!!.findViewById(R.id.web_view)");
        this.webView = (WebView) webViewFragment;

        View coordinatorLayoutFragment = view.findViewById(R.id.coordinatorLayout);
        kb.g_2.e(coordinatorLayoutFragment, "view.findViewById(R.id.coordinatorLayout)");
        this.coordinatorLayout = (CoordinatorLayout) coordinatorLayoutFragment;

        View portraitThumbnailView = view.findViewById(R.id.video_thumbnail_portrait);
        kb.g_2.e(portraitThumbnailView, "view.findViewById(R.id.video_thumbnail_portrait)");
        this.portraitThumbnail = (ImageView) portraitThumbnailView;

        View landscapeThumbnailView = view.findViewById(R.id.video_thumbnail_landscape);
        kb.g_2.e(landscapeThumbnailView, "view.findViewById(R.id.video_thumbnail_landscape)");
        this.landscapeThumbnail = (ImageView) landscapeThumbnailView;

        View progressBarView = view.findViewById(R.id.progress_view);
        kb.g_2.e(progressBarView, "view.findViewById(R.id.progress_view)");
        this.progressBar = (ProgressBar) progressBarView;

        RelativeLayout layoutPlay = (RelativeLayout) view.findViewById(R.id.layout_of_play);

        View relativeChildLayoutPlayView = view.findViewById(R.id.child_layout_of_play);
        kb.g_2.e(relativeChildLayoutPlayView, "view.findViewById(R.id.child_layout_of_play)");
        this.childLayoutOfPlay = (RelativeLayout) relativeChildLayoutPlayView;

        RelativeLayout childLayout = this.childLayoutOfPlay;

        if (childLayout == null) {
            kb.g_2.s("mRelativeChildLayoutPlay");
            childLayout = null;
        }

        // The gray background marks the placeholder shown while a thumbnail loads.
        childLayout.setBackgroundResource(R.color.gray_color_vector);

        View texViewDetailInstituteNameView = view.findViewById(R.id.detail_institute_name);
        kb.g_2.e(texViewDetailInstituteNameView, "view.findViewById<TextVi\u2026id.detail_institute_name)");

        TextView texViewDetailInstituteName = (TextView) texViewDetailInstituteNameView;
        this.instituteNameView = texViewDetailInstituteName;

        if (texViewDetailInstituteName == null) {
            kb.g_2.s("mTexViewDetailInstituteName");
            texViewDetailInstituteName = null;
        }

        NotificationModel notification = this.notification;

        if (notification == null) {
            kb.g_2.s("mNotification");
            notification = null;
        }

        texViewDetailInstituteName.setText(notification.getInstituteName());

        TextView textViewDetailDateOfNotification = (TextView) view.findViewById(R.id.detail_date_of_notification);

        try {
            DateFormats dateFormatter = new DateFormats();

            NotificationModel notificationDate = this.notification;

            if (notificationDate == null) {
                kb.g_2.s("mNotification");
                notificationDate = null;
            }

            // A null created date is passed on as null. Any failure in adjusting or formatting the
            // date is printed and leaves the date text as laid out.
            String date = notificationDate.getCreatedDate();

            date = date == null ? null : f_2.m(
                    date,
                    "Z",
                    "+0000",
                    false,
                    4,
                    null);

            textViewDetailDateOfNotification.setText(
                    dateFormatter
                            .formatDate(date, "MMM d, yyyy"));
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        TextView textViewDetailDescOfNotification = (TextView) view.findViewById(R.id.detail_desc_of_notification);

        NotificationModel notificationDescription = this.notification;

        if (notificationDescription == null) {
            kb.g_2.s("mNotification");
            notificationDescription = null;
        }

        textViewDetailDescOfNotification.setText(notificationDescription.getDescription());

        kb.g_2.e(textViewDetailDescOfNotification, "mTextViewDetailDescOfNotification");
        this.linkifyText(textViewDetailDescOfNotification);

        View playButtonView = view.findViewById(R.id.play_button);
        kb.g_2.e(playButtonView, "view.findViewById(R.id.play_button)");
        this.playButton = (ImageView) playButtonView;

        NotificationModel notificationVideo = this.notification;

        if (notificationVideo == null) {
            kb.g_2.s("mNotification");
            notificationVideo = null;
        }

        // Without a video URL the whole play area is hidden (8 is View.GONE). The background task
        // then also returns null, because it skips extraction for a null URL.
        if (AppUtils.isNullOrEmpty(notificationVideo.getVideoUrl())) {
            layoutPlay.setVisibility(8);
        }

        ImageView playButton = this.playButton;

        if (playButton == null) {
            kb.g_2.s("mImageViewPlayButton");
            playButton = null;
        }

        NotificationDetailFragment fragment = this;

        playButton.setOnClickListener((View.OnClickListener) (new View.OnClickListener() {
            public final void onClick(View view) {
                NotificationDetailFragment.onPlayButtonClick(fragment, view);
            }
        }));
    }

    @SuppressLint("StaticFieldLeak")
    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        kb.g_2.c(inflater);

        View view = inflater.inflate(
                R.layout.fragment_notification_detail,
                container,
                false);

        // loadNotificationArgument must run before initView, because initView reads the
        // notification field right away.
        this.loadNotificationArgument();
        this.initView(view);

        String notifications = this.b2()
                .getResources()
                .getString(R.string.notifications);

        kb.g_2.e(notifications, "requireActivity().resour\u2026g(R.string.notifications)");

        this.setupToolbar(notifications);
        this.m2(true);

        NotificationModel notificationViewInApp = this.notification;

        if (notificationViewInApp == null) {
            kb.g_2.s("mNotification");
            notificationViewInApp = null;
        }

        // The web page is shown only for a non-empty URL whose open type is checked against
        // "view_in_app". Because of the short-circuit, the open type is not consulted for an empty
        // URL. Every other case, including a URL with a different open type, takes the thumbnail
        // path below.
        boolean urlOpenInApp = !AppUtils.isNullOrEmpty(notificationViewInApp.getUrl())
                && f_2.h(
                notificationViewInApp.getUrlOpenType(),
                "view_in_app",

                true);

        if (urlOpenInApp) {
            NotificationModel notificationUrl = this.notification;

            if (notificationUrl == null) {
                kb.g_2.s("mNotification");
                notificationUrl = null;
            }

            String urlString = notificationUrl.getUrl();

            if (urlString != null) {
                this.loadWebPage(urlString);
            }
        } else {
            // onPreExecute and onPostExecute run on the main thread and touch views.
            // doInBackground runs off it and only reads the notification and fetches the frame.
            new AsyncTask<Void, Void, Bitmap>() {
                protected Bitmap doInBackground(Void... params) {
                    kb.g_2.f(params, "params");

                    Bitmap videoBitMap = null;

                    try {
                        NotificationModel mNotification = getNotification(NotificationDetailFragment.this);

                        if (mNotification == null) {
                            kb.g_2.s("mNotification");
                            mNotification = null;
                        }

                        String videoUrl = mNotification.getVideoUrl();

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

                // With a null bitmap (no video URL, or extraction failed), both thumbnails and the
                // play button stay hidden. The spinner and placeholder are still hidden below, so
                // the loading state never sticks.
                protected void onPostExecute(Bitmap bitMap) {
                    if (bitMap != null) {
                        ImageView imageViewThumbnail = null;

                        // Only a strictly wider frame counts as landscape. For example, 1920x1080
                        // uses the landscape view, while 1080x1080 and 1080x1920 use the portrait
                        // view.
                        if (bitMap.getWidth() > bitMap.getHeight()) {
                            ImageView mImageViewThumbnailLandscape = getLandscapeThumbnail(NotificationDetailFragment.this);

                            if (mImageViewThumbnailLandscape == null) {
                                kb.g_2.s("mImageViewThumbnailLandscape");
                                mImageViewThumbnailLandscape = null;
                            }

                            mImageViewThumbnailLandscape.setVisibility(0);

                            ImageView mImageViewThumbnailPortrait = getPortraitThumbnail(NotificationDetailFragment.this);

                            if (mImageViewThumbnailPortrait == null) {
                                kb.g_2.s("mImageViewThumbnailPortrait");
                                mImageViewThumbnailPortrait = null;
                            }

                            mImageViewThumbnailPortrait.setVisibility(8);

                            imageViewThumbnail = getLandscapeThumbnail(NotificationDetailFragment.this);

                            if (imageViewThumbnail == null) {
                                kb.g_2.s("mImageViewThumbnailLandscape");
                                imageViewThumbnail = null;
                            }
                        } else {
                            ImageView mImageViewThumbnailLandscape = getLandscapeThumbnail(NotificationDetailFragment.this);

                            if (mImageViewThumbnailLandscape == null) {
                                kb.g_2.s("mImageViewThumbnailLandscape");
                                mImageViewThumbnailLandscape = null;
                            }

                            mImageViewThumbnailLandscape.setVisibility(8);

                            ImageView mImageViewThumbnailPortrait = getPortraitThumbnail(NotificationDetailFragment.this);

                            if (mImageViewThumbnailPortrait == null) {
                                kb.g_2.s("mImageViewThumbnailPortrait");
                                mImageViewThumbnailPortrait = null;
                            }

                            mImageViewThumbnailPortrait.setVisibility(0);

                            imageViewThumbnail = getPortraitThumbnail(NotificationDetailFragment.this);

                            if (imageViewThumbnail == null) {
                                kb.g_2.s("mImageViewThumbnailPortrait");
                                imageViewThumbnail = null;
                            }
                        }

                        // Exactly one of the two thumbnail views is visible at this point, and the
                        // bitmap goes into that one.
                        imageViewThumbnail.setImageBitmap(bitMap);

                        ImageView mImageViewPlayButton = getPlayButton(NotificationDetailFragment.this);

                        if (mImageViewPlayButton == null) {
                            kb.g_2.s("mImageViewPlayButton");
                            mImageViewPlayButton = null;
                        }

                        mImageViewPlayButton.setVisibility(0);
                    }

                    RelativeLayout mRelativeChildLayoutPlay = getChildLayoutOfPlay(NotificationDetailFragment.this);

                    if (mRelativeChildLayoutPlay == null) {
                        kb.g_2.s("mRelativeChildLayoutPlay");
                        mRelativeChildLayoutPlay = null;
                    }

                    mRelativeChildLayoutPlay.setVisibility(8);

                    ProgressBar mProgressBar = getProgressBar(NotificationDetailFragment.this);

                    if (mProgressBar == null) {
                        kb.g_2.s("mProgressBar");
                        mProgressBar = null;
                    }

                    mProgressBar.setVisibility(8);
                }

                // Start state: the spinner and the gray placeholder layout are shown, and both
                // thumbnails and the play button are hidden until a frame arrives.
                protected void onPreExecute() {
                    super.onPreExecute();

                    ProgressBar mProgressBar = getProgressBar(NotificationDetailFragment.this);

                    if (mProgressBar == null) {
                        kb.g_2.s("mProgressBar");
                        mProgressBar = null;
                    }

                    mProgressBar.setVisibility(0);

                    RelativeLayout mRelativeChildLayoutPlay = getChildLayoutOfPlay(NotificationDetailFragment.this);

                    if (mRelativeChildLayoutPlay == null) {
                        kb.g_2.s("mRelativeChildLayoutPlay");
                        mRelativeChildLayoutPlay = null;
                    }

                    mRelativeChildLayoutPlay.setVisibility(0);

                    ImageView mImageViewThumbnailLandscape = getLandscapeThumbnail(NotificationDetailFragment.this);

                    if (mImageViewThumbnailLandscape == null) {
                        kb.g_2.s("mImageViewThumbnailLandscape");
                        mImageViewThumbnailLandscape = null;
                    }

                    mImageViewThumbnailLandscape.setVisibility(8);

                    ImageView mImageViewThumbnailPortrait = getPortraitThumbnail(NotificationDetailFragment.this);

                    if (mImageViewThumbnailPortrait == null) {
                        kb.g_2.s("mImageViewThumbnailPortrait");
                        mImageViewThumbnailPortrait = null;
                    }

                    mImageViewThumbnailPortrait.setVisibility(8);

                    ImageView mImageViewPlayButton = getPlayButton(NotificationDetailFragment.this);

                    if (mImageViewPlayButton == null) {
                        kb.g_2.s("mImageViewPlayButton");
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
        private ThumbnailExtractor() {
        }

        /**
         * The argument is ignored. The shared companion instance passes null.
         */
        public ThumbnailExtractor(kb.e_2 marker) {
            this();
        }

        /**
         * The retriever is released in finally, on success and on failure alike. A caught
         * Exception is rethrown as a plain Throwable that carries only the message.
         */
        private Bitmap retrieveFrame(String videoUrl) throws Throwable {
            MediaMetadataRetriever mediaMetadataRetriever = null;

            try {
                mediaMetadataRetriever = new MediaMetadataRetriever();

                // The empty map means no extra request headers are sent with the video URL.
                mediaMetadataRetriever.setDataSource(
                        videoUrl,
                        new HashMap());

                Bitmap bitMap = mediaMetadataRetriever
                        .getFrameAtTime();

                kb.g_2.c(bitMap);
                kb.g_2.e(bitMap, "mediaMetadataRetriever.frameAtTime!!");

                return bitMap;
            } catch (Exception exception) {
                exception.printStackTrace();
                throw new Throwable(exception.getMessage());
            } finally {
                if (mediaMetadataRetriever != null) {
                    mediaMetadataRetriever.release();
                }
            }
        }

        /**
         * Any failure in retrieveFrame surfaces here as the same Throwable without a throws
         * clause. The background task catches Throwable, so a failed extraction ends as a null
         * bitmap rather than a crash.
         */
        public static final Bitmap extractFrame(ThumbnailExtractor thumbnailExtractor, String videoUrl) {
            try {
                return thumbnailExtractor.retrieveFrame(videoUrl);
            } catch (Throwable throwable) {
                throw rethrow(throwable);
            }
        }

        /**
         * Returns RuntimeException only so callers can write "throw rethrow(t)". It never returns:
         * the cast to T is erased at runtime, so the original Throwable, checked or not, leaves
         * undeclared and unwrapped.
         */
        private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
