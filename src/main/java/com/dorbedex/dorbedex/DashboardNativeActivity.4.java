/*
 * Drives the native card dashboard screen: it binds its views and header text, then sends the
 * calls that sync the dashboard, register user and device details, report migration events, create
 * cards and forward the push token. Most request methods follow one pattern. They read the user
 * token, device token and region from SharedPreferenceData and the version name and
 * R.string.app_type from resources, then pass them with the fixed key "responderid123" to a
 * requester held in a field or made on the spot. Background work shares state only through fields
 * such as cardCache and the global AppFlags. initViews must run before any method or listener that
 * touches a bound view, because each view field is checked and throws while still unset.
 */
package com.dorbedex.dorbedex;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.horizontal.swiperefresh.SwipeRefreshLayout;
import com.utilities.CustomViewPager;

import io.id123.responderid.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import app.registration.RegistrationRequester;

import app.common.IntCallback;
import app.common.AppFlags;
import app.common.AppUtils;
import app.common.DeviceIdProvider;

import session.UserSession;

import app.auth2.CardDashboard;
import app.auth2.DashboardRouter;
import adapters.CardPagerAdapter;
import app.db.DashboardDatabase;
import analytics.Analytics;
import app.nav.CardDetailInteractor;
import app.nav.CardListener;
import app.card.model.FormField;
import prefs.SharedPreferenceData;
import profile.ProfileService;
import migration.MigrationInfo;
import migration.MigrationRequest;
import device.DeviceChecker;
import androidx.fragment.app.DialogFragment;

/**
 * Implements View.OnClickListener, CardListener and IntCallback, so the activity itself can be
 * handed to collaborators as a callback; startSync passes this to CardDetailInteractor.createCard
 * in that role.
 */
public final class DashboardNativeActivity extends BaseActivity2 implements View.OnClickListener, CardListener, IntCallback {

    private RelativeLayout cardPanelOne;
    private RelativeLayout parentErrorLayout;
    private RelativeLayout topHeaderLayout;
    private RelativeLayout mLayoutAddCard;
    private RelativeLayout mLayoutViewInvitation;
    private TextView alertUpdate;
    private TextView userNameText;
    private TextView headerActionView;
    private TextView buttonClose;
    /**
     * Read without a null check in submitUserInfo, so it must be assigned before that call;
     * showMessageBar instead tolerates null and then sends no SSO tokens.
     */
    private DashboardDatabase databaseHelperDashBoardInfo;
    private TextView errorPageSomethingMsg;
    private TextView errorPageCardNotAvalMsg;
    private TextView errorPageTryAgainMsg;
    /**
     * Holds the title chosen in initViews; the toolbar title and its content description are
     * copied from this view's text.
     */
    private TextView mTopHeaderText;
    private TextView cardInvitationCount;
    private FrameLayout fragmentContainer;
    private ImageView buttonOpenCard;
    private ImageView mButtonNotificationBellIcon;
    /**
     * Page indicator next to the card pager, given a horizontal LinearLayoutManager in initViews.
     */
    private RecyclerView recyclerView;
    /**
     * Hidden again by the cancel button through hideEmailSelectionPopup.
     */
    private RelativeLayout relativeEmailSelectionPopup;
    private ListView emailListView;
    private boolean cardsRefreshing;
    private TextView btnCancel;
    private boolean activateCardPending;
    private boolean emailPopupShown;
    private boolean cardsLoaded;
    /**
     * Set to true by startSync before the card-creation request goes out; nothing in this class
     * resets it.
     */
    private boolean aliasEmailMatched;
    private Toolbar toolbar;
    private CustomViewPager viewPagerDashboardCard;
    private LinearLayout linearLayoutViewPager;
    private LinearLayout headerLayout;
    private LinearLayout linearAddCardTop;
    private LinearLayout linearNoAddedCard;
    private LinearLayout linearLayoutProfileNotification;
    private LinearLayout linearCardsSection;
    private LinearLayout layoutAddCardRootView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private boolean initialized;
    private ImageView avatarImage;
    private ImageView imageUserPhoto;
    private ImageView buttonScanner;
    private ImageView headerImageView;
    private CoordinatorLayout coordinatorLayout;
    private RelativeLayout mRelativeLayoutProfileImage;
    private CardPagerAdapter cardPagerAdapter;
    private ImageView helpIcon;
    private final HashMap<String, Object> paramsMap = new HashMap<>();
    /**
     * Passed by showMessageBar to CardDashboard.syncDashboard as the router for the sync call.
     */
    private DashboardRouter apiClient = new DashboardRouter();
    private SharedPreferenceData sharedPreferenceData = new SharedPreferenceData();
    /**
     * Performs the dashboard sync started in showMessageBar.
     */
    private CardDashboard cardDashboard = new CardDashboard();
    /**
     * Sends the user-info registration built in submitUserInfo; the field is final, so one
     * instance serves every call.
     */
    private final RegistrationRequester cardBinder = new RegistrationRequester();
    /**
     * Filled by recordDeviceInfo on a worker thread with the "device-uuid" and "country-locale"
     * entries and then logged whole as user properties; entries persist between calls, so a second
     * run overwrites the same two keys instead of adding new ones.
     */
    private final HashMap<String, Object> cardCache = new HashMap<>();

