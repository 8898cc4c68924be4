/*
 * Drives a native card dashboard screen: it binds the header, card pager, add-card and error
 * views, starts card, sync and email-verification requests through a CardDashboard helper, and
 * shows the results. refreshDashboard checks connectivity and then fires three requests that
 * report back to this activity as the callback. loadDashboardData parses a sync response on a
 * background thread before updating views on the main thread. Rotation handling links the system
 * auto-rotate setting, an OrientationManager listener and bus events, with a short start-up delay
 * gating the events. When fragments cover the dashboard, the views underneath are hidden from
 * accessibility, and an email picker can start a region login fragment.
 */
package com.dorbedex.dorbedex;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.PagerAdapter;

import app.auth.AuthView;
import app.auth.BusProvider;
import app.auth2.CardDashboard;
import app.auth2.DashboardRouter;
import app.auth2.ProgressView;
import app.auth2.SyncManager;
import app.auth2.SyncSuccessEvent;
import app.common.AppUtils;
import app.common.DeviceIdProvider;
import app.common.ErrorMessages;
import app.common.IntCallback;
import app.common.OrientationManager;
import app.db.DashboardDatabase;
import app.events.OrientationEvent;
import app.fragments.RegionLoginFragment;
import app.fragments.SettingsFragment;
import app.nav.CardListener;
import app.registration.EmailRegistrationRequester;
import app.repository.GoalRepository;
import app.util.CollectionUtilsKt;
import adapters.CardPagerAdapter;
import adapters.CardPagerAdapter2;
import com.horizontal.swiperefresh.SwipeRefreshLayout;
import com.utilities.CustomViewPager;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import analytics.Analytics;
import app.credential.AddCredentialApi;
import prefs.SharedPreferenceData;
import session.UserSession;
import adapters.EmailPopupListAdapter;

/**
 * Acts as its own click listener, card listener and integer callback, so the CardDashboard
 * requests below can pass `this` straight through as their result handler.
 */
public final class DashboardNativeActivity extends BaseActivity2 implements View.OnClickListener, CardListener, IntCallback {

    /**
     * Static, so one value is shared by every instance and stays after an activity is gone; it is
     * written only through setNativeFlag.
     */
    private static boolean frontActivityFlag;
    private LinearLayout headerLayout;
    private RelativeLayout addCardLayout, relativeEmailSelectionPopup;
    private ImageView buttonScanner, imageUserPhoto, buttonOpenCard, headerImageView, notificationBellIcon,helpIcon;
    private TextView userNameText,errorPageSomethingMsg,errorPageCardNotAvalMsg,errorPageTryAgainMsg;
    private TextView headerText;
    private FrameLayout frameContainer;
    private LinearLayout linearLayoutViewPager, layoutAddCardRootView, linearAddCardTop, linearNoAddedCard, linearCardsSection;
    private SwipeRefreshLayout swipeRefreshLayout;
    private CardPagerAdapter cardPagerAdapter;
    private CustomViewPager viewPagerDashboardCard;
    /**
     * Built in registerRotationObserver and added to or removed from the OrientationManager
     * singleton as the auto-rotate setting changes; it stays null until then, which the null
     * checks there allow for.
     */
    private OrientationManager.OrientationListener busSubscriber;
    /**
     * Plain state flags, all false at construction; mDeferredUpdate gates orientation events and
     * cardsReady is cleared at the start of each refresh.
     */
    private boolean mCardsLoading, cardsReady, emailLoginShown, mDeferredUpdate, mActivityPaused, showingPopup, cardsDisplayed, activateCardPending;
    private final HashMap<String, Object> dataMap = new HashMap<>();
    private SyncManager activateCardHelper = new SyncManager();
    private GoalRepository cardRepository = new GoalRepository();
    private DashboardRouter apiClient = new DashboardRouter();
    private Toolbar toolbar;
    private AddCredentialApi analyticsTracker = new AddCredentialApi();
    private SharedPreferenceData sharedPreferenceData = new SharedPreferenceData();
    private CardDashboard dashboardUtils = new CardDashboard();
    /**
     * May be null: requestCards and refreshDashboard pass it through as is, and
     * showEmailSelectionPopup checks it and abandons the popup if it is missing.
     */
    private DashboardDatabase dashboardPresenter;
    private ListView emailListView;
    /**
     * One instance is kept for the life of the activity and handed to every email-verification
     * request.
     */
    private final EmailRegistrationRequester cardPagerListener = new EmailRegistrationRequester();
    private CoordinatorLayout coordinatorLayout;
    /**
     * Region key used to look up stored emails for the picker; while it is empty that lookup runs
     * with an empty key.
     */
    private String currentRegion = "";

    /**
     * Static helper for the shared front-activity flag and for walking fragment trees; the private
     * constructor keeps instances inside this class.
     */
    public static final class FragmentRefresher {
        private FragmentRefresher() {
        }

        /**
         * Reads the flag through isFrontActivity rather than the field directly, so it always
         * agrees with that accessor.
         */
        public final boolean getSavedFlag() {
            return DashboardNativeActivity.isFrontActivity();
        }

