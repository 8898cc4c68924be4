/*
 * Shows a card's field questions as an editable form, checks each answer against its field
 * settings, and sends the collected values to create or update a card. It then opens whichever
 * screen the server names as the next step. inflateView binds the views, creates the API and
 * preference helpers, and calls setupFields, which reads the arguments, takes the field list from
 * the card or the chosen organization card, and builds the form adapter. A press on next runs
 * setupListeners, which calls validateFields and prepareFieldValues, reads the error flags they
 * set, and only then calls checkCardExists. Results return through the @Subscribe methods, and
 * typed text is kept in savedTexts so a rebuilt form can be refilled.
 */
package app.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorbedex.dorbedex.DashboardNativeActivity;
import com.dorbedex.dorbedex.DataPrivacyActivity;
import com.dorbedex.dorbedex.EmailVerifyCodeActivity;
import com.dorbedex.dorbedex.WelcomeAddIdCard;

import io.id123.responderid.R;

import app.nav.CardDetailErrorEvent;
import app.nav.CardDetailInteractor;
import app.nav.CardIssueError;
import app.nav.CardListener;
import app.nav.CardResult;

import app.auth.AuthPresenter;
import app.auth.AuthSuccessEvent;
import app.auth.AuthenticateEmailErrorEvent;
import app.auth.AutoRegistrationErrorEvent;
import app.auth.CheckSuccessEvent;
import app.auth.CheckUserErrorEvent;
import app.auth.RegisterSuccessEvent;

import app.common.ActivityUtils;
import app.common.AppDialogs;
import app.common.AppUtils;
import app.common.BooleanCallback;
import app.common.CardFormCallback;
import app.common.DateFormatter;
import app.common.DeviceIdProvider;
import app.common.DialogCallback;
import app.common.ErrorMessages;
import app.common.FieldValueResolver;
import app.common.PermissionRequester;

import app.card.model.FormField;
import prefs.SharedPreferenceData;
import app.auth2.CardDashboard;
import session.UserSession;
import app.login.JwtHelper;
import app.db.DashboardDatabase;
import analytics.Analytics;
import adapters.FormFieldAdapter;

import java.util.ArrayList;
import app.credential.AddCredentialApi;
import app.credential.UnlinkErrorEvent;
import app.credential.UnlinkResponseEvent;
import app.token.EventBusMarker;
import app.token.GetTokenErrorEvent;
import app.token.GetTokenResponseEvent;
import fragments.PhotoUploadFragment;
import model.Card;
import model.CardField;
import models.AssistanceContacts;
import organizations.Organization;
import com.squareup.otto.Subscribe;

public class CreateCardSecurityQuestionsFragment extends AbstractCardFragment implements CardFormCallback, CardListener, View.OnClickListener, BooleanCallback {
    /**
     * Passed as the caller tag to unlinkCard in onMessage.
     */
    public static String TAG = "CreateCardSecurityQuestionsFragment";
    LinearLayout issuedTypeLayout;
    private Toolbar toolbar;
    private TextView helpText, termsUseText, nextButton,privacyLink;
    private NestedScrollView scrollView;
    private ImageView profileImage;
    private RecyclerView recyclerView;
    private RelativeLayout confirmImageLayout, cardDetailLayout;
    /**
     * Debounce flag for submission: setupListeners sets it and posts resetSubmitting one second
     * later, so further presses on next or the menu item within that second do nothing.
     */
    private boolean isSubmitted;
    /**
     * True when the last sign-in flow was a new registration. registerUser and
     * onAutoRegistrationEvent set it, and onAuthenticationEvent sends it to
     * EmailVerifyCodeActivity as IS_NOT_REGISTERED.
     */
    private boolean isRegistering;
    /**
     * Input views copied from the adapter by prepareFieldValues. They are indexed like
     * questionFields, and the loop there relies on that alignment.
     */
    private ArrayList<EditText> editTexts = new ArrayList<>();
    private FormFieldAdapter questionAdapter;
    /**
     * Validation flags that validateFields sets and setupListeners reads together. validateFields
     * only ever sets them to true; they go back to false only in the error dialog's
     * onNegativeButton. A flag raised on one press therefore still blocks the next press until
     * that callback has run, even if the inputs are now valid.
     */
    private boolean hasLengthError;
    private boolean hasMissingRequired;
    private boolean hasRangeError;
    private boolean hasOtherError;
    private boolean hasTextError;
    private boolean hasNumericError;
    private boolean hasDateError;
    private boolean hasDateRangeError;
    private boolean hasNumericRangeError;
    /**
     * Set by prepareFieldValues when a date value does not match its field's date format.
     * setupListeners then shows the error dialog instead of submitting, and that dialog's
     * onNegativeButton clears the flag.
     */
    private boolean hasMinimumLengthError;
    private LinearLayout requiredLayout, dataPrivacyLayout;

    /**
     * Typed text keyed by input position. It is captured before this fragment is replaced (help,
     * learn more, terms, server result) and handed back to the adapter by setupFields, so the form
     * is refilled when the view is rebuilt. SparseArray.append overwrites an existing key, so each
     * capture keeps only the latest text per position.
     */
    private SparseArray<String> savedTexts = new SparseArray<>();
    private boolean isRestored;
    /**
     * IS_FIRST_STEP from the arguments. It goes to the adapter, and when the user is already
     * registered it makes handleInvitation switch flowType to invitation.
     */
    private boolean isFirstStep;
    private boolean isFirstStepFromBundle = false;
    /**
     * Values that validateFields collects on each submit and that the token branch of
     * checkCardExists sends. prepareFieldValues and removeImageFields then change this same list
     * in place.
     */
    private final ArrayList<FormField> cardFields = new ArrayList<>();
    /**
     * Copy of questions made in setupFields. prepareFieldValues reads the date format, editability
     * and source key of field i from here.
     */
    private final ArrayList<CardField> questionFields = new ArrayList<>();
    /**
     * isDeleting is true from the delete dialog's confirm until an unlink result arrives; while it
     * is set, onErrorEvent and onServerEvent ignore their events. isUpdate is reset to false by
     * setupFields, and when true it makes submitCard call updateCard instead of createCard.
     */
    private boolean isDeleting,isIssuing,isUpdate;
    /**
     * cardModel comes from the CARD argument. When present, setupFields and inflateView use it
     * ahead of organizationModel for fields, contacts and issuance type; organizationModel is used
     * together with selectPosition to find the chosen card.
     */
    private Card cardModel;
    private Organization organizationModel;
    private String cardName = "";
    /**
     * Index of the chosen card within organizationModel.getCards(), kept as a string. It is parsed
     * with Integer.parseInt or Integer.valueOf wherever organizationModel is used, and a
     * non-numeric value there throws NumberFormatException.
     */
    private String selectPosition = "";
    /**
     * Card token. It is taken from the arguments only while still null or empty, overwritten by
     * the card's own token in setupFields, and replaced by onGetTokenResponseEvent. A non-empty
     * value sends checkCardExists to submitCard, where it fills the card-name argument.
     */
    private String apiToken = "";
    private boolean isFieldsEditable = true;
    private String cardKey,cardTypeName = "";
    /**
     * Starts as search. handleInvitation sets it to invitation, and checkCardExists passes it to
     * submitCard as the action argument.
     */
    private String flowType = "search";
    /**
     * isProcessing follows onPrimaryChanged and blocks both the next button and the next menu item
     * while true. isLoading follows onSecondaryChanged.
     */
    private boolean isProcessing = false;
    private boolean isRefreshPending;
    private boolean isLoading = false;
    /**
     * Created fresh in inflateView before setupFields runs, because setupFields, through
     * handleInvitation, already calls the preference store and AuthPresenter.
     */
    private CardDetailInteractor cardApiClient;
    private AuthPresenter deviceInfoProvider;
    private CardDashboard cardPresenter;
    private AddCredentialApi cardRequestHandler;
    /**
     * Set by readArguments whenever arguments exist, and passed on to every next-step fragment
     * opened from onIssueCardServerEvent.
     */
    private boolean isFromBundle = false;
    private SharedPreferenceData preferenceStore;
    /**
     * Context stored in onAttach and set to null in onDetach. Any code that uses it, including
     * handlers posted with a delay, must run while the fragment is attached.
     */
    private Context activityContext;
    /**
     * Field definitions for the form, taken in setupFields from cardModel or from the chosen
     * organization card. The adapter's input views, header labels, error views and date groups are
     * indexed in the same order.
     */
    private ArrayList<CardField> questions = new ArrayList<>();


    private void submitCard(Context context, String username, String
            userVersion, String userType, String action, String cardName, String
                                    cardType, String userToken, String deviceToken,
                            ArrayList<FormField> formFields, String cardTokenId, String apiPathPrefix) {
        // Both branches first normalize date values with prepareFieldValues and then drop image
        // entries with removeImageFields, so formFields itself is changed before it is sent.
        // Create passes getModeName() in place of the action argument, the stored cardKey, and the
        // DEFAULT_REGION preference, and logs an issue attempt. Update passes the fixed
        // update-card action and logs nothing. This fragment is passed as the listener in both
        // calls.
        if(!isUpdate) {
            cardApiClient.createCard(context, username, userVersion, userType, getModeName(),
                    cardName, cardType, userToken, deviceToken, removeImageFields(prepareFieldValues(formFields)), cardTokenId,
                    true, cardKey, apiPathPrefix, "", this, this.preferenceStore.getValue(context, "DEFAULT_REGION"));
            Analytics.trackEvent(Analytics.CARD_ISSUE_EVENT, "status", "attempt");
        }else {
            cardApiClient.updateCard(context, username, userVersion, userType, cardName, cardKey, cardType, userToken, deviceToken, removeImageFields(prepareFieldValues(formFields)), cardTokenId, false, "update-card", this, this.preferenceStore.getValue(context, "DEFAULT_REGION"));
        }

    }
    /**
     * True only when day, month and year are all non-empty and DateFormatter.isValidDate accepts
     * them joined with hyphens. Inputs D, M and Y are checked as the single string D-M-Y, so an
     * empty part fails before the date check runs.
     */
    private boolean isDateComplete(EditText day, EditText month, EditText year) {
        return !day.getText().toString().isEmpty() &&
                !month.getText().toString().isEmpty() &&
                !year.getText().toString().isEmpty()&&
                DateFormatter.isValidDate(day.getText().toString() + "-" + month.getText().toString()
                        + "-" + year.getText().toString());
    }

    private void handleInvitation() {
        // The invitation entry runs only while SUCCESS_DASHBOARD is empty, that is, before
        // onAutoRegistrationEvent has stored it. Once it is set, a first-step screen only switches
        // flowType to invitation and nothing is opened.
        if (preferenceStore.getValue(activityContext, "SUCCESS_DASHBOARD").isEmpty()) {
            flowType = "invitation";
            Bundle bundle;
            // A link that has ctid and iid but no token goes straight to WelcomeAddIdCard with an
            // empty bundle.
            if (AppUtils.getQueryParam(requireActivity(), "token") == null && AppUtils.getQueryParam(requireActivity(), "ctid") != null && AppUtils.getQueryParam(requireActivity(), "iid") != null) {
                bundle = new Bundle();
            } else if(new JwtHelper().isValid(AppUtils.getQueryParam(requireActivity(), "token"))){
                // In this branch the invalid_link snackbar is shown and WelcomeAddIdCard is
                // restarted 100 ms later. The method returns without marking the welcome screen
                // seen.
                AppUtils.showSnackbar(requireActivity().getResources().getString(R.string.invalid_link),requireActivity(),false);
                new Handler().postDelayed(this::goToWelcome,100);
                return;
            }else{
                // A token that is present is registered through AuthPresenter with the token flow,
                // and the method returns without opening WelcomeAddIdCard. When there is no token,
                // the welcome screen opens with an empty bundle.
                String token = AppUtils.getQueryParam(activityContext, "token");
                if (token != null) {
                    this.deviceInfoProvider.registerUser(requireActivity(), "YOUR_APP_ID", AppUtils.getVersionString(requireActivity(), false), requireActivity().getResources().getString(R.string.app_type), token, "token", new DeviceIdProvider().getDeviceId(requireActivity()), this, this.preferenceStore.getValue(requireActivity(), "DEFAULT_REGION"));
                    return;
                } else {
                    bundle = new Bundle();
                }
            }
            // Request code 26 lets onActivityResult recognize the return from WelcomeAddIdCard,
            // where a result of 27 closes the whole task with finishAffinity.
            bundle.putInt("REQUEST_CODE", 26);
            AppUtils.startActivityForResultAnim(requireActivity(), WelcomeAddIdCard.class, bundle, true, 26, "");
            // Marks the welcome screen as seen and requires a passcode in the shared UserSession.
            // This happens only when WelcomeAddIdCard was actually started.
            UserSession.getInstance().setWelcomeSeen(true);
            UserSession.getInstance().setPasscodeRequired(true);
        } else if (this.isFirstStep) {
            this.flowType = "invitation";
        }
    }

