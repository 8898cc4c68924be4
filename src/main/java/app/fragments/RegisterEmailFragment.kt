/*
 * Drives the email step of registration. Next or Enter validates the typed address and sends a
 * sign-up request, and the organisation reply then leads one of three ways: ask for a one-time
 * code, fill a list to pick from, or show the single matching institution with an SSO button. A
 * user-check reply saves tokens and sends a register or restore request, and a successful
 * authentication opens the code-verification activity. Otto @Subscribe methods receive these
 * results and share state through fields such as organisationResponse, ssoUrl and isRegistering.
 * The chosen region travels in the CURRENT_REGION preference, which each request reads.
 */
package app.fragments

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.ViewCompat
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import adapters.OrganisationResultAdapter
import app.auth.AuthPresenter
import app.auth.AuthSuccessEvent
import app.auth.AuthenticateEmailErrorEvent
import app.auth.CheckSuccessEvent
import app.auth.CheckUserErrorEvent
import app.common.AppDialogs
import app.common.AppUtils
import app.common.DeviceIdProvider
import app.common.DialogCallback
import app.common.ErrorMessages
import app.common.RegionResolver
import app.db.DashboardDatabase
import app.organisation.EmailSignUpRequester
import app.organisation.OrganisationErrorEvent
import app.organisation.OrganisationResponseEvent
import app.regions.Region
import app.registration.RegionFragment
import com.dorbedex.dorbedex.DataPrivacyActivity
import com.dorbedex.dorbedex.EmailVerifyCodeActivity
import io.id123.responderid.R
import analytics.Analytics
import app.model.RegistrationData
import organizations.Organization
import prefs.SharedPreferenceData
import session.UserSession
import com.squareup.otto.Subscribe

/**
 * The fragment is its own key, text, click, institution-row and region listener, so every callback
 * reads and writes the same fields. RegionFragment receives this instance directly in its
 * constructor.
 */
