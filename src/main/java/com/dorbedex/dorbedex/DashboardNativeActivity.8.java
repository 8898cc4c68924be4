/*
 * Reacts to server results for the dashboard screen: dashboard sync success and failure, region
 * registration lists, card-issue steps, notification metadata and profile update errors. The
 * handlers share the activity's flags. extrasMap turns off dashboard loading and error display.
 * awaitingCardDetailResponse lets only one card-issue result through. profileUpdatePending and
 * activateCardPending decide whether a profile error is reported. Several handlers check the
 * support fragment manager and act only when no fragment is on screen. dashboardPresenter holds
 * the locally stored regions and e-mails, which are pruned to match the server's list. onDestroy
 * stops swipe events, the orientation listener and the pager adapter's timers.
 */
package com.dorbedex.dorbedex;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.horizontal.swiperefresh.SwipeRefreshLayout;

import adapters.CardPagerAdapter;

import app.nav.CardIssueError;
import app.nav.CardListener;
import app.nav.CardResult;

import app.card.model.CardResponse;

import app.common.AppDialogs;
import app.common.AppFlags;
import app.common.AppUtils;
import app.common.DialogCallback;
import app.common.ErrorMessages;
import app.common.IntCallback;
import app.common.OrientationManager;

import dashboard.DashboardCardHelper;
import app.auth2.DashboardErrorEvent;
import app.auth2.SyncSuccessEvent;

import app.db.DashboardDatabase;

import app.fragments.AbstractCardFragment;
import app.fragments.CardCreateFragment;
import app.fragments.CreateCardAddSignatureFragment;
import app.fragments.CreateCardConfirmInfoFragment;
import app.fragments.CreateCardSecurityQuestionsFragment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.notification.MetaErrorResult;
import app.notification.MetaResponseHolder;

import notificationdata.NotificationCount;


import prefs.SharedPreferenceData;

import profile.ProfileErrorEvent;

import region.RegionDetail;

import app.registration.RegionMetaDataErrorEvent;
import app.registration.RegionRegistrationErrorEvent;
import app.registration.RegionRegistrationsResponseEvent;


import session.UserSession;
import app.regions.RegionEntry;
import fragments.PhotoUploadFragment;
import organizations.Organization;
import com.squareup.otto.Subscribe;
import kotlin.NotImplementedError;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.text.StringsKt;

public final class DashboardNativeActivity extends BaseActivity2 implements View.OnClickListener, CardListener, IntCallback {

    /**
     * Static, so its value is shared by every instance of the activity and outlives any single
     * one.
     */
    private static boolean frontActivityFlag;

    private RelativeLayout parentErrorLayout;

    /**
     * Local store queried for the first region, per-region user e-mail and stored region ids. Rows
     * in the "iDeeDashboardUserInfo" table are deleted through it when regions are reconciled.
     */
    private DashboardDatabase dashboardPresenter;

    private MenuItem menuItem;

    private ImageView buttonOpenCard;
    private ImageView notificationBellIcon;

    /**
     * Both card-issue handlers act only while this is true, and they reset it before doing
     * anything else, so a duplicate or late result for the same request is ignored.
     */
    private boolean awaitingCardDetailResponse;

    /**
     * When true, the dashboard sync success handler and the sync error handler return without
     * changing the UI.
     */
    private boolean extrasMap;

    /**
     * Removed from OrientationManager in onDestroy when it is non-null.
     */
    private OrientationManager.OrientationListener busSubscriber;

    private boolean cardsRefreshing;

    private RelativeLayout relativeEmailSelectionPopup;

    private boolean isCardListLoaded;
    /**
     * Together with activateCardPending, decides whether onProfileUpdateErrorEvent reports an
     * error; the handler clears both flags once it reports.
     */
    private boolean profileUpdatePending;
    private boolean emailPopupShown;

    private boolean activateCardPending;

    private LinearLayout linearLayoutViewPager;
    private LinearLayout linearNoAddedCard;

    private SwipeRefreshLayout swipeRefreshLayout;

    private ImageView imageUserPhoto;

    private CoordinatorLayout coordinatorLayout;

    private CardPagerAdapter cardPagerAdapter;