    /**
     * fragmentRefresher
     * walks a fragment manager and all its child managers and
     * calls A2() on every DialogFragment fragment found;
     * there are also a getter and setter for the dashboard active flag
     */
    public static final class FragmentRefresher {
        /**
         * The public overload taking a DefaultConstructorMarker only forwards here, so the marker
         * argument is ignored and may be null.
         */
        private FragmentRefresher() {}

        public FragmentRefresher(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Visits fragments depth first: each fragment of manager is handled before its own child
         * fragments, and recursion stops at a child manager with no fragments. For a host holding
         * fragment F whose child manager holds G, the order is F, then G.
         */
        public final void refreshFragments(FragmentManager manager){
                Intrinsics.checkNotNullParameter(manager, "manager");
                final List<Fragment> fragmentService = manager.getFragments();
                Intrinsics.checkNotNullExpressionValue(fragmentService, "manager.fragments");
                Iterator fragmentServiceIterator = fragmentService.iterator();

                while(fragmentServiceIterator.hasNext()) {
                    final Fragment fragmentLive = (Fragment) fragmentServiceIterator.next();

                    // A2() runs only on DialogFragment instances, but every fragment, of any type, still has
                    // its child manager searched below.
                    if (fragmentLive instanceof DialogFragment) {
                        ((DialogFragment)fragmentLive).A2();
                    }

                    // Recursing through getChildFragmentManager reaches fragments nested at any
                    // depth, which a walk of manager.getFragments() alone would miss.
                    FragmentManager childManager = fragmentLive.getChildFragmentManager();
                    Intrinsics.checkNotNullExpressionValue(childManager, "fragment.childFragmentManager");
                    this.refreshFragments(childManager);
                }
        }

        /**
         * Reads the flag through the static DashboardNativeActivity.isDashboardActive(); this
         * helper keeps no state of its own.
         */
        public final boolean getSavedFlag() {
            return DashboardNativeActivity.isDashboardActive();
        }

        /**
         * Forwards to the static DashboardNativeActivity.setNativeFlag; the helper holds no copy
         * of the value.
         */
        public final void setActive(boolean isNativeActive) {
            DashboardNativeActivity.setNativeFlag(isNativeActive);
        }
    }

    /**
     * submitUserInfo
     * it is uses for collect user info from db and call syncing data
     */
    private void submitUserInfo() {

        // Collects the email addresses sent with the request. Database emails take precedence:
        // with two stored addresses the list is exactly those two. With none, it becomes the
        // ALTERNATE_EMAILS preference list, if present, followed by the EMAIL_ID preference, for
        // example [alt1, alt2, primary].
        ArrayList emailServicesAllIssuer = new ArrayList();
        ArrayList<String> allEmailList = databaseHelperDashBoardInfo.getAllEmailList();
        // Throws if the database returns null rather than an empty list.
        Intrinsics.checkNotNullExpressionValue(allEmailList, "databaseHelperDashBoardInfo!!.allEmailList");
        if (allEmailList.size() > 0) {
            emailServicesAllIssuer.addAll(allEmailList);
        } else {
            // The preference list is read twice, once for the null test and once for the copy;
            // when it is null only the EMAIL_ID value ends up in the list.
            if (this.sharedPreferenceData.getPreferenceList("ALTERNATE_EMAILS") != null) {
                emailServicesAllIssuer.addAll(this.sharedPreferenceData.getPreferenceList("ALTERNATE_EMAILS"));
            }

            // EMAIL_ID is added whether or not alternates exist, so in this branch the list always
            // holds at least one element.
            emailServicesAllIssuer.add(this.sharedPreferenceData.getPreference(Id123Application.Companion.getAppContext(), "EMAIL_ID"));
        }

        RegistrationRequester requester = this.cardBinder;
        Context context = Id123Application.Companion.getAppContext();
        String versionString = AppUtils.getVersionCodeName(Id123Application.Companion.getAppContext(), false);

        Context baseContext = Id123Application.Companion.getAppContext();
        // Throws if the application context is not yet available, before any request is sent.
        Intrinsics.checkNotNull(baseContext);
        String styleDefault = baseContext.getResources().getString(R.string.app_type);

        String accessTokenService = this.sharedPreferenceData.getPreference(Id123Application.Companion.getAppContext(), "USER_TOKEN");
        String deviceTokenService = this.sharedPreferenceData.getPreference(Id123Application.Companion.getAppContext(), "DEVICE_TOKEN");
        DeviceIdProvider deviceUtilsProvider = new DeviceIdProvider();
        String settingsSecureinfo = deviceUtilsProvider.getDeviceId(Id123Application.Companion.getAppContext());
        String regionConfigService = this.sharedPreferenceData.getPreference(Id123Application.Companion.getAppContext(), "DEFAULT_REGION");
        // The region is the only preference value checked here; a missing DEFAULT_REGION stops the
        // call with an exception, while null user or device tokens are passed through as they are.
        Intrinsics.checkNotNullExpressionValue(regionConfigService, "sharedPreferenceData.sha\u2026AULT_REGION\n            )");
        // Every value comes from the application context rather than the activity, so this call
        // does not depend on the activity's own resources or lifecycle state.
        requester.sendUserInfo(context, "responderid123", versionString, styleDefault, accessTokenService, deviceTokenService, settingsSecureinfo, regionConfigService, emailServicesAllIssuer, null);
    }

