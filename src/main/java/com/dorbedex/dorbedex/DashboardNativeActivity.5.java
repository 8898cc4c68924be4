/*
 * Runs the card dashboard screen: a swipeable pager of the user's cards, the empty-state and
 * invitation message, the toolbar, the orientation handling and a progress dialog. Card data comes
 * from DashboardDatabase for the region stored in shared preferences, and it reaches the pager
 * through a CardPagerAdapter that setupCardPager rebuilds. onFragmentsChanged is the central step.
 * It reads one-shot flags from the UserSession singleton, clears each flag before acting on it,
 * reloads or rescrolls the cards, and then sets the views for either the bare dashboard or a
 * covering fragment. The static call and get helpers let lambdas and other classes reach this
 * activity's private state and methods.
 */
package com.dorbedex.dorbedex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import com.horizontal.swiperefresh.SwipeRefreshLayout;
import com.obmeren.view.BarCodeScannerActivity;
import com.utilities.CustomViewPager;
import app.fragments.CardCreationFragment2;
import app.fragments.RegionLoginFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kotlin.text.StringsKt;

import app.common.AppDialogs;
import app.common.AppUtils;
import app.common.DeviceIdProvider;
import app.common.DialogCallback;
import app.common.IntCallback;
import app.common.LinkConstants;
import app.common.OrientationManager;
import app.common.SwipeDetector;
import app.common.WaitDialog;


import org.json.JSONArray;
import app.auth.AuthPresenter;
import app.auth2.CardDashboard;
import app.auth2.DeviceDetailsRequest;
import app.auth2.SyncManager;
import app.auth2.SyncSuccessEvent;
import adapters.CardPagerAdapter;
import app.db.DashboardDatabase;
import app.nav.CardListener;

import io.id123.responderid.R;
import images.ImageLoader;
import model.Card;
import prefs.SharedPreferenceData;
import session.UserSession;

/**
 * Gets card events through CardListener and button clicks through View.OnClickListener, and
 * implements IntCallback; the pager adapter receives this activity for its listener arguments.
 */
