/*
 * Runs a dashboard screen that shows the user's cards and reacts to results delivered as event
 * objects: profile updates, region metadata, push and SSO token responses, and background sync
 * outcomes. Sync results are saved through DashboardDatabase and CardDashboard, and the card pager
 * is refreshed afterwards. The boolean flags activatingCard, syncInProgress and showProgressAlways
 * are shared by the handlers and decide when the single WaitDialog appears or is dismissed. While
 * a linked e-mail is awaited, a profile response stores the alternate e-mails, may announce the
 * new address in a dialog, and then activates a card, notifies the visible fragment, or starts an
 * SSO card check.
 */
package com.dorbedex.dorbedex;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;
import com.horizontal.swiperefresh.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kotlin.text.StringsKt;


import adapters.CardPagerAdapter;
import analytics.Analytics;
import app.auth2.BackgroundSyncErrorEvent;
import app.auth2.BackgroundSyncSuccessEvent;
import api.CardActivationData;
import app.auth2.CardDashboard;
import api.PushTokenErrorEvent;
import api.PushTokenResponseEvent;
import api.RefreshSsoTokenErrorEvent;
import api.RefreshSsoTokenEvent;
import app.auth2.TokenRefresher;
import app.common.AppDialogs;
import app.common.AppUtils;
import app.common.DialogCallback;
import app.common.IntCallback;
import app.common.WaitDialog;
import app.db.DashboardDatabase;
import app.fragments.CardInvitationFragment;
import app.fragments.OrganisationResultFragment;
import app.fragments.OrganisationSearchFragment;
import app.login.JwtHelper;
import app.nav.CardListener;
import model.Card;
import model.UserInfo;
import prefs.SharedPreferenceData;
import profile.ProfileResponseEvent;
import region.RegionMetaData;
import registration.RegionMetaDataResponseEvent;
import session.UserSession;
import app.credential.AddCredentialApi;
import organizations.Organization;
import app.fragments.WebPageFragment;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import com.squareup.otto.Subscribe;

/**
 * Besides handling clicks, the activity serves as the listener and callback passed to
 * CardDashboard.activateCard and to the sync helpers, which reach its overridden progress, photo
 * and card-opening methods.
 */
