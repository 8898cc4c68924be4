/*
 * A screen where the user adds an alternate email address and confirms it with a verification
 * code. The user types an address, and text-change callbacks keep the hint, the mandatory asterisk
 * and the `isEmailValid` flag in step. Submitting, by the button or the Enter key, checks the text
 * and then sends an email verification request. Otto `@Subscribe` handlers react to the results: a
 * success event opens `EmailVerifyCodeActivity` for result, a login data event sends the
 * add-credential request, and error events go either to session handling or to a snackbar. When
 * verification returns OK, `onActivityResult` saves the address to preferences and to the local
 * user record, then leaves the screen.
 */
package app.fragments

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.content.Intent

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import app.auth.DialogText
import app.auth.EmailChangeRequest
import app.auth.LoginPhoneDataResponseEvent
import app.common.AppUtils
import app.common.ErrorMessages
import app.credential.AddCredentialApi
import app.credential.UnlinkErrorEvent
import app.credential.UnlinkResponseEvent
import app.db.DashboardDatabase
import com.dorbedex.dorbedex.EmailVerifyCodeActivity
import com.dorbedex.dorbedex.Id123Application
import io.id123.responderid.R
import analytics.Analytics
import prefs.SharedPreferenceData
import app.common.DeviceIdProvider
import androidx.core.view.ViewCompat
import com.squareup.otto.Subscribe