        /**
         * Writes the same static flag that setNativeFlag sets, so the change is seen by every
         * instance.
         */
        public final void setActive(boolean active) {
            DashboardNativeActivity.setNativeFlag(active);
        }

        /**
         * Walks the fragment tree depth first: each fragment is visited, then its child manager is
         * handled recursively before the next sibling. An empty list ends that branch, so
         * recursion stops at fragments with no children.
         */
        public final void refreshFragments(FragmentManager fragmentManager) {
            Intrinsics.checkNotNullParameter(fragmentManager, "manager");
            List<Fragment> fragments = fragmentManager.getFragments();
            Intrinsics.checkNotNullExpressionValue(fragments, "manager.fragments");
            for (Fragment fragment : fragments) {
                // Only DialogFragments get the extra call; every fragment, dialog or not, still
                // has its children visited below.
                if (fragment instanceof DialogFragment) {
                    ((DialogFragment) fragment).A2();
                }
                // Recursing into child managers reaches nested fragments at any depth, for example
                // a dialog hosted inside a child of another fragment.
                FragmentManager childFragmentManager = fragment.getChildFragmentManager();
                Intrinsics.checkNotNullExpressionValue(childFragmentManager, "fragment.childFragmentManager");
                refreshFragments(childFragmentManager);
            }
        }
    }

    /**
     * Collects build info, stored tokens, SSO tokens and device details and sends one card
     * request; the coordinator layout is the anchor that the helper is given for feedback.
     */
    private static final void requestCards(DashboardNativeActivity dashboardActivity) {
        Intrinsics.checkNotNullParameter(dashboardActivity, "this$0");
        CardDashboard cardDashboard = dashboardActivity.dashboardUtils;
        CoordinatorLayout coordinatorLayout = dashboardActivity.coordinatorLayout;
        // throwUninitializedPropertyAccessException always throws, so the code goes on only with a
        // bound layout and the null assignment after it is never reached; the same pattern guards
        // every view field below.
        if (coordinatorLayout == null) {
            Intrinsics.throwUninitializedPropertyAccessException("coordinatorLayout");
            coordinatorLayout = null;
        }
        DashboardRouter router = dashboardActivity.apiClient;
        String versionString = AppUtils.getVersionString(dashboardActivity, false);
        String string = dashboardActivity.getResources().getString(io.id123.responderid.R.string.app_type);
        DashboardDatabase dashboardDatabase = dashboardActivity.dashboardPresenter;
        // With no database the SSO token list is passed as null instead of throwing.
        ArrayList<String> ssoTokens = dashboardDatabase != null ? dashboardDatabase.getSsoTokens() : null;
        SharedPreferenceData preferences = dashboardActivity.sharedPreferenceData;
        // USER_TOKEN and DEVICE_TOKEN are read with plain getString here, with no fallback, unlike
        // the reads in refreshDashboard.
        String userToken = preferences.getString(dashboardActivity, "USER_TOKEN");
        String deviceToken = preferences.getString(dashboardActivity, "DEVICE_TOKEN");
        String deviceId = new DeviceIdProvider().getDeviceId(dashboardActivity);
        String appType = dashboardActivity.getResources().getString(io.id123.responderid.R.string.app_type);
        // Device model and manufacturer come from android.os.Build, so they describe the running
        // device rather than any stored value.
        cardDashboard.sendCardRequest(dashboardActivity, coordinatorLayout, router, "YOUR_APP_ID", versionString, string, "YOUR_APP_ID", ssoTokens, userToken, deviceToken, deviceId, appType, Build.MODEL, Build.MANUFACTURER, dashboardActivity.dashboardPresenter);
    }

    /**
     * Static accessor for the card pager; it returns the field as is and can be null before the
     * views are bound.
     */
    public static final CustomViewPager getViewPager(DashboardNativeActivity dashboardActivity) {
        return dashboardActivity.viewPagerDashboardCard;
    }


    /**
     * Pull-to-refresh entry point: it clears cardsReady, logs an analytics event, then either
     * reports the device as offline or starts three requests whose results come back to this
     * activity.
     */
    private static final void refreshDashboard(DashboardNativeActivity this$0, AuthView iViews) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        Intrinsics.checkNotNullParameter(iViews, "$iViews");
        this$0.cardsReady = false;
        String trackingId = Analytics.Companion.getTrackingId();
        CoordinatorLayout snackbarLayout = null;
        // The tracking id is read fresh for each refresh; the two extra arguments are passed as
        // null.
        Analytics.trackEvent(trackingId, null, null);
        boolean isConnected = AppUtils.isNetworkConnected(this$0);

