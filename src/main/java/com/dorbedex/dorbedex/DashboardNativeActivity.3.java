/*
 * Drives the card dashboard screen: it turns a successful sync event into stored profile, device
 * and card data, then redraws the card pager, the empty-card view and the home-screen widgets from
 * that data. applyDashboardData matches this device against the server's device list and writes
 * preferences and database rows. applyDashboardResponse reads the deviceMatched flag that pass
 * leaves behind to choose between showing cards and unlinking the device, then handles the rating
 * and update prompts. State is shared through instance fields (cards, selected indexes, load
 * flags) and SharedPreferenceData keys that several methods read and write across calls. A chain
 * of zero-delay Handler posts moves the pager back to the selected card and opens the passcode
 * screen when the app is locked.
 */
package com.dorbedex.dorbedex;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationManagerCompat;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import com.horizontal.swiperefresh.SwipeRefreshLayout;
import com.utilities.CustomViewPager;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import kotlin.text.StringsKt;

import adapters.CardPagerAdapter;

import app.auth.AuthView;
import app.auth2.CardDashboard;
import app.auth2.DashboardState;
import app.auth2.ProgressView;
import app.auth2.SyncSuccessEvent;

import app.common.AppFlags;
import app.common.AppUtils;
import app.common.CardAnimationHelper;
import app.common.ConfirmationDialog;
import app.common.DateFormatter;
import app.common.DeviceIdProvider;
import app.common.DialogCallback;
import app.common.IntCallback;
import app.common.NavigationTarget;
import app.common.RegionResolver;
import app.common.UpdateDialog;

import app.db.DashboardDatabase;

import app.nav.CardListener;


import model.Card;



import prefs.SharedPreferenceData;



import widget.CardWidgetRenderer;
import analytics.SessionHelper;
import app.country.CountryItem;
import organizations.Organization;
import session.UserSession;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;

/**
 * Activity that handles its own clicks, card events and int callbacks; the fields below carry
 * state from one sync response to the next.
 */
public final class DashboardNativeActivity extends BaseActivity2 implements View.OnClickListener, CardListener, IntCallback {
    private static boolean frontActivityFlag;
    private TextView userNameText;
    private DashboardDatabase dashboardPresenter;
    /**
     * Id of the card at selectedCardIndex after a refresh; set to null when the server returns no
     * cards.
     */
    private String cardId;
    /**
     * Index into cards used to pick cardId; it must be below cards.size() whenever cards is
     * non-empty, because it is passed straight to get.
     */
    private int selectedCardIndex;
    private ImageView buttonOpenCard;
    /**
     * When set, the next non-empty response only notifies the adapter instead of rebuilding the
     * pager; it is cleared as soon as it is used.
     */
    private boolean pendingCardRefresh;
    /**
     * On the first load it records the card-count baseline, keeps the notification popup from
     * showing and counts as registered when there are no cards.
     */
    private boolean isFirstLoad;
    /**
     * Set by applyDashboardData when a server device entry equals this device's id;
     * applyDashboardResponse shows cards only while it is true and unlinks the device otherwise.
     */
    private boolean deviceMatched;
    /**
     * One-shot flag: the first non-empty response renders the widgets from the raw server list and
     * then clears it.
     */
    private boolean firstLoad;
    private boolean dataLoaded;
    private RelativeLayout relativeEmailSelectionPopup;
    /**
     * While set, the empty-card branch skips the registration check; that branch clears it the
     * first time it runs.
     */
    private boolean needsReload;
    private boolean showingPopup;
    private boolean emailSelectionShown;
    private boolean cardActivated;
    /**
     * Page the pager scrolls back to, and is pinned to, before the passcode screen opens.
     */
    private int selectedCardIndex2;
    private CustomViewPager viewPagerDashboardCard;
    private LinearLayout linearLayoutViewPager;
    private LinearLayout linearNoAddedCard;
    private SwipeRefreshLayout swipeRefreshLayout;
    private boolean syncInProgress;
    private ImageView imageUserPhoto;
    private AlertDialog alertDialog;
    private ImageView imageHeaderIcon;
    private CoordinatorLayout coordinatorLayout;
    private CardPagerAdapter cardPagerAdapter;
    /**
     * Cards behind the pager; applyDashboardResponse replaces it with the cached database cards or
     * clears it on an empty response.
     */
    private ArrayList<Card> cards = new ArrayList<>();
    private DashboardState dashboardState = new DashboardState();
    private SharedPreferenceData sharedPreferenceData = new SharedPreferenceData();
    private ArrayList<CountryItem> countryList = new ArrayList<>();
    private CardDashboard dashboardUtils = new CardDashboard();
    /**
     * Region written as DEFAULT_REGION by resetRegionAndReload; both region fields start as empty
     * strings.
     */
    private String currentRegionId = "";
    private String currentRegion = "";

