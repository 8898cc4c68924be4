/*
 * Shows one push notification in detail and reports what the user does with it to the server.
 * inflateView reads the payload from the fragment arguments and fills the title, the body text and
 * the send date. A redirect URL of type view_in_app is then opened in the embedded WebView, which
 * posts a "read" status after each finished page; any other notification posts "read" at once and
 * turns phone numbers, emails and web addresses in the body into links. A frame pulled on a
 * background task from the payload's media becomes the video thumbnail. The archive menu item asks
 * for confirmation, posts "archive", and the matching response event deletes the local copy and
 * leaves the screen.
 */
package app.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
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

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.text.util.LinkifyCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentActivity;

import com.dorbedex.dorbedex.MediaPlayerActivity;

import java.util.HashMap;
import java.util.Locale;

import app.db.DashboardDatabase;
import io.id123.responderid.R;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import app.notification.NotificationArchiver;
import app.notification.UpdateNotificationErrorEvent;
import app.notification.UpdateNotificationResponseEvent;
import payload.PushNotificationPayload;
import app.common.AppDialogs;
import app.common.AppUtils;
import app.common.DialogCallback;
import app.common.ErrorMessages;
import app.common.DateFormatter;
import organizations.Organization;
import prefs.SharedPreferenceData;
import com.squareup.otto.Subscribe;

/**
 * Push notification detail fragment
 */
public final class PushNotificationFragment extends BaseFragment {

    /**
     * The one shared instance of the loader, since its constructor is private; doInBackground
     * calls it on a worker thread.
     */
    public static final VideoFrameLoader frameLoader = new VideoFrameLoader();
    private WebView mWebView;
    private CoordinatorLayout mCoordinatorLayout;
    private TextView mTextViewTitle;
    private TextView mTextViewMessageDetail;
    private TextView mTextViewTimeStamp;
    private Toolbar toolbar;
    private ImageView mImageViewThumbnailPortrait;
    private ImageView mImageViewThumbnailLandscape;
    private ProgressBar mProgressBar;
    private RelativeLayout mRelativeLayoutPlay;
    private RelativeLayout mRelativeChildLayoutPlay;
    private ImageView mImageViewPlayButton;
    /**
     * Set only in inflateView from the arguments; every later method and callback reads it, so
     * none of them may run before inflateView.
     */
    private PushNotificationPayload dataPayload;
    /**
     * Every status update ("read" or "archive") leaves through postUpdateRequest, which hands it
     * to this object.
     */
    private NotificationArchiver notificationUpdater = new NotificationArchiver();
    private SharedPreferenceData sharedPreferenceData = new SharedPreferenceData();
    /**
     * Only read by VideoFrameLoader.getTag.
     */
    private static String TAG = "PushNotification";

    @Override
    public void bindViews(View view) {
        // The toolbar is looked up in the host activity's layout, not in this fragment's view, so
        // the activity must contain R.id.toolbar.
        Toolbar inflatedToolBar = requireActivity().findViewById(R.id.toolbar);
        toolbar = inflatedToolBar;
        mTextViewTitle = view.findViewById(R.id.title);
        mTextViewMessageDetail = view.findViewById(R.id.message_detail);
        mTextViewTimeStamp = view.findViewById(R.id.time_stamp);
        mWebView = view.findViewById(R.id.web_view);
        mCoordinatorLayout = view.findViewById(R.id.coordinatorLayout);
        mImageViewThumbnailPortrait = view.findViewById(R.id.video_thumbnail_portrait);
        mImageViewThumbnailLandscape = view.findViewById(R.id.video_thumbnail_landscape);
        mProgressBar = view.findViewById(R.id.progress_view);
        mRelativeLayoutPlay = view.findViewById(R.id.layout_of_play);
        mRelativeChildLayoutPlay = view.findViewById(R.id.child_layout_of_play);
        // This child layout is the grey overlay that the thumbnail task shows while a frame loads.
        mRelativeChildLayoutPlay.setBackgroundResource(R.color.gray_color_vector);
        mImageViewPlayButton = view.findViewById(R.id.play_button);
    }