    /**
     * Starts a dashboard sync unless isSyncInProgress() returns true, in which case the method
     * does nothing. It gathers version, app type, SSO tokens, stored tokens, device id and the
     * Build model and manufacturer, then passes them with the coordinator layout, the router and
     * the database to CardDashboard.syncDashboard.
     */
    private static final void showMessageBar(DashboardNativeActivity this$0) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        if (!this$0.isSyncInProgress()) {
            CardDashboard cardDashboard = this$0.cardDashboard;
            CoordinatorLayout layout = this$0.coordinatorLayout;
            CoordinatorLayout coordinatorLayoutService;
            // coordinatorLayout is set by initViews; calling this earlier throws an
            // UninitializedPropertyAccessException, so the null assignment after it is never
            // reached.
            if (this$0.coordinatorLayout == null) {
                Intrinsics.throwUninitializedPropertyAccessException("coordinatorLayout");
                coordinatorLayoutService = null;
            } else {
                coordinatorLayoutService = layout;
            }

            DashboardRouter apiClientService = this$0.apiClient;
            String versionString = AppUtils.getVersionCodeName(this$0, false);
            String styleDefault = this$0.getResources().getString(R.string.app_type);
            // The same fixed key goes out twice, once as a literal and once as clientId, filling
            // two separate parameters of syncDashboard.
            String clientId = "responderid123";

            DashboardDatabase dBHandlerId123Provider = this$0.databaseHelperDashBoardInfo;

            ArrayList list = null;
            // A missing database yields a null token list instead of an exception, so the sync is
            // still sent, only without SSO tokens.
            if (dBHandlerId123Provider != null) {
                list = dBHandlerId123Provider.getSsoTokens();
            }

            ArrayList ssoTokensIdentifier = list;
            String accessTokenService = this$0.sharedPreferenceData.getPreference(this$0, "USER_TOKEN");
            String deviceTokenService = this$0.sharedPreferenceData.getPreference(this$0, "DEVICE_TOKEN");
            DeviceIdProvider deviceUtilsProvider = new DeviceIdProvider();
            String settingsSecureinfo = deviceUtilsProvider.getDeviceId(this$0);
            // Reads R.string.app_type again, so styleDefault and styleDefaultId always hold the
            // same text.
            String styleDefaultId = this$0.getResources().getString(R.string.app_type);
            String deviceInfoService = Build.MODEL;
            String deviceManufacturerInfo = Build.MANUFACTURER;
            DashboardDatabase dashboardPresenterService = this$0.databaseHelperDashBoardInfo;
            // All fifteen values are passed by position; several are plain strings the compiler
            // cannot tell apart, so their order must match syncDashboard's parameter list exactly.
            cardDashboard.syncDashboard(this$0, coordinatorLayoutService, apiClientService, "responderid123", versionString, styleDefault, clientId, ssoTokensIdentifier, accessTokenService, deviceTokenService, settingsSecureinfo, styleDefaultId, deviceInfoService, deviceManufacturerInfo, dashboardPresenterService);
        }

    }

    /**
     * sendMigrationInfo
     *
     * @param event
     * @param schemeChannel
     * this method is use for send the update-migration-info request
     */
    private void sendMigrationInfo(String event, String schemeChannel) {
        // The MigrationInfo must be attached before any getInfo() call, because each checkNotNull
        // below throws if getInfo() returns null.
        MigrationRequest builder = new MigrationRequest();
        builder.setInfo(new MigrationInfo());

        MigrationInfo channelInfo = builder.getInfo();
        Intrinsics.checkNotNull(channelInfo);
        // Both values are stored on the request body, and the event is also passed to
        // sendProfileRequest as a separate argument.
        channelInfo.setSchemeChannel(schemeChannel);
        MigrationInfo eventInfo = builder.getInfo();
        Intrinsics.checkNotNull(eventInfo);
        eventInfo.setEvent(event);
        ProfileService profileService = new ProfileService();
        String versionString = AppUtils.getVersionCodeName(this, false);
        String styleDefaultMigrationService = this.getResources().getString(R.string.app_type);
        MigrationInfo userTokenInfo = builder.getInfo();
        Intrinsics.checkNotNull(userTokenInfo);
        // Token lookups use getPreferenceFor, which also takes the info object's getValue()
        // result, unlike the plain getPreference used elsewhere in this class.
        String accessTokenApiServiceMigrationService = this.sharedPreferenceData.getPreferenceFor(this, "USER_TOKEN", userTokenInfo.getValue());
        MigrationInfo deviceTokenInfo = builder.getInfo();
        Intrinsics.checkNotNull(deviceTokenInfo);
        String deviceTokenService = this.sharedPreferenceData.getPreferenceFor(this, "DEVICE_TOKEN", deviceTokenInfo.getValue());
        // The fixed action string "update-migration-info" fills the seventh argument of
        // sendProfileRequest; the five nulls after it fill parameters this method has no value
        // for.
        String settingsSecureinfo = "update-migration-info";
        profileService.sendProfileRequest(this, "responderid123", versionString, styleDefaultMigrationService, accessTokenApiServiceMigrationService, deviceTokenService, settingsSecureinfo, null, null, null, null, null, event, builder);
    }


