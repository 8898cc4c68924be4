/*
 * Shows the input form for one card, checks the values the user typed when Next is pressed, and
 * sends them as a create or update request. The card comes from the arguments, either as an
 * existing Card or as an Organization plus a string position into its card list. inflateView binds
 * the views and calls populateCardDetails, which builds a FormFieldAdapter over cardFields.
 * onNextClicked runs validateFields, which fills fieldEntries and sets error flags, then
 * prepareFieldValues and submitCard, which sends the list through sendCardRequest. Server results
 * arrive at the @Subscribe methods, and onIssueCardServerEvent chooses the next screen. Typed text
 * is kept in fieldValues by input index whenever the user leaves for help, terms or issuance
 * pages, and needsRefresh makes the rebuilt view refill from it.
 */
package app.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorbedex.dorbedex.DashboardNativeActivity;
import com.dorbedex.dorbedex.DataPrivacyActivity;

import adapters.FormFieldAdapter;

import analytics.Analytics;


import app.auth.AuthPresenter;
import app.auth.CheckSuccessEvent;
import app.auth.CheckUserErrorEvent;

import app.nav.CardDetailErrorEvent;
import app.nav.CardDetailInteractor;
import app.nav.CardIssueError;
import app.nav.CardListener;
import app.nav.CardResult;


import app.common.ActivityUtils;
import app.common.AppDialogs;
import app.common.AppUtils;
import app.common.CardFormCallback;
import app.common.DateFormatter;
import app.common.DeviceIdProvider;
import app.common.DialogCallback;
import app.common.ErrorMessages;
import app.common.FieldValueResolver;
import app.common.PermissionRequester;

import app.auth2.CardDashboard;

import app.db.DashboardDatabase;

import app.card.model.FormField;

import images.ImageLoader;

import io.id123.responderid.R;

import organizations.Organization;

import prefs.SharedPreferenceData;

import session.UserSession;


import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import app.credential.AddCredentialApi;
import app.credential.UnlinkErrorEvent;
import app.credential.UnlinkResponseEvent;
import app.token.EventBusMarker;
import app.token.GetTokenErrorEvent;
import app.token.GetTokenResponseEvent;
import fragments.PhotoUploadFragment;
import model.Card;
import model.CardField;
import com.squareup.otto.Subscribe;

/**
 * Serves as the click listener for the Next button, the base class's icons and the terms and
 * issued-type views, and as the form and card callback passed to the presenters. The error flags
 * are written by validateFields and read by onNextClicked. fieldEntries holds the values to send
 * and fieldValues holds typed text across navigation. Nearly every method reads context, so calls
 * are only valid between onAttach and onDetach.
 */
public final class CardCreateFragment extends AbstractCardFragment implements CardFormCallback, CardListener, View.OnClickListener {

    /**
     * Static instance of the nested Companion class, which has no members besides its private
     * constructor.
     */
    public static final Companion companion = new Companion();
    /**
     * Passed as the screen name to cardPresenter.unlinkCard in onMessage; being static and public,
     * it is shared by every instance.
     */
    public static String screenName = "CreateCardConfirmInformation";
    private TextView tvInstituteName;
    private TextView tvOrganisationType;
    private TextView tvTemplateName;
    private TextView tvNextButton;
    private NestedScrollView nestedScrollView;
    private LinearLayout lnrRequired;
    private TextView labelInstitute;
    private TextView txtPrivacy;
    private ImageView ivProfileImage;
    private Menu optionsMenu;
    /**
     * Set in onAttach and cleared to null in onDetach; almost every method reads it without a null
     * check, so they rely on the fragment being attached.
     */
    private Context context;
    private RecyclerView rvConfirmationFields;
    /**
     * Read from the ORGANIZATION_MODEL argument; when card is null it is combined with
     * cardPosition to pick the card template. onIssueCardServerEvent sets it to null after a
     * successful result.
     */
    private Organization organization;
    private LinearLayout dataPrivacyLayout;
    private LinearLayout selfIssuedLayout;
    /**
     * Read from IS_FIRST_STEP only when that key is present; inflateView uses it to show or hide
     * the data privacy and issued-type layouts.
     */
    private boolean isFirstStep;
    private Toolbar toolbar;
    /**
     * URL taken from a field of type picture named thumb; an empty or null value makes
     * loadProfileImage hide the image container.
     */
    private String profileImageUrl;
    /**
     * Read only in inflateView: while false and no saved-state bundle is passed, the form is
     * populated from the arguments.
     */
    private boolean reopened;
    private Card card;
    private String cardNameUpper;
    private String organisationType;
    private String instituteName;
    private String cardId;
    /**
     * From the ADD_CARD argument. When false, readArguments stores the card id in preferences and
     * needs card to be non-null, and showUnderReviewDialog may run; the value is also forwarded to
     * the next screens.
     */
    private boolean isAddCard;
    /**
     * Set before leaving for another screen and cleared by inflateView, which then rebuilds the
     * form and restores fieldValues even if a saved-state bundle exists.
     */
    private boolean needsRefresh;
    /**
     * Only ever set to true here; once set, submitCard and issueCardWithToken choose update-card
     * whatever the action bar title is.
     */
    private boolean isInstitutionIssued;
    /**
     * populateCardDetails resets it to false; sendCardRequest calls createCard while it is false
     * and updateCard otherwise.
     */
    private boolean isEditMode;
    /**
     * Guards onNextClicked against repeated presses: it stays true for one second after a press,
     * whatever the outcome of that press.
     */
    private boolean isSubmitting;
    /**
     * Error flags from here down to hasNonNumericError are set by validateFields and checked
     * together in onNextClicked. Only the error dialog's onNegativeButton clears them, so a flag
     * set by one validation still blocks later presses until that callback runs.
     */
    private boolean hasNumericError;
    private boolean hasLengthError;
    private boolean hasEmptyError;
    private boolean hasTooShortError;
    private boolean hasFormatError;
    private boolean hasHiddenLengthError;
    private boolean hasInvalidDateError;
    /**
     * Set by prepareFieldValues when a date value does not match its field's date format;
     * onNextClicked then shows a dialog instead of submitting.
     */
    private boolean showMinLengthError;
    private boolean hasOptionalDateError;
    private boolean hasNonNumericError;
    /**
     * Makes the under-review dialog appear at most once per fragment instance.
     */
    private boolean moderationDialogShown;
    /**
     * Once true it stays true, so checkCardEditable shows the not-editable dialog each time
     * populateCardDetails runs again.
     */
    private boolean showNotEditable;
    private TextView tvPrivacyClickHere;
    private RelativeLayout layoutProfileParent;
    private RelativeLayout relativeParentCardDetail;
    private TextView tvTermsOfUse2;
    /**
     * Created in populateCardDetails only when cardFields is non-null; the click handlers,
     * validation and server-event handlers all dereference it.
     */
    private FormFieldAdapter cardCreateFieldAdapter;
    /**
     * Output list of validateFields and input of submitCard; sendCardRequest modifies this same
     * list in place through prepareFieldValues and removeImageFields.
     */
    private final ArrayList<FormField> fieldEntries = new ArrayList<>();
    /**
     * Copy of cardFields in the same order; prepareFieldValues reads the entry at the same index
     * as each value in the list it is given.
     */
    private final ArrayList<CardField> comparedFields = new ArrayList<>();
    private AddCredentialApi cardRequest = new AddCredentialApi();
    private SharedPreferenceData sharedPreferences = new SharedPreferenceData();
    private String cardName = "";
    /**
     * Position of the chosen card inside organization's card list, held as a string and parsed on
     * each use; a null or non-numeric value throws NumberFormatException on the organization path.
     */
    private String cardPosition = "";
    /**
     * Filled from the API_TOKEN argument only while empty, and replaced by the token from a
     * successful GetTokenResponseEvent; an empty token makes submitCard take the submitCardData
     * path.
     */
    private String apiToken = "";
    private String cardTemplateId = "";
    private CardDashboard cardPresenter = new CardDashboard();
    /**
     * Replaced in populateCardDetails by the card's or the organization card's field list; its
     * order defines the index that validateFields uses for inputs, header views, error views and
     * date groups.
     */
    private ArrayList<CardField> cardFields = new ArrayList<>();
    private CardDetailInteractor cardCreator = new CardDetailInteractor();
    private AuthPresenter issuer = new AuthPresenter();
    /**
     * Passed to FormFieldAdapter; taken from the card when one is given and left true on the
     * organization path.
     */
    private boolean isCardEditable = true;
    /**
     * Refreshed from the adapter's inputs in prepareFieldValues so that index i refers to the same
     * input as field i.
     */
    private final ArrayList<EditText> editTextList = new ArrayList<>();
    /**
     * Typed text keyed by input index. SparseArray.append replaces the value when the key already
     * exists, so each save overwrites the earlier text for that index.
     */
    private final SparseArray<String> fieldValues = new SparseArray<>();

    /**
     * Asks for confirmation before deleting; only the positive button does anything, and the
     * negative and other callbacks are left empty.
     */
    private void showDeleteCardDialog() {
        new AppDialogs(getActivity(), getResources().getString(R.string.delete_card),
                getResources().getString(R.string.are_you_sure_you_want_to_delete_),
                getResources().getString(R.string.yes_continue),
                getResources().getString(R.string.no_thanks), new DialogCallback() {
            @Override
            public void onTextEntered(CharSequence input) {
            }

            @Override
            public void onOptionSelected(int position, String selectData, String selectDataUrl, Organization organization) {
            }

            @Override
            public void onPositiveButton() {
                // Starts the delete flow with the current card's id, so card must be non-null when
                // this dialog is shown. The fragment is passed as both of the trailing listener
                // arguments.
                cardPresenter.startEmailVerification(getActivity(), sharedPreferences, issuer, "responderid123",
                        AppUtils.getVersionString(getActivity(), false),
                        getResources().getString(R.string.app_type),
                        sharedPreferences.getString(getActivity(), "EMAIL_ID"),
                        new DeviceIdProvider().getDeviceId(requireActivity()), card.getCardId(),
                        getCoordinatorLayout(), CardCreateFragment.this, CardCreateFragment.this);
            }

            @Override
            public void onNegativeButton() {
            }
        });
    }

    /**
     * Normalises date and date-and-time values in place before sending and returns the same list.
     * It stops at the first value that fails its field's date format and sets showMinLengthError,
     * leaving later entries as they were. Example: with entries [name, birth date "13/45/2000"],
     * the name is skipped as not a date, the date fails isValidDate, the flag becomes true and the
     * list returns unchanged.
     */
    private ArrayList<FormField> prepareFieldValues(ArrayList<FormField> fieldsList) {
        this.editTextList.clear();
        // The adapter's inputs are re-read each time so editTextList.get(i) matches the current
        // views.
        this.editTextList.addAll(cardCreateFieldAdapter.getInputViewList());
        int size = fieldsList.size();
        for (int i = 0; i < size; i++) {
            // Only fields whose type is date or date and time, in any letter case, are examined;
            // other entries pass through untouched.
            if (!AppUtils.isEmptyOrNull(fieldsList.get(i).getType())
                    && ("date and time".equalsIgnoreCase(fieldsList.get(i).getType())
                    || "date".equalsIgnoreCase(fieldsList.get(i).getType()))) {
                if (fieldsList.get(i).getValue() != null) {
                    String value = fieldsList.get(i).getValue();
                    // The literal text "null" is handled like an empty value, so such an entry
                    // skips parsing.
                    if (value.length() > 0 && !"null".equals(fieldsList.get(i).getValue())) {
                        // A hidden field whose input is blank is skipped without validation and
                        // clears the min-length flag.
                        if (!comparedFields.get(i).getFieldVisible()) {
                            if ("".equalsIgnoreCase(this.editTextList.get(i).getText().toString().trim())) {
                                this.showMinLengthError = false;
                                continue;
                            }
                        }
                        DateFormatter dateFormatter = new DateFormatter();
                        // One invalid date ends the loop at once, so showMinLengthError reflects
                        // the first failure only.
                        if (!dateFormatter.isValidDate(value.trim(), comparedFields.get(i).getDateFormat())) {
                            this.showMinLengthError = true;
                            return fieldsList;
                        }
                        this.showMinLengthError = false;
                        FormField field;
                        DateFormatter formatter;
                        DateFormatter parser;
                        if (comparedFields.get(i).getFieldSourceKey() != null
                                && "dob".equalsIgnoreCase(comparedFields.get(i).getFieldSourceKey())) {
                            field = fieldsList.get(i);
                            formatter = new DateFormatter();
                            parser = new DateFormatter();
                        } else {
                            field = fieldsList.get(i);
                            formatter = new DateFormatter();
                            parser = new DateFormatter();
                        }
                        // The value is parsed and written back with the field's own date format,
                        // so the text sent follows that format's pattern.
                        field.setValue(formatter.formatDate(parser.parseDate(fieldsList.get(i).getValue(),
                                comparedFields.get(i).getDateFormat()), comparedFields.get(i).getDateFormat()));
                        continue;
                    }
                }
                // A null date value becomes an empty string so later steps never see null for it;
                // a non-null empty value is left as it is.
                if (fieldsList.get(i).getValue() == null) {
                    this.showMinLengthError = false;
                    fieldsList.get(i).setValue("");
                }
            }
        }
        return fieldsList;
    }

