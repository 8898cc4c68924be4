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
import app.auth2.CardCollector;
import app.auth2.CardDashboard;
import app.auth2.DashboardRouter;
import app.auth2.ProgressView;
import app.auth2.SyncManager;
import app.common.AppUtils;
import app.common.CountryInfoJson;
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
                // The e_2 check runs before the children are visited, so a parent's A2 call always
                // happens ahead of any A2 call on its descendants.
                if (fragment instanceof DialogFragment) {
                    ((DialogFragment) fragment).A2();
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

    private static boolean frontActivityFlag;
    public static final DashboardNativeActivity.FragmentRefresher companion = new DashboardNativeActivity.FragmentRefresher(null);
    private RelativeLayout emptyStateLayout;
    private RelativeLayout addCardLayout;
    private RelativeLayout bottomHeaderLayout;
    private RelativeLayout cardPanelLayout;
    private RelativeLayout noCardLayout;
    private TextView headerActionView;
    private TextView tUserName;
    private WaitDialog waitDialog;
    private TextView alertUpdate;
    private TextView userNameText;
    private DashboardDatabase dashboardPresenter;
    private TextView errorPageCardNotAvalMsg;
    private TextView errorPageTryAgainMsg;
    private MenuItem menuItem;
    private TextView errorPageSomethingMsg;
    private TextView usernameButton;
    private String mRegionName;
    private TextView mCardInvitationCount;
    private FrameLayout frameLayout;
    /**
     * Set from onPageSelected to the pager position the user lands on.
     */
    private int selectedCardIndex;
    private ImageView notificationBellIcon;
    /**
     * Cleared the first time page 0 is selected while it is set, which also triggers one adapter
     * refresh.
     */
    private boolean mCardsLoading;
    private ImageView helpIcon;
    private boolean mDeferredUpdate;
    private RecyclerView recyclerView;
    private boolean mCardsRefreshing;
    private boolean isPinNotSet;
    private boolean mCardActivated;
    private boolean mActivateCardPending;
    private boolean awaitingCardDetailResponse;
    private boolean mIsAliasEmailMatched;
    private boolean isFirstLoad;
    private boolean firstLoad;
    private boolean hasCards;
    private OrientationManager.OrientationListener busSubscriber;
    private boolean needsReload;
    private boolean mActivityPaused;
    private boolean isDeviceMatched;
    private RelativeLayout relativeEmailSelectionPopup;
    private boolean awaitingCardDetailInfo;
    private ListView emailListView;
    private boolean mHasCards;
    private TextView cancelButton;
    private boolean mGeneratedId;
    private boolean isEmailPopupShown;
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
    /**
     * The two HashMaps are created here; no code shown reads or writes them.
     */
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
    private SyncManager mActivateCardHelper = new SyncManager();
    private NotificationRepository cardRepository = new NotificationRepository();
    private DashboardRouter apiClient = new DashboardRouter();
    private AuthPresenter notificationHelper = new AuthPresenter();
    private AddCredentialApi mAnalyticsTracker = new AddCredentialApi();
    private CardCollector cardCollector = new CardCollector();
    private SharedPreferenceData sharedPreferenceData = new SharedPreferenceData();
    private ArrayList<CountryItem> countryList = new ArrayList<>();
    private CardDashboard dashboardUtils = new CardDashboard();
    /**
     * Filled in setupDashboard from NEW_CARD_INVITATION_COUNT and later placed into the invitation
     * message for counts other than zero and one.
     */
    private String cardInvitationCountText = "";
    private final EmailRegistrationRequester listener = new EmailRegistrationRequester();
    private final RegistrationRequester callback = new RegistrationRequester();
    private String cardId = "";
    private String mDeviceId = "";
    private String regionName = "";
    private String currentRegionId = "";
    private final HashMap<String, Object> cardCache = new HashMap<>();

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
        ArrayList<CountryItem> loadedCountries = new CountryInfoJson().loadJSONFromAssetsFolder(this);
        Intrinsics.checkNotNullExpressionValue(loadedCountries, "CountryInfoJson().loadJSONFromAssetsFolder(this)");
        this.countryList = loadedCountries;
        this.dashboardPresenter = new DashboardDatabase(this);
        this.cardCollector = new CardCollector();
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
                            PushNotificationFragment.Companion.getFragmentTag(), this.getIntent().getExtras(), true);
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
                    CustomViewPager pager = DashboardNativeActivity.getViewPagerDashboardCard(DashboardNativeActivity.this);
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
                    CustomViewPager pager = DashboardNativeActivity.getViewPagerDashboardCard(DashboardNativeActivity.this);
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
                    DashboardNativeActivity.setSelectedCardId(activity,
                            ((Card) DashboardNativeActivity.getCards(activity).get(position)).getId());
                }

                // The card branch covers every position before the last list entry. With three
                // cards, positions 0 and 1 announce a card, while position 2 takes the actions
                // branch, as does any position when the list is empty.
                if (DashboardNativeActivity.getCards(activity).size() > 0
                        && position < DashboardNativeActivity.getCards(activity).size() - 1) {
                    CustomViewPager pager = DashboardNativeActivity.getViewPagerDashboardCard(activity);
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

                    TextView headerText = DashboardNativeActivity.getTopHeaderText(activity);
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
                    CustomViewPager pager = DashboardNativeActivity.getViewPagerDashboardCard(activity);
                    if (pager == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("viewPagerDashboardCard");
                    }
                    pager.announceForAccessibility(activity.getString(R.string.cards_dashboard,
                            activity.getString(R.string.app_name),
                            activity.getString(R.string.dashboard_desc)));
                    TextView headerText = DashboardNativeActivity.getTopHeaderText(activity);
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

        TextView userNameView = this.tUserName;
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
                this.loadUserPhoto();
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
                // The calls are skipped only when the current fragment passes all three instanceof
                // checks and CURRENT_REGION is non-empty; in every other case, including a null
                // fragment, they run.
                if (currentFragment instanceof SettingsFragment && currentFragment instanceof NotificationDetailFragment
                        && currentFragment instanceof NotificationFragment) {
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
                this.dashboardUtils.createCard(this, layout, this.mActivateCardHelper, "responderid123",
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
                this.dashboardUtils.requestRegistration(this, AppUtils.getVersionString(this, false),
                        this.getResources().getString(R.string.app_type),
                        preferences.getString(this, "USER_TOKEN"),
                        preferences.getString(this, "DEVICE_TOKEN"),
                        preferences.getString(this, "DEVICE_ID"),
                        this, this.listener, this.dashboardPresenter);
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
                new Handler().postDelayed(() -> launchDashboardAction(activity), 2000L);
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
            countView = this.mCardInvitationCount;
            if (countView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mCardInvitationCount");
            }
            countText = this.getResources().getString(R.string.you_have_no_pending_card_invitations);
        } else if (!StringsKt.equals(invitationCount, "1", true)) {
            // For other counts this view is first given the text built from the cached
            // cardInvitationCountText; the setText at the end then replaces it with the fresh
            // count. A count of 3 leaves you_have, then 3, then card_invitations_count and a
            // period.
            TextView previousCountView = this.mCardInvitationCount;
            if (previousCountView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mCardInvitationCount");
            }
            previousCountView.setText(this.getResources().getString(R.string.you_have) + " " + this.cardInvitationCountText + " "
                    + this.getResources().getString(R.string.card_invitations_count) + ".");
            countView = this.mCardInvitationCount;
            if (countView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mCardInvitationCount");
            }
            countText = this.getResources().getString(R.string.you_have) + " " + invitationCount + " "
                    + this.getResources().getString(R.string.card_invitations_count) + ".";
        } else {
            countView = this.mCardInvitationCount;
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
}