class AddAlternateEmailFragment : BaseFragment(), View.OnKeyListener, TextWatcher,
    View.OnClickListener {
    /**
     * Reads the region, auth, user and device tokens, and holds the saved `ALTERNATE_EMAILS` list.
     */
    private var sharedPreferenceData = SharedPreferenceData()
    /**
     * Both request objects take the fragment itself as an argument, next to the region read from
     * preferences.
     */
    private var emailVerificationRequest = EmailChangeRequest()
    private var alternateEmailRequest = AddCredentialApi()
    private lateinit var mEditEmailInput: EditText
    private lateinit var textViewNote: TextView
    private lateinit var toolbar: Toolbar
    private lateinit var imm: InputMethodManager
    private lateinit var mTextSubmitButton: TextView
    /**
     * Recomputed by `validateEmailInput` on every edit, so it always reflects the current text.
     */
    private var isEmailValid = false
    private lateinit var mCoordinatorLayout: CoordinatorLayout
    private lateinit var mLayoutEditEmailInput: LinearLayout
    private lateinit var mDatabaseHelperDashBoardInfo: DashboardDatabase
    private lateinit var mTextAsterics: TextView

    companion object {
        @JvmField
        var tag = "AddAlternateEmail"
    }

    /**
     * Sends the add-credential call with the fixed action `"add-alternate-email"`. The region is
     * read from preferences at the moment of the call.
     */
    private fun sendAlternateEmailRequest(
        context: Context?, appId: String, versionName: String, appType: String, authToken: String,

        deviceId: String, userToken: String, deviceToken: String, alternateEmail: String
    ) {
        alternateEmailRequest.addCredential(
            context, appId, versionName, appType, authToken, "add-alternate-email", deviceId,
            userToken, deviceToken, alternateEmail,
            this, sharedPreferenceData.getString(context, "DEFAULT_REGION")
        )

    }

    /**
     * Asks for a verification code for `email` over the `"email"` channel, using the stored
     * region.
     */
    private fun sendEmailVerification(
        context: Context?,
        appId: String,
        versionName: String,
        appType: String,
        email: String,
        deviceId: String
    ) {
        emailVerificationRequest.requestVerification(
            context,
            appId,
            versionName,
            appType,
            email,
            "email",
            deviceId,
            this,
            sharedPreferenceData.getString(context, "DEFAULT_REGION")
        )
    }

    /**
     * Runs only after the verification screen returns OK. Any exception inside the try block skips
     * the remaining steps, including the success analytics event, but the fragment is still popped
     * afterwards.
     */
    private fun saveAlternateEmail() {
        try {
            //Get saved list
            val emailList = sharedPreferenceData.getStringList("ALTERNATE_EMAILS")

            //Add alternate email to saved list if it is not already present
            if (!emailList.contains(mEditEmailInput.text.toString()))
                emailList.add(mEditEmailInput.text.toString())

            //Save list
            sharedPreferenceData.putStringList(
                Id123Application.getInstance()!!.applicationContext,
                "ALTERNATE_EMAILS",
                emailList
            )

            //Save list to local database of user
            val userInfo = mDatabaseHelperDashBoardInfo.getUserInfo(sharedPreferenceData)
            // The same list goes into the user record, so preferences and the database hold
            // identical entries.
            userInfo.setAlternateEmails(emailList)
            // The stored photo blob is passed back along with the updated info, so the photo is
            // saved together with the new email list.
            mDatabaseHelperDashBoardInfo.saveUserInfo(
                userInfo, mDatabaseHelperDashBoardInfo.getUserInfoBlob("user_photo_byte_array"),
                sharedPreferenceData.getString(
                    activity,
                    "DEFAULT_REGION"
                )
            )

            Analytics.logEvent(Analytics.EVENT_ADD_ALTERNATE_EMAIL, "status", "success")
        } catch (e: Exception) {
        }
        // This is outside the try block, so the screen closes whether or not saving succeeded.
        requireActivity().getSupportFragmentManager().popBackStack()
    }

    override fun resetState() {
        // Re-attaches both click listeners. `inflateView` calls this only after `bindViews`,
        // because these views must already be bound.
        mTextSubmitButton.setOnClickListener(this)
        mLayoutEditEmailInput.setOnClickListener(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 33 is the request code used when opening the email verification screen
        if (requestCode == 33) {
            // `-1` is `Activity.RESULT_OK`. A cancelled result (`0`) saves nothing and leaves the
            // user on this screen.
            if (resultCode == -1) {
                saveAlternateEmail()
            }
        }
    }

    private fun updateSubmitDescription() {
        mTextSubmitButton.contentDescription = resources.getString(R.string.submit)
    }

    /**
     * Empty text is invalid without further checks; any other text is judged by
     * `AppUtils.isValidEmail`.
     */
    private fun validateEmailInput() {
        val s: Int = mEditEmailInput.text.toString().length
        if (s == 0) {
            isEmailValid = false
        } else if (mEditEmailInput.text.toString().length > 0) {
            isEmailValid = AppUtils.isValidEmail(activity, mEditEmailInput.text.toString())
        }
    }

    /**
     * When the field becomes empty, this restores the hint with its mandatory-field marker.
     * Non-empty text leaves the hint alone.
     */
    private fun showEmptyEmailError(
        context: Context?,
        editText: EditText?
    ) {
        if (editText!!.text.length == 0) {
            AppUtils.setHintWithSizes(
                context,
                editText,
                requireContext().getString(R.string.enter_your_email_address),
                requireContext().getString(R.string.id123_mandatory_field)
            )
        }
    }

    /**
     * Re-checks the current text itself rather than the passed flag: empty text shows "please
     * enter email", invalid text shows a snackbar, and only a valid address triggers the
     * verification request.
     */
    private fun submitEmail(view: View, isEmailValid: Boolean) {
        AppUtils.hideKeyboardForView(activity, view)
        if (mEditEmailInput.text.toString().length == 0) {
            AppUtils.showSnackbarOnLayout(
                mCoordinatorLayout,
                requireActivity().resources.getString(R.string.please_enter_email),
                true
            )
        } else if (mEditEmailInput.text.toString().length > 0) {
            if (AppUtils.isValidEmail(activity, mEditEmailInput.text.toString())) {
                sendEmailVerification(
                    activity, "responderid123", AppUtils.getVersionString(
                        activity, false
                    ), requireActivity().resources.getString(R.string.app_type),
                    mEditEmailInput.text.toString(),
                    DeviceIdProvider().getDeviceId(activity)
                )
            } else {
                AppUtils.showSnackbarOnLayout(
                    mCoordinatorLayout,
                    requireActivity().resources.getString(R.string.please_enter_valid_email_id),
                    true
                )
            }
        }
    }

    private fun setupToolbar(title: String) {
        // Assumes the host is an `AppCompatActivity` with a support action bar. The `!!` calls
        // throw if there is none.
        val appCompatActivity = activity as AppCompatActivity
        appCompatActivity.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        appCompatActivity.supportActionBar!!.setDisplayShowHomeEnabled(true)
        appCompatActivity.supportActionBar!!.setTitle(title)
        toolbar.contentDescription = title
        // Marks the toolbar as an accessibility heading, so screen readers announce the title as a
        // heading.
        ViewCompat.setAccessibilityHeading(toolbar, true)
    }

    /**
     * Each edit refreshes the hint first, then validity, then shows the asterisk only while the
     * field is empty.
     */
    override fun afterTextChanged(s: Editable) {
        showEmptyEmailError(activity, mEditEmailInput)
        validateEmailInput()
        if (s.toString() == "") {
            mTextAsterics.visibility = View.VISIBLE
        } else {
            mTextAsterics.visibility = View.GONE
        }
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clears every menu item, so this screen shows none of the host's menu entries.
        menu.clear()
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun inflateView(
        inflater: LayoutInflater?,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val inflate = inflater!!.inflate(
            R.layout.fragment_add_alternate_email,
            container, false
        )
        // The database helper and the views must exist before `resetState`, `setupToolbar` and the
        // listener calls below use them.
        mDatabaseHelperDashBoardInfo = DashboardDatabase(activity)
        bindViews(inflate)
        resetState()
        val to = requireActivity().resources.getString(R.string.add_email_address)
        setupToolbar(to)
        mEditEmailInput.setOnKeyListener(this)
        mEditEmailInput.addTextChangedListener(this)
        AppUtils.setHintWithSizes(
            activity,
            mEditEmailInput,
            requireActivity().getString(R.string.enter_your_email_address),
            requireActivity().getString(R.string.id123_mandatory_field)
        )
        updateSubmitDescription()
        setHasOptionsMenu(true)
        // `imm` is assigned last, so `onClick` can only show the keyboard after inflation has
        // finished.
        imm = requireActivity().getSystemService(
            Context.INPUT_METHOD_SERVICE
        ) as InputMethodManager
        return inflate
    }

    @Subscribe
    fun onChangeEmailEvent(unLinkResponseEvent: UnlinkResponseEvent) {
        // Status is compared case-insensitively. Any non-success response is silently ignored.
        if (unLinkResponseEvent.response.status.equals("success", ignoreCase = true)) {
            sharedPreferenceData.putString(
                activity,
                "EMAIL_NEW_ID", mEditEmailInput.text.toString()
            )
            Analytics.logEvent(Analytics.EVENT_ADD_ALTERNATE_EMAIL, "status", "attempt")
            val bundle = Bundle()
            bundle.putString(
                "TEMP_ALTERNATE_EMAIL_ADDRESS",
                mEditEmailInput.text.toString()
            )
            // Request code `33` routes the verification result back to `onActivityResult`. The
            // typed address travels in the bundle as `TEMP_ALTERNATE_EMAIL_ADDRESS`.
            AppUtils.startActivityForResultExtra(
                activity,
                EmailVerifyCodeActivity::class.java, bundle,
                "CLASS_TAG", AddAlternateEmailFragment.tag, 33, true
            )
        }
    }

    @Subscribe
    @Throws(Exception::class)
    fun onChangeEmailEventError(unlinkErrorEvent: UnlinkErrorEvent) {
        // Session handling applies only when the error code is in the known list and a
        // `SUCCESS_DASHBOARD` token is stored. For example, a listed code with an empty token
        // still falls through to the snackbar.
        if (ErrorMessages().errorList
                .contains(unlinkErrorEvent.errorCode)
        ) {
            val userToken = sharedPreferenceData.getString(
                activity,
                "SUCCESS_DASHBOARD"
            )
            if (userToken.length > 0) {
                AppUtils.handleSessionError(
                    activity,
                    sharedPreferenceData,
                    unlinkErrorEvent.errorCode, unlinkErrorEvent.errorMessage
                )
                return
            }
        }
        // Shows the text that `ErrorMessages.getErrorMessage` derives from the code and message.
        AppUtils.showSnackbarOnLayout(
            mCoordinatorLayout, ErrorMessages.getErrorMessage(
                activity, unlinkErrorEvent.errorCode, unlinkErrorEvent.errorMessage
            ), true
        )
    }

    @Subscribe
    @Throws(Exception::class)
    fun onCheckUserErrorEvent(loginPhoneDataErrorEvent: DialogText) {
        // Uses the same rule as `onChangeEmailEventError`, but the `DialogText` title is treated
        // as the error code.
        if (ErrorMessages().errorList.contains(loginPhoneDataErrorEvent.title)) {
            val userToken = sharedPreferenceData.getString(
                activity,
                "SUCCESS_DASHBOARD"
            )
            if (userToken.length > 0) {
                AppUtils.handleSessionError(
                    activity,
                    sharedPreferenceData,
                    loginPhoneDataErrorEvent.title, loginPhoneDataErrorEvent.message
                )
                return
            }
        }
        AppUtils.showSnackbarOnLayout(
            mCoordinatorLayout,
            ErrorMessages.getErrorMessage(
                activity, loginPhoneDataErrorEvent.title, loginPhoneDataErrorEvent.message
            ),
            true
        )
    }

    @Subscribe
    fun onCheckUserServerEvent(loginPhoneDataResponseEvent: LoginPhoneDataResponseEvent) {
        // The new auth token is stored first and then read back from preferences as the
        // `authToken` argument.
        sharedPreferenceData.putString(
            activity,
            "AUTH_TOKEN",
            loginPhoneDataResponseEvent.response.data.authToken
        )
        // Sends whatever is in the input field at this moment, together with the stored user and
        // device tokens.
        sendAlternateEmailRequest(
            activity, "responderid123", AppUtils.getVersionString(
                activity, false
            ), requireActivity().resources.getString(R.string.app_type),
            sharedPreferenceData.getString(activity, "AUTH_TOKEN"),
            DeviceIdProvider().getDeviceId(activity), sharedPreferenceData.getString(
                activity,
                "USER_TOKEN"
            ),
            sharedPreferenceData.getString(activity, "DEVICE_TOKEN"), mEditEmailInput.text.toString()
        )
    }

    override fun onClick(view: View) {
        // A tap on the input's container opens the soft keyboard, the submit button submits, and
        // clicks on any other view do nothing.
        if (view.id != R.id.layout_edit_email_input) {
            if (view.id == R.id.submit_button) {
                submitEmail(view, isEmailValid)
            }
        } else {
            imm.showSoftInput(
                mEditEmailInput,
                InputMethodManager.SHOW_IMPLICIT
            )
        }
    }

    override fun onKey(view: View, keyCode: Int, keyEvent: KeyEvent): Boolean {
        // Only the key-down half of Enter submits, so one press sends one request. The view passed
        // on is the input field.
        if (keyEvent.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
            submitEmail(view, isEmailValid)
        }
        // Returning `false` leaves the key event unconsumed, so the `EditText` still receives it.
        return false
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
    }

    override fun bindViews(view: View?) {
        // The toolbar belongs to the host activity's layout, not to this fragment's view.
        toolbar = requireActivity().findViewById(R.id.toolbar)!!
        mTextSubmitButton = view!!.findViewById(R.id.submit_button)!!
        val stringBuilder = StringBuilder()
        // Appends the localized "button" word to the label, so accessibility services read it as a
        // button.
        stringBuilder
            .append(mTextSubmitButton.text)
            .append(getString(R.string.button))
        AppUtils.setAccessibilityDescription(
            mTextSubmitButton,
            stringBuilder.toString()
        )
        mEditEmailInput = view.findViewById(R.id.edit_email_input)!!
        mCoordinatorLayout = view.findViewById(R.id.coordinatorLayout)!!
        textViewNote = view.findViewById(R.id.text_view_note)!!
        mLayoutEditEmailInput = view.findViewById(R.id.layout_edit_email_input)!!
        mTextAsterics = view.findViewById(R.id.text_view_name_mandatory_star)!!
    }

    override fun onResume() {
        super.onResume()
        val appCompatActivity = activity as AppCompatActivity
        // Restores the activity title every time the fragment resumes.
        appCompatActivity.title = requireActivity().resources.getString(R.string.add_email_address)
    }
}