    /**
     * Removes image entries before sending. Every entry keyed logo is removed, and i and size step
     * back so the element that slides into its place is still checked. The first thumb entry is
     * removed and ends the scan. Example: [logo, name, thumb, logo] becomes [name, logo], because
     * the loop stops at thumb before reaching the last entry.
     */
    private ArrayList<FormField> removeImageFields(ArrayList<FormField> fieldsList) {
        int size = fieldsList.size();
        for (int i = 0; i < size; i++) {
            if ("logo".equalsIgnoreCase(fieldsList.get(i).getKey())) {
                fieldsList.remove(i);
                i--;
                size--;
                continue;
            }
            if ("thumb".equalsIgnoreCase(fieldsList.get(i).getKey())) {
                fieldsList.remove(i);
                break;
            }
        }
        return fieldsList;
    }

    /**
     * Saves the typed text, then opens the assistance contacts page. The contacts, type and logo
     * come from the card; on the organization path they come from the selected organization card,
     * with an empty logo. With neither present, only the text is saved.
     */
    private void openHelpPage() {
        AppUtils.hideKeyboardFromActivity(this.context);
        // Each input's text is stored by index so that a rebuilt form can restore it through
        // setSavedValues.
        if (cardCreateFieldAdapter.getInputViewList() != null) {
            ArrayList<EditText> eArrayList = cardCreateFieldAdapter.getInputViewList();
            int size = eArrayList.size();
            for (int i = 0; i < size; i++) {
                this.fieldValues.append(i, eArrayList.get(i).getText().toString());
            }
        }
        // Makes inflateView fill the form again, from the saved values, when this fragment's view
        // is recreated on return.
        this.needsRefresh = true;
        if (this.card != null) {
            AppUtils.replaceFragmentWithSupport(new ContactInfoFragment(), requireActivity(), new Bundle(),
                    card.getAssistanceContacts(), card.getOrganisationType(), card.getOrganizationLogo(),
                    ContactInfoFragment.helpHeadingTitle);
        } else if (this.organization != null) {
            AppUtils.replaceFragmentWithSupport(new ContactInfoFragment(), requireActivity(), new Bundle(),
                    organization.getCards().get(Integer.valueOf(cardPosition).intValue()).getAssistanceContacts(),
                    organization.getOrganisationType(), "", ContactInfoFragment.helpHeadingTitle);
        }
    }

    // One per screen, used by the layout listener of the current view.
    LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(-1, -2);
    /**
     * Kept so onDestroyView can remove the same instance; null when it was never registered or has
     * already been removed.
     */
    private ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener;

    /**
     * Registers the listener that moves the scroll view's bottom margin and shows or hides the
     * bottom bar.
     */
    private void setupKeyboardListener() {
        // One params object is shared by every layout callback. Each callback overwrites its
        // margins before applying it.
        // The listener runs on every global layout pass, so the bar's state follows the keyboard
        // as it opens and closes.
        keyboardLayoutListener = () -> adjustButtonLayout(this, buttonLayoutParams);
        relativeParentCardDetail.getViewTreeObserver()
                .addOnGlobalLayoutListener(keyboardLayoutListener);
    }

    /**
     * Saves typed text like openHelpPage, then opens LearnMoreFragment with the issuance type
     * under CARD_ISSUANCE_TYPE, taken from the card or from the selected organization card.
     */
    private void openIssuedTypePage() {
        AppUtils.hideKeyboardFromActivity(this.context);
        if (cardCreateFieldAdapter.getInputViewList() != null) {
            ArrayList<EditText> eArrayList = cardCreateFieldAdapter.getInputViewList();
            int size = eArrayList.size();
            for (int i = 0; i < size; i++) {
                this.fieldValues.append(i, eArrayList.get(i).getText().toString());
            }
        }
        this.needsRefresh = true;
        if (this.card != null) {
            AppUtils.replaceFragmentWithExtra(new LearnMoreFragment(), requireActivity(), LearnMoreFragment.tag,
                    new Bundle(), "CARD_ISSUANCE_TYPE", card.getIssuanceType());
        } else if (this.organization != null) {
            AppUtils.replaceFragmentWithExtra(new LearnMoreFragment(), requireActivity(), LearnMoreFragment.tag,
                    new Bundle(), "CARD_ISSUANCE_TYPE",
                    organization.getCards().get(Integer.valueOf(cardPosition).intValue()).getIssuanceType());
        }
    }

