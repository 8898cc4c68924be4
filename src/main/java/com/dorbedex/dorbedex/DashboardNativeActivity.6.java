/*
 * Drives the card dashboard screen: it binds toolbar, header, pager and refresh views, forwards
 * card actions to a CardDashboard helper and gets the results back through the listener and
 * callback methods it overrides. Nearly every request passes the same app literal, the version
 * string, the app_type resource and the USER_TOKEN and DEVICE_TOKEN preferences, with this
 * activity as the listener for the outcome. Shared state lives in boolean flags that the callbacks
 * set and clear, a reused analytics map, the selected card index and the migration fields. View
 * fields are late-bound: reading one before it is assigned makes Kotlin's Intrinsics throw
 * UninitializedPropertyAccessException, so callbacks that touch views need the layout set up
 * first.
 */
package com.dorbedex.dorbedex;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import analytics.Analytics;
import app.auth.AuthPresenter;
import app.nav.CardDetailInteractor;
import app.nav.CardListener;
import com.horizontal.swiperefresh.SwipeRefreshLayout;
import com.utilities.CustomViewPager;
import app.common.AppDialogs;
import app.common.AppUtils;
import app.common.DeviceIdProvider;
import app.common.DialogCallback;
import app.common.IntCallback;
import app.auth2.CardDashboard;
import app.auth2.SyncManager;
import app.db.DashboardDatabase;
import app.fragments.CardInfoFragment;
import app.fragments.ContactInfoFragment;
import app.fragments.RegionSwitchFragment;
import app.fragments.SettingsFragment;
import app.fragments.VerifyEmailChangeFragment;
import app.notification.NotificationRepository;
import region.RegionInfo;
import app.registration.EmailRegistrationRequester;
import app.registration.RegionRegistrationsResponseEvent;
import session.UserSession;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import app.auth2.DashboardState;
import app.credential.AddCredentialApi;
import fragments.PhotoUploadFragment;
import model.Card;
import organizations.Organization;
import prefs.SharedPreferenceData;
import region.RegionDetail;