    /**
     * Static helper with a private constructor; its two flag methods only forward to the outer
     * class's static accessors.
     */
    public static final class FragmentRefresher {
        private FragmentRefresher() {
        }

        // Dismisses every dialog fragment, including those nested in child fragment managers.
        public final void refreshFragments(FragmentManager manager) {
            List<Fragment> list = manager.getFragments();
            for (Fragment it : list) {
                if (it instanceof DialogFragment) {
                    ((DialogFragment) it).dismissAllowingStateLoss();
                }
                // The child manager is visited for every fragment, dialog or not, so a dialog
                // hosted inside a plain fragment is also dismissed.
                FragmentManager childManager = it.getChildFragmentManager();
                refreshFragments(childManager);
            }
        }

        /**
         * Returns whatever isDashboardActive reports, without keeping a copy of its own.
         */
        public final boolean getSavedFlag() {
            return DashboardNativeActivity.isDashboardActive();
        }

        /**
         * Passes the flag through to setNativeFlag.
         */
        public final void setActive(boolean flag) {
            DashboardNativeActivity.setNativeFlag(flag);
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
            new ConfirmationDialog(this, getResources().getString(io.id123.responderid.R.string.open_email_client), new DialogCallback() {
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
                    DashboardNativeActivity.refreshDashboard(DashboardNativeActivity.this);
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
                JsonArray cardsJson = new GsonBuilder().b().y(this.cards).a();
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
                showConfirmDialog(this, string, updateMessage, string2, new ForceUpdateListener());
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
            migrateRegionInfo();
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
                    this.sharedPreferenceData.putString(this, "COUNTRY_NAME", AppUtils.getCountryNameForCode(dashboardResponseEvent.getResponse().getUser().getCountryName()));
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
                // Device rows are deleted for the stored DEFAULT_REGION, and the new device list
                // is saved under currentRegion.
                DashboardDatabase dashboardDatabase = this.dashboardPresenter;
                if (dashboardDatabase != null) {
                    dashboardDatabase.deleteRegionRows("iDeeDashboardDeviceInfo", this.sharedPreferenceData.getString(this, "DEFAULT_REGION"));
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
        activity.smoothScrollToCard(activity.selectedCardIndex2);
    }

    // Shows the passcode screen over the current card while the app is locked.
    private static final void restoreCardPosition(DashboardNativeActivity activity) {
        // The passcode screen opens only if it is not already on top and KEY_IS_LOCKED holds
        // "IS_LOCKED", ignoring case. The pager first jumps to selectedCardIndex2 so the same card
        // sits behind it.
        if (!AppUtils.isTopActivity(activity, PassCodeActivity.COMPANION.getClassName()) && StringsKt.equals(activity.sharedPreferenceData.getString(activity, "KEY_IS_LOCKED"), "IS_LOCKED", true)) {
            activity.viewPagerDashboardCard.setCurrentItem(activity.selectedCardIndex2);
            AppUtils.openPassCode(activity, true, activity.sharedPreferenceData);
        }
    }
}
