/*
 * Collects the new primary e-mail, validates it locally and drives a two-step server exchange
 * whose answers arrive as Otto events. onClick stores the address and asks EmailChangeRequest
 * whether it is already registered. onCheckUserServerEvent saves the returned auth token and calls
 * updateCredential with the stored address. onChangeEmailEvent then opens
 * VerifyEmailChangeFragment. Errors from either step go through showError, which hands session
 * errors to AppUtils.handleSessionError once SUCCESS_DASHBOARD is set and shows a snackbar
 * otherwise.
 */
package app.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat
import app.auth.DialogText
import app.auth.EmailChangeRequest
import app.auth.LoginPhoneDataResponseEvent
import app.common.AppDialogs
import app.common.AppUtils
import app.common.DeviceIdProvider
import app.common.ErrorMessages
import app.credential.AddCredentialApi
import app.credential.UnlinkErrorEvent
import app.credential.UnlinkResponseEvent
import com.squareup.otto.Subscribe
import io.id123.responderid.R
import prefs.SharedPreferenceData

/**
 * Screen for changing the primary e-mail address. The new address is checked first (it must not
 * belong to an account yet), then the "update-credential" action sends a code to the old and to
 * the new address, and VerifyEmailChangeFragment takes both codes. The new address waits under
 * EMAIL_NEW_ID until the codes are verified.
 */
class ChangeEmailFragment : BaseFragment(), View.OnClickListener {

    private val sharedPreferenceData = SharedPreferenceData()
    private val emailCheckRequest = EmailChangeRequest()
    /**
     * The fragment passes itself as the AuthView, so the API shows and hides progress on this
     * screen.
     */
    private val credentialUpdater = AddCredentialApi()
    private lateinit var toolbar: Toolbar
    private lateinit var coordinatorLayout: CoordinatorLayout
    private lateinit var currentEmailText: TextView
    private lateinit var newEmailInput: EditText
    private lateinit var submitButton: TextView

    companion object {
        /**
         * Exposes currentTag to Java as a plain static field.
         */
        @JvmField
        var currentTag = "ChangeEmail"
    }

