/*
 * Sets up and runs a card dashboard screen. setupDashboard loads the country list, the local
 * database and preference values, restores cached cards, may open a push-notification fragment,
 * and wires the pager, pull-to-refresh and invitation text. A page-change listener keeps the
 * selected index and id, the refresh gesture, accessibility announcements and header text in step
 * with the visible page, all read through the static accessors. The view fields must be bound
 * before setupDashboard runs, since each view access throws an uninitialized-property exception
 * when the field is still null; configureViewPager also needs cardPagerAdapter to be set first.
 */
package com.dorbedex.dorbedex;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import adapters.CardPagerAdapter;
import adapters.CircleIndicatorAdapter;
import app.auth.AuthPresenter;
import app.auth.AuthView;
import app.auth2.CardDashboard;
import app.auth2.DashboardRouter;
import app.auth2.ProgressView;
import app.auth2.SyncManager;
import app.common.AppUtils;
import app.common.IntCallback;
import app.common.OrientationManager;
import app.common.WaitDialog;
import app.country.CountryItem;
import app.credential.AddCredentialApi;
import app.db.DashboardDatabase;
import app.fragments.NotificationDetailFragment;
import app.fragments.NotificationFragment;
import app.fragments.PushNotificationFragment;
import app.fragments.SettingsFragment;
import app.nav.CardListener;
import app.notification.NotificationRepository;
import app.registration.EmailRegistrationRequester;
import app.registration.RegistrationRequester;
import com.horizontal.swiperefresh.SwipeRefreshLayout;
import com.utilities.CustomViewPager;
import io.id123.responderid.R;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import cardinfo.CardInfoRequest;
import model.Card;
import prefs.SharedPreferenceData;
import session.UserSession;
import androidx.fragment.app.DialogFragment;
import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import androidx.viewpager.widget.PagerAdapter;
import app.auth.BusProvider;
import app.auth2.SyncSuccessEvent;
import app.common.DeviceIdProvider;
import app.common.ErrorMessages;
import app.events.OrientationEvent;
import app.fragments.RegionLoginFragment;
import app.util.CollectionUtilsKt;
import adapters.CardPagerAdapter2;
import analytics.Analytics;
import adapters.EmailPopupListAdapter;
import androidx.core.app.NotificationManagerCompat;
import java.util.Timer;
import java.util.TimerTask;
import app.common.AppFlags;
import app.common.CardAnimationHelper;
import app.common.DateFormatter;
import app.common.DialogCallback;
import app.common.NavigationTarget;
import app.common.RegionResolver;
import app.common.UpdateDialog;
import widget.CardWidgetRenderer;
import analytics.SessionHelper;
import organizations.Organization;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import android.view.ViewGroup;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import java.util.Iterator;
import java.util.Map;
import app.nav.CardDetailInteractor;
import app.card.model.FormField;
import profile.ProfileService;
import migration.MigrationInfo;
import migration.MigrationRequest;
import device.DeviceChecker;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.view.Window;
import com.obmeren.view.BarCodeScannerActivity;
import app.fragments.CardCreationFragment2;
import java.util.Objects;
import java.util.Set;
import app.common.AppDialogs;
import app.common.LinkConstants;
import app.common.SwipeDetector;
import org.json.JSONArray;
import app.auth2.DeviceDetailsRequest;
import images.ImageLoader;
import android.content.res.Resources;
import app.fragments.CardInfoFragment;
import app.fragments.ContactInfoFragment;
import app.fragments.RegionSwitchFragment;
import app.fragments.VerifyEmailChangeFragment;
import regions.RegionGroup;
import app.registration.RegionRegistrationsResponseEvent;
import fragments.PhotoUploadFragment;
import region.RegionDetail;
import android.view.Menu;
import app.fragments.BaseFragment;
import app.fragments.CardInvitationFragment;
import app.fragments.MyIdentityFragment;
import app.fragments.OrganisationResultFragment;
import app.fragments.OrganisationSearchFragment;
import app.fragments.MyIdentityFragment;
import app.nav.CardDetailErrorEvent;
import app.login.JwtHelper;
import app.auth2.RefreshErrorEvent;
import app.auth2.RefreshSuccessEvent;
import app.auth2.TokenRefresher;
import cardinfo.CardInfoErrorEvent;
import cardinfo.CardInfoServerEvent;
import requests.ProfileRequest;
import com.squareup.otto.Subscribe;
import app.nav.CardIssueError;
import app.nav.CardResult;
import app.card.model.CardResponse;
import app.auth2.DashboardErrorEvent;
import app.fragments.AbstractCardFragment;
import app.fragments.CardCreateFragment;
import app.fragments.CreateCardAddSignatureFragment;
import app.fragments.CreateCardConfirmInfoFragment;
import app.fragments.CreateCardSecurityQuestionsFragment;
import app.notification.MetaErrorResult;
import app.notification.MetaResponseHolder;
import notificationdata.NotificationCount;
import profile.ProfileErrorEvent;
import app.registration.RegionMetaDataErrorEvent;
import app.registration.RegionRegistrationErrorEvent;
import app.regions.RegionEntry;
import kotlin.NotImplementedError;
import kotlin.collections.CollectionsKt;
import app.auth2.BackgroundSyncErrorEvent;
import app.auth2.BackgroundSyncSuccessEvent;
import api.PushTokenErrorEvent;
import api.PushTokenResponseEvent;
import api.RefreshSsoTokenErrorEvent;
import api.RefreshSsoTokenEvent;
import model.UserInfo;
import profile.ProfileResponseEvent;
import app.model.NotificationMetaData;
import app.notification.MetaResponseHolder;
import app.fragments.WebPageFragment;

/**
 * The activity registers itself as the click listener, the CardListener and the IntCallback handed
 * to the indicator adapter and to the dashboardUtils calls, so results from those helpers come
 * back through this instance.
 */
