/*
 * Runs the main card dashboard screen: it builds the layout and toolbar, wires header click and
 * swipe handlers, and announces the card pager state for accessibility. loadDashboard sends card
 * creation, card fetch and email verification requests through CardDashboard, using the version
 * name, app type and tokens read from SharedPreferenceData. Results return through the @Subscribe
 * handlers, which use the awaitingCardDetailResponse, awaitingCardDetailInfo and autoRefresh flags
 * to decide whether and where each event is handled. handleLoginToken takes incoming SSO tokens
 * and either starts the card flow, adds an alternate email, or checks whether a card exists.
 * Header taps in onClick swap in the matching fragment after hiding toolbar elements.
 */
package com.dorbedex.dorbedex;

import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import app.registration.CardPagerListener;
import com.horizontal.swiperefresh.SwipeRefreshLayout;
import com.obmeren.view.BarCodeScannerActivity;
import com.utilities.CustomViewPager;
import app.fragments.BaseFragment;
import app.fragments.CardCreationFragment2;
import app.fragments.InstitutionLoginFragment;
import app.fragments.MyIdentityFragment;
import app.fragments.NotificationFragment;
import app.fragments.OrganisationResultFragment;
import app.fragments.OrganisationSearchFragment;
import app.fragments.ProfileFragment;
import app.fragments.SettingsFragment;
import io.id123.responderid.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import app.common.AppUtils;
import app.common.ErrorMessages;
import app.common.IntCallback;
import app.common.SwipeDetector;

import app.nav.CardDetailErrorEvent;
import app.nav.CardListener;
import app.card.model.FormField;
import app.login.JwtHelper;
import app.auth2.CardDashboard;
import app.auth2.RefreshErrorEvent;
import app.auth2.RefreshSuccessEvent;
import app.auth2.SyncManager;
import app.auth2.TokenRefresher;
import app.notification.NotificationRepository;
import adapters.CardPagerAdapter;
import app.db.DashboardDatabase;
import analytics.Analytics;
import cardinfo.CardInfoErrorEvent;
import cardinfo.CardInfoServerEvent;
import model.Card;
import prefs.SharedPreferenceData;
import profile.ProfileService;
import requests.ProfileRequest;
import session.UserSession;
import com.squareup.otto.Subscribe;

/**
 * Acts as the click listener for every header view wired in setClickListeners, and overrides
 * loadDashboard and handleLoginToken, which the dashboard helpers call back into.
 */