    override fun inflateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater!!.inflate(R.layout.fragment_change_email, container, false)
        bindViews(rootView)
        setupToolbar(requireActivity().resources.getString(R.string.change_email))
        // EMAIL_ID is only read here. This screen never overwrites the current address.
        currentEmailText.text = sharedPreferenceData.getString(activity, "EMAIL_ID")
        AppUtils.setHintWithSizes(
            activity, newEmailInput,
            requireActivity().getString(R.string.enter_your_email_address),
            requireActivity().getString(R.string.id123_mandatory_field)
        )
        submitButton.setOnClickListener(this)
        setHasOptionsMenu(true)
        return rootView
    }

    override fun bindViews(view: View?) {
        // The toolbar belongs to the host activity's layout, not to this fragment's view, so it is
        // looked up on the activity.
        toolbar = requireActivity().findViewById(R.id.toolbar)!!
        coordinatorLayout = view!!.findViewById(R.id.coordinatorLayout)!!
        currentEmailText = view.findViewById(R.id.current_email_text)!!
        newEmailInput = view.findViewById(R.id.edit_email_input)!!
        submitButton = view.findViewById(R.id.submit_button)!!
        AppUtils.setAccessibilityDescription(submitButton, submitButton.text.toString() + getString(R.string.button))
    }

    private fun setupToolbar(title: String) {
        val appCompatActivity = activity as AppCompatActivity
        appCompatActivity.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        appCompatActivity.supportActionBar!!.setDisplayShowHomeEnabled(true)
        appCompatActivity.supportActionBar!!.setTitle(title)
        toolbar.contentDescription = title
        ViewCompat.setAccessibilityHeading(toolbar, true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Removes every item already in the menu, so this screen shows no menu actions.
        menu.clear()
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onClick(view: View) {
        if (view.id == R.id.submit_button) {
            AppUtils.hideKeyboardForView(activity, view)
            // Trimmed so that surrounding spaces neither fail validation nor get stored. Input
            // that is only spaces gets the "please enter" message rather than the "invalid" one.
            val newEmail = newEmailInput.text.toString().trim()
            if (newEmail.isEmpty()) {
                AppUtils.showSnackbarOnLayout(
                    coordinatorLayout, requireActivity().resources.getString(R.string.please_enter_email), true
                )
            } else if (!AppUtils.isValidEmail(activity, newEmail)) {
                AppUtils.showSnackbarOnLayout(
                    coordinatorLayout, requireActivity().resources.getString(R.string.please_enter_valid_email_id), true
                )
            } else {
                // Saved before the check because onCheckUserServerEvent reads the address back
                // from preferences, not from the input field. A check that fails leaves the value
                // stored.
                sharedPreferenceData.putString(activity, "EMAIL_NEW_ID", newEmail)
                // The region stored under DEFAULT_REGION picks the server, the same as for the
                // later update call.
                emailCheckRequest.checkUser(
                    activity, "responderid123", AppUtils.getVersionString(activity, false),
                    requireActivity().resources.getString(R.string.app_type), newEmail, "email",
                    DeviceIdProvider().getDeviceId(activity),
                    this, sharedPreferenceData.getString(activity, "DEFAULT_REGION")
                )
            }
        }
    }

    /** The new address must not be linked to an account yet; then the update is requested. */
    @Subscribe
    fun onCheckUserServerEvent(res: LoginPhoneDataResponseEvent) {
        // Only "false", in any case, counts as a free address. Any other value shows the
        // already-linked dialog.
        if (res.response.data.registered.equals("false", ignoreCase = true)) {
            // The check's auth token is stored and also sent as the update request's auth-token.
            sharedPreferenceData.putString(activity, "AUTH_TOKEN", res.response.data.authToken)
            credentialUpdater.updateCredential(
                activity, "responderid123", AppUtils.getVersionString(activity, false),
                requireActivity().resources.getString(R.string.app_type), res.response.data.authToken,
                "update-credential", DeviceIdProvider().getDeviceId(activity),
                sharedPreferenceData.getString(activity, "USER_TOKEN"),
                sharedPreferenceData.getString(activity, "DEVICE_TOKEN"),
                sharedPreferenceData.getString(activity, "EMAIL_NEW_ID"),
                this, sharedPreferenceData.getString(activity, "DEFAULT_REGION")
            )
        } else if (isAdded) {
            // Reached only while the fragment is attached, because the dialog needs
            // requireActivity.
            AppDialogs(
                activity,
                requireActivity().resources.getString(R.string.error_title),
                requireActivity().resources.getString(R.string.this_email_id_already_linked),
                requireActivity().resources.getString(android.R.string.ok),
                EmptyDialogCallback()
            )
        }
    }

    /** The codes are on their way to both addresses: the verify screen takes them. */
    @Subscribe
    fun onChangeEmailEvent(res: UnlinkResponseEvent) {
        // The status is checked again, although AddCredentialApi posts this event only on success.
        if (res.response.status.equals("success", ignoreCase = true)) {
            AppUtils.replaceFragment(VerifyEmailChangeFragment(), activity, VerifyEmailChangeFragment.tag)
        }
    }

    @Subscribe
    @Throws(Exception::class)
    fun onChangeEmailEventError(res: UnlinkErrorEvent) {
        showError(res.errorCode, res.errorMessage)
    }

    /**
     * The title carries the code, so a session code in it triggers session handling like a server
     * error code.
     */
    @Subscribe
    @Throws(Exception::class)
    fun onCheckUserErrorEvent(res: DialogText) {
        // For check-user errors the title carries the error code.
        showError(res.title, res.message)
    }

    @Throws(Exception::class)
    private fun showError(code: String?, message: String?) {
        // Session handling applies only when the code is a session code and SUCCESS_DASHBOARD is
        // non-empty. Before that, every error, session or not, becomes a snackbar.
        if (ErrorMessages().getSessionErrorCodes().contains(code)
            && sharedPreferenceData.getString(activity, "SUCCESS_DASHBOARD").isNotEmpty()
        ) {
            AppUtils.handleSessionError(activity, sharedPreferenceData, code, message)
            return
        }
        // ErrorMessages.getJsonErrorMsgFromAsset turns the code and server message into the text
        // shown.
        AppUtils.showSnackbarOnLayout(
            coordinatorLayout, ErrorMessages.getJsonErrorMsgFromAsset(activity, code, message), true
        )
    }
}
