/*
 * Shows a read-only confirmation screen for one card before it is issued or updated: the card's
 * fields, photo, saved or drawn signature, issuer, card type and help links. The card,
 * organisation, list position, token and mode flags come from the fragment arguments, which
 * loadArgs reads inside populateCardDetails. The submit button's current text drives the flow. A
 * first press may switch the screen to a terms web view and relabel the button to agree. A later
 * press, or an immediate one, sends the issue request through gotoDashboard. Results and errors
 * arrive on Otto @Subscribe handlers, which update the UserSession flags and pop the fragment back
 * stack. Deletion runs from a confirm dialog through email verification and onMessage to
 * unlinkCard.
 */
package app.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorbedex.dorbedex.DashboardNativeActivity;
import com.dorbedex.dorbedex.DataPrivacyActivity;

import adapters.FormFieldAdapter;

import app.auth.AuthPresenter;
import app.auth.CheckSuccessEvent;
import app.auth.CheckUserErrorEvent;




import io.id123.responderid.R;

import app.nav.CardDetailErrorEvent;
import app.nav.CardDetailInteractor;
import app.nav.CardIssueError;
import app.nav.CardResult;
import app.common.BooleanCallback;
import app.card.model.CardResponse;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import model.Card;
import model.CardField;

import organizations.Organization;


import app.auth2.CardDashboard;


import session.UserSession;

import app.common.ActivityUtils;
import app.common.AppDialogs;
import app.common.AppUtils;
import app.common.CardFormCallback;
import app.nav.CardListener;
import app.common.DeviceIdProvider;
import app.common.DialogCallback;
import app.common.ErrorMessages;
import app.common.PermissionRequester;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import app.credential.AddCredentialApi;
import app.credential.UnlinkErrorEvent;
import app.credential.UnlinkResponseEvent;
import images.ImageLoader;
import prefs.SharedPreferenceData;
import signature.BitmapCache;
import com.squareup.otto.Subscribe;

/**
 * Confirmation fragment. It is its own listener for card events (CardListener), yes/no results
 * (BooleanCallback), view clicks and photo picking (CardFormCallback). Most of its state is filled
 * by populateCardDetails and is read again by the click and menu handlers. Most methods call
 * checkNotNull on context or card, so they must run while the fragment is attached and a card
 * argument is present.
 */