public final class DashboardNativeActivity extends BaseActivity2
        implements
        View.OnClickListener,
        CardListener,
        IntCallback {

    private static boolean frontActivityFlag;
    private RelativeLayout mLinearTopHeader;
    private RelativeLayout mLayoutAddCard;
    private RelativeLayout mLayoutViewInvitation;
    private DashboardDatabase dashboardPresenter;
    private MenuItem menuItem;
    private String cardId;
    /**
     * Index into cards of the card opened by the open-card button; it must stay within the bounds
     * of cards or cards.get throws.
     */
    private int selectedCardIndex;
    private boolean hasCards;
    /**
     * When true, card info events go to the check and upload result handlers of CardDashboard, and
     * this takes precedence over autoRefresh.
     */
    private boolean awaitingCardDetailInfo;
    private boolean isFirstLoad;
    /**
     * Gates onCardDetailErrorEvent: only an error that arrives while this is true is shown, and
     * the handler clears it so later errors are ignored.
     */
    private boolean awaitingCardDetailResponse;
    /**
     * While false, every loadDashboard call also asks CardDashboard to create a card before
     * fetching card data.
     */
    private boolean extrasMap;
    private boolean cardsReady;
    /**
     * When awaitingCardDetailInfo is false, this routes card info events to the created and
     * confirm-update handlers instead.
     */
    private boolean autoRefresh;
    /**
     * Records whether the profile notification bar was visible when a card was opened, set just
     * before the card fragment replaces the dashboard.
     */
    private boolean isCardListLoaded;
    private boolean needsReload;
    /**
     * The scanner button opens the barcode scanner only while this is true.
     */
    private boolean commitAllowed;
    /**
     * Holds the ssoFlag from the last handleLoginToken call made without the alternate flag.
     */
    private boolean pendingSsoFlag;
    private boolean isNotRegistered;
    /**
     * Set when an unmatched alternate email triggers the add-alternate-email profile update;
     * cleared by an activate-card error and when the identity or profile screens are opened.
     */
    private boolean registrationPending;
    private boolean isPinNotSet;
    /**
     * Set once a successful activate-card response has been stored, just before the dashboard
     * reloads.
     */
    private boolean cardActivated;
    /**
     * Starts as the ssoFlag passed to handleLoginToken and is forced to true when the token's
     * email matches a stored address.
     */
    private boolean aliasEmailMatched;
    private Toolbar toolbar;
    private CustomViewPager viewPagerDashboardCard;
    private LinearLayout linearRegionSetting;
    private LinearLayout headerLayout;
    private LinearLayout mLinearLayoutProfileNotification;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ImageView imageUserPhoto;
    private CoordinatorLayout coordinatorLayout;
    private CardPagerAdapter cardPagerAdapter;
    private final HashMap<String, Object> dataMap = new HashMap<>();
    /**
     * Cards shown in the pager; onCreate reads the first entry for the accessibility announcement
     * and onClick reads the entry at selectedCardIndex.
     */
    private ArrayList<Card> cards = new ArrayList<>();
    private SyncManager activateCardHelper = new SyncManager();
    private NotificationRepository cardRepository = new NotificationRepository();
    private SharedPreferenceData sharedPreferenceData = new SharedPreferenceData();
    private CardDashboard dashboardUtils = new CardDashboard();
    /**
     * Passed to requestEmailVerification on every loadDashboard call, so the same listener
     * instance receives all of its callbacks.
     */
    private final CardPagerListener cardPagerListener = new CardPagerListener();

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Walks the whole fragment tree depth first: every fragment in the given manager is
         * visited, DialogFragments get A2() called, and the same walk recurses into each
         * fragment's child manager. Nested children at any depth are reached, and recursion ends
         * at fragments with no children.
         */
        public final void refreshFragments(FragmentManager manager) {
            Intrinsics.checkNotNullParameter(manager, "manager");
            List<Fragment> fragments = manager.getFragments();
            Intrinsics.checkNotNullExpressionValue(fragments, "manager.fragments");
            for (Fragment fragment : fragments) {
                if (fragment instanceof DialogFragment) {
                    ((DialogFragment) fragment).A2();
                }
                FragmentManager childManager = fragment.getChildFragmentManager();
                Intrinsics.checkNotNullExpressionValue(childManager, "fragment.childFragmentManager");
                refreshFragments(childManager);
            }
        }

        public final boolean isActive() {
            return DashboardNativeActivity.isDashboardActive();
        }

        public final void setActive(boolean flag) {
            DashboardNativeActivity.setNativeFlag(flag);
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // Clears the stored region at startup, so a value left from an earlier session cannot make
        // loadDashboard return early while SettingsFragment is on screen.
        sharedPreferenceData.remove(this, "CURRENT_REGION");
        AppUtils.setCrashlyticsKeys(this, sharedPreferenceData);
        setContentView(R.layout.activity_native_dashboard);
        // The layout is prepared and views initialised before any field such as toolbar or
        // coordinatorLayout is read; those reads throw if the view was never assigned.
        prepareLayout();
        isNotRegistered = sharedPreferenceData.getBoolean(this, "IS_NOT_REGISTERED");
        isPinNotSet = sharedPreferenceData.getBoolean(this, "IS_PIN_NOT_SET");
        initViews();
        setClickListeners();
        BaseActivity2.Companion.trackScreen("com.dorbedex.dorbedex.DashboardNativeActivity");
        // Setup toolbar for an activity
        CardDashboard cardDashboard = dashboardUtils = new CardDashboard();
        Toolbar toolbar = this.toolbar;
        // throwUninitializedPropertyAccessException always throws, so the null assignment after it
        // never runs; the same pattern guards every view field below.
        if (toolbar == null) {
            Intrinsics.throwUninitializedPropertyAccessException("toolbar");
            toolbar = null;
        }
        cardDashboard.setupToolbar(this, toolbar);
        // Initialize the dashboard
        setupDashboard(this, this);

        DashboardNativeActivity mainActivity = this;

        // Every push or pop on the fragment back stack refreshes the card views, so the dashboard
        // is brought up to date when a pushed fragment is popped.
        getSupportFragmentManager().addOnBackStackChangedListener(() -> updateCardViews(mainActivity));

        LinearLayout profileNotification = mLinearLayoutProfileNotification;
        if (profileNotification == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mLinearLayoutProfileNotification");
            profileNotification = null;
        }
        // Swipes on the profile notification bar are forwarded to onSwipeGesture with the view and
        // direction that SwipeDetector reports.
        new SwipeDetector(profileNotification)
                .setOnSwipeListener((view, swipeDirection) ->
                        onSwipeGesture(mainActivity, view, swipeDirection));

        registerRotationObserver();
        submitUserInfo();
        collectDeviceInfoAsync();

        // The passcode screen opens only when all three hold: no PIN is set, the user is not
        // registered, and KEY_IS_LOCKED equals IS_NOT_LOCKED ignoring case. If any one is false
        // the dashboard stays in front.
        if (isPinNotSet &&
                isNotRegistered &&
                StringsKt.equals(sharedPreferenceData.getString(this, "KEY_IS_LOCKED"),
                        "IS_NOT_LOCKED", true)) {
            AppUtils.openPassCode(this, false, sharedPreferenceData);
        }

        ViewGroup rootView = null;
        String announcement;

        // cards.size() - 1 > 0 is true only with two or more cards. For example, with three cards
        // the announcement uses the app name, the first card's name and subtitle, position 1 and
        // the adapter count; with zero or one card the generic dashboard description is read
        // instead.
        if (!cards.isEmpty() && cards.size() - 1 > 0) {
            ViewGroup pager = viewPagerDashboardCard;
            if (pager == null) {
                Intrinsics.throwUninitializedPropertyAccessException("viewPagerDashboardCard");
            } else {
                rootView = pager;
            }

            Object[] args = new Object[5];
            args[0] = getString(R.string.app_name);
            args[1] = cards.get(0).getName();
            args[2] = cards.get(0).getSubtitle();
            args[3] = 1;
            CardPagerAdapter adapter = cardPagerAdapter;
            Intrinsics.checkNotNull(adapter);
            // The total in the announcement comes from the adapter, not from cards, and
            // checkNotNull throws if the adapter has not been created yet.
            args[4] = adapter.getCount();

            announcement = getString(R.string.cards_position, args);
        } else {
            ViewGroup pager = viewPagerDashboardCard;
            if (pager == null) {
                Intrinsics.throwUninitializedPropertyAccessException("viewPagerDashboardCard");
            } else {
                rootView = pager;
            }
            announcement =
                    getString(R.string.cards_dashboard,
                            getString(R.string.app_name),
                            getString(R.string.dashboard_desc));
        }

        // Spoken by accessibility services once the screen is built, so a screen reader user hears
        // which card is showing or what the dashboard is.
        rootView.announceForAccessibility(announcement);
    }

    @Override
    public void loadDashboard(boolean forceRefresh) {

        // checkNotNull throws if no session instance exists, and an expired session ends the
        // reload before any request is sent.
        UserSession session = UserSession.Companion.getInstance();
        Intrinsics.checkNotNull(session);
        if (session.isExpired()) {
            return;
        }

        // While SettingsFragment fills the container, a non-empty CURRENT_REGION suppresses the
        // reload; an empty region lets it proceed.
        if (getSupportFragmentManager().findFragmentById(R.id.FragmentContainer) instanceof SettingsFragment) {
            CharSequence region = sharedPreferenceData.getString(this, "CURRENT_REGION");
            Intrinsics.checkNotNullExpressionValue(region, "sharedPreferenceData.sha\u2026RENT_REGION\n            )");
            if (region.length() != 0) {
                return;
            }
        }

        // hasCards reflects the card list as it was before this reload, because the requests below
        // complete later through events.
        this.hasCards = cards.size() != 0;
        this.isFirstLoad = false;
        this.needsReload = true;

        if (!extrasMap) {
            CardDashboard cardDashboard = dashboardUtils;
            CoordinatorLayout coordinatorLayout = this.coordinatorLayout;
            if (coordinatorLayout == null) {
                Intrinsics.throwUninitializedPropertyAccessException("coordinatorLayout");
                coordinatorLayout = null;
            }
            SyncManager syncManager = activateCardHelper;
            String versionString = AppUtils.getVersionCodeName(this, false);
            String appType = getResources().getString(R.string.app_type);

            // Each token is read through getStringOrDefault, passing the stored DEFAULT_REGION
            // value as its extra argument; the same lookup is repeated for every request in this
            // method.
            String userToken =
                    sharedPreferenceData.getStringOrDefault(
                            this,
                            "USER_TOKEN",
                            sharedPreferenceData.getString(this, "DEFAULT_REGION"));

            String deviceToken =
                    sharedPreferenceData.getStringOrDefault(
                            this,
                            "DEVICE_TOKEN",
                            sharedPreferenceData.getString(this, "DEFAULT_REGION"));

            cardDashboard.createCard(
                    this,
                    coordinatorLayout,
                    syncManager,
                    "responderid123",
                    versionString,
                    appType,
                    userToken,
                    deviceToken,
                    this);
        }

        CardDashboard cd = dashboardUtils;
        CoordinatorLayout cl = this.coordinatorLayout;
        if (cl == null) {
            Intrinsics.throwUninitializedPropertyAccessException("coordinatorLayout");
            cl = null;
        }
        NotificationRepository repo = cardRepository;
        String version = AppUtils.getVersionCodeName(this, false);
        String appType1 = getResources().getString(R.string.app_type);

        String userToken1 =
                sharedPreferenceData.getStringOrDefault(
                        this,
                        "USER_TOKEN",
                        sharedPreferenceData.getString(this, "DEFAULT_REGION"));

        String deviceToken1 =
                sharedPreferenceData.getStringOrDefault(
                        this,
                        "DEVICE_TOKEN",
                        sharedPreferenceData.getString(this, "DEFAULT_REGION"));

        // Card data is fetched on every reload, whether or not a card creation request was also
        // sent above.
        cd.fetchCardData(
                cl,
                repo,
                "responderid123",
                "responderid123",
                version,
                appType1,
                userToken1,
                deviceToken1,
                this);

        // Email verification gets the device id, this activity as callback, the shared
        // cardPagerListener and the presenter, which may be null here.
        dashboardUtils.requestEmailVerification(
                this,
                AppUtils.getVersionCodeName(this, false),
                getResources().getString(R.string.app_type),

                sharedPreferenceData.getStringOrDefault(
                        this,
                        "USER_TOKEN",
                        sharedPreferenceData.getString(this, "DEFAULT_REGION")),

                sharedPreferenceData.getStringOrDefault(
                        this,
                        "DEVICE_TOKEN",
                        sharedPreferenceData.getString(this, "DEFAULT_REGION")),

                sharedPreferenceData.getString(this, "DEVICE_ID"),
                this,
                cardPagerListener,
                dashboardPresenter);

        // The ternary yields null when dashboardPresenter is unset, and checkNotNull then throws,
        // so this method expects the presenter to be set whenever a reload gets this far.
        Collection tokens =
                dashboardPresenter == null ? null : dashboardPresenter.getSsoTokens();

        Intrinsics.checkNotNull(tokens);

        if (!tokens.isEmpty()) {
            DashboardNativeActivity activity = this;

            // When stored SSO tokens exist, the message bar is shown two seconds later through a
            // Handler bound to the calling thread's looper, after the reload requests have been
            // sent.
            new Handler().postDelayed(
                    () -> showMessageBar(activity),
                    2000L
            );
        }
    }

    @Override
    public void handleLoginToken(boolean ssoFlag, String token, boolean alternate) {
        // Any Throwable, checked or not, is caught and rethrown through rethrowUnchecked, so
        // JwtHelper and ProfileService calls can be made in a method without a throws clause.
        try {
        Intrinsics.checkNotNullParameter(token, "token");
        aliasEmailMatched = ssoFlag;

        if (alternate) {
            // The primary EMAIL_ID is added to the stored alternate emails, so a token matching
            // either the main address or any alternate counts as a match.
            ArrayList<String> emails = sharedPreferenceData.getList("ALTERNATE_EMAILS");
            emails.add(sharedPreferenceData.getString(this, "EMAIL_ID"));

            // The value JwtHelper.encrypt derives from the token's email claim is compared against
            // the stored addresses exactly, with case and format as returned.
            String encryptedEmail = new JwtHelper().encrypt(token, "email");

            if (emails.contains(encryptedEmail)) {
                aliasEmailMatched = true;
                // A matching email starts the card flow at once, using the token query parameter
                // and the stored device token, user token and card id for activation.
                new CardDashboard().startCardFlow(
                        this,
                        null,
                        new TokenRefresher(),
                        "responderid123",
                        AppUtils.getVersionCodeName(this, false),
                        getResources().getString(R.string.app_type),
                        "responderid123",
                        AppUtils.getQueryParam(this, "token"),
                        sharedPreferenceData.getString(this, "DEVICE_TOKEN"),
                        sharedPreferenceData.getString(this, "USER_TOKEN"),
                        sharedPreferenceData.getString(this, "CARD_ID_FOR_ACTIVATE_CARD"),
                        this);
            } else {

                // Marks that an add-alternate-email request is in flight; onActivateCardErrorEvent
                // clears it if that request fails.
                registrationPending = true;

                ProfileRequest request =
                        new ProfileRequest.Builder()
                                .setToken(token)
                                .setType("sso")
                                .build();

                ProfileService profileService = new ProfileService();
                String version = AppUtils.getVersionCodeName(this, false);
                String appType = getResources().getString(R.string.app_type);
                String userToken = sharedPreferenceData.getString(this, "USER_TOKEN");
                String deviceToken = sharedPreferenceData.getString(this, "DEVICE_TOKEN");
                String region = sharedPreferenceData.getString(this, "DEFAULT_REGION");
                Intrinsics.checkNotNullExpressionValue(region, "sharedPreferenceData.sha\u2026ION\n                    )");

                // Sends the SSO-type profile request under the add-alternate-email action, with
                // the default region read above; the unused optional arguments are passed as null.
                ProfileService.updateProfile(
                        profileService,
                        this,
                        "responderid123",
                        version,
                        appType,
                        userToken,
                        deviceToken,
                        "add-alternate-email",
                        request,
                        null,
                        null,
                        null,
                        this,
                        region,
                        null,
                        8192,
                        null);
            }
        } else {
            pendingSsoFlag = ssoFlag;

            // Only when addAlternateEmail returns false is the token stored and the current screen
            // refreshed; a true result ends the call here.
            if (!AppUtils.addAlternateEmail(this, sharedPreferenceData, token, this)) {

                String iid = new JwtHelper().encrypt(token, "iid");
                String jti = new JwtHelper().encrypt(token, "email");

                if (dashboardPresenter != null) {
                    // Stores the iid, the raw token and the email value with status OK, then reads
                    // back the token saved under that iid for the validity check below.
                    dashboardPresenter.saveSsoDetails(iid, token, "", jti, "OK", "");
                }

                String ssoToken =
                        dashboardPresenter == null
                                ? null
                                : dashboardPresenter.getTokenByIid(iid);

                Fragment current =
                        getSupportFragmentManager().findFragmentById(R.id.FragmentContainer);

                // An organisation result screen reopens its selected organisation and an
                // institution login screen refreshes its list item; the card-exists check runs
                // only when neither screen is on top.
                if (current instanceof OrganisationResultFragment) {

                    ((OrganisationResultFragment) current).openSelectedOrganisation();

                } else if (current instanceof InstitutionLoginFragment) {

                    ((InstitutionLoginFragment) current).refreshAdapterItem();

                } else if (!AppUtils.isEmptyOrNull(ssoToken) &&
                        !new JwtHelper().isValid(ssoToken)) {

                    String version = AppUtils.getVersionCodeName(this, false);
                    Intrinsics.checkNotNullExpressionValue(version, "getVersionCodeName(this, false)");

                    String appType = getResources().getString(R.string.app_type);
                    Intrinsics.checkNotNullExpressionValue(appType, "this.resources.getString(R.string.app_type)");

                    String ssoToken1 =
                            sharedPreferenceData.getString(this, "SSO_API_TOKEN");
                    Intrinsics.checkNotNullExpressionValue(ssoToken1, "sharedPreferenceData.sha\u2026 Constants.SSO_API_TOKEN)");

                    String instId =
                            sharedPreferenceData.getString(this, "SSO_TEMPLATE_ID");
                    Intrinsics.checkNotNullExpressionValue(instId, "sharedPreferenceData.sha\u2026                        )");

                    String userToken =
                            sharedPreferenceData.getString(this, "USER_TOKEN");
                    Intrinsics.checkNotNullExpressionValue(userToken, "sharedPreferenceData.sha\u2026is, Constants.USER_TOKEN)");

                    String deviceToken =
                            sharedPreferenceData.getString(this, "DEVICE_TOKEN");
                    Intrinsics.checkNotNullExpressionValue(deviceToken, "sharedPreferenceData.sha\u2026, Constants.DEVICE_TOKEN)");

                    ArrayList<FormField> formFields =
                            new ArrayList<>();

                    String radioId =
                            sharedPreferenceData.getString(this, "SSO_INSTITUTE_ID");
                    Intrinsics.checkNotNullExpressionValue(radioId, "sharedPreferenceData.sha\u2026                        )");

                    // Sends a check-card-exists sync for the stored SSO template and institute,
                    // with an empty form field list and no extra payload.
                    startSync(
                            this,
                            "responderid123",
                            version,
                            appType,
                            "sso",
                            ssoToken1,
                            instId,
                            userToken,
                            deviceToken,
                            formFields,
                            null,
                            "check-card-exists",
                            radioId);

                    Analytics.track(
                            Analytics.EVENT_STATUS,
                            "status",
                            "attempt");

                    // SSO preferences are cleared only after their values have been read into
                    // locals and passed to startSync, so clearing them does not affect the request
                    // already sent.
                    AppUtils.clearSsoPrefs(this, sharedPreferenceData);
                }
            }
        }
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    @Subscribe
    public final void onActivateCardErrorEvent(RefreshErrorEvent activateCardErrorEvent) throws Exception {
        Intrinsics.checkNotNullParameter(activateCardErrorEvent, "mActivateCardErrorEvent");
        registrationPending = false;
        ErrorMessages errorMessages = new ErrorMessages();
        String errorCode = activateCardErrorEvent.getCode();
        String errorMessage = activateCardErrorEvent.getMessage();

        // A known error code is treated as a session error only when SUCCESS_DASHBOARD holds a
        // value; a known code with an empty value, or any unknown code, falls through to the
        // snackbar.
        if (errorMessages.getErrorCodes().contains(errorCode)) {
            CharSequence successDashboard = sharedPreferenceData.getString(this, "SUCCESS_DASHBOARD");
            Intrinsics.checkNotNullExpressionValue(successDashboard, "sharedPreferenceData.sha\u2026SHBOARD\n                )");
            if (successDashboard.length() > 0) {
                AppUtils.handleSessionError(this, sharedPreferenceData, errorCode, errorMessage);
                return;
            }
        }
        AppUtils.showSnackbar(ErrorMessages.buildMessage(this, errorCode, errorMessage), this, true);

    }

    @Subscribe
    public final void onActivateCardResponseEvent(RefreshSuccessEvent refreshSuccess) throws Exception {
        Intrinsics.checkNotNullParameter(refreshSuccess, "mActivateCardResponseEvent");
        if (StringsKt.equals(refreshSuccess.getResponse().getStatus(), "success", true)) {
            String message = refreshSuccess.getResponse().getMessage();
            AppUtils.showSnackbar(message, this, false);
            String tokenUrl = refreshSuccess.getResponse().getToken();
            ArrayList<CharSequence> arrayList = new ArrayList<>();
            arrayList.add(tokenUrl);

            // The returned token is saved with its iid and email values, the same way
            // handleLoginToken saves SSO details, before the dashboard reloads.
            String encryptedIid = new JwtHelper().encrypt(tokenUrl, "iid");
            String email = new JwtHelper().encrypt(tokenUrl, "email");

            if (dashboardPresenter != null) {
                dashboardPresenter.saveSsoDetails(encryptedIid, tokenUrl, "", email, "OK", "");
            }

            this.cardActivated = true;
            // Reloads the dashboard so the newly activated card is fetched; because this goes
            // through loadDashboard, an expired session still stops it.
            loadDashboard(false);
        }
    }

    @Subscribe
    public final void onCardDetailErrorEvent(CardDetailErrorEvent errorEvent) throws Exception {
        Intrinsics.checkNotNullParameter(errorEvent, "cardDetailErrorEvent");
        // The flag is cleared before any handling, so a burst of error events shows at most one
        // message per request.
        if (awaitingCardDetailResponse) {
            awaitingCardDetailResponse = false;
            ErrorMessages errorMessages = new ErrorMessages();
            String errorCode = errorEvent.getCode();
            String errorMessage = errorEvent.getMessage();
            if (errorMessages.getErrorCodes().contains(errorCode)) {
                CharSequence successDashboard = sharedPreferenceData.getString(getApplicationContext(), "SUCCESS_DASHBOARD");
                Intrinsics.checkNotNullExpressionValue(successDashboard, "sharedPreferenceData.sha\u2026ARD\n                    )");
                if (successDashboard.length() > 0) {
                    AppUtils.handleSessionError(this, sharedPreferenceData, errorCode, errorMessage);
                } else {
                    // The null check throws if coordinatorLayout was never assigned; otherwise the
                    // snackbar is shown on that layout.
                    CoordinatorLayout layout = coordinatorLayout;
                    if (layout != null) {
                        layout = coordinatorLayout;
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("coordinatorLayout");
                    }
                    AppUtils.showSnackbarOnLayout(layout, ErrorMessages.buildMessage(this, errorCode, errorMessage), true);
                }
            } else {
                // Unknown error codes always get a snackbar, whatever SUCCESS_DASHBOARD holds.
                CoordinatorLayout layout = coordinatorLayout;
                if (layout != null) {
                    layout = coordinatorLayout;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("coordinatorLayout");
                }
                AppUtils.showSnackbarOnLayout(layout, ErrorMessages.buildMessage(this, errorCode, errorMessage), true);
            }
        }
    }

    @Subscribe
    public final void onCardInfoErrorEvent(CardInfoErrorEvent errorEvent) throws Exception {
        // awaitingCardDetailInfo is checked first, so with both flags set the event goes only to
        // onCardCheckResult; with neither set it is dropped.
        if (awaitingCardDetailInfo) {
            dashboardUtils.onCardCheckResult(errorEvent);
        } else if (autoRefresh) {
            dashboardUtils.onCardCreated(errorEvent);
        }
    }

    @Subscribe
    public final void onCardInfoServerEvent(CardInfoServerEvent detailEvent) throws Exception {
        // Uses the same routing as the error event: upload result when awaiting card info, confirm
        // update when auto refreshing, otherwise nothing.
        if (awaitingCardDetailInfo) {
            dashboardUtils.onUploadResult(detailEvent);
        } else if (autoRefresh) {
            dashboardUtils.onConfirmUpdate(detailEvent);
        }
    }

    @Override
    public void onClick(View v) {
        Intrinsics.checkNotNullParameter(v, "view");
        // cardsReady is reset on every click, including clicks on views this switch does not
        // handle.
        this.cardsReady = false;
        BaseFragment fragment;
        String tag;
        switch (v.getId()) {
            case R.id.button_open_card: {
                CardPagerAdapter c = cardPagerAdapter;
                // Opening happens only when the current page is not the last index. For example,
                // with a count of 3, position 2 does nothing and position 1 opens a card; if the
                // adapter is null both values are null, areEqual is true, and nothing opens.
                Integer num = c == null ? null : Integer.valueOf(c.getCurrentPosition());
                CardPagerAdapter c2 = cardPagerAdapter;
                Integer num2 = c2 == null ? null : Integer.valueOf(c2.getCount() - 1);
                if (!Intrinsics.areEqual(num, num2)) {
                    LinearLayout profileNotification = mLinearLayoutProfileNotification;
                    if (profileNotification == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("mLinearLayoutProfileNotification");
                        profileNotification = null;
                    }
                    // Visibility 0 is View.VISIBLE; when the notification bar is showing it is
                    // locked through CardDashboard before the card screen opens.
                    if (profileNotification.getVisibility() == 0) {
                        isCardListLoaded = true;
                        CardDashboard cardDashboard = dashboardUtils;
                        LinearLayout linearLayout = mLinearLayoutProfileNotification;
                        if (linearLayout == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("mLinearLayoutProfileNotification");
                        }
                        cardDashboard.lockView(this, linearLayout);
                    } else {
                        isCardListLoaded = false;
                    }
                    // The card passed to the detail fragment is the one at selectedCardIndex, not
                    // the adapter's current position.
                    AppUtils.replaceFragmentCard(this, new CardCreationFragment2(), "CardDetailNativeFragment", new Bundle(), false, cards.get(selectedCardIndex));
                    UserSession session = UserSession.Companion.getInstance();
                    if (session == null) {
                        return;
                    }
                    // The session records whether the opened card has time zone handling enabled;
                    // without a session the click ends after the fragment swap.
                    Boolean bool = Boolean.valueOf(cards.get(selectedCardIndex).isTimeZoneEnabled());
                    Intrinsics.checkNotNullExpressionValue(bool, "valueOf(\n               \u2026imeZone\n                )");
                    session.setActiveCardFlag(bool);
                }
                return;
            }
            case R.id.button_scanner:
                if (commitAllowed) {
                    // Opens the scanner with the current cardId under SCANNER_CARD_ID and an
                    // accessibility announcement string.
                    AppUtils.startActivityAnnounce(this, BarCodeScannerActivity.class, new Bundle(), "SCANNER_CARD_ID", cardId, true, getString(R.string.send_data));
                }
                return;
            case R.id.iv_region_setting: {
                // Opening the identity screen from the region setting icon drops a pending
                // registration, just as the profile photo and user photo entries do.
                registrationPending = false;
                CardDashboard cardDashboard4 = dashboardUtils;
                Toolbar toolbar2 = toolbar;
                if (toolbar2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("toolbar");
                    toolbar2 = null;
                }
                MenuItem item2 = menuItem;
                RelativeLayout linearLayout4 = mLinearTopHeader;
                if (linearLayout4 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mLinearTopHeader");
                }
                cardDashboard4.hideToolbarElements(toolbar2, item2, linearLayout4, false);
                fragment = new MyIdentityFragment();
                tag = MyIdentityFragment.userProfileTag;
                break;
            }
            case R.id.linear_add_card: {
                // This entry and the invitation entry open their own screens and return, after
                // refreshing the layout's accessibility description, so they never reach
                // fragmentAppInOut.
                openAddCardSearchFragment(v);
                ViewGroup addCardLayout = mLayoutAddCard;
                if (addCardLayout == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mLayoutAddCard");
                }
                AppUtils.setAccessibilityDescription(
                        addCardLayout,
                        Intrinsics.stringPlus(getString(R.string.search_institution), getString(R.string.button)));
                return;
            }
            case R.id.linear_add_card_top: {
                CardDashboard cardDashboard2 = dashboardUtils;
                Toolbar toolbar1 = toolbar;
                if (toolbar1 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("toolbar");
                    toolbar1 = null;
                }
                MenuItem item = menuItem;
                RelativeLayout linearLayout2 = mLinearTopHeader;
                if (linearLayout2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mLinearTopHeader");
                }
                cardDashboard2.hideToolbarElements(toolbar1, item, linearLayout2, false);
                fragment = new OrganisationSearchFragment();
                tag = "Search Directory";
                break;
            }
            case R.id.linear_card_invitation: {
                openCardInvitation(v);
                ViewGroup invitationLayout = mLayoutViewInvitation;
                if (invitationLayout == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mLayoutViewInvitation");
                }
                AppUtils.setAccessibilityDescription(
                        invitationLayout,
                        Intrinsics.stringPlus(getString(R.string.view_invitations_caps_word), getString(R.string.button)));
                return;
            }
            case R.id.notification_bell_icon:
                // Notifications replace the container directly, with no bundle and no card.
                AppUtils.replaceFragmentCard(this, new NotificationFragment(), "Notifications", null, false, null);
                return;
            case R.id.profile_photo_linear: {
                registrationPending = false;
                CardDashboard cardDashboard5 = dashboardUtils;
                Toolbar toolbar3 = toolbar;
                if (toolbar3 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("toolbar");
                    toolbar3 = null;
                }
                MenuItem item3 = menuItem;
                RelativeLayout linearLayout5 = mLinearTopHeader;
                if (linearLayout5 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mLinearTopHeader");
                }
                cardDashboard5.hideToolbarElements(toolbar3, item3, linearLayout5, false);
                fragment = new ProfileFragment();
                tag = ProfileFragment.screenTitle;
                break;
            }
            case R.id.setting_button: {
                CardDashboard cardDashboard6 = dashboardUtils;
                Toolbar toolbar4 = toolbar;
                if (toolbar4 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("toolbar");
                    toolbar4 = null;
                }
                MenuItem item4 = menuItem;
                RelativeLayout linearLayout6 = mLinearTopHeader;
                if (linearLayout6 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mLinearTopHeader");
                }
                cardDashboard6.hideToolbarElements(toolbar4, item4, linearLayout6, false);
                fragment = new SettingsFragment();
                tag = SettingsFragment.Companion.getTag();
                break;
            }
            case R.id.user_photo: {
                registrationPending = false;
                CardDashboard cardDashboard7 = dashboardUtils;
                Toolbar toolbar5 = toolbar;
                if (toolbar5 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("toolbar");
                    toolbar5 = null;
                }
                MenuItem item5 = menuItem;
                RelativeLayout linearLayout7 = mLinearTopHeader;
                if (linearLayout7 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mLinearTopHeader");
                }
                cardDashboard7.hideToolbarElements(toolbar5, item5, linearLayout7, false);
                fragment = new MyIdentityFragment();
                tag = MyIdentityFragment.userProfileTag;
                break;
            }
            // Any other view id returns here, so fragment and tag are always assigned whenever
            // fragmentAppInOut below is reached.
            default:
                return;
        }
        // Header buttons that break out of the switch open their fragment here
        AppUtils.fragmentAppInOut(fragment, this, tag);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the dashboard menu; returning true lets the menu be shown.
        getMenuInflater().inflate(R.menu.activity_dashboard, menu);
        return true;
    }

}