class RegisterEmailFragment : BaseFragment(),
        View.OnKeyListener,
        TextWatcher,
        View.OnClickListener,
        OrganisationResultAdapter.InstituteSelectListener,
        RegionFragment.RegionSelectListener {

    /**
     * Field initialisers create these three helpers, and inflateView replaces all of them on each
     * inflation. emailLoginRequester serves both the user check and the register or restore
     * request.
     */
    private var emailLoginRequester: AuthPresenter = AuthPresenter()
    private var emailSignUpRequester: EmailSignUpRequester = EmailSignUpRequester()
    private var sharedPreferenceData: SharedPreferenceData = SharedPreferenceData()
    /**
     * selectedOrganisations and organisations both receive the list from a multi-organisation
     * response. The adapter is given organisations, so row positions follow the response order.
     */
    private val selectedOrganisations: ArrayList<Organization> = ArrayList()
    private lateinit var emailVerifyText: EditText
    private lateinit var nextButton: TextView
    private lateinit var privacyPolicyText: TextView
    private lateinit var instituteLayout: LinearLayout
    private lateinit var emailLoginLayout: LinearLayout
    private lateinit var termsOfUseText: TextView
    private lateinit var noPasswordRequiredNote: TextView
    private lateinit var textByClickNext: TextView
    private lateinit var privacyClickHere: TextView
    private lateinit var coordinatorLayout: CoordinatorLayout
    private lateinit var organisationListView: ListView
    private lateinit var instituteName: TextView
    private lateinit var instituteCity: TextView
    private lateinit var loginButtonForSso: TextView
    private lateinit var emailVerifyTextRoot: LinearLayout
    /**
     * Assigned on every organisation response and read when a list row is tapped. Rows exist only
     * after a response with more than one organisation, so it is set by then.
     */
    private lateinit var organisationResponse: OrganisationResponseEvent
    private lateinit var inputMethodManager: InputMethodManager
    private lateinit var linearListView: LinearLayout
    private lateinit var selectInstituteName: TextView
    private lateinit var linearOtp: LinearLayout
    private lateinit var sendVerificationCode: TextView
    /**
     * Set by sendRegistrationRequest and read later in onAuthenticationEvent, where it becomes
     * IS_NOT_REGISTERED. A register action sets true and a restore action sets false, so the last
     * request sent decides the value.
     */
    private var isRegistering: Boolean = false
    /**
     * Read by the login_button_for_sso handler. Only the single-organisation branch and
     * selectOrganisation assign it, so it must hold a value before that button is tapped, as
     * reading an unassigned lateinit throws.
     */
    private lateinit var ssoUrl: String
    private val organisations: ArrayList<Organization> = ArrayList()
    private var ssoLoginRequired: Boolean = false
    private lateinit var aboutTheApp: TextView
    private lateinit var id123LogoLayout: LinearLayout
    private lateinit var regionTextView: TextView
    private lateinit var regionLayout: RelativeLayout
    /**
     * Created in inflateView before restoreRegionSelection, which maps region abbreviations to
     * display names through it.
     */
    private lateinit var databaseHelper: DashboardDatabase
    private lateinit var toolbar: Toolbar

    companion object {
        private var screenName: String = "RegisterEmailAddress"
        fun getScreenName(): String {
            return screenName
        }
    }

    /**
     * bindViews must run first, because resetState, restoreRegionSelection, setupLinkTexts and
     * updateNextButtonDescription all use its lateinit views. databaseHelper must exist before
     * restoreRegionSelection. Each inflation replaces the requesters and preference helper created
     * by the field initialisers.
     */
    override fun inflateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_register_email_address, container, false)
        databaseHelper = DashboardDatabase(context)
        bindViews(view)
        resetState()
        // The register string becomes the action bar title through setupToolbar.
        val message = requireActivity().resources.getString(R.string.register)
        setupToolbar(message)
        restoreRegionSelection()
        emailLoginRequester = AuthPresenter()
        emailSignUpRequester = EmailSignUpRequester()
        sharedPreferenceData = SharedPreferenceData()
        // Enter in the field submits through onKey, and every edit runs afterTextChanged.
        emailVerifyText.setOnKeyListener(this)
        emailVerifyText.addTextChangedListener(this)
        // Sets the two-part hint once here; afterTextChanged sets it again whenever the field is
        // emptied.
        AppUtils.setHintWithSizes(
                activity,
                emailVerifyText,
                requireActivity().getString(R.string.email_address),
                requireActivity().getString(R.string.id123_mandatory_field)
        )
        setupLinkTexts()
        updateNextButtonDescription()
        // Used only later, when the row around the email field is tapped.
        inputMethodManager =
                requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        return view
    }

    /**
     * Only an action equal to "register", in any case, counts as registering. Every other action,
     * such as "restore", logs the restore analytics event instead. The attempt is logged before
     * the request is sent, so each call records one attempt whatever the server answers.
     */
    private fun sendRegistrationRequest(context: Context?, appName: String, versionName: String, appType: String, email: String, action: String, deviceId: String, model: String) {
        val event: String
        if (action.equals("register", ignoreCase = true)) {
            isRegistering = true
            event = Analytics.registerEvent
        } else {
            isRegistering = false
            event = Analytics.restoreEvent
        }
        Analytics.logEvent(event, "status", "attempt")

        // The region sent is whatever CURRENT_REGION holds at call time. The fragment itself is
        // passed as the listener.
        emailLoginRequester.authenticateUser(
                context,
                appName,
                versionName,
                appType,
                email,
                action,
                deviceId,
                "Android",
                model,
                "Android",
                this,
                sharedPreferenceData.getString(context, "CURRENT_REGION")
        )
    }

    /**
     * Each TextView is appended to, not set, so running this twice on the same views would
     * duplicate the text. inflateView calls it once for each freshly inflated layout.
     */
    private fun setupLinkTexts() {
        val noPasswordRequiredMessage = getString(R.string.one_time_verification_code_to_your_email)
        val oneTimeCode = SpannableString(noPasswordRequiredMessage)
        val by = getString(R.string.no_password_required_we_will_send)
        val byClickingNext = SpannableString(by)
        // The note is built in full even though bindViews has already hidden it.
        noPasswordRequiredNote.append(byClickingNext)
        noPasswordRequiredNote.append("\n")
        noPasswordRequiredNote.append(oneTimeCode)
        noPasswordRequiredNote.movementMethod = LinkMovementMethod.getInstance()
        ViewCompat.setAccessibilityDelegate(noPasswordRequiredNote, PrivacyPolicyAccessibilityDelegate())
        val by2 = getString(R.string.terms_small)
        val term = SpannableString(by2)
        val text = getString(R.string.by_registering_terms_condition)
        val boldBlack = SpannableString(text)
        textByClickNext.append(boldBlack)
        textByClickNext.append(" ")
        textByClickNext.append(term)
        textByClickNext.append("\n")
        textByClickNext.append(getString(R.string.confirm_thirteen_years_old))
        textByClickNext.movementMethod = LinkMovementMethod.getInstance()
        ViewCompat.setAccessibilityDelegate(textByClickNext, TermsAccessibilityDelegate())
        val policyMessage = getString(R.string.privacy_policy)
        val privacyPolicy = SpannableString(policyMessage)
        // Colour and underline cover the whole string, from 0 to its length, so the entire label
        // looks like a link. The tap itself comes from setOnClickListener, not from a clickable
        // span.
        privacyPolicy.setSpan(ForegroundColorSpan(resources.getColor(R.color.black_color)), 0, privacyPolicy.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        privacyPolicy.setSpan(UnderlineSpan(), 0, privacyPolicy.length, 0)
        privacyPolicyText.append(privacyPolicy)
        privacyPolicyText.movementMethod = LinkMovementMethod.getInstance()
        // The word from R.string.link is appended to the description so screen readers hear that
        // this label opens something.
        AppUtils.setAccessibilityDescription(privacyPolicyText, getString(R.string.privacy_policy) + getString(R.string.link))
        privacyPolicyText.setOnClickListener {
            onPrivacyPolicyClick(it)
        }
        val termsMessage = getString(R.string.terms_and_conditions)
        val terms = SpannableString(termsMessage)
        terms.setSpan(ForegroundColorSpan(resources.getColor(R.color.black_color)), 0, terms.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        terms.setSpan(UnderlineSpan(), 0, terms.length, 0)
        termsOfUseText.append(terms)
        termsOfUseText.movementMethod = LinkMovementMethod.getInstance()
        AppUtils.setAccessibilityDescription(termsOfUseText, getString(R.string.terms_of_use) + getString(R.string.link))
        termsOfUseText.setOnClickListener { onTermsClick(it) }
        val aboutTheAppMessage = getString(R.string.about_the_app)
        val about = SpannableString(aboutTheAppMessage)
        // About-the-app uses blue rather than black, with the same full-length underline.
        about.setSpan(ForegroundColorSpan(resources.getColor(R.color.blue_color)), 0, about.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        about.setSpan(UnderlineSpan(), 0, about.length, 0)
        aboutTheApp.append(about)
        aboutTheApp.movementMethod = LinkMovementMethod.getInstance()
        AppUtils.setAccessibilityDescription(aboutTheApp, getString(R.string.about_the_app) + getString(R.string.link))
        aboutTheApp.setOnClickListener { onAboutAppClick(it) }
        val sendVerificationCodeMessage = getString(R.string.send_a_one_time_verification_code)
        val sendOneTimeCode = SpannableString(sendVerificationCodeMessage)
        // The send-code label is blue, underlined and bold across its whole length.
        sendOneTimeCode.setSpan(ForegroundColorSpan(resources.getColor(R.color.blue_color)), 0, sendOneTimeCode.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        sendOneTimeCode.setSpan(UnderlineSpan(), 0, sendOneTimeCode.length, 0)
        sendOneTimeCode.setSpan(StyleSpan(Typeface.BOLD), 0, sendOneTimeCode.length, 0)
        sendOneTimeCode.setSpan(StyleSpan(Typeface.BOLD), 0, sendOneTimeCode.length, 0)
        sendVerificationCode.append(sendOneTimeCode)
        sendVerificationCode.movementMethod = LinkMovementMethod.getInstance()
        // onSendCodeClick requests a code for whatever is in the email field at tap time.
        sendVerificationCode.setOnClickListener { onSendCodeClick(it) }
    }

    // Keeps screen readers from announcing the text block as clickable.
    private class PrivacyPolicyAccessibilityDelegate : AccessibilityDelegateCompat() {
        override fun onPopulateAccessibilityEvent(host: View, event: AccessibilityEvent) {
            super.onPopulateAccessibilityEvent(host, event)
            // These flags are cleared on the host view itself. After the first event it populates,
            // the view therefore stays non-clickable, not only for that one event.
            host.isClickable = false
            host.isLongClickable = false

        }
    }

    // Keeps screen readers from announcing the text block as clickable.
    private class TermsAccessibilityDelegate : AccessibilityDelegateCompat() {
        override fun onPopulateAccessibilityEvent(host: View, event: AccessibilityEvent) {
            super.onPopulateAccessibilityEvent(host, event)
            host.isClickable = false
            host.isLongClickable = false

        }
    }

    /**
     * Disables the label for 1000 ms so that a quick second tap cannot open a second copy of the
     * page; reenablePrivacyPolicy turns it back on. The page title reaches the new fragment as
     * INFO_KEY through openFragment.
     */
    private fun onPrivacyPolicyClick(view: View) {
        privacyPolicyText.isEnabled = false
        // Handler() with no arguments binds to the calling thread's looper, here the main thread,
        // so the re-enable runs on the UI thread.
        Handler().postDelayed({ reenablePrivacyPolicy() }, 1000)
        val infoWebViewFragment = InfoWebViewFragment()
        val tag = InfoWebViewFragment.infoWebViewTag
        val bundle = Bundle()
        val title = resources.getString(R.string.privacy_policy)
        openFragment(infoWebViewFragment, tag, bundle, title, false)
    }

    private fun reenablePrivacyPolicy() {
        privacyPolicyText.isEnabled = true
    }

    /**
     * Uses the same one-second guard as the privacy link. The terms page opens in the same
     * InfoWebViewFragment and differs only in its title string.
     */
    private fun onTermsClick(view: View) {
        termsOfUseText.isEnabled = false
        Handler().postDelayed({ reenableTerms() }, 1000)
        val infoWebViewFragment = InfoWebViewFragment()
        val tag = InfoWebViewFragment.infoWebViewTag
        val bundle = Bundle()
        val title = resources.getString(R.string.terms_and_conditions)
        openFragment(infoWebViewFragment, tag, bundle, title, false)
    }

    private fun reenableTerms() {
        termsOfUseText.isEnabled = true
    }

    /**
     * Opens AboutFragment on the back stack under the literal tag "App Info". The bundle still
     * carries INFO_KEY and an ARGS_IS_REGION of false from openFragment.
     */
    private fun onAboutAppClick(view: View) {
        aboutTheApp.isEnabled = false
        Handler().postDelayed({ reenableAboutApp() }, 1000)
        val aboutFragment = AboutFragment()
        val tag = "App Info"
        val bundle = Bundle()
        val title = resources.getString(R.string.about_the_app)
        openFragment(aboutFragment, tag, bundle, title, false)
    }

    private fun reenableAboutApp() {
        aboutTheApp.isEnabled = true
    }

    /**
     * Asks for a one-time code directly, skipping the organisation lookup and using whatever text
     * is in the field. Unlike submitEmail, this path makes no emptiness or format check.
     */
    private fun onSendCodeClick(view: View) {
        sendVerificationCode.isEnabled = false
        Handler().postDelayed({ reenableSendCode() }, 1000)
        requestEmailOtp(
                activity,
                "responderid123",
                AppUtils.getVersionString(activity, false),
                requireActivity().resources.getString(R.string.app_type),
                emailVerifyText.text.toString(),
                DeviceIdProvider().getDeviceId(activity)
        )
    }

    private fun reenableSendCode() {
        sendVerificationCode.isEnabled = true
    }

    /**
     * Sends a user check with the literal channel "email" and the current CURRENT_REGION. It is
     * called from onSendCodeClick and from the zero-organisation branch of
     * onOrganisationResponseEvent.
     */
    private fun requestEmailOtp(context: Context?, appName: String, versionName: String, appType: String, email: String, deviceId: String) {
        emailLoginRequester.checkUser(
                context,
                appName,
                versionName,
                appType,
                email,
                "email",
                deviceId,
                this,
                sharedPreferenceData.getString(context, "CURRENT_REGION")
        )

    }

    /**
     * Routes these five views to onClick, which switches on the view id. A view added here also
     * needs a branch there, or its taps do nothing.
     */
    override fun resetState() {
        nextButton.setOnClickListener(this)
        emailVerifyTextRoot.setOnClickListener(this)
        privacyClickHere.setOnClickListener(this)
        loginButtonForSso.setOnClickListener(this)
        regionLayout.setOnClickListener(this)
    }

    /**
     * Writes the abbreviation to both CURRENT_REGION, which every request reads, and
     * DEFAULT_REGION. onDestroy clears only CURRENT_REGION, so DEFAULT_REGION outlives this
     * screen.
     */
    override fun onRegionSelected(region: Region) {
        regionTextView.text = region.name
        sharedPreferenceData.putString(context, "CURRENT_REGION", region.abbr)
        sharedPreferenceData.putString(context, "DEFAULT_REGION", region.abbr)
        // The two accessibility events announce the changed region at once. The posted
        // requestFocus calls move focus back to the region row one second later.
        regionLayout.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED)
        regionTextView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED)
        regionLayout.postDelayed({ requestRegionFocus() }, 1000)
        regionTextView.postDelayed({ requestRegionFocusDelayed() }, 1000)
    }

    private fun requestRegionFocus() {
        regionLayout.requestFocus()
    }

    private fun requestRegionFocusDelayed() {
        regionLayout.requestFocus()
    }

    /**
     * Passes the fragment as the listener and reads CURRENT_REGION at call time, so a region
     * chosen after submitting is not part of this request.
     */
    private fun registerWithDetails(context: Context?, appName: String, appType: String, appId: String, versionName: String, model: String, data: RegistrationData, adminScope: String, userScope: String, vendor: String) {
        emailSignUpRequester.requestSignUp(context, appName, appType, appId, versionName, model, data, adminScope, userScope, vendor, this, sharedPreferenceData.getString(context, "CURRENT_REGION"))
    }

    private fun updateNextButtonDescription() {
        val description: String = resources.getString(R.string.id123_registration_button)
        nextButton.contentDescription = description
    }

    /**
     * A stored, non-empty CURRENT_REGION wins. A missing key or an empty value falls back to the
     * region that RegionResolver picks from the device locale's country. That region's name is
     * shown and its abbreviation is saved, so later requests use it. For example, with nothing
     * saved and locale country "CA", the abbreviation resolveRegion returns for "CA" is looked up
     * and stored.
     */
    private fun restoreRegionSelection() {
        if (sharedPreferenceData.hasKey("CURRENT_REGION")) {
            if (sharedPreferenceData.getString(context, "CURRENT_REGION")
                            .isNotEmpty()
            ) {
                regionTextView.text = databaseHelper.getRegionByAbbr(
                        sharedPreferenceData.getString(
                                context,
                                "CURRENT_REGION"
                        )
                ).name
            } else {
                // The empty-value branch and the missing-key branch do the same work. Each
                // resolves and looks up the region twice, once for the name and once for the
                // abbreviation.
                regionTextView.text =
                        databaseHelper.getRegionByAbbr(
                                RegionResolver().resolveRegion(
                                        context,
                                        resources.configuration.locale.country
                                )
                        ).name
                sharedPreferenceData.putString(
                        context, "CURRENT_REGION",
                        databaseHelper.getRegionByAbbr(
                                RegionResolver().resolveRegion(
                                        context,
                                        resources.configuration.locale.country
                                )
                        ).abbr
                )
            }
        } else {
            regionTextView.text =
                    databaseHelper.getRegionByAbbr(
                            RegionResolver().resolveRegion(
                                    context,
                                    resources.configuration.locale.country
                            )
                    ).name
            sharedPreferenceData.putString(
                    context, "CURRENT_REGION",
                    databaseHelper.getRegionByAbbr(
                            RegionResolver().resolveRegion(
                                    context,
                                    resources.configuration.locale.country
                            )
                    ).abbr
            )

        }

    }

    /**
     * Replaces whatever is in R.id.FragmentContainer and adds the transaction to the back stack
     * under tag, so Back returns here. INFO_KEY and ARGS_IS_REGION are written into the caller's
     * bundle before it becomes the new fragment's arguments. Every call in this class passes false
     * for isRegion, including the one that opens RegionFragment. commit schedules the change
     * rather than applying it at once.
     */
    private fun openFragment(
            fragment: Fragment,
            tag: String,
            bundle: Bundle,
            infoTitle: String,
            isRegion: Boolean
    ) {
        val fragmentManager: FragmentManager = requireActivity().supportFragmentManager
        val fragmentTransaction: FragmentTransaction = fragmentManager.beginTransaction()
        bundle.putString("INFO_KEY", infoTitle)
        bundle.putBoolean("ARGS_IS_REGION", isRegion)
        fragment.arguments = bundle
        fragmentTransaction.addToBackStack(tag)
        fragmentTransaction.replace(R.id.FragmentContainer, fragment)
        fragmentTransaction.commit()
    }

    /**
     * Clearing CURRENT_REGION makes the next instance of this screen resolve the region from the
     * locale again, unless something writes it first. This runs in onDestroy, not onDestroyView,
     * so a visit to a fragment pushed on the back stack keeps the choice.
     */
    override fun onDestroy() {
        sharedPreferenceData.removeValue(context, "CURRENT_REGION")
        super.onDestroy()
    }

    /**
     * Acts only on a status of "success", in any case; any other status is ignored. It stores the
     * address as typed at this moment, then starts EmailVerifyCodeActivity for a result with
     * request code 33. isRegistering is passed as IS_NOT_REGISTERED and false as
     * IS_FROM_DEEP_LINKING.
     */
    @Subscribe
    fun onAuthenticationEvent(authenticateEmailResponseEvent: AuthSuccessEvent) {
        if (authenticateEmailResponseEvent.response.status.equals("success", ignoreCase = true)) {
            sharedPreferenceData.putString(
                    activity,
                    "EMAIL_ID",
                    emailVerifyText.text.toString()
            )
            AppUtils.startActivityForResultBooleans(
                    activity,
                    EmailVerifyCodeActivity::class.java,
                    Bundle(),
                    "IS_NOT_REGISTERED",
                    isRegistering,
                    "IS_FROM_DEEP_LINKING",
                    false,
                    33,
                    true
            )

        }
    }

    /**
     * Maps code and message through ErrorMessages.getMessage into a snackbar. Unlike
     * onOrganisationErrorEvent, it makes no session-error check.
     */
    @Subscribe
    fun onAuthenticationEventError(authenticateEmailErrorEvent: AuthenticateEmailErrorEvent) {
        AppUtils.showSnackbarOnLayout(
                coordinatorLayout,
                ErrorMessages.getMessage(
                        activity,
                        authenticateEmailErrorEvent.code,
                        authenticateEmailErrorEvent.message
                ),
                true
        )
    }

    /**
     * Switches on the view id for the views registered in resetState. Any other id falls through,
     * and nothing happens.
     */
    override fun onClick(view: View) {
        when (view.id) {

            R.id.next_button -> {
                submitEmail(view)
            }

            // Tapping anywhere on the row around the field asks for the soft keyboard.
            // SHOW_IMPLICIT is a request the system may ignore.
            R.id.layout_email_verify_text_root -> {
                inputMethodManager.showSoftInput(emailVerifyText, InputMethodManager.SHOW_IMPLICIT)
            }

            R.id.tv_privacy_click_here -> {
                requireActivity().startActivity(
                        Intent(
                                activity,
                                DataPrivacyActivity::class.java
                        )
                )
            }

            R.id.login_button_for_sso -> {
                AppUtils.openUrl(activity, ssoUrl)
            }

            // RegionFragment receives this fragment as its RegionSelectListener, so the choice
            // comes back through onRegionSelected.
            R.id.layout_region -> {
                val regionFragment = RegionFragment(this)
                val tag = RegionFragment.REGION_TAG
                val bundle = Bundle()
                val title: String = resources.getString(R.string.region)
                openFragment(regionFragment, tag, bundle, title, false)
            }
        }
    }

    /**
     * Shows the check-user error as a snackbar, with no session-error handling.
     */
    @Subscribe
    fun onErrorEvent(loginEmailDataErrorEvent: CheckUserErrorEvent) {
        AppUtils.showSnackbarOnLayout(
                coordinatorLayout,
                ErrorMessages.getMessage(
                        activity,
                        loginEmailDataErrorEvent.code,
                        loginEmailDataErrorEvent.message
                ),
                true
        )
    }

    /**
     * Submits only on ACTION_DOWN of Enter, so the matching key-up does not submit again.
     * Returning false leaves the key to the EditText's own handling as well.
     */
    override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
            submitEmail(v)
        }
        return false
    }

    /**
     * A session error code goes to handleSessionError only when SUCCESS_DASHBOARD holds a
     * non-empty value. Every other case, including a session code without that value, is shown as
     * a snackbar like the other errors.
     */
    @Subscribe
    @Throws(Exception::class)
    fun onOrganisationErrorEvent(organisationErrorEvent: OrganisationErrorEvent) {
        val isSessionCode =
                ErrorMessages().getSessionErrorCodes().contains(organisationErrorEvent.code)
        if (isSessionCode &&
                sharedPreferenceData.getString(activity, "SUCCESS_DASHBOARD")
                        .isNotEmpty()
        ) {
            AppUtils.handleSessionError(
                    activity,
                    sharedPreferenceData,
                    organisationErrorEvent.code,
                    organisationErrorEvent.message
            )
        } else {
            AppUtils.showSnackbarOnLayout(
                    coordinatorLayout,
                    ErrorMessages.getMessage(
                            activity,
                            organisationErrorEvent.code,
                            organisationErrorEvent.message
                    ),
                    true
            )
        }
    }

    /**
     * Branches by organisation count. Zero asks for a one-time code for the typed address, two or
     * more fill the pick list, and exactly one shows that institution directly. For example, a
     * response with three organisations shows three rows, and tapping the second calls
     * selectOrganisation(1, ...).
     */
    @Subscribe
    fun onOrganisationResponseEvent(organisationResponseEvent: OrganisationResponseEvent) {
        // Stored before the status check, so onInstituteSelected always indexes into the latest
        // response.
        organisationResponse = organisationResponseEvent
        if (organisationResponseEvent.response.status.equals("success", ignoreCase = true)) {
            if (organisationResponseEvent.response.organizations.size == 0) {
                requestEmailOtp(
                        activity,
                        "responderid123",
                        AppUtils.getVersionString(activity, false),
                        requireActivity().resources.getString(R.string.app_type),
                        emailVerifyText.text.toString(),
                        DeviceIdProvider().getDeviceId(activity)
                )
            } else if (organisationResponseEvent.response.organizations.size > 1) {
                // Both lists are cleared before filling, so a second response replaces the rows
                // rather than extending them.
                selectedOrganisations.clear()
                organisations.clear()
                // Sets the dashboard flag on the shared UserSession. The !! requires getInstance
                // to return an instance.
                UserSession.getInstance()!!.setShowDashboard(true)
                linearListView.visibility = View.VISIBLE
                organisationListView.visibility = View.VISIBLE
                instituteLayout.visibility = View.GONE
                emailLoginLayout.visibility = View.GONE
                selectedOrganisations.addAll(organisationResponseEvent.response.organizations)
                organisations.clear()
                organisations.addAll(selectedOrganisations)
                selectInstituteName.text = requireActivity().resources.getString(R.string.select_your) + " " + requireActivity().resources.getString(R.string.institution)
                // A new adapter is built over organisations on each response, keeping the response
                // order that selectOrganisation relies on.
                organisationListView.adapter =
                        OrganisationResultAdapter(
                                activity,
                                organisations,
                                "",
                                this,
                                null
                        )
            } else {
                // Index 0 builds the SSO address from the only organisation. selectOrganisation
                // makes the same call with a row position.
                ssoUrl = AppUtils.buildSsoSignInUrlFromResponse(
                    activity,
                    0,
                    organisationResponseEvent,
                    sharedPreferenceData
                )
                val organisation = organisationResponseEvent.response.organizations[0]
                ssoLoginRequired = java.lang.Boolean.valueOf(organisation.ssoLoginRequired)

                // When SSO is required, the one-time-code row is hidden and only the SSO path
                // stays visible.
                if (ssoLoginRequired) {
                    linearOtp.visibility = View.GONE
                } else {
                    linearOtp.visibility = View.VISIBLE
                }
                instituteLayout.visibility = View.VISIBLE
                linearListView.visibility = View.GONE
                organisationListView.visibility = View.GONE
                emailLoginLayout.visibility = View.GONE
                instituteName.text = organisation.name
                // Joined with ", " in city, state, country order; for example Springfield, IL and
                // US give "Springfield, IL, US".
                instituteCity.text =
                    organisation.city + ", " + organisation.state + ", " + organisation.country
            }
        }
    }

    /**
     * AUTH_TOKEN is saved before the branch, so it is kept even if the dialog below is cancelled.
     * registered equal to "false" (any case) goes straight to a "register" request. Any other
     * value, including an empty one, asks first and sends "restore" only on confirm.
     */
    @Subscribe
    @SuppressLint("StringFormatInvalid")
    fun onServerEvent(loginEmailDataResponseEvent: CheckSuccessEvent) {
        sharedPreferenceData.putString(
                activity,
                "AUTH_TOKEN",
                loginEmailDataResponseEvent.result.data.authToken
        )
        if (loginEmailDataResponseEvent.result.data.registered.equals(
                        "false",
                        ignoreCase = true
                )
        ) {
            // storeLoginData runs before the request is sent, so CREDENTIALS, CARDS, PHOTO, NAME
            // and AUTH_TOKEN are saved whatever the request's outcome.
            storeLoginData(loginEmailDataResponseEvent, sharedPreferenceData)
            // The value passed in the email position is the auth token from the check reply, not
            // the typed address.
            sendRegistrationRequest(
                    activity,
                    "responderid123",
                    AppUtils.getVersionString(activity, false),
                    requireActivity().resources.getString(R.string.app_type),
                    loginEmailDataResponseEvent.result.data.authToken,
                    "register",
                    DeviceIdProvider().getDeviceId(activity),
                    AppUtils.getDeviceName()
            )
        } else {
            val title: String = (requireActivity().resources.getString(R.string.oops_title))
            // The typed address is read when the dialog is built and formatted into the message.
            val message: String = (requireActivity().resources.getString(R.string.please_try_registered_with_different, emailVerifyText.text.toString()))
            AppDialogs(
                    activity,
                    title, message, requireActivity().resources.getString(R.string.yes_continue),
                    requireActivity().resources.getString(R.string.no_thanks), object : DialogCallback {
                // Only onPositiveButton does any work. Choosing no, or any other callback, keeps
                // the AUTH_TOKEN already saved and sends nothing.
                override fun onTextEntered(input: CharSequence) {
                }

                override fun onOptionSelected(position: Int, selectData: String, selectDataUrl: String, organization: Organization) {
                }

                // Stores the login data only after confirmation, then sends a restore request,
                // which sets isRegistering to false before any reply.
                override fun onPositiveButton() {
                    storeLoginData(loginEmailDataResponseEvent, sharedPreferenceData)
                    sendRegistrationRequest(
                            activity,
                            "responderid123",
                            AppUtils.getVersionString(activity, false),
                            requireActivity().resources.getString(R.string.app_type),
                            loginEmailDataResponseEvent.result.data.authToken,
                            "restore",
                            DeviceIdProvider().getDeviceId(activity),
                            AppUtils.getDeviceName()
                    )
                }

                override fun onNegativeButton() {
                }
            }
            )
        }
    }

    /**
     * Restores the hint whenever the field becomes empty; non-empty text leaves it alone.
     */
    override fun afterTextChanged(s: Editable?) {
        validateEmailField(activity, emailVerifyText)
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
    }

    /**
     * The enterMobileNumber parameter receives the email field. Only emptiness is checked here;
     * the format check happens in submitEmail.
     */
    private fun validateEmailField(context: Context?, enterMobileNumber: EditText) {
        if (enterMobileNumber.text.isEmpty()) {
            AppUtils.setHintWithSizes(
                    context,
                    enterMobileNumber,
                    requireContext().getString(R.string.email_address),
                    requireContext().getString(R.string.id123_mandatory_field)
            )
        }
    }

    /**
     * Hides the keyboard first, then takes one of three paths. Empty text shows and announces an
     * error. Text that AppUtils.isValidEmail accepts starts the sign-up request. Any other text
     * shows and announces the invalid-address error. Both error paths send a focus event back to
     * the field after 3000 ms.
     */
    private fun submitEmail(view: View) {
        AppUtils.hideKeyboardForView(activity, view)
        if (emailVerifyText.text.toString().isEmpty()) {
            AppUtils.showSnackbarOnLayout(
                    coordinatorLayout,
                    requireActivity().resources.getString(R.string.please_enter_email),
                    true
            )
            coordinatorLayout.announceForAccessibility(requireActivity().resources.getString(R.string.please_enter_email))
            // After three seconds, refocusEmailFieldEmpty sends a focus event on the field so
            // screen readers return to it.
            Handler().postDelayed({ refocusEmailFieldEmpty() }, 3000)
        } else if (emailVerifyText.text.toString().isNotEmpty()) {
            if (AppUtils.isValidEmail(activity, emailVerifyText.text.toString())) {
                val data: RegistrationData = RegistrationData()
                data.setEmailOnly(true)
                val parts: Array<String> =
                        emailVerifyText.text.toString().split("@".toRegex()).toTypedArray()
                data.setDomain(parts[1])
                val versionName: String = AppUtils.getVersionString(activity, false)
                val model: String = Build.MODEL
                val vendor: String = Build.MANUFACTURER
                // The app type string fills both the appName and appType slots, with fixed scopes
                // "10" and "0" and the device model and manufacturer from Build.
                registerWithDetails(
                        activity,
                        requireActivity().resources.getString(R.string.app_type),
                        requireActivity().resources.getString(R.string.app_type),
                        "responderid123",
                        versionName,
                        model,
                        data,
                        "10",
                        "0",
                        vendor
                )
            } else {
                AppUtils.showSnackbarOnLayout(
                        coordinatorLayout,
                        requireActivity().resources.getString(R.string.please_enter_valid_email_id),
                        true
                )
                coordinatorLayout.announceForAccessibility(requireActivity().resources.getString(R.string.please_enter_valid_email_id))
                Handler().postDelayed({ refocusEmailFieldInvalid() }, 3000)
            }
        }
    }

    /**
     * Both refocus helpers send the same focus event; they differ only in which error path posts
     * them.
     */
    private fun refocusEmailFieldEmpty() {
        emailVerifyText.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
    }

    private fun refocusEmailFieldInvalid() {
        emailVerifyText.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
    }

    /**
     * Looks up the tapped row in the stored organisationResponse, the one that filled the list.
     */
    override fun onInstituteSelected(position: Int) {
        selectOrganisation(position, organisationResponse)
    }

    /**
     * position is an adapter row, used here as an index into response.response.organizations. That
     * works only because the adapter's list is copied from that response in the same order.
     * Sorting or filtering the adapter list would pick the wrong organisation.
     */
    private fun selectOrganisation(position: Int, response: OrganisationResponseEvent) {
        ssoUrl = AppUtils.buildSsoSignInUrlFromResponse(activity, position, response, sharedPreferenceData)
        val selectedOrganisation = response.response.organizations[position]
        ssoLoginRequired = java.lang.Boolean.valueOf(selectedOrganisation.ssoLoginRequired)
        if(ssoLoginRequired){
            linearOtp.visibility = View.GONE
        } else {
            linearOtp.visibility = View.VISIBLE
        }
        instituteLayout.visibility = View.VISIBLE
        linearListView.visibility = View.GONE
        organisationListView.visibility = View.GONE
        emailLoginLayout.visibility = View.GONE
        instituteName.text = selectedOrganisation.name
        instituteCity.text =
            selectedOrganisation.city + ", " + selectedOrganisation.state + ", " + selectedOrganisation.country
    }

    /**
     * The !! requires the activity to have set a support action bar. Marking the activity's
     * toolbar as an accessibility heading lets screen readers jump to it.
     */
    private fun setupToolbar(title: String) {
        val activity = requireActivity() as AppCompatActivity
        val actionBar = activity.supportActionBar!!
        actionBar.setDisplayHomeAsUpEnabled(true)
        actionBar.setDisplayShowHomeEnabled(true)
        actionBar.setTitle(title)
        ViewCompat.setAccessibilityHeading(toolbar, true)
    }

    /**
     * Writes five values from the check reply; AUTH_TOKEN repeats what onServerEvent already
     * saved. The !! relies on both callers passing the non-null sharedPreferenceData field.
     */
    private fun storeLoginData(
            responseEvent: CheckSuccessEvent,
            preferenceData: SharedPreferenceData?
    ) {
        preferenceData!!.putString(
                activity,
                "CREDENTIALS",
                responseEvent.result.data.credentials
        )
        preferenceData.putString(activity, "CARDS", responseEvent.result.data.cards)
        preferenceData.putString(activity, "PHOTO", responseEvent.result.data.photo)
        preferenceData.putString(activity, "NAME", responseEvent.result.data.name)
        preferenceData.putString(
                activity,
                "AUTH_TOKEN",
                responseEvent.result.data.authToken
        )
    }

    override fun bindViews(view: View) {
        // toolbar is looked up in the activity, not in the inflated view, so it must exist in the
        // host layout. Every lookup uses !!, so a layout missing any of these ids throws during
        // inflation.
        toolbar = requireActivity().findViewById(R.id.toolbar)!!
        nextButton = view.findViewById(R.id.next_button)!!
        privacyPolicyText = view.findViewById(R.id.privacy_policy_text)!!
        termsOfUseText = view.findViewById(R.id.terms_of_use)!!
        emailVerifyText = view.findViewById(R.id.email_verify_text)!!
        textByClickNext = view.findViewById(R.id.text_by_click_next)!!
        aboutTheApp = view.findViewById(R.id.about_the_app)!!
        coordinatorLayout = view.findViewById(R.id.coordinatorLayout)!!
        emailVerifyTextRoot = view.findViewById(R.id.layout_email_verify_text_root)!!
        noPasswordRequiredNote = view.findViewById(R.id.no_password_required_note)!!
        // Hidden here, before setupLinkTexts fills it with text.
        noPasswordRequiredNote.visibility = View.GONE
        privacyClickHere = view.findViewById(R.id.tv_privacy_click_here)!!
        // Underlined through the paint flag rather than a span, so all of this view's text is
        // underlined.
        privacyClickHere.setPaintFlags(privacyClickHere.getPaintFlags() or Paint.UNDERLINE_TEXT_FLAG)
        AppUtils.setAccessibilityDescription(
                privacyClickHere,
                getString(R.string.data_privacy_commitment) + getString(R.string.link)
        )
        loginButtonForSso = view.findViewById(R.id.login_button_for_sso)!!
        organisationListView = view.findViewById(R.id.list_view)!!
        sendVerificationCode = view.findViewById(R.id.send_verification_code)!!
        instituteLayout = view.findViewById(R.id.institute_layout)!!
        emailLoginLayout = view.findViewById(R.id.email_login_layout)!!
        instituteName = view.findViewById(R.id.institute_name)!!
        instituteCity = view.findViewById(R.id.institute_city)!!
        linearListView = view.findViewById(R.id.linear_list_view)!!
        selectInstituteName = view.findViewById(R.id.select_institute_name)!!
        linearOtp = view.findViewById(R.id.linear_otp)!!
        id123LogoLayout = view.findViewById(R.id.layout_id123_logo)!!
        // Keeps the logo row out of the accessibility tree so screen readers skip it.
        id123LogoLayout.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        regionTextView = view.findViewById(R.id.tv_region)!!
        regionLayout = view.findViewById(R.id.layout_region)!!
    }
}
