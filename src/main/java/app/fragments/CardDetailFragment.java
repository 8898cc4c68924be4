/*
 * Shows one card's institution, name, type, status and terms link, and lets the user delete it,
 * edit it or open its terms. inflateView inflates the layout, binds the views, routes clicks to
 * onClick and sets the toolbar; onViewCreated then reads the card from the arguments and fills the
 * text. Delete opens a confirm dialog whose positive button calls
 * presenter.startEmailVerification, and the CardListener callback onMessage sends its message to
 * presenter.unlinkCard. Edit runs onCardRemoved, which sets the session's photo navigation flag
 * and then opens the photo step or issues the card again through CardDetailInteractor. Otto
 * subscriber methods hand check and unlink events to the presenter, and pick the next screen from
 * an issue-card result's nextStepAction.
 */
package app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentActivity;

import app.auth.AuthPresenter;
import app.auth.AuthView;
import app.auth.CheckSuccessEvent;
import app.auth.CheckUserErrorEvent;
import app.auth2.CardDashboard;
import app.card.model.CardResponse;
import app.common.AppDialogs;
import app.common.AppUtils;
import app.common.DeviceIdProvider;
import app.common.DialogCallback;
import app.db.DashboardDatabase;
import app.nav.CardDetailInteractor;
import app.nav.CardIssueError;
import app.nav.CardListener;
import app.nav.CardResult;
import io.id123.responderid.R;
import kotlin.Unit;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.util.Objects;
import app.credential.AddCredentialApi;
import app.credential.UnlinkErrorEvent;
import app.credential.UnlinkResponseEvent;
import fragments.PhotoUploadFragment;
import model.Card;
import organizations.Organization;
import prefs.SharedPreferenceData;
import session.UserSession;
import com.squareup.otto.Subscribe;

public final class CardDetailFragment extends BaseFragment implements CardListener, View.OnClickListener {
    /**
     * Companion is built through the DefaultConstructorMarker constructor and holds no state.
     */
    public static final Companion Companion = new Companion(null);
    private Toolbar toolbar;
    private TextView mTxtInstitution;
    private TextView mTxtCardName;
    private TextView mTxtCardType;
    private TextView mTxtCardStatus;
    private TextView mBtnCardEdit;
    private TextView mBtnCardDelete;
    private TextView mTxtTerms;

    private CoordinatorLayout coordinatorLayout;
    private Card card;
    /**
     * These helpers are created with the fragment; submitCardRequest replaces prefs with the
     * caller's instance, and the static getters at the end return these same references.
     */
    private CardDashboard presenter = new CardDashboard();
    private SharedPreferenceData prefs = new SharedPreferenceData();
    private AuthPresenter eventHelper = new AuthPresenter();
    private AddCredentialApi cardDeleteRequest = new AddCredentialApi();

    /**
     * Copies the parcelable under "ARGS_CARD" into card; when arguments are absent or lack that
     * key, card keeps its current value, which is null unless submitCardRequest set it first. The
     * returned Unit is ignored by onViewCreated.
     */
    private Unit readArguments() {
        if (getArguments() != null && ((Bundle) Objects.requireNonNull(getArguments())).containsKey("ARGS_CARD")) {
            card = ((Bundle) Objects.requireNonNull(getArguments())).getParcelable("ARGS_CARD");
        }
        return Unit.INSTANCE;
    }

    /**
     * Only the positive button acts; the other three callbacks do nothing beyond parameter null
     * checks, so choosing no leaves the card untouched.
     */
    private Unit showDeleteDialog() {
        new AppDialogs(getActivity(), getResources().getString(R.string.delete_card), getResources().getString(R.string.are_you_sure_you_want_to_delete_), getResources().getString(R.string.yes_continue), getResources().getString(R.string.no_thanks), new DialogCallback() {

            @Override
            public void onTextEntered(CharSequence input) {
                Intrinsics.checkNotNullParameter(input, "input");
            }

            @Override
            public void onOptionSelected(int id, String selectData, String selectDataUrl, Organization organization) {
                Intrinsics.checkNotNullParameter(selectData, "selectData");
                Intrinsics.checkNotNullParameter(selectDataUrl, "selectDataUrl");
                Intrinsics.checkNotNullParameter(organization, "organization");
            }

            @Override
            public void onPositiveButton() {
                // Sends the card id, the stored "EMAIL_ID" and the device id, and passes this
                // fragment as both listener arguments; card must be set by now, and requireNonNull
                // throws if the fragment is detached when the button is pressed.
                presenter.startEmailVerification(getActivity(), prefs, eventHelper, "responderid123", AppUtils.getVersionString(getActivity(), false), getResources().getString(R.string.app_type), prefs.getValue(getActivity(), "EMAIL_ID"), new DeviceIdProvider().getDeviceId(Objects.requireNonNull(getActivity())), card.getCardId(), coordinatorLayout, CardDetailFragment.this, CardDetailFragment.this);
            }

            @Override
            public void onNegativeButton() {
            }
        });
        return Unit.INSTANCE;
    }

