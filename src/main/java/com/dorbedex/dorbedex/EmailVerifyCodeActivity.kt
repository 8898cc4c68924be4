/*
 * Runs the email one-time-code screen: a code that is typed, entered with Enter or the button, or
 * carried in a deep link's otp parameter is sent with an auth token for verification. Replies come
 * back as Otto events to the @Subscribe methods. These store tokens and regions in
 * SharedPreferenceData, then either sync the dashboard, open the dashboard activity, or finish
 * with a result. A resend dialog starts a second chain: a user check, then a register, restore or
 * unlink request chosen from the reply and classTag. isSubmittingOtp and isAutoSubmitDone keep a
 * code from being sent twice.
 */
package com.dorbedex.dorbedex

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.text.style.UnderlineSpan
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.ViewCompat

import com.utilities.OtpEditText

import io.id123.responderid.R

import app.fragments.AddAlternateEmailFragment
import app.fragments.CardCreateFragment
import app.fragments.CardDetailFillFormFragment
import app.fragments.CreateCardAddSignatureFragment
import app.fragments.CreateCardConfirmInfoFragment
import app.fragments.CreateCardSecurityQuestionsFragment
import app.fragments.MyIdentityFragment

import app.common.AppDialogs
import app.common.AppFlags
import app.common.AppUtils
import app.common.CustomTypefaceSpan
import app.common.DialogCallback
import app.common.ErrorMessages
import app.common.LocaleHelper

import app.auth.AuthPresenter
import app.auth.AuthSuccessEvent
import app.auth.AuthenticateEmailErrorEvent
import app.auth.CheckSuccessEvent
import app.auth.CheckUserErrorEvent

import app.auth2.DashboardErrorEvent
import app.auth2.SyncManager
import app.auth2.SyncSuccessEvent

import app.db.DashboardDatabase

import app.verify.CredentialApi
import app.verify.VerifyEmailDataResponse
import app.verify.VerifyErrorEvent
import analytics.Analytics
import analytics.SessionHelper
import app.credential.AddCredentialApi
import app.credential.UnlinkErrorEvent
import app.credential.UnlinkResponseEvent
import fragments.PhotoUploadFragment
import organizations.Organization
import prefs.SharedPreferenceData
import session.UserSession
import app.common.DeviceIdProvider
import com.squareup.otto.Subscribe

/**
 * The activity is its own key, text-change and click listener, so the code field and the tappable
 * views all route back to onKey, afterTextChanged and onClick.
 */