public final class DashboardNativeActivity extends BaseActivity2 implements
        View.OnClickListener, CardListener,
        IntCallback {

    /**
     * Static, so one value is shared by every instance of the activity; it is read and written
     * through Companion and the static accessor.
     */
    private static boolean nativeFlag;
    private RelativeLayout topHeaderLayout;
    private WaitDialog progressDialog;
    private TextView headerTitleView;
    private DashboardDatabase dashboardPresenter;
    private MenuItem menuItem;
    private TextView titleTextView;
    private String cardId;
    private TextView cardInvitationCount;
    private FrameLayout cardViewBottomBar;
    /**
     * setRefreshEnabled acts only while this index is 0; the observer registered in setupCardPager
     * passes it to updateEmailList.
     */
    private int selectedCardIndex;
    private boolean mCardsLoading;
    /**
     * True while at least one fragment sits on top of the dashboard; onFragmentsChanged recomputes
     * it on every fragment change.
     */
    private boolean isFragmentShown;
    private boolean isFirstLoad;
    /**
     * True only while the session reports an active region screen and RegionLoginFragment is the
     * fragment in FragmentContainer.
     */
    private boolean isRegionFragmentShown;
    private boolean cardsReady;
    private boolean autoRefresh;
    private OrientationManager.Listener orientationListener;
    private boolean returnedToDashboard;
    /**
     * Set ahead of a return to the bare dashboard; markReturnedToDashboard clears it 100 ms later
     * and sets returnedToDashboard in its place.
     */
    private boolean returningToDashboard;
    private boolean scannerEnabled;
    private boolean mDeferredUpdate;
    private boolean cardActivated;
    private boolean aliasEmailMatched;
    /**
     * Index of the card whose id matched the stored widget card id during the last setupCardPager
     * pass.
     */
    private int selectedCardIndex2;
    private Toolbar toolbar;
    private CustomViewPager viewPagerDashboardCard;
    private LinearLayout linearLayoutViewPager;
    private LinearLayout linearNoAddedCard;
    private LinearLayout linearLayoutProfileNotification;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ImageView imageUserPhoto;
    private AlertDialog.Builder dialogBuilder;
    private AlertDialog alertDialog;
    private ImageView headerImageView;
    private CoordinatorLayout coordinatorLayout;
    private CardPagerAdapter cardPagerAdapter;
    private final HashMap<String, Object> cache = new HashMap<>();
    private ArrayList<Card> cards = new ArrayList<>();
    private SyncManager activateCardHelper = new SyncManager();
    private AuthPresenter authPresenter = new AuthPresenter();
    private DeviceDetailsRequest cardCollector = new DeviceDetailsRequest();
    private SharedPreferenceData sharedPreferenceData = new SharedPreferenceData();
    private CardDashboard dashboardUtils = new CardDashboard();
    /**
     * Passed to each new CardPagerAdapter and used in the plural invitation message.
     */
    private String cardInvitationCountText = "";
    private String currentRegionId = "";

    /**
     * Holds static-style helpers for callers, like a Kotlin companion; the private constructor
     * blocks outside instances.
     */
    public static final class Companion {
        private Companion() {}

        // Dismisses every dialog fragment in the given manager and its child managers.
        public final void dismissAllDialogs(FragmentManager manager) {
            // The walk is depth-first. It descends into the child manager of every fragment,
            // dialogs included, so nested dialogs at any depth are reached.
            List<Fragment> list = manager.getFragments();
            for (Fragment fragment : list) {
                if (fragment instanceof DialogFragment) {
                    ((DialogFragment) fragment).A2();
                }
                dismissAllDialogs(fragment.getChildFragmentManager());
            }
        }

        /**
         * Delegates to the outer static field, so the value matches the one the outer accessor
         * returns.
         */
        public final boolean isNativeFlag() {
            return DashboardNativeActivity.isNativeFlag();
        }

        public final void setNativeFlag(boolean flag) {
            DashboardNativeActivity.setNativeFlag(flag);
        }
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
        callback.onConfirm();
    }

    /**
     * Static bridge so code outside the instance can trigger the region reset and reload.
     */
    public static final void callResetRegionAndReload(DashboardNativeActivity activity) {
        activity.resetRegionAndReload();
    }

    private static final void onPositiveButtonClick(Context context, View view) {
        AppUtils.openLink(context, new LinkConstants().appLink);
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
        }
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.FragmentContainer);
        UserSession.Companion companion = UserSession.Companion;
        activity.isRegionFragmentShown = companion.getInstance().isRegionFragmentActive()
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
        activity.cardViewBottomBar.setVisibility(View.GONE);
        // Any covering fragment stops orientation updates. With exactly one fragment the toolbar
        // is also switched to its non-dashboard state through updateToolbar(..., false).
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
                activity.dashboardUtils.updateToolbar(activity.toolbar, activity.menuItem, activity.topHeaderLayout, false);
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
        return nativeFlag;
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

    public static final OrientationManager.Listener getOrientationListener(DashboardNativeActivity activity) {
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
            JSONArray array = dashboardPresenter.getCards(defaultRegion);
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
        return activity.titleTextView;
    }

    /**
     * Creates a new adapter on every call, so any observer registered earlier stays with the old
     * adapter.
     */
    private final void setupCardPager() {
        viewPagerDashboardCard.setOffscreenPageLimit(1);
        // The notification prompt appears only when no device token is stored, no fragment covers
        // the dashboard and this is not the first load.
        if (AppUtils.isEmpty(sharedPreferenceData.getString(this, "DEVICE_NOTIFICATION_TOKEN"))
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
                        smoothScrollToCard(i);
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
    public void onCardScan(Card card) {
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
            AppUtils.startActivityWithExtras(this, BarCodeScannerActivity.class, bundle, "SCANNER_CARD_ID",
                    scannerCardId, true, title + cardNumber + sendData + heading);
        }
    }

    @Override
    public void setRefreshEnabled(boolean enable) {
        // Acts only while the first card is selected. Swipe-to-refresh is enabled when enable is
        // false and disabled when it is true, and mCardsLoading is set either way.
        if (selectedCardIndex == 0) {
            mCardsLoading = true;
            swipeRefreshLayout.setEnabled(!enable);
        }
    }

    @Override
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
                        && repository.getCardCount(sharedPreferenceData.getString(this, "DEFAULT_REGION")) == 0;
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
}