    /**
     * Each action bar step fetches the activity again and is skipped when the activity or its
     * support action bar is null; the toolbar lines always run, so bindViews must have set toolbar
     * first.
     */
    private void setupToolbar(String str) {
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
        AppCompatActivity activity2 = (AppCompatActivity) getActivity();
        if (activity2 != null) {
            ActionBar actionBar = activity2.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayShowHomeEnabled(true);
            }
        }
        AppCompatActivity activity3 = (AppCompatActivity) getActivity();
        ActionBar actionBar = activity3 == null ? null : activity3.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(str);
        }
        toolbar.setContentDescription(str);
        ViewCompat.setAccessibilityHeading(toolbar, true);
    }

    // Appends the underlined terms-of-use link text to the terms view
    private void setupTermsLink() {
        SpannableString spannableString = new SpannableString(getString(R.string.card_terms_of_use));
        // Both spans run from index 0 to the string's length, so all appended text is black and
        // underlined, while earlier text in the view keeps its own style.
        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.black_color)), 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new UnderlineSpan(), 0, spannableString.length(), 0);
        mTxtTerms.append(spannableString);
        // LinkMovementMethod lets link spans in the text react to taps; the plain tap on the view
        // is still handled by onClick under tv_terms.
        mTxtTerms.setMovementMethod(LinkMovementMethod.getInstance());
        // The label is built from the view's full text after the append, so earlier text is
        // included before the " Link" suffix.
        AppUtils.setAccessibilityDescription(mTxtTerms, mTxtTerms.getText() + " Link");
    }

    @Override
    public void onCardAdded(Card card) {
        Intrinsics.checkNotNullParameter(card, "card");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(view, "view");
        super.onViewCreated(view, savedInstanceState);
        // Must run before the reads below, since card comes only from the arguments or an earlier
        // submitCardRequest.
        readArguments();
        mTxtInstitution.setText(card.getInstituteName());
        mTxtCardName.setText(card.getName());
        mTxtCardType.setText(card.getType());

        // A valid design hides the status line; otherwise the design message is shown in red.
        if (card.getCardDesign().isValid()) {
            mTxtCardStatus.setVisibility(View.GONE);
        } else {
            mTxtCardStatus.setText(card.getCardDesign().getMessage().toString());
            mTxtCardStatus.setTextColor(getResources().getColor(R.color.red));
        }

        // INVISIBLE keeps the terms view's space in the layout, unlike the GONE used for the
        // status line.
        if (card != null && AppUtils.isEmptyOrNull(card.getTermsUrl())) {
            mTxtTerms.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void resetState() {
        mBtnCardEdit.setOnClickListener(this);
        mBtnCardDelete.setOnClickListener(this);
        mTxtTerms.setOnClickListener(this);
    }

    @Override
    public void onCardUpdated(Card card) {
    }

    /**
     * str to str5 are, as onCardRemoved passes them, the app name, version string, app type, user
     * token and device token. The prefs and card fields are replaced by the arguments before
     * issueCard runs with action "initialize" and step 0.
     */
    public final void submitCardRequest(Context context, SharedPreferenceData sharedPreferenceData, CardDetailInteractor cardDetailInteractor, String str, String str2, String str3, Card card, String str4, String str5, AuthView authView) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(cardDetailInteractor, "cardDetailInteractor");
        Intrinsics.checkNotNull(sharedPreferenceData);
        this.prefs = sharedPreferenceData;
        Intrinsics.checkNotNull(card);
        this.card = card;

        UserSession userSession = UserSession.Companion.getInstance();
        Intrinsics.checkNotNull(userSession);

        // With an upload pending, the flag is cleared first and "upload-photo" is sent as the
        // step, so it applies to one request only; otherwise that argument is null.
        if (userSession.isPhotoUploadPending()) {
            UserSession userSession2 = UserSession.Companion.getInstance();
            Intrinsics.checkNotNull(userSession2);
            userSession2.setPhotoUploadPending(false);
            // The region comes from the "DEFAULT_REGION" preference, while the card's own region
            // code is passed separately.
            cardDetailInteractor.issueCard(getActivity(), str, str2, str3, null, this.card.getCode(), this.card.getCardId(), this.card.getOwnerId(), str4, str5, null, authView, "initialize", 0, this.card.getRegionCode(), "upload-photo", sharedPreferenceData.getValue(context, "DEFAULT_REGION"));
        } else {
            cardDetailInteractor.issueCard(getActivity(), str, str2, str3, null, this.card.getCode(), this.card.getCardId(), this.card.getOwnerId(), str4, str5, null, authView, "initialize", 0, this.card.getRegionCode(), null, sharedPreferenceData.getValue(context, "DEFAULT_REGION"));
        }
    }

    // Sets the photo navigation flag, then opens the photo step or requests the card again
    @Override
    public void onCardRemoved(Card card) {
        // The flag ends false when the card's region token is among the SSO tokens, when any link
        // in the photo policy chain is null, or when an exception is thrown.
        DashboardDatabase dashboardDatabase = new DashboardDatabase(getActivity());

        try {
            // A null card passes null as the region code to getTokenByIid.
            if (!dashboardDatabase.getSsoTokens().contains(dashboardDatabase.getTokenByIid(card == null ? null : card.getRegionCode()))) {
                if (card.getPhotoPolicy() != null && card.getPhotoPolicy().getPolicyDetails() != null && card.getPhotoPolicy().getPolicyDetails().getPolicyRules() != null && card.getPhotoPolicy().getPolicyDetails().getPolicyRules().isNavigable() != null) {
                    // isNavigable() returns a boxed value, checked non-null above before this
                    // unboxing.
                    boolean isNavigable = card.getPhotoPolicy().getPolicyDetails().getPolicyRules().isNavigable();
                    UserSession userSession = UserSession.Companion.getInstance();
                    if (userSession != null) {
                        // The session flag follows the policy's isNavigable value, so a
                        // navigable policy turns photo navigation on in the session.
                        userSession.setAllowPhotoNavigation(isNavigable);
                    }
                } else {
                    UserSession userSession2 = UserSession.Companion.getInstance();
                    if (userSession2 != null) {
                        userSession2.setAllowPhotoNavigation(false);
                    }
                }
            } else {
                UserSession userSession3 = UserSession.Companion.getInstance();
                if (userSession3 != null) {
                    userSession3.setAllowPhotoNavigation(false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            UserSession userSession = UserSession.Companion.getInstance();
            if (userSession != null) {
                userSession.setAllowPhotoNavigation(false);
            }
        }
        // This reads the card's own getAllowPhotoNavigation, not the session flag set above.
        // Example: card allows navigation and an upload is pending, so the flag is cleared and the
        // photo step opens.
        if (card.getAllowPhotoNavigation() && UserSession.Companion.getInstance().isPhotoUploadPending()) {
            UserSession userSession = UserSession.Companion.getInstance();
            Intrinsics.checkNotNull(userSession);
            userSession.setPhotoUploadPending(false);
            PhotoUploadFragment photoUploadFragment = new PhotoUploadFragment();
            AppUtils.replaceFragmentWithOrgCardDeep(photoUploadFragment, Objects.requireNonNull(getActivity()), PhotoUploadFragment.stepName2, new Bundle(), 0, null, null, card, card.getCode(), false, card.getName(), true);
        } else {
            // Example: navigation not allowed but an upload pending; submitCardRequest then clears
            // the pending flag itself and sends "upload-photo".
            CardDetailInteractor cardDetailInteractor = new CardDetailInteractor();
            submitCardRequest(Objects.requireNonNull(getActivity()), prefs, cardDetailInteractor, "responderid123", AppUtils.getVersionString(getActivity(), false), getResources().getString(R.string.app_type), card, prefs.getValue(getActivity(), "USER_TOKEN"), prefs.getValue(getActivity(), "DEVICE_TOKEN"), this);
        }
    }

    @Override
    public void onMessage(String message) {
        // The message becomes the unlink argument, sent with the auth, user and device tokens from
        // prefs and CardCreateFragment.screenName as the screen; onDeleteCardEvent and
        // onDeleteCardEventError below hand the unlink events to the presenter.
        presenter.unlinkCard(getActivity(),cardDeleteRequest, CardCreateFragment.screenName, "responderid123", AppUtils.getVersionString(getActivity(),false),getActivity().getResources().getString(R.string.app_type), prefs.getValue(getActivity(), "AUTH_TOKEN"),new DeviceIdProvider().getDeviceId(getActivity()),prefs.getValue(getActivity(),"USER_TOKEN"),prefs.getValue(getActivity(),"DEVICE_TOKEN"), message,this);
    }

    @Override
    public void onCardSelected(Card card) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCardChanged(Card card) {

    }

    /**
     * Check events go straight to the presenter, and this fragment's views are not touched here.
     */
    @Subscribe
    public final void onCheckUserErrorEvent(CheckUserErrorEvent event) throws Exception {
        presenter.onCardCheckFailure(event);
    }

    @Subscribe
    public final void onCheckUserServerEvent(CheckSuccessEvent event) {
        presenter.onTokenReceived(event);
    }

    @Override
    public void onClick(View v) {
        Intrinsics.checkNotNullParameter(v, "v");
        // Clicks after the fragment is detached are ignored.
        if (isAdded()) {
            int id = v.getId();
            if (id != R.id.delete_button) {
                if (id != R.id.edit_button) {
                    // Opens the terms only when a card exists with a non-empty terms URL; for a
                    // terms URL T the address is T, then "?app=responderid123", then
                    // buildUrlSuffix().
                    if (id == R.id.tv_terms && card != null && !AppUtils.isEmptyOrNull(card.getTermsUrl())) {
                        AppUtils.openUrl(getActivity(), card.getTermsUrl() + "?app=responderid123" + AppUtils.buildUrlSuffix());
                    }
                } else {
                    // Edit runs the same path as onCardRemoved, with the card currently held.
                    onCardRemoved(card);
                }
            } else {
                showDeleteDialog();
            }
        }
    }

    @Subscribe
    public final void onDeleteCardEvent(UnlinkResponseEvent event) {
        presenter.onEmailVerifyResult(event);
    }

    @Subscribe
    public final void onDeleteCardEventError(UnlinkErrorEvent event) throws Exception {
        presenter.onVerifyFailed(event);
    }

    @Subscribe
    public final void onIssueCardServerErrorEvent(CardIssueError issueCardErrorEvent) {
        Intrinsics.checkNotNullParameter(issueCardErrorEvent, "issueCardErrorEvent");
        try {
            // Shows the first error's message with a null layout; an empty error list or any other
            // exception is swallowed, so nothing is shown.
            AppUtils.showSnackbarOnLayout(null, ((CardResponse.ErrorInfo) issueCardErrorEvent.getErrors().get(0)).getErrorMessage(), true);
        } catch (Exception ignored) {
        }
    }

    @Subscribe
    public final void onIssueCardServerEvent(CardResult issueCardResponseEvent) {
        Intrinsics.checkNotNullParameter(issueCardResponseEvent, "issueCardResponseEvent");
        // Only a status equal to "success", ignoring case, acts; any other status does nothing.
        if (StringsKt.equals(issueCardResponseEvent.getCard().getStatus(), "success", true)) {
            UserSession userSession = UserSession.Companion.getInstance();
            if (userSession != null) {
                String cardId = issueCardResponseEvent.getCard().getCard().getCardId();
                Intrinsics.checkNotNullExpressionValue(cardId, "issueCardResponseEvent.i\u2026eCardResponse.card.cardId");
                // The issued card id is stored in the session before any navigation.
                userSession.setCardId(cardId);
            }

            FragmentActivity fragmentActivity;
            String str;
            Bundle bundle;
            AbstractCardFragment cardExistsFragment;
            // Steps are matched ignoring case. "check-card-exists" and "upload-photo" only set the
            // locals and fall through to the shared call at the end; "create-card" and
            // "update-card" open CardCreateFragment, and "confirm-update" opens signature or
            // confirm, all returning early. Any other action opens nothing.
            if (StringsKt.equals(issueCardResponseEvent.getCard().getNextStepAction(), "check-card-exists", true)) {
                cardExistsFragment = new CreateCardSecurityQuestionsFragment();
                fragmentActivity = (FragmentActivity) Objects.requireNonNull(getActivity());
                str = CreateCardSecurityQuestionsFragment.TAG;
                bundle = new Bundle();
            } else if (StringsKt.equals(issueCardResponseEvent.getCard().getNextStepAction(), "create-card", true) || StringsKt.equals(issueCardResponseEvent.getCard().getNextStepAction(), "update-card", true)) {
                CardCreateFragment cardFormFragment = new CardCreateFragment();
                AppUtils.replaceFragmentWithFirstStep(cardFormFragment, (FragmentActivity) Objects.requireNonNull(getActivity()), CardCreateFragment.screenName, new Bundle(), 0, null, null, issueCardResponseEvent.getCard().getCard(), issueCardResponseEvent.getCard().getCard().getCode(), false, issueCardResponseEvent.getCard().getCard().getName(), true, true);
                return;
            } else {
                if (StringsKt.equals(issueCardResponseEvent.getCard().getNextStepAction(), "upload-photo", true)) {
                    cardExistsFragment = new PhotoUploadFragment();
                    fragmentActivity = (FragmentActivity) Objects.requireNonNull(getActivity());
                    str = PhotoUploadFragment.stepName2;
                    bundle = new Bundle();
                } else {
                    if (StringsKt.equals(issueCardResponseEvent.getCard().getNextStepAction(), "confirm-update", true)) {
                        // The signature step needs both an editable card and a design that
                        // requires a signature; otherwise the confirm info screen opens.
                        if (issueCardResponseEvent.getCard().getCard().getCardEditable() && issueCardResponseEvent.getCard().getCard().getCardDesign().getSignature()) {
                            UserSession userSession2 = UserSession.Companion.getInstance();
                            if (userSession2 != null) {
                                String cardId2 = issueCardResponseEvent.getCard().getCard().getCardId();
                                Intrinsics.checkNotNullExpressionValue(cardId2, "issueCardResponseEvent.i\u2026eCardResponse.card.cardId");
                                userSession2.setCardId(cardId2);
                            }
                            CreateCardAddSignatureFragment cardSignatureFragment = new CreateCardAddSignatureFragment();
                            AppUtils.replaceFragmentWithDeep(cardSignatureFragment, (FragmentActivity) Objects.requireNonNull(getActivity()), CreateCardAddSignatureFragment.tag, new Bundle(), 0, null, null, issueCardResponseEvent.getCard().getCard(), issueCardResponseEvent.getCard().getCard().getCode(), false, false, true);
                            return;
                        }
                        CreateCardConfirmInfoFragment cardConfirmFragment = new CreateCardConfirmInfoFragment();
                        AppUtils.replaceFragmentWithFirstStep(cardConfirmFragment, (FragmentActivity) Objects.requireNonNull(getActivity()), CreateCardConfirmInfoFragment.TAG, new Bundle(), 0, null, null, issueCardResponseEvent.getCard().getCard(), issueCardResponseEvent.getCard().getCard().getCode(), false, issueCardResponseEvent.getCard().getCard().getName(), true, true);
                    }
                    // Returns before the shared call, whose locals are assigned only on the
                    // check-card-exists and upload-photo paths.
                    return;
                }
            }

            // All four locals were set by one of the two paths that fall through, and the card,
            // its code and its name come from the result.
            AppUtils.replaceFragmentWithFirstStep(cardExistsFragment, fragmentActivity, str, bundle, 0, null, null, issueCardResponseEvent.getCard().getCard(), issueCardResponseEvent.getCard().getCard().getCode(), false, issueCardResponseEvent.getCard().getCard().getName(), true, true);
        }
    }

    @Override
    public void onCardError(Card card) {

    }

    @Override
    public void onCardClosed(Card card) {

    }

    @Override
    public void bindViews(View view) {
        // The toolbar is found in the activity's views, not the fragment's, so requireActivity
        // throws IllegalStateException when the fragment is not attached.
        View findViewById = requireActivity().findViewById(R.id.toolbar);
        // Each checkNotNullExpressionValue throws NullPointerException naming the lookup when a
        // view id is missing from the layout.
        Intrinsics.checkNotNullExpressionValue(findViewById, "requireActivity().findViewById(R.id.toolbar)");
        toolbar = (Toolbar) findViewById;
        Intrinsics.checkNotNull(view);
        View findViewById2 = view.findViewById(R.id.institute_name);
        Intrinsics.checkNotNullExpressionValue(findViewById2, "view!!.findViewById(R.id.institute_name)");
        mTxtInstitution = (TextView) findViewById2;
        View findViewById3 = view.findViewById(R.id.card_name);
        Intrinsics.checkNotNullExpressionValue(findViewById3, "view.findViewById(R.id.card_name)");
        mTxtCardName = (TextView) findViewById3;
        View findViewById4 = view.findViewById(R.id.card_type);
        Intrinsics.checkNotNullExpressionValue(findViewById4, "view.findViewById(R.id.card_type)");
        mTxtCardType = (TextView) findViewById4;
        View findViewById5 = view.findViewById(R.id.card_status);
        Intrinsics.checkNotNullExpressionValue(findViewById5, "view.findViewById(R.id.card_status)");
        mTxtCardStatus = (TextView) findViewById5;
        View findViewById6 = view.findViewById(R.id.tv_terms);
        Intrinsics.checkNotNullExpressionValue(findViewById6, "view.findViewById(R.id.tv_terms)");
        mTxtTerms = (TextView) findViewById6;

        View findViewById7 = view.findViewById(R.id.edit_button);
        Intrinsics.checkNotNullExpressionValue(findViewById7, "view.findViewById(R.id.edit_button)");
        mBtnCardEdit = (TextView) findViewById7;
        // The label is the button's current text plus " Button"; the delete button gets its label
        // the same way.
        AppUtils.setAccessibilityDescription(mBtnCardEdit, mBtnCardEdit.getText() + " Button");

        View findViewById8 = view.findViewById(R.id.delete_button);
        Intrinsics.checkNotNullExpressionValue(findViewById8, "view.findViewById(R.id.delete_button)");
        mBtnCardDelete = (TextView) findViewById8;
        AppUtils.setAccessibilityDescription(mBtnCardDelete, mBtnCardDelete.getText() + " Button");

        View findViewById9 = view.findViewById(R.id.coordinatorLayout);
        Intrinsics.checkNotNullExpressionValue(findViewById9, "view.findViewById(R.id.coordinatorLayout)");
        coordinatorLayout = (CoordinatorLayout) findViewById9;
        // Runs last, since it needs mTxtTerms set.
        setupTermsLink();
    }

    @Override
    public View inflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkNotNull(inflater);
        // Inflated without attaching to container; bindViews, resetState and setupToolbar then run
        // in this order because each uses fields set by the step before.
        View inflate = inflater.inflate(R.layout.fragment_my_cards_detail, container, false);
        bindViews(inflate);
        resetState();
        String string = requireActivity().getResources().getString(R.string.my_cards);
        Intrinsics.checkNotNullExpressionValue(string, "requireActivity().resour\u2026String(R.string.my_cards)");
        setupToolbar(string);
        return inflate;
    }

    @Override
    public void setProgressVisible(boolean z) {
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    /**
     * These static getters let code outside the class read the private fields, returning the same
     * object references.
     */
    public static final CoordinatorLayout getCoordinatorLayout(CardDetailFragment cardDetailFragment) {
        return cardDetailFragment.coordinatorLayout;
    }

    public static final CardDashboard getPresenter(CardDetailFragment cardDetailFragment) {
        return cardDetailFragment.presenter;
    }

    public static final AuthPresenter getEventHelper(CardDetailFragment cardDetailFragment) {
        return cardDetailFragment.eventHelper;
    }

    public static final Card getCard(CardDetailFragment cardDetailFragment) {
        return cardDetailFragment.card;
    }

    public static final SharedPreferenceData getPrefs(CardDetailFragment cardDetailFragment) {
        return cardDetailFragment.prefs;
    }
}