    private SharedPreferenceData sharedPreferenceData = new SharedPreferenceData();

    private DashboardCardHelper dashboardUtils = new DashboardCardHelper();

    /**
     * Static nested helper with no fields of its own; every call works on the FragmentManager
     * passed in or on the activity's static members.
     */
    public final static class FragmentRefresher {
        private FragmentRefresher() {
        }

        public FragmentRefresher(DefaultConstructorMarker marker) {
            this();
        }

        // Walks the fragment tree and closes every open dialog fragment
        public final void refreshFragments(FragmentManager manager) {
            List<Fragment> fragments = manager.getFragments();
            Iterator<Fragment> iterator = fragments.iterator();
            while (iterator.hasNext()) {
                Fragment fragment = iterator.next();
                if (fragment instanceof DialogFragment) {
                    ((DialogFragment) fragment).A2();
                }

                // Recurses into each fragment's child manager, so dialog fragments nested at any
                // depth are reached. The recursion ends at managers that hold no fragments.
                FragmentManager childManager = fragment.getChildFragmentManager();
                refreshFragments(childManager);
            }

        }

        /**
         * Delegates to the activity's static isDashboardActive, so every helper instance reports
         * the same value.
         */
        public final boolean getSavedFlag() {
            return DashboardNativeActivity.isDashboardActive();
        }