class EmailVerifyCodeActivity : BaseActivity(), View.OnKeyListener, TextWatcher,
    View.OnClickListener {
    /**
     * Created in onIntentReceived and internal so DashboardSaveThread can write through it;
     * because it is lateinit, reading it before then throws.
     */
    internal lateinit var databaseHelper: DashboardDatabase
    /**
     * From the IS_NOT_REGISTERED extra; it selects the Register action for resend analytics, the
     * set-PIN dialog after a first verification, and the register event on failure.
     */
    private var isNotRegistered = false
    /**
     * When true, onIntentReceived skips constructing the email-client popup dialog.
     */
    private var isFromDeepLinking = false
    private var isRegistering = false
    private lateinit var inputManager: InputMethodManager
    /**
     * Set once a deep-link code has been filled in and sent; from then on, typing six characters
     * no longer auto-submits, and onResume stops replaying the intent when the app is unlocked.
     */
    private var isAutoSubmitDone = false
    /**
     * From TEMP_ALTERNATE_EMAIL_ADDRESS; when set, it replaces the stored email in the on-screen
     * message and the resend snackbar, and it is sent as the identity for the alternate-email
     * actions.
     */
    private var alternateEmailAddress: String? = null
    lateinit var coordinatorLayout: CoordinatorLayout
    private lateinit var lovEmailText: TextView
    private lateinit var mVerifyButton: TextView
    private lateinit var lovEmailTV: TextView
    private lateinit var lovEmailPopRL: RelativeLayout
    private lateinit var lovEmailPopLL: LinearLayout
    private lateinit var verification_edittext: OtpEditText
    lateinit var toolbar: Toolbar
    private lateinit var verificationInputLayout: LinearLayout
    /**
     * The AUTH_TOKEN passed in the extras. submitOtp prefers it over the stored token, and
     * onAuthenticationEvent clears it so that the stored token written by a resend is used
     * afterwards.
     */
    private var currentToken: String? = null
    /**
     * True from the moment a verifyCode request is made until its success or error event arrives;
     * it blocks a second request, for example when auto-submit and the button fire close together.
     */
    private var isSubmittingOtp = false
    /**
     * Analytics maps reused for the life of the screen: 2 feeds register events, 3 login, 4 card
     * and 5 device, each filled with status and, on failure, cause before logging.
     */
    private val logAdditionalParams2 = HashMap<String, Any>()
    private val logAdditionalParams3 = HashMap<String, Any>()
    private val logAdditionalParams4 = HashMap<String, Any>()
    private val logAdditionalParams5 = HashMap<String, Any>()
    /**
     * Filled by the resend flow: the dialog sets action, then the auth or unlink reply adds status
     * and, on failure, cause before the action event is logged.
     */
    private val logAdditionalActionsEventParams = HashMap<String, Any>()

    //Presenters
    private var presenterVerifyEmailImpl = CredentialApi()
    private var sharedPrefs = SharedPreferenceData()
    private var authenticateEmailPresenterImpl = AuthPresenter()
    private var unlinkCardPresenterImpl = AddCredentialApi()
    private var syncManagerImpl = SyncManager()
    /**
     * Tag of the opening screen, taken from CLASS_TAG or from the deep-link action. It selects the
     * resend request in onServerEvent and the analytics event on verify failure, and every
     * comparison ignores case.
     */
    private var classTag: String? = ""

    /**
     * Binds every lateinit view; the !! makes a missing id fail here instead of at first use, and
     * later reads of these fields throw if this has not run.
     */
    override fun initViews() {
        super.initViews()
        lovEmailText = findViewById(R.id.not_receive_code)!!
        // The spoken description joins two strings with no separator, so any spacing between them
        // must come from the string resources.
        AppUtils.setAccessibilityDescription(
            lovEmailText, getString(R.string.send_a_new_code) +
                    getString(R.string.link)
        )
        toolbar = findViewById(R.id.toolbar)!!
        mVerifyButton = findViewById(R.id.verify_button)!!
        AppUtils.setAccessibilityDescription(
            mVerifyButton, getString(R.string.verify) +
                    getString(R.string.button)
        )
        verification_edittext = findViewById(R.id.verificationInput)!!
        coordinatorLayout = findViewById(R.id.coordinatorLayout)!!
        lovEmailTV = findViewById(R.id.email_verify_text)!!
        lovEmailPopRL = findViewById(R.id.relative_email_selection_popup)!!
        lovEmailPopLL = findViewById(R.id.linear_email_selection_popup)!!
        verificationInputLayout = findViewById(R.id.layout_verification_input_root)!!
        // Listeners are attached only after all four target views are bound.
        bindClickListeners()
    }

    /**
     * All four views report to onClick, which branches on the view id.
     */
    private fun bindClickListeners() {
        mVerifyButton.setOnClickListener(this)
        verificationInputLayout.setOnClickListener(this)
        lovEmailText.setOnClickListener(this)
        verification_edittext.setOnClickListener(this)
    }

    override fun getLayoutResId(): Int {
        return R.layout.activity_container_email_verification
    }

    /**
     * Wraps the base context with the saved locale, so this screen's strings and resources load in
     * that language.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleHelper.setLocale(newBase, LocaleHelper.getLocale(newBase)))
    }

    /**
     * The order of setup matters. The action bar is set before setupToolbar reads
     * supportActionBar, extras are read before showEmailText uses alternateEmailAddress, and
     * databaseHelper exists before any sync reply starts DashboardSaveThread. Any exception is
     * printed, and the remaining steps are skipped.
     */
    override fun onIntentReceived(savedInstanceState: Bundle?, intent: Intent?) {
        try {
            super.onIntentReceived(savedInstanceState, intent)
            setSupportActionBar(toolbar)
            setupToolbar()
            // A new empty Bundle is non-null, so readIntentExtras always reads the intent extras
            // from this call.
            readIntentExtras(Bundle())
            setupResendLink()
            databaseHelper = DashboardDatabase(this)
            verification_edittext.setOnKeyListener(this)
            verification_edittext.addTextChangedListener(this)
            showEmailText()
            if (!isFromDeepLinking) {
                val action = resources.getString(R.string.open_email_client)
                // Constructed only for a launch that is not from a deep link, with the stored
                // EMAIL_ID and both popup views; onPause and onNewIntent later set those views to
                // GONE.
                AppDialogs(
                    this,
                    action,
                    sharedPrefs.getString(this, "EMAIL_ID"),
                    lovEmailPopRL,
                    lovEmailPopLL
                )
            }
            toolbar.setNavigationOnClickListener { onBackPressed() }
            inputManager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            // Passes the launch intent through the deep-link path, so a six-character otp
            // parameter is filled in and sent straight away.
            onNewIntent(getIntent())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Reads extras passed to this activity: flags for registration vs login,
     * the originating class tag, alternate email and auth token.
     */
    private fun readIntentExtras(savedInstanceState: Bundle?) {
        if (savedInstanceState != null) {
            try {
                val extras = Bundle(intent.extras)
                isNotRegistered = extras.getBoolean("IS_NOT_REGISTERED")
                isFromDeepLinking = extras.getBoolean("IS_FROM_DEEP_LINKING")
                if (extras.getString("CLASS_TAG") != null) {
                    classTag = extras.getString("CLASS_TAG")
                }
                if (extras.getString("TEMP_ALTERNATE_EMAIL_ADDRESS") != null) {
                    alternateEmailAddress = extras.getString("TEMP_ALTERNATE_EMAIL_ADDRESS").toString()
                }
            } catch (e: Exception) {

                // Falls back to the deep-link "action" query parameter when the extras cannot be read.
                if (AppUtils.getQueryParam(this, "action").equals("Unlink Card", true)) {
                    val currentSession = UserSession.instance!!
                    // The match ignores case. Unlink Card gives one of the two card-detail tags
                    // depending on isNativeCard, Unlink Device gives MyDevices, and any other
                    // value clears classTag.
                    classTag = if (currentSession.isNativeCard) {
                        "CardDetailNativeFragment"
                    } else {
                        "CardDetailFragment"
                    }
                } else if (AppUtils.getQueryParam(
                        this,
                        "action"
                    ).equals("Unlink Device", true)
                ) {
                    classTag = "MyDevices"
                } else {
                    classTag = ""
                }
            }
        }

        // Pick up the auth token only if it was delivered via Intent extras.
        try {
            // With no extras, the !! throws and the empty catch leaves currentToken null, so
            // submitOtp falls back to the stored AUTH_TOKEN.
            if (intent.extras!!.containsKey("AUTH_TOKEN")) {
                currentToken = intent.extras!!.getString("AUTH_TOKEN").toString()
            }
        } catch (e: Exception) {
        }
    }

    private fun setupToolbar() {
        // Depends on setSupportActionBar having run first; otherwise supportActionBar is null and
        // the !! throws.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        supportActionBar!!.setTitle(R.string.email_verify)
        // Marks the toolbar as a heading for screen readers.
        ViewCompat.setAccessibilityHeading(toolbar, true)
    }

    /**
     * Styles the resend label over its whole length with the black color, the Roboto typeface span
     * and an underline, then appends it to the view's existing text, so a second call would show
     * it twice.
     */
    private fun setupResendLink() {
        val appContext = Id123Application.getInstance()!!
        val face = ResourcesCompat.getFont(appContext, R.font.roboto_regular)
        val resend_code = SpannableString(
            getString(R.string.send_a_new_code)
        )
        resend_code.setSpan(
            ForegroundColorSpan(resources.getColor(R.color.black_color)),
            0, resend_code.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        resend_code.setSpan(CustomTypefaceSpan("roboto_regular.ttf", face), 0, resend_code.length, 0)
        resend_code.setSpan(UnderlineSpan(), 0, resend_code.length, 0)
        lovEmailText.append(resend_code)
    }

    private fun showEmailText() {
        // Names the stored login email unless an alternate address was passed in.
        if (AppUtils.isEmptyOrNull(alternateEmailAddress)) {
            // appendHighlighted receives three segments, with the email in the middle at index 1.
            // The color is "#" plus the hex of the color int; for example, 0xFF000000 becomes
            // "#ff000000".
            AppUtils.appendHighlighted(
                lovEmailTV, 1, arrayOf(
                    resources.getText(
                        R.string.verification_code_message
                    ).toString().trim() + "\n",
                    sharedPrefs.getString(this, "EMAIL_ID"),
                    ".\n" + resources.getText(R.string.it_may_take_time).toString().trim()
                ),
                "#" + Integer.toHexString(resources.getColor(R.color.black_color))
            )
        } else {
            AppUtils.appendHighlighted(
                lovEmailTV, 1, arrayOf(
                    resources.getText(R.string.verification_code_message).toString().trim() + "\n",
                    alternateEmailAddress,
                    ".\n" + resources.getText(R.string.it_may_take_time).toString().trim()
                ),
                "#" + Integer.toHexString(resources.getColor(R.color.black_color))
            )
        }
    }

    /**
     * Left empty; resume handling lives in the onResume override below.
     */
    override fun onResumeScreen() {}
    override fun beforePause() {}
    /**
     * Applies a deep-link otp each time the screen starts.
     */
    override fun onStartScreen() {
        readAutoFillParamsFromDeepLink()
    }

    /**
     * When this activity is launched by a deep link, the "otp" query parameter
     * is copied into the input field.
     */
    private fun readAutoFillParamsFromDeepLink() {
        try {
            val data = intent
            data.data
            if (data.data != null) {
                // setText fires afterTextChanged, which submits when the value has six characters
                // and no deep-link submit has happened yet.
                verification_edittext.setText(AppUtils.getQueryParam(this, "otp"))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Submits the code once all 6 characters are entered, unless a code from a
     * deep link was already submitted.
     */
    override fun afterTextChanged(s: Editable) {

        // Keep the placeholder in sync with field contents.
        val appContext = Id123Application.getInstance()!!
        val context1 = appContext.baseContext
        updateOtpHint(context1, verification_edittext)

        // Auto-submit once we have the full OTP.
        if (verification_edittext.text.toString().length == 6 && !isAutoSubmitDone) {
            // For example, typing the sixth digit of 482917 gives length 6 and sends it; a seventh
            // character gives 7 and sends nothing.
            submitOtp()
        }
    }

    /**
     * An empty field shows the hint. Otherwise the hint is cleared and the padding is set to 8,
     * 15, 8 and 14 dp for left, top, right and bottom.
     */
    private fun updateOtpHint(context: Context, editText: EditText) {
        if (editText.text.isEmpty()) {
            editText.hint = context.getString(R.string.verification_code)
        } else {
            editText.hint = ""
            editText.setPadding(
                AppUtils.dpToPx(context, 8),
                AppUtils.dpToPx(context, 15),
                AppUtils.dpToPx(context, 8),
                AppUtils.dpToPx(context, 14)
            )
        }
    }

    /**
     * Required by TextWatcher; only afterTextChanged does any work.
     */
    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
    /**
     * The verify button submits, the resend label asks for confirmation first, and tapping the
     * field or its container raises the soft keyboard.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.verify_button -> submitOtp()
            R.id.not_receive_code -> {
                // Hides the keyboard before the confirmation dialog is built.
                AppUtils.hideKeyboardFromActivity(this)
                AppDialogs(
                    this,
                    resources.getString(R.string.didnt_received_the_code_yet),
                    resources.getString(R.string.do_you_want_to_try_resending_the_code),
                    resources.getString(R.string.yes_continue),
                    resources.getString(R.string.cancel),
                    object : DialogCallback {
                        // Only the confirm button acts: it records the analytics action, then
                        // starts the resend chain with the stored EMAIL_ID.
                        override fun onPositiveButton() {
                            try {
                                // The action starts as Register or Login and is overwritten when
                                // classTag names a card screen (Unlink Card) or MyDevices (Unlink
                                // Device). For example, classTag MyDevices with isNotRegistered
                                // false ends as Unlink Device.
                                if (isNotRegistered) {
                                    logAdditionalActionsEventParams["action"] = "Register"
                                } else {
                                    logAdditionalActionsEventParams["action"] = "Login"
                                }
                                if (classTag.equals(
                                        CardDetailFillFormFragment.CARD_CREATE_FIELD, true
                                    ) ||
                                    classTag.equals(
                                        "CardDetailNativeFragment",
                                        true
                                    ) ||
                                    classTag.equals(
                                        CreateCardSecurityQuestionsFragment.TAG, true
                                    ) ||
                                    classTag.equals(
                                        PhotoUploadFragment.stepName2, true
                                    ) ||
                                    classTag.equals(
                                        CreateCardConfirmInfoFragment.TAG, true
                                    ) ||
                                    classTag.equals(
                                        CardCreateFragment.screenName,
                                        true
                                    ) ||
                                    classTag.equals(
                                        CreateCardAddSignatureFragment.tag, true
                                    ) ||
                                    classTag.equals(
                                        "CardDetailFragment", true
                                    )
                                ) {
                                    logAdditionalActionsEventParams["action"] = "Unlink Card"
                                }
                                if (classTag.equals(
                                        "MyDevices", true
                                    )
                                ) {
                                    logAdditionalActionsEventParams["action"] = "Unlink Device"
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                            val buildVersion = AppUtils.getVersionString(
                                this@EmailVerifyCodeActivity,
                                false
                            )
                            val appType = resources.getString(R.string.app_type)
                            val emailID = sharedPrefs.getString(
                                this@EmailVerifyCodeActivity,
                                "EMAIL_ID"
                            )
                            val mDeviceId =
                                DeviceIdProvider().getDeviceId(this@EmailVerifyCodeActivity)
                            // Leads to checkUser; onServerEvent handles a CheckSuccessEvent and
                            // onErrorEvent handles a CheckUserErrorEvent.
                            sendOtpEmail(
                                this@EmailVerifyCodeActivity, "responderid123",
                                buildVersion, appType, emailID, mDeviceId
                            )
                        }

                        override fun onNegativeButton() {}
                        override fun onTextEntered(input: CharSequence) {}
                        override fun onOptionSelected(
                            item: Int,
                            selectData: String,
                            selectDataUrl: String,
                            organization: Organization
                        ) {
                        }
                    }
                )
            }
            // SHOW_IMPLICIT requests the keyboard without forcing it, so the system may decline.
            R.id.layout_verification_input_root, R.id.verificationInput ->
                inputManager.showSoftInput(
                    verification_edittext,
                    InputMethodManager.SHOW_IMPLICIT
                )
        }
    }

    /**
     * Hides the email popup and records the pause in the shared wasPaused flag, which onResume and
     * onNewIntent both read.
     */
    override fun onPause() {
        super.onPause()
        lovEmailPopRL.visibility = View.GONE
        lovEmailPopLL.visibility = View.GONE
        wasPaused = true
    }

    /**
     * While the app is locked, the intent is replayed only after a pause. When it is unlocked, the
     * intent is replayed on every resume until a deep-link code has been submitted.
     */
    override fun onResume() {
        super.onResume()
        if (sharedPrefs.getString(this, "KEY_IS_LOCKED").equals("IS_LOCKED", true)) {
            if (wasPaused) {

                // Re-run the intent handling so a code from a deep link is applied.
                val data = intent
                onNewIntent(data)
                // Cleared only after the replay, so onNewIntent still sees wasPaused as true
                // during that call.
                wasPaused = false
            }
        } else if (!isAutoSubmitDone) {
            val data = intent
            onNewIntent(data)
        }
    }

    /**
     * Enter on key-down submits the code. false is returned in every case, so the event is not
     * consumed and other handlers still receive it.
     */
    override fun onKey(view: View, keyCode: Int, keyEvent: KeyEvent): Boolean {
        if (keyEvent.action == KeyEvent.ACTION_DOWN
            && keyCode == KeyEvent.KEYCODE_ENTER
        ) {
            submitOtp()
            return false
        }
        return false
    }

    /**
     * Handle new intents delivered to an already-running instance of this activity.
     *
     * The OTP is read from the URI and, once it is 6 characters long, filled in
     * and submitted. While the app is locked, a code arriving after the screen
     * was paused is ignored.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent stores the new intent, so this.intent below reads the new URI instead of the
        // launch one.
        setIntent(intent)
        if (this.intent.data != null) {
            val dataStr = this.intent.data.toString()
            // Only a URI whose text contains otp anywhere is considered; the parameter is then
            // read and must be non-empty.
            if (dataStr.contains("otp")) {
                val otp = AppUtils.getQueryParam(this, "otp")
                if (!AppUtils.isEmptyOrNull(otp)) {
                    // Worked cases: locked with otp 123456 and wasPaused true returns; locked with
                    // 12345 returns; unlocked with 12345 returns; unlocked with 123456 proceeds
                    // whatever wasPaused is.
                    if (sharedPrefs.getString(
                            this,
                            "KEY_IS_LOCKED"
                        ).equals("IS_LOCKED", true)
                    ) {
                        if (otp.length == 6) {
                            if (wasPaused) {
                                return
                            }
                        } else {
                            return
                        }
                    } else {
                        if (otp.length != 6) {
                            return
                        }
                    }
                    lovEmailPopRL.visibility = View.GONE
                    lovEmailPopLL.visibility = View.GONE
                    // Set before setText so that the afterTextChanged call it triggers does not
                    // submit; the explicit submitOtp below sends the code exactly once.
                    isAutoSubmitDone = true
                    verification_edittext.setText(otp)
                    submitOtp()
                }
            }
        }
    }

    /**
     * Sends the entered code for verification, using the auth token passed in
     * the extras or else the stored one.
     */
    private fun submitOtp() {
        AppUtils.hideKeyboardFromActivity(this)
        // An empty field shows a prompt instead. Any non-empty length is sent, not only six
        // characters.
        if (verification_edittext.text.toString().length != 0) {
            // Token order is the extras token first, then a non-empty stored AUTH_TOKEN; with
            // neither, an unauthorized message is shown and nothing is sent.
            if (currentToken != null) {
                val mCurrentBuildVersion = AppUtils.getVersionString(this, false)
                val appType = resources.getString(R.string.app_type)
                val token = currentToken!!
                val mOpt = verification_edittext.text.toString()
                val deviceId = DeviceIdProvider().getDeviceId(this)
                submitVerificationApi(
                    this, "responderid123", mCurrentBuildVersion,
                    appType, token, mOpt, deviceId
                )
            } else if (sharedPrefs.getString(
                    this,
                    "AUTH_TOKEN"
                ).length > 0
            ) {
                val mCurrentBuildVersion = AppUtils.getVersionString(this, false)
                val appType = resources.getString(R.string.app_type)
                val token = sharedPrefs.getString(this, "AUTH_TOKEN")
                val mOpt = verification_edittext.text.toString()
                val deviceId = DeviceIdProvider().getDeviceId(this)
                submitVerificationApi(
                    this, "responderid123", mCurrentBuildVersion,
                    appType, token, mOpt, deviceId
                )
            } else {
                AppUtils.showSnackbarOnLayout(
                    coordinatorLayout, resources.getString(
                        R.string.unauthorized_access
                    ), true
                )
            }
        } else {
            AppUtils.showSnackbarOnLayout(
                coordinatorLayout, resources.getString(
                    R.string.please_enter_verification_code
                ), true
            )
        }
    }

    /**
     * Handles the UnlinkResponseEvent that follows unlinkCard. On success, the returned authToken
     * replaces the stored AUTH_TOKEN, the user sees which address received the code, and the
     * action event is logged as success.
     */
    @Subscribe
    fun onAddPhoneEvent(unLinkResponseEvent: UnlinkResponseEvent) {
        if (unLinkResponseEvent.response.status.equals("success", true) &&
            unLinkResponseEvent.response.status.equals("success", true)
        ) {
            sharedPrefs.putString(this, "AUTH_TOKEN", unLinkResponseEvent.response.authToken)
            // Names alternateEmailAddress when present, and the stored EMAIL_ID otherwise.
            val email = if (AppUtils.isEmptyOrNull(alternateEmailAddress)) {
                sharedPrefs.getString(this, "EMAIL_ID")
            } else {
                alternateEmailAddress
            }
            AppUtils.showSnackbar(
                resources.getString(R.string.we_have_sent_verification_code_to) + ' ' + email + '.',
                this, false
            )
            logAdditionalActionsEventParams["status"] = "success"
            Analytics.logEvent(Analytics.ACTION_EVENT, logAdditionalActionsEventParams)
        }
    }

    /**
     * Codes in ErrorMessages.errorCodes go to handleSessionError once SUCCESS_DASHBOARD is set,
     * and to a snackbar otherwise. GE011 and E203 show the message and close the screen 2000 ms
     * later; any other code only shows the message. Every path logs failure with the mapped
     * message as cause.
     */
    @Subscribe
    @Throws(Exception::class)
    fun onAddPhoneEventError(unlinkErrorEvent: UnlinkErrorEvent) {
        val errorMessages = ErrorMessages()
        if (errorMessages.errorCodes.contains(unlinkErrorEvent.errorCode)) {
            val successDashboard =
                sharedPrefs.getString(this, "SUCCESS_DASHBOARD")
            if (successDashboard.length > 0) {
                AppUtils.handleSessionError(
                    this,
                    sharedPrefs,
                    unlinkErrorEvent.errorCode,
                    unlinkErrorEvent.errorMessage
                )
            } else {
                AppUtils.showSnackbarOnLayout(
                    coordinatorLayout, ErrorMessages.getJsonErrorMsgFromAsset(
                        this,
                        unlinkErrorEvent.errorCode,
                        unlinkErrorEvent.errorMessage
                    ), true
                )
            }
        } else if (unlinkErrorEvent.errorCode.equals("GE011", true) ||
            unlinkErrorEvent.errorCode.equals("E203", true)
        ) {
            AppUtils.showSnackbarOnLayout(
                coordinatorLayout, ErrorMessages.getJsonErrorMsgFromAsset(
                    this,
                    unlinkErrorEvent.errorCode,
                    unlinkErrorEvent.errorMessage
                ), true
            )
            // Posts the close 2000 ms later, so the snackbar stays visible for that time first.
            Handler().postDelayed({
                AppUtils.closeActivity(
                    this@EmailVerifyCodeActivity
                )
            }, 2000)
        } else {
            AppUtils.showSnackbarOnLayout(
                coordinatorLayout, ErrorMessages.getJsonErrorMsgFromAsset(
                    this,
                    unlinkErrorEvent.errorCode,
                    unlinkErrorEvent.errorMessage
                ), true
            )
        }
        logAdditionalActionsEventParams["status"] = "failure"
        logAdditionalActionsEventParams["cause"] = ErrorMessages.getJsonErrorMsgFromAsset(
            this,
            unlinkErrorEvent.errorCode, unlinkErrorEvent.errorMessage
        )
        Analytics.logEvent(Analytics.ACTION_EVENT, logAdditionalActionsEventParams)
    }

    /**
     * Confirms that a new code was sent.
     */
    @Subscribe
    fun onAuthenticationEvent(authenticateEmailResponseEvent: AuthSuccessEvent) {
        // Cleared on every reply, success or not, so later submits use the stored AUTH_TOKEN that
        // this handler writes on success.
        currentToken = null
        if (authenticateEmailResponseEvent.response.status.equals("success", true)) {
            sharedPrefs.putString(
                this, "AUTH_TOKEN",
                authenticateEmailResponseEvent.response.authToken
            )
            AppUtils.showSnackbar(
                resources.getString(R.string.we_have_sent_verification_code_to) + " " +
                        sharedPrefs.getString(this, "EMAIL_ID") + ".",
                this, false
            )
            logAdditionalActionsEventParams["status"] = "success"
            Analytics.logEvent(Analytics.ACTION_EVENT, logAdditionalActionsEventParams)
        }
    }

    /**
     * Uses the same three-way handling and failure logging as onAddPhoneEventError, applied to the
     * code and message of an AuthenticateEmailErrorEvent.
     */
    @Subscribe
    @Throws(Exception::class)
    fun onAuthenticationEventError(authenticateEmailErrorEvent: AuthenticateEmailErrorEvent) {
        val errorMessages = ErrorMessages()
        if (errorMessages.errorCodes.contains(authenticateEmailErrorEvent.code)) {
            val successDashboard =
                sharedPrefs.getString(this, "SUCCESS_DASHBOARD")
            if (successDashboard.length > 0) {
                AppUtils.handleSessionError(
                    this,
                    sharedPrefs,
                    authenticateEmailErrorEvent.code,
                    authenticateEmailErrorEvent.message
                )
            } else {
                AppUtils.showSnackbarOnLayout(
                    coordinatorLayout, ErrorMessages.getJsonErrorMsgFromAsset(
                        this,
                        authenticateEmailErrorEvent.code,
                        authenticateEmailErrorEvent.message
                    ), true
                )
            }
        } else if (authenticateEmailErrorEvent.code.equals("GE011", true) ||
            authenticateEmailErrorEvent.code.equals("E203", true)
        ) {
            AppUtils.showSnackbarOnLayout(
                coordinatorLayout, ErrorMessages.getJsonErrorMsgFromAsset(
                    this,
                    authenticateEmailErrorEvent.code,
                    authenticateEmailErrorEvent.message
                ), true
            )
            Handler().postDelayed({
                AppUtils.closeActivity(
                    this@EmailVerifyCodeActivity
                )
            }, 2000)
        } else {
            AppUtils.showSnackbarOnLayout(
                coordinatorLayout,
                ErrorMessages.getJsonErrorMsgFromAsset(
                    this,
                    authenticateEmailErrorEvent.code,
                    authenticateEmailErrorEvent.message
                ), true
            )
        }
        logAdditionalActionsEventParams["status"] = "failure"
        logAdditionalActionsEventParams["cause"] = ErrorMessages.getJsonErrorMsgFromAsset(
            this,
            authenticateEmailErrorEvent.code, authenticateEmailErrorEvent.message
        )
        Analytics.logEvent(Analytics.ACTION_EVENT, logAdditionalActionsEventParams)
    }

    /**
     * Cancels the flow: the result is RESULT_CANCELED, a non-empty CURRENT_REGION is blanked, and
     * SUCCESS_DASHBOARD is removed, so a later verification takes the first-verification path
     * again.
     */
    override fun onBackPressed() {
        AppUtils.hideKeyboardFromActivity(this)
        super.onBackPressed()
        setResult(Activity.RESULT_CANCELED, Intent())
        val currentKey = sharedPrefs.getString(this, "CURRENT_REGION")
        // Clear the temporary region when verification is cancelled.
        if (currentKey.length > 0) {
            sharedPrefs.putString(this, "CURRENT_REGION", "")
        }
        sharedPrefs.remove(this, "SUCCESS_DASHBOARD")
        finish()
        // Plays the push-out animations in place of the default exit transition.
        overridePendingTransition(R.anim.push_out_to_left, R.anim.push_out_to_right)
    }

    /**
     * Chooses CURRENT_REGION when it is non-empty and DEFAULT_REGION otherwise; for example, an
     * empty CURRENT_REGION with DEFAULT_REGION set uses the default region for checkUser.
     */
    private fun sendOtpEmail(
        context: Context, appName: String, buildVersion: String, appType: String,
        mStrEmailId: String, deviceId: String
    ) {
        var currentRegion = sharedPrefs.getString(
            this,
            "CURRENT_REGION"
        )
        if (currentRegion.length > 0) {
            currentRegion = sharedPrefs.getString(
                context,
                "CURRENT_REGION"
            )
        } else {
            currentRegion = sharedPrefs.getString(
                context,
                "DEFAULT_REGION"
            )
        }
        authenticateEmailPresenterImpl.checkUser(
            context, appName, buildVersion, appType, mStrEmailId,
            "email", deviceId, this, currentRegion
        )
    }

    /**
     * Turns the user-check reply into the next request, trying branches in order. An unregistered
     * user registers. A registered user with SUCCESS_DASHBOARD and CURRENT_REGION both set
     * restores. Card screens, the alternate-email screens and MyDevices each send an unlink-style
     * request and return. Any other case restores. The reply's authToken is passed on in the email
     * argument.
     */
    @Subscribe
    fun onServerEvent(loginEmailDataResponseEvent: CheckSuccessEvent) {
        var mCurrentBuildVersion = ""
        var appType = ""
        var mStrEmailId = ""
        var mDeviceId = ""
        var deviceName = ""
        var status = ""
        // registered is compared as text, ignoring case, so only "false" or "true" matches these
        // two branches; any other value falls through to the classTag checks.
        if (loginEmailDataResponseEvent.result.data.registered.equals("false", true)) {
            isRegistering = true
            mCurrentBuildVersion = AppUtils.getVersionString(this, false)
            appType = resources.getString(R.string.app_type)
            mStrEmailId = loginEmailDataResponseEvent.result.data.authToken
            mDeviceId = DeviceIdProvider().getDeviceId(this)
            deviceName = AppUtils.getDeviceName()
            status = "register"
        } else if (loginEmailDataResponseEvent.result.data.registered.equals("true", true) &&
            sharedPrefs.getString(
                this,
                "SUCCESS_DASHBOARD"
            ).length > 0 &&
            sharedPrefs.getString(this, "CURRENT_REGION").length > 0
        ) {
            mCurrentBuildVersion = AppUtils.getVersionString(this, false)
            appType = resources.getString(R.string.app_type)
            mStrEmailId = loginEmailDataResponseEvent.result.data.authToken
            mDeviceId = DeviceIdProvider().getDeviceId(this)
            deviceName = AppUtils.getDeviceName()
            status = "restore"
        } else if (classTag.equals(CardDetailFillFormFragment.CARD_CREATE_FIELD, true) ||
            classTag.equals("CardDetailNativeFragment", true) ||
            classTag.equals(CreateCardSecurityQuestionsFragment.TAG, true) ||
            classTag.equals(PhotoUploadFragment.stepName2, true) ||
            classTag.equals(CreateCardAddSignatureFragment.tag, true) ||
            classTag.equals(CreateCardConfirmInfoFragment.TAG, true) ||
            classTag.equals(CardCreateFragment.screenName, true) ||
            classTag.equals("CardDetailFragment", true)
        ) {
            mCurrentBuildVersion = AppUtils.getVersionString(this, false)
            appType = resources.getString(R.string.app_type)
            mStrEmailId = loginEmailDataResponseEvent.result.data.authToken
            val mDeviceToken = DeviceIdProvider().getDeviceId(this)
            val mCardUserToken =
                sharedPrefs.getString(this, "USER_TOKEN")
            val mCardDeviceToken =
                sharedPrefs.getString(this, "DEVICE_TOKEN")
            val mIdentityId =
                sharedPrefs.getString(this, "CARD_ID")
            // Returns here, so sendLoginEmail below is not called for this case.
            unlinkCard(
                this, "responderid123", mCurrentBuildVersion,
                appType, mStrEmailId, "unlink-card", mDeviceToken, mCardUserToken,
                mCardDeviceToken, mIdentityId
            )
            return
        } else if (classTag.equals(AddAlternateEmailFragment.tag, true)) {
            mCurrentBuildVersion = AppUtils.getVersionString(this, false)
            appType = resources.getString(R.string.app_type)
            mStrEmailId = loginEmailDataResponseEvent.result.data.authToken
            val mDeviceToken = DeviceIdProvider().getDeviceId(this)
            val mCardUserToken =
                sharedPrefs.getString(this, "USER_TOKEN")
            val mCardDeviceToken =
                sharedPrefs.getString(this, "DEVICE_TOKEN")
            // The alternate address itself is the identity here, and it is null when no such extra
            // was passed.
            val mIdentityId = alternateEmailAddress
            unlinkCard(
                this, "responderid123", mCurrentBuildVersion,
                appType, mStrEmailId, "add-alternate-email", mDeviceToken, mCardUserToken,
                mCardDeviceToken, mIdentityId
            )
            return
        } else if (classTag.equals(MyIdentityFragment.userProfileTag, true)) {
            mCurrentBuildVersion = AppUtils.getVersionString(this, false)
            appType = resources.getString(R.string.app_type)
            mStrEmailId = loginEmailDataResponseEvent.result.data.authToken
            val mDeviceToken = DeviceIdProvider().getDeviceId(this)
            val mCardUserToken =
                sharedPrefs.getString(this, "USER_TOKEN")
            val mCardDeviceToken =
                sharedPrefs.getString(this, "DEVICE_TOKEN")
            val mIdentityId = alternateEmailAddress
            unlinkCard(
                this, "responderid123", mCurrentBuildVersion,
                appType, mStrEmailId, "unlink-alternate-email", mDeviceToken,
                mCardUserToken, mCardDeviceToken, mIdentityId
            )
            return
        } else if (classTag.equals("MyDevices", true)) {
            mCurrentBuildVersion = AppUtils.getVersionString(this, false)
            appType = resources.getString(R.string.app_type)
            mStrEmailId = loginEmailDataResponseEvent.result.data.authToken
            val mDeviceToken = DeviceIdProvider().getDeviceId(this)
            val mCardUserToken =
                sharedPrefs.getString(this, "USER_TOKEN")
            val mCardDeviceToken =
                sharedPrefs.getString(this, "DEVICE_TOKEN")
            // The stored DEVICE_ID is sent as the identity, separate from this device's id from
            // DeviceIdProvider.
            val mIdentityId =
                sharedPrefs.getString(this, "DEVICE_ID")
            unlinkCard(
                this, "responderid123", mCurrentBuildVersion,
                appType, mStrEmailId, "unlink-device", mDeviceToken, mCardUserToken,
                mCardDeviceToken, mIdentityId
            )
            return
        } else {
            mCurrentBuildVersion = AppUtils.getVersionString(this, false)
            appType = resources.getString(R.string.app_type)
            mStrEmailId = loginEmailDataResponseEvent.result.data.authToken
            mDeviceId = DeviceIdProvider().getDeviceId(this)
            deviceName = AppUtils.getDeviceName()
            status = "restore"
        }
        // Only the register and restore branches reach here, and status carries which of the two
        // applies.
        sendLoginEmail(
            this, "responderid123", mCurrentBuildVersion, appType, mStrEmailId,
            status, mDeviceId, deviceName
        )
    }

    /** Sends the code once; further calls are ignored until a response arrives. */
    private fun submitVerificationApi(
        context: Context, appName: String, currentBuildVersion: String,
        appType: String, loginEmail: String, mOpt: String, mDeviceID: String
    ) {
        if (!isSubmittingOtp) {
            isSubmittingOtp = true
            // The activity is passed as the listener; isSubmittingOtp is cleared again by the
            // verify success and error handlers.
            presenterVerifyEmailImpl.verifyCode(
                context, appName, currentBuildVersion,
                appType, loginEmail, mOpt, mDeviceID, this
            )
        }
    }

    /**
     * Stores the user and device tokens from the verification response.
     */
    private fun saveTokens(
        data: VerifyEmailDataResponse,
        sharedPrefs: SharedPreferenceData
    ) {
        sharedPrefs.putString(this, "USER_TOKEN", data.data.userToken)
        sharedPrefs.putString(this, "DEVICE_TOKEN", data.data.deviceToken)
    }

    /**
     * Handles a verified code. A status other than success only unblocks submission. On success, a
     * temporary region becomes the default and tokens are saved, then the path splits. An existing
     * or activated session syncs the dashboard. A first verification, with SUCCESS_DASHBOARD
     * empty, starts the session and opens the dashboard or ends the flow. A repeat verification
     * returns the output intent to the caller.
     */
    @Subscribe
    fun onVerifyEmailResponseEvent(verifyEmailDataResponse: VerifyEmailDataResponse) {
        isSubmittingOtp = false
        if (verifyEmailDataResponse.data.status.equals("success", true)) {
            val output = Intent()
            // Puts the server message in the result under VERYFY_OTP_SUCCESS_MSG for the
            // unlink-alternate-email action.
            if (verifyEmailDataResponse.data.action.equals("unlink-alternate-email", true)) {
                output.putExtra(
                    "VERYFY_OTP_SUCCESS_MSG",
                    verifyEmailDataResponse.data.message
                )
            }
            val currentKey = sharedPrefs.getString(
                this,
                "CURRENT_REGION"
            )
            if (currentKey.length > 0) {
                // Promote the temporary region to the default one.
                sharedPrefs.putString(
                    this,
                    "DEFAULT_REGION", currentKey
                )
                saveTokens(verifyEmailDataResponse, sharedPrefs)
                sharedPrefs.putString(this, "CURRENT_REGION", "")
            }
            // Tokens are saved on this path too, so USER_TOKEN and DEVICE_TOKEN are read back from
            // preferences for the sync request.
            if (UserSession.instance!!.hasSession() || UserSession.instance!!.isActivated) {
                saveTokens(verifyEmailDataResponse, sharedPrefs)
                sharedPrefs.putString(
                    this,
                    "SUCCESS_DASHBOARD", "SUCCESS_DASHBOARD"
                )
                AppFlags.loggedIn = true
                val mCurrentBuildVersion = AppUtils.getVersionString(this, false)
                val appType = resources.getString(R.string.app_type)
                val currentUserToken =
                    sharedPrefs.getString(this, "USER_TOKEN")
                val deviceToken =
                    sharedPrefs.getString(this, "DEVICE_TOKEN")
                // A SyncSuccessEvent for this request is handled by onDashboardDataResponseEvent,
                // which stores the profile and finishes the screen.
                sendRestoreRequest(
                    this, "responderid123", mCurrentBuildVersion,
                    appType, currentUserToken, deviceToken
                )
            } else {
                saveTokens(verifyEmailDataResponse, sharedPrefs)
                val successDashboard =
                    sharedPrefs.getString(this, "SUCCESS_DASHBOARD")
                // Empty means no verification has completed in this flow yet; it is set just
                // below, so a later success on this screen takes the result-intent path.
                if (successDashboard.length == 0) {
                    SessionHelper.instance.startSession(this@EmailVerifyCodeActivity)
                    sharedPrefs.putString(
                        this,
                        "SUCCESS_DASHBOARD", "SUCCESS_DASHBOARD"
                    )
                    // A pending PIN ends the flow here with RESULT_OK after logging the register
                    // event, and the dashboard is not opened.
                    if (UserSession.instance!!.needsPinSetup()) {
                        UserSession.instance?.isPinPending = false
                        logAdditionalParams2["status"] = "success"
                        Analytics.logEvent(Analytics.REGISTER_EVENT, logAdditionalParams2)
                        AppUtils.finishWithOkResult(this)
                        return
                    }
                    if (isNotRegistered) {
                        // Only the dialog's negative button acts: it records that no PIN is set,
                        // marks the app unlocked and unregistered, and opens the dashboard in a
                        // new task. The positive button does nothing.
                        AppDialogs(
                            this, resources.getString(R.string.set_pin),
                            resources.getString(R.string.set_pin_message),
                            resources.getString(R.string.ok),
                            object : DialogCallback {
                                override fun onPositiveButton() {}
                                override fun onNegativeButton() {
                                    sharedPrefs.putBoolean(
                                        Id123Application.getAppContext(), "IS_PIN_NOT_SET", true
                                    )
                                    sharedPrefs.putString(
                                        this@EmailVerifyCodeActivity,
                                        "KEY_IS_LOCKED",
                                        "IS_NOT_LOCKED"
                                    )
                                    sharedPrefs.putBoolean(
                                        this@EmailVerifyCodeActivity,
                                        "IS_NOT_REGISTERED",
                                        true
                                    )
                                    AppUtils.startActivityNewTask(
                                        this@EmailVerifyCodeActivity,
                                        DashboardNativeActivity::class.java,
                                        Bundle(),
                                        "IS_NOT_REGISTERED", isNotRegistered, true
                                    )
                                }

                                override fun onTextEntered(input: CharSequence) {}
                                override fun onOptionSelected(
                                    item: Int,
                                    selectData: String,
                                    selectDataUrl: String,
                                    organization: Organization
                                ) {
                                }
                            }
                        )
                    } else {
                        // Login of an existing user: logs the login event, stores
                        // IS_NOT_REGISTERED as false and opens the dashboard in a new task.
                        logAdditionalParams3["status"] = "success"
                        logAdditionalParams3["credential"] = "email"
                        Analytics.logEvent(Analytics.LOGIN_EVENT, logAdditionalParams3)
                        sharedPrefs.putBoolean(
                            this@EmailVerifyCodeActivity,
                            "IS_NOT_REGISTERED",
                            false
                        )
                        AppUtils.startActivityNewTask(
                            this@EmailVerifyCodeActivity,
                            DashboardNativeActivity::class.java,
                            Bundle(),
                            "IS_NOT_REGISTERED", false, true
                        )
                    }
                } else {
                    if (verifyEmailDataResponse.data.action.equals("unlink-alternate-email", true)) {
                        output.putExtra(
                            "VERYFY_OTP_SUCCESS_MSG",
                            verifyEmailDataResponse.data.message
                        )
                    }
                    // Returns output to the opener; no dashboard is opened on this path.
                    AppUtils.finishWithResultIntent(this@EmailVerifyCodeActivity, output)
                }
            }
        }
    }

    /**
     * Unblocks submission, shows the error and logs failure. Session codes follow the same split
     * as the other error handlers. E302 shows the server text, then after 1200 ms finishes with
     * RESULT_OK when classTag is RegistrationFragment and closes otherwise. E303 and E304 show the
     * server text only, and other codes show the mapped message.
     */
    @Subscribe
    @Throws(Exception::class)
    fun onVerifyEmailErrorEvent(verifyErrorEvent: VerifyErrorEvent) {
        isSubmittingOtp = false
        val mErrorMessages = ErrorMessages()
        if (mErrorMessages.errorCodes.contains(verifyErrorEvent.errorCode)) {
            val successDashboard =
                sharedPrefs.getString(this, "SUCCESS_DASHBOARD")
            if (successDashboard.length > 0) {
                AppUtils.handleSessionError(
                    this,
                    sharedPrefs,
                    verifyErrorEvent.errorCode, verifyErrorEvent.errorMessage
                )
            } else {
                AppUtils.showSnackbarOnLayout(
                    coordinatorLayout,
                    ErrorMessages.getJsonErrorMsgFromAsset(
                        this,
                        verifyErrorEvent.errorCode,
                        verifyErrorEvent.errorMessage
                    ), true
                )
            }
        } else if (verifyErrorEvent.errorCode.equals("E302", true) ||
            verifyErrorEvent.errorCode.equals("E303", true) ||
            verifyErrorEvent.errorCode.equals("E304", true)
        ) {
            if (verifyErrorEvent.errorCode.equals("E302", true)) {
                AppUtils.showSnackbarOnLayout(
                    coordinatorLayout, verifyErrorEvent.errorMessage,
                    true
                )
                Handler().postDelayed({
                    if (classTag.equals("RegistrationFragment", true)) {
                        AppUtils.finishWithOkResult(this@EmailVerifyCodeActivity)
                    } else {
                        AppUtils.closeActivity(this@EmailVerifyCodeActivity)
                    }
                }, 1200)
            } else {
                AppUtils.showSnackbarOnLayout(
                    coordinatorLayout, verifyErrorEvent.errorMessage,
                    true
                )
            }
        } else {
            AppUtils.showSnackbarOnLayout(
                coordinatorLayout, ErrorMessages.getJsonErrorMsgFromAsset(
                    this,
                    verifyErrorEvent.errorCode, verifyErrorEvent.errorMessage
                ), true
            )
        }
        val eventName: String
        val params: HashMap<String, Any>
        // Analytics target in priority order: register when isNotRegistered is set, card for the
        // two card-detail tags, device for MyDevices, and login otherwise. For example,
        // isNotRegistered false with classTag MyDevices logs DEVICE_EVENT with
        // logAdditionalParams5.
        if (isNotRegistered) {
            logAdditionalParams2["status"] = "failure"
            logAdditionalParams2["cause"] = ErrorMessages.getJsonErrorMsgFromAsset(
                this,
                verifyErrorEvent.errorCode, verifyErrorEvent.errorMessage
            )
            eventName = Analytics.REGISTER_EVENT
            params = logAdditionalParams2
        } else if (classTag.equals("CardDetailNativeFragment", true) ||
            classTag.equals("CardDetailFragment", true)
        ) {
            logAdditionalParams4["status"] = "failure"
            logAdditionalParams4["cause"] = ErrorMessages.getJsonErrorMsgFromAsset(
                this,
                verifyErrorEvent.errorCode, verifyErrorEvent.errorMessage
            )
            eventName = Analytics.CARD_EVENT
            params = logAdditionalParams4
        } else if (classTag.equals("MyDevices", true)) {
            logAdditionalParams5["status"] = "failure"
            logAdditionalParams5["cause"] =
                ErrorMessages.getJsonErrorMsgFromAsset(this, verifyErrorEvent.errorCode, verifyErrorEvent.errorMessage)
            eventName = Analytics.DEVICE_EVENT
            params = logAdditionalParams5
        } else {
            logAdditionalParams3["status"] = "failure"
            logAdditionalParams3["cause"] =
                ErrorMessages.getJsonErrorMsgFromAsset(this, verifyErrorEvent.errorCode, verifyErrorEvent.errorMessage)
            eventName = Analytics.LOGIN_EVENT
            params = logAdditionalParams3
        }
        Analytics.logEvent(eventName, params)
    }

    /**
     * Receives the dashboard sync reply. On success, it promotes a temporary region when a session
     * exists, copies profile fields into preferences, deletes the cached user rows for the reply's
     * sourceTag, starts DashboardSaveThread to write the new data, and finishes with RESULT_OK.
     */
    @Subscribe
    fun onDashboardDataResponseEvent(dashboardResponseEvent: SyncSuccessEvent) {
        if (dashboardResponseEvent.response.status.equals("success", true)) {
            if (UserSession.instance!!.hasSession()) {
                val currentKey = sharedPrefs.getString(
                    this,
                    "CURRENT_REGION"
                )
                if (currentKey.length > 0) {
                    // Promote the temporary region to the default one.
                    sharedPrefs.putString(
                        this, "DEFAULT_REGION",
                        sharedPrefs.getString(
                            this,
                            "CURRENT_REGION"
                        )
                    )
                    sharedPrefs.putString(
                        this,
                        "CURRENT_REGION", ""
                    )
                }
            }
            val dashboardBaseOutput = dashboardResponseEvent.response
            val userData = dashboardBaseOutput.user
            var countryName = ""
            // A missing country code stores an empty COUNTRY_NAME, replacing any earlier value.
            if (userData.countryCode != null) {
                val countryCode = userData.countryCode
                countryName = AppUtils.getCountryNameForCode(countryCode)
            }
            sharedPrefs.putString(
                this,
                "COUNTRY_NAME", countryName
            )
            // First and last names are written only when present, while the phone number and email
            // below are written as received.
            if (userData.firstName != null) {
                sharedPrefs.putString(
                    this,
                    "USER_FIRST_NAME", userData.firstName
                )
            }
            if (userData.lastName != null) {
                sharedPrefs.putString(
                    this,
                    "USER_LAST_NAME", userData.lastName
                )
            }
            sharedPrefs.putString(
                this, "PHONE_NUMBER", userData.phoneNumber
            )
            sharedPrefs.putString(
                this,
                "EMAIL_ID_DASHBOARD", userData.email
            )
            // EMAIL_ID is replaced with the dashboard email, which the resend dialog and the
            // on-screen message read later.
            sharedPrefs.putString(this, "EMAIL_ID", userData.email)
            sharedPrefs.putStringList(
                this, "ALTERNATE_EMAILS",
                userData.alternateEmails
            )
            //Delete the table records to insert new one
            databaseHelper.deleteRegionRows(
                "iDeeDashboardUserInfo",
                dashboardResponseEvent.sourceTag
            )
            //Store the dashboard data into offline db
            val saveThread =
                DashboardSaveThread(dashboardResponseEvent, this)
            // Started after deleteRegionRows has returned on this thread, so the write follows the
            // delete; the thread reads databaseHelper from this activity.
            saveThread.start()
            if (userData.profilePhoto != null) {
                sharedPrefs.putString(
                    this,
                    "USER_PROFILE_PHOTO", userData.profilePhoto
                )
            }
            AppUtils.finishWithOkResult(this)
        }
        // Runs whatever the status, so with a session the screen finishes with RESULT_OK even when
        // the sync reports failure.
        if (UserSession.instance!!.hasSession()) {
            AppUtils.finishWithOkResult(this)
        }
    }

    /**
     * Handle errors from dashboard fetch after login. On session errors, route
     * to the standard session-error flow; otherwise surface a snackbar.
     */
    @Subscribe
    @Throws(Exception::class)
    fun onDashboardDataErrorEvent(dashboardErrorEvent: DashboardErrorEvent) {
        val mErrorMessages = ErrorMessages()
        if (mErrorMessages.errorCodes.contains(dashboardErrorEvent.errorCode)) {
            val successDashboard =
                sharedPrefs.getString(this, "SUCCESS_DASHBOARD")
            if (successDashboard.length > 0) {
                AppUtils.handleSessionError(
                    this,
                    sharedPrefs,
                    dashboardErrorEvent.errorCode, dashboardErrorEvent.errorMessage
                )
                // Returns so that no snackbar follows; a session code without SUCCESS_DASHBOARD
                // falls through to the snackbar.
                return
            }
        }
        AppUtils.showSnackbarOnLayout(
            coordinatorLayout, ErrorMessages.getJsonErrorMsgFromAsset(
                this,
                dashboardErrorEvent.errorCode,
                dashboardErrorEvent.errorMessage
            ), true
        )
    }

    /**
     * Handles a failed email lookup. On session errors, route to the standard
     * session-error flow; otherwise surface a snackbar.
     */
    @Subscribe
    @Throws(Exception::class)
    fun onErrorEvent(loginEmailDataErrorEvent: CheckUserErrorEvent) {
        val mErrorMessages = ErrorMessages()
        if (mErrorMessages.errorCodes.contains(loginEmailDataErrorEvent.code)) {
            val successDashboard =
                sharedPrefs.getString(this, "SUCCESS_DASHBOARD")
            if (successDashboard.length > 0) {
                AppUtils.handleSessionError(
                    this,
                    sharedPrefs,
                    loginEmailDataErrorEvent.code, loginEmailDataErrorEvent.message
                )
                return
            }
        }
        AppUtils.showSnackbarOnLayout(
            coordinatorLayout, ErrorMessages.getJsonErrorMsgFromAsset(
                this,
                loginEmailDataErrorEvent.code,
                loginEmailDataErrorEvent.message
            ), true
        )
    }

    /**
     * Forwards to unlinkCredential with the activity as listener and DEFAULT_REGION as the region;
     * unlinkAction names the operation, for example unlink-device.
     */
    private fun unlinkCard(
        context: Context, appName: String, buildVersion: String,
        appType: String, authToken: String?, unlinkAction: String, deviceId: String?,
        userToken: String?, deviceToken: String?, identityID: String?
    ) {
        unlinkCardPresenterImpl.unlinkCredential(
            context, appName, buildVersion, appType, authToken, unlinkAction,
            deviceId, userToken, deviceToken, identityID, this,
            sharedPrefs.getString(context, "DEFAULT_REGION")
        )
    }

    /** Fetch the dashboard for the freshly-verified session. */
    private fun sendRestoreRequest(
        context: Context, appName: String,
        mCurrentBuildVersion: String, appType: String?, loginEmail: String?, deviceId: String?
    ) {
        // The loginEmail argument carries USER_TOKEN and deviceId carries DEVICE_TOKEN, as
        // onVerifyEmailResponseEvent passes them. The region is DEFAULT_REGION, which that handler
        // has already promoted from CURRENT_REGION.
        syncManagerImpl.syncUser(
            context, appName, mCurrentBuildVersion, appType,
            loginEmail, deviceId, this, sharedPrefs
                .getString(this, "DEFAULT_REGION")
        )
    }

    /* Start of login api flow */
    private fun sendLoginEmail(
        context: Context, appName: String, currentBuildVersion: String,
        appType: String, mStrEmail: String, status: String, deviceId: String, deviceName: String
    ) {
        // Uses CURRENT_REGION, unlike the sync and unlink calls, which use DEFAULT_REGION; an
        // empty CURRENT_REGION is passed as it is.
        authenticateEmailPresenterImpl.authenticateUser(
            context, appName, currentBuildVersion, appType, mStrEmail,
            status, deviceId, "Android", deviceName, "Android", this,
            sharedPrefs.getString(context, "CURRENT_REGION")
        )
    }

    companion object {
        /**
         * Held in the companion object, so it is shared by every instance of this activity for the
         * life of the process and survives recreation of the activity.
         */
        private var wasPaused = false
    }
}