    /**
     * startSync
     * find data from sharedPreferenceData and send data to cardDetailInteractor
     */
    private void startSync(Context baseActivity, String firstDeviceName, String middleDeviceName, String deviceCardService, String lastNameDevice, String deviceManufacturer, String metaSignature, String organizationName, String deviceTokenApiServiceService, ArrayList<FormField> listUserDetailsService, String invitationCriticalDeviceService, String states, String sessionEmailService) {
        // The flag and the loading indicator are set before the request is issued, so progress is
        // already visible while createCard runs.
        this.aliasEmailMatched = true;
        this.showLoading(true);

        // A new interactor is made for every call; the activity is passed as the listener
        // argument, and the DEFAULT_REGION preference read through baseActivity goes last.
        CardDetailInteractor cardDetailInteractor = new CardDetailInteractor();

        // Arguments are positional strings; the fixed true and null fill the twelfth and
        // thirteenth parameters of createCard.
        cardDetailInteractor.createCard(baseActivity, firstDeviceName, middleDeviceName, deviceCardService, lastNameDevice, deviceManufacturer,
                metaSignature, organizationName, deviceTokenApiServiceService, listUserDetailsService, invitationCriticalDeviceService, true,
                null, states, sessionEmailService, this, this.sharedPreferenceData.getPreference(baseActivity, "DEFAULT_REGION"));

        // The start event is logged with status "attempt" once createCard returns, whatever the
        // outcome of the request.
        Analytics.logEvent(Analytics.SYNC_START, "status", "attempt");
    }

    /**
     * collectDeviceInfoAsync
     * runs recordDeviceInfo on a background thread
     */
    private void collectDeviceInfoAsync() {
        try {
            // The captured activity stays reachable from the worker thread until recordDeviceInfo
            // finishes.
            final DashboardNativeActivity activityVal = DashboardNativeActivity.this;


            // Runs the device check off the UI thread; recordDeviceInfo then writes cardCache and
            // AppFlags from this worker thread.
            Thread invitationThread = new Thread(() -> recordDeviceInfo(activityVal));
            invitationThread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * recordDeviceInfo
     *
     * @param this$0 the activity whose device information is collected and logged
     */
    private static final void recordDeviceInfo(final DashboardNativeActivity this$0) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        DeviceChecker deviceInfowrapperService = new DeviceChecker(this$0);
        // AppFlags.deviceDetected is only ever set to true here; a negative check leaves any
        // earlier value unchanged. isDetected() is called a second time for the assignment.
        if (deviceInfowrapperService.isDetected()) {
            AppFlags.deviceDetected = deviceInfowrapperService.isDetected();
        }
        // Stores the fixed string "android_id" under the "device-uuid" key of the shared cache.
        this$0.cardCache.put("device-uuid", "android_id");
        Map dashboardCardCacheService = this$0.cardCache;
        // The country comes from the configuration's locale, for example "US" for an en_US locale,
        // and is an empty string when the locale has no country, which still passes the check
        // below.
        String regionConfigService = this$0.getResources().getConfiguration().locale.getCountry();
        Intrinsics.checkNotNullExpressionValue(regionConfigService, "resources.configuration.locale.country");
        dashboardCardCacheService.put("country-locale", regionConfigService);
        // Logs the whole cache, so any other entries already in cardCache are sent along with
        // these two.
        Analytics.logUserProperties(Analytics.DEVICE_INFO, this$0.cardCache);
    }

    /**
     * fetchFcmToken
     * this method is use for fetch Fcm
     * and send the this data to sendCardUpdate method
     */
    private void fetchFcmToken() {
        // The request completes asynchronously; handleTokenResult runs on completion and does
        // nothing when the task fails or yields no result, so no update is sent in that case.
        final DashboardNativeActivity activity = this;
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(task -> handleTokenResult(activity, task));
    }

    /**
     * handleTokenResult
     *
     * @param this$0
     * @param task   this method is use for set device token,
     *               versionString, idStyle, appType
     *               and send all field to sendCardUpdate
     */
    private static final void handleTokenResult(DashboardNativeActivity this$0, Task<InstanceIdResult> task) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        Intrinsics.checkNotNullParameter(task, "task");
        // Both checks are needed: a successful task is still skipped if its result is null, before
        // any token field is read.
        if (task.isSuccessful() && task.getResult() != null) {
            InstanceIdResult result = task.getResult();
            Intrinsics.checkNotNull(result);
            String newToken = result.getToken();
            Intrinsics.checkNotNullExpressionValue(newToken, "task.result!!.token");
            String versionString = AppUtils.getVersionCodeName(this$0, false);
            Intrinsics.checkNotNullExpressionValue(versionString, "getVersionCodeName(\n    \u2026                        )");
            // idStyle and appType both read R.string.app_type, so sendCardUpdate receives the same
            // text in two positions.
            String idStyle = this$0.getResources().getString(R.string.app_type);
            Intrinsics.checkNotNullExpressionValue(idStyle, "resources.getString(R.string.app_type)");
            String appType = this$0.getResources().getString(R.string.app_type);
            Intrinsics.checkNotNullExpressionValue(appType, "resources.getString(R.string.app_type)");
            // Unlike submitUserInfo, these preference reads throw if USER_TOKEN or DEVICE_TOKEN is
            // missing, so no update is sent without both stored tokens.
            String accessTokenApiService = this$0.sharedPreferenceData.getPreference(this$0, "USER_TOKEN");
            Intrinsics.checkNotNullExpressionValue(accessTokenApiService, "sharedPreferenceData\n   \u2026                        )");
            String dcBack = this$0.sharedPreferenceData.getPreference(this$0, "DEVICE_TOKEN");
            Intrinsics.checkNotNullExpressionValue(dcBack, "sharedPreferenceData.sha\u2026                        )");
            // The stored DEVICE_TOKEN and the fresh token are passed as separate arguments; this
            // method does not write the new token back to preferences.
            this$0.sendCardUpdate(this$0, versionString, idStyle, appType, accessTokenApiService, "responderid123", dcBack, newToken);
            AppUtils.printLog("device_token is:-", newToken);
        }

    }