    private void readArguments() {
        // Must run before cardModel, organizationModel or selectPosition are read, which is why
        // setupFields calls it first. IS_DEEP_LINK sets invitation mode, which
        // onIssueCardServerEvent later passes to each next-step fragment.
        if (getArguments() != null) {
            cardName = getArguments().getString("CARD_NAME");
            organizationModel = getArguments().getParcelable("ORGANIZATION_MODEL");
            selectPosition = getArguments().getString("SELECT_DATA_POSITION");
            cardModel = getArguments().getParcelable("CARD");
            setInvitationMode(getArguments().getBoolean("IS_DEEP_LINK"));
            isFromBundle = true;
            if(getArguments()!=null){
                // The argument token is used only when no token is held yet, so an existing token
                // is kept. setupFields later replaces it with the card's own token whenever a card
                // is present.
                if(apiToken == null || apiToken.equalsIgnoreCase("")){
                    apiToken = getArguments().getString("API_TOKEN");
                }
            }
            if (getArguments() != null) {
                this.isFirstStep = getArguments().getBoolean("IS_FIRST_STEP");
            }
            if (getArguments() != null) {
                this.isFirstStepFromBundle = getArguments().getBoolean("IS_FIRST_STEP");
            }
        }
    }

    /**
     * Asks for confirmation before deleting; only the positive button acts. It needs cardModel to
     * be set, because the card key is read from it.
     */
    private void confirmDeleteCard() {
        new AppDialogs(requireActivity(), getResources().getString(R.string.delete_card), getResources().getString(R.string.are_you_sure_you_want_to_delete_), getResources().getString(R.string.yes_continue), getResources().getString(R.string.no_thanks), new DialogCallback() {
            @Override
            public void onTextEntered(CharSequence charSequence) {
            }

            @Override
            public void onOptionSelected(int i, String str, String str2, Organization organization) {
            }

            @Override
            public void onPositiveButton() {
                // isDeleting must be set before verification starts, so that check-user events
                // produced by this flow are not treated as sign-in results. onDeleteCardEvent and
                // onDeleteCardEventError clear it again.
                CreateCardSecurityQuestionsFragment.this.isDeleting = true;
                CreateCardSecurityQuestionsFragment.this.cardPresenter.startEmailVerification(CreateCardSecurityQuestionsFragment.this.requireActivity(), CreateCardSecurityQuestionsFragment.this.preferenceStore, CreateCardSecurityQuestionsFragment.this.deviceInfoProvider, "YOUR_APP_ID", AppUtils.getVersionString(CreateCardSecurityQuestionsFragment.this.requireActivity(), false), CreateCardSecurityQuestionsFragment.this.getResources().getString(R.string.app_type), CreateCardSecurityQuestionsFragment.this.preferenceStore.getValue(CreateCardSecurityQuestionsFragment.this.requireActivity(), "EMAIL_ID"), new DeviceIdProvider().getDeviceId(CreateCardSecurityQuestionsFragment.this.requireActivity()), CreateCardSecurityQuestionsFragment.this.cardModel.getCardKey(), CreateCardSecurityQuestionsFragment.super.getCoordinatorLayout(), CreateCardSecurityQuestionsFragment.this, CreateCardSecurityQuestionsFragment.this);
            }

            @Override
            public void onNegativeButton() {
            }
        });
    }

    // Normalizes the values of date fields to their configured format.
    private ArrayList<FormField> prepareFieldValues(ArrayList<FormField> list) {
        // Refills editTexts from the adapter so that index i of list, questionFields and editTexts
        // all describe the same field. The loop below depends on that alignment.
        this.editTexts.clear();
        this.editTexts.addAll(this.questionAdapter.getInputViewList());
        String str = "";
        for (int i = 0; i < list.size(); i++) {
            // Only fields typed date or date and time (case ignored) are touched; every other
            // value passes through unchanged.
            if (!AppUtils.isEmptyOrNull(list.get(i).getType()) && (list.get(i).getType().equalsIgnoreCase("date and time") || list.get(i).getType().equalsIgnoreCase("date"))) {
                // A null value becomes an empty string and clears the flag. An empty value, or the
                // literal text null, is left as it is.
                if (list.get(i).getValue() == null || list.get(i).getValue().isEmpty() || list.get(i).getValue().equals("null")) {
                    if (list.get(i).getValue() == null) {
                        this.hasMinimumLengthError = false;
                        list.get(i).setValue(str);
                    }
                } else if (this.questionFields.get(i).isEditable() || !this.editTexts.get(i).getText().toString().trim().equalsIgnoreCase(str)) {
                    // The first value that does not match its field's date format sets
                    // hasMinimumLengthError and returns at once, leaving later date fields
                    // unformatted. Because each passing field clears the flag, it reflects only
                    // where the loop stopped.
                    if (!new DateFormatter().matchesFormat(list.get(i).getValue().trim(), this.questionFields.get(i).getDateFormat())) {
                        this.hasMinimumLengthError = true;
                        return list;
                    }
                    this.hasMinimumLengthError = false;
                    // A matching value is parsed with the field's date format and formatted again
                    // with the same format, so it leaves in that format. submitCard runs this
                    // again on the same list before sending.
                    if (this.questionFields.get(i).getSourceKey() == null || !this.questionFields.get(i).getSourceKey().equalsIgnoreCase("dob")) {
                        FormField formField = list.get(i);
                        DateFormatter dateFormatter = new DateFormatter();
                        DateFormatter dateFormatter2 = new DateFormatter();
                        formField.setValue(dateFormatter.formatDate(dateFormatter2.parseDate(list.get(i).getValue(), this.questionFields.get(i).getDateFormat()), this.questionFields.get(i).getDateFormat()));
                    } else {
                        FormField formField2 = list.get(i);
                        DateFormatter dateFormatter3 = new DateFormatter();
                        DateFormatter dateFormatter4 = new DateFormatter();
                        formField2.setValue(dateFormatter3.formatDate(dateFormatter4.parseDate(list.get(i).getValue(), this.questionFields.get(i).getDateFormat()), this.questionFields.get(i).getDateFormat()));
                    }
                }else {
                    this.hasMinimumLengthError = false;
                }
            }
        }
        return list;
    }