public final class DashboardNativeActivity extends BaseActivity2
        implements View.OnClickListener, CardListener,
        IntCallback {
    /**
     * Single shared instance of the nested helper. Its constructor is private, so this is the only
     * way outside code reaches refreshFragments and the static dashboard flag accessors.
     */
    public static final FragmentRefresher companion = new FragmentRefresher();
    private RelativeLayout topHeaderLayout;
    private RelativeLayout bottomHeaderLayout;
    private TextView headerActionView;
    private TextView userNameText;
    private TextView alertUpdate;
    private TextView cancelButton;
    /**
     * onCardClicked and the region event handler read this through Intrinsics.checkNotNull, so a
     * null value throws there; in onCardClicked that throw falls into the catch and leaves the
     * card unrestricted. refreshCards hands it on without a check.
     */
    private DashboardDatabase dashboardPresenter;
    private TextView buttonClose;
    /**
     * May be null, so configureToolbar checks it first; refreshHeader, resetPresenter and
     * openProfile pass it to hideToolbarElements as it stands.
     */
    private MenuItem menuItem;
    private TextView topHeaderText;
    /**
     * loadDashboard sets both to true right before its analytics event, and no method in this
     * class resets them.
     */
    private boolean isCardListLoaded;
    /**
     * onCardClicked sets this to true just before reading it, so openCardDetail always receives
     * true from that path.
     */
    private boolean awaitingCardDetailResponse;
    private boolean hasCards;
    private boolean awaitingCardDetailInfo;
    /**
     * Set to true only in onCardsLoaded. selectCard, onCardClicked and onCardSelected clear it, so
     * it stays true only until the next card interaction.
     */
    private boolean cardsReady;
    /**
     * Turned on by onCardClicked and onMessage before their requests, and otherwise written
     * through setAutoRefresh.
     */
    private boolean autoRefresh;
    private boolean cardsRefreshing;
    private boolean passcodeSkipped;
    private TextView errorPageSomethingMsg;
    private boolean drawerActive;
    /**
     * Cleared by refreshHeader when leaving for the region switch screen; no method in this class
     * sets it.
     */
    private boolean activateCardPending;
    /**
     * Index into the list given to onCardsLoaded. It starts at 0 and keeps its last value when no
     * card in a new list matches the saved widget card id.
     */
    private int selectedCardIndex2;
    private Toolbar toolbar;
    private CustomViewPager viewPagerDashboardCard;
    private LinearLayout linearNoAddedCard;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Guards the view-migrated-card dialog so repeated region events don't stack copies. It is set
     * when the dialog opens and reset by either of its buttons.
     */
    private boolean migrationPopupShown;
    private ImageView headerImageView;
    private CoordinatorLayout coordinatorLayout;
    private DashboardState dashboardState;
    /**
     * One map reused for every analytics event from loadDashboard. Each call overwrites the status
     * key with the same value and sends the whole map.
     */
    private final HashMap<String, Object> cache = new HashMap<>();
    /**
     * The region event handler reads only its size: when it is empty the migrated cards are shown
     * directly, otherwise the user is asked first.
     */
    private ArrayList<Card> cards = new ArrayList<>();
    private SyncManager activateCardHelper = new SyncManager();
    private NotificationRepository cardRepository = new NotificationRepository();
    private AddCredentialApi analyticsTracker = new AddCredentialApi();
    private SharedPreferenceData sharedPreferenceData = new SharedPreferenceData();
    private CardDashboard dashboardUtils = new CardDashboard();
    private final EmailRegistrationRequester cardPagerListener = new EmailRegistrationRequester();
    /**
     * Both are filled in by the region event handler, from the default region's first migrated id
     * and from the saved DEFAULT_REGION value.
     */
    private String migratedCardId = "";
    private String defaultRegion = "";

    /**
     * Static helper whose methods touch no activity instance. refreshFragments walks a
     * FragmentManager tree, and the flag methods delegate to static members of the outer class.
     */
    public static final class FragmentRefresher {
        private FragmentRefresher() {
        }

        // Dismisses every open dialog fragment, including nested ones.
        public final void refreshFragments(FragmentManager manager) {
            // Throws on a null manager before any fragment is visited.
            Intrinsics.checkNotNullParameter(manager, "manager");
            List<Fragment> fragments = manager.getFragments();
            Intrinsics.checkNotNullExpressionValue(fragments, "manager.fragments");
            // Depth-first walk: each fragment is handled before its child manager is recursed
            // into, so dialogs nested inside other fragments are reached too. The recursion goes
            // as deep as the fragments are nested.
            for (Fragment fragment : fragments) {
                if (fragment instanceof DialogFragment) {
                    ((DialogFragment) fragment).A2();
                }
                FragmentManager childFragmentManager = fragment.getChildFragmentManager();
                Intrinsics.checkNotNullExpressionValue(childFragmentManager, "fragment.childFragmentManager");
                refreshFragments(childFragmentManager);
            }
        }

        /**
         * Delegates to the outer static isDashboardActive, so the flag is shared by every activity
         * instance rather than held here.
         */
        public final boolean getSavedFlag() {
            return DashboardNativeActivity.isDashboardActive();
        }

        /**
         * Writes, through setNativeFlag, the same static state that getSavedFlag reads.
         */
        public final void setActive(boolean active) {
            DashboardNativeActivity.setNativeFlag(active);
        }
    }

    /**
     * Leaves the dashboard for the region switch screen. The toolbar elements are hidden first,
     * then RegionSwitchFragment replaces the current content under its screenTitle tag.
     */
    @Override
    public void refreshHeader() {
        this.activateCardPending = false;
        CardDashboard cardDashboard = this.dashboardUtils;
        Toolbar toolbar = this.toolbar;
        RelativeLayout relativeLayout = null;
        // The Intrinsics call throws when the view is unbound, so the null assignment after it is
        // never reached. The same pattern repeats for each late-bound view below.
        if (toolbar == null) {
            Intrinsics.throwUninitializedPropertyAccessException("toolbar");
            toolbar = null;
        }
        MenuItem menuItem = this.menuItem;
        RelativeLayout relativeLayout2 = this.topHeaderLayout;
        if (relativeLayout2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mLinearTopHeader");
        } else {
            relativeLayout = relativeLayout2;
        }
        cardDashboard.hideToolbarElements(toolbar, menuItem, relativeLayout, false);
        AppUtils.replaceFragment(new RegionSwitchFragment(), this, RegionSwitchFragment.screenTitle);
    }

    /**
     * Animated jump to a pager page. Any exception, including the one thrown for an unbound pager,
     * is swallowed, so callers see a no-op instead of a crash.
     */
    @Override
    public void smoothScrollToCard(int index) {
        try {
            CustomViewPager customViewPager = this.viewPagerDashboardCard;
            if (customViewPager == null) {
                Intrinsics.throwUninitializedPropertyAccessException("viewPagerDashboardCard");
                customViewPager = null;
            }
            customViewPager.setCurrentItem(index, true);
        } catch (Exception ignored) {
        }
    }

    /**
     * Reloads the cards one second later rather than at once. The no-argument Handler attaches to
     * the calling thread's Looper, so this must run on a thread that has one, normally the main
     * thread. The posted lambda keeps a reference to this activity until it runs.
     */
    @Override
    public void scheduleRefresh() {
        DashboardNativeActivity activity = this;
        new Handler().postDelayed(() -> reloadCards(activity), 1000L);
    }

    @Override
    public void onCardUpdated(Card card) {
        Intrinsics.checkNotNullParameter(card, "card");
        // The fragment tag is the region key, card key and help heading joined with no separator,
        // so each card gets its own tag; for region key "us" and card key "7" the tag starts with
        // "us7".
        AppUtils.replaceFragmentWithSupport(new ContactInfoFragment(), this, new Bundle(), card.getTitle(),
                card.getSubtitle(), card.getBody(),
                card.getRegionKey() + card.getCardKey() + ContactInfoFragment.helpHeadingTitle);
    }

    /**
     * Success handler for the card list. It records state and an analytics event, then asks
     * CardDashboard to create a card unless the session is locked or the settings screen is
     * showing with a region chosen.
     */
    @Override
    public void loadDashboard() {
        this.isCardListLoaded = true;
        this.hasCards = true;
        this.cache.put("status", "success");
        Analytics.track(Analytics.eventName, this.cache);

        // Intrinsics.checkNotNull throws when there is no session, so this handler needs a live
        // UserSession. The analytics event above has already been sent by then.
        UserSession session = UserSession.instance.getSession();
        Intrinsics.checkNotNull(session);
        if (session.isLocked()) {
            return;
        }
        // While SettingsFragment is in the container and CURRENT_REGION holds any text, the
        // request is skipped; an empty value lets it go ahead. refreshCards applies the same
        // guard.
        if (getSupportFragmentManager().findFragmentById(
                io.id123.responderid.R.id.FragmentContainer) instanceof SettingsFragment) {
            CharSequence currentRegion = sharedPreferenceData.getValue(this, "CURRENT_REGION");
            Intrinsics.checkNotNullExpressionValue(currentRegion, "sharedPreferenceData.sha\u2026RENT_REGION\n            )");
            if (currentRegion.length() != 0) {
                return;
            }
        }
        CardDashboard cardDashboard = dashboardUtils;
        CoordinatorLayout coordinatorLayout = this.coordinatorLayout;
        if (coordinatorLayout == null) {
            Intrinsics.throwUninitializedPropertyAccessException("coordinatorLayout");
            coordinatorLayout = null;
        }
        // The activity itself is passed as both context and result listener, with the SyncManager
        // field as the request helper.
        cardDashboard.createCard(this, coordinatorLayout, activateCardHelper, "responderid123",
                AppUtils.getVersionString(this, false),
                getResources().getString(io.id123.responderid.R.string.app_type),
                sharedPreferenceData.getValue(this, "USER_TOKEN"),
                sharedPreferenceData.getValue(this, "DEVICE_TOKEN"), this);
    }

    /**
     * Jumps the pager to a position without the explicit animation flag that smoothScrollToCard
     * passes, and clears cardsReady first. Unlike that method, an unbound pager throws out of
     * here.
     */
    @Override
    public void selectCard(int position) {
        this.cardsReady = false;
        CustomViewPager customViewPager = this.viewPagerDashboardCard;
        if (customViewPager == null) {
            Intrinsics.throwUninitializedPropertyAccessException("viewPagerDashboardCard");
            customViewPager = null;
        }
        customViewPager.setCurrentItem(position);
    }

    /**
     * Restores the dashboard toolbar: the menu item is hidden when it exists, the toolbar is made
     * flat, the top header is shown, and then CardDashboard finishes the setup.
     */
    @Override
    public void configureToolbar() {
        MenuItem menuItem = this.menuItem;
        if (menuItem != null) {
            menuItem.setVisible(false);
        }
        Toolbar toolbar = this.toolbar;
        TextView textView = null;
        if (toolbar == null) {
            Intrinsics.throwUninitializedPropertyAccessException("toolbar");
            toolbar = null;
        }
        toolbar.setElevation(0.0f);
        RelativeLayout relativeLayout = this.topHeaderLayout;
        if (relativeLayout == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mLinearTopHeader");
            relativeLayout = null;
        }
        // 0 is View.VISIBLE.
        relativeLayout.setVisibility(0);
        Toolbar toolbar2 = this.toolbar;
        if (toolbar2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("toolbar");
            toolbar2 = null;
        }
        TextView textView2 = this.topHeaderText;
        if (textView2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mTopHeaderText");
        } else {
            textView = textView2;
        }
        // The content description copies the header text as it is at this moment. The header text
        // must therefore be set before this runs, or accessibility reads a stale title.
        toolbar2.setContentDescription(textView.getText().toString());
        Toolbar toolbar3 = this.toolbar;
        if (toolbar3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("toolbar");
            toolbar3 = null;
        }
        ViewCompat.t0(toolbar3, true);
        CardDashboard cardDashboard = this.dashboardUtils;
        Toolbar toolbar4 = this.toolbar;
        if (toolbar4 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("toolbar");
            toolbar4 = null;
        }
        cardDashboard.setupToolbar(this, toolbar4);
    }

    /**
     * Replaces the CardDashboard helper with a new instance before anything else, so the swap
     * sticks even when hiding the toolbar fails. Every exception in the try, including those for
     * unbound views, is dropped.
     */
    @Override
    public void resetPresenter() {
        CardDashboard cardDashboard = dashboardUtils = new CardDashboard();
        try {
            Toolbar toolbar = this.toolbar;
            RelativeLayout topHeader = null;
            if (toolbar == null) {
                Intrinsics.throwUninitializedPropertyAccessException("toolbar");
                toolbar = null;
            }
            MenuItem menuItem = this.menuItem;
            RelativeLayout topHeader2 = this.topHeaderLayout;
            if (topHeader2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mLinearTopHeader");
            } else {
                topHeader = topHeader2;
            }
            cardDashboard.hideToolbarElements(toolbar, menuItem, topHeader, false);
        } catch (Exception e2) {
        }
    }

    /**
     * Opens a card. It first works out whether the session should treat the card as restricted,
     * then either routes to the photo upload screen or asks CardDashboard for the card detail.
     */
    @Override
    public void onCardClicked(Card card) {
        this.cardsReady = false;
        try {
            DashboardDatabase database = dashboardPresenter;
            Intrinsics.checkNotNull(database);
            ArrayList<String> unrestrictedTypes = database.getUnrestrictedTypes();
            DashboardDatabase database1 = dashboardPresenter;
            Intrinsics.checkNotNull(database1);
            UserSession session;
            // A card whose resolved type is in the unrestricted list is never restricted.
            // Otherwise the card's options enabled value decides, restricted = !enabled, and a
            // missing config, settings, options or enabled value means not restricted. For
            // example, enabled false on a type outside the list gives restricted true.
            if (!unrestrictedTypes.contains(database1.resolveType(card == null ? null : card.getType()))) {
                Intrinsics.checkNotNull(card);
                if (card.getConfig() != null && card.getConfig().getSettings() != null
                        && card.getConfig().getSettings().getOptions() != null
                        && card.getConfig().getSettings().getOptions().getEnabled() != null) {
                    Boolean enabled = card.getConfig().getSettings().getOptions().getEnabled();
                    UserSession session1 = UserSession.instance.getSession();
                    if (session1 != null) {
                        session1.setCardRestricted(!enabled);
                    }
                } else {
                    session = UserSession.instance.getSession();
                    if (session != null) {
                        session.setCardRestricted(false);
                    }
                }
            } else {
                session = UserSession.instance.getSession();
                if (session != null) {
                    session.setCardRestricted(false);
                }
            }
        } catch (Exception e2) {
            e2.printStackTrace();
            UserSession session = UserSession.instance.getSession();
            if (session != null) {
                session.setCardRestricted(false);
            }
        }
        // These flags are set on both paths below, even when the photo screen opens instead of the
        // detail.
        this.awaitingCardDetailResponse = true;
        this.autoRefresh = true;
        this.awaitingCardDetailInfo = true;
        Intrinsics.checkNotNull(card);
        Boolean allowPhotoNavigation = card.getAllowPhotoNavigation();
        // Throws if the card has no allowPhotoNavigation value, before the Boolean is unboxed in
        // the if.
        Intrinsics.checkNotNullExpressionValue(allowPhotoNavigation, "card!!.allowPhotoNavigation");
        if (allowPhotoNavigation) {
            UserSession.UserSessionCompanion sessionCompanion = UserSession.instance;
            UserSession session = sessionCompanion.getSession();
            Intrinsics.checkNotNull(session);
            // The pending flag is cleared before the upload fragment opens, so the next click on a
            // card takes the detail path unless something sets the flag again.
            if (session.isPhotoUploadPending()) {
                UserSession session1 = sessionCompanion.getSession();
                Intrinsics.checkNotNull(session1);
                session1.setPhotoUploadPending(false);
                AppUtils.openCardFragment(new PhotoUploadFragment(), this,
                        PhotoUploadFragment.screenTitle, new Bundle(), 0, null, null, card,
                        card.getPhotoUrl(), false, card.getCardKey(), true);
                return;
            }
        }
        CardDetailInteractor interactor = new CardDetailInteractor();
        CardDashboard cardDashboard = dashboardUtils;
        SharedPreferenceData preferences = sharedPreferenceData;
        String versionString = AppUtils.getVersionString(this, false);
        String appType = getResources().getString(io.id123.responderid.R.string.app_type);
        String userToken = sharedPreferenceData.getValue(this, "USER_TOKEN");
        String deviceToken = sharedPreferenceData.getValue(this, "DEVICE_TOKEN");
        boolean awaitingResponse = awaitingCardDetailResponse;
        CoordinatorLayout coordinatorLayout = this.coordinatorLayout;
        if (coordinatorLayout == null) {
            Intrinsics.throwUninitializedPropertyAccessException("coordinatorLayout");
            coordinatorLayout = null;
        }
        // The helper receives this activity three times, as context, listener and callback, plus
        // the CardDetailInteractor made for this call.
        cardDashboard.openCardDetail(this, preferences, interactor, "responderid123", versionString, appType, card,
                userToken, deviceToken, awaitingResponse, this, coordinatorLayout, this);
    }

    @Override
    public void openProfile() {
        CardDashboard cardDashboard = this.dashboardUtils;
        Toolbar toolbar = this.toolbar;
        RelativeLayout topHeader = null;
        if (toolbar == null) {
            Intrinsics.throwUninitializedPropertyAccessException("toolbar");
            toolbar = null;
        }
        MenuItem menuItem = this.menuItem;
        RelativeLayout topHeader2 = this.topHeaderLayout;
        if (topHeader2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mLinearTopHeader");
        } else {
            topHeader = topHeader2;
        }
        cardDashboard.hideToolbarElements(toolbar, menuItem, topHeader, false);
        AppUtils.replaceFragmentDeepLink(new VerifyEmailChangeFragment(), this,
                VerifyEmailChangeFragment.Companion.getTag(), new Bundle(), true);
    }

    /**
     * Unlinks a card with the given message. Besides the user and device tokens, this request
     * sends AUTH_TOKEN, a device id from a new DeviceIdProvider and the class name as a literal.
     */
    @Override
    public void onMessage(String message) {
        this.autoRefresh = true;
        dashboardUtils.unlinkCard(this, analyticsTracker, "com.dorbedex.dorbedex.DashboardNativeActivity",
                "responderid123", AppUtils.getVersionString(this, false),
                getResources().getString(io.id123.responderid.R.string.app_type),
                sharedPreferenceData.getValue(this, "AUTH_TOKEN"),
                new DeviceIdProvider().getDeviceId(this),
                sharedPreferenceData.getValue(this, "USER_TOKEN"),
                sharedPreferenceData.getValue(this, "DEVICE_TOKEN"),
                message, this);
    }

    @Override
    public void setAutoRefresh(boolean z) {
        this.autoRefresh = z;
    }

    /**
     * Requires the swipe layout to be bound; otherwise the Intrinsics call throws.
     */
    @Override
    public void showRefreshing(boolean z) {
        SwipeRefreshLayout swipeRefreshLayout = this.swipeRefreshLayout;
        if (swipeRefreshLayout == null) {
            Intrinsics.throwUninitializedPropertyAccessException("swipeRefreshLayout");
            swipeRefreshLayout = null;
        }
        swipeRefreshLayout.setRefreshing(z);
    }

    /**
     * Asks for confirmation before acting on the card. cardsReady is cleared as soon as the dialog
     * is built, whichever button is pressed later.
     */
    @Override
    public void onCardSelected(Card card) {
        Intrinsics.checkNotNullParameter(card, "card");
        this.cardsReady = false;
        new AppDialogs(this, getResources().getString(io.id123.responderid.R.string.delete_card),
                getResources().getString(io.id123.responderid.R.string.are_you_sure_you_want_to_delete_),
                getResources().getString(io.id123.responderid.R.string.yes_continue),
                getResources().getString(io.id123.responderid.R.string.no_thanks), new DialogCallback() {
            // Intrinsics.checkNotNullParameter only throws on a null argument; these two callbacks
            // otherwise do nothing for this dialog.
            @Override
            public void onTextEntered(CharSequence input) {
                Intrinsics.checkNotNullParameter(input, "input");
            }

            @Override
            public void onOptionSelected(int position, String selectData, String selectDataUrl,
                    Organization organization) {
                Intrinsics.checkNotNullParameter(selectData, "selectData");
                Intrinsics.checkNotNullParameter(selectDataUrl, "selectDataUrl");
                Intrinsics.checkNotNullParameter(organization, "organization");
            }

            // Only the positive button does work. It calls setEmailPopupShown with true and starts
            // email verification through CardDashboard with the saved EMAIL_ID, a fresh device id
            // and the card number of the card captured from the outer method.
            @Override
            public void onPositiveButton() {
                DashboardNativeActivity.setEmailPopupShown(DashboardNativeActivity.this, true);
                CardDashboard cardDashboard = DashboardNativeActivity.getLayoutVisibilityHelper(DashboardNativeActivity.this);
                DashboardNativeActivity activity = DashboardNativeActivity.this;
                SharedPreferenceData sharedPreferenceData = DashboardNativeActivity.getSharedPreferenceData(activity);
                AuthPresenter authPresenter = DashboardNativeActivity.getNotificationHelper(DashboardNativeActivity.this);
                String appToken = AppUtils.getVersionString(DashboardNativeActivity.this, false);
                String appType = DashboardNativeActivity.this.getResources().getString(io.id123.responderid.R.string.app_type);
                String emailId = DashboardNativeActivity.getSharedPreferenceData(DashboardNativeActivity.this).getValue(DashboardNativeActivity.this, "EMAIL_ID");
                String deviceId = new DeviceIdProvider().getDeviceId(DashboardNativeActivity.this);
                String cardId = card.getCardNumber();
                CoordinatorLayout coordinatorLayout = DashboardNativeActivity.getCoordinatorLayout(DashboardNativeActivity.this);
                if (coordinatorLayout == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("coordinatorLayout");
                    coordinatorLayout = null;
                }
                DashboardNativeActivity listener;
                // The same activity is passed as both listener and callback.
                DashboardNativeActivity callback = listener = DashboardNativeActivity.this;
                cardDashboard.startEmailVerification(activity, sharedPreferenceData, authPresenter, "responderid123", appToken, appType, emailId, deviceId, cardId, coordinatorLayout, listener, callback);
            }

            // Cancelling changes no state; cardsReady was already cleared when the dialog was
            // built.
            @Override
            public void onNegativeButton() {
            }
        });
    }

    /**
     * Handles the region registrations response by looking for migrated cards in the
     * DEFAULT_REGION entry. The first id in that entry's migrated list is kept. Depending on
     * whether the local database already has it, the user is shown the migrated cards, asked to
     * check them, or offered to migrate them.
     */
    @SuppressLint("StringFormatInvalid")
    public final void onRegionRegistrationsResponseEvent(RegionRegistrationsResponseEvent regionRegistrationsResponseEvent) {
        Intrinsics.checkNotNullParameter(regionRegistrationsResponseEvent, "regionRegistrationsResponseEvent");
        HashMap<String, String> migratedInfo = new HashMap<>();
        List<RegionInfo> regions = regionRegistrationsResponseEvent.getResponse().getRegions();
        Intrinsics.checkNotNull(regions);
        // Only the entry of the default region is handled; the loop stops after it.
        for (RegionInfo region : regions) {
            String regionName = region.getRegion();
            String savedDefaultRegion = sharedPreferenceData.getValue(this, "DEFAULT_REGION");
            // Region names are compared case-sensitively. Each non-matching region before the
            // match saves migratedInfo under MIGRATED_INFO while the map is still empty; when none
            // matches, every region saves it and nothing else happens.
            if (!StringsKt.equals(regionName, savedDefaultRegion, false)) {
                sharedPreferenceData.saveMap(this, "MIGRATED_INFO", migratedInfo);
                continue;
            }
            RegionDetail detail = region.getDetail();
            // The id list is checked for null and for emptiness before ids.get(0), so a region
            // without details or with an empty list goes straight to the break.
            if ((detail != null ? detail.getMigratedIds() : null) != null) {
                Collection<String> migratedIds = region.getDetail().getMigratedIds();
                Intrinsics.checkNotNull(migratedIds);
                if (!migratedIds.isEmpty()) {
                    List<String> ids = region.getDetail().getMigratedIds();
                    Intrinsics.checkNotNull(ids);
                    migratedCardId = ids.get(0);
                    String regionKey = region.getRegion();
                    Intrinsics.checkNotNull(regionKey);
                    migratedInfo.put(regionKey, migratedCardId);
                    String defaultRegionValue = sharedPreferenceData.getValue(this, "DEFAULT_REGION");
                    Intrinsics.checkNotNullExpressionValue(defaultRegionValue, "sharedPreferenceData.sha\u2026                        )");
                    defaultRegion = defaultRegionValue;
                    DashboardDatabase database = dashboardPresenter;
                    Intrinsics.checkNotNull(database);
                    ArrayList<String> cardIds = database.getCardIds();
                    List<String> firstIds = region.getDetail().getMigratedIds();
                    Intrinsics.checkNotNull(firstIds);
                    // When the database already holds the migrated card, an empty card list shows
                    // the migrated cards directly; otherwise a dialog names that card and asks
                    // before launching them.
                    if (cardIds.contains(firstIds.get(0))) {
                        if (cards.size() == 0) {
                            showMigratedCards();
                        } else {
                            Resources resources = getResources();
                            Object[] formatArgs = new Object[1];
                            DashboardDatabase database1 = dashboardPresenter;
                            Intrinsics.checkNotNull(database1);
                            // getCardById is used without a null check, so the migrated id has to
                            // resolve to a card in the database at this point.
                            formatArgs[0] = String.valueOf(database1.getCardById(migratedCardId).getName());
                            String message = resources.getString(io.id123.responderid.R.string.check_migrated_card_msg,
                                    formatArgs);
                            String positiveText = getResources().getString(io.id123.responderid.R.string.yes_continue);
                            String negativeText = getResources().getString(io.id123.responderid.R.string.cancel);
                            DialogCallback checkCallback = new DialogCallback() {
                                @Override
                                public void onTextEntered(CharSequence input) {
                                    Intrinsics.checkNotNullParameter(input, "input");
                                }

                                @Override
                                public void onOptionSelected(int position, String selectData, String selectDataUrl,
                                        Organization organization) {
                                    Intrinsics.checkNotNullParameter(selectData, "selectData");
                                    Intrinsics.checkNotNullParameter(selectDataUrl, "selectDataUrl");
                                    Intrinsics.checkNotNullParameter(organization, "organization");
                                }

                                @Override
                                public void onPositiveButton() {
                                    DashboardNativeActivity.launchMigratedCards(DashboardNativeActivity.this);
                                }

                                @Override
                                public void onNegativeButton() {
                                    // Declining clears the session's migration pending flag; the
                                    // session must exist or checkNotNull throws.
                                    UserSession session = UserSession.instance.getSession();
                                    Intrinsics.checkNotNull(session);
                                    session.setMigrationPending(false);
                                }
                            };
                            new AppDialogs(this, "", message, positiveText, negativeText, checkCallback);
                        }
                    } else if (!migrationPopupShown) {
                        migrationPopupShown = true;
                        String message = getResources().getString(io.id123.responderid.R.string.view_migrated_card_msg);
                        String positiveText = getResources().getString(io.id123.responderid.R.string.yes_continue);
                        String negativeText = getResources().getString(io.id123.responderid.R.string.cancel);
                        DialogCallback viewCallback = new DialogCallback() {
                            @Override
                            public void onTextEntered(CharSequence input) {
                                Intrinsics.checkNotNullParameter(input, "input");
                            }

                            @Override
                            public void onOptionSelected(int position, String selectData, String selectDataUrl,
                                    Organization organization) {
                                Intrinsics.checkNotNullParameter(selectData, "selectData");
                                Intrinsics.checkNotNullParameter(selectDataUrl, "selectDataUrl");
                                Intrinsics.checkNotNullParameter(organization, "organization");
                            }

                            @Override
                            public void onPositiveButton() {
                                DashboardNativeActivity.setMigrationPopupShown(DashboardNativeActivity.this, false);
                                CardDashboard cardDashboard = DashboardNativeActivity.getLayoutVisibilityHelper(DashboardNativeActivity.this);
                                DashboardNativeActivity activity = DashboardNativeActivity.this;
                                CoordinatorLayout layout = DashboardNativeActivity.getCoordinatorLayout(activity);
                                if (layout == null) {
                                    Intrinsics.throwUninitializedPropertyAccessException("coordinatorLayout");
                                    layout = null;
                                }
                                SyncManager syncManager = DashboardNativeActivity.getActivateCardHelper(DashboardNativeActivity.this);
                                String versionString = AppUtils.getVersionString(DashboardNativeActivity.this, false);
                                String appType = DashboardNativeActivity.this.getResources()
                                        .getString(io.id123.responderid.R.string.app_type);
                                SharedPreferenceData preferences = DashboardNativeActivity.getSharedPreferenceData(DashboardNativeActivity.this);
                                DashboardNativeActivity tokenActivity = DashboardNativeActivity.this;
                                // These tokens are looked up per region using the saved
                                // DEFAULT_REGION, unlike the other requests in this class, which
                                // read the plain USER_TOKEN and DEVICE_TOKEN values.
                                String userToken = preferences.getRegionValue(tokenActivity, "USER_TOKEN",
                                        DashboardNativeActivity.getSharedPreferenceData(tokenActivity)
                                        .getValue(DashboardNativeActivity.this, "DEFAULT_REGION"));
                                SharedPreferenceData preferences1 = DashboardNativeActivity.getSharedPreferenceData(DashboardNativeActivity.this);
                                DashboardNativeActivity deviceActivity = DashboardNativeActivity.this;
                                String deviceToken = preferences1.getRegionValue(deviceActivity, "DEVICE_TOKEN",
                                        DashboardNativeActivity.getSharedPreferenceData(deviceActivity)
                                        .getValue(DashboardNativeActivity.this, "DEFAULT_REGION"));
                                DashboardNativeActivity listener = DashboardNativeActivity.this;
                                // The loop's region variable is captured by this callback, so the
                                // click migrates the first id of that region's list.
                                List<String> regionIds = region.getDetail().getMigratedIds();
                                Intrinsics.checkNotNull(regionIds);
                                cardDashboard.migrateCards(activity, layout, syncManager, "responderid123", versionString,
                                        appType, userToken, deviceToken, listener, regionIds.get(0));
                            }

                            @Override
                            public void onNegativeButton() {
                                DashboardNativeActivity.setMigrationPopupShown(DashboardNativeActivity.this, false);
                                UserSession session = UserSession.instance.getSession();
                                Intrinsics.checkNotNull(session);
                                session.setMigrationPending(false);
                            }
                        };
                        new AppDialogs(this, "", message, positiveText, negativeText, viewCallback);
                    }
                }
            }
            // Reached only for the region that equals DEFAULT_REGION, whatever happened inside, so
            // at most one region is processed.
            break;
        }
    }

    /**
     * Adds the card info fragment, tagged with the region key, card key and fragment tag joined
     * together. A null card throws at checkNotNull.
     */
    @Override
    public void openCardInfo(Card card) {
        CardInfoFragment fragment = new CardInfoFragment();
        Intrinsics.checkNotNull(card);
        AppUtils.addFragmentWithCard(this, fragment,
                card.getRegionKey() + card.getCardKey() + CardInfoFragment.Companion.getTag(), new Bundle(), false,
                card);
    }

    /**
     * Called with the loaded cards. It runs refreshFragments over all fragments, finds the card
     * matching the saved widget card id, schedules the passcode check on the UI thread, then
     * copies that card's expiration value into the session.
     */
    @Override
    public void onCardsLoaded(SharedPreferenceData sharedPreferenceData, ArrayList<Card> arrayList) {
        this.cardsReady = true;
        FragmentManager fragmentManager = getSupportFragmentManager();
        Intrinsics.checkNotNullExpressionValue(fragmentManager, "supportFragmentManager");
        companion.refreshFragments(fragmentManager);
        Intrinsics.checkNotNull(arrayList);
        int size = arrayList.size();
        for (int i2 = 0; i2 < size; i2++) {
            Card card = arrayList.get(i2);
            Intrinsics.checkNotNull(card);
            String cardNumber = card.getCardNumber();
            Intrinsics.checkNotNull(sharedPreferenceData);
            // The comparison ignores case and stops at the first match; for ids "A1", "b2" and a
            // saved "B2", the index becomes 1.
            if (StringsKt.equals(cardNumber, sharedPreferenceData.getValue(this, "ID_CARD_WIDGETS_CARD_ID"), true)) {
                this.selectedCardIndex2 = i2;
                break;
            }
        }
        DashboardNativeActivity activity = this;
        // Posted through runOnUiThread, so when this callback already runs on the UI thread the
        // check happens at once, before the expiry update below; from another thread it is queued.
        runOnUiThread(() -> onPasscodeLockCheck(activity));
        try {
            // Any exception in this block is dropped, leaving the session's expired value as it
            // was.
            if (arrayList.size() >= this.selectedCardIndex2) {
                UserSession session = UserSession.instance.getSession();
                if (session != null) {
                    Card selectedCard = arrayList.get(this.selectedCardIndex2);
                    Intrinsics.checkNotNull(selectedCard);
                    Boolean expired = Boolean.valueOf(selectedCard.getExpirationTimeZone());
                    Intrinsics.checkNotNullExpressionValue(expired, "valueOf(cardArrayList[mC\u2026ts]!!.expirationTimeZone)");
                    session.setExpired(expired);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Reloads the dashboard data. After the same settings guard as loadDashboard, it fetches card
     * data through the notification repository, then sends an email verification request that also
     * carries DEVICE_ID, the registration requester and the database.
     */
    @Override
    public void refreshCards() {
        if (getSupportFragmentManager().findFragmentById(
                io.id123.responderid.R.id.FragmentContainer) instanceof SettingsFragment) {
            CharSequence currentRegion = sharedPreferenceData.getValue(this, "CURRENT_REGION");
            Intrinsics.checkNotNullExpressionValue(currentRegion, "sharedPreferenceData.sha\u2026RENT_REGION\n            )");
            if (currentRegion.length() != 0) {
                return;
            }
        }
        CardDashboard cardDashboard = dashboardUtils;
        CoordinatorLayout coordinatorLayout = this.coordinatorLayout;
        if (coordinatorLayout == null) {
            Intrinsics.throwUninitializedPropertyAccessException("coordinatorLayout");
            coordinatorLayout = null;
        }
        // The app literal fills both of the first two string arguments.
        cardDashboard.fetchCardData(coordinatorLayout, cardRepository, "responderid123", "responderid123",
                AppUtils.getVersionString(this, false),
                getResources().getString(io.id123.responderid.R.string.app_type),
                sharedPreferenceData.getValue(this, "USER_TOKEN"),
                sharedPreferenceData.getValue(this, "DEVICE_TOKEN"), this);

        dashboardUtils.requestEmailVerification(this, AppUtils.getVersionString(this, false),
                getResources().getString(io.id123.responderid.R.string.app_type),
                sharedPreferenceData.getValue(this, "USER_TOKEN"),
                sharedPreferenceData.getValue(this, "DEVICE_TOKEN"),
                sharedPreferenceData.getValue(this, "DEVICE_ID"), this,
                cardPagerListener, dashboardPresenter);
    }
}