        /**
         * Delegates to the activity's static setNativeFlag, so every helper instance writes the
         * same shared value.
         */
        public final void setActive(boolean present) {
            DashboardNativeActivity.setNativeFlag(present);
        }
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
            if (dashboardPresenter.getFirstRegion().size() == 0) {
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
            dashboardUtils.showDashboardError(DashboardNativeActivity.this, linearLayoutViewPager, linearNoAddedCard, parentErrorLayout, false, buttonOpenCard,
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
            if (!mDashboardResponseEvent.getResponse().getData().hasCards()) {
                UserSession session = UserSession.Companion.getInstance();
                if (session != null) {
                    session.setDashboardHasData(false);
                }

                // With no cards, loading continues only if at least one fragment is present. With
                // no cards and no fragments, the handler returns after hiding the error and
                // marking the session empty.
                if (getSupportFragmentManager().getFragments().size() <= 0) {
                    return;
                }
            } else {
                UserSession session = UserSession.Companion.getInstance();
                if (session != null) {
                    session.setDashboardHasData(true);
                }
            }

            region = mDashboardResponseEvent.getRegion();
            // With cards, this call is always reached. The region from the event is passed along
            // with this activity in both listener positions.
            this.loadDashboardData(mDashboardResponseEvent, DashboardNativeActivity.this, DashboardNativeActivity.this, region);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The swipe layout stops accepting events so gestures arriving during teardown are not
        // handled.
        swipeRefreshLayout.setAcceptEvents(false);
        if (this.busSubscriber != null) {
            OrientationManager.getInstance().removeListener(this.busSubscriber);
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
            if (StringsKt.i(mRegionRegistrationsResponseServerEvent.getResponse().getStatus(), "success", false, 2, null)) {
                ArrayList<String> serverRegionList = new ArrayList<>();
                List<RegionEntry> regionEntries = mRegionRegistrationsResponseServerEvent.getResponse().getRegions();

                // Removes local rows of regions whose stored e-mail is no longer registered there
                for (RegionEntry mRegionEntry : regionEntries) {
                    // Null ids are left out, so serverRegionList holds only real ids and serves as
                    // the keep-list for the pruning step below.
                    String regionId = mRegionEntry.getRegionId();
                    if (regionId != null) {
                        serverRegionList.add(regionId);
                    }

                    // With no presenter this is null, and the e-mail comparison then works on a
                    // null stored value.
                    String userEmails = dashboardPresenter != null ? dashboardPresenter.getUserEmail(mRegionEntry.getRegionId()) : null;
                    if (!StringsKt.i(userEmails, "", false, 2, null)) {
                        ArrayList<String> emailsList = new ArrayList<>();
                        mRegionEntry.getEmails();
                        // Collects every e-mail registered for this region on the server,
                        // duplicates included, to compare with the one stored locally.
                        List<RegionDetail> regionDetails = mRegionEntry.getEmails();

                        for (RegionDetail mRegionDetailEntry : regionDetails) {
                            emailsList.add(mRegionDetailEntry.getEmail());
                        }

                        if (!CollectionsKt.i(emailsList, userEmails)) {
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
            onRegionRegistrationsResponse(mRegionRegistrationsResponseServerEvent);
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
            if (StringsKt.equals(issueCardResponseEvent.getIssueCardResponse().getStatus(), "success", true)) {
                AbstractCardFragment stepFragment;
                String stepTag;
                Bundle stepBundle;
                UserSession session = UserSession.Companion.getInstance();
                if (session != null) {
                    String cardId = issueCardResponseEvent.getIssueCardResponse().getCard().getCardId();
                    // The issued card's id is stored in the session before any screen opens, so
                    // the step fragments can read it.
                    session.setCardId(cardId);
                }

                if (StringsKt.equals(issueCardResponseEvent.getIssueCardResponse().getNextStepAction(), "check-card-exists", true)) {
                    stepFragment = new CreateCardSecurityQuestionsFragment();
                    stepTag = CreateCardSecurityQuestionsFragment.TAG;
                    stepBundle = new Bundle();
                } else if (!StringsKt.equals(issueCardResponseEvent.getIssueCardResponse().getNextStepAction(), "create-card", true) && !StringsKt.equals(issueCardResponseEvent.getIssueCardResponse().getNextStepAction(), "update-card", true)) {
                    if (StringsKt.equals(issueCardResponseEvent.getIssueCardResponse().getNextStepAction(), "upload-photo", true)) {
                        stepFragment = new PhotoUploadFragment();
                        stepTag = PhotoUploadFragment.TAG;
                        stepBundle = new Bundle();
                    } else {
                        if (!StringsKt.equals(issueCardResponseEvent.getIssueCardResponse().getNextStepAction(), "confirm-update", true)) {
                            return;
                        }
                        Boolean cardEditable = issueCardResponseEvent.getIssueCardResponse().getCard().getCardEditable();
                        // Only an editable card whose design asks for a signature goes to the
                        // signature screen. Every other "confirm-update" falls through to
                        // CreateCardConfirmInfoFragment.
                        if (cardEditable) {
                            Boolean signature = issueCardResponseEvent.getIssueCardResponse().getCard().getCardDesign().getSignature();
                            if (signature) {
                                UserSession signatureSession = UserSession.Companion.getInstance();
                                if (signatureSession != null) {
                                    String cardId = issueCardResponseEvent.getIssueCardResponse().getCard().getCardId();
                                    signatureSession.setCardId(cardId);
                                }

                                // Uses replaceFragmentWithDeep and returns early, so this path
                                // skips the shared first-step call below.
                                AppUtils.replaceFragmentWithDeep(new CreateCardAddSignatureFragment(), this, CreateCardAddSignatureFragment.TAG, new Bundle(), 0, null, null, issueCardResponseEvent.getIssueCardResponse().getCard(), issueCardResponseEvent.getIssueCardResponse().getCard().getOrganization(), false, false, true);
                                return;
                            }
                        }

                        stepFragment = new CreateCardConfirmInfoFragment();
                        stepTag = CreateCardConfirmInfoFragment.TAG;
                        stepBundle = new Bundle();
                    }
                } else {
                    stepFragment = new CardCreateFragment();
                    stepTag = CardCreateFragment.TAG;
                    stepBundle = new Bundle();
                }

                // All non-signature steps share this call. It passes the card, its organization
                // and the card's isUpdateProfile flag.
                AppUtils.replaceFragmentWithFirstStep(stepFragment, this, stepTag, stepBundle, 0, null, null, issueCardResponseEvent.getIssueCardResponse().getCard(), issueCardResponseEvent.getIssueCardResponse().getCard().getOrganization(), false, issueCardResponseEvent.getIssueCardResponse().getCard().isUpdateProfile(), true, true);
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
                    imageView = this.notificationBellIcon;
                    resources = this.getResources();
                    newDrawableId = io.id123.responderid.R.drawable.ic_ic_notification_active;
                } else {
                    imageView = this.notificationBellIcon;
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
}
