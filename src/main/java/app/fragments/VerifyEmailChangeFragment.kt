/*
 * Runs the screen where a user confirms an email change by entering one code sent to the current
 * address and one sent to the new address. Both addresses and any stored codes are read from
 * SharedPreferenceData when the view is built and again on each resume. Verify sends both codes in
 * one CredentialApi call, and the resend dialog starts an EmailChangeRequest check that leads to
 * an AddCredentialApi update when the new address is unregistered. Each call receives this
 * fragment, and results arrive at the Otto @Subscribe handlers. Those handlers store the new
 * address and tokens on success, sort errors into session, back-stack-popping and snackbar-only
 * cases, and log analytics.
 */
package app.fragments

import analytics.Analytics
import android.annotation.TargetApi
import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.Html
import android.text.SpannableString
import android.text.TextWatcher
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import app.auth.DialogText
import app.auth.EmailChangeRequest
import app.auth.LoginPhoneDataResponseEvent
import app.common.AppDialogs
import app.common.AppUtils
import app.common.DeviceIdProvider
import app.common.DialogCallback
import app.common.ErrorMessages
import io.id123.responderid.R
import app.credential.AddCredentialApi
import app.credential.UnlinkErrorEvent
import app.credential.UnlinkResponseEvent
import app.verify.CredentialApi
import app.verify.VerifyEmailDataResponse
import app.verify.VerifyErrorEvent
import organizations.Organization
import prefs.SharedPreferenceData
import androidx.core.view.ViewCompat
import com.squareup.otto.Subscribe
/**
 * Handles clicks itself through View.OnClickListener, so onClick dispatches on the view id for the
 * four views registered in resetState.
 */
class VerifyEmailChangeFragment : BaseFragment(), View.OnClickListener {

    private lateinit var coordinatorLayout: CoordinatorLayout
    /**
     * The preference helper and the three API clients are created with the fragment and reused for
     * every request it makes.
     */
    private var sharedPreferenceData = SharedPreferenceData()
    private var emailCodeVerifier = CredentialApi()
    private var credentialUpdater = AddCredentialApi()
    private var emailOtpRequester = EmailChangeRequest()
    private lateinit var verifyButton: TextView
    private lateinit var notReceivedText: TextView
    private lateinit var oldEmailIdText: TextView
    private lateinit var newEmailIdText: TextView
    private lateinit var toolbar: Toolbar
    private lateinit var inputMethodManager: InputMethodManager
    private lateinit var oldEmailCodeEdit: EditText
    private lateinit var newEmailCodeEdit: EditText
    private lateinit var newEmailCodeLayout: LinearLayout
    private lateinit var oldEmailCodeLayout: LinearLayout
    /**
     * Filled by onSaveInstanceState and applied again in onResume; while null, onResume leaves the
     * fields as populateEmailFields filled them.
     */
    private var savedOldEmailCode: String? = null
    private var savedNewEmailCode: String? = null
    /**
     * Each error event overwrites the same two keys, so the map never holds more than status and
     * cause.
     */
    private val verifyErrorParams = HashMap<String, Any>()
    private val changeEmailErrorParams = HashMap<String, Any>()

    /**
     * Cached by populateEmailFields because the success handler clears EMAIL_NEW_ID before it
     * writes the new address to EMAIL_ID.
     */
    private var newEmailId = ""

    /**
     * bindViews must run first because the later steps use lateinit views and would throw if they
     * were unassigned. The text watchers are added last, so the code fields that
     * populateEmailFields fills here do not trigger updateCodeFieldHint on the first pass.
     */
    override fun inflateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View {

        val rootView = inflater!!.inflate(R.layout.fragment_verify_email_change, container, false)
        bindViews(rootView)
        resetState()
        setupToolbar(activity!!.resources.getString(R.string.verify_change_email))
        populateEmailFields(oldEmailIdText, newEmailIdText, sharedPreferenceData)
        showNotReceivedText()
        setHasOptionsMenu(true)
        inputMethodManager = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        addCodeTextWatchers()
        return rootView
    }