public final class DashboardNativeActivity extends BaseActivity2 implements View.OnClickListener, CardListener,
        IntCallback {
    /**
     * Static, so one value is shared by every instance of the activity; it is read and written
     * only through the static accessors that Companion forwards to.
     */
    private static boolean frontActivityFlag;
    private RelativeLayout mLinearTopHeader;
    private WaitDialog progressDialog;
    /**
     * Despite its name this is the local store: it saves the user, the mapped cards, the raw sync
     * response and the cached photo bytes, and counts cards per region for the progress rules.
     */
    private DashboardDatabase dashboardPresenter;
    private MenuItem menuItem;
    /**
     * Cleared to null when a sync reports that the user has no cards.
     */
    private String selectedCardId;
    private TextView mCardInvitationCount;
    private int selectedCardIndex;
    /**
     * When true, showProgress and hideProgress act even if the default region already holds cards;
     * it is set only through setShowProgressAlways.
     */
    private boolean showProgressAlways;
    private boolean refreshRequested;
    /**
     * Cleared by the first profile response that is not ignored, so only one response per request
     * reaches the linking and activation steps.
     */
    private boolean awaitingProfileUpdate;
    private boolean autoRefresh;
    /**
     * While true, a profile response does not save the deep-link token as a linked e-mail,
     * although the rest of the flow still runs.
     */
    private boolean awaitingEmailLink;
    /**
     * Set by the sync path and cleared by hideProgress, which lets a sync show its wait dialog
     * regardless of how many cards exist.
     */
    private boolean syncInProgress;
    /**
     * Set just before activateCard runs, so the activation's progress callbacks bypass the
     * card-count rule, and cleared by the next hideProgress.
     */
    private boolean activatingCard;
    private Toolbar toolbar;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ImageView imageUserPhoto;
    private AlertDialog drawerToggle;
    private ImageView headerImageView;
    private CoordinatorLayout coordinatorLayout;
    private CardPagerAdapter cardPagerAdapter;
    private ImageView helpIcon;
    private final HashMap<String, Object> cache = new HashMap<>();
    private AddCredentialApi analyticsTracker = new AddCredentialApi();
    private TokenRefresher tokenRefresher = new TokenRefresher();
    private SharedPreferenceData sharedPreferenceData = new SharedPreferenceData();
    private CardDashboard dashboardUtils = new CardDashboard();
    /**
     * Assigned only when the invitation count is neither 0 nor 1, so it keeps the last plural
     * count shown.
     */
    private String cardInvitationCountText = "";
    /**
     * Key passed to putEncrypted when the sync handler re-stores the user and device tokens.
     */
    private String credentialKey = "";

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
                    String token = AppUtils.getDeepLinkingDataFromUrl(this, "token");
                    if (!AppUtils.isEmpty(token)) {
                        if (!awaitingEmailLink) {
                            String iid = new JwtHelper().getClaim(token, "iid");
                            String email = new JwtHelper().getClaim(token, "email");
                            DashboardDatabase database = dashboardPresenter;
                            if (database != null) {
                                database.saveLinkedEmail(iid, token, "", email, "OK", "");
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

                                    // Picks one follow-up. A pending activation runs activateCard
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
                                                    .activateCard(activity, null, new CardActivationData(),
                                                    "responderid123", AppUtils.getVersionCodeName(activity, false),
                                                    activity.getResources()
                                                    .getString(io.id123.responderid.R.string.app_type),
                                                    "responderid123", AppUtils.getDeepLinkingDataFromUrl(activity, "token"),
                                                    DashboardNativeActivity.getSharedPreferenceData(activity)
                                                    .getString(activity, "DEVICE_TOKEN"),
                                                    DashboardNativeActivity.getSharedPreferenceData(activity)
                                                    .getString(activity, "USER_TOKEN"),
                                                    DashboardNativeActivity.getSharedPreferenceData(activity)
                                                    .getString(activity, "CARD_ID_FOR_ACTIVATE_CARD"),
                                                    activity);
                                        } else if (fragment instanceof OrganisationResultFragment) {
                                            ((OrganisationResultFragment) fragment).onEmailLinked();
                                        } else if (fragment instanceof CardInvitationFragment) {
                                            ((CardInvitationFragment) fragment).onEmailLinked();
                                        } else {
                                            String versionName = AppUtils.getVersionCodeName(activity, false);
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
                                            DashboardNativeActivity.requestSsoCardCheck(activity, activity,
                                                    "responderid123", versionName, appType, "sso", ssoApiToken,
                                                    ssoTemplateId, userToken, deviceToken, list, null,
                                                    "check-card-exists", ssoInstituteId);
                                        }
                                        // The attempt is logged and the activation state updated
                                        // after any of the three branches.
                                        Analytics.logEvent(Analytics.CARD_ACTIVATION, "status", "attempt");
                                        AppUtils.updateActivationState(activity,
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
                new CardDashboard().activateCard(this, null, new CardActivationData(), "responderid123",
                        AppUtils.getVersionCodeName(this, false),
                        getResources().getString(io.id123.responderid.R.string.app_type), "responderid123",
                        AppUtils.getDeepLinkingDataFromUrl(this, "token"),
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
        dashboardUtils.onRefreshSsoTokenError(errorEvent);
    }

    @Subscribe
    public final void onRefreshSSOTokenEvent(RefreshSsoTokenEvent tokenEvent) {
        dashboardUtils.onRefreshSsoToken(tokenEvent);
    }

    /**
     * Runs only when the status is "success" and both the metadata and its region are present. A
     * non-null invitation count is stored, then the label is chosen: 0 gives the "no pending"
     * text, 1 the singular text, and any other value such as 3 gives "<you_have> 3
     * <card_invitations_count>.".
     */
    @Subscribe
    @SuppressLint("SetTextI18n")
    public final void onRegionMetaDataResponseEvent(RegionMetaDataResponseEvent regionMetaDateResponseEvent) {
        if (StringsKt.equals(regionMetaDateResponseEvent.getResponse().getStatus(), "success", true)
                && regionMetaDateResponseEvent.getResponse().getMetaData() != null) {
            RegionMetaData metaData = regionMetaDateResponseEvent.getResponse().getMetaData();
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
                mCardInvitationCount.setText(text);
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
        if (!sharedPreferenceData.getBoolean(this, "IS_NOT_REGISTERED")) {
            startSync(this, this);
            refreshPager();
        }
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
        // The raw response is saved with the user whether or not it holds cards.
        dashboardPresenter.saveUser(user, null, mDashboardResponseEvent.getRawResponse());
        // With no cards, the raw response is saved, both widget "no card" flags are set, and the
        // selection is cleared. With cards, the mapped card list is saved as well. Both paths then
        // pass the cards to updateCards.
        if (mDashboardResponseEvent.getResponse().getCards().size() == 0) {
            if (dashboardPresenter != null) {
                dashboardPresenter.saveData("iDeeDashboardCardInfo", mDashboardResponseEvent.getRawResponse());
            }
            sharedPreferenceData.putBoolean(this, "ID_CARD_WIDGETS_NO_CARD", true);
            sharedPreferenceData.putBoolean(this, "ID_CARD_WIDGETS_NO_CARD_FIRST", true);
            dashboardUtils.updateCards(mDashboardResponseEvent.getResponse().getCards(), dashboardPresenter,
                    mDashboardResponseEvent.getRawResponse());
            selectedCardId = null;
        } else {
            // Only the first widget flag is reset here. The "_FIRST" flag keeps whatever value an
            // earlier empty sync gave it.
            sharedPreferenceData.putBoolean(this, "ID_CARD_WIDGETS_NO_CARD", false);
            if (dashboardPresenter != null) {
                dashboardPresenter.saveData("iDeeDashboardCardInfo", mDashboardResponseEvent.getRawResponse());
            }
            if (dashboardPresenter != null) {
                dashboardPresenter.saveCards(dashboardUtils.mapCards(mDashboardResponseEvent.getResponse().getCards()),
                        mDashboardResponseEvent.getRawResponse());
            }
            dashboardUtils.updateCards(mDashboardResponseEvent.getResponse().getCards(), dashboardPresenter,
                    mDashboardResponseEvent.getRawResponse());
        }
        // Runs after either branch, so completion follows the data being written.
        onSyncCompleted();
    }

    /**
     * Hides the toolbar header before the search fragment is added under the tag "Search
     * Directory".
     */
    public final void openAddCardSearchFragment(View view) {
        dashboardUtils.toggleHeader(toolbar, menuItem, mLinearTopHeader, false);
        AppUtils.addFragment(new OrganisationSearchFragment(), this, "Search Directory");
    }

    public final void openCardInvitation(View view) {
        AppUtils.addFragment(new CardInvitationFragment(), this, CardInvitationFragment.Companion.getFragmentTag());
    }

    /**
     * Terms and feedback open the same fragment under the same tag. Terms passes the card's terms
     * URL with an empty card id, and feedback passes the card id with an empty URL.
     */
    @Override
    public void openCardTerms(Card card) {
        AppUtils.openFeedbackTerms(this, new WebPageFragment(), WebPageFragment.TAG, new Bundle(),
                "", card.getTermsUrl());
    }

    @Override
    public void openCardFeedback(Card card) {
        AppUtils.openFeedbackTerms(this, new WebPageFragment(), WebPageFragment.TAG, new Bundle(),
                card.getCardId(), "");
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
                        && dashboardPresenter.getCardCount(sharedPreferenceData.getString(this, "DEFAULT_REGION")) == 0;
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
    @Override
    public void updateProfilePhoto() {
        if (!AppUtils.isEmpty(sharedPreferenceData.getString(this, "USER_PROFILE_PHOTO"))) {
            imageUserPhoto.setImageBitmap(null);
            imageUserPhoto.setImageDrawable(VectorDrawableCompat.create(getResources(),
                    io.id123.responderid.R.drawable.ic_ic_profile_name, null));
            String photoUrl = sharedPreferenceData.getString(this, "USER_PROFILE_PHOTO");
            DashboardDatabase database = dashboardPresenter;
            if (StringsKt.equals(photoUrl, database == null ? null : database.getString("user_photo"), true)) {
                byte[] photoBytes = dashboardPresenter.getBytes("user_photo_byte_array");
                if (photoBytes != null) {
                    imageUserPhoto.setImageBitmap(AppUtils.decodeBitmap(photoBytes));
                } else {
                    DashboardNativeActivity activity = this;
                    // Posting to the view queues the reload on the UI thread after the current
                    // work, so the placeholder shows first.
                    imageUserPhoto.post(() -> reloadCachedUserPhoto(activity));
                }
            } else {
                DashboardNativeActivity activity = this;
                imageUserPhoto.post(() -> loadNewUserPhoto(activity));
            }
        }
        DashboardNativeActivity activity = this;
        // Always scheduled, even when no photo URL is stored, and runs one second later on the
        // handler's thread.
        new Handler().postDelayed(() -> onUserPhotoChecked(activity), 1000L);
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
                    && dashboardPresenter.getCardCount(sharedPreferenceData.getString(this, "DEFAULT_REGION")) == 0;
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
            progressDialog = WaitDialog.show(this);
        } catch (Exception e) {
            progressDialog = WaitDialog.show(this);
        }
    }

    /**
     * Sets the rule that showProgress and hideProgress read when no activation or sync is running.
     */
    @Override
    public void setShowProgressAlways(boolean z) {
        showProgressAlways = z;
    }

    /**
     * Static helpers for callers that have no instance, including access to the shared
     * front-activity flag.
     */
    public static final class Companion {
        private Companion() {}

        // Walks all fragments, including child fragments, of the given manager.
        public final void dismissFragments(FragmentManager manager) {
            List<Fragment> list = manager.getFragments();
            for (Fragment fragment : list) {
                if (fragment instanceof DialogFragment) {
                    ((DialogFragment) fragment).A2();
                }
                // Recurses after handling the parent fragment, so nested fragments at any depth
                // are visited depth-first. The recursion ends at fragments whose child manager has
                // no fragments.
                dismissFragments(fragment.getChildFragmentManager());
            }
        }

        /**
         * Reads the one static flag shared by all instances of the activity.
         */
        public final boolean getFrontActivityFlag() {
            return DashboardNativeActivity.getFrontActivityFlag();
        }

        /**
         * Writes the static flag, which changes it for every instance at once.
         */
        public final void setFrontActivityFlag(boolean z) {
            DashboardNativeActivity.setFrontActivityFlag(z);
        }
    }
}