    /**
     * Returns true on the first required field whose name is not exactly thumb, the comparison
     * being case-sensitive. An empty list gives false, so the required-fields hint is hidden.
     * Every field name must be non-null, since equals is called on it.
     */
    private boolean hasRequiredFields() {
        for (CardField field : this.cardFields) {
            if (!field.getFieldName().equals("thumb")) {
                Boolean required = field.getFieldRequired();
                if (required) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Sends the validated fieldEntries. With a non-empty token it builds the mode, tokens and
     * action and calls sendCardRequest. Without one it calls submitCardData with the values found
     * for cardName in the organization and the DEFAULT_REGION preference.
     */
    private void submitCard() {
        if (this.apiToken != null && !"".equalsIgnoreCase(this.apiToken)) {
            // The context is cast to AppCompatActivity, so the host must be one, and it must have
            // a support action bar because getTitle is called on it.
            AppCompatActivity activity = (AppCompatActivity) this.context;
            ActionBar supportActionBar = activity.getSupportActionBar();
            // create-card is used only when supportActionBar.getTitle() equals the add_card_header string
            // and the card is not institution-issued. Every other case sends update-card.
            String action = Objects.equals(supportActionBar.getTitle(),
                    this.context.getResources().getString(R.string.add_card_header)) && !this.isInstitutionIssued
                    ? "create-card" : "update-card";
            String versionCode = AppUtils.getVersionString(this.context, false);
            String appType = this.context.getResources().getString(R.string.app_type);
            String modeName = getModeName();
            String userToken = this.sharedPreferences.getString(this.context, "USER_TOKEN");
            String deviceToken = this.sharedPreferences.getString(this.context, "DEVICE_TOKEN");
            sendCardRequest(this.context, "responderid123", versionCode, appType, modeName, this.apiToken,
                    this.cardTemplateId, userToken, deviceToken, this.fieldEntries, null, action);
        } else {
            if (this.apiToken != null && !"".equalsIgnoreCase(this.apiToken)) {
                issueCardWithToken(this.apiToken);
            } else {
                // findOrganizationInfo is called twice for the same organization and card name,
                // and supplies its first and second entries as the step name and the following
                // argument.
                Context context2 = this.context;
                String versionCode = AppUtils.getVersionString(context2, false);
                String appType = this.context.getResources().getString(R.string.app_type);
                String userToken = this.sharedPreferences.getString(this.context, "USER_TOKEN");
                String deviceToken = this.sharedPreferences.getString(this.context, "DEVICE_TOKEN");
                String stepName = findOrganizationInfo(this.organization, this.cardName)[0];
                submitCardData(context2, "responderid123", versionCode, appType, userToken, deviceToken, stepName,
                        findOrganizationInfo(this.organization, this.cardName)[1],
                        this.sharedPreferences.getString(getContext(), "DEFAULT_REGION"));
            }
        }
    }

    // Checks every input against its field settings, marks wrong ones and collects the values to send.
    @SuppressLint("UseCompatLoadingForDrawables")
    private void validateFields(ArrayList<FormField> fieldList, ArrayList<EditText> textFieldArray,
            ArrayList<CardField> fieldParams, FormFieldAdapter fieldAdapter) {
        // Both output lists are emptied first, so fieldList ends up holding only the entries
        // accepted in this pass.
        fieldList.clear();
        textFieldArray.clear();
        ArrayList<EditText> eArrayList = fieldAdapter.getInputViewList();
        ArrayList<TextView> mErrorFieldArrayList = fieldAdapter.getHeaderViews();
        // With no inputs, nothing is checked and fieldList stays empty, so onNextClicked proceeds
        // with no values when no flag is already set.
        if (eArrayList.size() > 0) {
            int size = eArrayList.size();
            // Inputs, header views, error views, date groups and fieldParams are all read at index
            // i, so the adapter must create exactly one input per field in cardFields order.
            for (int i = 0; i < size; i++) {
                // Clears any date message shown by the previous validation before this input is
                // checked again.
                fieldAdapter.getErrorViews()[i].setText("");
                fieldAdapter.getErrorViews()[i].setVisibility(View.GONE);
                FormField baseField = new FormField();
                if (fieldParams.get(i).getFieldName() != null) {
                    // Image fields are not read from the inputs: they get a fixed placeholder
                    // value, and sendCardRequest later removes them through removeImageFields.
                    if ("thumb".equalsIgnoreCase(fieldParams.get(i).getFieldName())
                            || "logo".equalsIgnoreCase(fieldParams.get(i).getFieldName())) {
                        baseField.setKey(fieldParams.get(i).getFieldName());
                        baseField.setValue("Image.jpg");
                        baseField.setType(fieldParams.get(i).getFieldType());
                        fieldList.add(baseField);
                    } else {
                        // The required flag splits the checks: optional fields go through the
                        // labelled blocks below, and required ones through the code after the
                        // optional branch.
                        boolean required = fieldParams.get(i).getFieldRequired();
                        Integer errorPosition;
                        // Leaving this block marks the date inputs of the field at errorPosition.
                        dateError: {
                            String trimmedValue;
                            // Leaving this block stores trimmedValue as the field value.
                            addTrimmed: {
                                if (!required) {
                                    boolean editable = fieldParams.get(i).getFieldEditable();
                                    // Breaking out of errorLabel continues at the pink header
                                    // colour and then the next input, so the field is marked but
                                    // not added.
                                    errorLabel: {
                                        // Breaking out of normalLabel continues at the black
                                        // header colour and then the next input.
                                        normalLabel: {
                                            // Breaking out of normalField also resets the bottom
                                            // line to blue before the black header is set.
                                            normalField: {
                                                // This branch covers optional fields the user can
                                                // see and edit; the other combinations fall to the
                                                // read-only or hidden checks below.
                                                if (editable) {
                                                    boolean visible = fieldParams.get(i).getFieldVisible();
                                                    if (visible) {
                                                        // Only non-blank text is type-checked; blank
                                                        // optional input is accepted below as an empty
                                                        // value.
                                                        if (!"".equalsIgnoreCase(eArrayList.get(i).getText().toString().trim())) {
                                                            // Numeric and date fields take their own checks
                                                            // here; every other type falls through to the
                                                            // minimum length check.
                                                            if (!AppUtils.isEmptyOrNull(fieldParams.get(i).getFieldType())
                                                                    && "numeric".equalsIgnoreCase(fieldParams.get(i).getFieldType())
                                                                    || !AppUtils.isEmptyOrNull(fieldParams.get(i).getFieldType())
                                                                    && "date".equalsIgnoreCase(fieldParams.get(i).getFieldType())) {
                                                                if ("numeric".equalsIgnoreCase(fieldParams.get(i).getFieldType())) {
                                                                    numericCheck: {
                                                                        // A numeric value must be all digits and at least
                                                                        // minLength long. Example: with minLength 4, "1234"
                                                                        // is accepted and "123" is flagged.
                                                                        if (TextUtils.isDigitsOnly(eArrayList.get(i).getText().toString().trim())) {
                                                                            int minLength = fieldParams.get(i).getMinLength();
                                                                            if (minLength <= eArrayList.get(i).getText().toString().trim().length()) {
                                                                                eArrayList.get(i).setTextColor(this.context.getResources().getColor(R.color.non_invertible_black_color));
                                                                                eArrayList.get(i).setBackground(this.context.getResources().getDrawable(R.drawable.blue_bottom_line));
                                                                                mErrorFieldArrayList.get(i).setTextColor(this.context.getResources().getColor(R.color.black_color));
                                                                                baseField.setKey(fieldParams.get(i).getFieldName());
                                                                                baseField.setValue(eArrayList.get(i).getText().toString().trim());
                                                                                baseField.setType(fieldParams.get(i).getFieldType());
                                                                                fieldList.add(baseField);
                                                                                break numericCheck;
                                                                            }
                                                                        }
                                                                        // Reached both for non-digit text and for digits
                                                                        // that are too short, and both cases use the same
                                                                        // flag.
                                                                        this.hasNonNumericError = true;
                                                                        eArrayList.get(i).setTextColor(this.context.getResources().getColor(R.color.black_color));
                                                                        eArrayList.get(i).setBackground(this.context.getResources().getDrawable(R.drawable.red_error_bottom_line));
                                                                        mErrorFieldArrayList.get(i).setTextColor(this.context.getResources().getColor(R.color.dark_pink));
                                                                    }
                                                                }
                                                                if ("date".equalsIgnoreCase(fieldParams.get(i).getFieldType())
                                                                        && "date".equalsIgnoreCase(fieldParams.get(i).getFieldType())) {
                                                                    if (!eArrayList.get(i).getText().equals("00/00/0000")) {
                                                                        // The day, month and year inputs must all be filled
                                                                        // and form a valid date through isDateValid.
                                                                        Boolean isDateValid = isDateValid(
                                                                                (EditText) fieldAdapter.getDateFieldGroups()[i].get(0),
                                                                                (EditText) fieldAdapter.getDateFieldGroups()[i].get(1),
                                                                                (EditText) fieldAdapter.getDateFieldGroups()[i].get(2));
                                                                        if (isDateValid) {
                                                                            DateFormatter dateFormat = new DateFormatter();
                                                                            // The whole text must also match the field's date
                                                                            // format. Failure clears the three parts without
                                                                            // showing the date message and moves to the next
                                                                            // input.
                                                                            if (!dateFormat.isValidDate(eArrayList.get(i).getText().toString().trim(),
                                                                                    fieldParams.get(i).getDateFormat())) {
                                                                                this.hasOptionalDateError = true;
                                                                                eArrayList.get(i).setTextColor(this.context.getResources().getColor(R.color.black_color));
                                                                                eArrayList.get(i).setBackground(this.context.getResources().getDrawable(R.drawable.red_error_bottom_line));
                                                                                mErrorFieldArrayList.get(i).setTextColor(this.context.getResources().getColor(R.color.dark_pink));
                                                                                showDateFieldError(fieldAdapter, Integer.valueOf(i), false);
                                                                                continue;
                                                                            }
                                                                            eArrayList.get(i).setTextColor(this.context.getResources().getColor(R.color.non_invertible_black_color));
                                                                            eArrayList.get(i).setBackground(this.context.getResources().getDrawable(R.drawable.blue_bottom_line));
                                                                            mErrorFieldArrayList.get(i).setTextColor(this.context.getResources().getColor(R.color.black_color));
                                                                            baseField.setKey(fieldParams.get(i).getFieldName());
                                                                            trimmedValue = eArrayList.get(i).getText().toString().trim();
                                                                            break addTrimmed;
                                                                        }
                                                                    }
                                                                    // Reached when the day, month or year parts are
                                                                    // missing or invalid; leaving through dateError
                                                                    // clears those parts and shows the date message.
                                                                    this.hasOptionalDateError = true;
                                                                    eArrayList.get(i).setTextColor(this.context.getResources().getColor(R.color.black_color));
                                                                    eArrayList.get(i).setBackground(this.context.getResources().getDrawable(R.drawable.red_error_bottom_line));
                                                                    mErrorFieldArrayList.get(i).setTextColor(this.context.getResources().getColor(R.color.dark_pink));
                                                                    errorPosition = Integer.valueOf(i);
                                                                    break dateError;
                                                                }
                                                                // Numeric fields were already added or marked above,
                                                                // so the label tails are skipped.
                                                                continue;
                                                            }
                                                            // Text fields are only checked for length. Example:
                                                            // with minLength 3, "ab" sets hasTooShortError and
                                                            // "abc" is added.
                                                            int minLength = fieldParams.get(i).getMinLength();
                                                            if (minLength > eArrayList.get(i).getText().toString().trim().length()) {
                                                                this.hasTooShortError = true;
                                                                eArrayList.get(i).setBackground(this.context.getResources().getDrawable(R.drawable.red_error_bottom_line));
                                                                eArrayList.get(i).setTextColor(this.context.getResources().getColor(R.color.black_color));
                                                                break errorLabel;
                                                            }
                                                            baseField.setKey(fieldParams.get(i).getFieldName());
                                                            baseField.setValue(eArrayList.get(i).getText().toString().trim());
                                                            baseField.setType(fieldParams.get(i).getFieldType());
                                                            eArrayList.get(i).setTextColor(this.context.getResources().getColor(R.color.non_invertible_black_color));
                                                            fieldList.add(baseField);
                                                            break normalField;
                                                        }
                                                        // A blank optional field is still sent, with an
                                                        // empty value, so the server receives every visible
                                                        // optional key.
                                                        baseField.setKey(fieldParams.get(i).getFieldName());
                                                        baseField.setValue("");
                                                        baseField.setType(fieldParams.get(i).getFieldType());
                                                        fieldList.add(baseField);
                                                        eArrayList.get(i).setBackground(this.context.getResources().getDrawable(R.drawable.blue_bottom_line));
                                                        eArrayList.get(i).setTextColor(this.context.getResources().getColor(R.color.non_invertible_black_color));
                                                        break normalLabel;
                                                    }
                                                }
                                                // Reached for optional fields that are read-only or
                                                // hidden; hiddenCheck collects the cases that fail
                                                // the length check.
                                                boolean editable2 = fieldParams.get(i).getFieldEditable();
                                                hiddenCheck: {
                                                    // Given how this branch was reached, the condition
                                                    // holds only for read-only fields; editable hidden
                                                    // ones go to the source lookup after hiddenCheck.
                                                    if (!editable2 || fieldParams.get(i).getFieldVisible()) {
                                                        if (!fieldParams.get(i).getFieldEditable() && !fieldParams.get(i).getFieldRequired()) {
                                                            Boolean fieldVisible = fieldParams.get(i).getFieldVisible();
                                                            if (fieldVisible) {
                                                                // A visible read-only field that is neither numeric
                                                                // nor date sends its trimmed text.
                                                                if ((AppUtils.isEmptyOrNull(fieldParams.get(i).getFieldType())
                                                                        || !"numeric".equalsIgnoreCase(fieldParams.get(i).getFieldType()))
                                                                        && (AppUtils.isEmptyOrNull(fieldParams.get(i).getFieldType())
                                                                        || !"date".equalsIgnoreCase(fieldParams.get(i).getFieldType()))) {
                                                                    baseField.setValue(eArrayList.get(i).getText().toString().trim());
                                                                    eArrayList.get(i).setBackground(this.context.getResources().getDrawable(R.drawable.blue_bottom_line));
                                                                    mErrorFieldArrayList.get(i).setTextColor(this.context.getResources().getColor(R.color.black_color));
                                                                    eArrayList.get(i).setTextColor(this.context.getResources().getColor(R.color.non_invertible_black_color));
                                                                } else {
                                                                    // A read-only numeric field sends its text only when
                                                                    // it is all digits; otherwise the value sent is
                                                                    // null.
                                                                    if ("numeric".equalsIgnoreCase(fieldParams.get(i).getFieldType())) {
                                                                        String value;
                                                                        if (TextUtils.isDigitsOnly(eArrayList.get(i).getText().toString().trim())) {
                                                                            value = eArrayList.get(i).getText().toString().trim();
                                                                        } else {
                                                                            value = null;
                                                                        }
                                                                        baseField.setValue(value);
                                                                        eArrayList.get(i).setTextColor(this.context.getResources().getColor(R.color.non_invertible_black_color));
                                                                        eArrayList.get(i).setBackground(this.context.getResources().getDrawable(R.drawable.blue_bottom_line));
                                                                        mErrorFieldArrayList.get(i).setTextColor(this.context.getResources().getColor(R.color.black_color));
                                                                        baseField.setKey(fieldParams.get(i).getFieldName());
                                                                        baseField.setType(fieldParams.get(i).getFieldType());
                                                                        fieldList.add(baseField);
                                                                    }
                                                                    // From here only date fields continue; other numeric
                                                                    // or date-typed values were handled above.
                                                                    if (!"date".equalsIgnoreCase(fieldParams.get(i).getFieldType())
                                                                            || !"date".equalsIgnoreCase(fieldParams.get(i).getFieldType())) {
                                                                        continue;
                                                                    }
                                                                    // A read-only date sends its text when the three
                                                                    // parts and the date format both check out; if the
                                                                    // parts pass but the format does not, the value is
                                                                    // null.
                                                                    dateCheck: {
                                                                        if (!eArrayList.get(i).getText().equals("00/00/0000")) {
                                                                            Boolean isDateValid2 = isDateValid(
                                                                                    (EditText) fieldAdapter.getDateFieldGroups()[i].get(0),
                                                                                    (EditText) fieldAdapter.getDateFieldGroups()[i].get(1),
                                                                                    (EditText) fieldAdapter.getDateFieldGroups()[i].get(2));
                                                                            if (isDateValid2) {
                                                                                DateFormatter dateFormat2 = new DateFormatter();
                                                                                String value;
                                                                                if (dateFormat2.isValidDate(eArrayList.get(i).getText().toString().trim(),
                                                                                        fieldParams.get(i).getDateFormat())) {
                                                                                    value = eArrayList.get(i).getText().toString().trim();
                                                                                } else {
                                                                                    value = null;
                                                                                }
                                                                                baseField.setValue(value);
                                                                                break dateCheck;
                                                                            }
                                                                        }
                                                                        // Parts that are missing or invalid set
                                                                        // hasInvalidDateError and show the date message.
                                                                        this.hasInvalidDateError = true;
                                                                        eArrayList.get(i).setTextColor(this.context.getResources().getColor(R.color.black_color));
                                                                        eArrayList.get(i).setBackground(this.context.getResources().getDrawable(R.drawable.red_error_bottom_line));
                                                                        mErrorFieldArrayList.get(i).setTextColor(this.context.getResources().getColor(R.color.dark_pink));
                                                                        showDateFieldError(fieldAdapter, Integer.valueOf(i), true);
                                                                    }
                                                                    eArrayList.get(i).setTextColor(this.context.getResources().getColor(R.color.non_invertible_black_color));
                                                                    eArrayList.get(i).setBackground(this.context.getResources().getDrawable(R.drawable.blue_bottom_line));
                                                                    mErrorFieldArrayList.get(i).setTextColor(this.context.getResources().getColor(R.color.black_color));
                                                                }
                                                                baseField.setKey(fieldParams.get(i).getFieldName());
                                                                baseField.setType(fieldParams.get(i).getFieldType());
                                                                fieldList.add(baseField);
                                                                continue;
                                                            }
                                                        }
                                                        if (!fieldParams.get(i).getFieldEditable()) {
                                                            Boolean fieldRequired = fieldParams.get(i).getFieldRequired();
                                                            if (fieldRequired) {
                                                                Boolean fieldVisible = fieldParams.get(i).getFieldVisible();
                                                                if (fieldVisible) {
                                                                    if (!AppUtils.isEmptyOrNull(fieldParams.get(i).getFieldType())
                                                                            && "numeric".equalsIgnoreCase(fieldParams.get(i).getFieldType())
                                                                            || !AppUtils.isEmptyOrNull(fieldParams.get(i).getFieldType())
                                                                            && "date".equalsIgnoreCase(fieldParams.get(i).getFieldType())) {
                                                                        if ("numeric".equalsIgnoreCase(fieldParams.get(i).getFieldType())) {
                                                                            String value;
                                                                            if (TextUtils.isDigitsOnly(eArrayList.get(i).getText().toString().trim())) {
                                                                                value = eArrayList.get(i).getText().toString().trim();
                                                                            } else {
                                                                                value = null;
                                                                            }
                                                                            baseField.setValue(value);
                                                                            eArrayList.get(i).setTextColor(this.context.getResources().getColor(R.color.non_invertible_black_color));
                                                                            eArrayList.get(i).setBackground(this.context.getResources().getDrawable(R.drawable.blue_bottom_line));
                                                                            mErrorFieldArrayList.get(i).setTextColor(this.context.getResources().getColor(R.color.black_color));
                                                                            baseField.setKey(fieldParams.get(i).getFieldName());
                                                                            baseField.setType(fieldParams.get(i).getFieldType());
                                                                            fieldList.add(baseField);
                                                                        }
                                                                        if ("date".equalsIgnoreCase(fieldParams.get(i).getFieldType())
                                                                                && "date".equalsIgnoreCase(fieldParams.get(i).getFieldType())) {
                                                                            requiredDateCheck: {
                                                                                if (!eArrayList.get(i).getText().equals("00/00/0000")) {
                                                                                    Boolean isDateValid3 = isDateValid(
                                                                                            (EditText) fieldAdapter.getDateFieldGroups()[i].get(0),
                                                                                            (EditText) fieldAdapter.getDateFieldGroups()[i].get(1),
                                                                                            (EditText) fieldAdapter.getDateFieldGroups()[i].get(2));
                                                                                    if (isDateValid3) {
                                                                                        DateFormatter dateFormat3 = new DateFormatter();
                                                                                        String value;
                                                                                        if (dateFormat3.isValidDate(eArrayList.get(i).getText().toString().trim(),
                                                                                                fieldParams.get(i).getDateFormat())) {
                                                                                            value = eArrayList.get(i).getText().toString().trim();
                                                                                        } else {
                                                                                            value = null;
                                                                                        }
                                                                                        baseField.setValue(value);
                                                                                        break requiredDateCheck;
                                                                                    }
                                                                                }
                                                                                this.hasInvalidDateError = true;
                                                                                eArrayList.get(i).setTextColor(this.context.getResources().getColor(R.color.black_color));
                                                                                eArrayList.get(i).setBackground(this.context.getResources().getDrawable(R.drawable.red_error_bottom_line));
                                                                                mErrorFieldArrayList.get(i).setTextColor(this.context.getResources().getColor(R.color.dark_pink));
                                                                                showDateFieldError(fieldAdapter, Integer.valueOf(i), true);
                                                                            }
                                                                            eArrayList.get(i).setBackground(this.context.getResources().getDrawable(R.drawable.blue_bottom_line));
                                                                            eArrayList.get(i).setTextColor(this.context.getResources().getColor(R.color.non_invertible_black_color));
                                                                            mErrorFieldArrayList.get(i).setTextColor(this.context.getResources().getColor(R.color.black_color));
                                                                            baseField.setKey(fieldParams.get(i).getFieldName());
                                                                            baseField.setType(fieldParams.get(i).getFieldType());
                                                                            fieldList.add(baseField);
                                                                        }
                                                                        continue;
                                                                    }
                                                                    baseField.setKey(fieldParams.get(i).getFieldName());
                                                                    String sourceValue2 = FieldValueResolver.resolve(fieldParams.get(i).getFieldSource(),
                                                                            fieldParams.get(i).getFieldSourceKey(), fieldParams.get(i).getDateFormat(),
                                                                            new DashboardDatabase(this.context));
                                                                    if (sourceValue2.length() == 0) {
                                                                        if (fieldParams.get(i).getFieldValue() != null) {
                                                                            sourceValue2 = fieldParams.get(i).getFieldValue();
                                                                        } else {
                                                                            sourceValue2 = "";
                                                                        }
                                                                    }
                                                                    baseField.setValue(sourceValue2);
                                                                    int minLength2 = fieldParams.get(i).getMinLength();
                                                                    if (minLength2 > eArrayList.get(i).getText().toString().trim().length()) {
                                                                        break hiddenCheck;
                                                                    }
                                                                    baseField.setType(fieldParams.get(i).getFieldType());
                                                                    fieldList.add(baseField);
                                                                    eArrayList.get(i).setBackground(this.context.getResources().getDrawable(R.drawable.blue_bottom_line));
                                                                    mErrorFieldArrayList.get(i).setTextColor(this.context.getResources().getColor(R.color.black_color));
                                                                    eArrayList.get(i).setTextColor(this.context.getResources().getColor(R.color.non_invertible_black_color));
                                                                    continue;
                                                                }
                                                            }
                                                        }
                                                        String sourceValue = "";
                                                        if (fieldParams.get(i).getFieldRequired()) {
                                                            continue;
                                                        }
                                                        // For read-only hidden fields the value comes from
                                                        // the field's source instead of from the input.
                                                        if (!fieldParams.get(i).getFieldEditable() && !fieldParams.get(i).getFieldVisible()) {
                                                            if (!AppUtils.isEmptyOrNull(fieldParams.get(i).getFieldType())
                                                                    && "numeric".equalsIgnoreCase(fieldParams.get(i).getFieldType())
                                                                    || !AppUtils.isEmptyOrNull(fieldParams.get(i).getFieldType())
                                                                    && "date".equalsIgnoreCase(fieldParams.get(i).getFieldType())) {
                                                                if ("numeric".equalsIgnoreCase(fieldParams.get(i).getFieldType())) {
                                                                    String numericValue;
                                                                    if (!TextUtils.isDigitsOnly(eArrayList.get(i).getText().toString().trim())) {
                                                                        numericValue = null;
                                                                    } else {
                                                                        // The source is chosen in order: external:deeplink
                                                                        // resolves the source key from the deep link, any
                                                                        // other non-null source gives an empty value, and a
                                                                        // null source goes to FieldValueResolver with the
                                                                        // local database. An empty result falls back to the
                                                                        // stored field value. Input that is not all digits
                                                                        // sends null.
                                                                        if (fieldParams.get(i).getFieldSource() != null) {
                                                                            if ("external:deeplink".equalsIgnoreCase(fieldParams.get(i).getFieldSource())) {
                                                                                numericValue = FieldValueResolver.resolveDeepLink(fieldParams.get(i).getFieldSourceKey());
                                                                            } else {
                                                                                numericValue = "";
                                                                            }
                                                                        } else {
                                                                            numericValue = FieldValueResolver.resolve(fieldParams.get(i).getFieldSource(),
                                                                                    fieldParams.get(i).getFieldSourceKey(), fieldParams.get(i).getDateFormat(),
                                                                                    new DashboardDatabase(this.context));
                                                                        }
                                                                        if (numericValue.length() == 0) {
                                                                            numericValue = fieldParams.get(i).getFieldValue();
                                                                        }
                                                                    }
                                                                    baseField.setValue(numericValue);
                                                                    eArrayList.get(i).setBackground(this.context.getResources().getDrawable(R.drawable.blue_bottom_line));
                                                                    eArrayList.get(i).setTextColor(this.context.getResources().getColor(R.color.non_invertible_black_color));
                                                                    mErrorFieldArrayList.get(i).setTextColor(this.context.getResources().getColor(R.color.black_color));
                                                                    baseField.setKey(fieldParams.get(i).getFieldName());
                                                                    baseField.setType(fieldParams.get(i).getFieldType());
                                                                    fieldList.add(baseField);
                                                                }
                                                                // Only date fields go on to the date source lookup.
                                                                if (!"date".equalsIgnoreCase(fieldParams.get(i).getFieldType())
                                                                        || !"date".equalsIgnoreCase(fieldParams.get(i).getFieldType())) {
                                                                    continue;
                                                                }
                                                                baseField.setKey(fieldParams.get(i).getFieldName());
                                                                String dateValue;
                                                                // A deep-link date is parsed and reformatted with
                                                                // the field's date format; a null source uses
                                                                // FieldValueResolver as above.
                                                                if (fieldParams.get(i).getFieldSource() != null) {
                                                                    if ("external:deeplink".equalsIgnoreCase(fieldParams.get(i).getFieldSource())) {
                                                                        String externalValue = FieldValueResolver.resolveDeepLink(fieldParams.get(i).getFieldSourceKey());
                                                                        dateValue = new DateFormatter().formatDate(
                                                                                new DateFormatter().parseDate(externalValue, fieldParams.get(i).getDateFormat()),
                                                                                fieldParams.get(i).getDateFormat());
                                                                    } else {
                                                                        dateValue = "";
                                                                    }
                                                                } else {
                                                                    dateValue = FieldValueResolver.resolve(fieldParams.get(i).getFieldSource(),
                                                                            fieldParams.get(i).getFieldSourceKey(), fieldParams.get(i).getDateFormat(),
                                                                            new DashboardDatabase(this.context));
                                                                }
                                                                // With no source value, the fallback is the typed
                                                                // text when it matches the date format. Otherwise a
                                                                // stored value that has a time component has its
                                                                // midnight time replaced by
                                                                // AppUtils.getCurrentTime(). Failing both, the value
                                                                // is null.
                                                                if (dateValue.length() == 0) {
                                                                    DateFormatter dateFormatter = new DateFormatter();
                                                                    String fallbackValue;
                                                                    if (dateFormatter.isValidDate(eArrayList.get(i).getText().toString().trim(),
                                                                            fieldParams.get(i).getDateFormat())) {
                                                                        fallbackValue = eArrayList.get(i).getText().toString().trim();
                                                                    } else if (new DateFormatter().hasTimeComponent(fieldParams.get(i).getFieldValue())) {
                                                                        String storedDate = fieldParams.get(i).getFieldValue();
                                                                        String currentTime = AppUtils.getCurrentTime();
                                                                        fallbackValue = storedDate.replace("00:00:00", currentTime);
                                                                    } else {
                                                                        fallbackValue = null;
                                                                    }
                                                                    baseField.setValue(fallbackValue);
                                                                } else {
                                                                    baseField.setValue(dateValue);
                                                                }
                                                                eArrayList.get(i).setBackground(this.context.getResources().getDrawable(R.drawable.blue_bottom_line));
                                                                mErrorFieldArrayList.get(i).setTextColor(this.context.getResources().getColor(R.color.black_color));
                                                                eArrayList.get(i).setTextColor(this.context.getResources().getColor(R.color.non_invertible_black_color));
                                                                baseField.setKey(fieldParams.get(i).getFieldName());
                                                            } else {
                                                                // Other read-only hidden types use the same source
                                                                // order, then fall back to the stored field value or
                                                                // an empty string.
                                                                baseField.setKey(fieldParams.get(i).getFieldName());
                                                                if (fieldParams.get(i).getFieldSource() != null) {
                                                                    if ("external:deeplink".equalsIgnoreCase(fieldParams.get(i).getFieldSource())) {
                                                                        sourceValue = FieldValueResolver.resolveDeepLink(fieldParams.get(i).getFieldSourceKey());
                                                                    } else {
                                                                        sourceValue = "";
                                                                    }
                                                                } else {
                                                                    sourceValue = FieldValueResolver.resolve(fieldParams.get(i).getFieldSource(),
                                                                            fieldParams.get(i).getFieldSourceKey(), fieldParams.get(i).getDateFormat(),
                                                                            new DashboardDatabase(this.context));
                                                                }
                                                                if (sourceValue.length() == 0) {
                                                                    if (fieldParams.get(i).getFieldValue() != null) {
                                                                        sourceValue = fieldParams.get(i).getFieldValue();
                                                                    } else {
                                                                        sourceValue = "";
                                                                    }
                                                                }
                                                                baseField.setValue(sourceValue);
                                                            }
                                                        } else {
                                                            baseField.setKey(fieldParams.get(i).getFieldName());
                                                            if (fieldParams.get(i).getFieldValue() != null) {
                                                                sourceValue = fieldParams.get(i).getFieldValue();
                                                            }
                                                            baseField.setValue(sourceValue);
                                                        }
                                                        // Every read-only case that reaches here is added
                                                        // with its key and type, even when its value is
                                                        // null.
                                                        baseField.setType(fieldParams.get(i).getFieldType());
                                                        fieldList.add(baseField);
                                                        continue;
                                                    }
                                                    // Editable but hidden: the value comes from its source.
                                                    baseField.setKey(fieldParams.get(i).getFieldName());
                                                    // Editable hidden fields resolve their value like
                                                    // the other source lookups; with an empty result,
                                                    // the stored value or an empty string is used.
                                                    String hiddenValue = FieldValueResolver.resolve(fieldParams.get(i).getFieldSource(),
                                                            fieldParams.get(i).getFieldSourceKey(), fieldParams.get(i).getDateFormat(),
                                                            new DashboardDatabase(this.context));
                                                    if (hiddenValue.length() == 0) {
                                                        if (fieldParams.get(i).getFieldValue() == null) {
                                                            baseField.setValue("");
                                                        } else {
                                                            hiddenValue = fieldParams.get(i).getFieldValue();
                                                            baseField.setValue(hiddenValue);
                                                        }
                                                    } else {
                                                        baseField.setValue(hiddenValue);
                                                    }
                                                    // The length check uses the typed text, not the
                                                    // resolved value. Example: minLength 2 with a blank
                                                    // hidden input gives 0, which is less than 2, so the
                                                    // field is not added and hasHiddenLengthError is
                                                    // set.
                                                    int minLength3 = fieldParams.get(i).getMinLength();
                                                    if (minLength3 <= eArrayList.get(i).getText().toString().trim().length()) {
                                                        baseField.setType(fieldParams.get(i).getFieldType());
                                                        fieldList.add(baseField);
                                                        eArrayList.get(i).setTextColor(this.context.getResources().getColor(R.color.non_invertible_black_color));
                                                        break normalField;
                                                    }
                                                }
                                                // Only the failed hidden length check leads here;
                                                // the field is marked red and leaves through
                                                // errorLabel without being added.
                                                this.hasHiddenLengthError = true;
                                                eArrayList.get(i).setTextColor(this.context.getResources().getColor(R.color.black_color));
                                                eArrayList.get(i).setBackground(this.context.getResources().getDrawable(R.drawable.red_error_bottom_line));
                                                break errorLabel;
                                            }
                                            eArrayList.get(i).setBackground(this.context.getResources().getDrawable(R.drawable.blue_bottom_line));
                                        }
                                        mErrorFieldArrayList.get(i).setTextColor(this.context.getResources().getColor(R.color.black_color));
                                        continue;
                                    }
                                    mErrorFieldArrayList.get(i).setTextColor(this.context.getResources().getColor(R.color.dark_pink));
                                    continue;
                                }
                                // A required field with blank input is accepted only when hidden;
                                // its value then comes from its source like the hidden optional
                                // case.
                                if ("".equalsIgnoreCase(eArrayList.get(i).getText().toString().trim())) {
                                    if (!fieldParams.get(i).getFieldVisible()) {
                                        if ("".equalsIgnoreCase(eArrayList.get(i).getText().toString().trim())) {
                                            eArrayList.get(i).setTextColor(this.context.getResources().getColor(R.color.non_invertible_black_color));
                                            eArrayList.get(i).setBackground(this.context.getResources().getDrawable(R.drawable.blue_bottom_line));
                                            mErrorFieldArrayList.get(i).setTextColor(this.context.getResources().getColor(R.color.black_color));
                                            String sourceValue3 = FieldValueResolver.resolve(fieldParams.get(i).getFieldSource(),
                                                    fieldParams.get(i).getFieldSourceKey(), fieldParams.get(i).getDateFormat(),
                                                    new DashboardDatabase(this.context));
                                            if (sourceValue3.length() == 0) {
                                                if (fieldParams.get(i).getFieldValue() == null) {
                                                    baseField.setValue("");
                                                } else {
                                                    sourceValue3 = fieldParams.get(i).getFieldValue();
                                                    baseField.setValue(sourceValue3);
                                                }
                                            } else {
                                                baseField.setValue(sourceValue3);
                                            }
                                            // With no organization, a field named barcode-id keeps
                                            // its stored value, or an empty string, instead of the
                                            // resolved source value.
                                            if (this.organization == null && "barcode-id".equalsIgnoreCase(fieldParams.get(i).getFieldName())) {
                                                if (fieldParams.get(i).getFieldValue() != null) {
                                                    baseField.setValue(fieldParams.get(i).getFieldValue());
                                                } else {
                                                    baseField.setValue("");
                                                }
                                            }
                                            baseField.setKey(fieldParams.get(i).getFieldName());
                                            baseField.setType(fieldParams.get(i).getFieldType());
                                            fieldList.add(baseField);
                                            continue;
                                        }
                                    }
                                    // A visible required field left blank sets hasEmptyError. It
                                    // also clears this input's date parts without a message; for
                                    // non-date inputs this has effect only if the adapter gave the
                                    // input a date group.
                                    this.hasEmptyError = true;
                                    eArrayList.get(i).setBackground(this.context.getResources().getDrawable(R.drawable.red_error_bottom_line));
                                    eArrayList.get(i).setTextColor(this.context.getResources().getColor(R.color.black_color));
                                    mErrorFieldArrayList.get(i).setTextColor(this.context.getResources().getColor(R.color.dark_pink));
                                    showDateFieldError(fieldAdapter, Integer.valueOf(i), false);
                                    continue;
                                }
                                if (!AppUtils.isEmptyOrNull(fieldParams.get(i).getFieldType())
                                        && "numeric".equalsIgnoreCase(fieldParams.get(i).getFieldType())
                                        || !AppUtils.isEmptyOrNull(fieldParams.get(i).getFieldType())
                                        && "date".equalsIgnoreCase(fieldParams.get(i).getFieldType())) {
                                    // Required numeric input must be all digits and at least
                                    // minLength long; both failures set hasNumericError and colour
                                    // the header pink.
                                    if ("numeric".equalsIgnoreCase(fieldParams.get(i).getFieldType())) {
                                        requiredNumericCheck: {
                                            if (TextUtils.isDigitsOnly(eArrayList.get(i).getText().toString().trim())) {
                                                int minLength = fieldParams.get(i).getMinLength();
                                                if (minLength <= eArrayList.get(i).getText().toString().trim().length()) {
                                                    eArrayList.get(i).setBackground(this.context.getResources().getDrawable(R.drawable.blue_bottom_line));
                                                    mErrorFieldArrayList.get(i).setTextColor(this.context.getResources().getColor(R.color.black_color));
                                                    baseField.setKey(fieldParams.get(i).getFieldName());
                                                    baseField.setValue(eArrayList.get(i).getText().toString().trim());
                                                    baseField.setType(fieldParams.get(i).getFieldType());
                                                    eArrayList.get(i).setTextColor(this.context.getResources().getColor(R.color.non_invertible_black_color));
                                                    fieldList.add(baseField);
                                                    break requiredNumericCheck;
                                                }
                                                this.hasNumericError = true;
                                                eArrayList.get(i).setTextColor(this.context.getResources().getColor(R.color.black_color));
                                                eArrayList.get(i).setBackground(this.context.getResources().getDrawable(R.drawable.red_error_bottom_line));
                                            } else {
                                                this.hasNumericError = true;
                                                eArrayList.get(i).setBackground(this.context.getResources().getDrawable(R.drawable.red_error_bottom_line));
                                                eArrayList.get(i).setTextColor(this.context.getResources().getColor(R.color.black_color));
                                            }
                                            mErrorFieldArrayList.get(i).setTextColor(this.context.getResources().getColor(R.color.dark_pink));
                                        }
                                    }
                                    // Required dates use the same two checks as optional ones but
                                    // set hasInvalidDateError. A format failure clears the parts
                                    // without a message, while failed parts leave through
                                    // dateError with the message.
                                    if ("date".equalsIgnoreCase(fieldParams.get(i).getFieldType())
                                            && "date".equalsIgnoreCase(fieldParams.get(i).getFieldType())) {
                                        if (!eArrayList.get(i).getText().equals("00/00/0000")) {
                                            Boolean isDateValid4 = isDateValid(
                                                    (EditText) fieldAdapter.getDateFieldGroups()[i].get(0),
                                                    (EditText) fieldAdapter.getDateFieldGroups()[i].get(1),
                                                    (EditText) fieldAdapter.getDateFieldGroups()[i].get(2));
                                            if (isDateValid4) {
                                                DateFormatter dateFormat4 = new DateFormatter();
                                                if (!dateFormat4.isValidDate(eArrayList.get(i).getText().toString().trim(),
                                                        fieldParams.get(i).getDateFormat())) {
                                                    this.hasInvalidDateError = true;
                                                    eArrayList.get(i).setTextColor(this.context.getResources().getColor(R.color.black_color));
                                                    eArrayList.get(i).setBackground(this.context.getResources().getDrawable(R.drawable.red_error_bottom_line));
                                                    mErrorFieldArrayList.get(i).setTextColor(this.context.getResources().getColor(R.color.dark_pink));
                                                    showDateFieldError(fieldAdapter, Integer.valueOf(i), false);
                                                    continue;
                                                }
                                                eArrayList.get(i).setBackground(this.context.getResources().getDrawable(R.drawable.blue_bottom_line));
                                                mErrorFieldArrayList.get(i).setTextColor(this.context.getResources().getColor(R.color.black_color));
                                                baseField.setKey(fieldParams.get(i).getFieldName());
                                                eArrayList.get(i).setTextColor(this.context.getResources().getColor(R.color.non_invertible_black_color));
                                                trimmedValue = eArrayList.get(i).getText().toString().trim();
                                                break addTrimmed;
                                            }
                                        }
                                        this.hasInvalidDateError = true;
                                        eArrayList.get(i).setTextColor(this.context.getResources().getColor(R.color.black_color));
                                        eArrayList.get(i).setBackground(this.context.getResources().getDrawable(R.drawable.red_error_bottom_line));
                                        mErrorFieldArrayList.get(i).setTextColor(this.context.getResources().getColor(R.color.dark_pink));
                                        errorPosition = Integer.valueOf(i);
                                        break dateError;
                                    }
                                    // Numeric fields were added or marked above, so the shared
                                    // tail that adds trimmedValue is skipped.
                                    continue;
                                }
                                // Required text shorter than minLength sets hasLengthError and is
                                // not added. Example: minLength 5 and "abcd" gives 4, which is
                                // less than 5.
                                int minLength = fieldParams.get(i).getMinLength();
                                if (minLength > eArrayList.get(i).getText().toString().trim().length()) {
                                    eArrayList.get(i).setTextColor(this.context.getResources().getColor(R.color.black_color));
                                    eArrayList.get(i).setBackground(this.context.getResources().getDrawable(R.drawable.red_error_bottom_line));
                                    mErrorFieldArrayList.get(i).setTextColor(this.context.getResources().getColor(R.color.dark_pink));
                                    this.hasLengthError = true;
                                    continue;
                                }
                                eArrayList.get(i).setBackground(this.context.getResources().getDrawable(R.drawable.blue_bottom_line));
                                mErrorFieldArrayList.get(i).setTextColor(this.context.getResources().getColor(R.color.black_color));
                                eArrayList.get(i).setTextColor(this.context.getResources().getColor(R.color.non_invertible_black_color));
                                baseField.setKey(fieldParams.get(i).getFieldName());
                                trimmedValue = eArrayList.get(i).getText().toString().trim();
                            }
                            // Shared tail for accepted date and required text values: the trimmed
                            // text is stored with the field's type.
                            baseField.setValue(trimmedValue);
                            baseField.setType(fieldParams.get(i).getFieldType());
                            fieldList.add(baseField);
                            continue;
                        }
                        // Shared tail for failed date parts: they are cleared and the date message
                        // is shown under the input at errorPosition.
                        showDateFieldError(fieldAdapter, errorPosition, true);
                    }
                }
            }
        }
    }

    /**
     * Pops the whole back stack, because a null name with flag 1
     * (FragmentManager.POP_BACK_STACK_INCLUSIVE) removes every entry. With no fragments it returns
     * true without popping. Exceptions, such as requireActivity failing after detach, are printed
     * and give false.
     */
    private boolean popFragmentBackStack() {
        try {
            FragmentManager fragmentManager = requireActivity().getSupportFragmentManager();
            List<Fragment> fragments = fragmentManager.getFragments();
            if (fragments.size() == 0) {
                return true;
            }
            fragmentManager.popBackStack(null, 1);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Handles Next from the button and the menu item: it validates, then submits or shows an error
     * dialog.
     */
    private void onNextClicked() {
        if (!this.isSubmitting) {
            // The reset is posted before the flag is set, so the guard lasts about one second
            // whether or not the submit succeeds.
            new Handler().postDelayed(() -> this.isSubmitting = false, 1000L);
            this.isSubmitting = true;
            // An exception during validation is printed and swallowed; the flags and entries
            // gathered before it are used as they are.
            try {
                this.fieldEntries.clear();
                this.editTextList.clear();
                validateFields(this.fieldEntries, new ArrayList<>(), this.cardFields, this.cardCreateFieldAdapter);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // All nine error flags must be clear. Since they persist between presses, one earlier
            // failure keeps blocking until the dialog's onNegativeButton resets them.
            if (!this.hasLengthError && !this.hasEmptyError && !this.hasTooShortError && !this.hasFormatError
                    && !this.hasHiddenLengthError && !this.hasNumericError && !this.hasInvalidDateError
                    && !this.hasOptionalDateError && !this.hasNonNumericError) {
                // The return value is not needed because the list is changed in place; this run
                // only sets showMinLengthError, and sendCardRequest runs prepareFieldValues again
                // before sending.
                prepareFieldValues(this.fieldEntries);
                AppUtils.hideKeyboardFromActivity(this.context);
                // A date that fails its format here stops the submit; the dialog's
                // onNegativeButton clears the flag for the next try.
                if (this.showMinLengthError) {
                    new AppDialogs(this.context, getResources().getString(R.string.oops_title),
                            getResources().getString(R.string.minimum_length_error),
                            this.context.getResources().getString(android.R.string.ok), new DialogCallback() {
                        @Override
                        public void onTextEntered(CharSequence input) {
                        }

                        @Override
                        public void onOptionSelected(int position, String selectData, String selectDataUrl, Organization organization) {
                        }

                        @Override
                        public void onPositiveButton() {
                        }

                        @Override
                        public void onNegativeButton() {
                            showMinLengthError = false;
                        }
                    });
                } else {
                    submitCard();
                }
            } else {
                AppUtils.hideKeyboardFromActivity(this.context);
                new AppDialogs(this.context, getResources().getString(R.string.oops_title),
                        getResources().getString(R.string.minimum_length_error),
                        this.context.getResources().getString(android.R.string.ok), new DialogCallback() {
                    @Override
                    public void onTextEntered(CharSequence input) {
                    }

                    @Override
                    public void onOptionSelected(int position, String selectData, String selectDataUrl, Organization organization) {
                    }

                    @Override
                    public void onPositiveButton() {
                    }

                    @Override
                    public void onNegativeButton() {
                        hasLengthError = false;
                        hasEmptyError = false;
                        hasTooShortError = false;
                        hasFormatError = false;
                        hasHiddenLengthError = false;
                        hasNumericError = false;
                        hasInvalidDateError = false;
                        hasOptionalDateError = false;
                        hasNonNumericError = false;
                    }
                });
            }
        }
    }

    /**
     * Builds the form from the arguments. It sets the step title, reads the arguments, copies the
     * card or organization card data into fields, fills the header views, creates the adapter and
     * restores saved text. It ends with the not-editable check.
     */
    private void populateCardDetails() {
        setHasOptionsMenu(true);
        Context mContext = requireContext();
        Resources resources;
        int stringId;
        // The base title is compared with the literal "Add Card", not with a string resource, to
        // pick between the two step names.
        if (super.getActionBarTitleText(mContext).equals("Add Card")) {
            resources = this.context.getResources();
            stringId = R.string.enter_your_card_details;
        } else {
            resources = this.context.getResources();
            stringId = R.string.update_your_details;
        }
        super.setStepNameAndShow(resources.getString(stringId));
        readArguments();
        Organization organization2 = this.organization;
        // Always reset to false here, so sendCardRequest uses the create call after every
        // population.
        this.isEditMode = false;
        if (this.card != null) {
            this.isCardEditable = this.card.getCardEditable();
            // When several picture fields are named thumb, the last one's value wins.
            for (CardField field : this.card.getCardFields()) {
                if (field.getFieldType() != null && "picture".equalsIgnoreCase(field.getFieldType())
                        && "thumb".equalsIgnoreCase(field.getFieldName())) {
                    this.profileImageUrl = field.getFieldValue();
                }
            }
            if ("institution-issued".equalsIgnoreCase(this.card.getIssuanceType())) {
                this.isInstitutionIssued = true;
            }
            this.cardTemplateId = this.card.getCardTemplateId();
            this.cardId = this.card.getCardId();
            String cardName2 = this.card.getCardName();
            // Locale.ROOT keeps the upper-casing the same on every device locale; Turkish, for
            // example, would otherwise map i to a dotted capital.
            this.cardNameUpper = cardName2.toUpperCase(Locale.ROOT);
            this.instituteName = this.card.getInstituteName();
            this.organisationType = this.card.getOrganisationType();
            this.cardFields = this.card.getCardFields();
            updateHelpVisibility(this.card.getAssistanceContacts());
        } else if (organization2 != null) {
            // The organization path parses cardPosition on each access and needs
            // organization.getCards() to contain that index.
            for (CardField field : organization2.getCards().get(Integer.parseInt(this.cardPosition)).getCardFields()) {
                if ("picture".equalsIgnoreCase(field.getFieldType()) && "thumb".equalsIgnoreCase(field.getFieldName())) {
                    this.profileImageUrl = field.getFieldValue();
                }
            }
            if ("institution-issued".equalsIgnoreCase(
                    this.organization.getCards().get(Integer.parseInt(this.cardPosition)).getIssuanceType())) {
                this.isInstitutionIssued = true;
            }
            this.cardTemplateId = this.organization.getCards().get(Integer.parseInt(this.cardPosition)).getCardTemplateId();
            String cardName3 = this.organization.getCards().get(Integer.parseInt(this.cardPosition)).getCardName();
            this.cardNameUpper = cardName3.toUpperCase(Locale.ROOT);
            this.instituteName = this.organization.getCards().get(Integer.parseInt(this.cardPosition)).getInstituteName();
            // On this path the organisation type comes from the organization itself, not from the
            // selected card.
            this.organisationType = this.organization.getOrganisationType();
            this.cardFields = this.organization.getCards().get(Integer.parseInt(this.cardPosition)).getCardFields();
        }
        loadProfileImage();
        if (this.instituteName != null && !"".equals(this.instituteName)) {
            this.tvInstituteName.setText(this.instituteName);
        }
        if (this.card != null) {
            // The institution label uses resources for the card design's language, so the card's
            // design must be non-null.
            this.labelInstitute.setText(AppUtils.getLocalizedResources(this.context, this.card.getCardDesign().getLanguage())
                    .getString(R.string.institution));
        }
        if (this.organisationType != null && !"".equals(this.organisationType)) {
            this.tvOrganisationType.setText(this.organisationType);
        }
        if (this.cardNameUpper != null && !"".equals(this.cardNameUpper)) {
            this.tvTemplateName.setText(this.cardNameUpper);
        }
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this.context);
        this.rvConfirmationFields.setLayoutManager(mLayoutManager);
        if (this.cardFields != null) {
            // The language comes from the card design when a card exists and is null on the
            // organization path.
            this.cardCreateFieldAdapter = new FormFieldAdapter(this.context, this.isCardEditable, this.cardFields, false,
                    false, this.card != null ? this.card.getCardDesign().getLanguage() : null);
            this.rvConfirmationFields.setAdapter(this.cardCreateFieldAdapter);
            this.comparedFields.clear();
            // comparedFields is refilled, not appended, so repeated population keeps it the same
            // length as cardFields.
            this.comparedFields.addAll(this.cardFields);
        }
        // Restores text saved before leaving for another screen. This needs the adapter, so
        // cardFields must have been non-null above.
        this.cardCreateFieldAdapter.setSavedValues(this.fieldValues);
        checkCardEditable();
    }

    /**
     * Marks the date inputs of one field. It needs at least three views in that field's date group
     * and a non-null position, since the Integer is unboxed.
     */
    @SuppressLint("SetTextI18n")
    private void showDateFieldError(FormFieldAdapter fieldAdapter, Integer position, boolean showMessage) {
        // A field without date inputs has an empty group, so nothing happens and no message is
        // shown.
        if (fieldAdapter.getDateFieldGroups()[position.intValue()].size() > 0) {
            ((EditText) fieldAdapter.getDateFieldGroups()[position.intValue()].get(0))
                    .setBackground(this.context.getResources().getDrawable(R.drawable.red_error_bottom_line));
            ((EditText) fieldAdapter.getDateFieldGroups()[position.intValue()].get(1))
                    .setBackground(this.context.getResources().getDrawable(R.drawable.red_error_bottom_line));
            ((EditText) fieldAdapter.getDateFieldGroups()[position.intValue()].get(2))
                    .setBackground(this.context.getResources().getDrawable(R.drawable.red_error_bottom_line));
            ((EditText) fieldAdapter.getDateFieldGroups()[position.intValue()].get(0)).setText("");
            ((EditText) fieldAdapter.getDateFieldGroups()[position.intValue()].get(1)).setText("");
            ((EditText) fieldAdapter.getDateFieldGroups()[position.intValue()].get(2)).setText("");
            ((EditText) fieldAdapter.getDateFieldGroups()[position.intValue()].get(0))
                    .setTextColor(this.context.getResources().getColor(R.color.black_color));
            ((EditText) fieldAdapter.getDateFieldGroups()[position.intValue()].get(1))
                    .setTextColor(this.context.getResources().getColor(R.color.black_color));
            ((EditText) fieldAdapter.getDateFieldGroups()[position.intValue()].get(2))
                    .setTextColor(this.context.getResources().getColor(R.color.black_color));
            // The message is optional: format failures pass false and only clear the parts, while
            // failed day, month or year parts pass true.
            if (showMessage) {
                fieldAdapter.getErrorViews()[position.intValue()].setVisibility(View.VISIBLE);
                fieldAdapter.getErrorViews()[position.intValue()]
                        .setText(requireActivity().getResources().getString(R.string.date_field_error_msg));
            }
        }
    }

    /**
     * Loads the thumb image into the header, or hides the image area when there is no URL.
     */
    private void loadProfileImage() {
        boolean isEmpty = AppUtils.isEmptyOrNull(this.profileImageUrl);
        if (!isEmpty) {
            // Posting to the view delays loading until after layout, so the height and width
            // passed to the loader are the measured sizes rather than zero.
            this.ivProfileImage.post(() -> ImageLoader.getInstance().loadImage(this.profileImageUrl, this.ivProfileImage,
                    this.ivProfileImage.getHeight(), this.ivProfileImage.getWidth(), 0,
                    new ImageLoader.ImageLoadCallback() {
                        @Override
                        public void onLoadFailed() {
                        }

                        @Override
                        public void onLoaded(Bitmap bitmap) {
                        }
                    }));
        } else {
            this.layoutProfileParent.setVisibility(View.GONE);
        }
    }

    /**
     * The base class gets this fragment as click listener; the privacy link opens
     * DataPrivacyActivity directly.
     */
    private void setupListeners() {
        super.setClickListeners(this);
        this.tvPrivacyClickHere.setOnClickListener(view ->
                requireActivity().startActivity(new Intent(getActivity(), DataPrivacyActivity.class)));
    }

    private void enableScrollBar() {
        // Any exception, such as requireActivity throwing when detached, is ignored, leaving the
        // scroll bar as it was.
        try {
            boolean isTablet = AppUtils.isTablet(requireActivity());
            FrameLayout frameLayout;
            if (isTablet) {
                frameLayout = this.nestedScrollView;
            } else {
                frameLayout = this.nestedScrollView;
            }
            frameLayout.setVerticalScrollBarEnabled(true);
        } catch (Exception e) {
        }
    }

    /**
     * Shows the under-review notice once, only when editing and only when the card design reports
     * moderation as true; a null moderation value skips it.
     */
    private void showUnderReviewDialog(Card card) {
        if (!this.isAddCard && !this.moderationDialogShown && card != null && card.getCardDesign() != null
                && card.getCardDesign().getUnderModeration() != null) {
            Boolean underModeration = card.getCardDesign().getUnderModeration();
            if (underModeration) {
                this.moderationDialogShown = true;
                new AppDialogs(getActivity(), getResources().getString(R.string.under_review),
                        getResources().getString(R.string.under_moderation_text),
                        getResources().getString(R.string.ok), new DialogCallback() {
                    @Override
                    public void onTextEntered(CharSequence input) {
                    }

                    @Override
                    public void onOptionSelected(int position, String selectData, String selectDataUrl, Organization organization) {
                    }

                    @Override
                    public void onPositiveButton() {
                    }

                    @Override
                    public void onNegativeButton() {
                    }
                });
            }
        }
    }

    // Treats a large drop of the visible area as an open keyboard and hides the bottom bar meanwhile.
    private static void adjustButtonLayout(CardCreateFragment cardCreateFragment, LinearLayout.LayoutParams layoutParams) {
        // Fills r with the part of the window not covered by system windows such as the keyboard.
        Rect r = new Rect();
        cardCreateFragment.relativeParentCardDetail.getWindowVisibleDisplayFrame(r);
        int screenHeight = cardCreateFragment.relativeParentCardDetail.getRootView().getHeight();
        // Params are applied only when they change; the bar follows the margin they hold
        if (AppUtils.keyboardMarginApplied(cardCreateFragment.relativeParentCardDetail, cardCreateFragment.nestedScrollView, layoutParams)) {
            cardCreateFragment.getCardViewBottomBar().setVisibility(layoutParams.bottomMargin == 0 ? View.GONE : View.VISIBLE);
            return;
        }
        // A gap under the visible area of more than 15% of the root height counts as an open
        // keyboard. Example: root height 2000 and visible bottom 1500 gives 500, which is more
        // than 300, so the margin becomes zero and the bar is hidden.
        if (screenHeight - r.bottom > screenHeight * 0.15) {
            layoutParams.setMargins(0, 0, 0, 0);
            FrameLayout frameLayout = cardCreateFragment.nestedScrollView;
            frameLayout.setLayoutParams(layoutParams);
            cardCreateFragment.getCardViewBottomBar().setVisibility(View.GONE);
        } else {
            try {
                // Math.round on a double returns a long, hence the int cast. Example: if dpToPx
                // returns 100.0, the bottom margin becomes 100 pixels, leaving room for the bar.
                layoutParams.setMargins(0, 0, 0, (int) Math.round(AppUtils.dpToPx(cardCreateFragment.context, 50)));
                FrameLayout frameLayout2 = cardCreateFragment.nestedScrollView;
                frameLayout2.setLayoutParams(layoutParams);
            } catch (Exception e) {
            }
            cardCreateFragment.getCardViewBottomBar().setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sends the entry list after normalising dates and removing image entries. Both steps change
     * the caller's list, so fieldEntries is left reduced. The action argument is only used on the
     * create path, and only create logs an attempt event.
     */
    private void sendCardRequest(Context mContext, String appName, String versionCode, String appType, String modeName,
            String apiToken2, String templateId, String userToken, String deviceToken,
            ArrayList<FormField> fieldEntryArrayList, String profileImagePath, String action) {
        if (!this.isEditMode) {
            this.cardCreator.createCard(mContext, appName, versionCode, appType, modeName, apiToken2, templateId, userToken,
                    deviceToken, removeImageFields(prepareFieldValues(fieldEntryArrayList)), profileImagePath, true,
                    this.cardId, action, "", this, this.sharedPreferences.getString(mContext, "DEFAULT_REGION"));
            Analytics.trackEvent(Analytics.instance, "status", "attempt");
        } else {
            this.cardCreator.updateCard(mContext, appName, versionCode, appType, apiToken2, this.cardId, templateId,
                    userToken, deviceToken, removeImageFields(prepareFieldValues(fieldEntryArrayList)), profileImagePath,
                    false, "update-card", this, this.sharedPreferences.getString(mContext, "DEFAULT_REGION"));
        }
    }

    /**
     * Shows the not-editable notice when editing an existing card with no organization. It applies
     * when the card is read-only or the notice was already triggered earlier.
     */
    private void checkCardEditable() {
        if (this.organization == null) {
            if (this.card != null) {
                if (!this.card.getCardEditable() && !this.showNotEditable) {
                    this.showNotEditable = true;
                }
            }
            if (this.showNotEditable) {
                // After 500 ms, the Next button is hidden when isAdded() holds.
                new Handler().postDelayed(() -> {
                    if (isAdded()) {
                        this.tvNextButton.setVisibility(View.GONE);
                    }
                }, 500L);
                new AppDialogs(this.context, getResources().getString(R.string.edit_card),
                        getResources().getString(R.string.message_card_is_not_editable),
                        this.context.getResources().getString(android.R.string.ok), new DialogCallback() {
                    @Override
                    public void onTextEntered(CharSequence input) {
                    }

                    @Override
                    public void onOptionSelected(int position, String selectData, String selectDataUrl, Organization organization) {
                    }

                    @Override
                    public void onPositiveButton() {
                    }

                    @Override
                    public void onNegativeButton() {
                        showNotEditable = true;
                    }
                });
            }
        }
    }

    /**
     * Returns true only when all three inputs have text and their day-month-year joining passes
     * the check. Example: "31", "02", "2020" are joined into "31-02-2020" before
     * DateFormatter.isValidDayMonthYear is asked.
     */
    private Boolean isDateValid(EditText day, EditText month, EditText year) {
        return day.getText().toString().length() > 0 && month.getText().toString().length() > 0
                && year.getText().toString().length() > 0
                && DateFormatter.isValidDayMonthYear(day.getText() + "-" + month.getText() + "-" + year.getText());
    }

    /**
     * Copies the arguments into fields; without arguments nothing changes.
     */
    private void readArguments() {
        if (getArguments() != null) {
            this.cardName = requireArguments().getString("CARD_NAME");
            this.organization = (Organization) requireArguments().getParcelable("ORGANIZATION_MODEL");
            this.cardPosition = requireArguments().getString("SELECT_DATA_POSITION");
            this.card = (Card) requireArguments().getParcelable("CARD");
            this.isAddCard = requireArguments().getBoolean("ADD_CARD");
            setInvitationMode(requireArguments().getBoolean("IS_DEEP_LINK"));
            // When not adding, card must be present, since its id is stored in preferences under
            // CARD_ID.
            if (!this.isAddCard && getActivity() != null) {
                this.sharedPreferences.putString(this.context, "CARD_ID", this.card.getCardId());
            }
            if (getArguments() != null) {
                // An already held token is kept, so a token from GetTokenResponseEvent survives
                // later re-reads of the arguments.
                if (this.apiToken == null || "".equalsIgnoreCase(this.apiToken)) {
                    this.apiToken = requireArguments().getString("API_TOKEN");
                }
            }
            if (this.card != null) {
                showUnderReviewDialog(this.card);
            }
            // isFirstStep keeps its earlier value when the key is absent.
            if (requireArguments().containsKey("IS_FIRST_STEP")) {
                this.isFirstStep = requireArguments().getBoolean("IS_FIRST_STEP");
            }
        }
    }

    /**
     * This and the other empty card callbacks below do nothing in this fragment.
     */
    @Override
    public void onCardAdded(Card card2) {
    }

    @Override
    public void onCardChanged(Card card2) {
    }

    /**
     * Sends fieldEntries with the given token. The action follows the same title and issuance rule
     * as submitCard, and the call is reached from onGetTokenResponseEvent after a token arrives.
     */
    public void issueCardWithToken(String apiToken2) {
        AppCompatActivity activity = (AppCompatActivity) this.context;
        ActionBar supportActionBar = activity.getSupportActionBar();
        String action = Objects.equals(supportActionBar.getTitle(),
                this.context.getResources().getString(R.string.add_card_header)) && !this.isInstitutionIssued
                ? "create-card" : "update-card";
        String versionCode = AppUtils.getVersionString(this.context, false);
        String appType = this.context.getResources().getString(R.string.app_type);
        String modeName = getModeName();
        String userToken = this.sharedPreferences.getString(this.context, "USER_TOKEN");
        String deviceToken = this.sharedPreferences.getString(this.context, "DEVICE_TOKEN");
        sendCardRequest(this.context, "responderid123", versionCode, appType, modeName, apiToken2, this.cardTemplateId,
                userToken, deviceToken, this.fieldEntries, null, action);
    }

    @Override
    public void onCardClosed(Card card2) {
    }

    /**
     * Unlinks the card with the given id, using the auth, user and device tokens from preferences
     * and the device id.
     */
    @Override
    public void onMessage(String cardId) {
        this.cardPresenter.unlinkCard(getActivity(), this.cardRequest, screenName, "responderid123",
                AppUtils.getVersionString(getActivity(), false),
                requireActivity().getResources().getString(R.string.app_type),
                this.sharedPreferences.getString(getActivity(), "AUTH_TOKEN"),
                new DeviceIdProvider().getDeviceId(getActivity()),
                this.sharedPreferences.getString(getActivity(), "USER_TOKEN"),
                this.sharedPreferences.getString(getActivity(), "DEVICE_TOKEN"), cardId, this);
    }

    @Override
    public void onCardError(Card card2) {
    }

    /**
     * Request code 26 with result 27 ends the whole task with finishAffinity. Request code 33 with
     * any result other than -1 (Activity.RESULT_OK) finishes the host activity. Other codes are
     * ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode != 26) {
            if (requestCode == 33 && resultCode != -1) {
                requireActivity().finish();
            }
        } else if (resultCode == 27) {
            requireActivity().finishAffinity();
        }
    }

    @Override
    public void onAttach(Context context2) {
        super.onAttach(context2);
        // The context is kept for the lifetime of the attachment and set back to null in onDetach.
        this.context = context2;
    }

    @Override
    public void onCardRemoved(Card card2) {
    }

    /**
     * The menu is cleared before inflation, so items from earlier screens do not remain. Four
     * items are hidden, including next_menu_item, so Next is reached through the button.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        menu.clear();
        menuInflater.inflate(R.menu.fragment_card_detail_fill_form, menu);
        this.optionsMenu = menu;
        menu.findItem(R.id.agree_menu_item).setVisible(false);
        menu.findItem(R.id.save_menu_item).setVisible(false);
        menu.findItem(R.id.add_menu_item).setVisible(false);
        menu.findItem(R.id.next_menu_item).setVisible(false);
        AppUtils.style_menu_items(getActivity(), menu);
    }

    @Override
    public void takePhoto() {
        // The session is marked inactive before PermissionRequester takes over. chooseFromLibrary
        // does the same with false as the second argument.
        UserSession.Companion.getInstance().setActive(false);
        new PermissionRequester(getActivity(), true);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After this, any call that reads context, such as a late event or dialog callback, would
        // fail.
        this.context = null;
    }

    @Override
    public void onDestroyView() {
        if (this.keyboardLayoutListener != null && getActivity() != null) {
            // The view is already detached here, so the listener is removed from the window's observer.
            getActivity().getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(this.keyboardLayoutListener);
            // Clearing the reference stops a second removal and lets the lambda holding this
            // fragment be released.
            this.keyboardLayoutListener = null;
        }
        super.onDestroyView();
    }

    /**
     * Same as takePhoto except for the false flag passed to PermissionRequester.
     */
    @Override
    public void chooseFromLibrary() {
        UserSession.Companion.getInstance().setActive(false);
        new PermissionRequester(getActivity(), false);
    }

    /**
     * Called by the Otto bus for card detail errors. Session error codes go to the session handler
     * when SUCCESS_DASHBOARD is non-empty; any other error shows a snackbar with the message
     * looked up from the assets.
     */
    @Subscribe
    public final void onCardDetailErrorEvent(CardDetailErrorEvent cardDetailErrorEvent) throws Exception {
        if (new ErrorMessages().getSessionErrorCodes().contains(cardDetailErrorEvent.getCode())) {
            CharSequence successDashboard = this.sharedPreferences.getString(this.context, "SUCCESS_DASHBOARD");
            if (successDashboard.length() > 0) {
                AppUtils.handleSessionError(this.context, this.sharedPreferences, cardDetailErrorEvent.getCode(),
                        cardDetailErrorEvent.getMessage());
                return;
            }
        }
        String message = ErrorMessages.getJsonErrorMsgFromAsset(this.context, cardDetailErrorEvent.getCode(),
                cardDetailErrorEvent.getMessage());
        super.showSnackbar(message, true);
    }

    /**
     * Called by the Otto bus; the failed user check is handed to cardPresenter.
     */
    @Subscribe
    public final void onCheckUserErrorEvent(CheckUserErrorEvent checkUserErrorEvent) throws Exception {
        this.cardPresenter.onCardCheckFailure(checkUserErrorEvent);
    }

    /**
     * Called by the Otto bus; the successful user check is handed to cardPresenter.
     */
    @Subscribe
    public final void onCheckUserServerEvent(CheckSuccessEvent checkSuccessEvent) {
        this.cardPresenter.onTokenReceived(checkSuccessEvent);
    }

    @Override
    public void onClick(View view) {
        // Clicks do nothing unless isAdded() holds.
        if (isAdded()) {
            switch (view.getId()) {
                case R.id.delete_icon:
                    showDeleteCardDialog();
                    break;
                case R.id.help_icon:
                    // The help icon acts only while visible, since updateHelpVisibility may hide
                    // it.
                    if (view.getVisibility() == View.VISIBLE) {
                        openHelpPage();
                    }
                    break;
                case R.id.next_button:
                    onNextClicked();
                    break;
                case R.id.text_terms_use: {
                    // Saves typed text and sets needsRefresh before leaving for the terms page, as
                    // the other navigation paths do.
                    if (this.cardCreateFieldAdapter.getInputViewList() != null) {
                        ArrayList<EditText> eArrayList = this.cardCreateFieldAdapter.getInputViewList();
                        for (int i = 0; i < eArrayList.size(); i++) {
                            this.fieldValues.append(i, eArrayList.get(i).getText().toString());
                        }
                    }
                    this.needsRefresh = true;
                    FragmentActivity activity;
                    String termsOfUse;
                    termsCheck: {
                        // The card's terms URL is preferred; otherwise the selected organization
                        // card's is used. When neither exists, break leaves the switch and nothing
                        // opens.
                        if (this.card != null) {
                            if (!AppUtils.isEmptyOrNull(this.card.getTermsOfUse())) {
                                activity = getActivity();
                                termsOfUse = this.card.getTermsOfUse();
                                break termsCheck;
                            }
                        }
                        if (this.organization == null) {
                            break;
                        }
                        if (AppUtils.isEmptyOrNull(this.organization.getCards()
                                .get(Integer.valueOf(this.cardPosition).intValue()).getTermsOfUse())) {
                            break;
                        }
                        activity = getActivity();
                        termsOfUse = this.organization.getCards().get(Integer.valueOf(this.cardPosition).intValue())
                                .getTermsOfUse();
                    }
                    // The URL suffix from AppUtils is appended to the terms URL before it is
                    // opened.
                    AppUtils.openUrl(activity, termsOfUse + AppUtils.buildUrlSuffix());
                    break;
                }
                case R.id.tv_issued_type:
                    openIssuedTypePage();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Called by the Otto bus with the unlink response; cardPresenter handles it as the result of
     * the verification flow.
     */
    @Subscribe
    public final void onDeleteCardEvent(UnlinkResponseEvent unlinkResponseEvent) {
        this.cardPresenter.onEmailVerifyResult(unlinkResponseEvent);
    }

    /**
     * Called by the Otto bus when unlinking fails; cardPresenter handles it.
     */
    @Subscribe
    public final void onDeleteCardEventError(UnlinkErrorEvent unlinkErrorEvent) throws Exception {
        this.cardPresenter.onVerifyFailed(unlinkErrorEvent);
    }

    /**
     * Same session and snackbar handling as onCardDetailErrorEvent, for token request errors.
     */
    @Subscribe
    public final void onGetTokenErrorEvent(GetTokenErrorEvent getTokenErrorEvent) throws Exception {
        if (new ErrorMessages().getSessionErrorCodes().contains(getTokenErrorEvent.getCode())) {
            CharSequence successDashboard = this.sharedPreferences.getString(this.context, "SUCCESS_DASHBOARD");
            if (successDashboard.length() > 0) {
                AppUtils.handleSessionError(this.context, this.sharedPreferences, getTokenErrorEvent.getCode(),
                        getTokenErrorEvent.getMessage());
                return;
            }
        }
        String message = ErrorMessages.getJsonErrorMsgFromAsset(this.context, getTokenErrorEvent.getCode(),
                getTokenErrorEvent.getMessage());
        showSnackbar(message, true);
    }

    /**
     * Only a success status stores the token and sends the card; any other status is ignored.
     */
    @Subscribe
    public final void onGetTokenResponseEvent(GetTokenResponseEvent getTokenResponseEvent) {
        if ("success".equalsIgnoreCase(getTokenResponseEvent.getData().getStatus())) {
            String token = getTokenResponseEvent.getData().getToken();
            this.apiToken = token;
            issueCardWithToken(token);
        }
    }

    /**
     * Field errors returned by the server are shown by the adapter next to the matching inputs.
     */
    @Subscribe
    public final void onIssueCardServerErrorEvent(CardIssueError cardIssueError) {
        this.cardCreateFieldAdapter.showValidationErrors(cardIssueError.getErrors());
    }

    /**
     * Chooses the next screen from the server's next step action. confirm-update leads to a
     * signature screen or the confirmation screen, and upload-photo leads to the photo screen. Any
     * other action with a success status ends the flow.
     */
    @Subscribe
    public final void onIssueCardServerEvent(CardResult cardResult) {
        // Typed text is saved first, so coming back to this screen restores it.
        if (this.cardCreateFieldAdapter.getInputViewList() != null) {
            ArrayList<EditText> eArrayList = this.cardCreateFieldAdapter.getInputViewList();
            int size = eArrayList.size();
            for (int i = 0; i < size; i++) {
                this.fieldValues.append(i, eArrayList.get(i).getText().toString());
            }
        }
        if ("confirm-update".equalsIgnoreCase(cardResult.getCard().getNextStepAction())) {
            AbstractCardFragment.Companion headerCompanion = AbstractCardFragment.companion;
            String title = headerCompanion.getActionBarTitle();
            // When adding, the signature screen opens only if the returned card's design asks for
            // a signature and reports the card as active.
            if (this.context.getResources().getString(R.string.add_card_header).equalsIgnoreCase(title)) {
                Boolean signature = cardResult.getCard().getCard().getCardDesign().getSignature();
                if (signature) {
                    Boolean cardActive = cardResult.getCard().getCard().getCardDesign().getCardActive();
                    if (cardActive) {
                        AppUtils.replaceFragmentWithDeep(new CreateCardAddSignatureFragment(), requireActivity(),
                                CreateCardAddSignatureFragment.tag, new Bundle(), 0, this.organization, null,
                                cardResult.getCard().getCard(), this.apiToken, this.isAddCard, isInvitationMode(),
                                false);
                        return;
                    }
                }
            }
            String title2 = headerCompanion.getActionBarTitle();
            // When the title is the edit title, the signature requirement is read from the current
            // card, so card must be non-null on this path.
            if (this.context.getResources().getString(R.string.edit_card).equalsIgnoreCase(title2)) {
                Boolean signature = this.card.getCardDesign().getSignature();
                if (signature) {
                    AppUtils.replaceFragmentWithDeep(new CreateCardAddSignatureFragment(), requireActivity(),
                            CreateCardAddSignatureFragment.tag, new Bundle(), 0, this.organization, null,
                            cardResult.getCard().getCard(), this.apiToken, this.isAddCard, isInvitationMode(), false);
                    return;
                }
            }
            AppUtils.replaceFragmentWithDeep(new CreateCardConfirmInfoFragment(), requireActivity(),
                    PhotoUploadFragment.stepName2, new Bundle(), 0, this.organization, null,
                    cardResult.getCard().getCard(), this.apiToken, this.isAddCard, isInvitationMode(), false);
            return;
        }
        if (!"upload-photo".equalsIgnoreCase(cardResult.getCard().getNextStepAction())) {
            // On success the card flow ends and the dashboard, card and profile refresh flags are
            // set. The welcome activity is replaced by the dashboard; otherwise the whole back
            // stack is popped. A non-success status does nothing.
            if ("success".equalsIgnoreCase(cardResult.getCard().getStatus())) {
                UserSession.Companion userSessionCompanion = UserSession.Companion;
                userSessionCompanion.getInstance().setCardFlowActive(false);
                this.organization = null;
                userSessionCompanion.getInstance().setRefreshDashboard(true);
                userSessionCompanion.getInstance().setRefreshCards(true);
                userSessionCompanion.getInstance().setRefreshProfile(true);
                if ("com.dorbedex.dorbedex.WelcomeAddIdCard".equalsIgnoreCase(ActivityUtils.getTopActivityName(this.context))) {
                    AppUtils.startActivityAndFinish(getActivity(), DashboardNativeActivity.class, null, true);
                    return;
                }
                popFragmentBackStack();
            }
            return;
        }
        AppUtils.replaceFragmentWithDeep(new PhotoUploadFragment(), requireActivity(), PhotoUploadFragment.stepName2,
                new Bundle(), 0, this.organization, null, cardResult.getCard().getCard(), this.apiToken,
                this.isAddCard, isInvitationMode(), false);
    }

    @Override
    public void onCardSelected(Card card2) {
    }

    /**
     * Next is handled here as well, though onCreateOptionsMenu hides that item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.next_menu_item) {
            onNextClicked();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCardUpdated(Card card2) {
    }

    /**
     * Binds this fragment's views; the toolbar is looked up in the activity rather than in the
     * inflated view.
     */
    @Override
    public void bindViews(View mView) {
        super.bindViews(mView);
        View findViewById = requireActivity().findViewById(R.id.toolbar);
        this.toolbar = (Toolbar) findViewById;
        // 1 is View.IMPORTANT_FOR_ACCESSIBILITY_YES, so screen readers include the toolbar.
        this.toolbar.setImportantForAccessibility(1);
        View findViewById2 = mView.findViewById(R.id.nested_scrollview);
        this.nestedScrollView = (NestedScrollView) findViewById2;
        View findViewById3 = mView.findViewById(R.id.lnrRequired);
        this.lnrRequired = (LinearLayout) findViewById3;
        View findViewById4 = mView.findViewById(R.id.institute_name);
        this.tvInstituteName = (TextView) findViewById4;
        View findViewById5 = mView.findViewById(R.id.tv_organisation_type);
        this.tvOrganisationType = (TextView) findViewById5;
        View findViewById6 = mView.findViewById(R.id.tv_template_name);
        this.tvTemplateName = (TextView) findViewById6;
        View findViewById7 = mView.findViewById(R.id.next_button);
        this.tvNextButton = (TextView) findViewById7;
        AppUtils.setAccessibilityDescription(this.tvNextButton, getString(R.string.next) + " Button");
        // Next starts visible. inflateView may hide it afterwards for a card that is not editable.
        this.tvNextButton.setVisibility(View.VISIBLE);
        this.tvNextButton.setOnClickListener(this);
        View findViewById8 = mView.findViewById(R.id.iv_profile_image);
        this.ivProfileImage = (ImageView) findViewById8;
        View findViewById9 = mView.findViewById(R.id.rv_confirmation_fields);
        this.rvConfirmationFields = (RecyclerView) findViewById9;
        View findViewById10 = mView.findViewById(R.id.layout_confirm_page_card_image);
        this.layoutProfileParent = (RelativeLayout) findViewById10;
        View findViewById11 = mView.findViewById(R.id.relative_parent_card_detail);
        this.relativeParentCardDetail = (RelativeLayout) findViewById11;
        View findViewById12 = mView.findViewById(R.id.text_terms_use);
        this.tvTermsOfUse2 = (TextView) findViewById12;
        View findViewById13 = mView.findViewById(R.id.tv_privacy);
        this.txtPrivacy = (TextView) findViewById13;
        // Privacy text of 25 characters or more keeps its first 25 and gains an ellipsis. Example:
        // a 30-character text becomes 28 characters long.
        if (this.txtPrivacy.getText().length() >= 25) {
            String substring = this.txtPrivacy.getText().toString().substring(0, 25);
            this.txtPrivacy.setText(substring + "...");
        }
        View findViewById14 = mView.findViewById(R.id.tv_privacy_click_here);
        this.tvPrivacyClickHere = (TextView) findViewById14;
        AppUtils.setAccessibilityDescription(this.tvPrivacyClickHere, getString(R.string.data_privacy_commitment)
                + getString(R.string.learn_more) + getString(R.string.link));
        View findViewById15 = mView.findViewById(R.id.linear_issued_type);
        this.selfIssuedLayout = (LinearLayout) findViewById15;
        View findViewById16 = mView.findViewById(R.id.linear_data_privacy_commitment);
        this.dataPrivacyLayout = (LinearLayout) findViewById16;
        AppUtils.setAccessibilityDescription(this.dataPrivacyLayout, getString(R.string.data_privacy_commitment)
                + getString(R.string.learn_more) + getString(R.string.link));
        View findViewById17 = mView.findViewById(R.id.label_institution);
        this.labelInstitute = (TextView) findViewById17;
        // Flag 8 is Paint.UNDERLINE_TEXT_FLAG and style 1 is Typeface.BOLD, so the link is drawn
        // underlined and bold.
        this.tvPrivacyClickHere.setPaintFlags(this.tvPrivacyClickHere.getPaintFlags() | 8);
        this.tvPrivacyClickHere.setTypeface(this.tvPrivacyClickHere.getTypeface(), 1);
    }

    /**
     * Builds the screen. Java evaluates && before ||, so the form is populated when there is no
     * saved state and it was not reopened, or whenever needsRefresh is set. Example: returning
     * from the help page with needsRefresh true repopulates even with a bundle.
     */
    @Override
    public View inflateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View inflate = layoutInflater.inflate(R.layout.fragment_create_card_form_input, viewGroup, false);
        bindViews(inflate);
        setPresenter(new EventBusMarker());
        if (bundle == null && !this.reopened || this.needsRefresh) {
            this.needsRefresh = false;
            populateCardDetails();
        } else if ("com.dorbedex.dorbedex.WelcomeAddIdCard".equalsIgnoreCase(ActivityUtils.getTopActivityName(this.context))) {
            AppUtils.startActivityAndFinish(getActivity(), DashboardNativeActivity.class, null, true);
        } else {
            FragmentManager fragmentManager = requireActivity().getSupportFragmentManager();
            // The count is read once, and popBackStack() is called that many times.
            int backStackEntryCount = fragmentManager.getBackStackEntryCount();
            int i = 0;
            while (i < backStackEntryCount) {
                i++;
                fragmentManager.popBackStack();
            }
        }
        enableScrollBar();
        setupListeners();
        if (this.card != null) {
            String issuanceType = this.card.getIssuanceType();
            super.updateIssuedTypeView(issuanceType, this.isAddCard);
        } else if (this.organization != null) {
            String issuanceType2 = this.organization.getCards().get(Integer.parseInt(this.cardPosition)).getIssuanceType();
            super.updateIssuedTypeView(issuanceType2, this.isAddCard);
        }
        // The header is set up after population, so it can use the card values read from the
        // arguments.
        setupCardHeader(this.context, this.isAddCard);
        String deviceName = AppUtils.getDeviceName();
        // The keyboard listener is added only on devices whose name lacks the checked text; those
        // devices instead get a fixed 50 dp bottom margin below.
        if (!deviceName.contains("Chromebook")) {
            setupKeyboardListener();
        }
        String deviceName2 = AppUtils.getDeviceName();
        if (deviceName2.contains("Chromebook")) {
            LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(-1, -2);
            buttonLayoutParams.setMargins(0, 0, 0, (int) Math.round(AppUtils.dpToPx(this.context, 50)));
            FrameLayout nestedScrollView2 = this.nestedScrollView;
            nestedScrollView2.setLayoutParams(buttonLayoutParams);
        }
        if (this.card != null) {
            if (AppUtils.isEmptyOrNull(this.card.getTermsOfUse())) {
                // INVISIBLE rather than GONE keeps the terms view's space in the layout.
                this.tvTermsOfUse2.setVisibility(View.INVISIBLE);
            }
        }
        // When editing, Next is hidden only for a card that is not editable. When adding, the
        // visibility set in bindViews stays.
        if (!this.isAddCard) {
            if (this.card != null && !this.card.getCardEditable()) {
                this.tvNextButton.setVisibility(View.GONE);
            } else {
                this.tvNextButton.setVisibility(View.VISIBLE);
            }
        }
        // On the first step the privacy layout is shown, and the issued-type layout appears only
        // for a self-issued card. On the organization path card is null, so that layout stays
        // hidden.
        if (this.isFirstStep) {
            Card card4 = this.card;
            if ("self-issued".equalsIgnoreCase(card4 == null ? null : card4.getIssuanceType())) {
                this.selfIssuedLayout.setVisibility(View.VISIBLE);
            } else {
                this.selfIssuedLayout.setVisibility(View.GONE);
            }
            this.dataPrivacyLayout.setVisibility(View.VISIBLE);
        } else {
            this.selfIssuedLayout.setVisibility(View.GONE);
            this.dataPrivacyLayout.setVisibility(View.GONE);
        }
        // The required-fields hint follows hasRequiredFields, which is evaluated after population
        // has replaced cardFields.
        if (hasRequiredFields()) {
            this.lnrRequired.setVisibility(View.VISIBLE);
        } else {
            this.lnrRequired.setVisibility(View.GONE);
        }
        return inflate;
    }

    @Override
    public void setProgressVisible(boolean z) {
    }

    /**
     * Has no members besides its private constructor; its only instance is the static companion
     * field.
     */
    public static final class Companion {
        private Companion() {
        }
    }
}
