package com.dorbedex.dorbedex;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.res.ResourcesCompat;

import com.utilities.OtpEditText;

import java.util.HashMap;
import java.util.Objects;

import io.id123.responderid.R;

import analytics.Analytics;


import app.auth2.DashboardErrorEvent;
import app.auth2.SyncManager;
import app.auth2.SyncSuccessEvent;



import app.auth.AuthErrorEvent;
import app.auth.AuthResponseHolder;
import app.auth.EmailChangeRequest;


import session.UserSession;

import app.common.AppDialogs;
import app.common.AppUtils;
import app.common.CustomTypefaceSpan;
import app.common.DeviceIdProvider;
import app.common.DialogCallback;
import app.common.ErrorMessages;
import app.common.LocaleHelper;
import app.auth.LoginPhoneDataErrorEvent;
import app.auth.LoginPhoneDataResponseEvent;
import app.credential.UnlinkErrorEvent;
import app.credential.UnlinkResponseEvent;
import organizations.Organization;
import com.squareup.otto.Subscribe;
import kotlin.text.StringsKt;

/**
 * Acts as its own key listener, text watcher and click listener, so the Enter key, typing in the
 * code field and the verify button all end in submitVerificationCode, and the resend link ends in
 * the confirmation dialog.
 */
public final class PhoneVerifyCodeActivity extends BaseActivity implements View.OnKeyListener, TextWatcher,
        View.OnClickListener {
    private Toolbar toolbar;
    private TextView resendLinkView;
    private TextView phoneVerifyText;
    private TextView verifyButton;
    private OtpEditText verificationEditText;
    private CoordinatorLayout coordinatorLayout;
    private RelativeLayout relativeLayoutParent;
    private LinearLayout linearLayoutParent;
    /**
     * These maps are final fields that are only ever added to, so keys such as status, cause and
     * action stay from one callback to the next and are overwritten rather than cleared.
     */
    private final HashMap<String, Object> genericEventParams = new HashMap<>();
    private final HashMap<String, Object> phoneCredentialParams = new HashMap<>();
    private final HashMap<String, Object> addPhoneEventParams = new HashMap<>();
    private final HashMap<String, Object> editPhoneEventParams = new HashMap<>();
    private final HashMap<String, Object> unlinkPhoneEventParams = new HashMap<>();
    private final HashMap<String, Object> analyticsParams = new HashMap<>();
    private app.verify.CredentialApi verifyEmailController = new app.verify.CredentialApi();
    /**
     * Preference store used by key for every value passed between requests here: AUTH_TOKEN,
     * SUCCESS_DASHBOARD, USER_TOKEN, DEVICE_TOKEN, EMAIL_ID and DEFAULT_REGION among others.
     */
    private prefs.SharedPreferenceData sharedPreferenceData2 = new prefs.SharedPreferenceData();
    private EmailChangeRequest phoneAuthController = new EmailChangeRequest();
    private app.credential.AddCredentialApi otpVerifyController = new app.credential.AddCredentialApi();
    private SyncManager dashboardController = new SyncManager();
    /**
     * Compared case-insensitively against AddAPhoneFragment, EditPhoneFragmentForEditPhone and
     * LoginPhoneFragment; any other value, including empty or null, takes the final else branch of
     * each comparison.
     */
    private String classTag = "";
    /**
     * Filled by resolvePhoneNumber; shown in the prompt and the resend snackbar, sent as the phone
     * in a resend, and sent as the identifier value in addCredential.
     */
    private String phoneNumber = "";
    /**
     * Set when a deep link supplies the code, so afterTextChanged does not submit it a second
     * time. Nothing resets it, so after one auto-fill a manually typed six-digit code is not
     * auto-submitted either and needs the button or Enter.
     */
    private boolean otpAutoFilled;

    /*
    * otp textfield text watcher , whenever ot text field watch 6 digit automatically otp fill and submit button hit
    * */

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Submits as soon as the field holds exactly six characters: typing the sixth digit of
        // 123456 sends one request, while a seventh character (length 7) or deleting back to five
        // sends none.
        if (String.valueOf(verificationEditText.getText()).length() == 6) {
            if(!otpAutoFilled) {
                submitVerificationCode();
            }
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_container_phone_verification;
    }

    @Override
    public void initViews() {
        // The base setup runs first, and the click listeners are attached only after all view
        // fields are looked up, because setOnClickListeners dereferences verifyButton and
        // resendLinkView.
        super.initViews();
        resendLinkView = findViewById(R.id.resend_link);
        toolbar = findViewById(R.id.toolbar);
        verifyButton = findViewById(R.id.verify_button);
        verificationEditText = findViewById(R.id.verificationInput);
        phoneVerifyText = findViewById(R.id.phone_verify_text);
        coordinatorLayout = findViewById(R.id.coordinatorLayout);
        relativeLayoutParent = findViewById(R.id.relative_email_selection_popup);
        linearLayoutParent = findViewById(R.id.linear_email_selection_popup);
        setOnClickListeners();
    }

    @Override
    public void onIntentReceived(Bundle savedInstanceState, Intent intent) {
        try {
            super.onIntentReceived(savedInstanceState, intent);
            // Order matters here: the toolbar must be the support action bar before setupActionBar
            // reads it, and resolvePhoneNumber must set classTag and phoneNumber before
            // setupPhoneVerifyText branches on them.
            setSupportActionBar(toolbar);
            setupActionBar();
            resolvePhoneNumber();
            verificationEditText.setOnKeyListener(this);
            // Once the watcher is attached, any later setText on the field, including the
            // deep-link fill in onNewIntent, also passes through afterTextChanged.
            verificationEditText.addTextChangedListener(this);
            setupPhoneVerifyText();
            // The toolbar's up arrow closes the screen through the same AppUtils.closeActivity
            // call that the back press uses.
            toolbar.setNavigationOnClickListener(view -> AppUtils.closeActivity(PhoneVerifyCodeActivity.this));
            setupResendLink();
            // Replays the launching intent through onNewIntent, so a deep link that starts this
            // activity gets the same otp fill and submit as one delivered to a running instance.
            onNewIntent(getIntent());
        } catch (Exception e) {

        }
    }

    /**
     * on back press finish activity.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // AppUtils.closeActivity is called after the default back handling has already run.
        AppUtils.closeActivity(this);
    }

    @Override
    protected void onResumeScreen() {

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the stored locale, so strings resolved by this activity come
        // from that locale's resources.
        super.attachBaseContext(LocaleHelper.setLocale(newBase, LocaleHelper.getLocale(newBase)));
    }

    @Override
    protected void beforePause() {

    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        // Only the key-down half of an Enter press submits, so one press sends one request rather
        // than two; returning false lets the field still handle the key normally.
        if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
            submitVerificationCode();
        }
        return false;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.verify_button) {
            submitVerificationCode();
        } else if (id == R.id.resend_link) {
            // The resend path asks for confirmation first; only onPositiveButton does any work,
            // and the other callbacks are left empty.
            new AppDialogs(PhoneVerifyCodeActivity.this, getResources().getString(R.string.didnt_received_the_code_yet),
                    getResources().getString(R.string.do_you_want_to_try_resending_the_code), getResources().getString(R.string.yes_continue),
                    getResources().getString(R.string.cancel), new DialogCallback() {
                @Override
                public void onTextEntered(CharSequence input) {

                }

                @Override
                public void onOptionSelected(int position, String selectData, String selectDataUrl, Organization organization) {

                }

                @Override
                public void onPositiveButton() {
                    try {
                        // The action label follows classTag: Add Phone Number, Change Phone
                        // Number, or Unlink Phone for any other tag, including LoginPhoneFragment
                        // and an empty tag. The label stays in analyticsParams and is logged with
                        // RESEND_CODE once the resend succeeds.
                        if (StringsKt.equals(classTag, "AddAPhoneFragment", true)) {
                            analyticsParams.put("action", "Add Phone Number");
                        } else if (StringsKt.equals(classTag, "EditPhoneFragmentForEditPhone", true)) {
                            analyticsParams.put("action", "Change Phone Number");
                        } else {
                            analyticsParams.put("action", "Unlink Phone");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Requests a fresh code for the same phoneNumber with type phone; success is
                    // handled in onAuthenticationEvent, which stores the new AUTH_TOKEN, and
                    // failure in onAuthenticationEventError, which only shows a snackbar.
                    String version = AppUtils.getVersionString(PhoneVerifyCodeActivity.this, false);
                    String channel = getResources().getString(R.string.app_type);
                    String phone = phoneNumber;
                    String type = "phone";
                    String id = new DeviceIdProvider().getDeviceId(PhoneVerifyCodeActivity.this);
                    requestPhoneAuth(PhoneVerifyCodeActivity.this, "responderid123", version, channel, phone, type, id);
                }

                @Override
                public void onNegativeButton() {

                }
            });
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent, so getIntent below and later reads of the intent see this
        // intent's data and not the one that first launched the screen.
        setIntent(intent);
        String type = null;
        if (getIntent().getData() != null) {
            Uri data = getIntent().getData();
            // The whole URI is turned into text and checked only for the substring otp anywhere in
            // it, whether in the host, the path or the query.
            type = String.valueOf(data);
        }
        if (type != null) {
            if (type.contains("otp")) {
                String otp = AppUtils.getQueryParam(this, "otp");
                if (!AppUtils.isEmptyOrNull(otp)) {
                    // Only a six-character otp is filled and submitted; a value such as 12345 or
                    // 1234567 leaves the field untouched.
                    if (otp.length() == 6) {
                        // Hides the email-client popup layouts before the automatic submit.
                        relativeLayoutParent.setVisibility(View.GONE);
                        linearLayoutParent.setVisibility(View.GONE);
                        // The flag must be set before setText, because setText runs
                        // afterTextChanged at once; with the flag already true the watcher skips
                        // its submit, and the explicit call below sends the single request.
                        otpAutoFilled = true;
                        verificationEditText.setText(otp);
                        submitVerificationCode();
                    }
                }
            }
        }
    }

    /**
     * Reads the otp from the intent.
     */
    @Override
    protected void onStartScreen() {
        // Fills the field from the otp query parameter each time the screen starts, not only on
        // first launch.
        readOtpFromIntent();
    }

    /**
     * when screen is flowing {@link BaseActivity#onPause()} then relative layout and linear layout is getting gone which we are using for dialog popup of open email client.
     */
    @Override
    public void onPause() {
        super.onPause();
        // These two layouts are the container that setupPhoneVerifyText passes to the email-client
        // dialog, so pausing the screen hides that popup.
        relativeLayoutParent.setVisibility(View.GONE);
        linearLayoutParent.setVisibility(View.GONE);
    }

    /**
     * get intent phone number .
     *
     * @return string
     */
    private String resolvePhoneNumber() {
        // Intent extras are tried first. A missing extras bundle makes the Bundle copy throw, and
        // the catch then works both values out from the deep-link query instead. Extras that exist
        // but lack these keys make getString return null for both fields, with no fallback.
        try {
            if (getIntent() != null) {
                phoneNumber = new Bundle(getIntent().getExtras()).getString("PHONE_NUMBER_BUNDLE_KEY");
                classTag = new Bundle(getIntent().getExtras()).getString("CLASS_TAG");
            }
        } catch (Exception e) {
            phoneNumber = AppUtils.getQueryParam(PhoneVerifyCodeActivity.this, "identifier");
            // Maps the deep-link action to a flow tag: restore gives LoginPhoneFragment;
            // add-credential or unlink-credential gives EditPhoneFragmentForEditPhone; any other
            // value, including a missing one, gives AddAPhoneFragment.
            if (StringsKt.equals(AppUtils.getQueryParam(PhoneVerifyCodeActivity.this, "action"), "restore", true)) {
                classTag = "LoginPhoneFragment";
            } else if (StringsKt.equals(AppUtils.getQueryParam(PhoneVerifyCodeActivity.this, "action"), "add-credential", true)
                    || StringsKt.equals(AppUtils.getQueryParam(PhoneVerifyCodeActivity.this, "action"), "unlink-credential", true)) {
                classTag = "EditPhoneFragmentForEditPhone";
            } else {
                classTag = "AddAPhoneFragment";
            }
        }
        // This method is called again by the prompt and the snackbars, so every call re-reads the
        // intent and assigns phoneNumber and classTag again.
        return phoneNumber;
    }

    private void setupPhoneVerifyText() {
        // All three known tags build the same array, with the phone prompt text first and the
        // number at index 1. The color is passed as "#" plus the hex of the color int, so an
        // opaque black int 0xFF000000 would become #ff000000.
        if (StringsKt.equals(classTag, "AddAPhoneFragment", true)) {
            AppUtils.appendHighlighted(phoneVerifyText, 1, new String[]{getResources().getText(R.string.please_enter_temperory_verification_code_phone).toString(), resolvePhoneNumber()}, "#" + Integer.toHexString(getResources().getColor(R.color.black_color)));
        } else if (StringsKt.equals(classTag, "EditPhoneFragmentForEditPhone", true)) {
            AppUtils.appendHighlighted(phoneVerifyText, 1, new String[]{getResources().getText(R.string.please_enter_temperory_verification_code_phone).toString(), resolvePhoneNumber()}, "#" + Integer.toHexString(getResources().getColor(R.color.black_color)));
        } else if (StringsKt.equals(classTag, "LoginPhoneFragment", true)) {
            AppUtils.appendHighlighted(phoneVerifyText, 1, new String[]{getResources().getText(R.string.please_enter_temperory_verification_code_phone).toString(), resolvePhoneNumber()}, "#" + Integer.toHexString(getResources().getColor(R.color.black_color)));
        } else {
            // Any other tag builds the email message instead: the trimmed message text and a
            // newline, then the stored EMAIL_ID followed by a period, then a newline and the
            // trimmed wait note.
            AppUtils.appendHighlighted(phoneVerifyText, 1, new String[]{StringsKt.trim((CharSequence) String.valueOf(getResources().getText(R.string.verification_code_message))).toString() + "\n", sharedPreferenceData2.getString(PhoneVerifyCodeActivity.this, "EMAIL_ID") + ".", "\n" + StringsKt.trim((CharSequence) String.valueOf(getResources().getText(R.string.it_may_take_time))).toString()}, "#" + Integer.toHexString(getResources().getColor(R.color.black_color)));
            String title = getResources().getString(R.string.open_email_client);
            String msg = sharedPreferenceData2.getString(PhoneVerifyCodeActivity.this, "EMAIL_ID");
            // Opens the email-client dialog inside the two parent layouts, with the stored
            // EMAIL_ID as its message; onPause and the deep-link path hide those layouts again.
            new AppDialogs(PhoneVerifyCodeActivity.this, title, msg, relativeLayoutParent, linearLayoutParent);
        }
    }

    /**
     * Styles the resend link text.
     */
    private void setupResendLink() {
        // Objects.requireNonNull throws if the application instance is not yet set. Every span
        // covers the whole text from 0 to its length, and append adds the styled text after
        // whatever text the view already holds rather than replacing it.
        Typeface tf = ResourcesCompat.getFont(Objects.requireNonNull(Id123Application.Companion.getInstance()), R.font.roboto_regular);
        SpannableString ss = new SpannableString(getString(R.string.send_a_new_code));
        ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.black_color)), 0, ss.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new CustomTypefaceSpan("roboto_regular.ttf", tf), 0, ss.length(), 0);
        ss.setSpan(new UnderlineSpan(), 0, ss.length(), 0);
        resendLinkView.append(ss);
    }

    private void setupActionBar() {
        // Depends on setSupportActionBar(toolbar) having run first in onIntentReceived; it shows
        // the up arrow and sets the verify_code title.
        ActionBar actionBar = getSupportActionBar();
        assert actionBar != null;
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setTitle(R.string.verify_code);
    }

    private void setOnClickListeners() {
        verifyButton.setOnClickListener(this);
        resendLinkView.setOnClickListener(this);
    }

    /**
     * submit button check otp is empty or not and check auth token is empty or not . if all condition satisfy then sends the code for verification.
     */
    private void submitVerificationCode() {
        // Shared by the button, the Enter key, the six-digit watcher and the deep-link path. Only
        // an empty field is rejected, so a partial code such as 12 is still sent. The stored
        // AUTH_TOKEN must be non-empty, and it is sent as the auth token together with the typed
        // code and the device id.
        AppUtils.hideKeyboardFromActivity(PhoneVerifyCodeActivity.this);
        if (String.valueOf(verificationEditText.getText()).length() == 0) {
            AppUtils.showSnackbarOnLayout(coordinatorLayout, getResources().getString(R.string.please_enter_verification_code), true);
        } else {
            if (!sharedPreferenceData2.getString(PhoneVerifyCodeActivity.this, "AUTH_TOKEN").isEmpty()) {
                String version = AppUtils.getVersionString(PhoneVerifyCodeActivity.this, false);
                String channel = getResources().getString(R.string.app_type);
                String authType = sharedPreferenceData2.getString(PhoneVerifyCodeActivity.this, "AUTH_TOKEN");
                String code = String.valueOf(verificationEditText.getText());
                String id = new DeviceIdProvider().getDeviceId(PhoneVerifyCodeActivity.this);
                requestEmailVerify(PhoneVerifyCodeActivity.this, "responderid123", version, channel, authType, code, id);
            } else {
                AppUtils.showSnackbarOnLayout(coordinatorLayout, getResources().getString(R.string.unauthorized_access), true);
            }
        }
    }

    /**
     * Sends the entered code for verification.
     */
    private void requestEmailVerify(Context context, String identifier, String version_code, String
            channel_name, String auth_token, String code_verify, String os_id) {
        // The handlers below take the app.verify response and error event types that come back
        // from this request.
        this.verifyEmailController.verifyCode(context, identifier, version_code, channel_name, auth_token,
                code_verify, os_id, this);
    }

    /**
     * read otp from intent
     */
    private void readOtpFromIntent() {
        try {
            Intent intent = getIntent();
            intent.getData();
            // Unlike onNewIntent, this sets whatever otp value the query holds, with no length
            // check and without touching otpAutoFilled, so a six-character value reaching an
            // attached watcher is submitted by afterTextChanged.
            if (intent.getData() != null) {
                verificationEditText.setText(AppUtils.getQueryParam(this, "otp"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Subscribe
    public final void onVerifyEmailErrorEvent(app.verify.VerifyErrorEvent verifyErrorEvent) throws Exception {
        // Session error codes go to handleSessionError only once SUCCESS_DASHBOARD is set; before
        // that they get the same snackbar as ordinary codes.
        if (new ErrorMessages().getSessionErrorCodes().contains(verifyErrorEvent.getErrorCode())) {
            String oAuthToken = sharedPreferenceData2.getString(PhoneVerifyCodeActivity.this, "SUCCESS_DASHBOARD");
            if (!oAuthToken.isEmpty()) {
                AppUtils.handleSessionError(PhoneVerifyCodeActivity.this, sharedPreferenceData2, verifyErrorEvent.getErrorCode(), verifyErrorEvent.getErrorMessage());
            } else {
                AppUtils.showSnackbarOnLayout(coordinatorLayout, ErrorMessages.getJsonErrorMsgFromAsset(PhoneVerifyCodeActivity.this, verifyErrorEvent.getErrorCode(), verifyErrorEvent.getErrorMessage()), true);
            }
        } else {
            // For E302, E303 and E304 the server's own message is shown as it arrives, whichever
            // way the inner comparison goes. Every other code is looked up through
            // getJsonErrorMsgFromAsset, with the server message as its last argument.
            if(StringsKt.equals(verifyErrorEvent.getErrorCode(), "E302", true)||StringsKt.equals(verifyErrorEvent.getErrorCode(), "E303", true)||StringsKt.equals(verifyErrorEvent.getErrorCode(), "E304", true)) {
                if (StringsKt.equals(verifyErrorEvent.getErrorMessage(), ErrorMessages.getJsonErrorMsgFromAsset(PhoneVerifyCodeActivity.this, "E302", verifyErrorEvent.getErrorMessage()), true)) {
                    AppUtils.showSnackbarOnLayout(coordinatorLayout, verifyErrorEvent.getErrorMessage(), true);
                } else {
                    AppUtils.showSnackbarOnLayout(coordinatorLayout, verifyErrorEvent.getErrorMessage(), true);
                }
            }else {
                AppUtils.showSnackbarOnLayout(coordinatorLayout, ErrorMessages.getJsonErrorMsgFromAsset(PhoneVerifyCodeActivity.this, verifyErrorEvent.getErrorCode(), verifyErrorEvent.getErrorMessage()), true);
            }
        }
        // Failure analytics are chosen by login state first: an empty SUCCESS_DASHBOARD logs a
        // LOGIN failure whatever classTag is. Otherwise classTag picks ADD_PHONE or CHANGE_PHONE,
        // and any other tag is logged as UNLINK_PHONE, each with the looked-up message as the
        // cause.
        String oAuthToken = sharedPreferenceData2.getString(PhoneVerifyCodeActivity.this, "SUCCESS_DASHBOARD");
        if (oAuthToken.isEmpty()) {
            genericEventParams.put("status", "failure");
            genericEventParams.put("cause", ErrorMessages.getJsonErrorMsgFromAsset(PhoneVerifyCodeActivity.this, verifyErrorEvent.getErrorCode(), verifyErrorEvent.getErrorMessage()));
            Analytics.logEvent(Analytics.LOGIN, genericEventParams);
        }
        else if(StringsKt.equals(classTag,"AddAPhoneFragment",true)) {
            addPhoneEventParams.put("status","failure");
            addPhoneEventParams.put("cause", ErrorMessages.getJsonErrorMsgFromAsset(PhoneVerifyCodeActivity.this, verifyErrorEvent.getErrorCode(), verifyErrorEvent.getErrorMessage()));
            Analytics.logEvent(Analytics.ADD_PHONE, addPhoneEventParams);
        }else if(StringsKt.equals(classTag,"EditPhoneFragmentForEditPhone",true)) {
            editPhoneEventParams.put("status","failure");
            editPhoneEventParams.put("cause", ErrorMessages.getJsonErrorMsgFromAsset(PhoneVerifyCodeActivity.this, verifyErrorEvent.getErrorCode(), verifyErrorEvent.getErrorMessage()));
            Analytics.logEvent(Analytics.CHANGE_PHONE, editPhoneEventParams);
        }else {
            unlinkPhoneEventParams.put("status","failure");
            unlinkPhoneEventParams.put("cause", ErrorMessages.getJsonErrorMsgFromAsset(PhoneVerifyCodeActivity.this, verifyErrorEvent.getErrorCode(), verifyErrorEvent.getErrorMessage()));
            Analytics.logEvent(Analytics.UNLINK_PHONE, unlinkPhoneEventParams);
        }
    }

    /**
     * On success it saves the tokens. If a login is pending it logs in with the user token and device token,
     * otherwise it opens the dashboard on the first verification or finishes the screen.
     */
    @Subscribe
    public final void onVerifyEmailResponseEvent(app.verify.VerifyEmailDataResponse verifyEmailDataResponse) {
        // Any status other than success, compared case-insensitively, falls through with no UI
        // change and no analytics.
        if (StringsKt.equals(verifyEmailDataResponse.getData().getStatus(), "success", true)) {
            AppUtils.saveTokens(PhoneVerifyCodeActivity.this, verifyEmailDataResponse, sharedPreferenceData2);
            UserSession userSession = UserSession.Companion.getInstance();
            assert userSession != null;
            // On a pending login the flag is cleared and SUCCESS_DASHBOARD is written before
            // syncUser is called, so a session error from that sync reaches handleSessionError in
            // onDashboardDataErrorEvent, and a repeated success cannot start a second sync. The
            // sync uses the USER_TOKEN and DEVICE_TOKEN that were just saved by saveTokens.
            if (userSession.isLoginPending()) {
                UserSession userSession1 = UserSession.Companion.getInstance();
                if (userSession1 != null) {
                    userSession1.setLoginPending(false);
                }
                sharedPreferenceData2.putString(PhoneVerifyCodeActivity.this, "SUCCESS_DASHBOARD", "SUCCESS_DASHBOARD");
                String version = AppUtils.getVersionString(PhoneVerifyCodeActivity.this, false);
                String channel = getResources().getString(R.string.app_type);
                String usertoken = sharedPreferenceData2.getString(PhoneVerifyCodeActivity.this, "USER_TOKEN");
                String devicetoken = sharedPreferenceData2.getString(PhoneVerifyCodeActivity.this, "DEVICE_TOKEN");
                requestUserLogin(PhoneVerifyCodeActivity.this, "responderid123", version, channel, usertoken, devicetoken);
            } else {
                String oauth = sharedPreferenceData2.getString(PhoneVerifyCodeActivity.this, "SUCCESS_DASHBOARD");
                // An empty SUCCESS_DASHBOARD marks the first verification: it is written, the
                // dashboard replaces this screen, and a LOGIN success with credential phone is
                // logged. When it is already set, the screen only finishes with an OK result for
                // its caller.
                if (oauth.isEmpty()) {
                    sharedPreferenceData2.putString(PhoneVerifyCodeActivity.this, "SUCCESS_DASHBOARD", "SUCCESS_DASHBOARD");
                    AppUtils.startActivityAndFinish(PhoneVerifyCodeActivity.this, DashboardNativeActivity.class, null, true);
                    phoneCredentialParams.put("credential","phone");
                    phoneCredentialParams.put("status", "success");
                    Analytics.logEvent(Analytics.LOGIN, phoneCredentialParams);
                } else {
                    AppUtils.finishWithOkResult(PhoneVerifyCodeActivity.this);
                }
            }
        }
    }

    @Subscribe
    public final void onCheckUserErrorEvent(LoginPhoneDataErrorEvent loginPhoneDataErrorEvent) throws Exception {
        // Unlike the other error handlers, a session error arriving before SUCCESS_DASHBOARD is
        // set falls through to the same snackbar as any other code; the return stops a session
        // error from getting both handleSessionError and the snackbar.
        if (new ErrorMessages().getSessionErrorCodes().contains(loginPhoneDataErrorEvent.getErrorCode())) {
            String oAuthToken = sharedPreferenceData2.getString(PhoneVerifyCodeActivity.this, "SUCCESS_DASHBOARD");
            if (!oAuthToken.isEmpty()) {
                AppUtils.handleSessionError(PhoneVerifyCodeActivity.this, sharedPreferenceData2, loginPhoneDataErrorEvent.getErrorCode(), loginPhoneDataErrorEvent.getErrorMessage());
                return;
            }
        }
        AppUtils.showSnackbarOnLayout(coordinatorLayout, ErrorMessages.getJsonErrorMsgFromAsset(PhoneVerifyCodeActivity.this, loginPhoneDataErrorEvent.getErrorCode(), loginPhoneDataErrorEvent.getErrorMessage()), true);
    }

    @Subscribe
    public final void onCheckUserServerEvent(LoginPhoneDataResponseEvent loginPhoneDataResponseEvent) {
        // AUTH_TOKEN is overwritten before any branch, so the follow-up request below reads and
        // sends the new token.
        sharedPreferenceData2.putString(PhoneVerifyCodeActivity.this, "AUTH_TOKEN", loginPhoneDataResponseEvent.getResponse().getData().getAuthToken());
        // registered is compared as text, case-insensitive, against false and true; any other
        // value, including null, only stores the token.
        if (StringsKt.equals(loginPhoneDataResponseEvent.getResponse().getData().getRegistered(), "false", true)) {
            String version;
            String channel;
            String authToken;
            String action;
            String id;
            String userToken;
            String deviceToken;
            String identifier;
            UserSession userSession = UserSession.Companion.getInstance();

            assert userSession != null;
            // When the number is not registered, only the add-credential and unlink-credential
            // actions go on, sending addCredential with phoneNumber as the identifier value;
            // restore and other actions do nothing further.
            if (StringsKt.equals(userSession.getAction(), "add-credential", true) ||
                    StringsKt.equals(userSession.getAction(), "unlink-credential", true)) {
                version = AppUtils.getVersionString(PhoneVerifyCodeActivity.this, false);
                channel = getResources().getString(R.string.app_type);
                authToken = sharedPreferenceData2.getString(PhoneVerifyCodeActivity.this, "AUTH_TOKEN");
                action = UserSession.Companion.getInstance().getAction();
                id = new DeviceIdProvider().getDeviceId(PhoneVerifyCodeActivity.this);
                userToken = sharedPreferenceData2.getString(PhoneVerifyCodeActivity.this, "USER_TOKEN");
                deviceToken = sharedPreferenceData2.getString(PhoneVerifyCodeActivity.this, "DEVICE_TOKEN");
                identifier = phoneNumber;
                requestOtpVerify(PhoneVerifyCodeActivity.this, "responderid123", version, channel, authToken, action, id, userToken, deviceToken, identifier);
            }
        } else if (StringsKt.equals(loginPhoneDataResponseEvent.getResponse().getData().getRegistered(), "true", true)) {
            String version;
            String channel;
            String authToken;
            String action;
            String id;
            String userToken;
            String deviceToken;
            String identifier;
            UserSession userSession = UserSession.Companion.getInstance();
            assert userSession != null;
            if (StringsKt.equals(userSession.getAction(), "add-credential", true) ||
                    StringsKt.equals(userSession.getAction(), "unlink-credential", true)) {
                version = AppUtils.getVersionString(PhoneVerifyCodeActivity.this, false);
                channel = getResources().getString(R.string.app_type);
                authToken = sharedPreferenceData2.getString(PhoneVerifyCodeActivity.this, "AUTH_TOKEN");
                action = UserSession.Companion.getInstance().getAction();
                id = new DeviceIdProvider().getDeviceId(PhoneVerifyCodeActivity.this);
                userToken = sharedPreferenceData2.getString(PhoneVerifyCodeActivity.this, "USER_TOKEN");
                deviceToken = sharedPreferenceData2.getString(PhoneVerifyCodeActivity.this, "DEVICE_TOKEN");
                identifier = phoneNumber;
                requestOtpVerify(PhoneVerifyCodeActivity.this, "responderid123", version, channel, authToken, action, id, userToken, deviceToken, identifier);
            } else if (StringsKt.equals(userSession.getAction(), "restore", true)) {
                version = AppUtils.getVersionString(PhoneVerifyCodeActivity.this, false);
                channel = getResources().getString(R.string.app_type);
                authToken = sharedPreferenceData2.getString(PhoneVerifyCodeActivity.this, "AUTH_TOKEN");
                action = UserSession.Companion.getInstance().getAction();
                id = new DeviceIdProvider().getDeviceId(PhoneVerifyCodeActivity.this);
                String identifier_type = "Android";
                String identifier_value = AppUtils.getDeviceName();
                String os_id = "Android";
                requestAddPhone(PhoneVerifyCodeActivity.this, "responderid123", version, channel, authToken, action, id, identifier_type, identifier_value, os_id);
            }
        }
    }

    private void requestUserLogin(Context context, String identifier, String version, String
            channel, String userToken, String devicetoken) {
        // Sends the stored DEFAULT_REGION with the tokens; the resulting sync events are handled
        // by onDashboardDataResponseEvent and onDashboardDataErrorEvent.
        this.dashboardController.syncUser(context, identifier, version, channel, userToken,
                devicetoken, this, this.sharedPreferenceData2.getString(this, "DEFAULT_REGION"));
    }

    /**
     * Sends the credential request for the phone number.
     *
     * @param context         context
     * @param identifier      identifier
     * @param version         version
     * @param channel         channel_name
     * @param authToken       authToken
     * @param action          action
     * @param id              os_id
     * @param userToken       usertoken
     * @param devicetoken     devicetoken
     * @param identifierValue identifier value
     */
    private void requestOtpVerify(Context context, String identifier, String version, String
            channel, String authToken, String action, String id, String userToken, String
                                          devicetoken, String identifierValue) {
        // Passes this activity as the callback target and reads DEFAULT_REGION through the context
        // argument, which every caller sets to this activity.
        this.otpVerifyController.addCredential(context, identifier, version, channel, authToken, action, id, userToken, devicetoken, identifierValue, this, this.sharedPreferenceData2.getString(context, "DEFAULT_REGION"));
    }

    @Subscribe
    public final void onDashboardDataErrorEvent(DashboardErrorEvent dashboardErrorEvent) throws Exception {
        // Same routing as the verify errors: session codes go to handleSessionError only once
        // SUCCESS_DASHBOARD is set, and every other case shows the looked-up message in a
        // snackbar.
        if (new ErrorMessages().getSessionErrorCodes().contains(dashboardErrorEvent.getErrorCode())) {
            String oAuthToken = sharedPreferenceData2.getString(PhoneVerifyCodeActivity.this, "SUCCESS_DASHBOARD");
            if (!oAuthToken.isEmpty()) {
                AppUtils.handleSessionError(PhoneVerifyCodeActivity.this, sharedPreferenceData2, dashboardErrorEvent.getErrorCode(), dashboardErrorEvent.getErrorMessage());
            } else {
                AppUtils.showSnackbarOnLayout(coordinatorLayout, ErrorMessages.getJsonErrorMsgFromAsset(PhoneVerifyCodeActivity.this, dashboardErrorEvent.getErrorCode(), dashboardErrorEvent.getErrorMessage()), true);
            }
        } else {
            AppUtils.showSnackbarOnLayout(coordinatorLayout, ErrorMessages.getJsonErrorMsgFromAsset(PhoneVerifyCodeActivity.this, dashboardErrorEvent.getErrorCode(), dashboardErrorEvent.getErrorMessage()), true);
        }
    }

    @Subscribe
    public final void onDashboardDataResponseEvent(SyncSuccessEvent dashboardResponseEvent) {
        // Country, first name, last name and photo are written only when non-null, so values
        // already stored are kept; phone number and email are written every time, and the email
        // goes to both EMAIL_ID_DASHBOARD and EMAIL_ID. The country code is stored as a country
        // name through getCountryNameForCode. The screen then finishes with an OK result, and only
        // on a success status.
        if (StringsKt.equals(dashboardResponseEvent.getResponse().getStatus(), "success", true)) {
            if (dashboardResponseEvent.getResponse().getUser().getCountryCode() != null) {
                sharedPreferenceData2.putString(PhoneVerifyCodeActivity.this, "COUNTRY_NAME", AppUtils.getCountryNameForCode(dashboardResponseEvent.getResponse().getUser().getCountryCode()));
            }
            if (dashboardResponseEvent.getResponse().getUser().getFirstName() != null) {
                sharedPreferenceData2.putString(PhoneVerifyCodeActivity.this, "USER_FIRST_NAME", dashboardResponseEvent.getResponse().getUser().getFirstName());
            }
            if (dashboardResponseEvent.getResponse().getUser().getLastName() != null) {
                sharedPreferenceData2.putString(PhoneVerifyCodeActivity.this, "USER_LAST_NAME", dashboardResponseEvent.getResponse().getUser().getLastName());
            }
            sharedPreferenceData2.putString(PhoneVerifyCodeActivity.this, "PHONE_NUMBER", dashboardResponseEvent.getResponse().getUser().getPhoneNumber());
            sharedPreferenceData2.putString(PhoneVerifyCodeActivity.this, "EMAIL_ID_DASHBOARD", dashboardResponseEvent.getResponse().getUser().getEmail());
            sharedPreferenceData2.putString(PhoneVerifyCodeActivity.this, "EMAIL_ID", dashboardResponseEvent.getResponse().getUser().getEmail());
            if (dashboardResponseEvent.getResponse().getUser().getProfilePhoto() != null) {
                sharedPreferenceData2.putString(PhoneVerifyCodeActivity.this, "USER_PROFILE_PHOTO", dashboardResponseEvent.getResponse().getUser().getProfilePhoto());
            }
            AppUtils.finishWithOkResult(PhoneVerifyCodeActivity.this);

        }
    }

    private void requestPhoneAuth(Context context, String identifier, String version, String
            channel, String phone, String type, String id) {
        // Reached only from the resend confirmation; sends the stored DEFAULT_REGION with the
        // request.
        this.phoneAuthController.authenticatePhone(context, identifier, version, channel, phone, type, id,
                this, this.sharedPreferenceData2.getString(context, "DEFAULT_REGION"));
    }

    @Subscribe
    public final void onAuthenticationEvent(AuthResponseHolder authenticatePhoneResponseEvent) {
        // On success the new AUTH_TOKEN replaces the old one, so the next submit sends it. The
        // snackbar joins the message and the number with no separator, unlike onAddPhoneEvent,
        // which adds a space. RESEND_CODE is then logged with the action set in onPositiveButton.
        if (StringsKt.equals(authenticatePhoneResponseEvent.getResponse().getStatus(), "success", true)) {
            sharedPreferenceData2.putString(PhoneVerifyCodeActivity.this, "AUTH_TOKEN", authenticatePhoneResponseEvent.getResponse().getAuthToken());
            AppUtils.showSnackbar(getResources().getString(R.string.verification_has_been_resent) + resolvePhoneNumber(), PhoneVerifyCodeActivity.this, false);
            analyticsParams.put("status", "success");
            Analytics.logEvent(Analytics.RESEND_CODE, analyticsParams);
        }
    }

    @Subscribe
    public final void onAuthenticationEventError(AuthErrorEvent authenticatePhoneErrorEvent) {
        // Shows the looked-up message only; unlike the other error handlers there is no
        // session-code check and no analytics.
        AppUtils.showSnackbarOnLayout(coordinatorLayout,  ErrorMessages.getJsonErrorMsgFromAsset(PhoneVerifyCodeActivity.this, authenticatePhoneErrorEvent.getErrorCode(), authenticatePhoneErrorEvent.getErrorMessage()), true);
    }

    private void requestAddPhone(Context context, String identifier, String version, String
            channel, String auth_token_for_login, String action, String os_id, String identifier_type, String identifier_value, String op_id) {
        this.phoneAuthController.restoreLogin(context, identifier, version, channel,
                auth_token_for_login, action, os_id, identifier_type, identifier_value, op_id, this);
        // The LOGIN attempt is logged right after the request is sent, before any reply arrives.
        Analytics.logEventProperty(Analytics.LOGIN, "status", "attempt");
    }

    @Subscribe
    public final void onAddPhoneEvent(UnlinkResponseEvent unLinkResponseEvent) {
        // Handles UnlinkResponseEvent even though the name says add phone. On success the returned
        // AUTH_TOKEN is stored, and the message names the stored EMAIL_ID for unlink-credential or
        // the phone number for any other action.
        if (StringsKt.equals(unLinkResponseEvent.getResponse().getStatus(), "success", true)) {
            if (StringsKt.equals(unLinkResponseEvent.getResponse().getStatus(), "success", true)) {
                sharedPreferenceData2.putString(PhoneVerifyCodeActivity.this, "AUTH_TOKEN", unLinkResponseEvent.getResponse().getAuthToken());
                String value;
                UserSession userSession = UserSession.Companion.getInstance();
                assert userSession != null;
                if (StringsKt.equals(userSession.getAction(), "unlink-credential", true)) {
                    value = getResources().getString(R.string.verification_has_been_resent) + " " + sharedPreferenceData2.getString(PhoneVerifyCodeActivity.this, "EMAIL_ID");
                } else {
                    value = getResources().getString(R.string.verification_has_been_resent) + " " + resolvePhoneNumber();
                }
                AppUtils.showSnackbar(value, this, false);
                // Only records success in the shared analyticsParams map; no event is logged in
                // this handler.
                analyticsParams.put("status", "success");
            }
        }
    }

    @Subscribe
    public final void onAddPhoneEventError(UnlinkErrorEvent unlinkErrorEvent) throws Exception {
        // Session codes follow the same SUCCESS_DASHBOARD check as the other handlers; GE011, E203
        // and every other code all show the message looked up through getJsonErrorMsgFromAsset.
        if(new ErrorMessages().getSessionErrorCodes().contains(unlinkErrorEvent.getErrorCode())) {
            String oAuthToken = sharedPreferenceData2.getString(PhoneVerifyCodeActivity.this, "SUCCESS_DASHBOARD");
            if(!oAuthToken.isEmpty()) {
                AppUtils.handleSessionError(this,sharedPreferenceData2, unlinkErrorEvent.getErrorCode(), unlinkErrorEvent.getErrorMessage());
            } else {
                AppUtils.showSnackbarOnLayout(coordinatorLayout, ErrorMessages.getJsonErrorMsgFromAsset(PhoneVerifyCodeActivity.this,unlinkErrorEvent.getErrorCode(), unlinkErrorEvent.getErrorMessage()), true);
            }
        }else if (StringsKt.equals(unlinkErrorEvent.getErrorCode(), "GE011", true)||StringsKt.equals(unlinkErrorEvent.getErrorCode(), "E203", true)) {
            AppUtils.showSnackbarOnLayout(coordinatorLayout, ErrorMessages.getJsonErrorMsgFromAsset(PhoneVerifyCodeActivity.this, unlinkErrorEvent.getErrorCode(), unlinkErrorEvent.getErrorMessage()), true);
        }else {
            AppUtils.showSnackbarOnLayout(coordinatorLayout, ErrorMessages.getJsonErrorMsgFromAsset(PhoneVerifyCodeActivity.this, unlinkErrorEvent.getErrorCode(), unlinkErrorEvent.getErrorMessage()), true);
        }
        // RESEND_CODE failure is logged on every path, including session errors, with the
        // looked-up message as the cause overwriting any earlier cause in analyticsParams.
        analyticsParams.put("status", "failure");
        analyticsParams.put("cause", ErrorMessages.getJsonErrorMsgFromAsset(PhoneVerifyCodeActivity.this, unlinkErrorEvent.getErrorCode(), unlinkErrorEvent.getErrorMessage()));
        Analytics.logEvent(Analytics.RESEND_CODE, analyticsParams);
    }
}