public final class DashboardNativeActivity extends BaseActivity2 implements View.OnClickListener, CardListener,
        IntCallback {

    /**
     * Static helper reached through the companion field; it holds no state of its own and forwards
     * flag access to static members of the activity.
     */
    public static final class FragmentRefresher {
        private FragmentRefresher() {
        }

        /**
         * The marker argument is ignored and the call simply delegates to the private constructor;
         * the companion field is built through it with null.
         */
        public FragmentRefresher(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Walks the fragment tree depth first: each fragment is handled, then its child manager is
         * walked recursively. The recursion ends at managers with no fragments, so a tree three
         * levels deep makes three nested calls per branch.
         */
        public final void refreshFragments(FragmentManager manager) {
            Intrinsics.checkNotNullParameter(manager, "manager");
            List<Fragment> fragments = manager.getFragments();
            Intrinsics.checkNotNullExpressionValue(fragments, "manager.fragments");
            for (Fragment fragment : fragments) {
                // The DialogFragment check runs before the children are visited, so a parent
                // dialog is dismissed ahead of any dialog among its descendants.
                if (fragment instanceof DialogFragment) {
                    ((DialogFragment) fragment).dismissAllowingStateLoss();
                }
                // Every fragment is descended into, whether or not it matched the type check
                // above.
                FragmentManager childManager = fragment.getChildFragmentManager();
                Intrinsics.checkNotNullExpressionValue(childManager, "fragment.childFragmentManager");
                refreshFragments(childManager);
            }
        }

        /**
         * Forwards to the static isDashboardActive, so the answer is the same whichever activity
         * instance is live.
         */
        public final boolean getSavedFlag() {
            return DashboardNativeActivity.isDashboardActive();
        }

        /**
         * Writes through the static setNativeFlag, so the value is seen by every instance and by
         * any later activity.
         */
        public final void setActive(boolean active) {
            DashboardNativeActivity.setNativeFlag(active);
        }
    }

    /**
     * The one shared helper instance: AppDialogs reaches it as Companion, this class as companion.
     */
    public static final DashboardNativeActivity.FragmentRefresher companion = new DashboardNativeActivity.FragmentRefresher(null);
    public static final DashboardNativeActivity.FragmentRefresher Companion = companion;
    private static boolean frontActivityFlag;
    private RelativeLayout emptyStateLayout;
    private RelativeLayout mLayoutAddCard;
    private RelativeLayout bottomHeaderLayout;
    private RelativeLayout cardPanelLayout;
    private RelativeLayout noCardLayout;
    private TextView headerActionView;
    private TextView userNameText;
    private WaitDialog progressDialog;
    private TextView alertUpdate;
    private DashboardDatabase dashboardPresenter;
    private TextView errorPageCardNotAvalMsg;
    private TextView errorPageTryAgainMsg;
    private MenuItem menuItem;
    private TextView errorPageSomethingMsg;
    private TextView usernameButton;
    private String mRegionName;
    private TextView cardInvitationCount;
    private FrameLayout fragmentContainer;
    /**
     * Set from onPageSelected to the pager position the user lands on.
     */
    private int selectedCardIndex;
    private ImageView mButtonNotificationBellIcon;
    /**
     * Cleared the first time page 0 is selected while it is set, which also triggers one adapter
     * refresh.
     */
    private boolean mCardsLoading;
    private ImageView helpIcon;
    private boolean mDeferredUpdate;
    private RecyclerView recyclerView;
    private boolean cardsRefreshing;
    private boolean isPinNotSet;
    private boolean cardActivated;
    private boolean activateCardPending;
    private boolean awaitingCardDetailResponse;
    private boolean aliasEmailMatched;
    private boolean isFirstLoad;
    private boolean firstLoad;
    private boolean hasCards;
    private OrientationManager.OrientationListener orientationListener;
    private boolean needsReload;
    private boolean mActivityPaused;
    private boolean deviceMatched;
    private RelativeLayout relativeEmailSelectionPopup;
    private boolean awaitingCardDetailInfo;
    private ListView emailListView;
    private TextView cancelButton;
    private boolean mGeneratedId;
    private boolean emailLoginShown;
    private boolean mRefreshPending;
    private boolean isEmailSelected;
    private boolean mPinVerified;
    private boolean mCardAdded;
    private int currentPosition;
    private Toolbar toolbar;
    private CustomViewPager viewPagerDashboardCard;
    private LinearLayout linearLayoutProfileNotification;
    private LinearLayout linearCardsSection;
    private LinearLayout linearAddCardTop;
    private LinearLayout linearNoAddedCard;
    private LinearLayout headerLayout;
    private LinearLayout linearLayoutViewPager;
    private LinearLayout layoutAddCardRootView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private boolean mIsResumed;
    private ImageView avatarImage;
    private ImageView imageUserPhoto;
    private AlertDialog.Builder dialogBuilder;
    private ImageView buttonScanner;
    private AlertDialog alertDialog;
    private ImageView buttonOpenCard;
    private CoordinatorLayout coordinatorLayout;
    private RelativeLayout topHeaderLayout;
    private CardPagerAdapter cardPagerAdapter;
    private ImageView headerImageView;
    private final HashMap<String, Object> cache = new HashMap<>();
    /**
     * Pages index straight into this list; setupDashboard replaces the whole list with the cached
     * cards when cached card fields exist.
     */
    private ArrayList<Card> cards = new ArrayList<>();
    /**
     * Copy handed to the indicator adapter; setCardAdapter refills this same list object in place
     * instead of replacing it.
     */
    private final ArrayList<Card> adapterCards = new ArrayList<>();
    private CardInfoRequest mImageLoader = new CardInfoRequest();
    private SyncManager activateCardHelper = new SyncManager();
    private NotificationRepository cardRepository = new NotificationRepository();
    private DashboardRouter apiClient = new DashboardRouter();
    private AuthPresenter authPresenter = new AuthPresenter();
    private AddCredentialApi analyticsTracker = new AddCredentialApi();
    private DeviceDetailsRequest cardCollector = new DeviceDetailsRequest();
    private SharedPreferenceData sharedPreferenceData = new SharedPreferenceData();
    private ArrayList<CountryItem> countryList = new ArrayList<>();
    private CardDashboard dashboardUtils = new CardDashboard();
    /**
     * Filled in setupDashboard from NEW_CARD_INVITATION_COUNT and later placed into the invitation
     * message for counts other than zero and one.
     */
    private String cardInvitationCountText = "";
    private final EmailRegistrationRequester cardPagerListener = new EmailRegistrationRequester();
    private final RegistrationRequester cardBinder = new RegistrationRequester();
    private String cardId = "";
    private String mDeviceId = "";
    private String regionName = "";
    private String currentRegionId = "";
    private final HashMap<String, Object> cardCache = new HashMap<>();
    private TextView mTopHeaderText;
    private boolean cardsReady;
    private boolean showingPopup;
    private boolean cardsDisplayed;
    private final HashMap<String, Object> dataMap = new HashMap<>();
    /**
     * Region key used to look up stored emails for the picker; while it is empty that lookup runs
     * with an empty key.
     */
    private String currentRegion = "";
    /**
     * When set, the next non-empty response only notifies the adapter instead of rebuilding the
     * pager; it is cleared as soon as it is used.
     */
    private boolean pendingCardRefresh;
    private boolean dataLoaded;
    /**
     * Page the pager scrolls back to, and is pinned to, before the passcode screen opens.
     */
    private int selectedCardIndex2;
    private boolean syncInProgress;
    private ImageView imageHeaderIcon;
    private RelativeLayout cardPanelOne;
    private RelativeLayout parentErrorLayout;
    private RelativeLayout mLayoutViewInvitation;
    private TextView buttonClose;
    private TextView btnCancel;
    private boolean cardsLoaded;
    private boolean initialized;
    private RelativeLayout mRelativeLayoutProfileImage;
    private final HashMap<String, Object> paramsMap = new HashMap<>();
    /**
     * True while at least one fragment sits on top of the dashboard; onFragmentsChanged recomputes
     * it on every fragment change.
     */
    private boolean isFragmentShown;
    /**
     * True only while the session reports an active region screen and RegionLoginFragment is the
     * fragment in FragmentContainer.
     */
    private boolean isRegionFragmentShown;
    private boolean autoRefresh;
    private boolean returnedToDashboard;
    /**
     * Set ahead of a return to the bare dashboard; markReturnedToDashboard clears it 100 ms later
     * and sets returnedToDashboard in its place.
     */
    private boolean returningToDashboard;
    private boolean scannerEnabled;
    /**
     * loadDashboard sets both to true right before its analytics event, and no method in this
     * class resets them.
     */
    private boolean isCardListLoaded;
    private boolean passcodeSkipped;
    private boolean drawerActive;
    /**
     * Guards the view-migrated-card dialog so repeated region events don't stack copies. It is set
     * when the dialog opens and reset by either of its buttons.
     */
    private boolean migrationPopupShown;
    /**
     * While false, every loadDashboard call also asks CardDashboard to create a card before
     * fetching card data.
     */
    private boolean extrasMap;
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
    private LinearLayout linearRegionSetting;
    /**
     * Together with activateCardPending, decides whether onProfileUpdateErrorEvent reports an
     * error; the handler clears both flags once it reports.
     */
    private boolean profileUpdatePending;
    /**
     * When true, showProgress and hideProgress act even if the default region already holds cards;
     * it is set only through setLoading.
     */
    private boolean showProgressAlways;
    private boolean refreshRequested;
    /**
     * Cleared by the first profile response that is not ignored, so only one response per request
     * reaches the linking and activation steps.
     */
    private boolean awaitingProfileUpdate;
    /**
     * While true, a profile response does not save the deep-link token as a linked e-mail,
     * although the rest of the flow still runs.
     */
    private boolean awaitingEmailLink;
    /**
     * Set just before startCardFlow runs, so the activation's progress callbacks bypass the
     * card-count rule, and cleared by the next hideProgress.
     */
    private boolean activatingCard;
    private AlertDialog drawerToggle;
    private TokenRefresher tokenRefresher = new TokenRefresher();
    /**
     * Key passed to putEncrypted when the sync handler re-stores the user and device tokens.
     */
    private String credentialKey = "";
    private ContentObserver rotationObserver;

    /**
     * Returns the field as it stands, which may be null before the views are bound; callers must
     * check it.
     */
    public static final RelativeLayout getRelativeEmailSelectionPopup(DashboardNativeActivity activity) {
        return activity.relativeEmailSelectionPopup;
    }

    /**
     * Pages sit edge to edge with zero margin, while the side padding is converted from dp to
     * pixels. With sidePadding 24, the same pixel count goes on the left and right, and none on
     * top or bottom.
     */
    private void configureViewPager(int sidePadding) {
        CustomViewPager pager = this.viewPagerDashboardCard;
        if (pager == null) {
            Intrinsics.throwUninitializedPropertyAccessException("viewPagerDashboardCard");
        }
        // Clipping to padding stops neighbouring pages from drawing in the padded side areas.
        pager.setClipToPadding(true);
        pager.setPageMargin(AppUtils.dpToPx(this, 0));
        int padding = AppUtils.dpToPx(this, sidePadding);
        pager.setPadding(padding, 0, padding, 0);
        CardPagerAdapter cardPagerAdapter = this.cardPagerAdapter;
        Intrinsics.checkNotNull(cardPagerAdapter);
        // Keeping count minus one pages offscreen holds every page in memory; with four pages the
        // limit is three, so no page is rebuilt while swiping. checkNotNull throws if the adapter
        // was never created.
        pager.setOffscreenPageLimit(cardPagerAdapter.getCount() - 1);
    }

    public static final SharedPreferenceData getSharedPreferenceData(DashboardNativeActivity activity) {
        return activity.sharedPreferenceData;
    }

    /**
     * A new indicator adapter is built on every call, starting at selectedIndex and sharing
     * adapterCards, so the dots always match the list passed in.
     */
    private void setCardAdapter(int selectedIndex, ArrayList<Card> cardList) {
        // Clearing before adding replaces the previous contents, so repeated calls never stack
        // duplicate cards.
        this.adapterCards.clear();
        this.adapterCards.addAll(cardList);
        CircleIndicatorAdapter indicatorAdapter = new CircleIndicatorAdapter(this, this.adapterCards, selectedIndex, this);
        RecyclerView view = this.recyclerView;
        if (view == null) {
            Intrinsics.throwUninitializedPropertyAccessException("recyclerView");
        }
        view.setAdapter(indicatorAdapter);
    }

    /**
     * Gives the anonymous page listener access to the private refresh layout; the result is null
     * until the view is bound.
     */
    public static final SwipeRefreshLayout getSwipeRefreshLayout(DashboardNativeActivity activity) {
        return activity.swipeRefreshLayout;
    }

    /**
     * Runs setup in a fixed order: data sources first, session bookkeeping and push handling next,
     * then listeners and cached cards, then the server sync when the SUCCESS_DASHBOARD preference
     * is present, and finally the invitation text, which is only shown when the pager has no
     * pages.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void setupDashboard(AuthView authView, ProgressView progressView) {
        // The parsed country list replaces the default empty list; checkNotNullExpressionValue
        // throws if the loader returns null.
        ArrayList<CountryItem> loadedCountries = new RegionResolver().loadCountries(this);
        Intrinsics.checkNotNullExpressionValue(loadedCountries, "RegionResolver().loadCountries(this)");
        this.countryList = loadedCountries;
        this.dashboardPresenter = new DashboardDatabase(this);
        this.cardCollector = new DeviceDetailsRequest();
        // Concatenating with an empty string turns whatever getValue returns into text, so a
        // numeric count of 3 becomes "3".
        this.cardInvitationCountText = "" + this.sharedPreferenceData.getValue(this, "NEW_CARD_INVITATION_COUNT");

        UserSession.Companion sessionCompanion = UserSession.Companion;
        UserSession session = sessionCompanion.getInstance();
        Intrinsics.checkNotNull(session);
        // getInstance must be non-null here or checkNotNull throws. For a session that is not
        // logged in, the flag is set and the launch counter goes up once per setup.
        if (!session.isLoggedIn()) {
            UserSession currentSession = sessionCompanion.getInstance();
            if (currentSession != null) {
                currentSession.setSessionFlag(true);
            }
            AppUtils.incrementLaunchCounter(this.sharedPreferenceData, this);
        }

        // The extras are fetched again at each step rather than held in one variable; each fetch
        // is checked for null before use.
        if (this.getIntent().getExtras() != null) {
            Bundle extras = this.getIntent().getExtras();
            Intrinsics.checkNotNull(extras);
            if (extras.containsKey("PUSH_NOTIFICATION_PAYLOAD")) {
                Bundle payloadExtras = this.getIntent().getExtras();
                Intrinsics.checkNotNull(payloadExtras);
                // A push payload opens the push-notification fragment straight away, before any
                // card setup, and passes the full extras bundle along.
                if (payloadExtras.getParcelable("PUSH_NOTIFICATION_PAYLOAD") != null) {
                    AppUtils.replaceFragmentDeepLink(new PushNotificationFragment(), this,
                            PushNotificationFragment.frameLoader.getTag(), this.getIntent().getExtras(), true);
                    // Marking the activity paused and turning off reload leaves these flags set
                    // for later lifecycle code while the push fragment is showing.
                    this.mActivityPaused = true;
                    this.needsReload = false;
                    Bundle consumedExtras = this.getIntent().getExtras();
                    Intrinsics.checkNotNull(consumedExtras);
                    // The bundle is cleared once its payload has been handed to the fragment.
                    consumedExtras.clear();
                }
            }
        }

        CustomViewPager dashboardPager = this.viewPagerDashboardCard;
        if (dashboardPager == null) {
            Intrinsics.throwUninitializedPropertyAccessException("viewPagerDashboardCard");
        }
        // All listener callbacks read the activity's private state through the static accessors,
        // and each view access throws if that view was never bound.
        dashboardPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // A drag that starts on page 0 turns pull-to-refresh off, so the refresh gesture
                // cannot start while the pages are being dragged.
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    CustomViewPager pager = DashboardNativeActivity.getViewPager(DashboardNativeActivity.this);
                    if (pager == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("viewPagerDashboardCard");
                    }
                    if (pager.getCurrentItem() == 0) {
                        SwipeRefreshLayout refreshLayout = DashboardNativeActivity.getSwipeRefreshLayout(DashboardNativeActivity.this);
                        if (refreshLayout == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("swipeRefreshLayout");
                        }
                        refreshLayout.setEnabled(false);
                    }
                }

                // Refresh comes back on only when scrolling settles on page 0; settling on any
                // other page leaves it as onPageSelected set it.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    CustomViewPager pager = DashboardNativeActivity.getViewPager(DashboardNativeActivity.this);
                    if (pager == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("viewPagerDashboardCard");
                    }
                    if (pager.getCurrentItem() == 0) {
                        SwipeRefreshLayout refreshLayout = DashboardNativeActivity.getSwipeRefreshLayout(DashboardNativeActivity.this);
                        if (refreshLayout == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("swipeRefreshLayout");
                        }
                        refreshLayout.setEnabled(true);
                    }
                }
            }

            @Override
            public void onPageSelected(int position) {
                // Each selection updates the adapter, the refresh gesture, the selected index and
                // id, the announcement and header, and the email list, in that order.
                DashboardNativeActivity activity = DashboardNativeActivity.this;
                CardPagerAdapter selectedAdapter = DashboardNativeActivity.getCardPagerAdapter(activity);
                if (selectedAdapter != null) {
                    selectedAdapter.selectCard(position, DashboardNativeActivity.getCards(activity));
                }
                SwipeRefreshLayout refreshLayout = DashboardNativeActivity.getSwipeRefreshLayout(activity);
                if (refreshLayout == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("swipeRefreshLayout");
                }
                // Pull-to-refresh is usable only on the first page, so position 0 enables it and
                // any other position disables it.
                refreshLayout.setEnabled(position == 0);
                // The adapter is refreshed once and the loading flag cleared, so later returns to
                // page 0 do not refresh again until the flag is set once more.
                if (position == 0 && DashboardNativeActivity.isLoadingCards(activity)) {
                    DashboardNativeActivity.setCardsLoading(activity, false);
                    CardPagerAdapter reloadAdapter = DashboardNativeActivity.getCardPagerAdapter(activity);
                    if (reloadAdapter != null) {
                        reloadAdapter.notifyDataSetChanged();
                    }
                }

                DashboardNativeActivity.setSelectedCardIndex(activity, position);
                // The selected id is taken only when at least one card exists; the position is
                // used directly as the list index.
                if (DashboardNativeActivity.getCards(activity).size() > 0) {
                    DashboardNativeActivity.setCardId(activity,
                            ((Card) DashboardNativeActivity.getCards(activity).get(position)).getId());
                }

                // The card branch covers every position before the last list entry. With three
                // cards, positions 0 and 1 announce a card, while position 2 takes the actions
                // branch, as does any position when the list is empty.
                if (DashboardNativeActivity.getCards(activity).size() > 0
                        && position < DashboardNativeActivity.getCards(activity).size() - 1) {
                    CustomViewPager pager = DashboardNativeActivity.getViewPager(activity);
                    if (pager == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("viewPagerDashboardCard");
                    }
                    Card selectedCard = (Card) DashboardNativeActivity.getCards(activity).get(position);
                    CardPagerAdapter countAdapter = DashboardNativeActivity.getCardPagerAdapter(activity);
                    Intrinsics.checkNotNull(countAdapter);
                    // The announcement uses a 1-based position and the adapter's page count.
                    // Position 0 with four pages passes 1 and 4 alongside the app name and the
                    // card's name and description.
                    pager.announceForAccessibility(activity.getString(R.string.cards_position,
                            activity.getString(R.string.app_name),
                            selectedCard.getName(),
                            selectedCard.getDescription(),
                            position + 1,
                            countAdapter.getCount()));

                    TextView headerText = DashboardNativeActivity.getTitleTextView(activity);
                    if (headerText == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("mTopHeaderText");
                    }
                    headerText.setText(activity.getString(R.string.id_card));
                    Toolbar toolbarView = DashboardNativeActivity.getToolbar(activity);
                    if (toolbarView == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("toolbar");
                    }
                    // Both content descriptions are copied from the header text as it reads at
                    // this point, before the checks below change the visible text.
                    toolbarView.setContentDescription(headerText.getText().toString());
                    headerText.setContentDescription(headerText.getText().toString());

                    // Both sides are fixed literals, so this comparison never matches and the
                    // condition always holds: the visible header always becomes app_name.
                    if (!StringsKt.equals("responderid123", "id123", true)) {
                        headerText.setText(activity.getString(R.string.app_name));
                    }

                    // None of these fixed-literal comparisons match, so app_name remains the final
                    // header text.
                    if (StringsKt.equals("responderid123", "alumniid123", true)) {
                        headerText.setText(activity.getString(R.string.alumni_id));
                    } else if (StringsKt.equals("responderid123", "professionalid123", true)) {
                        headerText.setText(activity.getString(R.string.professional_id));
                    } else if (StringsKt.equals("responderid123", "residentid123", true)) {
                        headerText.setText(activity.getString(R.string.resident_id));
                    } else if (StringsKt.equals("responderid123", "unionid123", true)) {
                        headerText.setText(activity.getString(R.string.union_id));
                    }
                } else {
                    // The final list position, or an empty list, is announced as the dashboard,
                    // and the header, toolbar and their descriptions all read the actions string.
                    CustomViewPager pager = DashboardNativeActivity.getViewPager(activity);
                    if (pager == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("viewPagerDashboardCard");
                    }
                    pager.announceForAccessibility(activity.getString(R.string.cards_dashboard,
                            activity.getString(R.string.app_name),
                            activity.getString(R.string.dashboard_desc)));
                    TextView headerText = DashboardNativeActivity.getTitleTextView(activity);
                    if (headerText == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("mTopHeaderText");
                    }
                    headerText.setText(activity.getString(R.string.actions));
                    Toolbar toolbarView = DashboardNativeActivity.getToolbar(activity);
                    if (toolbarView == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("toolbar");
                    }
                    toolbarView.setContentDescription(activity.getString(R.string.actions));
                    headerText.setContentDescription(activity.getString(R.string.actions));
                }

                // Runs for every selection, in both branches, with the same position and card
                // list.
                DashboardNativeActivity.updateEmailList(activity, position, DashboardNativeActivity.getCards(activity));
            }
        });

        TextView userNameView = this.userNameText;
        if (userNameView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tUserName");
        }
        ImageView userPhotoView = this.imageUserPhoto;
        if (userPhotoView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("imageUserPhoto");
        }
        this.dashboardUtils.bindUserHeader(this, userNameView, userPhotoView, this.sharedPreferenceData, this.dashboardPresenter);

        DashboardDatabase database = this.dashboardPresenter;
        Intrinsics.checkNotNull(database);
        // An empty device table marks this as a first load.
        if (database.countDevices() == 0) {
            this.firstLoad = true;
        }

        database = this.dashboardPresenter;
        Intrinsics.checkNotNull(database);
        // getCardFieldsJson is called again for the length test, so both calls read the
        // DEFAULT_REGION value; cached cards load only when the result is non-null and non-empty.
        if (database.getCardFieldsJson(this.sharedPreferenceData.getString(this, "DEFAULT_REGION")) != null) {
            database = this.dashboardPresenter;
            Intrinsics.checkNotNull(database);
            if (database.getCardFieldsJson(this.sharedPreferenceData.getString(this, "DEFAULT_REGION")).length() > 0) {
                ArrayList<Card> cachedCards = this.dashboardUtils.loadCachedCards(this, this.dashboardPresenter, this.cards);
                Intrinsics.checkNotNullExpressionValue(cachedCards, "dashboardUtils.getCardFi\u2026rayList\n                )");
                // cards is replaced before loadUserPhoto and setupCardPager run.
                this.cards = cachedCards;
                loadUserPhoto(this);
                this.setupCardPager();
            }
        }

        // The server sync and the SSO token check below run only when this preference string is
        // non-empty.
        CharSequence successDashboard = this.sharedPreferenceData.getString(this, "SUCCESS_DASHBOARD");
        Intrinsics.checkNotNullExpressionValue(successDashboard, "sharedPreferenceData.sha\u2026S_DASHBOARD\n            )");
        if (successDashboard.length() > 0) {
            Fragment currentFragment = this.getSupportFragmentManager().findFragmentById(R.id.FragmentContainer);
            // Leaving this labelled block skips the three server calls but still reaches the SSO
            // token check after it.
            syncDashboard:
            {
                // The calls are skipped only when the current fragment passes any of the three
                // instanceof checks and CURRENT_REGION is non-empty; in every other case, including
                // a null fragment, they run.
                if (currentFragment instanceof SettingsFragment || currentFragment instanceof NotificationDetailFragment
                        || currentFragment instanceof NotificationFragment) {
                    CharSequence currentRegion = this.sharedPreferenceData.getString(this, "CURRENT_REGION");
                    Intrinsics.checkNotNullExpressionValue(currentRegion, "sharedPreferenceData.sha\u2026_REGION\n                )");
                    if (currentRegion.length() != 0) {
                        break syncDashboard;
                    }
                }

                // The user and device tokens are read per region, keyed by the stored
                // DEFAULT_REGION, for both createCard and fetchCardData.
                CoordinatorLayout layout = this.coordinatorLayout;
                if (layout == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("coordinatorLayout");
                }
                SharedPreferenceData preferences = this.sharedPreferenceData;
                this.dashboardUtils.createCard(this, layout, this.activateCardHelper, "responderid123",
                        AppUtils.getVersionString(this, false),
                        this.getResources().getString(R.string.app_type),
                        preferences.getRegionalString(this, "USER_TOKEN", preferences.getString(this, "DEFAULT_REGION")),
                        preferences.getRegionalString(this, "DEVICE_TOKEN", preferences.getString(this, "DEFAULT_REGION")),
                        this);

                CoordinatorLayout fetchLayout = this.coordinatorLayout;
                if (fetchLayout == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("coordinatorLayout");
                }
                this.dashboardUtils.fetchCardData(fetchLayout, this.cardRepository, "responderid123", "responderid123",
                        AppUtils.getVersionString(this, false),
                        this.getResources().getString(R.string.app_type),
                        preferences.getRegionalString(this, "USER_TOKEN", preferences.getString(this, "DEFAULT_REGION")),
                        preferences.getRegionalString(this, "DEVICE_TOKEN", preferences.getString(this, "DEFAULT_REGION")),
                        this);

                // Unlike the two calls above, registration reads the plain USER_TOKEN,
                // DEVICE_TOKEN and DEVICE_ID values, not their regional variants.
                this.dashboardUtils.requestEmailVerification(this, AppUtils.getVersionString(this, false),
                        this.getResources().getString(R.string.app_type),
                        preferences.getString(this, "USER_TOKEN"),
                        preferences.getString(this, "DEVICE_TOKEN"),
                        preferences.getString(this, "DEVICE_ID"),
                        this, this.cardPagerListener, this.dashboardPresenter);
            }

            // dashboardPresenter was assigned earlier in this method, so collection is non-null
            // here; if it were null, checkNotNull would throw.
            DashboardDatabase tokenDatabase = this.dashboardPresenter;
            Collection collection;
            if (tokenDatabase == null) {
                collection = null;
            } else {
                collection = tokenDatabase.getSsoTokens();
            }
            Intrinsics.checkNotNull(collection);
            if (!collection.isEmpty()) {
                DashboardNativeActivity activity = this;
                // Handler with no argument binds to the calling thread's Looper, so
                // launchDashboardAction runs on that thread 2000 ms later, and only when at least
                // one SSO token is stored.
                new Handler().postDelayed(() -> showMessageBar(activity), 2000L);
            }
        }

        SwipeRefreshLayout refreshLayout = this.swipeRefreshLayout;
        if (refreshLayout == null) {
            Intrinsics.throwUninitializedPropertyAccessException("swipeRefreshLayout");
        }
        DashboardNativeActivity activity = this;
        // The listener captures authView, so every pull-to-refresh passes the same view given to
        // setupDashboard.
        refreshLayout.setOnRefreshListener(() -> refreshDashboard(activity, authView));

        // A pager that already has pages ends setup here; the invitation message is only filled in
        // when there is no adapter or it is empty.
        CardPagerAdapter pagerAdapter = this.cardPagerAdapter;
        if (pagerAdapter != null) {
            Intrinsics.checkNotNull(pagerAdapter);
            if (pagerAdapter.getCount() != 0) {
                return;
            }
        }

        // The count is read fresh and compared as text, ignoring case, so the value 0 selects the
        // none message and 1 selects the singular message.
        String invitationCount = "" + this.sharedPreferenceData.getValue(this, "NEW_CARD_INVITATION_COUNT");
        TextView countView;
        String countText;
        if (StringsKt.equals(invitationCount, "0", true)) {
            countView = this.cardInvitationCount;
            if (countView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mCardInvitationCount");
            }
            countText = this.getResources().getString(R.string.you_have_no_pending_card_invitations);
        } else if (!StringsKt.equals(invitationCount, "1", true)) {
            // For other counts this view is first given the text built from the cached
            // cardInvitationCountText; the setText at the end then replaces it with the fresh
            // count. A count of 3 leaves you_have, then 3, then card_invitations_count and a
            // period.
            TextView previousCountView = this.cardInvitationCount;
            if (previousCountView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mCardInvitationCount");
            }
            previousCountView.setText(this.getResources().getString(R.string.you_have) + " " + this.cardInvitationCountText + " "
                    + this.getResources().getString(R.string.card_invitations_count) + ".");
            countView = this.cardInvitationCount;
            if (countView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mCardInvitationCount");
            }
            countText = this.getResources().getString(R.string.you_have) + " " + invitationCount + " "
                    + this.getResources().getString(R.string.card_invitations_count) + ".";
        } else {
            countView = this.cardInvitationCount;
            if (countView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mCardInvitationCount");
            }
            countText = this.getResources().getString(R.string.you_have_pending_card_invitation);
        }
        // Exactly one of the three messages is set on every path that reaches this line.
        countView.setText(countText);
    }

    /**
     * Returns the toolbar field unchecked, so it is null until the view is bound, and callers must
     * test it first.
     */
    public static final Toolbar getToolbar(DashboardNativeActivity activity) {
        return activity.toolbar;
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

            // Second request: card data is fetched through the NotificationRepository and handed back with
            // this activity as the callback.
            NotificationRepository repository = this$0.cardRepository;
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

        RelativeLayout mLayoutAddCard = this.mLayoutAddCard;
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

        ImageView mButtonNotificationBellIcon = this.mButtonNotificationBellIcon;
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
        orientationListener = orientation -> postOrientationEvent(activity, orientation);
        // ACCELEROMETER_ROTATION is 1 when auto-rotate is on; a missing setting reads as the
        // default 0 and counts as off.
        if (Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1) {
            if (orientationListener != null) {
                OrientationManager.getInstance().addListener(orientationListener);
            }
        } else if (orientationListener != null) {
            OrientationManager.getInstance().removeListener(orientationListener);
        }
        // The observer is registered with notifyForDescendants set to true and a Handler on the
        // calling thread, so onChange runs on that thread's looper.
        ContentResolver resolver = getContentResolver();
        Uri uriFor = Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION);
        Handler handler = new Handler();
        // Follows the system auto-rotate setting while the activity is alive
        rotationObserver = new ContentObserver(handler) {
            // Asks the pager adapter to rebind its pages; skipped while getCardAdapter still
            // returns null.
            private void refreshAdapter(DashboardNativeActivity dashboardActivity) {
                PagerAdapter pagerAdapter = DashboardNativeActivity.getCardPagerAdapter(dashboardActivity);
                if (pagerAdapter != null) {
                    pagerAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onChange(boolean selfChange) {
                // Reads the setting fresh on each change rather than trusting selfChange, so the
                // listener always follows the current value.
                if (Settings.System.getInt(DashboardNativeActivity.this.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1) {
                    if (DashboardNativeActivity.getOrientationListener(DashboardNativeActivity.this) != null) {
                        // screenRotation is reset to 0 before the listener is attached or
                        // detached, so the pager starts from the default rotation either way.
                        CardPagerAdapter2.screenRotation = 0;
                        OrientationManager.getInstance().addListener(DashboardNativeActivity.getOrientationListener(DashboardNativeActivity.this));
                    }
                } else {
                    if (DashboardNativeActivity.getOrientationListener(DashboardNativeActivity.this) != null) {
                        CardPagerAdapter2.screenRotation = 0;
                        OrientationManager.getInstance().removeListener(DashboardNativeActivity.getOrientationListener(DashboardNativeActivity.this));
                    }
                    // When auto-rotate is turned off the pages are redrawn 1000 ms later, giving
                    // the display time to settle in its fixed orientation first.
                    Handler delayHandler = new Handler();
                    DashboardNativeActivity dashboardActivity = DashboardNativeActivity.this;
                    delayHandler.postDelayed(() -> refreshAdapter(dashboardActivity), 1000L);
                }
            }
        };
        resolver.registerContentObserver(uriFor, true, rotationObserver);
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
            BusProvider.getBus().post(new OrientationEvent(orientation));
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
            RelativeLayout mLayoutAddCard = this.mLayoutAddCard;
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
        RelativeLayout mLayoutAddCard2 = this.mLayoutAddCard;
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
                    DashboardNativeActivity.callApplyDashboardData(DashboardNativeActivity.this, dashboardResponseEvent, region);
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
                    bundle.putString("REGION", DashboardNativeActivity.getCurrentRegion(DashboardNativeActivity.this));
                    bundle.putString("EMAIL_ID", email);
                    bundle.putBoolean("IS_LOGIN_DIALOG_IS_OFF", true);
                    // The last two arguments are passed as false and null; the new fragment gets
                    // an EmailLoginCallback bound to this activity.
                    AppUtils.replaceFragmentCard(DashboardNativeActivity.this, new RegionLoginFragment(new EmailLoginCallback(DashboardNativeActivity.this)), RegionLoginFragment.screenTag, bundle, false, null);
                    RelativeLayout mRelativeEmailSelectionPopup = DashboardNativeActivity.getRelativeEmailSelectionPopup(DashboardNativeActivity.this);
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
            // A tap on the popup's background goes to hideEmailSelectionPopup.
            mRelativeEmailSelectionPopup2.setOnClickListener(view -> hideEmailSelectionPopup(activity, view));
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

    /**
     * Static setter that lets code outside an instance method, such as inner listeners, write
     * cardId.
     */
    public static final void setCardId(DashboardNativeActivity activity, String cardId) {
        activity.cardId = cardId;
    }

    /**
     * Hides the email selection popup and clears the session flag so the popup may be shown again
     * later.
     */
    private static final void closeEmailSelectionPopup(DashboardNativeActivity activity, View view) {
        UserSession session = UserSession.Companion.getInstance();
        session.setEmailPopupShown(false);
        activity.relativeEmailSelectionPopup.setVisibility(View.GONE);
    }

    /**
     * Static setter for selectedCardIndex, which decides the card whose id becomes cardId.
     */
    public static final void setSelectedCardIndex(DashboardNativeActivity activity, int selectedCardIndex) {
        activity.selectedCardIndex = selectedCardIndex;
    }

    // Asks about notifications once the number of stored cards has changed and the popup was not answered yet.
    private final void showNotificationPopup() {
        // The current count is compared, ignoring case, with the stored CARD_ARRAY_LIST_SIZE. With
        // 3 cards and nothing stored the counts differ and the test passes; with "3" stored it
        // fails. The popup is also skipped while the activity is finishing or once
        // NOTIFICATION_POPUP is true.
        if (this.cards.size() > 0 && !StringsKt.equals(String.valueOf(this.cards.size()), this.sharedPreferenceData.getString(this, "CARD_ARRAY_LIST_SIZE"), true)
                && !isFinishing() && !this.sharedPreferenceData.getBoolean(this, "NOTIFICATION_POPUP")) {
            dismissPopups();
            // Only onPositive and onNegative act; onInput and onItemSelected are left empty for
            // this dialog.
            new AppDialogs(this, getResources().getString(io.id123.responderid.R.string.open_email_client), new DialogCallback() {
                @Override
                public void onTextEntered(CharSequence input) {
                }

                @Override
                public void onOptionSelected(int position, String selectData, String selectDataUrl, Organization organization) {
                }

                @Override
                public void onPositiveButton() {
                    // Accepting stores NOTIFICATION_POPUP true, which blocks this popup for good.
                    // It also marks the device token as sent, saves the current count as the new
                    // baseline and sets the global notifications flag before the dashboard is
                    // refreshed.
                    DashboardNativeActivity.getSharedPreferenceData(DashboardNativeActivity.this)
                            .putBoolean(DashboardNativeActivity.this, "NOTIFICATION_POPUP", true);
                    DashboardNativeActivity.getSharedPreferenceData(DashboardNativeActivity.this)
                            .putBoolean(DashboardNativeActivity.this, "IS_PUSH_NOTIFICATION_DEVICE_TOKEN_SENT", true);
                    SharedPreferenceData preferences = DashboardNativeActivity.getSharedPreferenceData(DashboardNativeActivity.this);
                    DashboardNativeActivity activity = DashboardNativeActivity.this;
                    preferences.putString(activity, "CARD_ARRAY_LIST_SIZE", String.valueOf(DashboardNativeActivity.getCards(activity).size()));
                    AppFlags.notificationsEnabled = Boolean.TRUE;
                    DashboardNativeActivity.refreshDashboard(DashboardNativeActivity.this, DashboardNativeActivity.this);
                    // If the system still reports notifications as off for the app, the
                    // notification settings screen is opened.
                    if (!NotificationManagerCompat.from(DashboardNativeActivity.this).areNotificationsEnabled()) {
                        AppUtils.openNotificationSettings(DashboardNativeActivity.this);
                    }
                }

                @Override
                public void onNegativeButton() {
                    // Declining keeps NOTIFICATION_POPUP false, so the popup can come back. The
                    // count baseline is still saved, so it returns only after the number of cards
                    // changes again.
                    DashboardNativeActivity.getSharedPreferenceData(DashboardNativeActivity.this)
                            .putBoolean(DashboardNativeActivity.this, "NOTIFICATION_POPUP", false);
                    SharedPreferenceData preferences = DashboardNativeActivity.getSharedPreferenceData(DashboardNativeActivity.this);
                    DashboardNativeActivity activity = DashboardNativeActivity.this;
                    preferences.putString(activity, "CARD_ARRAY_LIST_SIZE", String.valueOf(DashboardNativeActivity.getCards(activity).size()));
                    DashboardNativeActivity.getSharedPreferenceData(DashboardNativeActivity.this)
                            .putBoolean(DashboardNativeActivity.this, "IS_PUSH_NOTIFICATION_DEVICE_TOKEN_SENT", false);
                    AppFlags.notificationsEnabled = Boolean.FALSE;
                    // After a decline, if the system reports notifications as enabled, the
                    // settings screen is opened so they can be switched off there.
                    if (NotificationManagerCompat.from(DashboardNativeActivity.this).areNotificationsEnabled()) {
                        AppUtils.openNotificationSettings(DashboardNativeActivity.this);
                    }
                }
            });
        }
    }

    public static final void setSyncInProgress(DashboardNativeActivity activity, boolean syncInProgress) {
        activity.syncInProgress = syncInProgress;
    }

    private final void applyDashboardResponse(SyncSuccessEvent dashboardResponseEvent, AuthView activity, ProgressView dialog) throws Exception {
        // The status is compared ignoring case, so "SUCCESS" also passes. Any other status returns
        // before the header, pager, rating and update steps run.
        if (!StringsKt.equals(dashboardResponseEvent.getResponse().getStatus(), "success", true)) {
            return;
        }
        if (this.deviceMatched) {
            // For a matched device the header is bound to the name text and photo, and the
            // response's thumbnail photo is stored under USER_PROFILE_THUMB_PHOTO.
            this.dashboardUtils.bindUserHeader(this, this.userNameText, this.imageUserPhoto, this.sharedPreferenceData, this.dashboardPresenter);
            this.sharedPreferenceData.putString(this, "USER_PROFILE_THUMB_PHOTO", dashboardResponseEvent.getResponse().getUser().getThumbPhoto());

            // With an empty server card list, the pager list is emptied and hidden, the empty view
            // is shown, the widgets service is started and cardId is cleared. Exceptions while
            // clearing are swallowed so the visibility changes still apply.
            if (dashboardResponseEvent.getResponse().getCards().size() == 0) {
                try {
                    this.cards.clear();
                    if (this.cardPagerAdapter != null) {
                        this.cardPagerAdapter.notifyDataSetChanged();
                    }
                    this.viewPagerDashboardCard.invalidate();
                } catch (Exception e) {
                }
                this.linearLayoutViewPager.setVisibility(View.GONE);
                this.linearNoAddedCard.setVisibility(View.VISIBLE);
                this.buttonOpenCard.setVisibility(View.GONE);
                AppUtils.startWidgetsService(this);
                this.cardId = null;
                // The registration step runs only when no fragment is attached and no reload is
                // pending; a registered user or a first load sets skipRegistration to false.
                if (getSupportFragmentManager().getFragments().size() == 0 && !this.needsReload) {
                    UserSession session = UserSession.Companion.getInstance();
                    if (session.isRegistered() || this.isFirstLoad) {
                        UserSession currentSession = UserSession.Companion.getInstance();
                        if (currentSession != null) {
                            currentSession.setSkipRegistration(false);
                        }
                    } else {
                        if (getIntent().getExtras() != null) {
                            Bundle extras = getIntent().getExtras();
                            extras.containsKey("IS_NOT_REGISTERED");
                        }
                    }
                }
                // A pending reload is used up by one empty-card response.
                if (this.needsReload) {
                    this.needsReload = false;
                }
            } else {
                this.buttonOpenCard.setVisibility(View.VISIBLE);
                this.linearLayoutViewPager.setVisibility(View.VISIBLE);
                this.linearNoAddedCard.setVisibility(View.GONE);
                try {
                    // An IndexOutOfBoundsException from the animation update is logged, and the
                    // refresh goes on.
                    new CardAnimationHelper().updateAnimationCards(this, this.sharedPreferenceData, this.dashboardPresenter);
                } catch (IndexOutOfBoundsException e2) {
                    e2.printStackTrace();
                }
                // The list behind the pager is replaced by the cards loaded from the database
                // cache, which applyDashboardData writes, and then the adapter is notified.
                ArrayList<Card> loadCachedCards = this.dashboardUtils.loadCachedCards(this, this.dashboardPresenter, this.cards);
                this.cards = loadCachedCards;
                if (this.cardPagerAdapter != null) {
                    this.cardPagerAdapter.notifyDataSetChanged();
                }
                // A pending refresh replaces the full pager setup when it completes.
                boolean pagerRefreshed = false;
                // Only the adapter refresh is tried here. If it throws, pagerRefreshed stays false
                // and setupCardPager rebuilds the pager instead.
                if (this.pendingCardRefresh) {
                    this.pendingCardRefresh = false;
                    try {
                        if (this.cardPagerAdapter != null) {
                            this.cardPagerAdapter.notifyDataSetChanged();
                        }
                        this.viewPagerDashboardCard.invalidate();
                        // The notification popup is offered only when no device notification token
                        // is stored, no fragment is attached and this is not the first load.
                        if (AppUtils.isEmptyOrNull(this.sharedPreferenceData.getString(this, "DEVICE_NOTIFICATION_TOKEN")) && getSupportFragmentManager().getFragments().size() == 0 && !this.isFirstLoad) {
                            showNotificationPopup();
                        }
                        pagerRefreshed = true;
                    } catch (Exception e3) {
                        e3.printStackTrace();
                    }
                }
                if (!pagerRefreshed) {
                    setupCardPager();
                }
                // On the first load the current count becomes the baseline, so
                // showNotificationPopup stays quiet until cards are added or removed.
                if (this.isFirstLoad) {
                    this.sharedPreferenceData.putString(this, "CARD_ARRAY_LIST_SIZE", String.valueOf(this.cards.size()));
                }
                if (this.cards.size() > 0) {
                    // Example: with cards whose ids are A, B and C and selectedCardIndex 1, cardId
                    // becomes B.
                    this.cardId = this.cards.get(this.selectedCardIndex).getId();
                }
                JsonArray cardsJson = new GsonBuilder().create().toJsonTree(this.cards).getAsJsonArray();
                // On firstLoad the widgets are rendered from the raw server list at position 0,
                // and the flag is cleared. Later, if the stored widget card id still appears in
                // the text of cardsJson, the deduplicated list goes to renderCardList; otherwise
                // the widget is rendered again from position 0.
                if (this.firstLoad) {
                    this.firstLoad = false;
                    new CardWidgetRenderer().render(this, 0, dashboardResponseEvent.getResponse().getCards(), this.sharedPreferenceData);
                } else if (StringsKt.contains(cardsJson.toString(), this.sharedPreferenceData.getString(this, "ID_CARD_WIDGETS_CARD_ID"), false)) {
                    new CardWidgetRenderer().renderCardList(this, this.dashboardUtils.removeDuplicateCards(dashboardResponseEvent.getResponse().getCards()), this.sharedPreferenceData);
                } else {
                    new CardWidgetRenderer().render(this, 0, this.dashboardUtils.removeDuplicateCards(dashboardResponseEvent.getResponse().getCards()), this.sharedPreferenceData);
                }
                // applyDashboardData sets this flag when a sync had no cards. The first response
                // with cards forces one more render at position 0 and clears it.
                if (this.sharedPreferenceData.getBoolean(this, "ID_CARD_WIDGETS_NO_CARD_FIRST")) {
                    new CardWidgetRenderer().render(this, 0, this.dashboardUtils.removeDuplicateCards(dashboardResponseEvent.getResponse().getCards()), this.sharedPreferenceData);
                    this.sharedPreferenceData.putBoolean(this, "ID_CARD_WIDGETS_NO_CARD_FIRST", false);
                }
            }
        } else {
            // When no server device matched this device, the device is unlinked instead of showing
            // cards.
            AppUtils.unlinkDevice(this, this.sharedPreferenceData);
        }
        try {
            // The rating check runs only when there are cards. If the user canceled the popup
            // before, the due check uses LAST_LAUNCH_RESPONDS. Otherwise a launch check on
            // LAST_LAUNCH is tried first, with the due check on LAST_LAUNCH as the fallback.
            // Exceptions are logged so the update handling below still runs.
            if (this.cards.size() > 0) {
                Boolean showRatings = dashboardResponseEvent.getResponse().getApp().getShowRatings();
                if (showRatings.booleanValue()) {
                    if (this.sharedPreferenceData.getBoolean(this, "IS_RATE_APP_POPUP_CANCELED")) {
                        if (new NavigationTarget().isRatePopupDue(this.sharedPreferenceData.getString(this, "LAST_LAUNCH_RESPONDS"), new DateFormatter().getCurrentDate())) {
                            new NavigationTarget().setRateState(this, false);
                        }
                    } else {
                        if (!this.sharedPreferenceData.getBoolean(this, "IS_RATE_APP_POPUP_CANCELED")) {
                            if (new NavigationTarget().canShowRatePopup(this, this.sharedPreferenceData) && new NavigationTarget().isLaunchDue(this.sharedPreferenceData.getString(this, "LAST_LAUNCH"), new DateFormatter().getCurrentDate())) {
                                new NavigationTarget().setRateState(this, false);
                            } else if (new NavigationTarget().isRatePopupDue(this.sharedPreferenceData.getString(this, "LAST_LAUNCH"), new DateFormatter().getCurrentDate())) {
                                new NavigationTarget().setRateState(this, false);
                            }
                        }
                    }
                }
            }
        } catch (Exception e4) {
            e4.printStackTrace();
        }
        // Any open alert dialog is dismissed before an update prompt can appear.
        AlertDialog alertDialog = this.alertDialog;
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
        // With an update message, a forced update shows a confirmation dialog with
        // ForceUpdateListener, and a normal one goes to UpdateDialog, which also gets the force
        // flag. Without a message no prompt is shown.
        Boolean isForceUpdate = dashboardResponseEvent.getResponse().getApp().isForceUpdate();
        if (dashboardResponseEvent.getResponse().getApp().getUpdateMessage() != null) {
            String updateMessage = dashboardResponseEvent.getResponse().getApp().getUpdateMessage().toString();
            if (isForceUpdate.booleanValue()) {
                String string = getResources().getString(io.id123.responderid.R.string.app_update);
                String string2 = getResources().getString(android.R.string.ok);
                showAlertDialog(this, string, updateMessage, string2, new ForceUpdateListener());
            } else {
                new UpdateDialog().show(this, this.sharedPreferenceData, dashboardResponseEvent.getResponse().getApp().isForceUpdate(), updateMessage);
            }
        }
    }

    /**
     * Static entry point that forwards to applyDashboardResponse with the same arguments, for
     * callers outside an instance method.
     */
    public static final void handleDashboardResponse(DashboardNativeActivity activity, SyncSuccessEvent dashboardResponseEvent, AuthView authView, ProgressView progressView) throws Exception {
        activity.applyDashboardResponse(dashboardResponseEvent, authView, progressView);
    }

    /**
     * Clears CURRENT_REGION, makes currentRegionId the DEFAULT_REGION and marks the region as
     * pending in the session before reloading.
     */
    private final void resetRegionAndReload() {
        this.sharedPreferenceData.putString(this, "CURRENT_REGION", "");
        this.sharedPreferenceData.putString(this, "DEFAULT_REGION", this.currentRegionId);
        UserSession.Companion.getInstance().setRegionPending(true);
        // loadRegionCards runs before setupCardPager, so the pager is rebuilt after the region
        // reload. The migration info is sent last with the same region pair.
        loadRegionCards();
        UserSession.Companion.getInstance().setEmailPopupShown(false);
        setupCardPager();
        sendMigrationInfo(this.currentRegion, this.currentRegionId);
    }

    /**
     * Writes a successful sync into preferences and the database for currentRegion; the results
     * reach applyDashboardResponse through deviceMatched and the cached card rows.
     */
    private final void applyDashboardData(SyncSuccessEvent dashboardResponseEvent, String currentRegion) throws Exception {
        if (StringsKt.equals(dashboardResponseEvent.getResponse().getStatus(), "success", true)) {
            checkMigratedCards();
            this.dashboardUtils.markFirstTimeRun(this, this.sharedPreferenceData);
            // The first match compares against the device id part before ':'.
            int size = dashboardResponseEvent.getResponse().getDevices().size();
            int index = 0;
            while (index < size) {
                int index2 = index + 1;
                String deviceId = dashboardResponseEvent.getResponse().getDevices().get(index).getDeviceId();
                String myDeviceId = new DeviceIdProvider().getDeviceId(this);
                String ownDeviceIdPrefix = StringsKt.split(myDeviceId, new String[]{":"}, false, 0).get(0);
                if (!StringsKt.equals(deviceId, ownDeviceIdPrefix, true)) {
                    index = index2;
                    continue;
                }
                this.deviceMatched = true;
                String versionCodeName = AppUtils.getVersionString(this, false);
                String string = getResources().getString(io.id123.responderid.R.string.app_type);
                String string2 = getResources().getString(io.id123.responderid.R.string.app_type);
                String string3 = this.sharedPreferenceData.getString(this, "USER_TOKEN");
                String string4 = this.sharedPreferenceData.getString(this, "DEVICE_TOKEN");
                sendCardUpdate(this, versionCodeName, string, string2, string3, "responderid123", string4, "");
                break;
            }
            // A second pass compares the full device id. If it matches, the token is marked as
            // sent, and the server entry has no notification token, fetchFcmToken is called.
            int size2 = dashboardResponseEvent.getResponse().getDevices().size();
            int index3 = 0;
            while (index3 < size2) {
                int index4 = index3 + 1;
                if (!StringsKt.equals(dashboardResponseEvent.getResponse().getDevices().get(index3).getDeviceId(), new DeviceIdProvider().getDeviceId(this), true)) {
                    index3 = index4;
                    continue;
                }
                this.deviceMatched = true;
                if (this.sharedPreferenceData.getBoolean(this, "IS_PUSH_NOTIFICATION_DEVICE_TOKEN_SENT") && AppUtils.isEmptyOrNull(dashboardResponseEvent.getResponse().getDevices().get(index3).getNotificationToken())) {
                    fetchFcmToken();
                }
                break;
            }
            // Profile fields are stored only for a matched device. Missing first, full and last
            // names are stored as empty strings and a missing alternate email list as an empty
            // list, so the previous values are overwritten.
            if (this.deviceMatched) {
                if (dashboardResponseEvent.getResponse().getUser().getCountryName() != null) {
                    this.sharedPreferenceData.putString(this, "COUNTRY_NAME", AppUtils.getCountryNameForCode(dashboardResponseEvent.getResponse().getUser().getCountryCode()));
                }
                if (dashboardResponseEvent.getResponse().getUser().getCountryCode() != null) {
                    this.sharedPreferenceData.putString(this, "COUNTRY_ALPHABETIC_CODE", dashboardResponseEvent.getResponse().getUser().getCountryCode());
                    // The phone code is looked up in countryList by the resolved country code, and
                    // the minimum digits by the country name derived from that code.
                    this.sharedPreferenceData.putString(this, "COUNTRY_PHONE_CODE", new RegionResolver().getPhoneCode(RegionResolver.resolveCountryCode(this, dashboardResponseEvent.getResponse().getUser().getCountryCode(), false), this.countryList));
                    this.sharedPreferenceData.putString(this, "COUNTRY_PHONE_MINIMUM_DIGITS", new RegionResolver().getMinimumDigits(AppUtils.getCountryNameForCode(dashboardResponseEvent.getResponse().getUser().getCountryCode()), this.countryList));
                }
                this.sharedPreferenceData.putStringList(Id123Application.Companion.getInstance().getApplicationContext(), "ALTERNATE_EMAILS", dashboardResponseEvent.getResponse().getUser().getAlternateEmails() != null ? dashboardResponseEvent.getResponse().getUser().getAlternateEmails() : new ArrayList<>());
                if (dashboardResponseEvent.getResponse().getUser().getFirstName() != null) {
                    this.sharedPreferenceData.putString(this, "USER_FIRST_NAME", dashboardResponseEvent.getResponse().getUser().getFirstName());
                } else {
                    this.sharedPreferenceData.putString(this, "USER_FIRST_NAME", "");
                }
                if (dashboardResponseEvent.getResponse().getUser().getFullName() != null) {
                    this.sharedPreferenceData.putString(this, "USER_FULL_NAME", dashboardResponseEvent.getResponse().getUser().getFullName());
                } else {
                    this.sharedPreferenceData.putString(this, "USER_FULL_NAME", "");
                }
                this.sharedPreferenceData.putString(this, "USER_LAST_NAME", dashboardResponseEvent.getResponse().getUser().getLastName() != null ? dashboardResponseEvent.getResponse().getUser().getLastName() : "");
                this.sharedPreferenceData.putString(this, "PHONE_NUMBER", dashboardResponseEvent.getResponse().getUser().getPhoneNumber());
                this.sharedPreferenceData.putString(this, "EMAIL_ID_DASHBOARD", dashboardResponseEvent.getResponse().getUser().getEmail());
                this.sharedPreferenceData.putString(this, "EMAIL_ID", dashboardResponseEvent.getResponse().getUser().getEmail());
                if (dashboardResponseEvent.getResponse().getUser().getPhotoUrl() != null) {
                    this.sharedPreferenceData.putString(this, "USER_PROFILE_PHOTO", dashboardResponseEvent.getResponse().getUser().getPhotoUrl());
                }
                // Device rows of currentRegion are replaced by the new device list.
                DashboardDatabase dashboardDatabase = this.dashboardPresenter;
                if (dashboardDatabase != null) {
                    dashboardDatabase.deleteRegionRows("iDeeDashboardDeviceInfo", currentRegion);
                }
                DashboardDatabase dashboardDatabase2 = this.dashboardPresenter;
                if (dashboardDatabase2 != null) {
                    dashboardDatabase2.saveDevices(dashboardResponseEvent.getResponse().getDevices(), currentRegion);
                }
                // SyncThread starts with the event before the card rows below are rewritten, and
                // it runs alongside them.
                new SyncThread(dashboardResponseEvent, this, currentRegion).start();
                // Card rows for currentRegion are deleted in both branches before anything is
                // saved. The empty case also sets both no-card widget flags, which
                // applyDashboardResponse checks later.
                if (dashboardResponseEvent.getResponse().getCards().size() == 0) {
                    DashboardDatabase dashboardDatabase3 = this.dashboardPresenter;
                    if (dashboardDatabase3 != null) {
                        dashboardDatabase3.deleteRegionRows("iDeeDashboardCardInfo", currentRegion);
                    }
                    this.sharedPreferenceData.putBoolean(this, "ID_CARD_WIDGETS_NO_CARD", true);
                    this.sharedPreferenceData.putBoolean(this, "ID_CARD_WIDGETS_NO_CARD_FIRST", true);
                    this.dashboardUtils.saveCardFields(dashboardResponseEvent.getResponse().getCards(), this.dashboardPresenter, currentRegion);
                    this.cardId = null;
                } else {
                    this.sharedPreferenceData.putBoolean(this, "ID_CARD_WIDGETS_NO_CARD", false);
                    DashboardDatabase dashboardDatabase4 = this.dashboardPresenter;
                    if (dashboardDatabase4 != null) {
                        dashboardDatabase4.deleteRegionRows("iDeeDashboardCardInfo", currentRegion);
                    }
                    DashboardDatabase dashboardDatabase5 = this.dashboardPresenter;
                    if (dashboardDatabase5 != null) {
                        // Duplicates are removed before the cards are saved, while saveCardFields
                        // receives the full server list.
                        dashboardDatabase5.saveCards(this.dashboardUtils.removeDuplicateCards(dashboardResponseEvent.getResponse().getCards()), currentRegion);
                    }
                    this.dashboardUtils.saveCardFields(dashboardResponseEvent.getResponse().getCards(), this.dashboardPresenter, currentRegion);
                }
            }
            // The session check runs for every successful response, whether the device matched or
            // not.
            SessionHelper.checkSession(this, this.sharedPreferenceData);
        }
        // A stored SSO token for adding an alternate email is used once and then removed, whatever
        // the response status was.
        if (!AppUtils.isEmptyOrNull(this.sharedPreferenceData.getString(this, "SSO_TOKEN_FOR_ADD_ALTERNATE_EMAIL"))) {
            SharedPreferenceData sharedPreferenceData2 = this.sharedPreferenceData;
            AppUtils.addAlternateEmail(this, sharedPreferenceData2, sharedPreferenceData2.getString(this, "SSO_TOKEN_FOR_ADD_ALTERNATE_EMAIL"), this);
            this.sharedPreferenceData.remove(this, "SSO_TOKEN_FOR_ADD_ALTERNATE_EMAIL");
        }
    }

    /**
     * After one second the Timer thread hands work to the UI thread to set showingPopup to true.
     * runOnUiThread is needed because TimerTask.run executes on the timer's own thread.
     */
    private final void scheduleDelayedRefresh() {
        Timer externallyTimedPersonalSet = new Timer();
        externallyTimedPersonalSet.schedule(new TimerTask() {
            private void restoreRotation(DashboardNativeActivity activity) {
                DashboardNativeActivity.setShowingPopup(activity, true);
            }

            @Override
            public void run() {
                DashboardNativeActivity activity = DashboardNativeActivity.this;
                activity.runOnUiThread(() -> restoreRotation(activity));
            }
        }, 1000L);
    }

    /**
     * Marks the card as activated and starts the lock check on a later pass of the current
     * thread's message loop.
     */
    private static final void onPasscodeLockCheck(final DashboardNativeActivity activity) {
        activity.cardActivated = true;
        new Handler().postDelayed(new Runnable() {
            @Override
            public final void run() {
                DashboardNativeActivity.scheduleLockCheck(activity);
            }
        }, 0L);
    }

    /**
     * The restore is posted, but the smooth scroll to selectedCardIndex2 starts at once, so the
     * scroll begins before restoreCardPosition runs.
     */
    private static final void scheduleLockCheck(final DashboardNativeActivity activity) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public final void run() {
                DashboardNativeActivity.restoreCardPosition(activity);
            }
        }, 0L);
        activity.scrollToCard(activity.selectedCardIndex2);
    }

    // Shows the passcode screen over the current card while the app is locked.
    private static final void restoreCardPosition(DashboardNativeActivity activity) {
        // The passcode screen opens only if it is not already on top and KEY_IS_LOCKED holds
        // "IS_LOCKED", ignoring case. The pager first jumps to selectedCardIndex2 so the same card
        // sits behind it.
        if (!AppUtils.isTopActivity(activity, PassCodeActivity.Companion.getTag()) && StringsKt.equals(activity.sharedPreferenceData.getString(activity, "KEY_IS_LOCKED"), "IS_LOCKED", true)) {
            activity.viewPagerDashboardCard.setCurrentItem(activity.selectedCardIndex2);
            AppUtils.openPassCode(activity, true, activity.sharedPreferenceData);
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
        ArrayList<String> allEmailList = dashboardPresenter.getAllEmails();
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
        String versionString = AppUtils.getVersionString(Id123Application.Companion.getAppContext(), false);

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
        requester.registerRegion(context, "responderid123", versionString, styleDefault, accessTokenService, deviceTokenService, settingsSecureinfo, regionConfigService, emailServicesAllIssuer, null);
    }

    /**
     * Starts a dashboard sync unless isSyncInProgress() returns true, in which case the method
     * does nothing. It gathers version, app type, SSO tokens, stored tokens, device id and the
     * Build model and manufacturer, then passes them with the coordinator layout, the router and
     * the database to CardDashboard.sendCardRequest.
     */
    private static final void showMessageBar(DashboardNativeActivity this$0) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        if (!this$0.isSyncInProgress()) {
            CardDashboard cardDashboard = this$0.dashboardUtils;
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
            String versionString = AppUtils.getVersionString(this$0, false);
            String styleDefault = this$0.getResources().getString(R.string.app_type);
            // The same fixed key goes out twice, once as a literal and once as clientId, filling
            // two separate parameters of sendCardRequest.
            String clientId = "responderid123";

            DashboardDatabase dBHandlerId123Provider = this$0.dashboardPresenter;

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
            DashboardDatabase dashboardPresenterService = this$0.dashboardPresenter;
            // All fifteen values are passed by position; several are plain strings the compiler
            // cannot tell apart, so their order must match sendCardRequest's parameter list exactly.
            cardDashboard.sendCardRequest(this$0, coordinatorLayoutService, apiClientService, "responderid123", versionString, styleDefault, clientId, ssoTokensIdentifier, accessTokenService, deviceTokenService, settingsSecureinfo, styleDefaultId, deviceInfoService, deviceManufacturerInfo, dashboardPresenterService);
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
        // sendRequest as a separate argument.
        channelInfo.setSchemeChannel(schemeChannel);
        MigrationInfo eventInfo = builder.getInfo();
        Intrinsics.checkNotNull(eventInfo);
        eventInfo.setEvent(event);
        ProfileService profileService = new ProfileService();
        String versionString = AppUtils.getVersionString(this, false);
        String styleDefaultMigrationService = this.getResources().getString(R.string.app_type);
        MigrationInfo userTokenInfo = builder.getInfo();
        Intrinsics.checkNotNull(userTokenInfo);
        // Token lookups use getPreferenceFor, which also takes the info object's getValue()
        // result, unlike the plain getPreference used elsewhere in this class.
        String accessTokenApiServiceMigrationService = this.sharedPreferenceData.getPreferenceFor(this, "USER_TOKEN", userTokenInfo.getSchemeChannel());
        MigrationInfo deviceTokenInfo = builder.getInfo();
        Intrinsics.checkNotNull(deviceTokenInfo);
        String deviceTokenService = this.sharedPreferenceData.getPreferenceFor(this, "DEVICE_TOKEN", deviceTokenInfo.getSchemeChannel());
        // The fixed action string "update-migration-info" fills the seventh argument of
        // sendRequest; the five nulls after it fill parameters this method has no value
        // for.
        String settingsSecureinfo = "update-migration-info";
        profileService.sendRequest(this, "responderid123", versionString, styleDefaultMigrationService, accessTokenApiServiceMigrationService, deviceTokenService, settingsSecureinfo, null, null, null, null, null, event, builder);
    }

    /**
     * startSync
     * find data from sharedPreferenceData and send data to cardDetailInteractor
     */
    private void startSync(Context baseActivity, String firstDeviceName, String middleDeviceName, String deviceCardService, String lastNameDevice, String deviceManufacturer, String metaSignature, String organizationName, String deviceTokenApiServiceService, ArrayList<FormField> listUserDetailsService, String invitationCriticalDeviceService, String states, String sessionEmailService) {
        // The flag and the loading indicator are set before the request is issued, so progress is
        // already visible while createCard runs.
        this.aliasEmailMatched = true;
        this.setLoading(true);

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
            String versionString = AppUtils.getVersionString(this$0, false);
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
            AppUtils.logError("device_token is:-", newToken);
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
        AppUtils.setAccessibilityDescription(addCardLayout, Intrinsics.stringPlus(this.getString(R.string.search_institution), this.getString(R.string.button)));
        View linearCardInvitation = this.findViewById(R.id.linear_card_invitation);
        Intrinsics.checkNotNullExpressionValue(linearCardInvitation, "findViewById(R.id.linear_card_invitation)");
        mLayoutViewInvitation = (RelativeLayout) linearCardInvitation;
        RelativeLayout linearCardInvitationService = mLayoutViewInvitation;
        if (mLayoutViewInvitation == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mLayoutViewInvitation");
            linearCardInvitationService = null;
        }
        AppUtils.setAccessibilityDescription(linearCardInvitationService, Intrinsics.stringPlus(this.getString(R.string.view_invitations_caps_word), this.getString(R.string.button)));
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

        AppUtils.setAccessibilityDescription(relativeLayout, Intrinsics.stringPlus(this.getString(R.string.id123_double_tap_to_go_my_identity_page), this.getString(R.string.button)));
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

    /**
     * Builds a non-cancelable alert and stores both the builder and the dialog in fields. context
     * must be an Activity because it is cast to one to check whether it is finishing.
     */
    private final void showAlertDialog(Context context, String title, String message, String buttonText,
            DialogCallback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        dialogBuilder = builder;
        builder.setTitle(title);
        builder.setCancelable(false);
        builder.setMessage(message);
        builder.setPositiveButton(buttonText, (dialogInterface, which) -> onDialogConfirmed(callback, dialogInterface, which));
        // Nothing is created or shown while the activity is finishing, so no dialog is attached to
        // a closing window.
        if (!((Activity) context).isFinishing()) {
            AlertDialog dialog = builder.create();
            Window window = dialog.getWindow();
            // FLAG_SECURE: keeps the dialog out of screenshots
            window.setFlags(8192, 8192);
            alertDialog = dialog;
            if (!dialog.isShowing()) {
                dialog.show();
            } else {
                dialog.dismiss();
            }
            // The font and the button colour are applied after show, because AlertDialog returns
            // its buttons from getButton only once the dialog has been shown.
            new AppDialogs().applyMessageFont(dialog, context);
            dialog.getButton(-1).setTextColor(context.getResources()
                    .getColor(R.color.ada_blue_color_contrast_4_5));
            // Button -1 is the positive button. Its click listener, set here after show, opens
            // LinkConstants.appLink through AppUtils.
            dialog.getButton(-1).setOnClickListener(view -> onPositiveButtonClick(context, view));
        }
    }

    /**
     * Bridges the builder's positive-button callback to DialogCallback.onConfirm; the interface
     * and index arguments are not used.
     */
    private static final void onDialogConfirmed(DialogCallback callback, DialogInterface dialogInterface, int which) {
        callback.onPositiveButton();
    }

    /**
     * Static bridge so code outside the instance can trigger the region reset and reload.
     */
    public static final void callResetRegionAndReload(DashboardNativeActivity activity) {
        activity.resetRegionAndReload();
    }

    private static final void onPositiveButtonClick(Context context, View view) {
        AppUtils.openLink((Activity) context, new LinkConstants().appLink);
    }

    public static final void callApplyDashboardData(DashboardNativeActivity activity, SyncSuccessEvent response,
            String sourceTag) throws Exception {
        activity.applyDashboardData(response, sourceTag);
    }

    /**
     * Passes the view's current height and width as the target size, so both are 0 if the view has
     * not been laid out yet.
     */
    private static final void loadUserPhoto(DashboardNativeActivity activity) {
        ImageLoader imageLoader = ImageLoader.getInstance();
        String userPhotoSrc = activity.sharedPreferenceData.getString(activity, "USER_PROFILE_PHOTO");
        ImageView imageView = activity.imageUserPhoto;
        imageLoader.loadImage(userPhotoSrc, imageView, imageView.getHeight(), imageView.getWidth(), 0);
    }

    /**
     * Forwards every argument to startSync unchanged and in the same order.
     */
    public static final void callStartSync(DashboardNativeActivity activity, Context context, String value1,
            String value2, String value3, String value4, String value5, String value6, String value7, String value8,
            ArrayList formFields, String value9, String value10, String value11) {
        activity.startSync(context, value1, value2, value3, value4, value5, value6, value7, value8, formFields,
                value9, value10, value11);
    }

    private static final void refreshUserPhoto(DashboardNativeActivity activity) {
        ImageLoader imageLoader = ImageLoader.getInstance();
        String userPhotoSrc = activity.sharedPreferenceData.getString(activity, "USER_PROFILE_PHOTO");
        ImageView imageView = activity.imageUserPhoto;
        imageLoader.loadImage(userPhotoSrc, imageView, imageView.getHeight(), imageView.getWidth(), 0);
    }

    public static final ArrayList getCards(DashboardNativeActivity activity) {
        return activity.cards;
    }

    /**
     * Does nothing when no adapter has been built yet; any exception thrown while the adapter
     * notifies is swallowed.
     */
    private static final void notifyAdapterChanged(DashboardNativeActivity activity) {
        try {
            CardPagerAdapter adapter = activity.cardPagerAdapter;
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } catch (Exception e) {}
    }

    public static final CoordinatorLayout getCoordinatorLayout(DashboardNativeActivity activity) {
        return activity.coordinatorLayout;
    }

    // Brings the dashboard views in line with the fragments currently shown.
    private static final void onFragmentsChanged(DashboardNativeActivity activity) {
        // Returning to the bare dashboard drops the stored current region. The region then falls
        // back to DEFAULT_REGION in resetToDefaultRegion.
        if (activity.getSupportFragmentManager().getFragments().size() == 0) {
            activity.sharedPreferenceData.remove(activity, "CURRENT_REGION");
            activity.resetToDefaultRegion();
            // The pages are drawn again, so the last page reads the invitation count stored since.
            activity.refreshPager();
        }
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.FragmentContainer);
        UserSession.Companion companion = UserSession.Companion;
        activity.isRegionFragmentShown = companion.getInstance().isLoginFlow()
                && fragment instanceof RegionLoginFragment;
        // The flag is cleared before the reload, so one request causes one reload. The reload is
        // skipped while CardCreationFragment2 is in the container.
        if (companion.getInstance().isRefreshRequired()) {
            UserSession session = companion.getInstance();
            if (session != null) {
                session.setRefreshRequired(false);
            }
            if (!(fragment instanceof CardCreationFragment2)) {
                activity.loadDashboard(false);
            }
        }
        // A newly added card clears both the added and the updated flags. When cards exist, the
        // pager returns to the first card after a 500 ms delay.
        if (companion.getInstance().isCardAdded()) {
            UserSession session = companion.getInstance();
            if (session != null) {
                session.setCardAdded(false);
            }
            UserSession session1 = companion.getInstance();
            if (session1 != null) {
                session1.setCardUpdated(false);
            }
            if (!(fragment instanceof CardCreationFragment2)) {
                activity.loadDashboard(false);
            }
            if (activity.cards.size() > 0) {
                activity.runOnUiThread(() -> postScrollToFirstCard(activity));
            }
        }
        // A pending new card is cleared only once no fragment covers the dashboard.
        if (activity.getSupportFragmentManager().getFragments().size() == 0) {
            if (companion.getInstance().isNewCardPending()) {
                UserSession session = companion.getInstance();
                if (session != null) {
                    session.setNewCardPending(false);
                }
            }
        }
        activity.updateAccessibility();
        try {
            // The empty-state message is built only when no fragment is shown and the adapter is
            // missing or holds no cards. Any exception here is ignored.
            if (activity.getSupportFragmentManager().getFragments().size() == 0) {
                CardPagerAdapter adapter = activity.cardPagerAdapter;
                if (adapter == null || adapter.getCount() == 0) {
                    activity.linearNoAddedCard.setVisibility(View.VISIBLE);
                    // The count is compared as a string, ignoring case. 0 gives the no-invitations
                    // text and 1 gives the singular text. Any other value, for example 3, ends
                    // with the text you_have + " 3 " + card_invitations_count + ".".
                    String count = "" + activity.sharedPreferenceData.getInt(activity, "NEW_CARD_INVITATION_COUNT");
                    if (StringsKt.equals(count, "0", true)) {
                        activity.cardInvitationCount.setText(activity.getResources()
                                .getString(R.string.you_have_no_pending_card_invitations));
                    } else if (!StringsKt.equals(count, "1", true)) {
                        activity.cardInvitationCount.setText(activity.getResources().getString(R.string.you_have) + " "
                                + activity.cardInvitationCountText + " " + activity.getResources()
                                .getString(R.string.card_invitations_count) + ".");
                        activity.cardInvitationCount.setText(activity.getResources().getString(R.string.you_have) + " "
                                + count + " " + activity.getResources()
                                .getString(R.string.card_invitations_count) + ".");
                    } else {
                        activity.cardInvitationCount.setText(activity.getResources()
                                .getString(R.string.you_have_pending_card_invitation));
                    }
                }
            }
        } catch (Exception e) {}
        // The bottom bar is hidden on every fragment change, whichever branch follows.
        activity.fragmentContainer.setVisibility(View.GONE);
        // Any covering fragment stops orientation updates. With exactly one fragment the toolbar
        // is also switched to its non-dashboard state through hideToolbarElements(..., false).
        int size = activity.getSupportFragmentManager().getFragments().size();
        if (size != 0) {
            activity.isFragmentShown = true;
            if (size != 1) {
                if (activity.orientationListener != null) {
                    OrientationManager.getInstance().removeListener(activity.orientationListener);
                }
            } else {
                if (activity.orientationListener != null) {
                    OrientationManager.getInstance().removeListener(activity.orientationListener);
                }
                activity.dashboardUtils.hideToolbarElements(activity.toolbar, activity.menuItem, activity.topHeaderLayout, false);
            }
        } else {
            activity.isFragmentShown = false;
            // On the bare dashboard, orientation updates follow the system auto-rotate setting: a
            // value of 1 adds the listener, and anything else removes it.
            if (Settings.System.getInt(activity.getContentResolver(), "accelerometer_rotation", 0) == 1) {
                if (activity.orientationListener != null) {
                    OrientationManager.getInstance().addListener(activity.orientationListener);
                }
            } else if (activity.orientationListener != null) {
                OrientationManager.getInstance().removeListener(activity.orientationListener);
            }
            activity.configureToolbar();
            // The 100 ms delay lets the return finish before returnedToDashboard is set.
            if (activity.returningToDashboard) {
                new Handler().postDelayed(() -> markReturnedToDashboard(activity), 100L);
            }
        }
        // This is a one-shot session flag, cleared before the delayed jump to the first card is
        // posted.
        if (UserSession.Companion.getInstance().isScrollToFirstCard()) {
            UserSession session = UserSession.Companion.getInstance();
            if (session != null) {
                session.setScrollToFirstCard(false);
            }
            activity.runOnUiThread(() -> postResetToFirstCard(activity));
        }
    }

    public static final CardPagerAdapter getCardPagerAdapter(DashboardNativeActivity activity) {
        return activity.cardPagerAdapter;
    }

    /**
     * new Handler() binds to the looper of the calling thread. Callers reach this through
     * runOnUiThread, so the scroll runs on the main thread 500 ms later.
     */
    private static final void postScrollToFirstCard(DashboardNativeActivity activity) {
        new Handler().postDelayed(() -> scrollToFirstCard(activity), 500L);
    }

    public static final SyncManager getActivateCardHelper(DashboardNativeActivity activity) {
        return activity.activateCardHelper;
    }

    private static final void scrollToFirstCard(DashboardNativeActivity activity) {
        activity.viewPagerDashboardCard.setCurrentItem(0);
    }

    public static final CardDashboard getDashboardUtils(DashboardNativeActivity activity) {
        return activity.dashboardUtils;
    }

    /**
     * Completes the returning-to-returned hand-off that onFragmentsChanged starts.
     */
    private static final void markReturnedToDashboard(DashboardNativeActivity activity) {
        activity.returningToDashboard = false;
        activity.returnedToDashboard = true;
    }

    public static final DashboardDatabase getDashboardPresenter(DashboardNativeActivity activity) {
        return activity.dashboardPresenter;
    }

    /**
     * Same 500 ms delayed jump to index 0 as postScrollToFirstCard, used for the
     * scroll-to-first-card session flag.
     */
    private static final void postResetToFirstCard(DashboardNativeActivity activity) {
        new Handler().postDelayed(() -> resetToFirstCard(activity), 500L);
    }

    public static final void callFetchFcmToken(DashboardNativeActivity activity) {
        activity.fetchFcmToken();
    }

    private static final void resetToFirstCard(DashboardNativeActivity activity) {
        activity.viewPagerDashboardCard.setCurrentItem(0);
    }

    public static final boolean isNativeFlag() {
        return frontActivityFlag;
    }

    /**
     * Only an upward swipe reacts: it hides the menu item, if one exists, and shows the profile
     * notification panel.
     */
    private static final void onSwipe(DashboardNativeActivity activity, View view, SwipeDetector.SwipeType swipeType) {
        if (swipeType == SwipeDetector.SwipeType.BOTTOM_TO_TOP) {
            MenuItem item = activity.menuItem;
            if (item != null) {
                item.setVisible(false);
            }
            activity.dashboardUtils.showProfileNotification(activity, activity.linearLayoutProfileNotification);
        }
    }

    public static final AuthPresenter getAuthPresenter(DashboardNativeActivity activity) {
        return activity.authPresenter;
    }

    public static final OrientationManager.OrientationListener getOrientationListener(DashboardNativeActivity activity) {
        return activity.orientationListener;
    }

    /**
     * Blanks CURRENT_REGION, then acts only if the session's region-reset flag is set. In that
     * case it loads the default region's cards, rebuilds the dashboard and clears the flag.
     */
    private final void resetToDefaultRegion() {
        sharedPreferenceData.putString(this, "CURRENT_REGION", "");
        String defaultRegion = sharedPreferenceData.getString(this, "DEFAULT_REGION");
        if (UserSession.Companion.getInstance().isRegionReset()) {
            JSONArray array = dashboardPresenter.getCardFieldsJson(defaultRegion);
            setupDashboard(this, this);
            UserSession.Companion.getInstance().setRegionReset(false);
            if (array == null) {
                dashboardUtils.toggleLayoutVisibility(linearLayoutViewPager, linearNoAddedCard, false);
            } else {
                dashboardUtils.toggleLayoutVisibility(linearLayoutViewPager, linearNoAddedCard, true);
            }
            // This check runs last, so its result decides the final layout. An empty array ends
            // with toggle false, and a non-empty array ends with toggle true.
            if (array != null && array.length() == 0) {
                dashboardUtils.toggleLayoutVisibility(linearLayoutViewPager, linearNoAddedCard, false);
            } else {
                dashboardUtils.toggleLayoutVisibility(linearLayoutViewPager, linearNoAddedCard, true);
            }
        }
    }

    public static final int getSelectedCardIndex(DashboardNativeActivity activity) {
        return activity.selectedCardIndex;
    }

    /**
     * Wraps the caller's values with the device model, the manufacturer, the device id and the
     * stored default region. cardCollector.send receives them in that argument order.
     */
    private final void sendCardUpdate(Context context, String value1, String value2, String value3, String value4,
            String value5, String value6, String value7) {
        cardCollector.send(context, value1, value2, value3, Build.MODEL, Build.MANUFACTURER, value4, value5, value6,
                value7, new DeviceIdProvider().getDeviceId(this),
                sharedPreferenceData.getString(context, "DEFAULT_REGION"));
    }

    public static final String getCurrentRegionId(DashboardNativeActivity activity) {
        return activity.currentRegionId;
    }

    // Sends migration info for migrated cards of the default region that are stored locally.
    private final void checkMigratedCards() {
        // The map is read as card id to region. Only entries whose region equals DEFAULT_REGION,
        // and whose id is among the locally stored card ids, are sent. Both keys and values must
        // be Strings, or the casts throw.
        Map map = sharedPreferenceData.getMap(this, "MIGRATED_INFO");
        for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
            String key = (String) entry.getKey();
            String value = (String) entry.getValue();
            if (Objects.equals(value, sharedPreferenceData.getString(this, "DEFAULT_REGION"))) {
                if (dashboardPresenter.getCardIds().contains(key)) {
                    sendMigrationInfo(key, value);
                }
            }
        }
    }

    public static final TextView getTitleTextView(DashboardNativeActivity activity) {
        return activity.mTopHeaderText;
    }

    /**
     * Creates a new adapter on every call, so any observer registered earlier stays with the old
     * adapter.
     */
    private final void setupCardPager() {
        viewPagerDashboardCard.setOffscreenPageLimit(1);
        // The notification prompt appears only when no device token is stored, no fragment covers
        // the dashboard and this is not the first load.
        if (AppUtils.isEmptyOrNull(sharedPreferenceData.getString(this, "DEVICE_NOTIFICATION_TOKEN"))
                && getSupportFragmentManager().getFragments().size() == 0 && !isFirstLoad) {
            showNotificationPopup();
        }
        cardPagerAdapter = new CardPagerAdapter(this, cards, this, this, false, false, cardInvitationCountText);
        viewPagerDashboardCard.setAdapter(cardPagerAdapter);
        try {
            // When cards are ready, the first card whose id matches the stored widget card id,
            // ignoring case, is remembered and scrolled to. Any exception in the search is
            // ignored.
            if (cardsReady) {
                int size = cards.size();
                for (int i = 0; i < size; i++) {
                    if (StringsKt.equals(cards.get(i).getCardId(),
                            sharedPreferenceData.getString(this, "ID_CARD_WIDGETS_CARD_ID"), true)) {
                        selectedCardIndex2 = i;
                        scrollToCard(i);
                        break;
                    }
                }
            }
        } catch (Exception e) {}
        // The observer is registered after this call, so it reacts only to later data changes.
        setCardAdapter(0, cards);
        CardPagerAdapter adapter = cardPagerAdapter;
        if (adapter != null) {
            // Each later data change refreshes the email list for the current selectedCardIndex
            // and card list.
            adapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    super.onChanged();
                    DashboardNativeActivity activity = DashboardNativeActivity.this;
                    DashboardNativeActivity.updateEmailList(activity, DashboardNativeActivity.getSelectedCardIndex(activity),
                            DashboardNativeActivity.getCards(DashboardNativeActivity.this));
                }
            });
        }
        // Masking with 0xf keeps the screen size class, in which Android uses 3 for large and 4
        // for xlarge. Large screens give 80 and xlarge give 180; any other size returns without
        // configuring the pager.
        int screenSize = getResources().getConfiguration().screenLayout & 0xf;
        int pagerHeight;
        if (screenSize != 3) {
            if (screenSize != 4) {
                return;
            }
            pagerHeight = 180;
        } else {
            pagerHeight = 80;
        }
        configureViewPager(pagerHeight);
    }

    @Override
    public void onSendData(Card card) {
        // Nothing happens unless the scanner is enabled. The scanner receives the activity's
        // cardId field rather than an id from the scanned card, and one string made of the title,
        // card number, send_data and Heading joined with no separators.
        if (scannerEnabled) {
            Bundle bundle = new Bundle();
            String scannerCardId = cardId;
            String title = card.getTitle();
            String cardNumber = String.valueOf(card.getCardNumber());
            String sendData = getString(R.string.send_data);
            String heading = getString(R.string.Heading);
            AppUtils.startActivityAnnounce(this, BarCodeScannerActivity.class, bundle, "SCANNER_CARD_ID",
                    scannerCardId, true, title + cardNumber + sendData + heading);
        }
    }

    @Override
    public void setInnerPageOpen(boolean enable) {
        // Acts only while the first card is selected. Swipe-to-refresh is enabled when enable is
        // false and disabled when it is true, and mCardsLoading is set either way.
        if (selectedCardIndex == 0) {
            mCardsLoading = true;
            swipeRefreshLayout.setEnabled(!enable);
        }
    }


    public void showProgressDialog() {
        try {
            ProgressDialog dialog;
            if (aliasEmailMatched) {
                if (isFinishing()) {
                    return;
                }
                if (progressDialog.isShowing()) {
                    return;
                }
                dialog = progressDialog;
                if (dialog == null) {
                    return;
                }
            } else if (cardActivated) {
                if (isFinishing()) {
                    return;
                }
                if (progressDialog.isShowing()) {
                    return;
                }
                dialog = progressDialog;
                if (dialog == null) {
                    return;
                }
            } else {
                // In the default case the dialog appears only if the default region has no stored
                // cards or auto-refresh is on. A null repository counts as having cards.
                DashboardDatabase repository = dashboardPresenter;
                boolean noCards = repository != null
                        && repository.countCardsInRegion(sharedPreferenceData.getString(this, "DEFAULT_REGION")) == 0;
                if (!noCards && !autoRefresh || isFinishing()) {
                    return;
                }
                if (progressDialog.isShowing()) {
                    return;
                }
                dialog = progressDialog;
                if (dialog == null) {
                    return;
                }
            }
            dialog.show();
        } catch (IllegalArgumentException error) {
            error.printStackTrace();
        }
    }

    /**
     * Leaves the dashboard for the region switch screen. The toolbar elements are hidden first,
     * then RegionSwitchFragment replaces the current content under its screenTitle tag.
     */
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
        AppUtils.replaceFragment(new RegionSwitchFragment(), this, RegionSwitchFragment.TAG);
    }

    /**
     * Animated jump to a pager page. Any exception, including the one thrown for an unbound pager,
     * is swallowed, so callers see a no-op instead of a crash.
     */
    @Override
    public void scrollToCard(int index) {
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
    public void scheduleRefresh() {
        DashboardNativeActivity activity = this;
        new Handler().postDelayed(() -> refreshDashboard(activity, activity), 1000L);
    }

    @Override
    public void onCardUpdated(Card card) {
        Intrinsics.checkNotNullParameter(card, "card");
        // The fragment tag is the region key, card key and help heading joined with no separator,
        // so each card gets its own tag; for region key "us" and card key "7" the tag starts with
        // "us7".
        AppUtils.replaceFragmentWithSupport(new ContactInfoFragment(), this, new Bundle(), card.getAssistanceContacts(),
                card.getInstituteName(), card.getFeedbackUrl(),
                card.getRegionKey() + card.getCardKey() + ContactInfoFragment.helpHeadingTitle);
    }

    /**
     * Success handler for the card list. It records state and an analytics event, then asks
     * CardDashboard to create a card unless the session is locked or the settings screen is
     * showing with a region chosen.
     */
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
     * Jumps the pager to a position without the explicit animation flag that scrollToCard
     * passes, and clears cardsReady first. Unlike that method, an unbound pager throws out of
     * here.
     */
    @Override
    public void onIndexChanged(int position) {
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
        TextView textView2 = this.mTopHeaderText;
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
        ViewCompat.setAccessibilityHeading(toolbar3, true);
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
    public void onCardRemoved(Card card) {
        this.cardsReady = false;
        try {
            DashboardDatabase database = dashboardPresenter;
            Intrinsics.checkNotNull(database);
            ArrayList<String> unrestrictedTypes = database.getSsoTokens();
            DashboardDatabase database1 = dashboardPresenter;
            Intrinsics.checkNotNull(database1);
            UserSession session;
            // A card whose resolved type is in the unrestricted list is never restricted.
            // Otherwise the card's options enabled value decides, restricted = !enabled, and a
            // missing config, settings, options or enabled value means not restricted. For
            // example, enabled false on a type outside the list gives restricted true.
            if (!unrestrictedTypes.contains(database1.getTokenByIid(card == null ? null : card.getType()))) {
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
            UserSession.Companion sessionCompanion = UserSession.Companion;
            UserSession session = sessionCompanion.getSession();
            Intrinsics.checkNotNull(session);
            // The pending flag is cleared before the upload fragment opens, so the next click on a
            // card takes the detail path unless something sets the flag again.
            if (session.isPhotoUploadPending()) {
                UserSession session1 = sessionCompanion.getSession();
                Intrinsics.checkNotNull(session1);
                session1.setPhotoUploadPending(false);
                AppUtils.replaceFragmentWithOrgCardDeep(new PhotoUploadFragment(), this,
                        PhotoUploadFragment.stepName2, new Bundle(), 0, null, null, card,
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
        cardDashboard.initializeCard(this, preferences, interactor, "responderid123", versionString, appType, card,
                userToken, deviceToken, awaitingResponse, this, coordinatorLayout, this);
    }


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

    // The replies to the card pager's delete (onCardSelected, which sets emailLoginShown) go to dashboardUtils, as the
    // card detail screen hands it its own; requests of other screens are left to them.
    @Subscribe
    public void onCheckUserServerEvent(app.auth.CheckSuccessEvent event) {
        if (emailLoginShown) dashboardUtils.onTokenReceived(event);
    }

    @Subscribe
    public void onDeleteCardEvent(app.credential.UnlinkResponseEvent event) {
        if (emailLoginShown) dashboardUtils.onEmailVerifyResult(event);
        emailLoginShown = false;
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


    public void setAutoRefresh(boolean z) {
        this.autoRefresh = z;
    }

    /**
     * Requires the swipe layout to be bound; otherwise the Intrinsics call throws.
     */
    @Override
    public void setRefreshing(boolean z) {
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
            // and the id of the card captured from the outer method.
            @Override
            public void onPositiveButton() {
                DashboardNativeActivity.setEmailPopupShown(DashboardNativeActivity.this, true);
                CardDashboard cardDashboard = DashboardNativeActivity.getDashboardUtils(DashboardNativeActivity.this);
                DashboardNativeActivity activity = DashboardNativeActivity.this;
                SharedPreferenceData sharedPreferenceData = DashboardNativeActivity.getSharedPreferenceData(activity);
                AuthPresenter authPresenter = DashboardNativeActivity.getAuthPresenter(DashboardNativeActivity.this);
                String appToken = AppUtils.getVersionString(DashboardNativeActivity.this, false);
                String appType = DashboardNativeActivity.this.getResources().getString(io.id123.responderid.R.string.app_type);
                String emailId = DashboardNativeActivity.getSharedPreferenceData(DashboardNativeActivity.this).getValue(DashboardNativeActivity.this, "EMAIL_ID");
                String deviceId = new DeviceIdProvider().getDeviceId(DashboardNativeActivity.this);
                String cardId = card.getCardId();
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
        List<RegionGroup> regions = regionRegistrationsResponseEvent.getResponse().getRegions();
        Intrinsics.checkNotNull(regions);
        // Only the entry of the default region is handled; the loop stops after it.
        for (RegionGroup region : regions) {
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
                    currentRegionId = ids.get(0);
                    String regionKey = region.getRegion();
                    Intrinsics.checkNotNull(regionKey);
                    migratedInfo.put(regionKey, currentRegionId);
                    sharedPreferenceData.saveMap(this, "MIGRATED_INFO", migratedInfo);
                    String defaultRegionValue = sharedPreferenceData.getValue(this, "DEFAULT_REGION");
                    Intrinsics.checkNotNullExpressionValue(defaultRegionValue, "sharedPreferenceData.sha\u2026                        )");
                    currentRegion = defaultRegionValue;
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
                            resetRegionAndReload();
                        } else {
                            Resources resources = getResources();
                            Object[] formatArgs = new Object[1];
                            DashboardDatabase database1 = dashboardPresenter;
                            Intrinsics.checkNotNull(database1);
                            // getCardById is used without a null check, so the migrated id has to
                            // resolve to a card in the database at this point.
                            formatArgs[0] = String.valueOf(database1.getCardById(currentRegionId).get(0).getName());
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
                                    DashboardNativeActivity.callResetRegionAndReload(DashboardNativeActivity.this);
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
                                CardDashboard cardDashboard = DashboardNativeActivity.getDashboardUtils(DashboardNativeActivity.this);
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
                                cardDashboard.createCardWithRegion(activity, layout, syncManager, "responderid123", versionString,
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
    public void onCardInfo(Card card) {
        CardInfoFragment fragment = new CardInfoFragment();
        Intrinsics.checkNotNull(card);
        AppUtils.replaceFragmentCard(this, fragment,
                card.getRegionKey() + card.getCardKey() + CardInfoFragment.Companion.getCardHeading(), new Bundle(), false,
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
            String cardNumber = card.getCardId();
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
        // A screen restored over the dashboard (as after a theme change) shows its own title, as when it opened.
        if (!getSupportFragmentManager().getFragments().isEmpty()) cardDashboard.hideToolbarElements(toolbar, menuItem, topHeaderLayout, false);
        // Initialize the dashboard
        setupDashboard(this, this);

        DashboardNativeActivity mainActivity = this;

        // Every push or pop on the fragment back stack refreshes the card views, so the dashboard
        // is brought up to date when a pushed fragment is popped.
        getSupportFragmentManager().addOnBackStackChangedListener(() -> onFragmentsChanged(mainActivity));

        LinearLayout profileNotification = linearLayoutProfileNotification;
        if (profileNotification == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mLinearLayoutProfileNotification");
            profileNotification = null;
        }
        // Swipes on the profile notification bar are forwarded to onSwipeGesture with the view and
        // direction that SwipeDetector reports.
        new SwipeDetector(profileNotification)
                .setOnSwipeListener((view, swipeDirection) ->
                        onSwipe(mainActivity, view, swipeDirection));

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
            String versionString = AppUtils.getVersionString(this, false);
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
        String version = AppUtils.getVersionString(this, false);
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
                AppUtils.getVersionString(this, false),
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
                        AppUtils.getVersionString(this, false),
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
                String version = AppUtils.getVersionString(this, false);
                String appType = getResources().getString(R.string.app_type);
                String userToken = sharedPreferenceData.getString(this, "USER_TOKEN");
                String deviceToken = sharedPreferenceData.getString(this, "DEVICE_TOKEN");
                String region = sharedPreferenceData.getString(this, "DEFAULT_REGION");
                Intrinsics.checkNotNullExpressionValue(region, "sharedPreferenceData.sha\u2026ION\n                    )");

                // Sends the SSO-type profile request under the add-alternate-email action, with
                // the default region read above; the unused optional arguments are passed as null.
                profileService.updateProfile(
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
                        region);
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

                } else if (current instanceof CardInvitationFragment) {

                    ((CardInvitationFragment) current).refreshAdapterItem();

                } else if (!AppUtils.isEmptyOrNull(ssoToken) &&
                        !new JwtHelper().isValid(ssoToken)) {

                    String version = AppUtils.getVersionString(this, false);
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
        String errorCode = activateCardErrorEvent.getErrorCode();
        String errorMessage = activateCardErrorEvent.getErrorMessage();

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
                Integer num = c == null ? null : Integer.valueOf(c.size2());
                CardPagerAdapter c2 = cardPagerAdapter;
                Integer num2 = c2 == null ? null : Integer.valueOf(c2.getCount() - 1);
                if (!Intrinsics.areEqual(num, num2)) {
                    LinearLayout profileNotification = linearLayoutProfileNotification;
                    if (profileNotification == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("mLinearLayoutProfileNotification");
                        profileNotification = null;
                    }
                    // Visibility 0 is View.VISIBLE; when the notification bar is showing it is
                    // locked through CardDashboard before the card screen opens.
                    if (profileNotification.getVisibility() == 0) {
                        isCardListLoaded = true;
                        CardDashboard cardDashboard = dashboardUtils;
                        LinearLayout linearLayout = linearLayoutProfileNotification;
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
                RelativeLayout linearLayout4 = topHeaderLayout;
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
                RelativeLayout linearLayout2 = topHeaderLayout;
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
                RelativeLayout linearLayout5 = topHeaderLayout;
                if (linearLayout5 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mLinearTopHeader");
                }
                cardDashboard5.hideToolbarElements(toolbar3, item3, linearLayout5, false);
                fragment = new MyIdentityFragment();
                tag = MyIdentityFragment.userProfileTag;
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
                RelativeLayout linearLayout6 = topHeaderLayout;
                if (linearLayout6 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mLinearTopHeader");
                }
                cardDashboard6.hideToolbarElements(toolbar4, item4, linearLayout6, false);
                fragment = new SettingsFragment();
                tag = SettingsFragment.Companion.getTitle();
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
                RelativeLayout linearLayout7 = topHeaderLayout;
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
        AppUtils.replaceFragment(fragment, this, tag);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the dashboard menu; returning true lets the menu be shown.
        getMenuInflater().inflate(R.menu.activity_dashboard, menu);
        return true;
    }

    /**
     * When nothing is stored locally, a blocking dialog offers to close the app. Otherwise the
     * error is shown through the helper unless extrasMap or AppFlags.skipDashboardError says to
     * stay silent. An exception in the first phase prints a stack trace and stops the handler
     * before any display.
     */
    @Subscribe
    public final void onDashboardDataErrorEvent(DashboardErrorEvent mDashboardErrorEvent) {
        try {
            // An empty first-region list means no cached dashboard exists to fall back on, so the
            // only option given is to close.
            if (dashboardPresenter.getFirstRegion().length() == 0) {
                new AppDialogs(this, this.getResources().getString(io.id123.responderid.R.string.force_relonch_msg), this.getResources().getString(io.id123.responderid.R.string.close_app), new DialogCallback() {
                    @Override
                    public void onTextEntered(CharSequence sequence) {
                        throw new NotImplementedError("An operation is not implemented: " + "Not yet implemented");
                    }

                    @Override
                    public void onOptionSelected(int country, String phone, String email, Organization mFirstOccurringRegion) {
                        throw new NotImplementedError("An operation is not implemented: " + "Not yet implemented");
                    }

                    @Override
                    public void onPositiveButton() {
                        // finishAffinity finishes this activity and every activity below it in the
                        // same task.
                        DashboardNativeActivity.this.finishAffinity();
                    }

                    @Override
                    public void onNegativeButton() {
                        throw new NotImplementedError("An operation is not implemented: " + "Not yet implemented");
                    }
                });
                return;
            }
            if (this.extrasMap) {
                return;
            }
            if (AppFlags.skipDashboardError) {
                return;
            }
        } catch (Exception mException) {
            mException.printStackTrace();
            return;
        }

        try {
            // Reached only when extrasMap and skipDashboardError are both false. The helper
            // receives all layouts, the store, the preferences and this activity, and decides what
            // to show.
            dashboardUtils.refreshDashboard(DashboardNativeActivity.this, linearLayoutViewPager, linearNoAddedCard, parentErrorLayout, false, buttonOpenCard,
                    mDashboardErrorEvent, dashboardPresenter, sharedPreferenceData, this, coordinatorLayout);

            AppFlags.skipDashboardError = false;

        } catch (Exception mException) {
        }
    }

    @Subscribe
    public final void onDashboardDataResponseEvent(SyncSuccessEvent mDashboardResponseEvent) {
        // The error layout is hidden on every success, even when extrasMap then stops any loading.
        parentErrorLayout.setVisibility(View.GONE);
        if (!this.extrasMap) {
            String region;
            if (!!mDashboardResponseEvent.getResponse().getCards().isEmpty()) {
                UserSession session = UserSession.Companion.getInstance();
                if (session != null) {
                    session.setDashboardHasData(false);
                }
            } else {
                UserSession session = UserSession.Companion.getInstance();
                if (session != null) {
                    session.setDashboardHasData(true);
                }
            }

            region = mDashboardResponseEvent.getSourceTag();
            // With cards, this call is always reached. The region from the event is passed along
            // with this activity in both listener positions.
            this.loadDashboardData(mDashboardResponseEvent, DashboardNativeActivity.this, DashboardNativeActivity.this, region);
        }
    }

    @Override
    protected void attachBaseContext(Context context) {
        // The saved language, as every other screen applies it; LanguageAdapter restarts this
        // screen to show a newly chosen one.
        super.attachBaseContext(app.common.LocaleHelper.setLocale(context, app.common.LocaleHelper.getLocale(context)));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The swipe layout stops accepting events so gestures arriving during teardown are not
        // handled.
        swipeRefreshLayout.setAcceptEvents(false);
        if (this.orientationListener != null) {
            OrientationManager.getInstance().removeListener(this.orientationListener);
        }
        if (this.rotationObserver != null) {
            getContentResolver().unregisterContentObserver(this.rotationObserver);
        }

        // Both adapter timers are cancelled when they exist, so they do not keep running after the
        // activity is gone.
        if (this.cardPagerAdapter != null) {
            CardPagerAdapter adapter = this.cardPagerAdapter;
            if (adapter.barcodeTimer != null) {
                adapter = this.cardPagerAdapter;
                adapter.barcodeTimer.cancel();
            }

            adapter = this.cardPagerAdapter;
            if (adapter.animationTimer != null) {
                adapter = this.cardPagerAdapter;
                adapter.animationTimer.cancel();
            }
        }

    }

    /**
     * Registration errors produce no action: stored regions and the saved region list stay as they
     * were.
     */
    @Subscribe
    public final void onGetRegionsRegistrationErrorServerEvent(RegionRegistrationErrorEvent mRegionRegistrationErrorServer) {
    }

    /**
     * Brings local region data in line with the server: rows with stale e-mails and rows for
     * regions the server no longer lists are deleted, then the server's region ids are saved. Any
     * exception in this block is swallowed. The fragment check at the end runs whatever happened
     * above.
     */
    @Subscribe
    public final void onGetRegionsRegistrationSuccessServerEvent(RegionRegistrationsResponseEvent mRegionRegistrationsResponseServerEvent) {
        try {
            if (StringsKt.equals(mRegionRegistrationsResponseServerEvent.getResponse().getStatus(), "success", false)) {
                ArrayList<String> serverRegionList = new ArrayList<>();
                List<RegionGroup> regionEntries = mRegionRegistrationsResponseServerEvent.getResponse().getRegions();

                // Removes local rows of regions whose stored e-mail is no longer registered there
                for (RegionGroup mRegionEntry : regionEntries) {
                    // Null ids are left out, so serverRegionList holds only real ids and serves as
                    // the keep-list for the pruning step below.
                    String regionId = mRegionEntry.getRegionId();
                    if (regionId != null) {
                        serverRegionList.add(regionId);
                    }

                    // With no presenter this is null, and the e-mail comparison then works on a
                    // null stored value.
                    String userEmails = dashboardPresenter != null ? dashboardPresenter.getUserEmail(mRegionEntry.getRegionId()) : null;
                    if (!StringsKt.equals(userEmails, "", false)) {
                        ArrayList<String> emailsList = new ArrayList<>();
                        mRegionEntry.getEmails();
                        // Collects every e-mail registered for this region on the server,
                        // duplicates included, to compare with the one stored locally.
                        List<RegionEntry> regionDetails = mRegionEntry.getEmails();

                        for (RegionEntry mRegionDetailEntry : regionDetails) {
                            emailsList.add(mRegionDetailEntry.getEmail());
                        }

                        if (!CollectionsKt.contains(emailsList, userEmails)) {
                            if (dashboardPresenter == null) {
                                continue;
                            }
                            dashboardPresenter.deleteRegionRows("iDeeDashboardUserInfo", mRegionEntry.getRegionId());
                        }
                    }
                }

                // Removes local regions that the server no longer returns
                try {
                    ArrayList<String> dbRegionList = new ArrayList<>();
                    ArrayList<String> storedRegions = dashboardPresenter.getUserRegions();
                    // A null result from the store is treated as an empty list, so nothing is
                    // pruned.
                    if (storedRegions != null) {
                        dbRegionList.addAll(storedRegions);
                    }

                    for (String dbRegion : dbRegionList) {
                        // Example: the server returns regions A and B while the store holds A, B
                        // and C. Only C's rows are deleted.
                        if (!serverRegionList.contains(dbRegion)) {
                            if (dashboardPresenter == null) {
                                continue;
                            }
                            dashboardPresenter.deleteRegionRows("iDeeDashboardUserInfo", dbRegion);
                        }
                    }
                } catch (Exception mException) {
                }

                try {
                    // Saved after pruning and in its own try, so a pruning failure does not stop
                    // the save. If the server returns no regions, an empty list is stored and
                    // every stored region is deleted above.
                    sharedPreferenceData.putStringList(Id123Application.Companion.getAppContext(), "USER_REGION_LIST", serverRegionList);
                } catch (Exception mException) {
                }
            }
        } catch (Exception mException) {
        }

        // The follow-up runs only when no fragment is on screen, and it runs even if the status
        // check failed or an exception was swallowed above.
        if (getSupportFragmentManager().getFragments().size() == 0) {
            onRegionRegistrationsResponseEvent(mRegionRegistrationsResponseServerEvent);
        }

    }

    /**
     * Shows the message of the first error in the event. If the list is empty or the cast fails,
     * the exception is swallowed and nothing is shown, though the flag has already been cleared.
     */
    @Subscribe
    public final void onIssueCardServerErrorEvent(CardIssueError issueCardErrorEvent) {
        if (awaitingCardDetailResponse) {
            awaitingCardDetailResponse = false;
            try {
                AppUtils.showSnackbarOnLayout(coordinatorLayout, ((CardResponse.ErrorInfo) issueCardErrorEvent.getErrors().get(0)).getErrorMessage(), true);
            } catch (Exception mException) {
            }
        }

    }

    /**
     * Chooses the next card-creation screen from nextStepAction. "check-card-exists" opens
     * security questions. "create-card" or "update-card" opens CardCreateFragment. "upload-photo"
     * opens photo upload. "confirm-update" opens signature or confirm info. Any other action
     * returns without navigating.
     */
    @Subscribe
    public final void onIssueCardServerEvent(CardResult issueCardResponseEvent) {
        if (awaitingCardDetailResponse) {
            awaitingCardDetailResponse = false;
            if (StringsKt.equals(issueCardResponseEvent.getCard().getStatus(), "success", true)) {
                AbstractCardFragment stepFragment;
                String stepTag;
                Bundle stepBundle;
                UserSession session = UserSession.Companion.getInstance();
                if (session != null) {
                    String cardId = issueCardResponseEvent.getCard().getCard().getCardId();
                    // The issued card's id is stored in the session before any screen opens, so
                    // the step fragments can read it.
                    session.setCardId(cardId);
                }

                if (StringsKt.equals(issueCardResponseEvent.getCard().getNextStepAction(), "check-card-exists", true)) {
                    stepFragment = new CreateCardSecurityQuestionsFragment();
                    stepTag = CreateCardSecurityQuestionsFragment.TAG;
                    stepBundle = new Bundle();
                } else if (!StringsKt.equals(issueCardResponseEvent.getCard().getNextStepAction(), "create-card", true) && !StringsKt.equals(issueCardResponseEvent.getCard().getNextStepAction(), "update-card", true)) {
                    if (StringsKt.equals(issueCardResponseEvent.getCard().getNextStepAction(), "upload-photo", true)) {
                        stepFragment = new PhotoUploadFragment();
                        stepTag = PhotoUploadFragment.stepName2;
                        stepBundle = new Bundle();
                    } else {
                        if (!StringsKt.equals(issueCardResponseEvent.getCard().getNextStepAction(), "confirm-update", true)) {
                            return;
                        }
                        Boolean cardEditable = issueCardResponseEvent.getCard().getCard().getCardEditable();
                        // Only an editable card whose design asks for a signature goes to the
                        // signature screen. Every other "confirm-update" falls through to
                        // CreateCardConfirmInfoFragment.
                        if (cardEditable) {
                            Boolean signature = issueCardResponseEvent.getCard().getCard().getCardDesign().getSignature();
                            if (signature) {
                                UserSession signatureSession = UserSession.Companion.getInstance();
                                if (signatureSession != null) {
                                    String cardId = issueCardResponseEvent.getCard().getCard().getCardId();
                                    signatureSession.setCardId(cardId);
                                }

                                // Uses replaceFragmentWithDeep and returns early, so this path
                                // skips the shared first-step call below.
                                AppUtils.replaceFragmentWithDeep(new CreateCardAddSignatureFragment(), this, CreateCardAddSignatureFragment.tag, new Bundle(), 0, null, null, issueCardResponseEvent.getCard().getCard(), issueCardResponseEvent.getCard().getCard().getOrganization(), false, false, true);
                                return;
                            }
                        }

                        stepFragment = new CreateCardConfirmInfoFragment();
                        stepTag = CreateCardConfirmInfoFragment.TAG;
                        stepBundle = new Bundle();
                    }
                } else {
                    stepFragment = new CardCreateFragment();
                    stepTag = CardCreateFragment.screenName;
                    stepBundle = new Bundle();
                }

                // All non-signature steps share this call. It passes the card, its organization
                // and the card's isUpdateProfile flag.
                AppUtils.replaceFragmentWithFirstStep(stepFragment, this, stepTag, stepBundle, 0, null, null, issueCardResponseEvent.getCard().getCard(), issueCardResponseEvent.getCard().getCard().getOrganization(), false, issueCardResponseEvent.getCard().getCard().getCardDetails(), true, true);
            }
        }
    }

    /**
     * Any region metadata error clears the user-info-required flag first. A session error code,
     * combined with a non-empty "SUCCESS_DASHBOARD" preference, goes to session handling. Every
     * other case shows a mapped message in a snackbar. Example: a session code with an empty saved
     * dashboard falls through to the snackbar.
     */
    @Subscribe
    public final void onNotificationMetaDataErrorEvent(RegionMetaDataErrorEvent regionMetaDataErrorEvent) throws Exception {
        UserSession session = UserSession.Companion.getInstance();
        session.setUserInfoRequired(false);
        if (new ErrorMessages().getSessionErrorCodes().contains(regionMetaDataErrorEvent.getErrorCode())) {
            CharSequence savedDashboard = sharedPreferenceData.getString(this, "SUCCESS_DASHBOARD");
            if (savedDashboard.length() > 0) {
                AppUtils.handleSessionError(this, sharedPreferenceData, regionMetaDataErrorEvent.getErrorCode(), regionMetaDataErrorEvent.getErrorMessage());
                return;
            }
        }

        String message = ErrorMessages.getErrorMessage(this, regionMetaDataErrorEvent.getErrorCode(), regionMetaDataErrorEvent.getErrorMessage());
        AppUtils.showSnackbarOnLayout(coordinatorLayout, message, true);
    }

    /**
     * Same flow as the region metadata overload, applied to notification metadata errors.
     */
    @Subscribe
    public final void onNotificationMetaDataErrorEvent(MetaErrorResult notificationErrorEvent) throws Exception {
        UserSession session = UserSession.Companion.getInstance();
        session.setUserInfoRequired(false);
        if (new ErrorMessages().getSessionErrorCodes().contains(notificationErrorEvent.getErrorCode())) {
            CharSequence savedDashboard = sharedPreferenceData.getString(this, "SUCCESS_DASHBOARD");
            if (savedDashboard.length() > 0) {
                AppUtils.handleSessionError(this, sharedPreferenceData, notificationErrorEvent.getErrorCode(), notificationErrorEvent.getErrorMessage());
                return;
            }
        }

        String message = ErrorMessages.getErrorMessage(this, notificationErrorEvent.getErrorCode(), notificationErrorEvent.getErrorMessage());
        AppUtils.showSnackbarOnLayout(coordinatorLayout, message, true);
    }

    /**
     * Sets the bell icon from the unread count and decides whether user info must be requested.
     * Nothing changes unless the status check passes.
     */
    @Subscribe
    @SuppressLint("SetTextI18n")
    public final void onNotificationMetaDataResponseEvent(MetaResponseHolder notificationMetaDateResponseEvent) {
        if (StringsKt.equals(notificationMetaDateResponseEvent.getResponse().getStatus(), "success", true)) {
            if (notificationMetaDateResponseEvent.getResponse().getNotificationCount() != null) {
                NotificationCount notificationCount = notificationMetaDateResponseEvent.getResponse().getNotificationCount();
                String countText = notificationCount.getCount();
                Number count = Integer.valueOf(countText);
                ImageView imageView;
                Resources resources;
                int newDrawableId;
                // Example: a count of "3" selects the active bell and "0" selects the inactive
                // one. Negative counts also select the inactive one.
                if (count.intValue() > 0) {
                    imageView = this.mButtonNotificationBellIcon;
                    resources = this.getResources();
                    newDrawableId = io.id123.responderid.R.drawable.ic_ic_notification_active;
                } else {
                    imageView = this.mButtonNotificationBellIcon;
                    resources = this.getResources();
                    newDrawableId = io.id123.responderid.R.drawable.ic_ic_notification_inactive;
                }
                imageView.setImageDrawable(VectorDrawableCompat.create(resources, newDrawableId, null));
            }

            // Boolean.TRUE.equals treats a null emails value as false. User info is requested only
            // when no fragment is on screen, and otherwise the required flag is cleared.
            if (getSupportFragmentManager().getFragments().size() == 0 && Boolean.TRUE.equals(notificationMetaDateResponseEvent.getResponse().getEmails())) {
                UserSession session = UserSession.Companion.getInstance();
                session.setUserInfoRequired(true);
                this.submitUserInfo();
            } else {
                UserSession session = UserSession.Companion.getInstance();
                session.setUserInfoRequired(false);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home button behaves like the back button. Other items go to the base class.
        if (item.getItemId() == android.R.id.home) {
            this.onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The settings item is looked up again each time the menu is prepared, so the field tracks
        // the current menu.
        menuItem = menu.findItem(io.id123.responderid.R.id.setting_menu_item);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Three outcomes. When user info was required, the flag is cleared and nothing is shown. When
     * a profile update or card activation was pending, both flags are cleared and the error is
     * reported. Otherwise the event is ignored.
     */
    @Subscribe
    public final void onProfileUpdateErrorEvent(ProfileErrorEvent profileErrorEvent) throws Exception {
        UserSession session = UserSession.Companion.getInstance();
        Boolean userInfoRequired;
        if (session == null) {
            userInfoRequired = null;
        } else {
            userInfoRequired = session.isUserInfoRequired();
        }

        boolean required = userInfoRequired;
        String profileErrorMessage;
        if (required) {
            session = UserSession.Companion.getInstance();
            if (session != null) {
                session.setUserInfoRequired(false);
            }
        } else if (this.profileUpdatePending || this.activateCardPending) {
            this.profileUpdatePending = false;
            this.activateCardPending = false;
            if (new ErrorMessages().getSessionErrorCodes().contains(profileErrorEvent.getErrorCode())) {
                CharSequence seq = sharedPreferenceData.getString(this, "SUCCESS_DASHBOARD");
                // A session error is routed to session handling only when a dashboard has been
                // saved before; otherwise it is reported like any other error.
                if (seq.length() != 0) {
                    AppUtils.handleSessionError(this, sharedPreferenceData, profileErrorEvent.getErrorCode(), profileErrorEvent.getErrorMessage());
                } else {
                    profileErrorMessage = ErrorMessages.getErrorMessage(this, profileErrorEvent.getErrorCode(), profileErrorEvent.getErrorMessage());
                    AppUtils.showSnackbar(profileErrorMessage, this, true);
                }
            } else {
                profileErrorMessage = ErrorMessages.getErrorMessage(this, profileErrorEvent.getErrorCode(), profileErrorEvent.getErrorMessage());
                AppUtils.showSnackbar(profileErrorMessage, this, true);
            }

            try {
                // Runs after the error has been reported, whichever way. Code "E208", or the exact
                // already-linked message, also pops the back stack, and any failure in popping is
                // swallowed.
                if ("E208".equals(profileErrorEvent.getErrorCode()) || "Email ID is already linked to another account.".equals(profileErrorEvent.getErrorMessage())) {
                    AppUtils.popBackStackSafe(DashboardNativeActivity.this);
                }
            } catch (Exception mException) {
            }
        }
    }

    /**
     * When the session has marked the next profile update to be ignored, this clears that mark and
     * returns, so exactly one response is skipped. Otherwise it acts only while a profile update
     * or e-mail link is awaited, and it continues only when the status equals "success" without
     * regard to case.
     */
    @Subscribe
    @SuppressLint("StaticFieldLeak")
    public final void onProfileUpdateResponseEvent(ProfileResponseEvent mProfileResponseEvent) throws Exception {
        UserSession.Companion sessionCompanion = UserSession.Companion;
        UserSession session = sessionCompanion.getInstance();
        Boolean ignoreUpdate = session == null ? null : session.getIgnoreNextProfileUpdate();
        if (ignoreUpdate) {
            UserSession currentSession = sessionCompanion.getInstance();
            if (currentSession != null) {
                currentSession.setIgnoreNextProfileUpdate(false);
            }
        } else if (awaitingProfileUpdate || awaitingEmailLink) {
            awaitingProfileUpdate = false;
            if (StringsKt.equals(mProfileResponseEvent.getResponse().getStatus(), "success", true)) {
                UserInfo user = mProfileResponseEvent.getResponse().getUser();
                // A response that carries alternate e-mails replaces the stored list: the old
                // entry is removed and the new list is written under the same key.
                if ((user == null ? null : user.getAlternateEmails()) != null) {
                    sharedPreferenceData.remove(this, "ALTERNATE_EMAILS");
                    UserInfo updatedUser = mProfileResponseEvent.getResponse().getUser();
                    sharedPreferenceData.putList(this, "ALTERNATE_EMAILS",
                            updatedUser != null ? updatedUser.getAlternateEmails() : null);
                    // The token comes from deep-link data. Its "iid" and "email" claims are read
                    // with JwtHelper and saved as a linked e-mail with status "OK".
                    String token = AppUtils.getQueryParam(this, "token");
                    if (!AppUtils.isEmptyOrNull(token)) {
                        if (!awaitingEmailLink) {
                            String iid = new JwtHelper().encrypt(token, "iid");
                            String email = new JwtHelper().encrypt(token, "email");
                            DashboardDatabase database = dashboardPresenter;
                            if (database != null) {
                                database.saveSsoDetails(iid, token, "", email, "OK", "");
                            }
                        }
                        // The last element is taken as the newly linked address. For the list [a,
                        // b] the message reads "<an_additional_email> b
                        // <was_linked_to_your_account>".
                        ArrayList emails = sharedPreferenceData.getList("ALTERNATE_EMAILS");
                        if (emails.size() > 0) {
                            String message = getResources().getString(io.id123.responderid.R.string.an_additional_email)
                                    + " " + emails.get(emails.size() - 1) + " "
                                    + getResources().getString(io.id123.responderid.R.string.was_linked_to_your_account);
                            // A newly linked address that is not the primary e-mail is announced first;
                            // the card activation then continues from the dialog.
                            if (!StringsKt.equals(sharedPreferenceData.getString(this, "EMAIL_ID"),
                                    (String) emails.get(emails.size() - 1), true)) {
                                // Only the OK button does anything. The input, select and cancel
                                // callbacks are empty, so the flow continues only when the user
                                // confirms.
                                new AppDialogs(this, "", message, getResources().getString(io.id123.responderid.R.string.ok),
                                        new DialogCallback() {
                                    @Override
                                    public void onTextEntered(CharSequence input) {}

                                    @Override
                                    public void onOptionSelected(int position, String selectData, String selectDataUrl,
                                            Organization organization) {}

                                    @Override
                                    public void onNegativeButton() {}

                                    // Picks one follow-up. A pending activation runs startCardFlow
                                    // with the stored device token, user token and card id.
                                    // Otherwise an OrganisationResultFragment or
                                    // CardInvitationFragment in FragmentContainer is told the
                                    // e-mail was linked. Failing both, an SSO card check runs with
                                    // the stored SSO values.
                                    @Override
                                    public void onPositiveButton() {
                                        // Inside the anonymous callback, activity state is read
                                        // and written through the activity's static accessors and
                                        // not through its fields.
                                        DashboardNativeActivity activity = DashboardNativeActivity.this;
                                        Fragment fragment = activity.getSupportFragmentManager()
                                                .findFragmentById(io.id123.responderid.R.id.FragmentContainer);
                                        if (DashboardNativeActivity.isCardActivationPending(activity)) {
                                            DashboardNativeActivity.setActivatingCard(activity, true);
                                            new CardDashboard()
                                                    .startCardFlow(activity, null, new TokenRefresher(),
                                                    "responderid123", AppUtils.getVersionString(activity, false),
                                                    activity.getResources()
                                                    .getString(io.id123.responderid.R.string.app_type),
                                                    "responderid123", AppUtils.getQueryParam(activity, "token"),
                                                    DashboardNativeActivity.getSharedPreferenceData(activity)
                                                    .getString(activity, "DEVICE_TOKEN"),
                                                    DashboardNativeActivity.getSharedPreferenceData(activity)
                                                    .getString(activity, "USER_TOKEN"),
                                                    DashboardNativeActivity.getSharedPreferenceData(activity)
                                                    .getString(activity, "CARD_ID_FOR_ACTIVATE_CARD"),
                                                    activity);
                                        } else if (fragment instanceof OrganisationResultFragment) {
                                            ((OrganisationResultFragment) fragment).openSelectedOrganisation();
                                        } else if (fragment instanceof CardInvitationFragment) {
                                            ((CardInvitationFragment) fragment).refreshAdapterItem();
                                        } else {
                                            String versionName = AppUtils.getVersionString(activity, false);
                                            String appType = activity.getResources()
                                                    .getString(io.id123.responderid.R.string.app_type);
                                            String ssoApiToken = DashboardNativeActivity.getSharedPreferenceData(activity)
                                                    .getString(activity, "SSO_API_TOKEN");
                                            String ssoTemplateId = DashboardNativeActivity.getSharedPreferenceData(activity)
                                                    .getString(activity, "SSO_TEMPLATE_ID");
                                            String userToken = DashboardNativeActivity.getSharedPreferenceData(activity)
                                                    .getString(activity, "USER_TOKEN");
                                            String deviceToken = DashboardNativeActivity.getSharedPreferenceData(activity)
                                                    .getString(activity, "DEVICE_TOKEN");
                                            // An empty list and a null argument go to the check,
                                            // together with the "check-card-exists" action and the
                                            // "sso" type.
                                            ArrayList list = new ArrayList<>();
                                            String ssoInstituteId = DashboardNativeActivity.getSharedPreferenceData(activity)
                                                    .getString(activity, "SSO_INSTITUTE_ID");
                                            DashboardNativeActivity.callStartSync(activity, activity,
                                                    "responderid123", versionName, appType, "sso", ssoApiToken,
                                                    ssoTemplateId, userToken, deviceToken, list, null,
                                                    "check-card-exists", ssoInstituteId);
                                        }
                                        // The attempt is logged and the activation state updated
                                        // after any of the three branches.
                                        Analytics.logEvent(Analytics.CARD_ACTIVATION, "status", "attempt");
                                        AppUtils.clearSsoPrefs(activity,
                                                DashboardNativeActivity.getSharedPreferenceData(activity));
                                    }
                                });
                                // Returning here means the direct activation below never runs at
                                // the same time as the dialog; the dialog's confirm handler takes
                                // its place.
                                return;
                            }
                        }
                    }
                } else {
                    // When the user has no alternate e-mails, an empty list is stored, which
                    // overwrites any earlier list.
                    sharedPreferenceData.putList(this, "ALTERNATE_EMAILS", new ArrayList<>());
                }
                // Reached when no announcement is shown: the user has no alternate e-mails, the
                // deep link has no token, the list is empty, or the last address matches the
                // primary EMAIL_ID without regard to case.
                activatingCard = true;
                new CardDashboard().startCardFlow(this, null, new TokenRefresher(), "responderid123",
                        AppUtils.getVersionString(this, false),
                        getResources().getString(io.id123.responderid.R.string.app_type), "responderid123",
                        AppUtils.getQueryParam(this, "token"),
                        sharedPreferenceData.getString(this, "DEVICE_TOKEN"),
                        sharedPreferenceData.getString(this, "USER_TOKEN"),
                        sharedPreferenceData.getString(this, "CARD_ID_FOR_ACTIVATE_CARD"), this);
            }
        }
    }

    /**
     * Push-token errors are ignored, and the stored token keeps its earlier value.
     */
    @Subscribe
    public final void onPushDeviceNotificationTokenErrorEvent(PushTokenErrorEvent errorEvent) {}

    /**
     * Stores the token from the response under DEVICE_NOTIFICATION_TOKEN.
     */
    @Subscribe
    public final void onPushDeviceNotificationTokenResponseEvent(PushTokenResponseEvent pushDeviceNotificationTokenResponseEvent) {
        sharedPreferenceData.putString(this, "DEVICE_NOTIFICATION_TOKEN",
                pushDeviceNotificationTokenResponseEvent.getResponse().getData().getToken());
    }

    /**
     * Both SSO token outcomes go straight to CardDashboard, which holds the refresh handling.
     */
    @Subscribe
    public final void onRefreshSSOTokenErrorEvent(RefreshSsoTokenErrorEvent errorEvent) {
        dashboardUtils.onCardListEvent(errorEvent);
    }

    @Subscribe
    public final void onRefreshSSOTokenEvent(RefreshSsoTokenEvent tokenEvent) {
        dashboardUtils.onSyncEvent(tokenEvent);
    }

    /**
     * Runs only when the status is "success" and both the metadata and its region are present. A
     * non-null invitation count is stored, then the label is chosen: 0 gives the "no pending"
     * text, 1 the singular text, and any other value such as 3 gives "<you_have> 3
     * <card_invitations_count>.".
     */
    @Subscribe
    @SuppressLint("SetTextI18n")
    public final void onRegionMetaDataResponseEvent(MetaResponseHolder regionMetaDateResponseEvent) {
        if (StringsKt.equals(regionMetaDateResponseEvent.getResponse().getStatus(), "success", true)
                && regionMetaDateResponseEvent.getResponse().getMetaData() != null) {
            NotificationMetaData metaData = regionMetaDateResponseEvent.getResponse().getMetaData();
            if (metaData.getRegion() != null) {
                Integer invitationCount = metaData.getCardInvitationCount();
                if (invitationCount != null) {
                    sharedPreferenceData.putInt(this, "NEW_CARD_INVITATION_COUNT", invitationCount);
                }
                String text;
                if (invitationCount != null && invitationCount.intValue() == 0) {
                    text = getResources().getString(io.id123.responderid.R.string.you_have_no_pending_card_invitations);
                } else if (invitationCount != null && invitationCount.intValue() == 1) {
                    text = getResources().getString(io.id123.responderid.R.string.you_have_pending_card_invitation);
                } else {
                    cardInvitationCountText = "" + invitationCount;
                    text = getResources().getString(io.id123.responderid.R.string.you_have) + " "
                            + cardInvitationCountText + " "
                            + getResources().getString(io.id123.responderid.R.string.card_invitations_count) + ".";
                }
                cardInvitationCount.setText(text);
                // The profile photo is refreshed after every successful region update.
                updateProfilePhoto();
            }
        }
    }

    /**
     * On every resume of a registered user, a sync starts and the pager redraws from its current
     * data. An unregistered user gets neither.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Resumed, the screen may commit again (the scanner button waits for this)
        commitAllowed = true;
        if (!sharedPreferenceData.getBoolean(this, "IS_NOT_REGISTERED")) {
            setupDashboard(this, this);
            refreshPager();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Once the state is saved, a commit would be lost until the next resume
        commitAllowed = false;
        super.onSaveInstanceState(outState);
    }

    /**
     * Sync failures go to the static handleSyncError with this activity.
     */
    @Subscribe
    public final void onSyncErrorEvent(BackgroundSyncErrorEvent errorEvent) {
        handleSyncError(this);
    }

    /**
     * Builds a UserInfo from the stored e-mail and user token, then re-writes both tokens
     * encrypted with credentialKey. The value read under each key is written back to that same
     * key.
     */
    @Subscribe
    public final void onSyncResponseEvent(BackgroundSyncSuccessEvent mDashboardResponseEvent) {
        UserInfo user = new UserInfo();
        user.setEmail(sharedPreferenceData.getString(this, "EMAIL_ID"));
        user.setUserToken(sharedPreferenceData.getString(this, "USER_TOKEN"));
        sharedPreferenceData.putEncrypted(this, "USER_TOKEN", sharedPreferenceData.getString(this, "USER_TOKEN"),
                credentialKey);
        sharedPreferenceData.putEncrypted(this, "DEVICE_TOKEN", sharedPreferenceData.getString(this, "DEVICE_TOKEN"),
                credentialKey);
        // The user is saved for the synced region whether or not the response holds cards.
        dashboardPresenter.saveUserInfo(user, null, mDashboardResponseEvent.getSourceTag());
        // The region's card rows are cleared in both cases. With no cards, both widget "no card"
        // flags are set and the selection is cleared; with cards, the deduplicated list is saved.
        // Both paths then pass the cards to saveCardFields.
        if (mDashboardResponseEvent.getResponse().getCards().size() == 0) {
            if (dashboardPresenter != null) {
                dashboardPresenter.deleteRegionRows("iDeeDashboardCardInfo", mDashboardResponseEvent.getSourceTag());
            }
            sharedPreferenceData.putBoolean(this, "ID_CARD_WIDGETS_NO_CARD", true);
            sharedPreferenceData.putBoolean(this, "ID_CARD_WIDGETS_NO_CARD_FIRST", true);
            dashboardUtils.saveCardFields(mDashboardResponseEvent.getResponse().getCards(), dashboardPresenter,
                    mDashboardResponseEvent.getSourceTag());
            cardId = null;
        } else {
            // Only the first widget flag is reset here. The "_FIRST" flag keeps whatever value an
            // earlier empty sync gave it.
            sharedPreferenceData.putBoolean(this, "ID_CARD_WIDGETS_NO_CARD", false);
            if (dashboardPresenter != null) {
                dashboardPresenter.deleteRegionRows("iDeeDashboardCardInfo", mDashboardResponseEvent.getSourceTag());
            }
            if (dashboardPresenter != null) {
                dashboardPresenter.saveCards(dashboardUtils.removeDuplicateCards(mDashboardResponseEvent.getResponse().getCards()),
                        mDashboardResponseEvent.getSourceTag());
            }
            dashboardUtils.saveCardFields(mDashboardResponseEvent.getResponse().getCards(), dashboardPresenter,
                    mDashboardResponseEvent.getSourceTag());
        }
        // Runs after either branch, so completion follows the data being written.
        onSyncCompleted();
    }

    /**
     * Hides the toolbar header before the search fragment is added under the tag "Search
     * Directory".
     */
    public final void openAddCardSearchFragment(View view) {
        dashboardUtils.hideToolbarElements(toolbar, menuItem, topHeaderLayout, false);
        AppUtils.replaceFragment(new OrganisationSearchFragment(), this, "Search Directory");
    }

    public final void openCardInvitation(View view) {
        AppUtils.replaceFragment(new CardInvitationFragment(), this, CardInvitationFragment.Companion.getTAG());
    }

    /**
     * Terms and feedback open the same fragment under the same tag. Terms passes the card's terms
     * URL with an empty feedback URL, and feedback passes the card's feedback URL with an empty terms URL.
     */
    @Override
    public void onTermsOfUse(Card card) {
        AppUtils.replaceFragmentWithUrls(this, new WebPageFragment(), WebPageFragment.TAG, new Bundle(),
                "", card.getTermsUrl());
    }

    @Override
    public void onGiveFeedback(Card card) {
        AppUtils.replaceFragmentWithUrls(this, new WebPageFragment(), WebPageFragment.TAG, new Bundle(),
                card.getFeedbackUrl(), "");
    }

    /**
     * Checks the flags in order: activation first, then sync, then the card-count rule. Only the
     * first flag found set is cleared, so an activation and a sync that overlap need two calls.
     * The dialog is dismissed only when it exists, is showing, and, except in the default case
     * with cards present, the activity is not finishing. An IllegalArgumentException is printed
     * and swallowed.
     */
    @Override
    public void hideProgress() {
        try {
            if (activatingCard) {
                activatingCard = false;
                if (isFinishing()) {
                    return;
                }
                if (!progressDialog.isShowing()) {
                    return;
                }
            } else if (syncInProgress) {
                syncInProgress = false;
                if (isFinishing()) {
                    return;
                }
                if (!progressDialog.isShowing()) {
                    return;
                }
            } else {
                // With no database the region counts as having cards, so the dialog is then
                // dismissed only if it is showing.
                boolean noCardsInRegion = dashboardPresenter != null
                        && dashboardPresenter.countCardsInRegion(sharedPreferenceData.getString(this, "DEFAULT_REGION")) == 0;
                if (!noCardsInRegion && !showProgressAlways) {
                    if (progressDialog == null || !progressDialog.isShowing()) {
                        return;
                    }
                } else {
                    if (isFinishing()) {
                        return;
                    }
                    if (progressDialog == null || !progressDialog.isShowing()) {
                        return;
                    }
                }
            }
            progressDialog.dismiss();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing until the pager adapter exists. Otherwise the adapter rebinds its pages from
     * current data.
     */
    public final void refreshPager() {
        CardPagerAdapter adapter = cardPagerAdapter;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Acts only when a photo URL is stored. The image first shows the vector placeholder. When the
     * stored URL equals the database's "user_photo" without regard to case, the cached bytes are
     * decoded; if there are no bytes, a reload is posted. A different URL posts a fresh load
     * instead.
     */
    public void updateProfilePhoto() {
        if (!AppUtils.isEmptyOrNull(sharedPreferenceData.getString(this, "USER_PROFILE_PHOTO"))) {
            imageUserPhoto.setImageBitmap(null);
            imageUserPhoto.setImageDrawable(VectorDrawableCompat.create(getResources(),
                    io.id123.responderid.R.drawable.ic_ic_profile_name, null));
            String photoUrl = sharedPreferenceData.getString(this, "USER_PROFILE_PHOTO");
            DashboardDatabase database = dashboardPresenter;
            if (StringsKt.equals(photoUrl, database == null ? null : database.getUserInfoString("user_photo"), true)) {
                byte[] photoBytes = dashboardPresenter.getUserInfoBlob("user_photo_byte_array");
                if (photoBytes != null) {
                    imageUserPhoto.setImageBitmap(AppUtils.decodeBitmap(photoBytes));
                } else {
                    DashboardNativeActivity activity = this;
                    // Posting to the view queues the reload on the UI thread after the current
                    // work, so the placeholder shows first.
                    imageUserPhoto.post(() -> refreshUserPhoto(activity));
                }
            } else {
                DashboardNativeActivity activity = this;
                imageUserPhoto.post(() -> loadUserPhoto(activity));
            }
        }
        DashboardNativeActivity activity = this;
        // Always scheduled, even when no photo URL is stored, and runs one second later on the
        // handler's thread.
        new Handler().postDelayed(() -> notifyAdapterChanged(activity), 1000L);
    }

    /**
     * During an activation or sync the dialog is always wanted. Otherwise it appears only when the
     * default region has no cards or showProgressAlways is set. An existing dialog that is showing
     * is reused, and none is opened while finishing. If a check throws, a new dialog is shown
     * anyway.
     */
    @Override
    public void showProgress() {
        if (!activatingCard && !syncInProgress) {
            boolean noCardsInRegion = dashboardPresenter != null
                    && dashboardPresenter.countCardsInRegion(sharedPreferenceData.getString(this, "DEFAULT_REGION")) == 0;
            if (!noCardsInRegion && !showProgressAlways) {
                return;
            }
        }
        try {
            if (isFinishing()) {
                return;
            }
            if (progressDialog != null && progressDialog.isShowing()) {
                return;
            }
            progressDialog = WaitDialog.createWaitDialog(this);
        } catch (Exception e) {
            progressDialog = WaitDialog.createWaitDialog(this);
        }
    }

    /**
     * Sets the rule that showProgress and hideProgress read when no activation or sync is running.
     */
    @Override
    public void setLoading(boolean z) {
        showProgressAlways = z;
    }

    /**
     * The flag that FragmentRefresher.getSavedFlag reads and setNativeFlag writes; it is static, so
     * every instance and every caller of Companion sees the same value.
     */
    public static final boolean isDashboardActive() {
        return frontActivityFlag;
    }

    /**
     * Region handed to the region login fragment that the email picker opens.
     */
    public static final String getCurrentRegion(DashboardNativeActivity activity) {
        return activity.currentRegion;
    }

    public static final void setMigrationPopupShown(DashboardNativeActivity activity, boolean shown) {
        activity.migrationPopupShown = shown;
    }

    /**
     * Read by the activation dialog of onProfileUpdateResponseEvent: a pending activation is run
     * before anything else.
     */
    public static final boolean isCardActivationPending(DashboardNativeActivity activity) {
        return activity.activateCardPending;
    }

    public static final void setActivatingCard(DashboardNativeActivity activity, boolean activating) {
        activity.activatingCard = activating;
    }

    private boolean isSyncInProgress() {
        return syncInProgress;
    }

    /**
     * Applies the stored light or dark mode choice to this screen before its views are bound.
     */
    private void prepareLayout() {
        AppUtils.applyDarkMode(this.sharedPreferenceData, this);
    }

    /**
     * Closes the dialog fragments that are open, so the notification question is the only dialog
     * on screen.
     */
    private void dismissPopups() {
        companion.refreshFragments(getSupportFragmentManager());
    }

    /**
     * Reads the cards stored for the DEFAULT_REGION back into cards, in place, so the pager built
     * next shows that region.
     */
    private void loadRegionCards() {
        this.cards = this.dashboardUtils.loadCachedCards(this, this.dashboardPresenter, this.cards);
    }

    /**
     * Lets handleLoginToken throw any Throwable without declaring it: unchecked ones are thrown as
     * they are and checked ones are wrapped.
     */
    private static RuntimeException rethrowUnchecked(Throwable thrown) {
        if (thrown instanceof RuntimeException) {
            return (RuntimeException) thrown;
        }
        if (thrown instanceof Error) {
            throw (Error) thrown;
        }
        return new RuntimeException(thrown);
    }

    /**
     * A failed background sync ends the sync state and the pull-to-refresh spinner; the cards
     * already shown stay.
     */
    private static void handleSyncError(DashboardNativeActivity activity) {
        activity.syncInProgress = false;
        if (activity.swipeRefreshLayout != null) {
            activity.swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Runs after onSyncResponseEvent has written the synced cards: the pager is redrawn from the
     * stored cards of the default region.
     */
    private void onSyncCompleted() {
        this.syncInProgress = false;
        if (this.swipeRefreshLayout != null) {
            this.swipeRefreshLayout.setRefreshing(false);
        }
        loadRegionCards();
        refreshPager();
    }

    // ---- AuthView, ProgressView, CardListener and IntCallback members no slice declared

    /**
     * The dashboard reports errors in snackbars and dialogs only, so there is no error text to clear
     * before a request.
     */
    @Override
    public void clearErrors() {
    }

    @Override
    public void showProgress(boolean visible) {
        if (visible) {
            showProgress();
        } else {
            hideProgress();
        }
    }

    @Override
    public void setProgressVisible(boolean visible) {
        if (visible) {
            showProgress();
        } else {
            hideProgress();
        }
    }

    // The card pager's help and delete actions: help opens the card's contacts (onCardUpdated),
    // delete asks for confirmation first (onCardSelected).
    @Override
    public void onGetHelp(Card card) {
        onCardUpdated(card);
    }

    @Override
    public void onDeleteCard(Card card) {
        onCardSelected(card);
    }

    // The pager of this screen never adds, changes, fails or closes a card through the listener.
    @Override
    public void onCardAdded(Card card) {
    }

    @Override
    public void onCardChanged(Card card) {
    }

    @Override
    public void onCardError(Card card) {
    }

    @Override
    public void onCardClosed(Card card) {
    }
}