        // When offline nothing is requested: the spinner is stopped and a snackbar with the ENO01
        // message is shown, which keeps an empty refresh from spinning forever.
        if (!isConnected) {
            SwipeRefreshLayout refreshLayout = this$0.swipeRefreshLayout;
            if (refreshLayout == null) {
                Intrinsics.throwUninitializedPropertyAccessException("swipeRefreshLayout");
                refreshLayout = null;
            }

            refreshLayout.setRefreshing(false);
            CoordinatorLayout coordinatorLayout = this$0.coordinatorLayout;
            if (coordinatorLayout == null) {
                Intrinsics.throwUninitializedPropertyAccessException("coordinatorLayout");
            } else {
                snackbarLayout = coordinatorLayout;
            }

            // The trailing true is passed to showSnackbarOnLayout as given; the message text comes
            // from ErrorMessages keyed by ENO01 with an empty extra argument.
            AppUtils.showSnackbarOnLayout(snackbarLayout, ErrorMessages.getMessage(this$0, "ENO01", ""), true);
        } else {
            // While the settings screen is shown with a region chosen, the dashboard is not reloaded
            if (this$0.getSupportFragmentManager().findFragmentById(io.id123.responderid.R.id.FragmentContainer) instanceof SettingsFragment) {
                // Only a non-empty stored region stops the refresh; an empty region falls through
                // and reloads even under the settings screen.
                CharSequence region = this$0.sharedPreferenceData.getString(this$0, "CURRENT_REGION");
                if (region.length() != 0) {
                    return;
                }
            }
            CardDashboard cardDashboard = this$0.dashboardUtils;
            CoordinatorLayout coordinatorLayout = this$0.coordinatorLayout;
            if (coordinatorLayout == null) {
                Intrinsics.throwUninitializedPropertyAccessException("coordinatorLayout");
                coordinatorLayout = null;
            }

            // First request: card creation goes through the SyncManager and gets iViews, so its
            // result goes to that view rather than to this activity.
            SyncManager syncManager = this$0.activateCardHelper;
            String versionString = AppUtils.getVersionString(this$0, false);
            String appType = this$0.getResources().getString(io.id123.responderid.R.string.app_type);
            SharedPreferenceData preferences = this$0.sharedPreferenceData;
            // Tokens are read again just before each request rather than once, so each call sees
            // the value stored at that moment.
            String userToken = preferences.getStringOrDefault(this$0, "USER_TOKEN", preferences.getString(this$0, "DEFAULT_REGION"));
            SharedPreferenceData devicePreferences = this$0.sharedPreferenceData;
            cardDashboard.createCard(this$0, coordinatorLayout, syncManager, "YOUR_APP_ID", versionString, appType, userToken, devicePreferences.getStringOrDefault(this$0, "DEVICE_TOKEN", devicePreferences.getString(this$0, "DEFAULT_REGION")), iViews);

            CardDashboard cardDashboard2 = this$0.dashboardUtils;
            CoordinatorLayout coordinatorLayout2 = this$0.coordinatorLayout;
            if (coordinatorLayout2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("coordinatorLayout");
                coordinatorLayout2 = null;
            }

            // Second request: card data is fetched through the GoalRepository and handed back with
            // this activity as the callback.
            GoalRepository repository = this$0.cardRepository;
            String versionString2 = AppUtils.getVersionString(this$0, false);
            String appType2 = this$0.getResources().getString(io.id123.responderid.R.string.app_type);
            SharedPreferenceData preferences2 = this$0.sharedPreferenceData;
            String userToken2 = preferences2.getStringOrDefault(this$0, "USER_TOKEN", preferences2.getString(this$0, "DEFAULT_REGION"));
            SharedPreferenceData devicePreferences2 = this$0.sharedPreferenceData;
            cardDashboard2.fetchCardData(coordinatorLayout2, repository, "YOUR_APP_ID", "YOUR_APP_ID", versionString2, appType2, userToken2, devicePreferences2.getStringOrDefault(this$0, "DEVICE_TOKEN", devicePreferences2.getString(this$0, "DEFAULT_REGION")), this$0);

            // Third request: email verification also sends the stored DEVICE_ID, the shared
            // cardPagerListener and the database helper, which may be null.
            CardDashboard cardDashboard3 = this$0.dashboardUtils;
            String versionString3 = AppUtils.getVersionString(this$0, false);
            String appType3 = this$0.getResources().getString(io.id123.responderid.R.string.app_type);
            SharedPreferenceData preferences3 = this$0.sharedPreferenceData;
            String userToken3 = preferences3.getStringOrDefault(this$0, "USER_TOKEN", preferences3.getString(this$0, "DEFAULT_REGION"));
            SharedPreferenceData devicePreferences3 = this$0.sharedPreferenceData;
            cardDashboard3.requestEmailVerification(this$0, versionString3, appType3, userToken3, devicePreferences3.getStringOrDefault(this$0, "DEVICE_TOKEN", devicePreferences3.getString(this$0, "DEFAULT_REGION")), this$0.sharedPreferenceData.getString(this$0, "DEVICE_ID"), this$0, this$0.cardPagerListener, this$0.dashboardPresenter);
        }

    }

    /**
     * Returns cardsDisplayed, not cardsReady; the two flags are set apart from each other.
     */
    public static final boolean isCardsReady(DashboardNativeActivity dashboardActivity) {
        return dashboardActivity.cardsDisplayed;
    }

    /**
     * Routes taps on the header, add-card areas, profile photo, scanner, open-card, bell and help
     * icons to this activity's onClick. The views must be bound first, since any unbound one
     * throws.
     */
    private final void setClickListeners() {
        LinearLayout linearLayout = this.headerLayout;
        if (linearLayout == null) {
            Intrinsics.throwUninitializedPropertyAccessException("linearProfile");
            linearLayout = null;
        }
        linearLayout.setOnClickListener(this);

        LinearLayout mLinearAddCardTop = this.linearAddCardTop;
        if (mLinearAddCardTop == null) {
            Intrinsics.throwUninitializedPropertyAccessException("linearAddCardTop");
            mLinearAddCardTop = null;
        }
        mLinearAddCardTop.setOnClickListener(this);

        RelativeLayout mLayoutAddCard = this.addCardLayout;
        if (mLayoutAddCard == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mLayoutAddCard");
            mLayoutAddCard = null;
        }
        mLayoutAddCard.setOnClickListener(this);

        ImageView mImageUserPhoto = this.imageUserPhoto;
        if (mImageUserPhoto == null) {
            Intrinsics.throwUninitializedPropertyAccessException("imageUserPhoto");
            mImageUserPhoto = null;
        }
        mImageUserPhoto.setOnClickListener(this);

        ImageView mImageSettingButton = this.headerImageView;
        if (mImageSettingButton == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mImageSettingButton");
            mImageSettingButton = null;
        }
        mImageSettingButton.setOnClickListener(this);

        LinearLayout mLinearNoAddedCard = this.linearNoAddedCard;
        if (mLinearNoAddedCard == null) {
            Intrinsics.throwUninitializedPropertyAccessException("linearNoAddedCard");
            mLinearNoAddedCard = null;
        }
        mLinearNoAddedCard.setOnClickListener(this);

        ImageView mScannerButton = this.buttonScanner;
        if (mScannerButton == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mScannerButton");
            mScannerButton = null;
        }
        mScannerButton.setOnClickListener(this);

        ImageView mButtonOpenCard = this.buttonOpenCard;
        if (mButtonOpenCard == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mButtonOpenCard");
            mButtonOpenCard = null;
        }
        mButtonOpenCard.setOnClickListener(this);

        ImageView mButtonNotificationBellIcon = this.notificationBellIcon;
        if (mButtonNotificationBellIcon == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mButtonNotificationBellIcon");
            mButtonNotificationBellIcon = null;
        }
        mButtonNotificationBellIcon.setOnClickListener(this);

        ImageView mIvRegionSetting = this.helpIcon;
        if (mIvRegionSetting == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mIvRegionSetting");
            mIvRegionSetting = null;
        }
        mIvRegionSetting.setOnClickListener(this);
    }

    /**
     * Static read of the loading flag, paired with setCardsLoading below.
     */
    public static final boolean isLoadingCards(DashboardNativeActivity dashboardActivity) {
        return dashboardActivity.mCardsLoading;
    }

    /**
     * Sets up rotation handling: the bus listener is attached or detached to match the current
     * auto-rotate setting, and a content observer follows later changes to that setting.
     */
    private final void registerRotationObserver() {
        DashboardNativeActivity activity = this;
        // After 100 ms markOrientationReady opens the gate that postOrientationEvent checks, so
        // orientation readings taken during start-up are dropped.
        new Handler().postDelayed(() -> markOrientationReady(activity), 100L);
        busSubscriber = orientation -> postOrientationEvent(activity, orientation);
        // ACCELEROMETER_ROTATION is 1 when auto-rotate is on; a missing setting reads as the
        // default 0 and counts as off.
        if (Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1) {
            if (busSubscriber != null) {
                OrientationManager.getInstance().addListener(busSubscriber);
            }
        } else if (busSubscriber != null) {
            OrientationManager.getInstance().removeListener(busSubscriber);
        }
        // The observer is registered with notifyForDescendants set to true and a Handler on the
        // calling thread, so onChange runs on that thread's looper.
        ContentResolver resolver = getContentResolver();
        Uri uriFor = Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION);
        Handler handler = new Handler();
        // Follows the system auto-rotate setting while the activity is alive
        resolver.registerContentObserver(uriFor, true, new ContentObserver(handler) {
            // Asks the pager adapter to rebind its pages; skipped while getCardAdapter still
            // returns null.
            private void refreshAdapter(DashboardNativeActivity dashboardActivity) {
                PagerAdapter pagerAdapter = DashboardNativeActivity.getCardAdapter(dashboardActivity);
                if (pagerAdapter != null) {
                    pagerAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onChange(boolean selfChange) {
                // Reads the setting fresh on each change rather than trusting selfChange, so the
                // listener always follows the current value.
                if (Settings.System.getInt(DashboardNativeActivity.this.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1) {
                    if (DashboardNativeActivity.getCardListener(DashboardNativeActivity.this) != null) {
                        // screenRotation is reset to 0 before the listener is attached or
                        // detached, so the pager starts from the default rotation either way.
                        CardPagerAdapter2.screenRotation = 0;
                        OrientationManager.getInstance().addListener(DashboardNativeActivity.getCardListener(DashboardNativeActivity.this));
                    }
                } else {
                    if (DashboardNativeActivity.getCardListener(DashboardNativeActivity.this) != null) {
                        CardPagerAdapter2.screenRotation = 0;
                        OrientationManager.getInstance().removeListener(DashboardNativeActivity.getCardListener(DashboardNativeActivity.this));
                    }
                    // When auto-rotate is turned off the pages are redrawn 1000 ms later, giving
                    // the display time to settle in its fixed orientation first.
                    Handler delayHandler = new Handler();
                    DashboardNativeActivity dashboardActivity = DashboardNativeActivity.this;
                    delayHandler.postDelayed(() -> refreshAdapter(dashboardActivity), 1000L);
                }
            }
        });
    }

    /**
     * Static setter used from outside this class to mark that a popup is showing.
     */
    public static final void setShowingPopup(DashboardNativeActivity dashboardActivity, boolean flag) {
        dashboardActivity.showingPopup = flag;
    }

    /**
     * Runs 100 ms after registerRotationObserver; if the activity is paused by then, the gate
     * stays shut and orientation events are not posted.
     */
    private static final void markOrientationReady(DashboardNativeActivity dashboardActivity) {
        Intrinsics.checkNotNullParameter(dashboardActivity, "this$0");
        if (!dashboardActivity.mActivityPaused) {
            dashboardActivity.mDeferredUpdate = true;
        }
    }

    /**
     * Despite its name, this sets activateCardPending.
     */
    public static final void setPermissionsGranted(DashboardNativeActivity dashboardActivity, boolean flag) {
        dashboardActivity.activateCardPending = flag;
    }

    // Orientation changes are only posted once the start-up delay has passed
    private static final void postOrientationEvent(DashboardNativeActivity dashboardActivity, int orientation) {
        // Example: an orientation of 90 reported within the first 100 ms is dropped, while the
        // same value reported after markOrientationReady has run is posted as an OrientationEvent.
        Intrinsics.checkNotNullParameter(dashboardActivity, "this$0");
        if (dashboardActivity.mDeferredUpdate) {
            BusProvider.getInstance().post(new OrientationEvent(orientation));
        }
    }

    /**
     * Passes the index and list to setCardAdapter unchanged.
     */
    public static final void updateEmailList(DashboardNativeActivity dashboardActivity, int i11, ArrayList arrayList) {
        dashboardActivity.setCardAdapter(i11, arrayList);
    }

    /**
     * Keeps the dashboard and screen readers in step with the fragment stack: with no fragments
     * the dashboard shows and its controls are announced; otherwise it is hidden and muted.
     */
    private final void updateAccessibility() {
        TextView mTextViewErrorPageTryAgainMsg = null;
        // Only the top-level support manager is counted, so any fragment there, a dialog included,
        // is enough to hide the dashboard.
        if (getSupportFragmentManager().getFragments().size() == 0) {
            SwipeRefreshLayout mSwipeRefreshLayout = this.swipeRefreshLayout;
            if (mSwipeRefreshLayout == null) {
                Intrinsics.throwUninitializedPropertyAccessException("swipeRefreshLayout");
                mSwipeRefreshLayout = null;
            }
            // 0 is View.VISIBLE.
            mSwipeRefreshLayout.setVisibility(0);
            ImageView mScannerButton = this.buttonScanner;
            if (mScannerButton == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mScannerButton");
                mScannerButton = null;
            }
            // 1 is IMPORTANT_FOR_ACCESSIBILITY_YES, so each control here is announced again once
            // the covering fragments are gone.
            mScannerButton.setImportantForAccessibility(1);
            ImageView mIvRegionSetting = this.helpIcon;
            if (mIvRegionSetting == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mIvRegionSetting");
                mIvRegionSetting = null;
            }
            mIvRegionSetting.setImportantForAccessibility(1);
            CustomViewPager mViewPager = this.viewPagerDashboardCard;
            if (mViewPager == null) {
                Intrinsics.throwUninitializedPropertyAccessException("viewPagerDashboardCard");
                mViewPager = null;
            }
            mViewPager.setImportantForAccessibility(1);
            LinearLayout mLinearLayoutViewPager = this.linearLayoutViewPager;
            if (mLinearLayoutViewPager == null) {
                Intrinsics.throwUninitializedPropertyAccessException("linearLayoutViewPager");
                mLinearLayoutViewPager = null;
            }
            mLinearLayoutViewPager.setImportantForAccessibility(1);
            LinearLayout mLinearProfile = this.headerLayout;
            if (mLinearProfile == null) {
                Intrinsics.throwUninitializedPropertyAccessException("linearProfile");
                mLinearProfile = null;
            }
            mLinearProfile.setImportantForAccessibility(1);
            LinearLayout mLinearAddCardTop = this.linearAddCardTop;
            if (mLinearAddCardTop == null) {
                Intrinsics.throwUninitializedPropertyAccessException("linearAddCardTop");
                mLinearAddCardTop = null;
            }
            mLinearAddCardTop.setImportantForAccessibility(1);
            LinearLayout mLinearAddCardTop2 = this.linearAddCardTop;
            if (mLinearAddCardTop2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("linearAddCardTop");
                mLinearAddCardTop2 = null;
            }
            mLinearAddCardTop2.setImportantForAccessibility(1);
            LinearLayout mLinearNoAddedCard = this.linearNoAddedCard;
            if (mLinearNoAddedCard == null) {
                Intrinsics.throwUninitializedPropertyAccessException("linearNoAddedCard");
                mLinearNoAddedCard = null;
            }
            mLinearNoAddedCard.setImportantForAccessibility(1);
            RelativeLayout mLayoutAddCard = this.addCardLayout;
            if (mLayoutAddCard == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mLayoutAddCard");
                mLayoutAddCard = null;
            }
            mLayoutAddCard.setImportantForAccessibility(1);
            TextView mTextViewErrorPageSomethingMsg = this.errorPageSomethingMsg;
            if (mTextViewErrorPageSomethingMsg == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mTextViewErrorPageSomethingMsg");
                mTextViewErrorPageSomethingMsg = null;
            }
            mTextViewErrorPageSomethingMsg.setImportantForAccessibility(1);
            TextView mTextViewErrorPageCardNotAvailMsg = this.errorPageCardNotAvalMsg;
            if (mTextViewErrorPageCardNotAvailMsg == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mTextViewErrorPageCardNotAvailMsg");
                mTextViewErrorPageCardNotAvailMsg = null;
            }
            mTextViewErrorPageCardNotAvailMsg.setImportantForAccessibility(1);
            TextView mTextViewErrorPageTryAgainMsg2 = this.errorPageTryAgainMsg;
            if (mTextViewErrorPageTryAgainMsg2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mTextViewErrorPageTryAgainMsg");
            } else {
                mTextViewErrorPageTryAgainMsg = mTextViewErrorPageTryAgainMsg2;
            }
            mTextViewErrorPageTryAgainMsg.setImportantForAccessibility(1);
            return;
        }
        SwipeRefreshLayout mSwipeRefreshLayout2 = this.swipeRefreshLayout;
        if (mSwipeRefreshLayout2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("swipeRefreshLayout");
            mSwipeRefreshLayout2 = null;
        }
        // 8 is View.GONE, which also frees the refresh gesture for the fragment shown on top.
        mSwipeRefreshLayout2.setVisibility(8);
        Toolbar mToolbar = this.toolbar;
        if (mToolbar == null) {
            Intrinsics.throwUninitializedPropertyAccessException("toolbar");
            mToolbar = null;
        }
        // Focus is cleared, the toolbar is made focusable in both modes and then asked for focus;
        // requestFocus can only succeed once the toolbar is focusable, so this order matters.
        mToolbar.clearFocus();
        Toolbar mToolbar2 = this.toolbar;
        if (mToolbar2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("toolbar");
            mToolbar2 = null;
        }
        mToolbar2.setFocusable(true);
        Toolbar mToolbar3 = this.toolbar;
        if (mToolbar3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("toolbar");
            mToolbar3 = null;
        }
        mToolbar3.setFocusableInTouchMode(true);
        Toolbar mToolbar4 = this.toolbar;
        if (mToolbar4 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("toolbar");
            mToolbar4 = null;
        }
        mToolbar4.requestFocus();
        ImageView mScannerButton2 = this.buttonScanner;
        if (mScannerButton2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mScannerButton");
            mScannerButton2 = null;
        }
        // 2 is IMPORTANT_FOR_ACCESSIBILITY_NO, so screen readers skip these controls while a
        // fragment covers them.
        mScannerButton2.setImportantForAccessibility(2);
        ImageView mIvRegionSetting2 = this.helpIcon;
        if (mIvRegionSetting2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mIvRegionSetting");
            mIvRegionSetting2 = null;
        }
        mIvRegionSetting2.setImportantForAccessibility(2);
        CustomViewPager mViewPager2 = this.viewPagerDashboardCard;
        if (mViewPager2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("viewPagerDashboardCard");
            mViewPager2 = null;
        }
        mViewPager2.setImportantForAccessibility(2);
        LinearLayout mLinearLayoutViewPager2 = this.linearLayoutViewPager;
        if (mLinearLayoutViewPager2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("linearLayoutViewPager");
            mLinearLayoutViewPager2 = null;
        }
        mLinearLayoutViewPager2.setImportantForAccessibility(2);
        LinearLayout mLinearProfile2 = this.headerLayout;
        if (mLinearProfile2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("linearProfile");
            mLinearProfile2 = null;
        }
        mLinearProfile2.setImportantForAccessibility(2);
        LinearLayout mLinearAddCardTop3 = this.linearAddCardTop;
        if (mLinearAddCardTop3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("linearAddCardTop");
            mLinearAddCardTop3 = null;
        }
        mLinearAddCardTop3.setImportantForAccessibility(2);
        LinearLayout mLinearAddCardTop4 = this.linearAddCardTop;
        if (mLinearAddCardTop4 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("linearAddCardTop");
            mLinearAddCardTop4 = null;
        }
        mLinearAddCardTop4.setImportantForAccessibility(2);
        LinearLayout mLinearNoAddedCard2 = this.linearNoAddedCard;
        if (mLinearNoAddedCard2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("linearNoAddedCard");
            mLinearNoAddedCard2 = null;
        }
        mLinearNoAddedCard2.setImportantForAccessibility(2);
        RelativeLayout mLayoutAddCard2 = this.addCardLayout;
        if (mLayoutAddCard2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mLayoutAddCard");
            mLayoutAddCard2 = null;
        }
        mLayoutAddCard2.setImportantForAccessibility(2);
        TextView mTextViewErrorPageSomethingMsg2 = this.errorPageSomethingMsg;
        if (mTextViewErrorPageSomethingMsg2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mTextViewErrorPageSomethingMsg");
            mTextViewErrorPageSomethingMsg2 = null;
        }
        mTextViewErrorPageSomethingMsg2.setImportantForAccessibility(2);
        TextView mTextViewErrorPageCardNotAvailMsg2 = this.errorPageCardNotAvalMsg;
        if (mTextViewErrorPageCardNotAvailMsg2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mTextViewErrorPageCardNotAvailMsg");
            mTextViewErrorPageCardNotAvailMsg2 = null;
        }
        mTextViewErrorPageCardNotAvailMsg2.setImportantForAccessibility(2);
        TextView mTextViewErrorPageTryAgainMsg3 = this.errorPageTryAgainMsg;
        if (mTextViewErrorPageTryAgainMsg3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mTextViewErrorPageTryAgainMsg");
        } else {
            mTextViewErrorPageTryAgainMsg = mTextViewErrorPageTryAgainMsg3;
        }
        mTextViewErrorPageTryAgainMsg.setImportantForAccessibility(2);
    }

    /**
     * Writes the static flag for all instances; FragmentRefresher.setActive goes through here.
     */
    public static final void setNativeFlag(boolean value) {
        frontActivityFlag = value;
    }

    /**
     * Binds the user name and photo from preferences and the database, then refreshes the card
     * pages so they match the header; the pager step is skipped while no adapter exists.
     */
    private static final void refreshUserProfile(DashboardNativeActivity dashboardActivity) {
        Intrinsics.checkNotNullParameter(dashboardActivity, "this$0");
        CardDashboard cardDashboard = dashboardActivity.dashboardUtils;
        TextView userNameText = dashboardActivity.userNameText;
        if (userNameText == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tUserName");
            userNameText = null;
        }
        ImageView imageViewUserPhoto = dashboardActivity.imageUserPhoto;
        if (imageViewUserPhoto == null) {
            Intrinsics.throwUninitializedPropertyAccessException("imageUserPhoto");
            imageViewUserPhoto = null;
        }
        cardDashboard.bindUserHeader(dashboardActivity, userNameText, imageViewUserPhoto, dashboardActivity.sharedPreferenceData, dashboardActivity.dashboardPresenter);
        CardPagerAdapter cardAdapter = dashboardActivity.cardPagerAdapter;
        if (cardAdapter != null) {
            cardAdapter.refresh();
        }
    }

    /**
     * Static setter for emailLoginShown, used from outside this class.
     */
    public static final void setEmailPopupShown(DashboardNativeActivity dashboardActivity, boolean flag) {
        dashboardActivity.emailLoginShown = flag;
    }

    /**
     * Handles a sync result: the pager and add-card root are toggled with false, the spinner is
     * stopped, and the response is then processed on a background thread and applied to views on
     * the main thread.
     */
    @SuppressLint({"StaticFieldLeak"})
    private final void loadDashboardData(SyncSuccessEvent dashboardResponseEvent, final AuthView iViews, final ProgressView iDashboardActionListener, final String region) {
        CardDashboard cardDashboard = dashboardUtils;
        LinearLayout mLinearLayoutViewPager = this.linearLayoutViewPager;
        SwipeRefreshLayout swipeRefreshLayout = null;
        if (mLinearLayoutViewPager == null) {
            Intrinsics.throwUninitializedPropertyAccessException("linearLayoutViewPager");
            mLinearLayoutViewPager = null;
        }
        LinearLayout mLayoutAddCardRootView = this.layoutAddCardRootView;
        if (mLayoutAddCardRootView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mLayoutAddCardRootView");
            mLayoutAddCardRootView = null;
        }
        // This runs before the task starts, so the old layout state is cleared while parsing is
        // under way.
        cardDashboard.toggleLayoutVisibility(mLinearLayoutViewPager, mLayoutAddCardRootView, false);
        SwipeRefreshLayout refreshLayout = this.swipeRefreshLayout;
        if (refreshLayout == null) {
            Intrinsics.throwUninitializedPropertyAccessException("swipeRefreshLayout");
        } else {
            swipeRefreshLayout = refreshLayout;
        }
        swipeRefreshLayout.setRefreshing(false);
        // Parses the response off the main thread, then updates the views
        final class DashboardLoadTask extends AsyncTask<String, Integer, Integer> {
            /**
             * Every parameter the task uses is captured from the enclosing method, which is why
             * they are declared final and why execute is called with an empty array.
             */
            @Override
            protected Integer doInBackground(String... params) {
                Intrinsics.checkNotNullParameter(params, "p0");
                try {
                    // Both the normal path and the exception path return 0, so the result carries
                    // no status and onPostExecute runs either way.
                    DashboardNativeActivity.processCardResponse(DashboardNativeActivity.this, dashboardResponseEvent, region);
                    return 0;
                } catch (Exception e) {
                    return 0;
                }
            }

            @Override
            protected void onPostExecute(Integer n) {
                try {
                    // Runs on the main thread after the background step, so views are touched only
                    // here.
                    DashboardNativeActivity.handleDashboardResponse(DashboardNativeActivity.this, dashboardResponseEvent, iViews, iDashboardActionListener);
                } catch (Exception e) {
                }
                // Called after the handler, so any exception above is absorbed first and this
                // super call still runs.
                super.onPostExecute(n);
            }
        }
        // Each call creates and starts a new task; AsyncTask instances cannot be executed twice.
        new DashboardLoadTask().execute(new String[0]);
    }

    /**
     * Static setter paired with isLoadingCards.
     */
    public static final void setCardsLoading(DashboardNativeActivity dashboardActivity, boolean flag) {
        dashboardActivity.mCardsLoading = flag;
    }

    /**
     * Fills a list with candidate emails, shows it in the popup, and on a pick starts the region
     * login fragment and hides the popup; any exception, such as a missing database, leaves the
     * popup hidden.
     */
    private final void showEmailSelectionPopup(Context context) {
        try {
            ArrayList<String> emails = new ArrayList<String>();
            DashboardDatabase dashboardDatabase = dashboardPresenter;
            // Throws when the database helper is null; the catch below absorbs it, so the popup is
            // simply not shown.
            Intrinsics.checkNotNull(dashboardDatabase);
            ArrayList<String> alternateEmails = dashboardDatabase.getEmailsByRegion(currentRegion);
            Intrinsics.checkNotNullExpressionValue(alternateEmails, "databaseHelperDashBoardI\u2026t(mRegionBeforeMigration)");
            // Stored emails for the region win; only when there are none are the saved alternates
            // used, with the main EMAIL_ID appended last. Example: none stored, alternates [a, b],
            // EMAIL_ID c gives [a, b, c].
            if (alternateEmails.size() > 0) {
                emails.addAll(CollectionUtilsKt.toEmailList(alternateEmails));
            } else {
                // The alternates list is read twice, once for the null check and once to copy
                // from.
                if (sharedPreferenceData.getStringList("ALTERNATE_EMAILS") != null) {
                    emails.addAll(this.sharedPreferenceData.getStringList("ALTERNATE_EMAILS"));
                }
                // The main email is read through the application context rather than this
                // activity, so it is added even when the alternates list is null.
                emails.add(sharedPreferenceData.getString(Id123Application.Companion.getAppContext(), "EMAIL_ID"));
            }
            EmailPopupListAdapter emailListAdapter = new EmailPopupListAdapter(this, emails, new EmailPopupListAdapter.OnEmailSelectedListener() {
                @Override
                public void onEmailSelected(String email) {
                    Intrinsics.checkNotNullParameter(email, "email");
                    Bundle bundle = new Bundle();
                    UserSession instance = UserSession.Companion.getInstance();
                    Intrinsics.checkNotNull(instance);
                    instance.setLoginInProgress(true);
                    bundle.putString("REGION", DashboardNativeActivity.getPendingMessage(DashboardNativeActivity.this));
                    bundle.putString("EMAIL_ID", email);
                    bundle.putBoolean("IS_LOGIN_DIALOG_IS_OFF", true);
                    // The last two arguments are passed as false and null; the new fragment gets
                    // an EmailLoginCallback bound to this activity.
                    AppUtils.replaceFragmentCard(DashboardNativeActivity.this, new RegionLoginFragment(new EmailLoginCallback(DashboardNativeActivity.this)), RegionLoginFragment.screenTag, bundle, false, null);
                    RelativeLayout mRelativeEmailSelectionPopup = DashboardNativeActivity.getHeaderLayout(DashboardNativeActivity.this);
                    if (mRelativeEmailSelectionPopup == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("relativeEmailSelectionPopup");
                        mRelativeEmailSelectionPopup = null;
                    }
                    // The popup is hidden only after the fragment has been swapped in.
                    mRelativeEmailSelectionPopup.setVisibility(8);
                }
            });
            ListView mEmailListView = this.emailListView;
            RelativeLayout mRelativeEmailSelectionPopup = null;
            if (mEmailListView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("emailListView");
                mEmailListView = null;
            }
            mEmailListView.setAdapter(emailListAdapter);
            RelativeLayout mRelativeEmailSelectionPopup2 = this.relativeEmailSelectionPopup;
            if (mRelativeEmailSelectionPopup2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("relativeEmailSelectionPopup");
                mRelativeEmailSelectionPopup2 = null;
            }
            DashboardNativeActivity activity = this;
            // A tap on the popup's background goes to dismissEmailSelectionPopup.
            mRelativeEmailSelectionPopup2.setOnClickListener(view -> dismissEmailSelectionPopup(activity, view));
            RelativeLayout mRelativeEmailSelectionPopup3 = this.relativeEmailSelectionPopup;
            if (mRelativeEmailSelectionPopup3 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("relativeEmailSelectionPopup");
            } else {
                mRelativeEmailSelectionPopup = mRelativeEmailSelectionPopup3;
            }
            // The popup becomes visible only after the adapter and dismiss listener are set, so it
            // never shows an empty list.
            mRelativeEmailSelectionPopup.setVisibility(View.VISIBLE);
        } catch (Exception e) {
        }
    }
}
