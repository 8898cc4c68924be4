/*
 * Lets the user change, clear or unlink the phone number saved in shared preferences, with the
 * server calls that each change needs. The menu action either clears the number through a profile
 * update or, for a new number of at least the minimum length, checks the number with the server
 * and then adds it as a credential. A long press or the delete button unlinks the saved number
 * through the same check. Server responses arrive as bus events in the @Subscribe methods, which
 * read the shared isAddCredential flag to pick the add or unlink path. On success, updateUI writes
 * the preferences and pops the back stack.
 */
package app.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.belvatro.CountrySelectionList;
import com.dorbedex.dorbedex.PhoneVerifyCodeActivity;

import io.id123.responderid.R;

import java.util.HashMap;
import java.util.Objects;

import app.common.DeviceIdProvider;
import app.common.DialogCallback;
import app.common.AppDialogs;
import app.common.ErrorMessages;
import app.common.RegionResolver;

import app.auth.CheckUserApi;
import app.auth.LoginPhoneDataErrorEvent;
import app.auth.LoginPhoneDataResponseEvent;



import app.verify.CredentialApi;
import app.verify.VerifyEmailDataResponse;
import app.verify.VerifyErrorEvent;

import app.credential.AddCredentialApi;
import app.credential.UnlinkErrorEvent;
import app.credential.UnlinkResponseEvent;





import analytics.Analytics;
import organizations.Organization;
import prefs.SharedPreferenceData;
import profile.ProfileErrorEvent;
import profile.ProfileResponseEvent;
import profile.ProfileService;
import requests.ProfileRequest;
import session.UserSession;
import app.common.AppUtils;
import androidx.core.view.MenuItemCompat;
import androidx.core.view.ViewCompat;
import com.squareup.otto.Subscribe;

/**
 * Fragment for allowing user to add, update & unlink the phone credential
 */

public final class EditPhoneFragment extends BaseFragment implements View.OnLongClickListener, TextWatcher, View.OnClickListener {
    /**
     * Public, static and not final, so one value is shared by every instance.
     * onCheckUserServerEvent overwrites it per flow, and onEditPhoneEvent passes it to the
     * verification screen.
     */
    public static String CLASS_TAG = "EditPhone";

    private Toolbar toolbar;
    private CoordinatorLayout mCoordinatorLayout;
    private TableRow mTableRowPhoneNumber,mTableRowCountryName;
    private EditText mEditPhoneNumberInput;
    private ImageView mImgDeleteButton;
    private TextView mTextNote,mTextCountryName,mTextCountryCode;
    /**
     * Set to true just before the add check and to false just before the unlink check. Every later
     * response handler reads it, so it must be set before checkUser is called.
     */
    private boolean isAddCredential;
    /**
     * Both maps live as long as the fragment and are reused on each failure; put overwrites the
     * same status and cause keys rather than adding to them.
     */
    private final HashMap<String, Object> addPhoneAnalyticsParams = new HashMap<>();
    private final HashMap<String, Object> unlinkPhoneAnalyticsParams = new HashMap<>();
    /**
     * mCountryName stays empty until a country is picked. mMinimumDigit is a string that
     * Integer.valueOf parses later. mPhoneNumber holds the saved country code joined to the saved
     * number, for example +1 plus 5551234567 gives +15551234567.
     */
    private String mCountryName="",mMinimumDigit="",mPhoneNumber="";
    private CheckUserApi checkUserApi = new CheckUserApi();
    private ProfileService profileService = new ProfileService();
    private SharedPreferenceData sharedPreferenceData = new SharedPreferenceData();
    private AddCredentialApi addCredentialApi = new AddCredentialApi();
    private CredentialApi credentialApi = new CredentialApi();