    /**
     * Order matters: views are bound before any text is set, and dataPayload is read before
     * setupMessageDetail and setupVideoThumbnail, which both depend on it.
     */
    @Override
    public View inflateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View view = layoutInflater.inflate(R.layout.push_notification_fragment, viewGroup, false);
        bindViews(view);
        Bundle bundle = getArguments();
        // The payload sits two levels deep: the arguments hold a Bundle under this key, and that
        // Bundle holds the parcelable under the same key, so callers must build both levels.
        Bundle bundle1 = bundle.getBundle("PUSH_NOTIFICATION_PAYLOAD");
        dataPayload = bundle1.getParcelable("PUSH_NOTIFICATION_PAYLOAD");
        mTextViewTitle.setText(dataPayload.getTitle());
        // Whenever a redirect URL is present it replaces the message text, whatever its redirect
        // type; the message is shown only when the URL is null or empty.
        if (AppUtils.isEmptyOrNull(dataPayload.getRedirectUrl())) {
            mTextViewMessageDetail.setText(dataPayload.getMessage());
        } else {
            mTextViewMessageDetail.setText(dataPayload.getRedirectUrl());
        }

        try {
            // A trailing "Z" in sentAt becomes the numeric offset "+0000" before parsing, and the
            // result uses MMM d, yyyy (abbreviated month, unpadded day, four-digit year). Any
            // parse failure is only logged, so the timestamp view keeps its layout text.
            mTextViewTimeStamp.setText(new DateFormatter().formatDate(StringsKt.replace(dataPayload.getSentAt(),
                    "Z", "+0000", false), "MMM d, yyyy"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        setupToolbar();

        ViewCompat.setAccessibilityHeading( toolbar, true);
        setHasOptionsMenu(true);
        // Both parts are required: a non-empty URL and a type equal to "view_in_app" ignoring
        // case, so "VIEW_IN_APP" qualifies. A URL with any other type stays plain text and goes
        // through the linkify branch instead.
        boolean hasLoadRedirectUrl = !AppUtils.isEmptyOrNull(dataPayload.getRedirectUrl()) && StringsKt.equals(dataPayload.getRedirectType(), "view_in_app", true);
        setupMessageDetail(hasLoadRedirectUrl);
        setupVideoThumbnail();

        return view;
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void loadRedirectUrl(String url) {
        AppUtils.hideKeyboard(getActivity());
        mWebView.setVisibility(View.VISIBLE);
        setMenuVisibility(false);
        mWebView.getSettings();
        mWebView.getSettings().setSupportMultipleWindows( true );
        mWebView.setWebChromeClient(AppUtils.createWebChromeClient());
        mWebView.setWebViewClient(new WebViewClient() {

            // Runs after each page the WebView finishes, including pages reached by redirects or
            // taps inside it, and every run posts another "read" status.
            public void onPageFinished(WebView view, String url) {
                Intrinsics.checkNotNullParameter(view, "view");
                Intrinsics.checkNotNullParameter(url, "url");
                // The scheme is lower-cased with Locale.ROOT so the check does not depend on the
                // device language; "ID123" matches too. A URL with no scheme makes checkNotNull
                // throw.
                String scheme = Uri.parse(url).getScheme();
                Intrinsics.checkNotNull(scheme);
                Intrinsics.checkNotNullExpressionValue(scheme, "parse(url).scheme!!");
                Locale locale = Locale.ROOT;
                Intrinsics.checkNotNullExpressionValue(locale, "ROOT");
                String lowerCase = scheme.toLowerCase(locale);
                Intrinsics.checkNotNullExpressionValue(lowerCase, "this as java.lang.String).toLowerCase(locale)");
                // A link in the app's own scheme closes the web view and is handed back to the app
                if ("id123".equals(lowerCase)) {
                    mWebView.setVisibility(View.GONE);
                    // Puts back the close icon that setupMessageDetail swapped for the back arrow
                    // when the page opened.
                    showCloseIcon();
                    FragmentActivity currentActivity = getActivity();
                    Intrinsics.checkNotNull(currentActivity);
                    // The back stack is popped first, and the app-scheme URL is then handed to
                    // AppUtils.openUrl.
                    currentActivity.getSupportFragmentManager().popBackStack();
                    AppUtils.openUrl((Activity) getActivity(), url);
                }
                PushNotificationFragment.this.hideProgress();
                String appVersionName = AppUtils.getVersionString((Activity) getActivity(), false);
                Intrinsics.checkNotNullExpressionValue(appVersionName, "getVersionCodeName(activity, false)");
                String appType = getActivity().getResources().getString(R.string.app_type);
                Intrinsics.checkNotNullExpressionValue(appType, "activity!!.resources.getString(R.string.app_type)");
                String notificationId = dataPayload.getNotificationId();
                Intrinsics.checkNotNullExpressionValue(notificationId, "dataPayload!!.notificationId");
                String userToken = sharedPreferenceData.getString(getActivity(), "USER_TOKEN");
                Intrinsics.checkNotNullExpressionValue(userToken, "sharedPreferenceData.sha…    Constants.USER_TOKEN)");
                String deviceToken = sharedPreferenceData.getString(getActivity(), "DEVICE_TOKEN");
                Intrinsics.checkNotNullExpressionValue(deviceToken, "sharedPreferenceData.sha…  Constants.DEVICE_TOKEN)");
                String actionTime =  new DateFormatter().currentTimestamp();
                Intrinsics.checkNotNullExpressionValue(actionTime, "DateFormatter().currentTimestamp()");

                postUpdateRequest(appVersionName, appType, notificationId, userToken, deviceToken, "read", actionTime);
            }

            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Intrinsics.checkNotNullParameter(view, "view");
                Intrinsics.checkNotNullParameter(url, "url");
                // The progress indicator appears at each page start and is hidden again in
                // onPageFinished or onReceivedError.
                showProgress();
                setProgressCancelable(true);
            }

            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                Intrinsics.checkNotNullParameter(view, "view");
                Intrinsics.checkNotNullParameter(request, "request");
                Intrinsics.checkNotNullParameter(error, "error");
                super.onReceivedError(view, request, error);
                // Hides the indicator on a failed resource so it does not stay on screen when the
                // load goes wrong.
                hideProgress();
            }
        });
        // 5242880 is 5 × 1024 × 1024, the byte limit passed as the app cache size.
        int cacheSize = 5242880;
        mWebView.getSettings().setAppCacheMaxSize(cacheSize);
        mWebView.getSettings().setAppCachePath(getActivity().getApplicationContext().getCacheDir().getAbsolutePath());
        mWebView.getSettings().setCacheMode(-1);
        // When isNetworkConnected reports no connection, the cache mode set just above is replaced
        // by another one.
        if (!AppUtils.isNetworkConnected(getActivity())) {
            mWebView.getSettings().setCacheMode(1);
        }
        // Scripts may open windows on their own; with multiple-window support on, those requests
        // go to the chrome client from AppUtils.createWebChromeClient.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mWebView.loadUrl(url);
    }

    /**
     * Chooses between the two ways of presenting the notification, using the flag computed in
     * inflateView.
     */
    private void setupMessageDetail(boolean hasLoadRedirectUrl) {
        if (hasLoadRedirectUrl) {
            // The URL text is coloured and underlined to look like a link while the page itself
            // opens in the WebView.
            mTextViewMessageDetail.setTextColor(getActivity().getResources().getColor(R.color.link_color));
            mTextViewMessageDetail.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
            FragmentActivity currentActivity = getActivity();
            Intrinsics.checkNotNull(currentActivity);
            ActionBar supportActionBar = ((AppCompatActivity) currentActivity).getSupportActionBar();
            Intrinsics.checkNotNull(supportActionBar);
            // The back arrow replaces the close icon while the web page is showing; showCloseIcon
            // swaps it back.
            supportActionBar.setHomeAsUpIndicator(R.drawable.ic_back_button_vector);
            String redirectUrl = dataPayload.getRedirectUrl();
            Intrinsics.checkNotNullExpressionValue(redirectUrl, "dataPayload!!.redirectUrl");
            loadRedirectUrl(redirectUrl);
        } else {
            String appVersionName = AppUtils.getVersionString(getActivity(), false);
            Intrinsics.checkNotNullExpressionValue(appVersionName, "getVersionCodeName(activity, false)");
            String appType = getActivity().getResources().getString(R.string.app_type);
            Intrinsics.checkNotNullExpressionValue(appType, "activity!!.resources.getString(R.string.app_type)");
            String notificationId = dataPayload.getNotificationId();
            Intrinsics.checkNotNullExpressionValue(notificationId, "dataPayload!!.notificationId");
            String userToken = sharedPreferenceData.getString(getActivity(), "USER_TOKEN");
            Intrinsics.checkNotNullExpressionValue(userToken, "sharedPreferenceData.sha…    Constants.USER_TOKEN)");
            String deviceToken = sharedPreferenceData.getString(getActivity(), "DEVICE_TOKEN");
            Intrinsics.checkNotNullExpressionValue(deviceToken, "sharedPreferenceData.sha…  Constants.DEVICE_TOKEN)");
            String actionTime = new DateFormatter().currentTimestamp();
            Intrinsics.checkNotNullExpressionValue(actionTime, "DateFormatter().currentTimestamp()");

            // Without a web page there is nothing to finish loading, so "read" is posted once,
            // right away.
            postUpdateRequest(appVersionName, appType, notificationId, userToken, deviceToken, "read", actionTime);
            // Phone numbers become tel: links; Android's match filter skips digit runs that are
            // too short to be numbers, and the transform filter strips formatting characters from
            // the link target.
            Linkify.addLinks(mTextViewMessageDetail, Patterns.PHONE, "tel:",
                    Linkify.sPhoneNumberMatchFilter, Linkify.sPhoneNumberTransformFilter);
            // LinkMovementMethod lets taps on the added link spans be delivered as clicks.
            mTextViewMessageDetail.setMovementMethod(LinkMovementMethod.getInstance());
            mTextViewMessageDetail.setLinkTextColor(getActivity().getResources().getColor(R.color.link_color));
            Linkify.addLinks(mTextViewMessageDetail, Patterns.EMAIL_ADDRESS, "mailto:");
            mTextViewMessageDetail.setLinkTextColor(getActivity().getResources().getColor(R.color.link_color));
            LinkifyCompat.addLinks(mTextViewMessageDetail, Patterns.WEB_URL, "https://",
                    new String[]{"http://"}, null, null);
            mTextViewMessageDetail.setLinkTextColor(getActivity().getResources().getColor(R.color.link_color));
            mTextViewMessageDetail.setLinkTextColor(getActivity().getResources().getColor(R.color.link_color));
        }
    }

    @SuppressLint("StaticFieldLeak")
    private void setupVideoThumbnail() {
        if (AppUtils.isEmptyOrNull(dataPayload.getMedia())) {
            mRelativeLayoutPlay.setVisibility(View.GONE);
        }
        mImageViewPlayButton.setOnClickListener(v -> {
            Bundle bundle = new Bundle();
            // A tap opens MediaPlayerActivity and passes the media string under "VIDEO_URL".
            AppUtils.startActivityAnnounce(getActivity(), MediaPlayerActivity.class, bundle, "VIDEO_URL", dataPayload.getMedia(), true
                    , "");
        });

        // AsyncTask runs onPreExecute and onPostExecute on the UI thread and doInBackground on a
        // worker thread, so the frame extraction does not block the screen.
        AsyncTask<Void, Void, Bitmap> asyncTask = new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // While loading, the spinner and grey overlay are shown and both thumbnails and
                // the play button are hidden, so a stale image or a dead button cannot appear.
                mProgressBar.setVisibility(View.VISIBLE);
                mRelativeChildLayoutPlay.setVisibility(View.VISIBLE);
                mImageViewThumbnailLandscape.setVisibility(View.GONE);
                mImageViewThumbnailPortrait.setVisibility(View.GONE);
                mImageViewPlayButton.setVisibility(View.GONE);
            }

            protected Bitmap doInBackground(Void... params) {
                Intrinsics.checkNotNullParameter(params, "params");
                try {
                    Bitmap videoFrame = frameLoader.getVideoFrame(dataPayload.getMedia());
                    return videoFrame;
                } catch (Throwable th) {
                    th.printStackTrace();
                    return null;
                }
            }

            protected void onPostExecute(Bitmap bitmap) {
                if (bitmap != null) {
                    // Orientation comes from pixel size: a 1280×720 frame goes to the landscape
                    // view, while a square 500×500 frame goes to the portrait view because the
                    // width is not strictly greater.
                    if (bitmap.getWidth() > bitmap.getHeight()) {
                        mImageViewThumbnailLandscape.setVisibility(View.VISIBLE);
                        mImageViewThumbnailPortrait.setVisibility(View.GONE);
                        mImageViewThumbnailLandscape.setImageBitmap(bitmap);
                    } else {
                        mImageViewThumbnailLandscape.setVisibility(View.GONE);
                        mImageViewThumbnailPortrait.setVisibility(View.VISIBLE);
                        mImageViewThumbnailPortrait.setImageBitmap(bitmap);
                    }
                    // The play button comes back only when a frame was found; with null it stays
                    // hidden.
                    mImageViewPlayButton.setVisibility(View.VISIBLE);
                }
                // The overlay and spinner are hidden on both the success and the null path.
                mRelativeChildLayoutPlay.setVisibility(View.GONE);
                mProgressBar.setVisibility(View.GONE);
            }
        };
        asyncTask.execute(new Void[0]);
    }


    /**
     * Sets the action bar to an up button with the close icon and the notification title, and
     * gives the toolbar the same text as its content description; inflateView marks it as an
     * accessibility heading afterwards.
     */
    private void setupToolbar() {
        AppCompatActivity appCompatActivity = (AppCompatActivity) getActivity();
        Intrinsics.checkNotNull(appCompatActivity);
        ActionBar supportActionBar = appCompatActivity.getSupportActionBar();
        Intrinsics.checkNotNull(supportActionBar);
        supportActionBar.setDisplayHomeAsUpEnabled(true);
        AppCompatActivity appCompatActivity2 = (AppCompatActivity) getActivity();
        Intrinsics.checkNotNull(appCompatActivity2);
        ActionBar supportActionBar2 = appCompatActivity2.getSupportActionBar();
        Intrinsics.checkNotNull(supportActionBar2);
        supportActionBar2.setHomeAsUpIndicator(R.drawable.ic_close);
        AppCompatActivity appCompatActivity3 = (AppCompatActivity) getActivity();
        Intrinsics.checkNotNull(appCompatActivity3);
        ActionBar supportActionBar3 = appCompatActivity3.getSupportActionBar();
        Intrinsics.checkNotNull(supportActionBar3);
        supportActionBar3.setTitle(requireActivity().getResources().getString(R.string.notification));
        toolbar.setContentDescription(getString(R.string.notification));
    }

    /**
     * Restores the close icon as the up indicator; called from the WebView client when an
     * app-scheme link closes the page.
     */
    public void showCloseIcon() {
        AppCompatActivity appCompatActivity = (AppCompatActivity) getActivity();
        Intrinsics.checkNotNull(appCompatActivity);
        ActionBar supportActionBar = appCompatActivity.getSupportActionBar();
        Intrinsics.checkNotNull(supportActionBar);
        supportActionBar.setHomeAsUpIndicator(R.drawable.ic_close);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Intrinsics.checkNotNullParameter(menu, "menu");
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        // Clearing first removes items other screens put in the shared menu, so only the archive
        // menu is shown here.
        menu.clear();
        inflater.inflate(R.menu.fragment_archive, menu);
        super.onCreateOptionsMenu(menu, inflater);
        AppUtils.style_menu_items(getActivity(), menu);
    }

    @Subscribe
    public final void onUpdateNotificationDataErrorEvent(UpdateNotificationErrorEvent updateNotificationErrorEvent) throws Exception {
        Intrinsics.checkNotNullParameter(updateNotificationErrorEvent, "updateNotificationErrorEvent");
        if (!new ErrorMessages().getErrorCodes().contains(updateNotificationErrorEvent.getErrorCode())) {
            AppUtils.showSnackbarOnLayout(mCoordinatorLayout, ErrorMessages.getErrorMessage(getActivity(), updateNotificationErrorEvent.getErrorCode(), updateNotificationErrorEvent.getErrorMessage()), true);
        } else if (((CharSequence) sharedPreferenceData.getString(getActivity(), "SUCCESS_DASHBOARD")).length() > 0) {
            AppUtils.handleSessionError(getActivity(), sharedPreferenceData, updateNotificationErrorEvent.getErrorCode(), updateNotificationErrorEvent.getErrorMessage());
        } else {
            AppUtils.showSnackbarOnLayout(mCoordinatorLayout, ErrorMessages.getErrorMessage(getActivity(), updateNotificationErrorEvent.getErrorCode(), updateNotificationErrorEvent.getErrorMessage()), true);
        }
    }

    @Subscribe
    public final void onUpdateNotificationDataResponseEvent(UpdateNotificationResponseEvent updateNotificationResponseEvent) {
        Intrinsics.checkNotNullParameter(updateNotificationResponseEvent, "updateNotificationResponseEvent");
        if (StringsKt.equals(updateNotificationResponseEvent.getResponse().getStatus(), "success", true) && Intrinsics.areEqual(updateNotificationResponseEvent.getResponse().getAction(), "archive")) {
            DashboardDatabase dashboardDatabaseHandler = new DashboardDatabase(getActivity());
            // The archived notification is removed from the local database before the message is
            // shown and two back-stack entries are popped.
            dashboardDatabaseHandler.deleteNotification(dataPayload.getNotificationId());
            AppUtils.showSnackbar(updateNotificationResponseEvent.getResponse().getMessage(), getActivity(), false);
            FragmentActivity currentActivity = getActivity();
            Intrinsics.checkNotNull(currentActivity);
            currentActivity.getSupportFragmentManager().popBackStack();
            FragmentActivity currentActivity2 = getActivity();
            Intrinsics.checkNotNull(currentActivity2);
            currentActivity2.getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * Handles the menu: the item with the fixed numeric id pops two back-stack entries, the
     * archive item opens a confirmation dialog, and every other item goes to the superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        Intrinsics.checkNotNullParameter(item, "item");
        if (item.getItemId() == 16908332) {
            FragmentActivity currentActivity = getActivity();
            Intrinsics.checkNotNull(currentActivity);
            currentActivity.getSupportFragmentManager().popBackStack();
            FragmentActivity currentActivity2 = getActivity();
            Intrinsics.checkNotNull(currentActivity2);
            currentActivity2.getSupportFragmentManager().popBackStack();
            return true;
        } else if (item.getItemId() != R.id.archive_menu_item) {
            return super.onOptionsItemSelected(item);
        } else {
            // Of the callbacks, only the positive button acts; the negative button, text entry and
            // option selection only check their parameters or do nothing.
            new AppDialogs(getActivity(), getActivity().getResources().getString(R.string.confirmed_required_revoke), getActivity().getResources().getString(R.string.are_you_sure_you_want_to_archive_this_notification), getActivity().getResources().getString(R.string.yes_continue), getActivity().getResources().getString(android.R.string.cancel), new DialogCallback() {
                public void onNegativeButton() {
                }

                public void onTextEntered(CharSequence input) {
                    Intrinsics.checkNotNullParameter(input, "input");
                }

                public void onOptionSelected(int i, String selectData, String selectDataUrl, Organization organization) {
                    Intrinsics.checkNotNullParameter(selectData, "selectData");
                    Intrinsics.checkNotNullParameter(selectDataUrl, "selectDataUrl");
                    Intrinsics.checkNotNullParameter(organization, "organization");
                }

                public void onPositiveButton() {
                    try {
                        String appVersionName = AppUtils.getVersionString((Activity) getActivity(), false);
                        Intrinsics.checkNotNullExpressionValue(appVersionName, "getVersionCodeName(activity, false)");
                        String appType = getActivity().getResources().getString(R.string.app_type);
                        Intrinsics.checkNotNullExpressionValue(appType, "activity!!.resources\n   …String(R.string.app_type)");
                        String notificationId = dataPayload.getNotificationId();
                        Intrinsics.checkNotNullExpressionValue(notificationId, "dataPayload!!.notificationId");
                        String userToken = sharedPreferenceData.getString(getActivity(), "USER_TOKEN");
                        Intrinsics.checkNotNullExpressionValue(userToken, "sharedPreferenceData.sha…    Constants.USER_TOKEN)");
                        String deviceToken = sharedPreferenceData.getString(getActivity(), "DEVICE_TOKEN");
                        Intrinsics.checkNotNullExpressionValue(deviceToken, "sharedPreferenceData.sha…  Constants.DEVICE_TOKEN)");
                        String actionTime = new DateFormatter().currentTimestamp();
                        Intrinsics.checkNotNullExpressionValue(actionTime, "DateFormatter().currentTimestamp()");
                        // The archive outcome comes back through
                        // onUpdateNotificationDataResponseEvent or
                        // onUpdateNotificationDataErrorEvent, which finish the work.
                        postUpdateRequest(appVersionName, appType, notificationId, userToken, deviceToken, "archive", actionTime);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The single exit point for status updates; it adds the fixed device type and the region saved
     * in preferences to the caller's values and passes this fragment to the archiver.
     */
    private void postUpdateRequest(String appVersion, String appType, String notificationId, String userToken, String deviceToken
            , String status, String actionTime) {
        String deviceType = "responderid123";
        NotificationArchiver notificationUpdaterFromNetwork = notificationUpdater;
        String region = sharedPreferenceData.getString(getActivity(), "DEFAULT_REGION");
        Intrinsics.checkNotNullExpressionValue(region, "sharedPreferenceData.sha…Constants.DEFAULT_REGION)");
        notificationUpdaterFromNetwork.updateNotification(deviceType, appVersion, appType,
                notificationId, userToken, deviceToken, status, actionTime, this, region);
    }

    /**
     * Pulls one still frame from a video path or URL for the thumbnail; getVideoFrame passes
     * straight through to extractFrame.
     */
    public static final class VideoFrameLoader {
        private VideoFrameLoader() {
        }

        public final Bitmap getVideoFrame(String videoPathOrUrl) throws Throwable {
            Bitmap extractFrame = extractFrame(videoPathOrUrl);
            return extractFrame;
        }

        /**
         * Sets the data source with an empty header map and calls the no-argument getFrameAtTime,
         * which lets the retriever choose the frame. A null frame fails checkNotNull, and that
         * failure is caught like any other.
         */
        private final Bitmap extractFrame(String videoPathOrUrl) throws Throwable {
            MediaMetadataRetriever mediaMetadataRetriever = null;
            try {
                mediaMetadataRetriever = new MediaMetadataRetriever();
                mediaMetadataRetriever.setDataSource(videoPathOrUrl, new HashMap());
                Bitmap frameAtTime = mediaMetadataRetriever.getFrameAtTime();
                Intrinsics.checkNotNull(frameAtTime);
                Intrinsics.checkNotNullExpressionValue(frameAtTime, "mediaMetadataRetriever.frameAtTime!!");
                return frameAtTime;
            } catch (Exception e) {
                e.printStackTrace();
                // Every caught Exception is rethrown as a plain Throwable that carries only the
                // message, so callers have to catch Throwable, as doInBackground does.
                throw new Throwable(e.getMessage());
            } finally {
                // Release runs on both success and failure; the null check covers a failure in the
                // retriever's constructor, where no retriever exists yet.
                if (mediaMetadataRetriever != null) {
                    mediaMetadataRetriever.release();
                }
            }
        }

        /**
         * Gives access to the outer class's TAG value.
         */
        public final String getTag() {
            return TAG;
        }
    }

}