    override fun bindViews(rootView: View?) {
        // The toolbar is looked up on the activity, not in rootView, because it belongs to the
        // host layout.
        toolbar = requireActivity().findViewById<View>(R.id.toolbar) as Toolbar
        notReceivedText = rootView!!.findViewById<View>(R.id.not_receive_code) as TextView
        oldEmailIdText = rootView.findViewById<View>(R.id.old_email_id) as TextView
        newEmailIdText = rootView.findViewById<View>(R.id.new_email_id) as TextView
        oldEmailCodeEdit = rootView.findViewById<View>(R.id.edit_old_email_verify_code) as EditText
        newEmailCodeEdit = rootView.findViewById<View>(R.id.edit_new_email_verify_code) as EditText
        verifyButton = rootView.findViewById<View>(R.id.verify_button) as TextView
        AppUtils.setAccessibilityDescription(verifyButton,resources.getString(R.string.verify)+" Button")
        // This layout is the anchor for every snackbar the error handlers show.
        coordinatorLayout = rootView.findViewById(R.id.coordinatorLayout)!!
        newEmailCodeLayout = rootView.findViewById<View>(R.id.layout_edit_new_email_verify_code_root) as LinearLayout
        oldEmailCodeLayout = rootView.findViewById<View>(R.id.layout_edit_old_email_verify_code_root) as LinearLayout
    }

    /**
     * Only click wiring happens here, and it needs bindViews to have run already.
     */
    override fun resetState() {
        verifyButton.setOnClickListener(this)
        notReceivedText.setOnClickListener(this)
        oldEmailCodeLayout.setOnClickListener(this)
        newEmailCodeLayout.setOnClickListener(this)
    }