    @Override
    public void bindViews(View view) {
        // The toolbar belongs to the host activity, so it is looked up there and not in the
        // fragment view.
        toolbar = requireActivity().findViewById(R.id.toolbar);
        mCoordinatorLayout=view.findViewById(R.id.coordinatorLayout);
        mEditPhoneNumberInput = view.findViewById(R.id.edit_phone_input);
        mTableRowPhoneNumber =view.findViewById(R.id.phone_number_table);
        mImgDeleteButton=view.findViewById(R.id.delete_button);
        mTextNote=view.findViewById(R.id.note_text);
        mTableRowCountryName=view.findViewById(R.id.country_name_table);
        mTextCountryName=view.findViewById(R.id.text_country_name);
        mTextCountryCode=view.findViewById(R.id.country_code);
    }


    /**
     * Only wires the two click targets; both dispatch through onClick.
     */
    @Override
    public void resetState() {
        mImgDeleteButton.setOnClickListener(this);
        mTableRowCountryName.setOnClickListener(this);
       }

    @Override
    public View inflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // bindViews must run first, because every later step here uses the fields it fills.
        View view = inflater.inflate(R.layout.fragment_edit_phone_unlink, container,false /* attach */);
        bindViews(view);
        resetState();
        setupToolbar();
        setupNote();
        // A stored minimum digit count wins. Only an empty preference falls back to RegionResolver
        // using the saved country phone code.
        if (sharedPreferenceData.getString(getActivity(),"COUNTRY_PHONE_MINIMUM_DIGITS").length()>0){
            mMinimumDigit=sharedPreferenceData.getString(getActivity(),"COUNTRY_PHONE_MINIMUM_DIGITS");
        } else {
            mMinimumDigit=RegionResolver.getCountryNameOrMinimumDigit(getActivity(),sharedPreferenceData.getString(getActivity(),"COUNTRY_PHONE_CODE"),true);
        }
        // A long press on either the row or the input starts the unlink confirmation.
        mTableRowPhoneNumber.setOnLongClickListener(this);
        mEditPhoneNumberInput.setOnLongClickListener(this);
        mEditPhoneNumberInput.addTextChangedListener(this);
        // The text watcher is already attached, so setText on the input here fires
        // afterTextChanged once during setup.
        initCountryCode(mTextCountryCode,mEditPhoneNumberInput,sharedPreferenceData);
        // Baseline for deciding whether the entered number differs from the saved one.
        mPhoneNumber=sharedPreferenceData.getString(getActivity(),"COUNTRY_PHONE_CODE")+sharedPreferenceData.getString(getActivity(),"PHONE_NUMBER");
        return view;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.delete_button:
                showConfirmationDialog();
                break;
            case R.id.country_name_table:
                AppUtils.hideKeyboardForView(getActivity(),view);
                // Request code 18 is matched in onActivityResult to read the picked country.
                AppUtils.startActivityForResultWithAnim(getActivity(), CountrySelectionList.class,18,true);
                break;
        }
    }

    @Override
    public boolean onLongClick(View view) {
        showConfirmationDialog();
        // Returning true consumes the long press, so no default long-click action such as text
        // selection follows.
        return true;
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Every edit rechecks the menu state against the saved number and the minimum digit count.
        initEnableDisableSaveButton();
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }
    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    // Get Callback from CountrySelectionList and update TextView accordingly
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 18 is the country picker result and 33 the phone verification result; a cancelled result
        // changes nothing in either case.
        switch (requestCode) {
            case 18:
                if (resultCode == Activity.RESULT_OK) {
                    assert data != null;
                    // The picker list is read by index: 1 is the dialing code shown, 3 the name
                    // shown, 0 the value later saved as COUNTRY_ALPHABETIC_CODE, and 2 the minimum
                    // digit count.
                    mTextCountryCode.setText(Objects.requireNonNull(data.getStringArrayListExtra("KEY_ARRAY_DATA")).get(1));
                    mTextCountryName.setText(Objects.requireNonNull(data.getStringArrayListExtra("KEY_ARRAY_DATA")).get(3));
                    mCountryName = Objects.requireNonNull(data.getStringArrayListExtra("KEY_ARRAY_DATA")).get(0);
                    mMinimumDigit = Objects.requireNonNull(data.getStringArrayListExtra("KEY_ARRAY_DATA")).get(2);
                    // Rechecked because both the country code and the minimum length may have
                    // changed.
                    initEnableDisableSaveButton();
                }
                break;
            case 33:
                if (resultCode == Activity.RESULT_OK) {
                    // Verification succeeded, so the new or removed number is persisted and the
                    // screen closes.
                    updateUI();
                }
                break;
        }
    }
    private void setupNote(){
        String note = getActivity().getString(R.string.note) + " " + getActivity().getString(R.string.long_press_to_unlink);
        // append adds to any text the layout already holds instead of replacing it.
        mTextNote.append(note);
    }

    private void setupToolbar() {
        // getSupportActionBar is not null-checked, so the host activity must provide a support
        // action bar.
        Objects.requireNonNull((AppCompatActivity) getActivity())
                .getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Objects.requireNonNull((AppCompatActivity) getActivity())
                .getSupportActionBar().setDisplayShowHomeEnabled(true);
        Objects.requireNonNull((AppCompatActivity) getActivity())
                .getSupportActionBar().setTitle(getString(R.string.update_phone_number));
        toolbar.setContentDescription(getString(R.string.update_phone_number));
        ViewCompat.setAccessibilityHeading(toolbar, true);
    }

    /**
     * Confirmation Dialog
     */
    private void showConfirmationDialog(){
        // The keyboard is hidden first so it does not cover the dialog.
        AppUtils.hideKeyboardFromActivity(getActivity());
        new AppDialogs(getActivity(),getResources().getString(R.string.confirmed_required),
                getResources().getString(R.string.this_number_is_currently_set_as),
                Objects.requireNonNull(getActivity()).getResources().getString(R.string.yes_continue),
                Objects.requireNonNull(getActivity()).getResources().getString(android.R.string.cancel),
                new DialogCallback() {
                    @Override
                    public void onNegativeButton() {

                    }
                    @Override
                    public void onOptionSelected(int selectedPosition, String selectedText, String id, Organization organization) {

                    }
                    @Override
                    public void onPositiveButton() {
                        // Marks the unlink path before the request so the response handlers take
                        // the unlink branches.
                        isAddCredential =false;
                        // The check uses the saved code and number from preferences, not what is
                        // typed, because this removes the saved credential.
                        checkUserApi.checkUser(getActivity(),"YOUR_APP_ID",AppUtils.getVersionString(getActivity(),false),
                                getActivity().getResources().getString(R.string.app_type),
                                sharedPreferenceData.getString(getActivity(),"COUNTRY_PHONE_CODE")+sharedPreferenceData.getString(getActivity(),"PHONE_NUMBER"),
                                "phone",new DeviceIdProvider().getDeviceId(getActivity()),EditPhoneFragment.this,
                                sharedPreferenceData.getString(getActivity(),"DEFAULT_REGION"));
                    }

                    @Override
                    public void onTextEntered(@NonNull CharSequence input) {
                    }
                });

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first keeps items from an earlier inflation from being duplicated.
        menu.clear();
        inflater.inflate(R.menu.fragment_edit_phone, menu);
        super.onCreateOptionsMenu(menu, inflater);
        MenuItemCompat.setContentDescription(menu.findItem(R.id.edit_phone_menu_item), getString(R.string.done) + getString(R.string.button));
        AppUtils.style_menu_items(getActivity(), menu);
    }

    /**
     * Asks for confirmation before clearing or updating the phone number
     *
     * @param item MenuItem : on which menuItem click and perform their task
     * @return true or false
     */

    @Override
    @SuppressLint("StringFormatInvalid")
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Only the done item is handled here; it returns true even when nothing happens, so the
        // event does not reach super.
        int id = item.getItemId();
        if (id == R.id.edit_phone_menu_item) {
            AppUtils.hideKeyboardFromActivity(getActivity());
            // An empty input means removing the number, which goes through a profile update
            // instead of the credential check.
            if (mEditPhoneNumberInput.getText().toString().length() == 0){
                showConfirmationDialogWithoutNumber();
            }
            else if (!mPhoneNumber.equalsIgnoreCase(mTextCountryCode.getText().toString() + mEditPhoneNumberInput.getText().toString())){
                // mMinimumDigit must hold a decimal integer here; with 10 as the minimum, a
                // 9-digit entry gets the invalid-number snackbar and a 10-digit entry gets the
                // dialog.
                if (mEditPhoneNumberInput.getText().toString().length() >= Integer.valueOf(mMinimumDigit)){
                    new AppDialogs(getActivity(),getResources().getString(R.string.confirmed_required),
                            getResources().getString(R.string.are_you_sure_you_want_to_update_your_phone_number_to,mTextCountryCode.getText()+" "+ mEditPhoneNumberInput.getText()),
                            Objects.requireNonNull(getActivity()).getResources().getString(R.string.yes_continue),
                            Objects.requireNonNull(getActivity()).getResources().getString(R.string.edit_cancel),
                            new DialogCallback() {
                                @Override
                                public void onNegativeButton() {

                                }
                                @Override
                                public void onOptionSelected(int selectedPosition, String selectedText, String id, Organization organization) {

                                }
                                @Override
                                public void onPositiveButton() {
                                    // Marks the add path before the request so the response
                                    // handlers take the add branches.
                                    isAddCredential =true;
                                    // Here the typed number is checked, not the saved one.
                                    checkUserApi.checkUser(getActivity(),"YOUR_APP_ID",AppUtils.getVersionString(getActivity(),false),
                                            getActivity().getResources().getString(R.string.app_type),
                                            mTextCountryCode.getText().toString() + mEditPhoneNumberInput.getText().toString(),
                                            "phone",new DeviceIdProvider().getDeviceId(getActivity()),EditPhoneFragment.this,
                                            sharedPreferenceData.getString(getActivity(),"DEFAULT_REGION"));
                                }

                                @Override
                                public void onTextEntered(@NonNull CharSequence input) {

                                }
                            });
                }
                else {
                    AppUtils.showSnackbarOnLayout(mCoordinatorLayout,Objects.requireNonNull(getActivity()).getResources()
                            .getString(R.string.invalid_phone_number_msg), true);
                }
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Confirmation Dialog
     */
    private void showConfirmationDialogWithoutNumber(){
        AppUtils.hideKeyboardFromActivity(getActivity());
        new AppDialogs(getActivity(),getResources().getString(R.string.confirmed_required),
                getResources().getString(R.string.set_empty_phone_no_dialog_message),
                Objects.requireNonNull(getActivity()).getResources().getString(R.string.yes_continue),
                Objects.requireNonNull(getActivity()).getResources().getString(android.R.string.cancel),
                new DialogCallback() {
                    @Override
                    public void onNegativeButton() {

                    }
                    @Override
                    public void onOptionSelected(int selectedPosition, String selectedText, String id, Organization organization) {

                    }
                    @Override
                    public void onPositiveButton() {
                        // An empty phone number in the profile request clears the saved number on
                        // the server side of this flow.
                        ProfileRequest profileRequest = new ProfileRequest.Builder()
                                .phoneNumber("")
                                .build();
                        profileService.updateProfile(getActivity(), "YOUR_APP_ID",AppUtils.getVersionString(getActivity(),false),
                                getActivity().getResources().getString(R.string.app_type),sharedPreferenceData.getString(getActivity(), "USER_TOKEN"),
                                sharedPreferenceData.getString(getActivity(),"DEVICE_TOKEN"),"update",profileRequest,
                                "", "", null,EditPhoneFragment.this, sharedPreferenceData.getString(getActivity(),"DEFAULT_REGION"));
                    }

                    @Override
                    public void onTextEntered(@NonNull CharSequence input) {
                    }
                });
    }
    @Subscribe
    public void onEditPhoneEvent(UnlinkResponseEvent unLinkResponseEvent) {
        // On success, opens code verification with the typed number (the saved one for an unlink)
        // and the CLASS_TAG set by onCheckUserServerEvent. The outcome returns under request code 33.
        if ("success".equalsIgnoreCase(unLinkResponseEvent.getResponse().getStatus())) {
            // Logs only the attempt; success is logged in updateUI once verification returns. A
            // non-success status does nothing here.
            Analytics.logEvent(isAddCredential? Analytics.ADD_PHONE_SCREEN : Analytics.UNLINK_PHONE_SCREEN, "status", "attempt");
            AppUtils.startActivityForResultTwoExtras(getActivity(), PhoneVerifyCodeActivity.class,
                    new Bundle(), "PHONE_NUMBER_BUNDLE_KEY", isAddCredential ? mTextCountryCode.getText()+mEditPhoneNumberInput.getText().toString()
                            : sharedPreferenceData.getString(getActivity(),"COUNTRY_PHONE_CODE")+sharedPreferenceData.getString(getActivity(),"PHONE_NUMBER"),
                    "CLASS_TAG",CLASS_TAG,33,true);
        }
    }
    @Subscribe
    public void onEditPhoneEventError(UnlinkErrorEvent unlinkErrorEvent) throws Exception {
        // Shared error policy: a retry code with a non-empty SUCCESS_DASHBOARD value goes to
        // handleSessionError; every other case shows the mapped message in a snackbar.
        boolean isRetry=new ErrorMessages().getRetryErrorCodes().contains(unlinkErrorEvent.getErrorCode());
        if (isRetry){
            if (sharedPreferenceData.getString(getActivity(),"SUCCESS_DASHBOARD").length()>0){
                AppUtils.handleSessionError(getActivity(), sharedPreferenceData, unlinkErrorEvent.getErrorCode(),unlinkErrorEvent.getErrorMessage());
            } else {
                AppUtils.showSnackbarOnLayout(mCoordinatorLayout, ErrorMessages.getErrorMessage(getActivity(),unlinkErrorEvent.getErrorCode(),unlinkErrorEvent.getErrorMessage()), true);
            }
        } else {
            AppUtils.showSnackbarOnLayout(mCoordinatorLayout, ErrorMessages.getErrorMessage(getActivity(),unlinkErrorEvent.getErrorCode(),unlinkErrorEvent.getErrorMessage()), true);
        }
        // The failure is logged whichever branch handled the error.
        Analytics.logEvent(isAddCredential? Analytics.ADD_PHONE_SCREEN : Analytics.UNLINK_PHONE_SCREEN, "status", "failure");
    }
    @SuppressLint("StaticFieldLeak")
    @Subscribe
    public void onProfileUpdateResponseEvent(ProfileResponseEvent mProfileResponseEvent) {
        if ("success".equalsIgnoreCase(mProfileResponseEvent.getResponse().getStatus())) {
            // Only the number is cleared; the saved country code is kept.
            sharedPreferenceData.putString(getActivity(),"PHONE_NUMBER",null);
            Analytics.logEvent(Analytics.UNLINK_PHONE_SCREEN, "status", "success");
            // No verification step here, so the screen closes at once.
            Objects.requireNonNull(getActivity()).getSupportFragmentManager().popBackStack();
        }
    }
    @Subscribe
    public void onProfileUpdateErrorEvent(ProfileErrorEvent profileErrorEvent) throws Exception {
        boolean isRetry=new ErrorMessages().getRetryErrorCodes().contains(profileErrorEvent.getErrorCode());
        if (isRetry){
            if (sharedPreferenceData.getString(getActivity(),"SUCCESS_DASHBOARD").length()>0){
                AppUtils.handleSessionError(getActivity(), sharedPreferenceData, profileErrorEvent.getErrorCode(),profileErrorEvent.getErrorMessage());
            } else {
                AppUtils.showSnackbarOnLayout(mCoordinatorLayout, ErrorMessages.getErrorMessage(getActivity(),profileErrorEvent.getErrorCode(),profileErrorEvent.getErrorMessage()), true);
            }
        } else {
            AppUtils.showSnackbarOnLayout(mCoordinatorLayout, ErrorMessages.getErrorMessage(getActivity(),profileErrorEvent.getErrorCode(),profileErrorEvent.getErrorMessage()), true);
        }
        // Profile errors are logged under the profile screen, not the add or unlink screens.
        Analytics.logEvent(Analytics.PROFILE_SCREEN, "status", "failure");
    }
    @Subscribe
    public void onVerifyResponseEvent(VerifyEmailDataResponse verifyEmailDataResponse) {
        if ("success".equalsIgnoreCase(verifyEmailDataResponse.getData().getStatus())){
            // Tokens from the response are saved before updateUI writes the phone preferences and
            // closes the screen.
            AppUtils.saveTokens(getActivity(),verifyEmailDataResponse,sharedPreferenceData);
            updateUI();
        }
    }
    @Subscribe
    public void onVerifyErrorEvent(VerifyErrorEvent verifyErrorEvent) throws Exception {
        // Like the other error handlers, a code outside the retry list shows a snackbar.
        if (new ErrorMessages().getRetryErrorCodes().contains(verifyErrorEvent.getErrorCode())){
            if (sharedPreferenceData.getString(getActivity(),"SUCCESS_DASHBOARD").length()>0){
                AppUtils.handleSessionError(getActivity(), sharedPreferenceData, verifyErrorEvent.getErrorCode(),verifyErrorEvent.getErrorMessage());
            } else {
                AppUtils.showSnackbarOnLayout(mCoordinatorLayout, ErrorMessages.getErrorMessage(getActivity(),verifyErrorEvent.getErrorCode(),verifyErrorEvent.getErrorMessage()), true);
            }
        } else {
            AppUtils.showSnackbarOnLayout(mCoordinatorLayout, ErrorMessages.getErrorMessage(getActivity(),verifyErrorEvent.getErrorCode(),verifyErrorEvent.getErrorMessage()), true);
        }
        // The cause logged is the same mapped message the user sees.
        if (isAddCredential){
            addPhoneAnalyticsParams.put("status", "failure");
            addPhoneAnalyticsParams.put("cause", ErrorMessages.getErrorMessage(getActivity(),verifyErrorEvent.getErrorCode(),verifyErrorEvent.getErrorMessage()));
            Analytics.logEventWithParams(Analytics.ADD_PHONE_SCREEN, addPhoneAnalyticsParams);
        } else {
            unlinkPhoneAnalyticsParams.put("status", "failure");
            unlinkPhoneAnalyticsParams.put("cause", ErrorMessages.getErrorMessage(getActivity(),verifyErrorEvent.getErrorCode(),verifyErrorEvent.getErrorMessage()));
            Analytics.logEventWithParams(Analytics.UNLINK_PHONE_SCREEN, unlinkPhoneAnalyticsParams);
        }
    }
    @Subscribe
    public void onCheckUserServerEvent(LoginPhoneDataResponseEvent loginPhoneDataResponseEvent) {
        if (isAddCredential){
            // The add continues only when registered is "false"; any other value shows the
            // already-linked dialog and stores nothing.
            if ("false".equalsIgnoreCase(loginPhoneDataResponseEvent.getResponse().getData().getRegistered())){
                // AUTH_TOKEN is stored before the status check; the changeCredential call below
                // reads it back from preferences.
                sharedPreferenceData.putString(getActivity(),"AUTH_TOKEN", loginPhoneDataResponseEvent.getResponse().getData().getAuthToken());
                // A success status goes straight to changeCredential; any other status first
                // verifies the credential with the returned token.
                if ("success".equalsIgnoreCase(loginPhoneDataResponseEvent.getResponse().getStatus())){
                    addCredentialApi.changeCredential(getActivity(),"YOUR_APP_ID",AppUtils.getVersionString(getActivity(),false),
                            getActivity().getResources().getString(R.string.app_type),sharedPreferenceData.getString(getActivity(),"AUTH_TOKEN"),
                            "add-credential",new DeviceIdProvider().getDeviceId(getActivity()),sharedPreferenceData.getString(getActivity(),"USER_TOKEN"),
                            sharedPreferenceData.getString(getActivity(),"DEVICE_TOKEN"),mTextCountryCode.getText()+mEditPhoneNumberInput.getText().toString(),
                            EditPhoneFragment.this,sharedPreferenceData.getString(getActivity(),"DEFAULT_REGION"));
                }
                else {
                    Analytics.logEvent(Analytics.ADD_PHONE_SCREEN, "status", "attempt");
                    credentialApi.verifyCredential(getActivity(),"YOUR_APP_ID",  loginPhoneDataResponseEvent.getResponse().getData().getAuthToken(),"add-credential", new DeviceIdProvider().getDeviceId(getActivity()),sharedPreferenceData.getString(getActivity(), "USER_TOKEN"),sharedPreferenceData.getString(getActivity(),"DEVICE_TOKEN"),AppUtils.getVersionString(getActivity(),false),getResources().getString(R.string.app_type),EditPhoneFragment.this);
                }
                // The tag and session action are set in both sub-branches, so the later
                // verification screen knows which flow it serves.
                CLASS_TAG="EditPhoneFragmentForEditPhone";
                UserSession.Companion.getInstance().setCredentialAction("add-credential");
            } else {
                new AppDialogs(getActivity(),getActivity().getResources().getString(R.string.error_title),getActivity().getResources().getString(R.string.this_phone_number_already_linked),getActivity().getResources().getString(android.R.string.ok),new EmptyDialogCallback());
            }
        } else {
            // The unlink path has no registered check; it always stores the token and continues.
            sharedPreferenceData.putString(getActivity(),"AUTH_TOKEN", loginPhoneDataResponseEvent.getResponse().getData().getAuthToken());
            if ("success".equalsIgnoreCase(loginPhoneDataResponseEvent.getResponse().getStatus())){
                addCredentialApi.changeCredential(getActivity(),"YOUR_APP_ID",AppUtils.getVersionString(getActivity(),false),
                        getActivity().getResources().getString(R.string.app_type),sharedPreferenceData.getString(getActivity(),"AUTH_TOKEN"),
                        "unlink-credential",new DeviceIdProvider().getDeviceId(getActivity()),sharedPreferenceData.getString(getActivity(),"USER_TOKEN"),
                        sharedPreferenceData.getString(getActivity(),"DEVICE_TOKEN"),sharedPreferenceData.getString(getActivity(),"COUNTRY_PHONE_CODE")+sharedPreferenceData.getString(getActivity(),"PHONE_NUMBER"),
                        EditPhoneFragment.this,sharedPreferenceData.getString(getActivity(),"DEFAULT_REGION"));
            }
            else {
                Analytics.logEvent(Analytics.UNLINK_PHONE_SCREEN, "status", "attempt");
                credentialApi.verifyCredential(getActivity(),"YOUR_APP_ID",  loginPhoneDataResponseEvent.getResponse().getData().getAuthToken(),"unlink-credential",
                        new DeviceIdProvider().getDeviceId(getActivity()),sharedPreferenceData.getString(getActivity(), "USER_TOKEN"),sharedPreferenceData.getString(getActivity(),"DEVICE_TOKEN"),
                        AppUtils.getVersionString(getActivity(),false),getResources().getString(R.string.app_type),EditPhoneFragment.this);
            }
            CLASS_TAG="EditPhoneFragmentForUnLink";
            UserSession.Companion.getInstance().setCredentialAction("unlink-credential");
        }
    }
    @Subscribe
    public void onCheckUserErrorEvent(LoginPhoneDataErrorEvent loginPhoneDataErrorEvent) throws Exception {
        // Same policy as the other error handlers, but no analytics event is logged.
        boolean isRetry=new ErrorMessages().getRetryErrorCodes().contains(loginPhoneDataErrorEvent.getErrorCode());
        if (isRetry){
            if (sharedPreferenceData.getString(getActivity(),"SUCCESS_DASHBOARD").length()>0){
                AppUtils.handleSessionError(getActivity(), sharedPreferenceData, loginPhoneDataErrorEvent.getErrorCode(),loginPhoneDataErrorEvent.getErrorMessage());
            } else {
                AppUtils.showSnackbarOnLayout(mCoordinatorLayout, ErrorMessages.getErrorMessage(getActivity(),loginPhoneDataErrorEvent.getErrorCode(),loginPhoneDataErrorEvent.getErrorMessage()), true);
            }
        } else {
            AppUtils.showSnackbarOnLayout(mCoordinatorLayout, ErrorMessages.getErrorMessage(getActivity(),loginPhoneDataErrorEvent.getErrorCode(),loginPhoneDataErrorEvent.getErrorMessage()), true);
        }
    }
    // Compare the entered number with the saved one
    private void initEnableDisableSaveButton(){
        // Reloaded from preferences each time, so the comparison uses the latest saved value.
        mPhoneNumber=sharedPreferenceData.getString(getActivity(),"COUNTRY_PHONE_CODE")+sharedPreferenceData.getString(getActivity(),"PHONE_NUMBER");
        // Integer.valueOf throws when mMinimumDigit is not numeric, for example when empty; the
        // catch keeps a text change from crashing.
        try {
            if (!mPhoneNumber.equalsIgnoreCase(mTextCountryCode.getText().toString() + mEditPhoneNumberInput.getText().toString())) {
                if ((mEditPhoneNumberInput.getText().toString().length() >= Integer.valueOf(mMinimumDigit))) {
                    setHasOptionsMenu(false);
                } else {
                    setHasOptionsMenu(false);
                }
            } else {
                setHasOptionsMenu(false);
            }
            setHasOptionsMenu(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    // Initialize country code and phone number values
    private void initCountryCode(TextView textCountryCode,EditText phoneInput,SharedPreferenceData sharedPref){
        // Fills the country code, number and country name from preferences; the false flag asks
        // RegionResolver for the name, while true in inflateView asks for the minimum digits.
        textCountryCode.setText(sharedPref.getString(getActivity(),"COUNTRY_PHONE_CODE").toString());
        phoneInput.setText(sharedPref.getString(getActivity(),"PHONE_NUMBER"));
        mTextCountryName.setText(RegionResolver.getCountryNameOrMinimumDigit(getActivity(),sharedPref.getString(getActivity(),"COUNTRY_ALPHABETIC_CODE"),false));
   }
    private void updateUI(){
        // Runs only after a successful verification, either returned under request code 33 or
        // through onVerifyResponseEvent.
        if (isAddCredential){
            // If no country was picked, mCountryName is derived from the saved code and the
            // preference is left as is; a picked country is saved.
            if (mCountryName.length() == 0){
                mCountryName=RegionResolver.getCountryNameOrMinimumDigit(getActivity(),sharedPreferenceData.getString(getActivity(),"COUNTRY_ALPHABETIC_CODE"),false);
            } else {
                sharedPreferenceData.putString(getActivity(),"COUNTRY_ALPHABETIC_CODE",mCountryName);
            }
            // The shown code and typed number become the new saved pair.
            sharedPreferenceData.putString(getActivity(),"COUNTRY_PHONE_CODE",mTextCountryCode.getText().toString());
            sharedPreferenceData.putString(getActivity(),"PHONE_NUMBER",
                    mEditPhoneNumberInput.getText().toString());
        } else {
            // The unlink path clears only the number; the country code stays stored.
            sharedPreferenceData.putString(getActivity(),"PHONE_NUMBER",null);
        }
        Analytics.logEvent(isAddCredential? Analytics.ADD_PHONE_SCREEN : Analytics.UNLINK_PHONE_SCREEN, "status", "success");
        // Closes this screen after the success is logged.
        Objects.requireNonNull(getActivity()).getSupportFragmentManager().popBackStack();
    }
}