    private ArrayList<FormField> removeImageFields(ArrayList<FormField> list) {
        // Removes every logo entry, stepping i back so the element shifted into the gap is checked
        // too, and stops at the first thumb entry after removing it. For keys logo, name, thumb,
        // logo the result is name, logo, because the search ends at thumb. These are the Image.jpg
        // placeholders that validateFields adds.
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getKey().equalsIgnoreCase("logo")) {
                list.remove(i);
                i--;
                continue;
            }
            if (list.get(i).getKey().equalsIgnoreCase("thumb")) {
                list.remove(i);
                return list;
            }
        }
        return list;
    }

    private void openCardDetail() {
        // Saves the typed text and sets isRefreshPending before replacing this fragment, so that
        // inflateView rebuilds the form through setupFields when the user comes back.
        AppUtils.hideKeyboardFromActivity(this.activityContext);
        FormFieldAdapter formFieldAdapter = this.questionAdapter;
        if (!(formFieldAdapter == null || formFieldAdapter.getInputViewList() == null)) {
            ArrayList<EditText> editTexts = this.questionAdapter.getInputViewList();
            for (int i = 0; i < editTexts.size(); i++) {
                this.savedTexts.append(i, editTexts.get(i).getText().toString());
            }
        }
        this.isRefreshPending = true;
        // Here the chosen organization card is preferred over cardModel as the source of help
        // contacts and names. With neither set, nothing opens, but the refresh flag stays set.
        if (this.organizationModel != null) {
            AppUtils.replaceFragmentWithSupport(new ContactInfoFragment(), requireActivity(), new Bundle(), this.organizationModel.getCards().get(Integer.valueOf(this.selectPosition)).getAssistanceContacts(), this.organizationModel.getName(), "", ContactInfoFragment.helpHeadingTitle);
        } else if (this.cardModel != null) {
            AppUtils.replaceFragmentWithSupport(new ContactInfoFragment(), requireActivity(), new Bundle(), this.cardModel.getAssistanceContacts(), this.cardModel.getOrganizationName(), this.cardModel.getIssuerName(), ContactInfoFragment.helpHeadingTitle);
        }
    }
    // One per screen: each inflated view's listener uses it, and is removed when that view is destroyed.
    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
    /**
     * Kept so that onDestroyView can unregister it; each new view adds its own listener in
     * inflateView, and it fires on every layout pass.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    /**
     * Called by inflateView on any device whose name does not contain Chromebook. The listener
     * runs on each global layout of cardDetailLayout and adjusts the scroll area through
     * onKeyboardVisibilityChanged.
     */
    private void addLayoutListener() {
        layoutListener = () -> onKeyboardVisibilityChanged(layoutParams);
        cardDetailLayout.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    /**
     * Like openCardDetail, saves text and marks a refresh before replacing this fragment, here
     * with LearnMoreFragment for the card's issuance type. cardModel is preferred over the
     * organization card, and isIssuing is set as well.
     */
    private void openIssuedType() {
        AppUtils.hideKeyboardFromActivity(this.activityContext);
        FormFieldAdapter formFieldAdapter = this.questionAdapter;
        if (!(formFieldAdapter == null || formFieldAdapter.getInputViewList() == null)) {
            ArrayList<EditText> editTexts = this.questionAdapter.getInputViewList();
            for (int i = 0; i < editTexts.size(); i++) {
                this.savedTexts.append(i, editTexts.get(i).getText().toString());
            }
        }
        this.isRefreshPending = true;
        this.isIssuing = true;
        Card card = this.cardModel;
        if (card != null) {
            AppUtils.replaceFragmentWithExtra(new LearnMoreFragment(), requireActivity(), LearnMoreFragment.tag, new Bundle(), "CARD_ISSUANCE_TYPE", card.getIssuanceType());
        } else if (this.organizationModel != null) {
            AppUtils.replaceFragmentWithExtra(new LearnMoreFragment(), requireActivity(), LearnMoreFragment.tag, new Bundle(), "CARD_ISSUANCE_TYPE", this.organizationModel.getCards().get(Integer.valueOf(this.selectPosition)).getIssuanceType());
        }
    }


    /**
     * True when at least one question is marked required; an empty list gives false.
     */
    private boolean hasRequiredField() {
        for (CardField cardField : this.questions) {
            if (cardField.isRequired()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Restarts WelcomeAddIdCard; used by handleInvitation when it shows the invalid-link message.
     */
    private void goToWelcome() {
        AppUtils.restartActivity(requireActivity(), WelcomeAddIdCard.class);
    }

    // Hides the bottom bar while the soft keyboard takes more than 15% of the screen.
    private void onKeyboardVisibilityChanged(LinearLayout.LayoutParams layoutParams) {
        // Params are applied only when they change; the bar follows the margin they hold
        if (AppUtils.keyboardMarginApplied(this.cardDetailLayout, this.scrollView, layoutParams)) {
            // When keyboardMarginApplied reports true, the bar is hidden for a zero bottom margin
            // and shown otherwise, and the measurement below is skipped.
            getCardViewBottomBar().setVisibility(layoutParams.bottomMargin == 0 ? View.GONE : View.VISIBLE);
            return;
        }
        // The root height minus the visible frame's bottom is the part of the window covered from
        // below. With a root height of 2000 px and a visible bottom of 1200 px, 800 px is more
        // than the 300 px threshold, so the margin drops to zero and the bar is hidden.
        Rect rect = new Rect();
        this.cardDetailLayout.getWindowVisibleDisplayFrame(rect);
        int height = this.cardDetailLayout.getRootView().getHeight();
        if (((double) (height - rect.bottom)) > ((double) height) * 0.15d) {
            layoutParams.setMargins(0, 0, 0, 0);
            this.scrollView.setLayoutParams(layoutParams);
            getCardViewBottomBar().setVisibility(View.GONE);
            return;
        }
        try {
            // Otherwise a 50 dp bottom margin keeps the scroll content clear of the bar. An
            // exception while applying it is ignored, and the bar is still shown.
            layoutParams.setMargins(0, 0, 0, Math.round(AppUtils.dpToPx(this.activityContext, 50)));
            this.scrollView.setLayoutParams(layoutParams);
        } catch (Exception unused) {
        }
        getCardViewBottomBar().setVisibility(View.VISIBLE);
    }

    private void finishActivity() {
        // Closes only the host activity; onAutoRegistrationEvent's error handler posts this 500 ms
        // after its snackbar.
        requireActivity().finish();
    }

    private void goToWelcomeAddIdCard() {
        // Uses relaunchActivity, whereas goToWelcome uses restartActivity; both lead to
        // WelcomeAddIdCard. onErrorEvent posts this after showing its message.
        AppUtils.relaunchActivity(requireActivity(), WelcomeAddIdCard.class);
    }

    private void resetSubmitting() {
        // Posted one second after a submit so that next presses are accepted again.
        isSubmitted = false;
    }

    private void onHelpClicked(View view) {
        openCardDetail();
    }

    private void checkCardExists() {
        // With a token, submits the collected fields under the check-card-exists path with no card
        // token id. Without one, passes the user and device tokens, the region, and the first two
        // entries of findOrganizationInfo for the card name to submitCardData.
        if (apiToken != null && !apiToken.equalsIgnoreCase("")) {
            Context context = this.activityContext;
            submitCard(context, "YOUR_APP_ID", AppUtils.getVersionString(context, false), this.activityContext.getResources().getString(R.string.app_type), this.flowType, apiToken, this.cardTypeName, this.preferenceStore.getValue(this.activityContext, "USER_TOKEN"), this.preferenceStore.getValue(this.activityContext, "DEVICE_TOKEN"), this.cardFields, null, "check-card-exists");
        } else if (apiToken != null && !apiToken.equalsIgnoreCase("")) {
            checkCardExistsById(apiToken);
        } else {
            Context context = this.activityContext;
            submitCardData(context, "YOUR_APP_ID",
                    AppUtils.getVersionString(context, false), this.activityContext.getResources().getString(R.string.app_type),
                    this.preferenceStore.getValue(this.activityContext, "USER_TOKEN"), this.preferenceStore.getValue(this.activityContext, "DEVICE_TOKEN"),
                    findOrganizationInfo(this.organizationModel, this.cardName)[0], findOrganizationInfo(this.organizationModel, this.cardName)[1],
                    this.preferenceStore.getValue(this.activityContext, "DEFAULT_REGION"));
        }
    }

    private void checkCardExistsById(String str) {
        Context context = this.activityContext;
        // The same submission as the token branch of checkCardExists, but with the given token;
        // onGetTokenResponseEvent calls it right after storing a new token.
        submitCard(context, "YOUR_APP_ID", AppUtils.getVersionString(context, false), this.activityContext.getResources().getString(R.string.app_type), this.flowType, str, this.cardTypeName, this.preferenceStore.getValue(this.activityContext, "USER_TOKEN"), this.preferenceStore.getValue(this.activityContext, "DEVICE_TOKEN"), this.cardFields, null, "check-card-exists");
    }

    // Validates every input against its field settings, marks invalid inputs and collects the values.
    private void validateFields(ArrayList<FormField> arrayList, ArrayList<EditText> editTexts, ArrayList<CardField> questionFields, FormFieldAdapter formFieldAdapter) {
        // Both output lists are cleared first, so arrayList holds only this pass's values. A field
        // is added only when it passes; a flagged field is left out and raises one of the error
        // flags, which keeps setupListeners from submitting.
        arrayList.clear();
        editTexts.clear();
        int i;
        // Input views, header labels, error views and date groups from the adapter are all indexed
        // like questionFields, one entry per field. A shorter adapter list would fail on get(i).
        ArrayList<EditText> editTexts2 = formFieldAdapter.getInputViewList();
        ArrayList<TextView> paddings = formFieldAdapter.getHeaderViews();
        if (editTexts2.size() > 0) {
            for (i = 0; i < editTexts2.size(); i++) {
                // Each field starts by resetting its text color and hiding its error text, so only
                // problems found in this pass stay visible.
                formFieldAdapter.getInputViewList().get(i).setTextColor(this.activityContext.getResources().getColor(R.color.non_invertible_black_color));
                formFieldAdapter.getErrorViews()[i].setText("");
                formFieldAdapter.getErrorViews()[i].setVisibility(View.GONE);
                FormField formField = new FormField();
                // A field with no name adds nothing. Names thumb and logo add the Image.jpg
                // placeholder with the field's type, and removeImageFields strips it before
                // submission.
                if (questionFields.get(i).getName() != null) {
                    if (questionFields.get(i).getName().equalsIgnoreCase("thumb") || questionFields.get(i).getName().equalsIgnoreCase("logo")) {
                        formField.setKey(questionFields.get(i).getName());
                        formField.setValue("Image.jpg");
                        formField.setType(questionFields.get(i).getType());
                        arrayList.add(formField);
                    } else {
                        // Required fields: a filled input is checked by type, an empty read-only
                        // input is filled from its source, and an empty editable input counts as a
                        // missing value.
                        if (questionFields.get(i).isRequired()) {
                            if (!editTexts2.get(i).getText().toString().trim().equalsIgnoreCase("")) {
                                // Plain text, meaning any type other than numeric or date,
                                // including none. With a minimum length of 4, the input abc (3
                                // characters) is marked red and sets hasLengthError, while abcd is
                                // added trimmed.
                                if ((AppUtils.isEmptyOrNull(questionFields.get(i).getType()) || !questionFields.get(i).getType().equalsIgnoreCase("numeric")) && (AppUtils.isEmptyOrNull(questionFields.get(i).getType()) || !questionFields.get(i).getType().equalsIgnoreCase("date"))) {
                                    if (questionFields.get(i).getMinLength() > editTexts2.get(i).getText().toString().trim().length()) {
                                        editTexts2.get(i).setBackground(this.activityContext.getResources().getDrawable(R.drawable.red_error_bottom_line));
                                        paddings.get(i).setTextColor(this.activityContext.getResources().getColor(R.color.dark_pink));
                                        editTexts2.get(i).setTextColor(this.activityContext.getResources().getColor(R.color.black_color));
                                        this.hasLengthError = true;
                                    } else {
                                        editTexts2.get(i).setBackground(this.activityContext.getResources().getDrawable(R.drawable.blue_bottom_line));
                                        paddings.get(i).setTextColor(this.activityContext.getResources().getColor(R.color.black_color));
                                        editTexts2.get(i).setTextColor(this.activityContext.getResources().getColor(R.color.non_invertible_black_color));
                                        formField.setKey(questionFields.get(i).getName());
                                        formField.setValue(editTexts2.get(i).getText().toString().trim());
                                        formField.setType(questionFields.get(i).getType());
                                        arrayList.add(formField);
                                    }
                                } else {
                                    // Numeric: the trimmed input must be digits only and at least
                                    // the minimum length. Otherwise hasNumericError is set, the
                                    // field turns red, and it is left out.
                                    if (questionFields.get(i).getType().equalsIgnoreCase("numeric")) {
                                        if (!TextUtils.isDigitsOnly(editTexts2.get(i).getText().toString().trim()) || questionFields.get(i).getMinLength() > editTexts2.get(i).getText().toString().trim().length()) {
                                            this.hasNumericError = true;
                                            editTexts2.get(i).setBackground(this.activityContext.getResources().getDrawable(R.drawable.red_error_bottom_line));
                                            editTexts2.get(i).setTextColor(this.activityContext.getResources().getColor(R.color.black_color));
                                            paddings.get(i).setTextColor(this.activityContext.getResources().getColor(R.color.dark_pink));
                                        } else {
                                            editTexts2.get(i).setBackground(this.activityContext.getResources().getDrawable(R.drawable.blue_bottom_line));
                                            editTexts2.get(i).setTextColor(this.activityContext.getResources().getColor(R.color.non_invertible_black_color));
                                            paddings.get(i).setTextColor(this.activityContext.getResources().getColor(R.color.black_color));
                                            formField.setKey(questionFields.get(i).getName());
                                            formField.setValue(editTexts2.get(i).getText().toString().trim());
                                            formField.setType(questionFields.get(i).getType());
                                            arrayList.add(formField);
                                        }
                                    }
                                    if (questionFields.get(i).getType().equalsIgnoreCase("date") && questionFields.get(i).getType().equalsIgnoreCase("date")) {
                                        // Date: the literal 00/00/0000, or a day, month and year
                                        // group that is incomplete or invalid, is an error shown
                                        // with the date message. A complete date that does not
                                        // match the field's format is also an error, but there
                                        // showDateFieldError only clears and marks the group
                                        // without a message.
                                        if (editTexts2.get(i).getText().toString().equals("00/00/0000") || !isDateComplete((EditText) formFieldAdapter.getDateFieldGroups()[i].get(0), (EditText) formFieldAdapter.getDateFieldGroups()[i].get(1), (EditText) formFieldAdapter.getDateFieldGroups()[i].get(2))) {
                                            this.hasDateError = true;
                                            editTexts2.get(i).setBackground(this.activityContext.getResources().getDrawable(R.drawable.red_error_bottom_line));
                                            paddings.get(i).setTextColor(this.activityContext.getResources().getColor(R.color.dark_pink));
                                            editTexts2.get(i).setTextColor(this.activityContext.getResources().getColor(R.color.black_color));
                                            showDateFieldError(formFieldAdapter, i, true);
                                        } else if (new DateFormatter().matchesFormat(editTexts2.get(i).getText().toString().trim(), questionFields.get(i).getDateFormat())) {
                                            editTexts2.get(i).setBackground(this.activityContext.getResources().getDrawable(R.drawable.blue_bottom_line));
                                            editTexts2.get(i).setTextColor(this.activityContext.getResources().getColor(R.color.non_invertible_black_color));
                                            paddings.get(i).setTextColor(this.activityContext.getResources().getColor(R.color.black_color));
                                            formField.setKey(questionFields.get(i).getName());
                                            formField.setValue(editTexts2.get(i).getText().toString().trim());
                                            formField.setType(questionFields.get(i).getType());
                                            arrayList.add(formField);
                                        } else {
                                            this.hasDateError = true;
                                            editTexts2.get(i).setBackground(this.activityContext.getResources().getDrawable(R.drawable.red_error_bottom_line));
                                            paddings.get(i).setTextColor(this.activityContext.getResources().getColor(R.color.dark_pink));
                                            editTexts2.get(i).setTextColor(this.activityContext.getResources().getColor(R.color.black_color));
                                            showDateFieldError(formFieldAdapter, i, false);
                                        }
                                    }
                                }
                            } else if (!questionFields.get(i).isEditable() && editTexts2.get(i).getText().toString().trim().equalsIgnoreCase("")) {
                                editTexts2.get(i).setTextColor(this.activityContext.getResources().getColor(R.color.non_invertible_black_color));
                                editTexts2.get(i).setBackground(this.activityContext.getResources().getDrawable(R.drawable.blue_bottom_line));
                                paddings.get(i).setTextColor(this.activityContext.getResources().getColor(R.color.black_color));
                                String resolve = FieldValueResolver.resolve(questionFields.get(i).getSource(), questionFields.get(i).getSourceKey(), questionFields.get(i).getDateFormat(), new DashboardDatabase(this.activityContext));
                                if (!resolve.isEmpty()) {
                                    formField.setValue(resolve);
                                } else if (questionFields.get(i).getDefaultValue() == null) {
                                    formField.setValue("");
                                } else {
                                    formField.setValue(questionFields.get(i).getDefaultValue());
                                }
                                // With no organization, a barcode-id field takes its default
                                // value, or an empty string, in place of whatever was resolved.
                                if (this.organizationModel == null && questionFields.get(i).getName().equalsIgnoreCase("barcode-id")) {
                                    if (questionFields.get(i).getDefaultValue() != null) {
                                        formField.setValue(questionFields.get(i).getDefaultValue());
                                    } else {
                                        formField.setValue("");
                                    }
                                }
                                formField.setKey(questionFields.get(i).getName());
                                formField.setType(questionFields.get(i).getType());
                                arrayList.add(formField);
                            } else {
                                // Empty and editable: a missing required value. showDateFieldError
                                // only acts when the field has date input views, so plain fields
                                // are just marked red.
                                this.hasMissingRequired = true;
                                editTexts2.get(i).setBackground(this.activityContext.getResources().getDrawable(R.drawable.red_error_bottom_line));
                                paddings.get(i).setTextColor(this.activityContext.getResources().getColor(R.color.dark_pink));
                                editTexts2.get(i).setTextColor(this.activityContext.getResources().getColor(R.color.black_color));
                                showDateFieldError(formFieldAdapter, i, false);
                            }
                        } else if (questionFields.get(i).isValidated() && questionFields.get(i).isEditable()) {
                            if (!editTexts2.get(i).getText().toString().trim().equalsIgnoreCase("")) {
                                if ((!AppUtils.isEmptyOrNull(questionFields.get(i).getType()) && questionFields.get(i).getType().equalsIgnoreCase("numeric")) || (!AppUtils.isEmptyOrNull(questionFields.get(i).getType()) && questionFields.get(i).getType().equalsIgnoreCase("date"))) {
                                    if (questionFields.get(i).getType().equalsIgnoreCase("numeric")) {
                                        // Non-digit input and input shorter than the minimum
                                        // length both raise hasNumericRangeError; only the passing
                                        // case is added.
                                        if (!TextUtils.isDigitsOnly(editTexts2.get(i).getText().toString().trim())) {
                                            this.hasNumericRangeError = true;
                                            editTexts2.get(i).setBackground(this.activityContext.getResources().getDrawable(R.drawable.red_error_bottom_line));
                                            editTexts2.get(i).setTextColor(this.activityContext.getResources().getColor(R.color.black_color));
                                            paddings.get(i).setTextColor(this.activityContext.getResources().getColor(R.color.dark_pink));
                                        } else if (questionFields.get(i).getMinLength() > editTexts2.get(i).getText().toString().trim().length()) {
                                            this.hasNumericRangeError = true;
                                            editTexts2.get(i).setTextColor(this.activityContext.getResources().getColor(R.color.black_color));
                                            editTexts2.get(i).setBackground(this.activityContext.getResources().getDrawable(R.drawable.red_error_bottom_line));
                                            paddings.get(i).setTextColor(this.activityContext.getResources().getColor(R.color.dark_pink));
                                        } else {
                                            editTexts2.get(i).setTextColor(this.activityContext.getResources().getColor(R.color.non_invertible_black_color));
                                            editTexts2.get(i).setBackground(this.activityContext.getResources().getDrawable(R.drawable.blue_bottom_line));
                                            paddings.get(i).setTextColor(this.activityContext.getResources().getColor(R.color.black_color));
                                            formField.setKey(questionFields.get(i).getName());
                                            formField.setValue(editTexts2.get(i).getText().toString().trim());
                                            formField.setType(questionFields.get(i).getType());
                                            arrayList.add(formField);
                                        }
                                    }
                                    if (questionFields.get(i).getType().equalsIgnoreCase("date") && questionFields.get(i).getType().equalsIgnoreCase("date")) {
                                        if (editTexts2.get(i).getText().toString().equals("00/00/0000") || !isDateComplete((EditText) formFieldAdapter.getDateFieldGroups()[i].get(0), (EditText) formFieldAdapter.getDateFieldGroups()[i].get(1), (EditText) formFieldAdapter.getDateFieldGroups()[i].get(2))) {
                                            editTexts2.get(i).setTextColor(this.activityContext.getResources().getColor(R.color.black_color));
                                            this.hasDateRangeError = true;
                                            editTexts2.get(i).setBackground(this.activityContext.getResources().getDrawable(R.drawable.red_error_bottom_line));
                                            paddings.get(i).setTextColor(this.activityContext.getResources().getColor(R.color.dark_pink));
                                            showDateFieldError(formFieldAdapter, i, true);
                                        } else if (new DateFormatter().matchesFormat(editTexts2.get(i).getText().toString().trim(), questionFields.get(i).getDateFormat())) {
                                            editTexts2.get(i).setBackground(this.activityContext.getResources().getDrawable(R.drawable.blue_bottom_line));
                                            paddings.get(i).setTextColor(this.activityContext.getResources().getColor(R.color.black_color));
                                            formField.setKey(questionFields.get(i).getName());
                                            formField.setValue(editTexts2.get(i).getText().toString().trim());
                                            formField.setType(questionFields.get(i).getType());
                                            arrayList.add(formField);
                                        } else {
                                            this.hasDateRangeError = true;
                                            editTexts2.get(i).setBackground(this.activityContext.getResources().getDrawable(R.drawable.red_error_bottom_line));
                                            editTexts2.get(i).setTextColor(this.activityContext.getResources().getColor(R.color.black_color));
                                            paddings.get(i).setTextColor(this.activityContext.getResources().getColor(R.color.dark_pink));
                                            showDateFieldError(formFieldAdapter, i, false);
                                        }
                                    }
                                } else if (questionFields.get(i).getMinLength() > editTexts2.get(i).getText().toString().trim().length()) {
                                    this.hasRangeError = true;
                                    editTexts2.get(i).setTextColor(this.activityContext.getResources().getColor(R.color.black_color));
                                    editTexts2.get(i).setBackground(this.activityContext.getResources().getDrawable(R.drawable.red_error_bottom_line));
                                    paddings.get(i).setTextColor(this.activityContext.getResources().getColor(R.color.dark_pink));
                                } else {
                                    formField.setKey(questionFields.get(i).getName());
                                    formField.setValue(editTexts2.get(i).getText().toString().trim());
                                    formField.setType(questionFields.get(i).getType());
                                    arrayList.add(formField);
                                    editTexts2.get(i).setTextColor(this.activityContext.getResources().getColor(R.color.non_invertible_black_color));
                                    editTexts2.get(i).setBackground(this.activityContext.getResources().getDrawable(R.drawable.blue_bottom_line));
                                    paddings.get(i).setTextColor(this.activityContext.getResources().getColor(R.color.black_color));
                                }
                            } else {
                                // An empty optional input is sent as an empty string, styled as
                                // valid.
                                formField.setKey(questionFields.get(i).getName());
                                formField.setValue("");
                                formField.setType(questionFields.get(i).getType());
                                arrayList.add(formField);
                                editTexts2.get(i).setBackground(this.activityContext.getResources().getDrawable(R.drawable.blue_bottom_line));
                                paddings.get(i).setTextColor(this.activityContext.getResources().getColor(R.color.black_color));
                                editTexts2.get(i).setTextColor(this.activityContext.getResources().getColor(R.color.non_invertible_black_color));
                            }
                        } else if (!questionFields.get(i).isValidated() || questionFields.get(i).isEditable()) {
                            if (questionFields.get(i).isValidated() || questionFields.get(i).isRequired() || !questionFields.get(i).isEditable()) {
                                if (!questionFields.get(i).isValidated() && questionFields.get(i).isRequired() && questionFields.get(i).isEditable()) {
                                    if ((!AppUtils.isEmptyOrNull(questionFields.get(i).getType()) && questionFields.get(i).getType().equalsIgnoreCase("numeric")) || (!AppUtils.isEmptyOrNull(questionFields.get(i).getType()) && questionFields.get(i).getType().equalsIgnoreCase("date"))) {
                                        if (questionFields.get(i).getType().equalsIgnoreCase("numeric")) {
                                            if (!TextUtils.isDigitsOnly(editTexts2.get(i).getText().toString().trim())) {
                                                formField.setValue(null);
                                            } else {
                                                formField.setValue(editTexts2.get(i).getText().toString().trim());
                                            }
                                            editTexts2.get(i).setBackground(this.activityContext.getResources().getDrawable(R.drawable.blue_bottom_line));
                                            editTexts2.get(i).setTextColor(this.activityContext.getResources().getColor(R.color.non_invertible_black_color));
                                            paddings.get(i).setTextColor(this.activityContext.getResources().getColor(R.color.black_color));
                                            formField.setKey(questionFields.get(i).getName());
                                            formField.setType(questionFields.get(i).getType());
                                            arrayList.add(formField);
                                        }
                                        if (questionFields.get(i).getType().equalsIgnoreCase("date") && questionFields.get(i).getType().equalsIgnoreCase("date")) {
                                            if (!new DateFormatter().matchesFormat(editTexts2.get(i).getText().toString().trim(), questionFields.get(i).getDateFormat())) {
                                                formField.setValue(null);
                                            } else {
                                                formField.setValue(editTexts2.get(i).getText().toString().trim());
                                            }
                                            editTexts2.get(i).setBackground(this.activityContext.getResources().getDrawable(R.drawable.blue_bottom_line));
                                            paddings.get(i).setTextColor(this.activityContext.getResources().getColor(R.color.black_color));
                                            editTexts2.get(i).setTextColor(this.activityContext.getResources().getColor(R.color.non_invertible_black_color));
                                            formField.setKey(questionFields.get(i).getName());
                                            formField.setType(questionFields.get(i).getType());
                                            arrayList.add(formField);
                                        }
                                    } else {
                                        formField.setKey(questionFields.get(i).getName());
                                        String resolve6 = FieldValueResolver.resolve(questionFields.get(i).getSource(), questionFields.get(i).getSourceKey(), questionFields.get(i).getDateFormat(), new DashboardDatabase(this.activityContext));
                                        if (!resolve6.isEmpty()) {
                                            formField.setValue(resolve6);
                                        } else if (questionFields.get(i).getDefaultValue() == null) {
                                            formField.setValue("");
                                        } else {
                                            formField.setValue(questionFields.get(i).getDefaultValue());
                                        }
                                        if (questionFields.get(i).getMinLength() > editTexts2.get(i).getText().toString().trim().length()) {
                                            this.hasTextError = true;
                                            editTexts2.get(i).setBackground(this.activityContext.getResources().getDrawable(R.drawable.red_error_bottom_line));
                                            editTexts2.get(i).setTextColor(this.activityContext.getResources().getColor(R.color.black_color));
                                            paddings.get(i).setTextColor(this.activityContext.getResources().getColor(R.color.dark_pink));
                                        } else {
                                            formField.setType(questionFields.get(i).getType());
                                            arrayList.add(formField);
                                            editTexts2.get(i).setTextColor(this.activityContext.getResources().getColor(R.color.non_invertible_black_color));
                                            editTexts2.get(i).setBackground(this.activityContext.getResources().getDrawable(R.drawable.blue_bottom_line));
                                            paddings.get(i).setTextColor(this.activityContext.getResources().getColor(R.color.black_color));
                                        }
                                    }
                                } else if (!questionFields.get(i).isRequired()) {
                                    if (questionFields.get(i).isValidated() || questionFields.get(i).isEditable()) {
                                        formField.setKey(questionFields.get(i).getName());
                                        if (questionFields.get(i).getDefaultValue() != null) {
                                            formField.setValue(questionFields.get(i).getDefaultValue());
                                        } else {
                                            formField.setValue("");
                                        }
                                        formField.setType(questionFields.get(i).getType());
                                        arrayList.add(formField);
                                    } else if ((AppUtils.isEmptyOrNull(questionFields.get(i).getType()) || !questionFields.get(i).getType().equalsIgnoreCase("numeric")) && (AppUtils.isEmptyOrNull(questionFields.get(i).getType()) || !questionFields.get(i).getType().equalsIgnoreCase("date"))) {
                                        formField.setKey(questionFields.get(i).getName());
                                        String resolve3;
                                        if (questionFields.get(i).getSource() != null) {
                                            if (questionFields.get(i).getSource().equalsIgnoreCase("external:deeplink")) {
                                                resolve3 = FieldValueResolver.resolveDeepLink(questionFields.get(i).getSourceKey());
                                            } else {
                                                resolve3 = "";
                                            }
                                        } else {
                                            resolve3 = FieldValueResolver.resolve(questionFields.get(i).getSource(), questionFields.get(i).getSourceKey(), questionFields.get(i).getDateFormat(), new DashboardDatabase(this.activityContext));
                                        }
                                        if (!resolve3.isEmpty()) {
                                            formField.setValue(resolve3);
                                        } else if (questionFields.get(i).getDefaultValue() == null) {
                                            formField.setValue("");
                                        } else {
                                            formField.setValue(questionFields.get(i).getDefaultValue());
                                        }
                                        formField.setType(questionFields.get(i).getType());
                                        arrayList.add(formField);
                                    } else {
                                        // Read-only numeric field: input that is not digits only
                                        // sends null. Otherwise the source value is used, falling
                                        // back to the default value, which may itself be null on
                                        // this path.
                                        if (questionFields.get(i).getType().equalsIgnoreCase("numeric")) {
                                            if (!TextUtils.isDigitsOnly(editTexts2.get(i).getText().toString().trim())) {
                                                formField.setValue(null);
                                            } else {
                                                String resolve4;
                                                if (questionFields.get(i).getSource() != null) {
                                                    if (questionFields.get(i).getSource().equalsIgnoreCase("external:deeplink")) {
                                                        resolve4 = FieldValueResolver.resolveDeepLink(questionFields.get(i).getSourceKey());
                                                    } else {
                                                        resolve4 = "";
                                                    }
                                                } else {
                                                    resolve4 = FieldValueResolver.resolve(questionFields.get(i).getSource(), questionFields.get(i).getSourceKey(), questionFields.get(i).getDateFormat(), new DashboardDatabase(this.activityContext));
                                                }
                                                if (!resolve4.isEmpty()) {
                                                    formField.setValue(resolve4);
                                                } else {
                                                    formField.setValue(questionFields.get(i).getDefaultValue());
                                                }
                                            }
                                            editTexts2.get(i).setTextColor(this.activityContext.getResources().getColor(R.color.non_invertible_black_color));
                                            editTexts2.get(i).setBackground(this.activityContext.getResources().getDrawable(R.drawable.blue_bottom_line));
                                            paddings.get(i).setTextColor(this.activityContext.getResources().getColor(R.color.black_color));
                                            formField.setKey(questionFields.get(i).getName());
                                            formField.setType(questionFields.get(i).getType());
                                            arrayList.add(formField);
                                        }
                                        // Read-only date field: a deep-link value is parsed and
                                        // reformatted to the field's format. With no source value,
                                        // input matching the format is sent; failing that, a
                                        // default that DateFormatter accepts, with its 00:00:00
                                        // replaced by the current time; failing that, null.
                                        if (questionFields.get(i).getType().equalsIgnoreCase("date") && questionFields.get(i).getType().equalsIgnoreCase("date")) {
                                            formField.setKey(questionFields.get(i).getName());
                                            String str = "";
                                            String resolve5;
                                            if (questionFields.get(i).getSource() != null) {
                                                if (questionFields.get(i).getSource().equalsIgnoreCase("external:deeplink")) {
                                                    resolve5 = FieldValueResolver.resolveDeepLink(questionFields.get(i).getSourceKey());
                                                    str = new DateFormatter().formatDate(new DateFormatter().parseDate(resolve5, questionFields.get(i).getDateFormat()), questionFields.get(i).getDateFormat());
                                                }
                                            } else {
                                                str = FieldValueResolver.resolve(questionFields.get(i).getSource(), questionFields.get(i).getSourceKey(), questionFields.get(i).getDateFormat(), new DashboardDatabase(this.activityContext));
                                            }
                                            if (!str.isEmpty()) {
                                                formField.setValue(str);
                                            } else {
                                                formField.setValue(!new DateFormatter().matchesFormat(editTexts2.get(i).getText().toString().trim(), questionFields.get(i).getDateFormat()) ? !new DateFormatter().isValidFormat(questionFields.get(i).getDefaultValue()) ? null : questionFields.get(i).getDefaultValue().replace("00:00:00", AppUtils.getCurrentTime()) : editTexts2.get(i).getText().toString().trim());
                                            }
                                            editTexts2.get(i).setTextColor(this.activityContext.getResources().getColor(R.color.non_invertible_black_color));
                                            editTexts2.get(i).setBackground(this.activityContext.getResources().getDrawable(R.drawable.blue_bottom_line));
                                            paddings.get(i).setTextColor(this.activityContext.getResources().getColor(R.color.black_color));
                                            formField.setKey(questionFields.get(i).getName());
                                            formField.setType(questionFields.get(i).getType());
                                            arrayList.add(formField);
                                        }
                                    }
                                }
                            } else if ((!AppUtils.isEmptyOrNull(questionFields.get(i).getType()) && questionFields.get(i).getType().equalsIgnoreCase("numeric")) || (!AppUtils.isEmptyOrNull(questionFields.get(i).getType()) && questionFields.get(i).getType().equalsIgnoreCase("date"))) {
                                // Editable numeric or date field that is not validated: never
                                // flagged. Non-digit numeric input, or a date not matching its
                                // format, is sent as null. TextUtils.isDigitsOnly is true for an
                                // empty string, so an empty numeric input is sent as an empty
                                // string.
                                if (questionFields.get(i).getType().equalsIgnoreCase("numeric")) {
                                    if (!TextUtils.isDigitsOnly(editTexts2.get(i).getText().toString().trim())) {
                                        formField.setValue(null);
                                    } else {
                                        formField.setValue(editTexts2.get(i).getText().toString().trim());
                                    }
                                    editTexts2.get(i).setTextColor(this.activityContext.getResources().getColor(R.color.non_invertible_black_color));
                                    editTexts2.get(i).setBackground(this.activityContext.getResources().getDrawable(R.drawable.blue_bottom_line));
                                    paddings.get(i).setTextColor(this.activityContext.getResources().getColor(R.color.black_color));
                                    formField.setKey(questionFields.get(i).getName());
                                    formField.setType(questionFields.get(i).getType());
                                    arrayList.add(formField);
                                }
                                if (questionFields.get(i).getType().equalsIgnoreCase("date") && questionFields.get(i).getType().equalsIgnoreCase("date")) {
                                    if (!new DateFormatter().matchesFormat(editTexts2.get(i).getText().toString().trim(), questionFields.get(i).getDateFormat())) {
                                        formField.setValue(null);
                                    } else {
                                        formField.setValue(editTexts2.get(i).getText().toString().trim());
                                    }
                                    editTexts2.get(i).setBackground(this.activityContext.getResources().getDrawable(R.drawable.blue_bottom_line));
                                    editTexts2.get(i).setTextColor(this.activityContext.getResources().getColor(R.color.non_invertible_black_color));
                                    paddings.get(i).setTextColor(this.activityContext.getResources().getColor(R.color.black_color));
                                    formField.setKey(questionFields.get(i).getName());
                                    formField.setType(questionFields.get(i).getType());
                                    arrayList.add(formField);
                                }
                            } else {
                                // Editable text field that is not validated: the trimmed input is
                                // sent as typed, with no length check.
                                formField.setValue(editTexts2.get(i).getText().toString().trim());
                                editTexts2.get(i).setTextColor(this.activityContext.getResources().getColor(R.color.non_invertible_black_color));
                                editTexts2.get(i).setBackground(this.activityContext.getResources().getDrawable(R.drawable.blue_bottom_line));
                                paddings.get(i).setTextColor(this.activityContext.getResources().getColor(R.color.black_color));
                                formField.setKey(questionFields.get(i).getName());
                                formField.setType(questionFields.get(i).getType());
                                arrayList.add(formField);
                            }
                        } else {
                            // Optional, validated, read-only field: the value comes from its
                            // source or default as above, but the minimum length is checked
                            // against what is typed in the input box. A short input raises
                            // hasTextError and drops the value.
                            formField.setKey(questionFields.get(i).getName());
                            String resolve2 = FieldValueResolver.resolve(questionFields.get(i).getSource(), questionFields.get(i).getSourceKey(), questionFields.get(i).getDateFormat(), new DashboardDatabase(this.activityContext));
                            if (!resolve2.isEmpty()) {
                                formField.setValue(resolve2);
                            } else if (questionFields.get(i).getDefaultValue() == null) {
                                formField.setValue("");
                            } else {
                                formField.setValue(questionFields.get(i).getDefaultValue());
                            }
                            if (questionFields.get(i).getMinLength() > editTexts2.get(i).getText().toString().trim().length()) {
                                this.hasTextError = true;
                                editTexts2.get(i).setTextColor(this.activityContext.getResources().getColor(R.color.black_color));
                                editTexts2.get(i).setBackground(this.activityContext.getResources().getDrawable(R.drawable.red_error_bottom_line));
                                paddings.get(i).setTextColor(this.activityContext.getResources().getColor(R.color.dark_pink));
                            } else {
                                formField.setType(questionFields.get(i).getType());
                                arrayList.add(formField);
                                editTexts2.get(i).setBackground(this.activityContext.getResources().getDrawable(R.drawable.blue_bottom_line));
                                paddings.get(i).setTextColor(this.activityContext.getResources().getColor(R.color.black_color));
                                editTexts2.get(i).setTextColor(this.activityContext.getResources().getColor(R.color.non_invertible_black_color));
                            }
                        }
                    }
                }
            }
        }
    }

    private boolean popBackStack() {
        // Returns true without popping when the manager holds no fragments. Flag 1 is
        // FragmentManager.POP_BACK_STACK_INCLUSIVE. Any exception is printed and turned into
        // false, though onIssueCardServerEvent ignores the result.
        try {
            FragmentManager fragmentManager = requireActivity().getSupportFragmentManager();
            if (fragmentManager.getFragments().size() == 0) {
                return true;
            }
            fragmentManager.popBackStack((String) null, 1);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private void setupListeners() {
        // Runs the whole submit sequence. The isSubmitted guard drops presses that come within one
        // second of the previous accepted one.
        if (!this.isSubmitted) {
            new Handler().postDelayed(() -> resetSubmitting(), 1000);
            this.isSubmitted = true;
            try {
                this.cardFields.clear();
                this.editTexts.clear();
                // A fresh list is passed as the editTexts argument, so validateFields clears that
                // list and not this.editTexts. An exception during validation is printed, and the
                // flags set up to that point decide the outcome.
                validateFields(this.cardFields, new ArrayList<>(), this.questions, this.questionAdapter);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Any raised flag blocks submission and shows a single-button dialog with the minimum
            // length message, whatever kind of error was found.
            if (this.hasLengthError || this.hasMissingRequired || this.hasRangeError || this.hasOtherError || this.hasTextError || this.hasNumericError || this.hasDateError || this.hasDateRangeError || this.hasNumericRangeError) {
                AppUtils.hideKeyboardFromActivity(this.activityContext);
                new AppDialogs(this.activityContext, getResources().getString(R.string.oops_title), getResources().getString(R.string.minimum_length_error), this.activityContext.getResources().getString(android.R.string.ok), new DialogCallback() {
                    @Override
                    public void onTextEntered(CharSequence charSequence) {
                    }

                    @Override
                    public void onOptionSelected(int i, String str, String str2, Organization organization) {
                    }

                    @Override
                    public void onPositiveButton() {
                    }

                    @Override
                    public void onNegativeButton() {
                        CreateCardSecurityQuestionsFragment.this.hasLengthError = false;
                        CreateCardSecurityQuestionsFragment.this.hasMissingRequired = false;
                        CreateCardSecurityQuestionsFragment.this.hasRangeError = false;
                        CreateCardSecurityQuestionsFragment.this.hasOtherError = false;
                        CreateCardSecurityQuestionsFragment.this.hasTextError = false;
                        CreateCardSecurityQuestionsFragment.this.hasNumericError = false;
                        CreateCardSecurityQuestionsFragment.this.hasDateError = false;
                        CreateCardSecurityQuestionsFragment.this.hasDateRangeError = false;
                        CreateCardSecurityQuestionsFragment.this.hasNumericRangeError = false;
                    }
                });
            } else {
                // With every input valid, date values in cardFields are normalized, and a format
                // mismatch there can still raise hasMinimumLengthError and stop the submit.
                prepareFieldValues(this.cardFields);
                AppUtils.hideKeyboardFromActivity(this.activityContext);
                if (this.hasMinimumLengthError) {
                    new AppDialogs(this.activityContext, getResources().getString(R.string.oops_title), getResources().getString(R.string.minimum_length_error), this.activityContext.getResources().getString(android.R.string.ok), new DialogCallback() {
                        @Override
                        public void onTextEntered(CharSequence charSequence) {
                        }

                        @Override
                        public void onOptionSelected(int i, String str, String str2, Organization organization) {
                        }

                        @Override
                        public void onPositiveButton() {
                        }

                        @Override
                        public void onNegativeButton() {
                            CreateCardSecurityQuestionsFragment.this.hasMinimumLengthError = false;
                        }
                    });
                } else {
                    // The only path in this method that sends anything to the server.
                    checkCardExists();
                }
            }
        }

    }

    private void setupFields() {
        // Order matters: readArguments must fill cardModel, organizationModel and selectPosition
        // before they are read below. The preference store and AuthPresenter used by
        // handleInvitation must already exist, which inflateView ensures.
        setHasOptionsMenu(true);
        setStepNameAndShow(this.activityContext.getResources().getString(R.string.security_questions));
        readArguments();
        this.isUpdate = false;
        Card card = this.cardModel;
        if (card != null) {
            // With a card, its type, key, fields, non-empty name and token are taken, and help
            // visibility is set from its contacts. apiToken is replaced even if the card's token
            // is null.
            this.cardTypeName = card.getCardType();
            this.cardKey = card.getCardKey();
            this.questions = card.getFields();
            if (card.getName() != null && !cardModel.getName().equals("")) {
                this.cardName = card.getName();
            }
            this.apiToken = card.getApiToken();
            this.updateHelpVisibility(card.getAssistanceContacts());

        } else if (this.organizationModel != null) {
            // Without a card, the type, fields and a non-empty name come from the organization
            // card at selectPosition. cardKey stays unset on this path, and help visibility is
            // left as bound.
            this.cardTypeName = this.organizationModel.getCards().get(Integer.parseInt(this.selectPosition)).getCardType();
            this.questions = this.organizationModel.getCards().get(Integer.parseInt(this.selectPosition)).getFields();
            if (this.organizationModel.getCards().get(Integer.parseInt(this.selectPosition)).getName() != null && !this.organizationModel.getCards().get(Integer.parseInt(this.selectPosition)).getName().equals("")) {
                this.cardName = this.organizationModel.getCards().get(Integer.parseInt(this.selectPosition)).getName();
            }
        }
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this.activityContext));
        handleInvitation();
        ArrayList<CardField> arrayList = this.questions;
        if (arrayList != null) {
            // The adapter is built only when there are questions; with a null list questionAdapter
            // stays unset and the restore below is skipped. The display mode is read from
            // cardModel, or from the selected organization card when there is no card.
            this.questionAdapter = new FormFieldAdapter(this.activityContext, this.isFieldsEditable, arrayList, false, this.isFirstStep, (cardModel != null ? cardModel : this.organizationModel.getCards().get(Integer.parseInt(this.selectPosition))).getConfig().getDisplayMode());
            this.recyclerView.setAdapter(this.questionAdapter);
            // questionFields mirrors questions so that prepareFieldValues can read field settings
            // by index.
            this.questionFields.clear();
            this.questionFields.addAll(this.questions);
        }
        FormFieldAdapter formFieldAdapter = this.questionAdapter;
        if (formFieldAdapter != null) {
            // Hands the saved text back to the adapter, restoring inputs after this fragment was
            // replaced and rebuilt. It is skipped when no adapter was built.
            formFieldAdapter.setSavedValues(this.savedTexts);
        }
    }

    private void showDateFieldError(FormFieldAdapter adaptor, int position, boolean show) {
        // Acts only when the field has date input views, expected as day, month and year at
        // positions 0, 1 and 2, the same order isDateComplete reads. All three are cleared and
        // marked red, so the user must retype the date. The message under the field appears only
        // when show is true.
        if (adaptor.getDateFieldGroups()[position].size() > 0) {
            ((EditText) adaptor.getDateFieldGroups()[position].get(0)).setBackground(this.activityContext.getResources().getDrawable(R.drawable.red_error_bottom_line));
            ((EditText) adaptor.getDateFieldGroups()[position].get(1)).setBackground(this.activityContext.getResources().getDrawable(R.drawable.red_error_bottom_line));
            ((EditText) adaptor.getDateFieldGroups()[position].get(2)).setBackground(this.activityContext.getResources().getDrawable(R.drawable.red_error_bottom_line));
            ((EditText) adaptor.getDateFieldGroups()[position].get(0)).setText("");
            ((EditText) adaptor.getDateFieldGroups()[position].get(1)).setText("");
            ((EditText) adaptor.getDateFieldGroups()[position].get(2)).setText("");
            ((EditText) adaptor.getDateFieldGroups()[position].get(0)).setTextColor(this.activityContext.getResources().getColor(R.color.black_color));
            ((EditText) adaptor.getDateFieldGroups()[position].get(1)).setTextColor(this.activityContext.getResources().getColor(R.color.black_color));
            ((EditText) adaptor.getDateFieldGroups()[position].get(2)).setTextColor(this.activityContext.getResources().getColor(R.color.black_color));
            if (show) {
                adaptor.getErrorViews()[position].setVisibility(View.VISIBLE);
                adaptor.getErrorViews()[position].setText(requireActivity().getResources().getString(R.string.date_field_error_msg));
            }
        }
    }

    private void setupClickListeners() {
        // Registers this fragment as the click handler for the base class's views, which routes
        // those clicks to onClick. The privacy link, next button and help text get their own
        // handlers below.
        super.setClickListeners(this);

        privacyLink.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick (View v){
            Intent intent = new Intent(requireActivity(), DataPrivacyActivity.class);
            requireActivity().startActivity(intent);
        }
    });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignored while a primary operation runs, as reported through onPrimaryChanged.
                if(!isProcessing){
                    setupListeners();

                }
            }
        });
        this.helpText.setOnClickListener(view -> {
            CreateCardSecurityQuestionsFragment.this.onHelpClicked(view);
        });
    }

    private void enableScrolling() {
        // Turns the vertical scrollbar on whether or not the screen counts as small; any exception
        // is ignored.
        try {
            if (AppUtils.isSmallScreen(requireActivity())) {
                this.scrollView.setVerticalScrollBarEnabled(true);
            } else {
                this.scrollView.setVerticalScrollBarEnabled(true);
            }
        } catch (Exception unused) {
        }
    }

    private void saveUserSession(CheckSuccessEvent currentSession, SharedPreferenceData storage) {
        // Stores credentials, cards, photo, name and auth token from a check-user result.
        // onServerEvent calls it when registered is neither true nor false.
        storage.putString(requireActivity(), "CREDENTIALS", currentSession.getResult().getData().getCredentials());
        storage.putString(requireActivity(), "CARDS", currentSession.getResult().getData().getCards());
        storage.putString(requireActivity(), "PHOTO", currentSession.getResult().getData().getPhoto());
        storage.putString(requireActivity(), "NAME", currentSession.getResult().getData().getName());
        storage.putString(requireActivity(), "AUTH_TOKEN", currentSession.getResult().getData().getAuthToken());
    }

    private void registerUser(Context context, String appName, String appVersion, String appType, String authToken, String flowType,
                              String deviceId, String userToken) {
        String str;
        // Only the register flow counts as registering. Any other value, such as the restore flow
        // used by onServerEvent, is logged as a login attempt. onAuthenticationEvent later passes
        // isRegistering to the email verification screen.
        if (flowType.equalsIgnoreCase("register")) {
            this.isRegistering = true;
            str = Analytics.REGISTER_EVENT;
        } else {
            this.isRegistering = false;
            str = Analytics.LOGIN_EVENT;
        }
        Analytics.trackEvent(str, "status", "attempt");
        this.deviceInfoProvider.authenticateUser(context, appName, appVersion, appType, authToken, flowType, deviceId, "Android", userToken, "Android", this, this.preferenceStore.getValue(context, "DEFAULT_REGION"));
    }
    private void sendCardInvite(Context context, String appName, String appVersion, String appType, String authToken, String flowType,
                                String deviceId, String userToken) {
        // Registers through AuthPresenter under the card-invite action with the DEFAULT_REGION
        // preference. onServerEvent passes the deep link's token parameter as flowType.
        this.deviceInfoProvider.registerUser(context, appName, appVersion, appType, authToken, flowType, deviceId, "Android", userToken, "Android", this, this.preferenceStore.getValue(context, "DEFAULT_REGION"),"card-invite");
    }

    @Override
    public void onCardAdded(Card carModel) {
    }

    @Override
    public void onCardUpdated(Card carModel) {
    }

    @Override
    public void onPrimaryChanged(boolean z) {
        // While true, neither the next button nor the next menu item starts setupListeners.
        this.isProcessing = z;
    }

    @Override
    public void onCardRemoved(Card carModel) {
    }

    @Override
    public void onMessage(String str) {
        // Unlinks the credential named by the message string, using the stored auth, user and
        // device tokens and this fragment as the listener.
        this.cardPresenter.unlinkCard(requireActivity(), this.cardRequestHandler, TAG, "YOUR_APP_ID", AppUtils.getVersionString(requireActivity(), false), requireActivity().getResources().getString(R.string.app_type), this.preferenceStore.getValue(requireActivity(), "AUTH_TOKEN"), new DeviceIdProvider().getDeviceId(requireActivity()), this.preferenceStore.getValue(requireActivity(), "USER_TOKEN"), this.preferenceStore.getValue(requireActivity(), "DEVICE_TOKEN"), str, this);
    }


    @Override
    public void updateHelpVisibility(AssistanceContacts assistanceContacts) {
        // The base help icon is always hidden. The underlined text link is shown only when the
        // contacts hold at least one of phone, email or website; a null contacts object hides it
        // too.
        this.helpIcon.setVisibility(View.GONE);
        if (assistanceContacts == null || (AppUtils.isEmptyOrNull(assistanceContacts.getPhone()) && AppUtils.isEmptyOrNull(assistanceContacts.getEmail()) && AppUtils.isEmptyOrNull(assistanceContacts.getWebsite()))) {
            this.helpText.setVisibility(View.GONE);
            return;
        }
        this.helpText.setVisibility(View.VISIBLE);
        SpannableString spannableString = new SpannableString(this.activityContext.getString(R.string.need_assistance));
        spannableString.setSpan(new UnderlineSpan(), 0, spannableString.length(), 0);
        this.helpText.setText(spannableString);
    }

    @Override
    public void onCardSelected(Card carModel) {
    }

    @Override
    public void onActivityResult(int i, int i2, Intent intent) {
        super.onActivityResult(i, i2, intent);
        // Code 26 is the WelcomeAddIdCard start from handleInvitation, where result 27 closes
        // every activity in the task. Code 33 is the email verification start from
        // onAuthenticationEvent, where any result other than RESULT_OK (-1) closes the host
        // activity.
        if (i != 26) {
            if (i == 33 && i2 != -1) {
                requireActivity().finish();
            }
        } else if (i2 == 27) {
            requireActivity().finishAffinity();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for resource and preference calls throughout the fragment; onDetach clears it.
        this.activityContext = context;
    }

    @Override
    public void onCardChanged(Card carModel) {
    }

    @Override
    public void takePhoto() {
        // Login is turned off in the session before the permission request starts. takePhoto
        // passes true here and chooseFromLibrary passes false.
        UserSession.getInstance().setLoginAllowed(false);
        new PermissionRequester(requireActivity(), true);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.activityContext = null;
    }

    @Override
    public void onDestroyView() {
        if (layoutListener != null && getActivity() != null) {
            // The view is already detached here, so the listener is removed from the window's observer.
            getActivity().getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            // Cleared so that a repeated call does nothing until addLayoutListener sets a new
            // listener.
            layoutListener = null;
        }
        super.onDestroyView();
    }

    @Override
    public void chooseFromLibrary() {
        UserSession.getInstance().setLoginAllowed(false);
        new PermissionRequester(requireActivity(), false);
    }


    @Subscribe
    public void onAuthenticationEvent(AuthSuccessEvent authSuccessEvent) throws Exception {
        // Only a success status proceeds. The token query parameter is encrypted with JwtHelper
        // and stored as EMAIL_ID when that gives a value, and an exception from it is not caught
        // here. EmailVerifyCodeActivity then starts with request code 33, which onActivityResult
        // checks.
        if (authSuccessEvent.getResponse().getStatus().equalsIgnoreCase("success")) {
            String encrypt = new JwtHelper().encrypt(AppUtils.getQueryParam(this.activityContext, "token"), "email");
            if (encrypt != null) {
                this.preferenceStore.putString(requireActivity(), "EMAIL_ID", encrypt);
            }
            this.preferenceStore.putBoolean(requireActivity(), "IS_FROM_LOGIN_EMAIL", true);
            Bundle bundle = new Bundle();
            AppUtils.startActivityForResultBooleans(requireActivity(), EmailVerifyCodeActivity.class, bundle, "IS_NOT_REGISTERED", this.isRegistering, "IS_FROM_DEEP_LINKING", true,33,true);
        }
    }

    @Subscribe
    public void onAuthenticationEventError(AuthenticateEmailErrorEvent authenticateEmailErrorEvent) {
        // Shows the mapped error message on the coordinator layout; the flow stays on this screen.
        AppUtils.showSnackbarOnLayout(getCoordinatorLayout(), ErrorMessages.getMessage(requireActivity(), authenticateEmailErrorEvent.getCode(), authenticateEmailErrorEvent.getMessage()), true);
    }

    @Subscribe
    public void onAutoRegistrationEvent(RegisterSuccessEvent registerSuccessEvent) {
        String str;
        // On success, records whether the server's action was register, stores the encrypted email
        // (ignoring errors), the user and device tokens, and the SUCCESS_DASHBOARD marker. That
        // marker stops handleInvitation from repeating the invitation entry and lets the error
        // handlers treat session codes as session errors. Other statuses are ignored.
        if (registerSuccessEvent.getResponse().getStatus().equalsIgnoreCase("success")) {
            if (registerSuccessEvent.getResponse().getAction().equalsIgnoreCase("register")) {
                this.isRegistering = true;
                str = Analytics.REGISTER_EVENT;
            } else {
                this.isRegistering = false;
                str = Analytics.LOGIN_EVENT;
            }
            Analytics.trackEvent(str, "status", "attempt");
            try {
                String encrypt = new JwtHelper().encrypt(AppUtils.getQueryParam(this.activityContext, "token"), "email");
                if (encrypt != null) {
                    this.preferenceStore.putString(requireActivity(), "EMAIL_ID", encrypt);
                }
            } catch (Exception unused) {
            }
            this.preferenceStore.putBoolean(requireActivity(), "IS_FROM_LOGIN_EMAIL", true);
            this.preferenceStore.putString(requireActivity(), "USER_TOKEN", registerSuccessEvent.getResponse().getUserToken());
            this.preferenceStore.putString(requireActivity(), "DEVICE_TOKEN", registerSuccessEvent.getResponse().getDeviceToken());
            this.preferenceStore.putString(requireActivity(), "SUCCESS_DASHBOARD", "SUCCESS_DASHBOARD");
        }
    }

    @Subscribe
    public void onAutoRegistrationEventError(AutoRegistrationErrorEvent autoRegistrationErrorEvent) {
        AppUtils.showSnackbarOnLayout(getCoordinatorLayout(), ErrorMessages.getMessage(requireActivity(), autoRegistrationErrorEvent.getCode(), autoRegistrationErrorEvent.getMessage()), true);
        // Shows the error and closes the host activity half a second later. requireActivity throws
        // IllegalStateException if the fragment has been detached by then.
        new Handler().postDelayed(() -> finishActivity(), 500);
    }

    @Subscribe
    public void onCardDetailErrorEvent(CardDetailErrorEvent cardDetailErrorEvent) throws Exception {
        // Session error codes go to AppUtils.handleSessionError only after registration has stored
        // SUCCESS_DASHBOARD. Before that, and for any other code, a snackbar shows the mapped
        // message.
        if (new ErrorMessages().getSessionErrorCodes().contains(cardDetailErrorEvent.getCode()) && !this.preferenceStore.getValue(this.activityContext, "SUCCESS_DASHBOARD").isEmpty()) {
            AppUtils.handleSessionError(this.activityContext, this.preferenceStore, cardDetailErrorEvent.getCode(), cardDetailErrorEvent.getMessage());
        } else {
            super.showSnackbar(ErrorMessages.getMessage(this.activityContext, cardDetailErrorEvent.getCode(), cardDetailErrorEvent.getMessage()), true);
        }
    }

    @Subscribe
    public void onCheckUserErrorEvent(CheckUserErrorEvent checkUserErrorEvent) throws Exception {
        // Otto delivers a posted event to every @Subscribe method that takes its type, so
        // onErrorEvent receives this same CheckUserErrorEvent.
        this.cardPresenter.onCardCheckFailure(checkUserErrorEvent);
    }

    @Subscribe
    public void onCheckUserServerEvent(CheckSuccessEvent checkSuccessEvent) {
        // onServerEvent receives the same CheckSuccessEvent through the bus.
        this.cardPresenter.onTokenReceived(checkSuccessEvent);
    }

    @Override
    public void onClick(View view) {
        // Every click first checks that the fragment is added; when it is not, the click does nothing.
        if (isAdded()) {
            switch (view.getId()) {
                case R.id.delete_icon:
                    confirmDeleteCard();
                    return;
                case R.id.text_terms_use:
                    // Before opening the terms page, typed text is saved and a refresh is marked,
                    // as when leaving for help, and AppUtils.buildUrlSuffix is appended to the
                    // URL. cardModel's URL is preferred, then the chosen organization card's; with
                    // neither, nothing opens.
                    FormFieldAdapter formFieldAdapter = questionAdapter;
                    if (!(formFieldAdapter == null || formFieldAdapter.getInputViewList() == null)) {
                        ArrayList<EditText> editTexts = questionAdapter.getInputViewList();
                        for (int i = 0; i < editTexts.size(); i++) {
                            savedTexts.append(i, editTexts.get(i).getText().toString());
                        }
                    }
                    isRefreshPending = true;
                    isIssuing = true;
                    Card card = cardModel;
                    if (card != null && !AppUtils.isEmptyOrNull(card.getTermsUrl())) {
                        AppUtils.openUrl(requireActivity(),cardModel.getTermsUrl()+""+AppUtils.buildUrlSuffix());
                        return;
                    } else if (organizationModel != null && !AppUtils.isEmptyOrNull(organizationModel.getCards().get(Integer.valueOf(selectPosition)).getTermsUrl())) {
                        AppUtils.openUrl(requireActivity(),organizationModel.getCards().get(Integer.valueOf(selectPosition)).getTermsUrl()+""+AppUtils.buildUrlSuffix());
                        return;
                    } else {
                        return;
                    }
                case R.id.tv_help:
                    // The help text acts only while it is visible; updateHelpVisibility hides it
                    // when there are no contacts.
                    if (view.getVisibility() == View.VISIBLE) {
                        openCardDetail();
                        return;
                    }
                    return;
                case R.id.tv_issued_type:
                    openIssuedType();
                    return;
                default:
                    return;
            }
        }
    }

    @Subscribe
    public void onDeleteCardEvent(UnlinkResponseEvent unlinkResponseEvent) {
        // Clears the delete guard before handing the result to the presenter, so later check-user
        // events are handled normally.
        this.isDeleting = false;
        this.cardPresenter.onEmailVerifyResult(unlinkResponseEvent);
    }

    @Subscribe
    public void onDeleteCardEventError(UnlinkErrorEvent unlinkErrorEvent) throws Exception {
        // Same as a successful unlink: the guard is cleared before the presenter handles the
        // failure.
        this.isDeleting = false;
        this.cardPresenter.onVerifyFailed(unlinkErrorEvent);
    }

    @Subscribe
    public void onErrorEvent(CheckUserErrorEvent checkUserErrorEvent) {
        // Ignored during a delete. Otherwise shows the error and relaunches WelcomeAddIdCard after
        // 500 ms.
        if (!this.isDeleting) {
            AppUtils.showSnackbar(ErrorMessages.getMessage(requireActivity(), checkUserErrorEvent.getCode(), checkUserErrorEvent.getMessage()), requireActivity(), false);
            new Handler().postDelayed(() -> goToWelcomeAddIdCard(), 500);
        }
    }

    @Subscribe
    public void onGetTokenErrorEvent(GetTokenErrorEvent getTokenErrorEvent) throws Exception {
        // Same session-error rule as onCardDetailErrorEvent.
        if (new ErrorMessages().getSessionErrorCodes().contains(getTokenErrorEvent.getCode()) && !this.preferenceStore.getValue(this.activityContext, "SUCCESS_DASHBOARD").isEmpty()) {
            AppUtils.handleSessionError(this.activityContext, this.preferenceStore, getTokenErrorEvent.getCode(), getTokenErrorEvent.getMessage());
        } else {
            showSnackbar(ErrorMessages.getMessage(this.activityContext, getTokenErrorEvent.getCode(), getTokenErrorEvent.getMessage()), true);
        }
    }

    @Subscribe
    public void onGetTokenResponseEvent(GetTokenResponseEvent getTokenResponseEvent) {
        // On success, the token is kept in apiToken so that later submits take the token branch of
        // checkCardExists, and the card check is sent now. Other statuses are ignored.
        if (getTokenResponseEvent.getData().getStatus().equalsIgnoreCase("success")) {
            String token = getTokenResponseEvent.getData().getToken();
            this.apiToken = token;
            checkCardExistsById(token);
        }
    }

    @Subscribe
    public void onIssueCardServerErrorEvent(CardIssueError cardIssueError) {
        // Passes the server's per-field errors to the adapter to show under the fields.
        this.questionAdapter.showValidationErrors(cardIssueError.getErrors());
    }

    @Subscribe
    public void onIssueCardServerEvent(CardResult createCardResponseEvent) {
        FormFieldAdapter formFieldAdapter = this.questionAdapter;
        // Saves typed text first so the form can be refilled if the user comes back to this
        // screen.
        if (!(formFieldAdapter == null || formFieldAdapter.getInputViewList() == null)) {
            ArrayList<EditText> editTexts = this.questionAdapter.getInputViewList();
            for (int i = 0; i < editTexts.size(); i++) {
                this.savedTexts.append(i, editTexts.get(i).getText().toString());
            }
        }
        // The server's next step chooses the screen: create-card or update-card opens
        // CardCreateFragment, confirm-update a signature or confirm screen, upload-photo
        // PhotoUploadFragment. Each receives the returned card, apiToken, isFromBundle and
        // invitation mode.
        if (createCardResponseEvent.getCard().getNextStepAction().equalsIgnoreCase("create-card") || createCardResponseEvent.getCard().getNextStepAction().equalsIgnoreCase("update-card")) {
            AppUtils.replaceFragmentWithDeep(new CardCreateFragment(), requireActivity(), PhotoUploadFragment.stepName2, new Bundle(), 0, this.organizationModel, null, createCardResponseEvent.getCard().getCard(), this.apiToken, isFromBundle, isInvitationMode(), true);
        } else if (createCardResponseEvent.getCard().getNextStepAction().equalsIgnoreCase("confirm-update")) {
            // A signature screen is shown under the add card title when the returned card both
            // requires and enables a signature, or under the edit card title when cardModel
            // requires one. Otherwise the confirm screen opens.
            if (AbstractCardFragment.companion.getActionBarTitle().equalsIgnoreCase(this.activityContext.getResources().getString(R.string.add_card_header)) && createCardResponseEvent.getCard().getCard().getConfig().isSignatureRequired() && createCardResponseEvent.getCard().getCard().getConfig().isSignatureEnabled()) {
                AppUtils.replaceFragmentWithDeep(new CreateCardAddSignatureFragment(), requireActivity(), CreateCardAddSignatureFragment.tag, new Bundle(), 0, this.organizationModel, null, createCardResponseEvent.getCard().getCard(), this.apiToken, isFromBundle, isInvitationMode(), true);
            } else if (AbstractCardFragment.companion.getActionBarTitle().equalsIgnoreCase(this.activityContext.getResources().getString(R.string.edit_card)) && cardModel.getConfig().isSignatureRequired()) {
                AppUtils.replaceFragmentWithDeep(new CreateCardAddSignatureFragment(), requireActivity(), CreateCardAddSignatureFragment.tag, new Bundle(), 0, this.organizationModel, null, createCardResponseEvent.getCard().getCard(), this.apiToken, isFromBundle, isInvitationMode(), true);
            } else {
                AppUtils.replaceFragmentWithDeep(new CreateCardConfirmInfoFragment(), requireActivity(), PhotoUploadFragment.stepName2, new Bundle(), 0, this.organizationModel, null, createCardResponseEvent.getCard().getCard(), this.apiToken, isFromBundle, isInvitationMode(), true);
            }
        } else if (createCardResponseEvent.getCard().getNextStepAction().equalsIgnoreCase("upload-photo")) {
            AppUtils.replaceFragmentWithDeep(new PhotoUploadFragment(), requireActivity(), PhotoUploadFragment.stepName2, new Bundle(), 0, this.organizationModel, null, createCardResponseEvent.getCard().getCard(), this.apiToken, isFromBundle, isInvitationMode(), true);
        } else if (createCardResponseEvent.getCard().getStatus().equalsIgnoreCase("success")) {
            UserSession.getInstance().setCardAdded(false);
            this.organizationModel = null;
            UserSession.getInstance().setCardsFirstSeen(true);
            UserSession.getInstance().setCardListSeen(true);
            UserSession.getInstance().setIntroShown(true);
            if (ActivityUtils.getTopActivityName(this.activityContext).equalsIgnoreCase("com.dorbedex.dorbedex.WelcomeAddIdCard")) {
                AppUtils.startActivityAndFinish(requireActivity(), DashboardNativeActivity.class, null, true);
            } else {
                popBackStack();
            }
        }
    }

    @Subscribe
    public void onServerEvent(CheckSuccessEvent checkSuccessEvent) {
        // Ignored during a delete. Stores the auth token, marks the session logged in, and stores
        // the profile photo, or removes it when the photo is null, empty or the text null.
        if (!this.isDeleting) {
            this.preferenceStore.putString(requireActivity(), "AUTH_TOKEN", checkSuccessEvent.getResult().getData().getAuthToken());
            UserSession.getInstance().setLoggedIn(true);
            if (checkSuccessEvent.getResult().getData().getPhoto() == null || checkSuccessEvent.getResult().getData().getPhoto().isEmpty() || checkSuccessEvent.getResult().getData().getPhoto().equalsIgnoreCase("null")) {
                this.preferenceStore.remove(requireActivity(), "USER_PROFILE_PHOTO");
            } else {
                this.preferenceStore.putString(requireActivity(), "USER_PROFILE_PHOTO", checkSuccessEvent.getResult().getData().getPhoto());
            }
            if (checkSuccessEvent.getResult().getData().getName() != null && !checkSuccessEvent.getResult().getData().getName().isEmpty()) {
                checkSuccessEvent.getResult().getData().getName().equalsIgnoreCase("null");
            }
            // registered equal to true asks whether to continue: yes restores the account through
            // registerUser, and no relaunches WelcomeAddIdCard. false sends a card invite; any
            // other value saves the session data.
            if (checkSuccessEvent.getResult().getData().getRegistered().equalsIgnoreCase("true")) {
                new AppDialogs(requireActivity(), requireActivity().getResources().getString(R.string.login_small), !AppUtils.isEmptyOrNull(checkSuccessEvent.getResult().getMessage()) ? checkSuccessEvent.getResult().getMessage() : requireActivity().getResources().getString(R.string.this_email_already_registered), requireActivity().getResources().getString(R.string.yes_continue), requireActivity().getResources().getString(R.string.no_thanks), new DialogCallback() {
                    @Override
                    public void onTextEntered(CharSequence charSequence) {
                    }

                    @Override
                    public void onOptionSelected(int i, String str, String str2, Organization organization) {
                    }

                    @Override
                    public void onPositiveButton() {
                        CreateCardSecurityQuestionsFragment.this.registerUser(CreateCardSecurityQuestionsFragment.this.requireActivity(), "YOUR_APP_ID", AppUtils.getVersionString(CreateCardSecurityQuestionsFragment.this.requireActivity(), false), CreateCardSecurityQuestionsFragment.this.requireActivity().getResources().getString(R.string.app_type), checkSuccessEvent.getResult().getData().getAuthToken(), "restore", new DeviceIdProvider().getDeviceId(CreateCardSecurityQuestionsFragment.this.requireActivity()), AppUtils.getDeviceName());
                    }

                    @Override
                    public void onNegativeButton() {
                        AppUtils.relaunchActivity(CreateCardSecurityQuestionsFragment.this.requireActivity(), WelcomeAddIdCard.class);
                    }
                });
            } else if (checkSuccessEvent.getResult().getData().getRegistered().equalsIgnoreCase("false")) {
                this.sendCardInvite(requireActivity(), "YOUR_APP_ID", AppUtils.getVersionString(requireActivity(), false), requireActivity().getResources().getString(R.string.app_type), checkSuccessEvent.getResult().getData().getAuthToken(), AppUtils.getQueryParam(this.activityContext, "token"), new DeviceIdProvider().getDeviceId(requireActivity()), AppUtils.getDeviceName());
            } else {
                saveUserSession(checkSuccessEvent, this.preferenceStore);
            }
        }
    }

    @Override
    public void onCardError(Card carModel) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The next menu item submits the same way as the next button, under the same isProcessing
        // guard, and the call still goes on to the superclass.
        if (menuItem.getItemId() == R.id.next_menu_item && !this.isProcessing) {
            setupListeners();
        }
        return super.onOptionsItemSelected(menuItem);
    }


    @Override
    public void onCardClosed(Card carModel) {
    }

    @Override
    public void onSecondaryChanged(boolean z) {
        // Records the secondary loading state; nothing else in this class reads it.
        this.isLoading = z;
    }

    @Override
    public void bindViews(View view) {
        super.bindViews(view);
        // The toolbar is looked up in the activity, not in this view. helpText is bound last, so
        // updateHelpVisibility can only work after bindViews has run.
        this.toolbar = (Toolbar) requireActivity().findViewById(R.id.toolbar);
        this.scrollView = (NestedScrollView) view.findViewById(R.id.nested_scrollview);
        this.profileImage = (ImageView) view.findViewById(R.id.iv_profile_image);
        this.recyclerView = (RecyclerView) view.findViewById(R.id.rv_authentication_fields);
        this.confirmImageLayout = (RelativeLayout) view.findViewById(R.id.layout_confirm_page_card_image);
        this.cardDetailLayout = (RelativeLayout) view.findViewById(R.id.relative_parent_card_detail);
        this.termsUseText = (TextView) view.findViewById(R.id.text_terms_use);
        this.privacyLink = (TextView) view.findViewById(R.id.tv_privacy_click_here);
        this.dataPrivacyLayout = (LinearLayout) view.findViewById(R.id.linear_data_privacy_commitment);
        this.issuedTypeLayout = (LinearLayout) view.findViewById(R.id.linear_issued_type);
        this.nextButton = (TextView) view.findViewById(R.id.next_button);
        AppUtils.setAccessibilityDescription(this.nextButton, getString(R.string.next)+" Button");
        this.requiredLayout = (LinearLayout) view.findViewById(R.id.lnrRequired);
        // Underlines the privacy link through its paint flags and gives it a spoken description
        // built from three strings.
        this.privacyLink.setPaintFlags(this.privacyLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        AppUtils.setAccessibilityDescription(this.privacyLink, getString(R.string.data_privacy_commitment) + getString(R.string.learn_more) + getString(R.string.link));
        this.helpIcon.setVisibility(View.GONE);
        this.helpText = (TextView) view.findViewById(R.id.tv_help);
    }

    @Override
    public View inflateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // Views are bound and the helpers created before any branch that calls setupFields, which
        // needs both.
        View inflate = layoutInflater.inflate(R.layout.fragment_create_card_security_questions, viewGroup, false);
        bindViews(inflate);
        setPresenter(new EventBusMarker());
        this.cardApiClient = new CardDetailInteractor();
        this.deviceInfoProvider = new AuthPresenter();
        this.cardPresenter = new CardDashboard();
        this.cardRequestHandler = new AddCredentialApi();
        this.preferenceStore = new SharedPreferenceData();
        // With saved state or isRestored, the form is rebuilt only when isRefreshPending marks a
        // return from a screen this fragment opened. Otherwise the user goes to the dashboard when
        // WelcomeAddIdCard is on top, or each back stack entry is popped. On those paths
        // setupFields does not run, and questionAdapter stays unset.
        if (bundle != null || this.isRestored) {
            if (this.isRefreshPending) {
                this.isRefreshPending = false;
                setupFields();
            } else if (ActivityUtils.getTopActivityName(this.activityContext).equalsIgnoreCase("com.dorbedex.dorbedex.WelcomeAddIdCard")) {
                AppUtils.startActivityAndFinish(requireActivity(), DashboardNativeActivity.class, null, true);
            } else {
                FragmentManager fragmentManager = requireActivity().getSupportFragmentManager();
                for (int i = 0; i < fragmentManager.getBackStackEntryCount(); i++) {
                    fragmentManager.popBackStack();
                }
            }
        } else if (this.isRefreshPending) {
            this.isRefreshPending = false;
            setupFields();
        } else {
            setupFields();
        }
        enableScrolling();
        setupClickListeners();
        setupCardHeader(this.activityContext, true);
        Card card = this.cardModel;
        if (card != null) {
            super.updateIssuedTypeView(card.getIssuanceType(),true);
        } else if (this.organizationModel != null) {
            super.updateIssuedTypeView(this.organizationModel.getCards().get(Integer.parseInt(this.selectPosition)).getIssuanceType(),true);
        }
        // On Chromebook devices no keyboard listener is added, and a fixed 50 dp bottom margin is
        // set once instead. The -1 and -2 passed to LayoutParams are MATCH_PARENT and
        // WRAP_CONTENT.
        if (!AppUtils.getDeviceName().contains("Chromebook")) {
            this.addLayoutListener();
        }
        if (AppUtils.getDeviceName().contains("Chromebook")) {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
            layoutParams.setMargins(0, 0, 0, Math.round(AppUtils.dpToPx(this.activityContext, 50)));
            this.scrollView.setLayoutParams(layoutParams);
        }
        // A card without a terms URL hides the terms text but keeps its space, since an INVISIBLE
        // view still takes part in layout.
        if (this.cardModel != null && AppUtils.isEmptyOrNull(this.cardModel.getTermsUrl())) {
            termsUseText.setVisibility(View.INVISIBLE);
        }
        boolean isFirstStep = isFirstStepFromBundle;

        // The issued type and privacy sections are always hidden on this screen, and the
        // required-field legend is always shown.
        issuedTypeLayout.setVisibility(View.GONE);
        dataPrivacyLayout.setVisibility(View.GONE);
        boolean isRequired = hasRequiredField();
        this.requiredLayout.setVisibility(View.VISIBLE);
        return inflate;
    }

    @Override
    public void setProgressVisible(boolean z) {
    }

}