    /**
     * initViews
     * binds the views of the dashboard,
     * sets the text of the top header
     * and registers the cancel listener of the email selection popup
     */
    private void initViews() {
        // Each lookup is checked right after findViewById, so a layout missing any of these ids
        // throws here instead of later at first use.
        View rootView = this.findViewById(R.id.toolbar);
        Intrinsics.checkNotNullExpressionValue(rootView, "findViewById(R.id.toolbar)");
        toolbar = (Toolbar) rootView;
        View topHeaderTextView = this.findViewById(R.id.top_header_text);
        Intrinsics.checkNotNullExpressionValue(topHeaderTextView, "findViewById(R.id.top_header_text)");
        mTopHeaderText = (TextView) topHeaderTextView;
        // Both arguments are fixed strings, so the outcome is the same on every run:
        // "responderid123" never equals "id123" ignoring case, so the header always gets
        // R.string.app_name, and none of the else-if branches below match.
        if (!StringsKt.equals("responderid123", "id123", true)) {
            TextView topAppBar;
            if (mTopHeaderText == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mTopHeaderText");
                topAppBar = null;
            } else {
                topAppBar = mTopHeaderText;
            }
            topAppBar.setText(getString(R.string.app_name));
        }
        // Each branch replaces the app_name text with a variant title when the key matches; the
        // first matching key wins.
        if (StringsKt.equals("responderid123", "alumniid123", true)) {
            TextView topAppBar;
            if (mTopHeaderText == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mTopHeaderText");
                topAppBar = null;
            } else {
                topAppBar = mTopHeaderText;
            }
            topAppBar.setText(getString(R.string.alumni_id));
        } else if (StringsKt.equals("responderid123", "professionalid123", true)) {
            TextView topAppBar;
            if (mTopHeaderText == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mTopHeaderText");
                topAppBar = null;
            } else {
                topAppBar = mTopHeaderText;
            }
            topAppBar.setText(getString(R.string.professional_id));
        } else if (StringsKt.equals("responderid123", "residentid123", true)) {
            TextView topAppBar;
            if (mTopHeaderText == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mTopHeaderText");
                topAppBar = null;
            } else {
                topAppBar = mTopHeaderText;
            }
            topAppBar.setText(getString(R.string.resident_id));
        } else if (StringsKt.equals("responderid123", "unionid123", true)) {
            TextView topAppBar;
            if (mTopHeaderText == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mTopHeaderText");
                topAppBar = null;
            } else {
                topAppBar = mTopHeaderText;
            }
            topAppBar.setText(getString(R.string.union_id));
        }

        Toolbar setTitle = toolbar;
        if (toolbar == null) {
            Intrinsics.throwUninitializedPropertyAccessException("toolbar");
            setTitle = null;
        }
        // The toolbar title and content description copy the header text, so they must be set
        // after the branches above have chosen it.
        setTitle.setTitle(mTopHeaderText.getText().toString());
        ViewGroup contentToolbar = toolbar;
        if (toolbar == null) {
            Intrinsics.throwUninitializedPropertyAccessException("toolbar");
            contentToolbar = null;
        }

        contentToolbar.setContentDescription(mTopHeaderText.getText().toString());

        TextView headingText;
        if (mTopHeaderText == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mTopHeaderText");
            headingText = null;
        } else {
            headingText = mTopHeaderText;
        }
        // Marking both the header text and the toolbar as accessibility headings lets screen
        // readers announce them as headings.
        ViewCompat.setAccessibilityHeading(headingText, true);
        Toolbar setAccessibilityHeading = toolbar;
        if (toolbar == null) {
            Intrinsics.throwUninitializedPropertyAccessException("toolbar");
            setAccessibilityHeading = null;
        }

        ViewCompat.setAccessibilityHeading(setAccessibilityHeading, true);

        View onboardingView = this.findViewById(R.id.view_pager);
        Intrinsics.checkNotNullExpressionValue(onboardingView, "findViewById(R.id.view_pager)");
        this.viewPagerDashboardCard = (CustomViewPager) onboardingView;
        View linearLayoutViewPager1 = this.findViewById(R.id.linear_view_pager);
        Intrinsics.checkNotNullExpressionValue(linearLayoutViewPager1, "findViewById(R.id.linear_view_pager)");
        this.linearLayoutViewPager = (LinearLayout) linearLayoutViewPager1;
        View swipeRefreshLayoutView = this.findViewById(R.id.swipe_refresh_layout);
        Intrinsics.checkNotNullExpressionValue(swipeRefreshLayoutView, "findViewById(R.id.swipe_refresh_layout)");
        this.swipeRefreshLayout = (SwipeRefreshLayout) swipeRefreshLayoutView;
        View headerLayoutView = this.findViewById(R.id.profile_photo_linear);
        Intrinsics.checkNotNullExpressionValue(headerLayoutView, "findViewById(R.id.profile_photo_linear)");
        headerLayout = (LinearLayout) headerLayoutView;

        View linearAddCardTopLayout = this.findViewById(R.id.linear_add_card_top);
        Intrinsics.checkNotNullExpressionValue(linearAddCardTopLayout, "findViewById(R.id.linear_add_card_top)");
        linearAddCardTop = (LinearLayout) linearAddCardTopLayout;

        View userNameTextView = this.findViewById(R.id.user_name);
        Intrinsics.checkNotNullExpressionValue(userNameTextView, "findViewById(R.id.user_name)");
        userNameText = (TextView) userNameTextView;
        View addCardView = this.findViewById(R.id.linear_add_card);
        Intrinsics.checkNotNullExpressionValue(addCardView, "findViewById(R.id.linear_add_card)");
        mLayoutAddCard = (RelativeLayout) addCardView;
        RelativeLayout addCardLayout = mLayoutAddCard;
        if (mLayoutAddCard == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mLayoutAddCard");
            addCardLayout = null;
        }
        // stringPlus joins the two resources with no separator, so any space before the button
        // suffix must be inside the string resources.
        AppUtils.setAccessibilityText(addCardLayout, Intrinsics.stringPlus(this.getString(R.string.search_institution), this.getString(R.string.button)));
        View linearCardInvitation = this.findViewById(R.id.linear_card_invitation);
        Intrinsics.checkNotNullExpressionValue(linearCardInvitation, "findViewById(R.id.linear_card_invitation)");
        mLayoutViewInvitation = (RelativeLayout) linearCardInvitation;
        RelativeLayout linearCardInvitationService = mLayoutViewInvitation;
        if (mLayoutViewInvitation == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mLayoutViewInvitation");
            linearCardInvitationService = null;
        }
        AppUtils.setAccessibilityText(linearCardInvitationService, Intrinsics.stringPlus(this.getString(R.string.view_invitations_caps_word), this.getString(R.string.button)));
        View alertUpdate = this.findViewById(R.id.alert_update);
        Intrinsics.checkNotNullExpressionValue(alertUpdate, "findViewById(R.id.alert_update)");
        this.alertUpdate = (TextView) alertUpdate;
        View imageViewUserPhoto1 = this.findViewById(R.id.user_photo);
        Intrinsics.checkNotNullExpressionValue(imageViewUserPhoto1, "findViewById(R.id.user_photo)");
        imageUserPhoto = (ImageView) imageViewUserPhoto1;
        View headerImageView1 = this.findViewById(R.id.setting_button);
        Intrinsics.checkNotNullExpressionValue(headerImageView1, "findViewById(R.id.setting_button)");
        headerImageView = (ImageView) headerImageView1;
        View coordinatorLayoutView = this.findViewById(R.id.coordinatorLayout);
        Intrinsics.checkNotNullExpressionValue(coordinatorLayoutView, "findViewById(R.id.coordinatorLayout)");
        coordinatorLayout = (CoordinatorLayout) coordinatorLayoutView;
        View linearNoAddedCard1 = this.findViewById(R.id.no_added_card_layout);
        Intrinsics.checkNotNullExpressionValue(linearNoAddedCard1, "findViewById(R.id.no_added_card_layout)");
        linearNoAddedCard = (LinearLayout) linearNoAddedCard1;
        View layoutAddCardRootView1 = this.findViewById(R.id.layout_add_card_root_view);
        Intrinsics.checkNotNullExpressionValue(layoutAddCardRootView1, "findViewById(R.id.layout_add_card_root_view)");
        layoutAddCardRootView = (LinearLayout) layoutAddCardRootView1;
        View topHeaderLayout1 = this.findViewById(R.id.linear_top_header);
        Intrinsics.checkNotNullExpressionValue(topHeaderLayout1, "findViewById(R.id.linear_top_header)");
        topHeaderLayout = (RelativeLayout) topHeaderLayout1;
        View buttonScannerView = this.findViewById(R.id.button_scanner);
        Intrinsics.checkNotNullExpressionValue(buttonScannerView, "findViewById(R.id.button_scanner)");
        buttonScanner = (ImageView) buttonScannerView;
        View linearLayout = this.findViewById(R.id.profile_notification_view);
        Intrinsics.checkNotNullExpressionValue(linearLayout, "findViewById(R.id.profile_notification_view)");
        linearLayoutProfileNotification = (LinearLayout) linearLayout;
        View relativeLayoutView = this.findViewById(R.id.relativeLayout);
        Intrinsics.checkNotNullExpressionValue(relativeLayoutView, "findViewById(R.id.relativeLayout)");
        RelativeLayout relativeLayout = (RelativeLayout) relativeLayoutView;
        mRelativeLayoutProfileImage = relativeLayout;
        if (relativeLayout == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mRelativeLayoutProfileImage");
            relativeLayout = null;
        }

        AppUtils.setAccessibilityText(relativeLayout, Intrinsics.stringPlus(this.getString(R.string.id123_double_tap_to_go_my_identity_page), this.getString(R.string.button)));
        View helpIconView = this.findViewById(R.id.iv_region_setting);
        Intrinsics.checkNotNullExpressionValue(helpIconView, "findViewById(R.id.iv_region_setting)");
        helpIcon = (ImageView) helpIconView;
        View cardPanelOneView = this.findViewById(R.id.relative_parent_native);
        Intrinsics.checkNotNullExpressionValue(cardPanelOneView, "findViewById(R.id.relative_parent_native)");
        cardPanelOne = (RelativeLayout) cardPanelOneView;
        View parentErrorLayoutView = this.findViewById(R.id.parent_error_layout);
        Intrinsics.checkNotNullExpressionValue(parentErrorLayoutView, "findViewById(R.id.parent_error_layout)");
        parentErrorLayout = (RelativeLayout) parentErrorLayoutView;
        View linearCardsSectionView = this.findViewById(R.id.linear_pop_up_parent);
        Intrinsics.checkNotNullExpressionValue(linearCardsSectionView, "findViewById(R.id.linear_pop_up_parent)");
        linearCardsSection = (LinearLayout) linearCardsSectionView;
        View avatarImage = this.findViewById(R.id.dialog_photo);
        Intrinsics.checkNotNullExpressionValue(avatarImage, "findViewById(R.id.dialog_photo)");
        this.avatarImage = (ImageView) avatarImage;
        View headerActionView = this.findViewById(R.id.photo_user_name);
        Intrinsics.checkNotNullExpressionValue(headerActionView, "findViewById(R.id.photo_user_name)");
        this.headerActionView = (TextView) headerActionView;
        View buttonCloseView = this.findViewById(R.id.button_close);
        Intrinsics.checkNotNullExpressionValue(buttonCloseView, "findViewById(R.id.button_close)");
        buttonClose = (TextView) buttonCloseView;
        View errorPageSomethingMsgView = this.findViewById(R.id.text_view_error_page_something_msg);
        Intrinsics.checkNotNullExpressionValue(errorPageSomethingMsgView, "findViewById(R.id.text_v\u2026error_page_something_msg)");
        errorPageSomethingMsg = (TextView) errorPageSomethingMsgView;
        View errorPageCardNotAvalMsgView = this.findViewById(R.id.text_view_error_page_card_not_aval_msg);
        Intrinsics.checkNotNullExpressionValue(errorPageCardNotAvalMsgView, "findViewById(R.id.text_v\u2026r_page_card_not_aval_msg)");
        errorPageCardNotAvalMsg = (TextView) errorPageCardNotAvalMsgView;
        View errorPageTryAgainMsgView = this.findViewById(R.id.text_view_error_page_try_again_msg);
        Intrinsics.checkNotNullExpressionValue(errorPageTryAgainMsgView, "findViewById(R.id.text_v\u2026error_page_try_again_msg)");
        errorPageTryAgainMsg = (TextView) errorPageTryAgainMsgView;
        View fragmentContainerView = this.findViewById(R.id.linear_bottom_bar);
        Intrinsics.checkNotNullExpressionValue(fragmentContainerView, "findViewById(R.id.linear_bottom_bar)");
        fragmentContainer = (FrameLayout) fragmentContainerView;
        View buttonOpenCardView = this.findViewById(R.id.button_open_card);
        Intrinsics.checkNotNullExpressionValue(buttonOpenCardView, "findViewById(R.id.button_open_card)");
        buttonOpenCard = (ImageView) buttonOpenCardView;
        View cardInvitationCountView = this.findViewById(R.id.card_invitation_count);
        Intrinsics.checkNotNullExpressionValue(cardInvitationCountView, "findViewById(R.id.card_invitation_count)");
        cardInvitationCount = (TextView) cardInvitationCountView;
        View bellIconView = this.findViewById(R.id.notification_bell_icon);
        Intrinsics.checkNotNullExpressionValue(bellIconView, "findViewById(R.id.notification_bell_icon)");
        mButtonNotificationBellIcon = (ImageView) bellIconView;
        ImageView imageView = mButtonNotificationBellIcon;
        if (mButtonNotificationBellIcon == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mButtonNotificationBellIcon");
            imageView = null;
        }

        // The bell icon starts with the inactive notification drawable, loaded through
        // VectorDrawableCompat.
        imageView.setImageDrawable(VectorDrawableCompat.create(this.getResources(), R.drawable.ic_ic_notification_inactive, null));
        View recyclerView1 = this.findViewById(R.id.circle_pager_recycler_view_indicator);
        Intrinsics.checkNotNullExpressionValue(recyclerView1, "findViewById(R.id.circle\u2026_recycler_view_indicator)");
        recyclerView = (RecyclerView) recyclerView1;
        // Orientation 0 is RecyclerView.HORIZONTAL and the layout is not reversed, so the
        // indicator items are laid out in a single row.
        LinearLayoutManager horizontalSpaceItemDecoration = new LinearLayoutManager(this, 0, false);
        RecyclerView indicatorRecyclerView = recyclerView;
        if (recyclerView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("recyclerView");
            indicatorRecyclerView = null;
        }

        indicatorRecyclerView.setLayoutManager((RecyclerView.LayoutManager) horizontalSpaceItemDecoration);
        // The same fixed comparison is always true, so the add-card layout is always hidden with
        // visibility 8, View.GONE; the local relativeLayout is reused to hold it.
        if (!StringsKt.equals("responderid123", "id123", true)) {
            relativeLayout = mLayoutAddCard;
            if (mLayoutAddCard == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mLayoutAddCard");
                relativeLayout = null;
            }

            relativeLayout.setVisibility(8);
        }

        View btnCancelView = this.findViewById(R.id.button_cancel);
        Intrinsics.checkNotNullExpressionValue(btnCancelView, "findViewById(R.id.button_cancel)");
        this.btnCancel = (TextView) btnCancelView;
        TextView btnCancel1 = btnCancel;
        if (btnCancel == null) {
            Intrinsics.throwUninitializedPropertyAccessException("btnCancel");
            btnCancel1 = null;
        }

        final DashboardNativeActivity activity = this;
        // The listener reads relativeEmailSelectionPopup at click time, not now, so binding that
        // view a few lines below works as long as no click arrives before initViews returns.
        btnCancel1.setOnClickListener(view -> hideEmailSelectionPopup(activity, view));
        View emailSelectionPopup = this.findViewById(R.id.relative_email_selection_popup);
        Intrinsics.checkNotNullExpressionValue(emailSelectionPopup, "findViewById(R.id.relative_email_selection_popup)");
        this.relativeEmailSelectionPopup = (RelativeLayout) emailSelectionPopup;
        View emailList = this.findViewById(R.id.lv_email);
        Intrinsics.checkNotNullExpressionValue(emailList, "findViewById(R.id.lv_email)");
        this.emailListView = (ListView) emailList;
    }

    /**
     * hideEmailSelectionPopup
     * hides the email selection popup and clears the popup state of the session
     */
    private static final void hideEmailSelectionPopup(DashboardNativeActivity this$0, View view) {
        // GONE removes the popup from layout as well as hiding it; the session flag is then
        // cleared so the shared UserSession no longer reports the popup as shown.
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        RelativeLayout popup = this$0.relativeEmailSelectionPopup;
        if (popup == null) {
            Intrinsics.throwUninitializedPropertyAccessException("relativeEmailSelectionPopup");
            popup = null;
        }
        popup.setVisibility(View.GONE);
        UserSession session = UserSession.Companion.getInstance();
        // Throws if UserSession has no instance, after the popup has already been hidden.
        Intrinsics.checkNotNull(session);
        session.setEmailPopupShown(false);
    }

}