    @TargetApi(23)
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The typed codes go into fields rather than into outState, so they are restored only
        // while this same fragment instance is alive.
        savedOldEmailCode = oldEmailCodeEdit.text.toString()
        savedNewEmailCode = newEmailCodeEdit.text.toString()
    }

    override fun onResume() {
        super.onResume()
        // populateEmailFields first fills the code fields from the stored OTP keys, and the saved
        // codes then replace those values. Text the user typed wins over the stored values.
        populateEmailFields(oldEmailIdText, newEmailIdText, sharedPreferenceData)
        if (savedOldEmailCode != null) oldEmailCodeEdit.setText(savedOldEmailCode)
        if (savedNewEmailCode != null) newEmailCodeEdit.setText(savedNewEmailCode)
    }

    /**
     * Builds the prompt, a space, the emphasised link text, a space and the resend text. It
     * appends to the existing text, so it relies on running once per view.
     */
    private fun showNotReceivedText() {

        val buttonName = getString(R.string.click_here)
        val htmlString = formatBoldBlueHtml(buttonName)
        val htmlText = Html.fromHtml(htmlString)
        val spannable = SpannableString(htmlText)
        // Flags 0 apply the bold span across the whole link text, on top of the <b> tag already in
        // the HTML.
        spannable.setSpan(StyleSpan(Typeface.BOLD), 0, spannable.length, 0)

        val normalText = getString(R.string.not_received_yet_yor_code)

        notReceivedText.append(normalText + " ")
        notReceivedText.append(spannable)
        notReceivedText.append(" " + getString(R.string.resend_code))

    }

    /**
     * For example, the text "Go" becomes "<font color=#1374df><b>Go</b></font>", which
     * Html.fromHtml then turns into styled text.
     */
    private fun formatBoldBlueHtml(text: String): String {
        val boldStart = "<font color=#1374df><b>"
        val boldEnd = "</b></font>"
        return boldStart + text + boldEnd
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clearing the menu first removes items added by other fragments, so this screen shows
        // none.
        menu.clear()
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * The parameters shadow the fields with the same names. The code edits are still filled
     * through the fields directly.
     */
    private fun populateEmailFields(oldEmailIdText: TextView?, newEmailIdText: TextView?, sharedPreferenceData: SharedPreferenceData) {

        // The result reads as the label, then a line break, then the current address in brackets.
        var old = resources.getString(R.string.enter_code_to_your_old_email) + "\n(" + sharedPreferenceData.read(activity, "EMAIL_ID") + ")"
        oldEmailIdText!!.text = old
        val oldEmailCode = sharedPreferenceData.read(activity, "OLD_EMAIL_ID_OTP")
        oldEmailCodeEdit.setText(oldEmailCode)
        newEmailId = sharedPreferenceData.read(activity, "EMAIL_NEW_ID");
        // The pieces are joined with a line break and a run of spaces, so the string starts and
        // ends with an indented blank line.
        val currentValue = ""
                .plus("\n             ")
                .plus(resources.getString(R.string.enter_code_to_your_new_email))
                .plus("\n             ")
                .plus("(${newEmailId})")
                .plus("\n             ")

        // trimIndent drops the blank first and last lines and the shared indent, leaving the
        // label, a line break and "(new address)".
        newEmailIdText!!.text = currentValue.trimIndent()

        val newEmailCode = sharedPreferenceData.read(activity, "NEW_EMAIL_ID_OTP")
        newEmailCodeEdit.setText(newEmailCode)
    }

    private fun setupToolbar(title: String) {
        val supportActionBar = (activity as AppCompatActivity).supportActionBar
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        (activity as AppCompatActivity).supportActionBar!!.setDisplayShowHomeEnabled(true)
        (activity as AppCompatActivity).supportActionBar!!.setTitle(title)
        // The toolbar gets the title as its content description and is marked as a heading, so
        // accessibility services announce it as the screen title.
        toolbar.contentDescription = title
        ViewCompat.setAccessibilityHeading(toolbar, true)
    }



    /**
     * With three or more back-stack entries, one entry is popped and then popBackStackUntilVerify
     * removes the email-change screens. With fewer, for example two, one entry is popped and
     * MyIdentityFragment replaces the content.
     */
    private fun returnToPreviousScreen() {
        if (activity!!.supportFragmentManager.backStackEntryCount >= 3) {
            activity!!.supportFragmentManager.popBackStack()
            popBackStackUntilVerify()
        } else {
            activity!!.supportFragmentManager.popBackStack()
            AppUtils.replaceFragment(MyIdentityFragment(), activity, MyIdentityFragment.userProfileTag)
        }
    }

    override fun onClick(v: View) {
        val isValid: Boolean
        when (v.id) {
            R.id.verify_button -> {
                AppUtils.hideKeyboardForView(activity!!, v)
                // Only emptiness is checked. A field holding only spaces counts as filled and is
                // sent.
                isValid = oldEmailCodeEdit.text.toString().isNotEmpty() && newEmailCodeEdit.text.toString().isNotEmpty()
                if (isValid) {
                    val versionString = AppUtils.getVersionString(activity, false)
                    val authToken = sharedPreferenceData.read(activity, "AUTH_TOKEN")
                    // Both codes are sent together as "old:new"
                    verifyEmailCode(
                            activity,
                            "your-app-id",
                            versionString,
                            activity!!.resources.getString(R.string.app_type),
                            authToken,
                            "${oldEmailCodeEdit.text}:${newEmailCodeEdit.text}",
                            DeviceIdProvider().getDeviceId(activity)
                    )
                } else {
                    // If either code is missing, no request is made and the user only sees the
                    // snackbar.
                    AppUtils.showSnackbarOnLayout(
                            coordinatorLayout,
                            activity!!.resources.getString(R.string.please_enter_verification_code),
                            true
                    )
                }
            }
            R.id.not_receive_code -> {
                // Resources and the activity are needed to build the dialog, so it is shown only
                // while the fragment is attached.
                if (isAdded()) {
                    AppDialogs(
                            activity,
                            resources.getString(R.string.didnt_received_the_code_yet),
                            resources.getString(R.string.do_you_want_to_try_resending_the_code),
                            resources.getString(R.string.yes_continue),
                            resources.getString(R.string.cancel),
                            object : DialogCallback {
                                override fun onPositiveButton() {
                                    // If logging throws, the stack trace is printed and the resend
                                    // request still goes out.
                                    try {
                                        Analytics.logEvent(Analytics.CHANGE_EMAIL, "action", "Change Email")

                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                    }
                                    // The check is made against the pending new address, and its
                                    // answer arrives at onCheckUserServerEvent or
                                    // onCheckUserErrorEvent.
                                    sendEmailOtpRequest(
                                            activity,
                                            "your-app-id",
                                            AppUtils.getVersionString(activity, false),
                                            activity!!.resources.getString(R.string.app_type),
                                            sharedPreferenceData.read(activity, "EMAIL_NEW_ID"),
                                            DeviceIdProvider().getDeviceId(activity)
                                    )
                                }

                                override fun onTextEntered(input: CharSequence) {}

                                override fun onOptionSelected(which: Int, selectData: String, selectDataUrl: String, organizationDataShared: Organization) {}

                                override fun onNegativeButton() {}
                            }
                    )
                }
            }
            // Tapping the area around a code field asks the keyboard to open for that field.
            R.id.layout_edit_old_email_verify_code_root -> {
                inputMethodManager.showSoftInput(oldEmailCodeEdit, InputMethodManager.SHOW_IMPLICIT)
            }
            R.id.layout_edit_new_email_verify_code_root -> {
                inputMethodManager.showSoftInput(newEmailCodeEdit, InputMethodManager.SHOW_IMPLICIT)
            }
        }
    }

    private fun verifyEmailCode(context: Context?, appId: String, versionCode: String, appType: String, authToken: String, email_otp_code: String, deviceId: String) {
        emailCodeVerifier.verifyCode(context, appId, versionCode, appType, authToken, email_otp_code, deviceId, this)
    }

    /**
     * An empty field gets the placeholder hint. A filled field loses the hint and gets padding of
     * 8, 15, 8 and 14 dp (left, top, right, bottom). The padding is not reset if the field is
     * emptied again.
     */
    private fun updateCodeFieldHint(context: Context?, editText: EditText?) {
        if (editText!!.text.isEmpty()) {
            editText.hint = context!!.getString(R.string.enter_code_here)
        } else {
            editText.hint = ""
            editText.setPadding(
                    AppUtils.dpToPx(context, 8), AppUtils.dpToPx(context, 15),
                    AppUtils.dpToPx(context, 8), AppUtils.dpToPx(context, 14)
            )
        }
    }

    /**
     * Both watchers only act after a change, and each one updates the hint and padding of its own
     * field.
     */
    private fun addCodeTextWatchers() {
        newEmailCodeEdit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable) {
                updateCodeFieldHint(activity, newEmailCodeEdit)
            }
        })

        oldEmailCodeEdit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable) {
                updateCodeFieldHint(activity, oldEmailCodeEdit)
            }
        })
    }

    /**
     * Removing the pending address and both stored codes stops populateEmailFields from filling
     * this screen with an old change later.
     */
    private fun clearEmailPreferences(sharedPreferenceData: SharedPreferenceData) {
        sharedPreferenceData.remove(activity, "EMAIL_NEW_ID")
        sharedPreferenceData.remove(activity, "NEW_EMAIL_ID_OTP")
        sharedPreferenceData.remove(activity, "OLD_EMAIL_ID_OTP")
    }

    /**
     * Stores the user and device tokens from the verify response, and they are read back when a
     * credential update is sent.
     */
    private fun saveTokens(res: VerifyEmailDataResponse, sharedPreferenceData: SharedPreferenceData?) {
        sharedPreferenceData!!.write(activity, "USER_TOKEN", res.data.userToken)
        sharedPreferenceData.write(activity, "DEVICE_TOKEN", res.data.deviceToken)
    }

    /**
     * Only a status of "success", in any letter case, is acted on. Any other status does nothing
     * here.
     */
    @Subscribe
    fun onVerifyResponseEvent(res: VerifyEmailDataResponse) {
        if (res.data.status.equals("success", ignoreCase = true)) {
            // The keys are cleared before EMAIL_ID is written from the cached newEmailId, since
            // EMAIL_NEW_ID is gone after this call.
            clearEmailPreferences(sharedPreferenceData)
            sharedPreferenceData.write(activity, "EMAIL_ID", newEmailId)
            saveTokens(res, sharedPreferenceData)
            AppUtils.showSnackbar(activity!!.resources.getString(R.string.success_your_codes_for_both_emails_have_been),
                    activity, false)
            Analytics.logEvent(Analytics.VERIFY_CHANGE_EMAIL, "status", "success")
            returnToPreviousScreen()
        }
    }

    /**
     * Uses the fragment's own manager. If the fragment is detached the safe call does nothing, and
     * any exception is swallowed.
     */
    private fun popParentBackStack() {
        try {
            fragmentManager?.popBackStack()
        } catch (e: Exception) {
        }
    }

    /**
     * Pops through the activity's manager, and any exception, including a detached activity, is
     * swallowed.
     */
    private fun popActivityBackStack() {
        try {
            activity!!.supportFragmentManager.popBackStack()
        } catch (e: Exception) {
        }
    }

    // Pops one entry for every email-change screen still held by the fragment manager
    private fun popBackStackUntilVerify() {
        fragmentManager
        // popBackStack only queues the pop, so the fragment list stays the same while this loop
        // runs and each matching fragment queues one pop.
        for (fragment in fragmentManager!!.fragments) {
            if (fragment is ChangeEmailFragment || fragment is VerifyEmailChangeFragment) {
                activity!!.supportFragmentManager.popBackStack()
            }
        }
    }

    /**
     * Session error codes go to handleSessionError once SUCCESS_DASHBOARD holds a value, and
     * otherwise show as a snackbar. E302 and E304 show the server message as it is. Every other
     * code shows the message mapped from assets.
     */
    @Subscribe
    @Throws(Exception::class)
    fun onVerifyErrorEvent(res: VerifyErrorEvent) {
        val errLists = ErrorMessages().getSessionErrorCodes()
        if (errLists.contains(res.errorCode)) {
            if (sharedPreferenceData.read(activity, "SUCCESS_DASHBOARD").isNotEmpty())
                AppUtils.handleSessionError(
                        activity,
                        sharedPreferenceData,
                        res.errorCode,
                        res.errorMessage
                )
            else AppUtils.showSnackbarOnLayout(
                    coordinatorLayout,
                    ErrorMessages.getJsonErrorMsgFromAsset(activity, res.errorCode, res.errorMessage),
                    true
            )
        } else if (res.errorCode.equals("E302", ignoreCase = true) || res.errorCode.equals("E304", ignoreCase = true)) {
            // The E302 asset text is used for both E302 and E304, and the match ignores case. Only
            // a matching message also pops the parent back stack.
            if (res.errorMessage.equals(ErrorMessages.getJsonErrorMsgFromAsset(activity, "E302", res.errorMessage), ignoreCase = true)) {
                AppUtils.showSnackbarOnLayout(
                        coordinatorLayout,
                        res.errorMessage,
                        true
                )
                // The pop runs 1200 ms after the snackbar is shown, on a Handler bound to the
                // current thread's looper.
                Handler().postDelayed({ popParentBackStack() }, 1200)
            } else {
                AppUtils.showSnackbarOnLayout(
                        coordinatorLayout,
                        res.errorMessage,
                        true
                )
            }
        } else AppUtils.showSnackbarOnLayout(
                coordinatorLayout,
                ErrorMessages.getJsonErrorMsgFromAsset(activity, res.errorCode, res.errorMessage),
                true
        )
        // Reached by every branch, so each verify failure is logged with the mapped message as its
        // cause.
        verifyErrorParams.put("status", "failure")
        verifyErrorParams.put("cause", ErrorMessages.getJsonErrorMsgFromAsset(activity, res.errorCode, res.errorMessage))
        Analytics.logEventWithProperties(Analytics.VERIFY_CHANGE_EMAIL, verifyErrorParams)
    }

    /**
     * Sends the fixed "update-credential" action with the new address, the stored tokens and the
     * DEFAULT_REGION preference. The result arrives at onChangeEmailEvent or
     * onChangeEmailEventError.
     */
    private fun sendCredentialUpdate(
            context: Context?,
            appId: String,
            versionCode: String,
            appType: String,
            auth_token: String,
            deviceId: String,
            userToken: String,
            deviceToken: String,
            newEmailId: String
    ) {
        credentialUpdater.updateCredential(
                context, appId, versionCode,
                appType, auth_token, "update-credential",
                deviceId, userToken, deviceToken,
                newEmailId, this,
                sharedPreferenceData.read(context, "DEFAULT_REGION")
        )
    }

    /**
     * Asks whether the new address, of type "email", is already registered, and passes the
     * DEFAULT_REGION preference.
     */
    private fun sendEmailOtpRequest(context: Context?, appId: String, versionCode: String, appType: String,
                                    newEmailId: String, deviceId: String) {
        emailOtpRequester.checkUser(context, appId, versionCode, appType,
                newEmailId, "email", deviceId, this,
                sharedPreferenceData.read(context, "DEFAULT_REGION"))
    }

    /**
     * Fires after the credential update. A success names both addresses in the snackbar, and any
     * other status is ignored.
     */
    @Subscribe
    fun onChangeEmailEvent(res: UnlinkResponseEvent) {
        if (res.response.status.equals("success", ignoreCase = true)) {
            Analytics.logEvent(Analytics.CHANGE_EMAIL, "status", "success")
            AppUtils.showSnackbar(activity!!.resources.getString(R.string.verification_has_been_resent) + sharedPreferenceData.read(activity, "EMAIL_ID") + " and " +
                    sharedPreferenceData.read(activity, "EMAIL_NEW_ID"), activity, false)
        }
    }

    /**
     * Uses the same session split as onVerifyErrorEvent. GE011 and E203 also pop the activity's
     * back stack 2000 ms after the snackbar. Every path logs the failure.
     */
    @Subscribe
    @Throws(Exception::class)
    fun onChangeEmailEventError(res: UnlinkErrorEvent) {
        val errLists = ErrorMessages().getSessionErrorCodes()
        if (errLists.contains(res.errorCode)) {
            if (sharedPreferenceData.read(activity, "SUCCESS_DASHBOARD").isNotEmpty())
                AppUtils.handleSessionError(activity, sharedPreferenceData, res.errorCode, res.errorMessage)
            else
                AppUtils.showSnackbarOnLayout(coordinatorLayout, ErrorMessages.getJsonErrorMsgFromAsset(activity, res.errorCode, res.errorMessage), true)
        } else if (res.errorCode.equals("GE011", ignoreCase = true) || res.errorCode.equals("E203", ignoreCase = true)) {
            AppUtils.showSnackbarOnLayout(coordinatorLayout, ErrorMessages.getJsonErrorMsgFromAsset(activity, res.errorCode, res.errorMessage), true)
            Handler().postDelayed({ popActivityBackStack() }, 2000)
        } else
            AppUtils.showSnackbarOnLayout(coordinatorLayout, ErrorMessages.getJsonErrorMsgFromAsset(activity, res.errorCode, res.errorMessage), true)

        changeEmailErrorParams["status"] = "failure"
        changeEmailErrorParams["cause"] = ErrorMessages.getJsonErrorMsgFromAsset(activity, res.errorCode, res.errorMessage)
        Analytics.logEventWithProperties(Analytics.CHANGE_EMAIL, changeEmailErrorParams)
    }

    /**
     * The title field of DialogText is treated as the error code here.
     */
    @Subscribe
    @Throws(Exception::class)
    fun onCheckUserErrorEvent(res: DialogText) {
        val errorList = ErrorMessages().getSessionErrorCodes()
        // Same session-error split as the other handlers. Every other code shows only a snackbar.
        // For this event the title carries the error code.
        if (errorList.contains(res.title)) {
            if (sharedPreferenceData.read(activity, "SUCCESS_DASHBOARD").isNotEmpty())
                AppUtils.handleSessionError(
                        activity, sharedPreferenceData,
                        res.title, res.message
                )
            else AppUtils.showSnackbarOnLayout(coordinatorLayout,
                    ErrorMessages.getJsonErrorMsgFromAsset(activity, res.title, res.message), true)
        } else AppUtils.showSnackbarOnLayout(coordinatorLayout,
                ErrorMessages.getJsonErrorMsgFromAsset(activity, res.title, res.message),
                true)
    }

    @Subscribe
    fun onCheckUserServerEvent(res: LoginPhoneDataResponseEvent) {
        // The new address is not linked yet: keep the auth token and ask for the credential update
        if (res.response.data.registered.equals("false", ignoreCase = true)) {
            sharedPreferenceData.write(activity, "AUTH_TOKEN", res.response.data.authToken)
            sendCredentialUpdate(
                    activity,
                    "your-app-id",
                    AppUtils.getVersionString(activity, false),
                    activity!!.resources.getString(R.string.app_type),
                    res.response.data.authToken, DeviceIdProvider().getDeviceId(activity),
                    sharedPreferenceData.read(activity, "USER_TOKEN"),
                    sharedPreferenceData.read(activity, "DEVICE_TOKEN"),
                    sharedPreferenceData.read(activity, "EMAIL_NEW_ID")
            )
        } else if (isAdded()) {
            // Any registered value other than "false" is taken to mean the address is linked
            // already. The dialog is shown only while the fragment is attached.
            AppDialogs(
                    activity,
                    activity!!.resources.getString(R.string.error_title),
                    activity!!.resources.getString(R.string.this_email_id_already_linked),
                    "",
                    NoOpInputListener()
            )
        }
    }

    /**
     * Every DialogCallback method is empty, so the dialog's buttons trigger no action from this
     * fragment.
     */
    internal class NoOpInputListener : DialogCallback {
        override fun onTextEntered(input: CharSequence) {}

        override fun onOptionSelected(which: Int, selectData: String, selectDataUrl: String, organizationDataShared: Organization) {}

        override fun onPositiveButton() {}

        override fun onNegativeButton() {}
    }

    companion object {

        /**
         * The public tag is read through a getter from the private TAG_NAME.
         */
        val tag: String
            get() = TAG_NAME

        private var TAG_NAME = "VerifyEmailChange"
    }
}