public final class CreateCardConfirmInfoFragment extends AbstractCardFragment
        implements CardListener, BooleanCallback, View.OnClickListener, CardFormCallback {
    /**
     * Companion object with no members. Its only constructor path is the marker overload below.
     */
    public static final Companion Companion = new Companion((DefaultConstructorMarker) null);
    /**
     * Tag passed to unlinkCard in onMessage so the request can be told apart.
     */
    public static String TAG = "CreateCardConfirmInfoFragment";
    private Context context;
    private Organization organisation;
    private boolean restore;
    private Card card;
    /**
     * Holds the last value delivered through onSecondaryChanged. It is forwarded to
     * AppUtils.checkCardEditable when an existing card is shown.
     */
    private boolean mTermsAccepted;
    /**
     * Busy flag written by onPrimaryChanged. While it is true, submit clicks and the add/save menu
     * items send no issue request.
     */
    private boolean mBussyWaitingDialog;
    /**
     * Card id and template id are copied from the card in populateCardDetails and sent with every
     * issue request.
     */
    private String cardID;
    /**
     * Step name captured before this screen renames the step. loadSignature compares it with the
     * add-your-signature title to decide whether a saved signature may be shown.
     */
    private String screenTitle;
    /**
     * Read from the ADD_CARD argument. True means a new card is being added, which can require the
     * terms page. False means an update, which goes straight to the issue request.
     */
    private boolean addCard;
    /**
     * Set to true just before this fragment navigates to another screen. inflateView then
     * repopulates the card details when the user comes back to a recreated view, and clears the
     * flag again.
     */
    private boolean navigateBack;
    private FormFieldAdapter fieldAdapter;
    private String templateName;
    private String organisationType;
    private String instituteName;
    private TextView textViewIssuedBy;
    private TextView textViewIssuedType;
    private TextView textViewCardName;
    private TextView addCardButton;
    private NestedScrollView nestedScrollView;
    private ImageView imageViewProfileImage;
    private ImageView imageViewDigitalSignature;
    private RecyclerView fieldsView;
    private RelativeLayout relativeTermsCondition;
    private WebView webViewAddRequest;
    private TextView txtTermsUse;
    private TextView txtSignatureLabel;
    private TextView tvPrivacyClickHere;
    private LinearLayout linearSelfIssuedType;
    private LinearLayout linearDataPrivacyCommitment;
    private TextView textViewInstitutionLabel;
    private RelativeLayout layoutConfirmPageCardImage;
    private boolean isFirstScreen;
    private Toolbar toolbar;
    private AddCredentialApi cardRequest = new AddCredentialApi();
    private CardDetailInteractor cardRequester = new CardDetailInteractor();
    private AuthPresenter userChecker = new AuthPresenter();
    private SharedPreferenceData sharedPreferenceData = new SharedPreferenceData();
    private BitmapCache bitmapCache = new BitmapCache();
    /**
     * Position of the chosen card inside the organisation's card list, kept as text. Every use
     * parses it with Integer.parseInt or Integer.valueOf, so a null or non-numeric value throws at
     * that point. For example, "2" selects getCards().get(2).
     */
    private String selectDataPosition = "";
    /**
     * API token for the issue request. loadArgs fills it from API_TOKEN only while it is still
     * null or empty.
     */
    private String mToken = "";
    /**
     * URL of the card photo, taken from the last field whose type is picture and subtype is thumb.
     * When it stays empty, the photo area is hidden.
     */
    private String imageCardVertical = "";
    private String templateID = "";
    private CardDashboard cardPresenter = new CardDashboard();
    private List<? extends CardField> cardFields = new ArrayList<>();

    @Override
    public View inflateView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle) {
        Intrinsics.checkNotNull(paramLayoutInflater);
        View view = paramLayoutInflater.inflate(R.layout.fragment_create_card_confirm_info, paramViewGroup, false);
        // Called by hand here because populateCardDetails and the setup calls below read the views
        // that bindViews looks up. Moving it after them leaves those fields null.
        bindViews(view);

        // Parsed as (no saved state and not restoring) or returning from a screen opened here.
        // Either case rebuilds the screen from the arguments. Other recreations leave this screen
        // instead: through the dashboard activity when the welcome activity is on top, otherwise
        // by popping the back stack.
        if (paramBundle == null && !this.restore || this.navigateBack) {
            this.navigateBack = false;
            this.populateCardDetails();
        } else if (StringsKt.equals(ActivityUtils.getTopActivityName(this.context), "com.dorbedex.dorbedex.WelcomeAddIdCard", true)) {
            // The last argument to startActivityAndFinish is passed as true here and at the same
            // call in onIssueCardServerEvent.
            AppUtils.startActivityAndFinish(this.getActivity(), DashboardNativeActivity.class, null, true);
        } else {
            FragmentActivity fA = this.getActivity();
            Intrinsics.checkNotNull(fA);
            FragmentManager fragmentManager = fA.getSupportFragmentManager();
            int backStackEntryCount = fragmentManager.getBackStackEntryCount();
            // The entry count is read once and one popBackStack is queued per entry. With 3
            // entries, three pops are queued, which empties the stack once the manager runs them.
            for (int i = 0; i < backStackEntryCount; ++i) {
                fragmentManager.popBackStack();
            }
        }

        this.setupScrollBar();
        this.setupPrivacyLink();
        // The issuance type comes from the card when one was passed. Otherwise it comes from the
        // organisation's card at selectDataPosition, whose parse throws if the position is not a
        // number.
        if (this.card != null) {
            Card cardTemp = this.card;
            Intrinsics.checkNotNull(cardTemp);
            super.updateIssuedTypeView(cardTemp.getIssuanceType(), this.addCard);
        } else if (this.organisation != null) {
            Organization organisationTemp = this.organisation;
            Intrinsics.checkNotNull(organisationTemp);
            String position = this.selectDataPosition;
            Intrinsics.checkNotNull(position);
            String issuanceType = organisationTemp.getCards().get(Integer.parseInt(position)).getIssuanceType();
            super.updateIssuedTypeView(issuanceType, this.addCard);
        }

        Context contextTemp = this.context;
        Intrinsics.checkNotNull(contextTemp);
        this.setupCardHeader(contextTemp, this.addCard);
        if (this.card != null) {
            Card cardTemp = this.card;
            Intrinsics.checkNotNull(cardTemp);
            // INVISIBLE, not GONE, so the terms link keeps its space in the layout when the card
            // has no URL.
            if (AppUtils.isEmptyOrNull(cardTemp.getCardUrl())) {
                this.txtTermsUse.setVisibility(View.INVISIBLE);
            }
        }

        // Starts in the non-terms state. This requires a non-null card, because
        // showTermsContainer(false) calls checkNotNull on it.
        this.showTermsContainer(false);
        // isFirstScreen keeps its previous value unless IS_FIRST_STEP is present in the arguments.
        if (this.isFirstScreen) {
            Card cardTemp = this.card;
            // The self-issued row shows only when the issuance type equals self-issued, ignoring
            // case. A null card or null type hides it.
            if (StringsKt.equals(cardTemp == null ? null : cardTemp.getIssuanceType(), "self-issued", true)) {
                this.linearSelfIssuedType.setVisibility(View.VISIBLE);
            } else {
                this.linearSelfIssuedType.setVisibility(View.GONE);
            }

            Card cardTemp2 = this.card;
            Intrinsics.checkNotNull(cardTemp2);
            // The privacy commitment row shows unless the flag equals true, ignoring case. For
            // example, null, "false" or "" all show it, and "TRUE" hides it.
            if (!StringsKt.equals(cardTemp2.getDataPrivacyFlag(), "true", true)) {
                this.linearDataPrivacyCommitment.setVisibility(View.VISIBLE);
            } else {
                this.linearDataPrivacyCommitment.setVisibility(View.GONE);
            }
        } else {
            this.linearSelfIssuedType.setVisibility(View.GONE);
            this.linearDataPrivacyCommitment.setVisibility(View.GONE);
        }

        // At this point the button carries the submit text set by showTermsContainer(false), so
        // the accessibility label reads as that text followed by " Button".
        StringBuilder builder = new StringBuilder();
        AppUtils.setAccessibilityDescription(this.addCardButton,
                builder.append((Object) this.addCardButton.getText()).append(" Button").toString());
        return view;
    }

    @Override
    public void bindViews(View paramView) {
        super.bindViews(paramView);
        // The toolbar is looked up in the activity, not in this fragment's view, so it is found
        // even though the inflated layout does not contain it.
        this.toolbar = (Toolbar) this.requireActivity().findViewById(R.id.toolbar);
        Intrinsics.checkNotNull(paramView);
        this.nestedScrollView = (NestedScrollView) paramView.findViewById(R.id.nested_scrollview);
        this.textViewIssuedBy = (TextView) paramView.findViewById(R.id.institute_name);
        this.textViewIssuedType = (TextView) paramView.findViewById(R.id.tv_organisation_type);
        this.textViewCardName = (TextView) paramView.findViewById(R.id.tv_template_name);
        this.imageViewProfileImage = (ImageView) paramView.findViewById(R.id.iv_profile_image);
        this.fieldsView = (RecyclerView) paramView.findViewById(R.id.rv_confirmation_fields);
        this.webViewAddRequest = (WebView) paramView.findViewById(R.id.web_view_add_request);
        this.relativeTermsCondition = (RelativeLayout) paramView.findViewById(R.id.relative_terms_condition);
        this.txtTermsUse = (TextView) paramView.findViewById(R.id.text_terms_use);
        this.imageViewDigitalSignature = (ImageView) paramView.findViewById(R.id.digital_sig_image_vertical);
        this.txtSignatureLabel = (TextView) paramView.findViewById(R.id.txt_signature_label);
        this.addCardButton = (TextView) paramView.findViewById(R.id.add_card_button);
        this.linearSelfIssuedType = (LinearLayout) paramView.findViewById(R.id.linear_issued_type);
        this.linearDataPrivacyCommitment = (LinearLayout) paramView.findViewById(R.id.linear_data_privacy_commitment);
        this.layoutConfirmPageCardImage = (RelativeLayout) paramView.findViewById(R.id.layout_confirm_page_card_image);
        // The add button routes to onClick, which dispatches on the view id.
        this.addCardButton.setOnClickListener(this);
        UserSession session = UserSession.Companion.getInstance();
        Intrinsics.checkNotNull(session);
        // At the card limit the button is dimmed to half opacity and disabled; onPrimaryChanged only
        // dims it.
        if (session.isLimitReached()) {
            this.getLinearHelpDeleteTermsBottom().setVisibility(View.VISIBLE);
            this.addCardButton.setAlpha(0.5F);
            this.addCardButton.setEnabled(false);
        }

        Activity temp4 = this.getActivity();
        Intrinsics.checkNotNull(temp4);
        // Both images get double-tap content descriptions from the activity's resources, so
        // getActivity must be non-null here.
        this.imageViewProfileImage.setContentDescription(temp4.getResources().getString(R.string.id123_double_tap_to_card_photo));
        Activity temp5 = this.getActivity();
        Intrinsics.checkNotNull(temp5);
        this.imageViewDigitalSignature.setContentDescription(temp5.getResources().getString(R.string.id123_double_tap_to_id_card_signature));
        this.tvPrivacyClickHere = (TextView) paramView.findViewById(R.id.tv_privacy_click_here);
        // underline and bold the privacy link
        this.tvPrivacyClickHere.setPaintFlags(this.tvPrivacyClickHere.getPaintFlags() | 8);
        this.tvPrivacyClickHere.setTypeface(this.tvPrivacyClickHere.getTypeface(), 1);
        // The accessibility text joins three strings with nothing between them: the privacy
        // commitment text, learn more, and link.
        AppUtils.setAccessibilityDescription(this.tvPrivacyClickHere, this.getString(R.string.data_privacy_commitment)
                + this.getString(R.string.learn_more) + this.getString(R.string.link));
        // The institution label is filled later in populateCardDetails, using resources for the
        // card design's language.
        this.textViewInstitutionLabel = (TextView) paramView.findViewById(R.id.label_institution);
    }

    private final void loadArgs() {
        // Without arguments every field keeps its old value. The card and organisation stay null,
        // and screens that need a card fail at their checkNotNull calls.
        if (this.getArguments() != null) {
            Bundle temp1 = this.getArguments();
            Intrinsics.checkNotNull(temp1);
            this.selectDataPosition = temp1.getString("SELECT_DATA_POSITION");
            temp1 = this.getArguments();
            Intrinsics.checkNotNull(temp1);
            this.organisation = temp1.getParcelable("ORGANIZATION_MODEL");
            temp1 = this.getArguments();
            Intrinsics.checkNotNull(temp1);
            this.card = temp1.getParcelable("CARD");
            temp1 = this.getArguments();
            Intrinsics.checkNotNull(temp1);
            this.addCard = temp1.getBoolean("ADD_CARD");
            temp1 = this.getArguments();
            Intrinsics.checkNotNull(temp1);
            this.setInvitationMode(temp1.getBoolean("IS_DEEP_LINK"));
            // In update mode the card id is stored under CARD_ID, so a card argument is required
            // whenever ADD_CARD is false.
            if (!this.addCard) {
                SharedPreferenceData preferenceData = this.sharedPreferenceData;
                Context contextTemp = this.context;
                Card cardTemp = this.card;
                Intrinsics.checkNotNull(cardTemp);
                preferenceData.putString(contextTemp, "CARD_ID", cardTemp.getCardId());
            }

            if (this.getArguments() != null) {
                String token = this.mToken;
                // A token already held is kept. This matters because populateCardDetails, and with
                // it this method, runs again each time the view is rebuilt after navigateBack.
                if (token == null || StringsKt.equals(token, "", true)) {
                    temp1 = this.getArguments();
                    Intrinsics.checkNotNull(temp1);
                    this.mToken = temp1.getString("API_TOKEN");
                }
            }

            temp1 = this.getArguments();
            Intrinsics.checkNotNull(temp1);
            if (temp1.containsKey("IS_FIRST_STEP")) {
                temp1 = this.getArguments();
                Intrinsics.checkNotNull(temp1);
                this.isFirstScreen = temp1.getBoolean("IS_FIRST_STEP");
            }
        }
    }

    /**
     * Pressing yes hands the card id, stored email, device id, version and app type to
     * startEmailVerification, with this fragment as both listeners. The card must be non-null.
     * onMessage sends the delete request.
     */
    private final void showDeleteDialog() {
        // Only the positive button acts. The text-entry, option and negative callbacks are left
        // empty, so dismissing the dialog sends nothing.
        new AppDialogs(this.getActivity(), this.getResources().getString(R.string.delete_card),
                this.getResources().getString(R.string.are_you_sure_you_want_to_delete_),
                this.getResources().getString(R.string.yes_continue),
                this.getResources().getString(R.string.no_thanks), new DialogCallback() {
            @Override
            public void onTextEntered(CharSequence input) {
            }

            @Override
            public void onOptionSelected(int position, String selectData, String selectDataUrl, Organization organization) {
            }

            @Override
            public void onPositiveButton() {
                CreateCardConfirmInfoFragment fragment = CreateCardConfirmInfoFragment.this;
                FragmentActivity activity = fragment.getActivity();
                String version = AppUtils.getVersionString(fragment.getActivity(), false);
                String appType = fragment.getResources().getString(R.string.app_type);
                String email = fragment.sharedPreferenceData.getString(fragment.getActivity(), "EMAIL_ID");
                DeviceIdProvider deviceIdProvider = new DeviceIdProvider();
                FragmentActivity deviceActivity = fragment.getActivity();
                Intrinsics.checkNotNull(deviceActivity);
                // A fresh DeviceIdProvider reads the device id from the activity. The activity
                // must be non-null when the user presses yes.
                String deviceId = deviceIdProvider.getDeviceId(deviceActivity);
                Card cardTemp = fragment.card;
                Intrinsics.checkNotNull(cardTemp);
                String cardId = cardTemp.getCardId();
                CoordinatorLayout layout = fragment.getCoordinatorLayout();
                fragment.cardPresenter.startEmailVerification(activity, fragment.sharedPreferenceData, fragment.userChecker,
                        "responderid123", version, appType, email, deviceId, cardId, layout, fragment, fragment);
            }

            @Override
            public void onNegativeButton() {
            }
        });
    }

    /**
     * Opens the help contacts screen. The card branch passes the card's organisation name and id.
     * The organisation branch passes the organisation's name and an empty id.
     */
    private final void openNextScreen() {
        AppUtils.hideKeyboardFromActivity(this.context);
        // Set before replacing this fragment, so that coming back rebuilds the screen from its
        // arguments.
        this.navigateBack = true;
        if (this.card != null) {
            FragmentActivity activity = this.getActivity();
            Intrinsics.checkNotNull(activity);
            Card tempCard = this.card;
            Intrinsics.checkNotNull(tempCard);
            AppUtils.replaceFragmentWithSupport(new ContactInfoFragment(), activity, new Bundle(),
                    tempCard.getAssistanceContacts(), tempCard.getOrganization(), tempCard.getOrganizationId(),
                    ContactInfoFragment.helpHeadingTitle);
        } else if (this.organisation != null) {
            FragmentActivity activity = this.getActivity();
            Intrinsics.checkNotNull(activity);
            Organization tempOrganisation = this.organisation;
            Intrinsics.checkNotNull(tempOrganisation);
            String position = this.selectDataPosition;
            Intrinsics.checkNotNull(position);
            int index = Integer.valueOf(position).intValue();
            AppUtils.replaceFragmentWithSupport(new ContactInfoFragment(), activity, new Bundle(),
                    tempOrganisation.getCards().get(index).getAssistanceContacts(), tempOrganisation.getName(), "",
                    ContactInfoFragment.helpHeadingTitle);
        }
    }

    /**
     * Opens the learn-more screen with the issuance type under CARD_ISSUANCE_TYPE. The type is
     * read from the card, or else from the organisation's card at the selected position.
     */
    private final void openWhatIsType() {
        AppUtils.hideKeyboardFromActivity(this.context);
        this.navigateBack = true;
        if (this.card != null) {
            FragmentActivity activity = this.getActivity();
            Intrinsics.checkNotNull(activity);
            Card tempCard = this.card;
            Intrinsics.checkNotNull(tempCard);
            AppUtils.replaceFragmentWithExtra(new LearnMoreFragment(), activity, LearnMoreFragment.tag, new Bundle(),
                    "CARD_ISSUANCE_TYPE", tempCard.getIssuanceType());
        } else if (this.organisation != null) {
            FragmentActivity activity = this.getActivity();
            Intrinsics.checkNotNull(activity);
            Organization tempOrganisation = this.organisation;
            Intrinsics.checkNotNull(tempOrganisation);
            String position = this.selectDataPosition;
            Intrinsics.checkNotNull(position);
            int index = Integer.valueOf(position).intValue();
            AppUtils.replaceFragmentWithExtra(new LearnMoreFragment(), activity, LearnMoreFragment.tag, new Bundle(),
                    "CARD_ISSUANCE_TYPE", tempOrganisation.getCards().get(index).getIssuanceType());
        }
    }

    /**
     * Decides what a button press does from its label. The label may be the English literal or the
     * localized string. Example: adding a card while logged out, with a terms URL, shows the terms
     * page and relabels the button to agree. The next press then sets termsAccepted and issues the
     * card. When logged in, when the URL is empty, or in update mode, the press falls through to
     * gotoDashboard at once.
     */
    private final void onAddCardClick(String string) {
        if ("SUBMIT".equals(string) || "ADD CARD".equals(string) || "UPDATE CARD".equals(string)
                || Intrinsics.areEqual(string, this.getString(R.string.submit))
                || Intrinsics.areEqual(string, this.getString(R.string.add_card))
                || Intrinsics.areEqual(string, this.getString(R.string.update_card_capital))) {
            // While onPrimaryChanged(true) has marked a request in progress, clicks are dropped so a
            // second issue request is not sent.
            if (this.mBussyWaitingDialog) {
                return;
            }

            if (this.addCard) {
                if (this.card != null) {
                    UserSession session = UserSession.Companion.getInstance();
                    Intrinsics.checkNotNull(session);
                    if (!session.isLoggedIn()) {
                        Card cardTemp = this.card;
                        Intrinsics.checkNotNull(cardTemp);
                        if (!AppUtils.isEmptyOrNull(cardTemp.getCardUrl())) {
                            this.showTermsContainer(true);
                            return;
                        }
                    }
                } else {
                    // In add mode with neither card nor organisation present, the press does
                    // nothing.
                    if (this.organisation == null) {
                        return;
                    }
                    UserSession session = UserSession.Companion.getInstance();
                    Intrinsics.checkNotNull(session);
                    if (!session.isLoggedIn()) {
                        Organization organisationTemp = this.organisation;
                        Intrinsics.checkNotNull(organisationTemp);
                        String position = this.selectDataPosition;
                        Intrinsics.checkNotNull(position);
                        int index = Integer.valueOf(position).intValue();
                        if (!AppUtils.isEmptyOrNull(organisationTemp.getCards().get(index).getCardUrl())) {
                            this.showTermsContainer(true);
                            return;
                        }
                    }
                }
            }
        } else {
            // Any label other than submit, add, update or agree is ignored.
            if (!Intrinsics.areEqual(string, "AGREE") && !Intrinsics.areEqual(string, this.getString(R.string.agree_button))) {
                return;
            }
            UserSession session = UserSession.Companion.getInstance();
            Intrinsics.checkNotNull(session);
            // Accepting the terms is stored in the session before the issue request is sent.
            session.setTermsAccepted(true);
        }
        this.gotoDashboard(this.mToken);
    }

    /**
     * Sends the card issue request rather than opening a dashboard. Tokens and region come from
     * shared preferences, the field list is empty, and this fragment is passed as the listener.
     * The literal "confirm-update", the 2 and the two nulls are passed to issueCard as they stand.
     */
    private final void gotoDashboard(String apiToken) {
        CardDetailInteractor interactor = this.cardRequester;
        Context contextTemp = this.context;
        // The version is read from the unchecked context, and the context is only checked on the
        // next line. Both reads need the fragment to be attached.
        String version = AppUtils.getVersionString(contextTemp, false);
        Context contextChecked = this.context;
        Intrinsics.checkNotNull(contextChecked);
        interactor.issueCard(contextTemp, "responderid123", version,
                contextChecked.getResources().getString(R.string.app_type), this.getModeName(), apiToken,
                this.cardID, this.templateID, this.sharedPreferenceData.getString(this.context, "USER_TOKEN"),
                this.sharedPreferenceData.getString(this.context, "DEVICE_TOKEN"), new ArrayList<>(), this,
                "confirm-update", 2, null, null, this.sharedPreferenceData.getString(this.getContext(), "DEFAULT_REGION"));
    }

    /**
     * Returns true when there is nothing to pop or after popBackStack runs; returns false only when an
     * exception was caught and printed.
     */
    private final boolean popAllFragments() {
        try {
            FragmentActivity activity = this.getActivity();
            Intrinsics.checkNotNull(activity);
            FragmentManager manager = activity.getSupportFragmentManager();
            List<Fragment> fragments = manager.getFragments();
            // An empty fragment list counts as success, with nothing popped.
            if (fragments.size() == 0) {
                return true;
            }
            // Flag 1 is FragmentManager.POP_BACK_STACK_INCLUSIVE. With a null name, this pops
            // every back stack entry in one call.
            manager.popBackStack(null, 1);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private final void populateCardDetails() {
        // The current step name is read before setStepNameAndShow replaces it with the confirm
        // title. Reversing the two lines would make loadSignature compare against the confirm
        // title instead.
        this.screenTitle = AbstractCardFragment.companion.getStepName();
        Context contextTemp = this.context;
        Intrinsics.checkNotNull(contextTemp);
        super.setStepNameAndShow(contextTemp.getResources().getString(R.string.confirm_your_information));
        // Arguments are read here rather than in onCreate, so each rebuild of the details reads
        // them again.
        this.loadArgs();
        if (this.card != null) {
            Card cardTemp = this.card;
            Intrinsics.checkNotNull(cardTemp);
            this.templateID = cardTemp.getCardTemplateId();
            this.cardID = cardTemp.getCardId();
            // Locale.ROOT keeps upper-casing independent of the device language, so the template
            // name is upper-cased the same way everywhere.
            this.templateName = cardTemp.getCardName().toUpperCase(Locale.ROOT);
            this.instituteName = cardTemp.getCardTitle();
            this.organisationType = cardTemp.getOrganization();
            this.updateHelpVisibility(cardTemp.getAssistanceContacts());
            Context contextTemp2 = this.context;
            Intrinsics.checkNotNull(contextTemp2);
            super.setStepNameAndShow(contextTemp2.getResources().getString(R.string.confirm_your_information));
        }

        LinearLayoutManager manager = new LinearLayoutManager(this.context);
        this.fieldsView.setLayoutManager(manager);
        Card cardTemp = this.card;
        // From here on a card is required. With only an organisation in the arguments, this
        // checkNotNull throws.
        Intrinsics.checkNotNull(cardTemp);
        ArrayList<CardField> fields = cardTemp.getFields();
        this.cardFields = fields;
        // When the field list is null, no adapter is set and the list stays empty. The loop below
        // still iterates getFields, so it needs the same list to be non-null.
        if (fields != null) {
            this.fieldAdapter = new FormFieldAdapter(this.context, true, fields, false, false,
                    cardTemp.getCardDesign().getLanguage());
            this.fieldsView.setAdapter(this.fieldAdapter);
        }

        cardTemp.getFields();
        // No break is taken, so when several picture/thumb fields exist, the last one's value is
        // used for the photo.
        for (CardField field : cardTemp.getFields()) {
            if (StringsKt.equals(field.getFieldType(), "picture", true)
                    && StringsKt.equals(field.getFieldSubType(), "thumb", true)) {
                this.imageCardVertical = field.getValue();
            }
        }

        Context contextTemp3 = this.context;
        Intrinsics.checkNotNull(contextTemp3);
        this.setupCardHeader(contextTemp3, this.addCard);
        this.loadCardImage();
        this.loadSignature();
        // Only an exact empty string skips the text. A null name still reaches setText.
        if (!Intrinsics.areEqual(this.instituteName, "")) {
            this.textViewIssuedBy.setText(this.instituteName);
        }

        if (!Intrinsics.areEqual(this.organisationType, "")) {
            this.textViewIssuedType.setText(this.organisationType);
        }

        if (!Intrinsics.areEqual(this.templateName, "")) {
            this.textViewCardName.setText(this.templateName);
        }

        if (!this.addCard) {
            // The editability check runs 100 ms later. It is skipped if the fragment has been
            // removed by then. Its results come back through this fragment's BooleanCallback
            // methods.
            new Handler().postDelayed(() -> {
                if (this.isAdded()) {
                    AppUtils.checkCardEditable(this.getActivity(), this.card, true, this.mTermsAccepted, this);
                }
            }, 100L);
        }

        Card cardLabel = this.card;
        Intrinsics.checkNotNull(cardLabel);
        // Both labels use resources for the card design's language, not the device locale. A card
        // designed in another language therefore shows its own labels.
        this.textViewInstitutionLabel.setText(AppUtils.getLocalizedResources(this.context,
                cardLabel.getCardDesign().getLanguage()).getString(R.string.institution));
        Card cardSignature = this.card;
        Intrinsics.checkNotNull(cardSignature);
        this.txtSignatureLabel.setText(AppUtils.getLocalizedResources(this.context,
                cardSignature.getCardDesign().getLanguage()).getString(R.string.digital_signature));
    }

    private final void loadCardImage() {
        if (!AppUtils.isEmptyOrNull(this.imageCardVertical)) {
            // Posting defers reading the view's height and width until the queued message runs,
            // after the view has been attached to the window. The load callbacks are empty, so a
            // failed load leaves the view as it is.
            this.imageViewProfileImage.post(() -> {
                ImageLoader imageLoader = ImageLoader.getInstance();
                ImageView imageView = this.imageViewProfileImage;
                imageLoader.loadImage(this.imageCardVertical, imageView, imageView.getHeight(), imageView.getWidth(), 0,
                        new ImageLoader.ImageLoadCallback() {
                            @Override
                            public void onLoadFailed() {
                            }

                            @Override
                            public void onLoaded(Bitmap bitmap) {
                            }
                        });
            });
        } else {
            // Without a photo URL the whole card image layout is removed from the screen.
            this.layoutConfirmPageCardImage.setVisibility(View.GONE);
        }
    }

    private final void setupPrivacyLink() {
        // Hands this fragment to the superclass as the click listener for its views, so those
        // clicks also end in onClick.
        super.setClickListeners(this);
        this.tvPrivacyClickHere.setOnClickListener(view -> {
            Activity activity = this.getActivity();
            Intrinsics.checkNotNull(activity);
            // The privacy link always starts the data privacy activity. It does not depend on the
            // card.
            activity.startActivity(new Intent(this.getActivity(), DataPrivacyActivity.class));
        });
    }

    private final void loadSignature() {
        try {
            Context contextTemp = this.context;
            Intrinsics.checkNotNull(contextTemp);
            boolean isAddSignature = StringsKt.equals(this.screenTitle,
                    contextTemp.getResources().getString(R.string.add_your_signature), true);
            // Parsed as (isAddSignature && saved) || drawn. A signature drawn in this flow shows
            // whatever the screen title is; the saved one shows only when the title equals
            // add_your_signature.
            if (isAddSignature && this.bitmapCache.hasSavedSignature(this.context, this.sharedPreferenceData)
                    || this.bitmapCache.hasDrawnSignature(this.context, this.sharedPreferenceData)) {
                // The image and label are made visible before the bitmap is fetched. When the
                // fetch returns null, they stay visible with no image set.
                this.imageViewDigitalSignature.setVisibility(View.VISIBLE);
                this.txtSignatureLabel.setVisibility(View.VISIBLE);
                Bitmap bitmap;
                // The both-present and flow-drawn-only cases request the signature drawn in this
                // flow (last flag true); saved-only uses false. The 2 is the same in all three
                // calls.
                if (this.bitmapCache.hasSavedSignature(this.getActivity(), this.sharedPreferenceData)
                        && this.bitmapCache.hasDrawnSignature(this.getActivity(), this.sharedPreferenceData)) {
                    // Example: a saved signature plus one drawn in this flow selects the drawn one
                    // (true). Saved only uses false. Drawn only uses true.
                    bitmap = this.bitmapCache.getSignatureBitmap(this.context, this.sharedPreferenceData, 2, true);
                } else if (this.bitmapCache.hasSavedSignature(this.getActivity(), this.sharedPreferenceData)) {
                    bitmap = this.bitmapCache.getSignatureBitmap(this.context, this.sharedPreferenceData, 2, false);
                } else {
                    if (!this.bitmapCache.hasDrawnSignature(this.getActivity(), this.sharedPreferenceData)) {
                        // Reached when a saved signature made the outer test pass but none is
                        // found on this second check. The views then stay visible.
                        return;
                    }
                    bitmap = this.bitmapCache.getSignatureBitmap(this.context, this.sharedPreferenceData, 2, true);
                }
                if (bitmap == null) {
                    return;
                }
                this.imageViewDigitalSignature.setImageBitmap(bitmap);
            } else {
                this.imageViewDigitalSignature.setVisibility(View.GONE);
                this.txtSignatureLabel.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            // Any failure while reading signatures is printed, and the views are left in whatever
            // state they reached.
            e.printStackTrace();
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private final void setupWebView(WebView paramWebView, String paramString) {
        Intrinsics.checkNotNull(paramWebView);
        paramWebView.getSettings();
        // Multiple-window support and automatic window opening are enabled together, so page
        // scripts may request new windows. The chrome client from AppUtils receives those
        // requests.
        paramWebView.getSettings().setSupportMultipleWindows(true);
        paramWebView.setWebChromeClient(AppUtils.createWebChromeClient());
        paramWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                CreateCardConfirmInfoFragment.this.hideProgress();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                CreateCardConfirmInfoFragment.this.showProgress();
                CreateCardConfirmInfoFragment.this.setProgressCancelable(true);
            }
        });
        // 5242880 bytes is 5 × 1024 × 1024, which is 5 MB of application cache, stored in the
        // app's cache directory.
        paramWebView.getSettings().setAppCacheMaxSize(5242880L);
        WebSettings settings = paramWebView.getSettings();
        Activity activity = this.getActivity();
        Intrinsics.checkNotNull(activity);
        settings.setAppCachePath(activity.getApplicationContext().getCacheDir().getAbsolutePath());
        // -1 is WebSettings.LOAD_DEFAULT. When offline it is replaced by 1,
        // LOAD_CACHE_ELSE_NETWORK, so cached terms pages can still be shown.
        paramWebView.getSettings().setCacheMode(-1);
        if (!AppUtils.isNetworkConnected(this.getActivity())) {
            paramWebView.getSettings().setCacheMode(1);
        }

        paramWebView.getSettings().setJavaScriptEnabled(true);
        paramWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        paramWebView.loadUrl(paramString);
    }

    private final void setupScrollBar() {
        // Any exception, such as a missing activity, is swallowed and the scroll bar setting is
        // left unchanged.
        try {
            FragmentActivity activity = this.getActivity();
            Intrinsics.checkNotNull(activity);
            // both screen sizes enable the scroll bar
            if (AppUtils.isSmallScreen(activity)) {
                this.nestedScrollView.setVerticalScrollBarEnabled(true);
            } else {
                this.nestedScrollView.setVerticalScrollBarEnabled(true);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onCardAdded(Card card) {
    }

    @Override
    public void onCardChanged(Card card) {
    }

    @Override
    public void onPrimaryChanged(boolean value) {
        // Only true dims the button and shows the bottom help/delete layout. false clears the busy
        // flag but leaves the alpha at 0.5.
        this.mBussyWaitingDialog = value;
        if (value) {
            this.getLinearHelpDeleteTermsBottom().setVisibility(View.VISIBLE);
            this.addCardButton.setAlpha(0.5F);
        }
    }

    @Override
    public void onCardUpdated(Card card) {
    }

    @Override
    public void onMessage(String cardId) {
        // Called with the card id after verification succeeds. It sends the unlink request with
        // the auth, user and device tokens from preferences and this fragment as the listener. The
        // card id comes from the callback, not from this.card.
        FragmentActivity activity = this.getActivity();
        String version = AppUtils.getVersionString(this.getActivity(), false);
        Activity resourcesActivity = this.getActivity();
        Intrinsics.checkNotNull(resourcesActivity);
        this.cardPresenter.unlinkCard(activity, this.cardRequest, TAG, "responderid123", version,
                resourcesActivity.getResources().getString(R.string.app_type),
                this.sharedPreferenceData.getString(this.getActivity(), "AUTH_TOKEN"),
                new DeviceIdProvider().getDeviceId(this.getActivity()),
                this.sharedPreferenceData.getString(this.getActivity(), "USER_TOKEN"),
                this.sharedPreferenceData.getString(this.getActivity(), "DEVICE_TOKEN"), cardId, this);
    }

    @Override
    public void onCardSelected(Card card) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Request 26 with result 27 closes every activity in the task through finishAffinity.
        // Request 33 with any result other than RESULT_OK (-1) closes only this activity. All
        // other combinations do nothing.
        if (requestCode != 26) {
            if (requestCode == 33 && resultCode != -1) {
                Activity activity = this.getActivity();
                Intrinsics.checkNotNull(activity);
                activity.finish();
            }
        } else if (resultCode == 27) {
            Activity activity = this.getActivity();
            Intrinsics.checkNotNull(activity);
            activity.finishAffinity();
        }
    }

    /**
     * The context kept here is set back to null in onDetach, so the checkNotNull(context) calls fail if
     * they run while the fragment is detached.
     */
    @Override
    public void onAttach(Context paramContext) {
        super.onAttach(paramContext);
        this.context = paramContext;
    }

    @Override
    public void onCardRemoved(Card card) {
    }

    @Override
    public void takePhoto() {
        UserSession session = UserSession.Companion.getInstance();
        Intrinsics.checkNotNull(session);
        // The session's process-result flag is cleared before a camera request. chooseFromLibrary
        // does the same with false instead of true.
        session.setProcessResult(false);
        // The requester is created only for what its constructor does. The true here, versus false
        // in chooseFromLibrary, is the only difference between the two entry points.
        new PermissionRequester(this.getActivity(), true);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.context = null;
    }

    @Override
    public void chooseFromLibrary() {
        UserSession session = UserSession.Companion.getInstance();
        Intrinsics.checkNotNull(session);
        session.setProcessResult(false);
        new PermissionRequester(this.getActivity(), false);
    }

    @Subscribe
    public final void onCardDetailErrorEvent(CardDetailErrorEvent cardDetailErrorEvent) throws Exception {
        // Codes in ErrorMessages' list are handled as session errors only when SUCCESS_DASHBOARD
        // holds a non-empty value. Otherwise they are shown as a snackbar, like any other code.
        boolean contains = new ErrorMessages().getErrorCodes().contains(cardDetailErrorEvent.getCode());
        if (contains) {
            CharSequence charSequence = this.sharedPreferenceData.getString(this.context, "SUCCESS_DASHBOARD");
            Context contextTemp = this.context;
            if (charSequence.length() > 0) {
                AppUtils.handleSessionError(contextTemp, this.sharedPreferenceData,
                        cardDetailErrorEvent.getCode(), cardDetailErrorEvent.getMessage());
            } else {
                String message = ErrorMessages.getErrorMessage(contextTemp, cardDetailErrorEvent.getCode(),
                        cardDetailErrorEvent.getMessage());
                super.showSnackbar(message, true);
            }
        } else {
            String message = ErrorMessages.getErrorMessage(this.context, cardDetailErrorEvent.getCode(),
                    cardDetailErrorEvent.getMessage());
            super.showSnackbar(message, true);
            // Only the code GE042 together with that exact message text, ignoring case, marks the
            // card limit. Any other error resets the screen to its submit state.
            if (StringsKt.equals(cardDetailErrorEvent.getCode(), "GE042", true)
                    && StringsKt.equals(cardDetailErrorEvent.getMessage(), "Maximum card limit was reached.", true)) {
                // The 1000 ms delay leaves the error on screen before the limit flag is set and
                // the fragments are popped. The flag disables the button the next time
                // bindViews runs.
                new Handler().postDelayed(() -> {
                    UserSession session = UserSession.Companion.getInstance();
                    Intrinsics.checkNotNull(session);
                    session.setLimitReached(true);
                    // The pop result is ignored, so a failed pop leaves this screen open while the
                    // limit flag is already set.
                    this.popAllFragments();
                }, 1000L);
            } else {
                this.showTermsContainer(false);
            }
        }
    }

    @Subscribe
    public final void onCheckUserErrorEvent(CheckUserErrorEvent checkUserErrorEvent) throws Exception {
        // User check failure and success are handed unchanged to the CardDashboard presenter,
        // which also started the verification from the delete dialog.
        this.cardPresenter.onCardCheckFailure(checkUserErrorEvent);
    }

    @Subscribe
    public final void onCheckUserServerEvent(CheckSuccessEvent checkEvent) {
        this.cardPresenter.onTokenReceived(checkEvent);
    }

    @Override
    public void onClick(View paramView) {
        // Clicks that arrive after the fragment is detached are ignored, so the handlers never run
        // without an activity.
        if (this.isAdded()) {
            switch (paramView.getId()) {
                case R.id.add_card_button:
                    this.onAddCardClick(this.addCardButton.getText().toString());
                    break;
                case R.id.delete_icon:
                    this.showDeleteDialog();
                    break;
                case R.id.help_icon:
                    // The help icon acts only while it is visible. showTermsContainer(true) hides
                    // it on the terms page.
                    if (paramView.getVisibility() == View.VISIBLE) {
                        this.openNextScreen();
                    }
                    break;
                case R.id.text_terms_use: {
                    this.navigateBack = true;
                    FragmentActivity activity;
                    String cardUrl;
                    Organization organisationTemp = this.organisation;
                    String position = this.selectDataPosition;
                    // The organisation card's URL is preferred when it is non-empty. Otherwise the
                    // passed card's URL is used, and with neither URL nothing opens. Example: a
                    // URL u becomes u + "?app=responderid123" + AppUtils.buildUrlSuffix().
                    if (organisationTemp != null && position != null
                            && !AppUtils.isEmptyOrNull(organisationTemp.getCards().get(Integer.valueOf(position).intValue()).getCardUrl())) {
                        activity = this.getActivity();
                        cardUrl = organisationTemp.getCards().get(Integer.valueOf(position).intValue()).getCardUrl();
                    } else {
                        if (organisationTemp != null) {
                            // When an organisation is present but the position is null, this
                            // throws instead of falling back to the card.
                            Intrinsics.checkNotNull(position);
                        }
                        Card cardTemp = this.card;
                        if (cardTemp == null || AppUtils.isEmptyOrNull(cardTemp.getCardUrl())) {
                            break;
                        }
                        activity = this.getActivity();
                        cardUrl = cardTemp.getCardUrl();
                    }
                    AppUtils.openUrl(activity, new StringBuilder().append(cardUrl).append("?app=responderid123")
                            .append((Object) AppUtils.buildUrlSuffix()).toString());
                    break;
                }
                case R.id.tv_issued_type:
                    this.openWhatIsType();
                    break;
                default:
                    break;
            }
        }
    }

    @Subscribe
    public final void onDeleteCardEvent(UnlinkResponseEvent unlinkResponseEvent) {
        // Unlink results and errors are forwarded to the presenter, which decides what to show.
        this.cardPresenter.onEmailVerifyResult(unlinkResponseEvent);
    }

    @Subscribe
    public final void onDeleteCardEventError(UnlinkErrorEvent unlinkErrorEvent) throws Exception {
        this.cardPresenter.onVerifyFailed(unlinkErrorEvent);
    }

    @Subscribe
    public final void onIssueCardServerErrorEvent(CardIssueError issueCardErrorEvent) {
        this.showTermsContainer(false);
        try {
            // Shows only the first error's message. An empty or null error list, or a failing
            // cast, throws inside the try and is dropped silently, leaving only the reset to the
            // submit state.
            String message = ((CardResponse.ErrorInfo) issueCardErrorEvent.getErrors().get(0)).getErrorMessage();
            super.showSnackbar(message, true);
        } catch (Exception e) {
        }
    }

    @Subscribe
    public final void onIssueCardServerEvent(CardResult issueCardResponseEvent) {
        // Any status other than success, ignoring case, leaves the screen unchanged.
        if (StringsKt.equals(issueCardResponseEvent.getCard().getStatus(), "success", true)) {
            UserSession.Companion companion = UserSession.Companion;
            UserSession session = companion.getInstance();
            Intrinsics.checkNotNull(session);
            // After success the session is marked logged out and the card, dashboard and list
            // views are flagged for refresh. The organisation is dropped, so later branches use
            // the card.
            session.setLoggedIn(false);
            this.organisation = null;
            UserSession session1 = companion.getInstance();
            Intrinsics.checkNotNull(session1);
            session1.setCardsChanged(true);
            UserSession session2 = companion.getInstance();
            Intrinsics.checkNotNull(session2);
            session2.setDashboardRefresh(true);
            UserSession session3 = companion.getInstance();
            Intrinsics.checkNotNull(session3);
            session3.setCardListRefresh(true);
            Boolean signature = issueCardResponseEvent.getCard().getCard().getCardDesign().getSignature();
            // The design's signature flag is unboxed here. When true, the signature is saved under
            // the id of the issued card returned by the server.
            if (signature) {
                this.bitmapCache.saveCardSignature(this.context, issueCardResponseEvent.getCard().getCard().getCardId());
            }
            if (StringsKt.equals(ActivityUtils.getTopActivityName(this.context), "com.dorbedex.dorbedex.WelcomeAddIdCard", true)) {
                AppUtils.startActivityAndFinish(this.getActivity(), DashboardNativeActivity.class, null, true);
            } else {
                this.popAllFragments();
            }
        }
    }

    @Override
    public void onCardClosed(Card card) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem paramMenuItem) {
        switch (paramMenuItem.getItemId()) {
            case R.id.add_menu_item:
            case R.id.save_menu_item:
                // Menu add/save follows the same rules as the submit button. Updates, logged-in
                // users and cards without a terms URL go straight to the issue request. Others see
                // the terms page.
                if (!this.mBussyWaitingDialog) {
                    if (!this.addCard) {
                        this.gotoDashboard(this.mToken);
                        break;
                    }
                    if (this.card != null) {
                        UserSession session = UserSession.Companion.getInstance();
                        Intrinsics.checkNotNull(session);
                        if (session.isLoggedIn()) {
                            this.gotoDashboard(this.mToken);
                            break;
                        }
                        Card cardTemp = this.card;
                        Intrinsics.checkNotNull(cardTemp);
                        if (AppUtils.isEmptyOrNull(cardTemp.getCardUrl())) {
                            this.gotoDashboard(this.mToken);
                            break;
                        }
                    } else {
                        // With neither card nor organisation in add mode, the menu item does
                        // nothing.
                        if (this.organisation == null) {
                            break;
                        }
                        UserSession session = UserSession.Companion.getInstance();
                        Intrinsics.checkNotNull(session);
                        if (session.isLoggedIn()) {
                            this.gotoDashboard(this.mToken);
                            break;
                        }
                        Organization organisationTemp = this.organisation;
                        Intrinsics.checkNotNull(organisationTemp);
                        String position = this.selectDataPosition;
                        Intrinsics.checkNotNull(position);
                        int index = Integer.valueOf(position).intValue();
                        if (AppUtils.isEmptyOrNull(organisationTemp.getCards().get(index).getCardUrl())) {
                            this.gotoDashboard(this.mToken);
                            break;
                        }
                    }
                    this.showTermsContainer(true);
                }
                break;
            case R.id.agree_menu_item: {
                // The agree item accepts the terms and issues without checking the busy flag.
                UserSession session = UserSession.Companion.getInstance();
                Intrinsics.checkNotNull(session);
                session.setTermsAccepted(true);
                this.gotoDashboard(this.mToken);
                break;
            }
            case R.id.delete_card:
                this.showDeleteDialog();
                break;
            default:
                break;
        }

        // The superclass result is returned even for items handled above.
        return super.onOptionsItemSelected(paramMenuItem);
    }

    @Override
    public void onCardError(Card card) {
    }

    @Override
    public void onSecondaryChanged(boolean paramBoolean) {
        // The stored value is used only when populateCardDetails calls checkCardEditable.
        this.mTermsAccepted = paramBoolean;
    }

    @Override
    public void setProgressVisible(boolean paramBoolean) {
    }

    public final void showTermsContainer(boolean show) {
        // Requires an attached fragment, and a non-null card in both branches.
        if (this.isAdded()) {
            if (show) {
                // clearErrors shows the wait dialog, which showProgress makes.
                this.showProgress();
                this.clearErrors();
                super.getHelpIcon().setVisibility(View.GONE);
                super.getLinearHelpDeleteTermsBottom().setVisibility(View.GONE);
                this.relativeTermsCondition.setVisibility(View.VISIBLE);
                this.getCardViewBottomBar().setVisibility(View.VISIBLE);
                Context contextTemp = this.context;
                Intrinsics.checkNotNull(contextTemp);
                // On the terms page the action bar takes the terms title, and the help and delete
                // controls are hidden.
                this.setupActionBar(contextTemp, this.getString(R.string.terms_and_conditions_amp));
                Card cardTemp = this.card;
                Intrinsics.checkNotNull(cardTemp);
                // The terms page always loads the passed card's URL with the same query suffix
                // used in onClick. The organisation's card URL is never used here.
                this.setupWebView(this.webViewAddRequest,
                        cardTemp.getCardUrl() + "?app=responderid123" + AppUtils.buildUrlSuffix());
                Context contextTemp2 = this.context;
                Intrinsics.checkNotNull(contextTemp2);
                // Relabeling the button to agree is what sends the next press to the AGREE branch
                // of onAddCardClick.
                this.addCardButton.setText(contextTemp2.getResources().getString(R.string.agree_button));
                this.addCardButton.setVisibility(View.VISIBLE);
                this.getCardViewBottomBar().setVisibility(View.VISIBLE);
            } else {
                // Both modes set the submit label. The help icon and card header are then restored
                // from the card's contacts and mode.
                if (this.addCard) {
                    Context tempContext = this.context;
                    Intrinsics.checkNotNull(tempContext);
                    this.addCardButton.setText(tempContext.getResources().getString(R.string.submit));
                } else {
                    Context tempContext = this.context;
                    Intrinsics.checkNotNull(tempContext);
                    this.addCardButton.setText(tempContext.getResources().getString(R.string.submit));
                }
                this.addCardButton.setVisibility(View.VISIBLE);
                this.relativeTermsCondition.setVisibility(View.GONE);
                this.getCardViewBottomBar().setVisibility(View.VISIBLE);
                Card secondTemp = this.card;
                Intrinsics.checkNotNull(secondTemp);
                this.updateHelpVisibility(secondTemp.getAssistanceContacts());
                Context ctx = this.context;
                Intrinsics.checkNotNull(ctx);
                this.setupCardHeader(ctx, this.addCard);
            }
        }
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Overload taking a DefaultConstructorMarker, which only delegates to the private
         * constructor.
         */
        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }
}
