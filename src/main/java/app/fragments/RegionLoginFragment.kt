/*
 * Runs a region-scoped email login and registration screen, with results delivered as events to
 * the Otto-subscribed handlers below. The login button sends a sign-up request for the email's
 * domain. The organisation response then leads to one of three things: a user check when no
 * organisation is listed, a detail page for exactly one, or a pick list for several. The user
 * check reaches onServerEvent, which starts registration, asks for confirmation, or authenticates.
 * A successful authentication starts code verification, and its result comes back through
 * onActivityResult. Every request reads the region from the CURRENT_REGION preference, so that
 * value must be stored before a request is sent. The visible page is recorded by name in
 * navigationStack and shown by toggling four layouts.
 */
package app.fragments

import adapters.OrganisationResultAdapter
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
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
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.fragment.app.Fragment

import app.auth.AuthPresenter
import app.auth.AuthSuccessEvent
import app.auth.AuthenticateEmailErrorEvent
import app.auth.CheckSuccessEvent
import app.auth.CheckUserErrorEvent
import app.common.AppDialogs
import app.common.AppUtils
import app.common.DialogCallback
import app.common.ErrorMessages
import app.common.RegionResolver
import app.db.DashboardDatabase
import app.model.RegistrationData
import app.organisation.EmailSignUpRequester
import app.organisation.OrganisationErrorEvent
import app.organisation.OrganisationResponseEvent
import app.registration.RegionFragment
import app.registration.RegistrationListener
import com.dorbedex.dorbedex.EmailVerifyCodeActivity
import com.dorbedex.dorbedex.RegistrationActivity
import io.id123.responderid.R
import java.util.Stack
import analytics.Analytics
import app.regions.Region
import organizations.Organization
import prefs.SharedPreferenceData
import session.UserSession
import app.common.DeviceIdProvider
import com.squareup.otto.Subscribe

/**
 * The listener is told onRegistrationCancelled when the flow is abandoned, and onRegionChanged
 * after a successful result for request code 33 or a changed default region.
 */
class RegionLoginFragment(val listener: RegistrationListener) : BaseFragment(),
    OrganisationResultAdapter.InstituteSelectListener,
    View.OnClickListener, RegionFragment.RegionSelectListener {
    private lateinit var layoutRegion: RelativeLayout
    private lateinit var arrowImage: ImageView
    private lateinit var sendVerificationCodeView: TextView
    private lateinit var instituteNameView: TextView
    private lateinit var instituteCityView: TextView
    private lateinit var inputMethodManager: InputMethodManager
    private lateinit var loginButtonForSsoView: TextView
    private lateinit var aboutTheAppView: TextView
    private lateinit var privacyPolicyView: TextView
    private lateinit var termsOfUseView: TextView
    private lateinit var textByClickNextView: TextView
    private lateinit var verificationInputRoot: LinearLayout
    /**
     * Set true by the register button and false by the login button, and read in onServerEvent to
     * choose the registration branch over the plain login branches.
     */
    private var isRegisterAction = false
    private lateinit var coordinatorLayout: CoordinatorLayout
    private lateinit var loginButtonView: TextView
    private lateinit var registerButtonView: TextView
    private lateinit var verificationInput: EditText

    /**
     * Holds page names, not views. showOrganisations and selectOrganisation push pages, and
     * popNavigationStack pops one and shows the layouts of the new top. It is publicly readable
     * but only this class changes it, and onActivityResult treats an empty stack as "no page was
     * ever shown".
     */
    var navigationStack = Stack<String>()
        private set

    /**
     * These names are compared by string equality in popNavigationStack, so a pushed name must
     * match one of these values exactly.
     */
    private val emailPage = "EMAIL_PAGE"
    private val organisationListPage = "ORGANISATION_LIST_PAGE"
    private val organisationDetailPage = "ORGANISATION_DETAIL_PAGE"
    private val otpPage = "OTP_PAGE"
    /**
     * Set in onAttach and used in onServerEvent to build dialog messages; reading it before the
     * fragment is attached throws.
     */
    private lateinit var mContext: Context
    @SuppressLint("UseSparseArrays")
    private val extras = HashMap<String, Any?>()
    /**
     * Built only when an organisation is shown or selected; until then the SSO button opens a null
     * URL.
     */
    private var ssoUrl: String? = null
    /**
     * Taken from the shown organisation; when true, the OTP layout is hidden so only the SSO route
     * is offered.
     */
    private var isSsoLoginRequired = false
    /**
     * Written by performLogin: true for the "register" mode and false for any other mode.
     */
    private var isRegisterFlow: Boolean = false
    /**
     * Read from arguments. When true, onServerEvent skips every confirmation dialog and calls
     * performLogin straight away.
     */
    private var isLoginDialogOff: Boolean = false
    /**
     * requestRegistration sends the domain sign-up through this requester, passing this fragment
     * and the current region.
     */
    private var loginService = EmailSignUpRequester()
    private var sharedPreferences = SharedPreferenceData()
    /**
     * Filled only when a response lists more than one organisation. The copy in
     * filteredOrganisations backs the list adapter, and onErrorEvent uses its emptiness to decide
     * whether to leave the screen.
     */
    private val organisations = ArrayList<Organization>()
    private val filteredOrganisations = ArrayList<Organization>()
    /**
     * Set by onOrganisationResponseEvent and read by onInstituteSelected. A list selection
     * therefore needs a response to have arrived; a single organisation passed in arguments never
     * shows the list.
     */
    private lateinit var organisationResponseEvent: OrganisationResponseEvent
    private val emailLoginService: AuthPresenter = AuthPresenter()
    private lateinit var databaseHelper: DashboardDatabase
    /**
     * Holds the DEFAULT_REGION preference as read in inflateView; onResume compares it with the
     * stored value to detect a change made elsewhere.
     */
    private lateinit var currentRegion: String
    /**
     * Set from arguments by readArguments. restoreScreenState uses the non-null ones, in the order
     * loginEmailData, selectedOrganisation, emailId, to pick the first page.
     */
    private var selectedOrganisation: Organization? = null
    private var emailId: String? = null
    private var regionName: String? = null
    private lateinit var tvRegion: TextView
    /**
     * When present, the screen replays this check response on creation, and the dialogs' negative
     * buttons only cancel and leave when it is set.
     */
    private var loginEmailData: CheckSuccessEvent? = null

    companion object {
        @JvmField
        var screenTag: String = "RegionLogin"
    }

    /**
     * Actions after inflating view.
     *
     * @param inflater For inflating all the views.
     * @param container Container for above views.
     * @param savedInstanceState Saved data.
     * @return View.
     */
    override fun inflateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The `!!` requires a non-null inflater.
        val view = inflater!!.inflate(R.layout.fragment_region_login, container, false)

        // Created before any region lookup, because setupRegionText queries it by abbreviation.
        databaseHelper = DashboardDatabase(activity)

        // Views must be bound before resetState attaches listeners. Arguments must be read before
        // setupRegionText and restoreScreenState, since both depend on regionName, emailId,
        // selectedOrganisation and loginEmailData.
        bindViews(view)
        resetState()
        readArguments()
        setupRegionText()
        updateActionBarTitle()
        setHasOptionsMenu(true)
        restoreScreenState()
        setupTextSpans()

        // Captured after setupRegionText, which writes only CURRENT_REGION, so this holds the
        // default region as it stood when the view was built.
        currentRegion = sharedPreferences.getString(context, "DEFAULT_REGION")

        // Kept for the input-root click, which opens the soft keyboard for the email field.
        inputMethodManager = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        return view
    }

    /**
     * Hides the arrow and sets the title again once the view exists. This repeats work from
     * inflateView, and the calls are safe to repeat.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        hideArrowIfRegionSet()
        setupPlaceholders()
        updateActionBarTitle()
    }

    /**
     * Binds the views of the layout to their fields.
     *
     * @param view Inflated layout.
     */
    override fun bindViews(view: View?) {
        // Every lookup uses `!!`, so the layout must contain each of these ids; a missing one
        // throws while inflating.
        sendVerificationCodeView = view!!.findViewById(R.id.send_verification_code)!!
        arrowImage = view.findViewById(R.id.img_arrow)!!
        linearListView = view.findViewById(R.id.linear_list_view)!!
        emailLoginLayout = view.findViewById(R.id.email_login_layout)!!
        instituteLayout = view.findViewById(R.id.institute_layout)!!
        organisationListView = view.findViewById(R.id.list_view)!!
        selectInstituteNameView = view.findViewById(R.id.select_institute_name)!!
        otpLayout = view.findViewById(R.id.linear_otp)!!
        instituteNameView = view.findViewById(R.id.institute_name)!!
        coordinatorLayout = view.findViewById(R.id.coordinatorLayout)!!
        instituteCityView = view.findViewById(R.id.institute_city)!!
        loginButtonForSsoView = view.findViewById(R.id.login_button_for_sso)!!
        aboutTheAppView = view.findViewById(R.id.about_the_app)!!

        layoutRegion = view.findViewById(R.id.layout_region)!!

        tvRegion = view.findViewById(R.id.tv_region)!!

        loginButtonView = view.findViewById(R.id.login_button)!!
        registerButtonView = view.findViewById(R.id.register_button)!!

        privacyPolicyView = view.findViewById(R.id.privacy_policy_text)!!

        termsOfUseView = view.findViewById(R.id.terms_of_use)!!

        textByClickNextView = view.findViewById(R.id.text_by_click_next)!!

        verificationInputRoot = view.findViewById(R.id.view_verification_input_root)!!

        verificationInput = view.findViewById(R.id.verificationInput)!!

        // The explanatory text built in setupTextSpans starts hidden, and nothing shown here makes
        // it visible again.
        textByClickNextView.visibility = View.GONE
    }


    /**
     * Sets the click and text listeners of the views.
     */
    override fun resetState() {
        // Set click listener.
        loginButtonView.setOnClickListener(this)

        registerButtonView.setOnClickListener(this)

        verificationInputRoot.setOnClickListener(this)

        loginButtonForSsoView.setOnClickListener(this)

        layoutRegion.setOnClickListener(this)

        // Only afterTextChanged does anything: after each edit showEmailError restores the
        // mandatory-field hint, and it acts only once the field is empty.
        verificationInput.addTextChangedListener(object : TextWatcher{
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                showEmailError(activity, verificationInput)
            }
        })
    }

    /**
     * With a region fixed by arguments the arrow is hidden. The layout_region click handler
     * likewise ignores taps in that case, so the region cannot be changed.
     */
    private fun hideArrowIfRegionSet() {
        if (regionName != null){
            arrowImage.visibility = View.GONE
        }
    }

    /**
     * Each key is read only when present. Because of the `!!`, a key that is present but holds
     * null throws.
     */
    private fun readArguments() {
        if (arguments != null) {
            // Getting arguments
            if (arguments!!.containsKey("ORGANIZATION_MODEL")) {
                selectedOrganisation = arguments!!.getParcelable<Organization>("ORGANIZATION_MODEL")!!
            }
        }
        if (arguments != null) {
            // Getting arguments
            if (arguments!!.containsKey("EMAIL_ID")) {
                emailId = arguments!!.getString("EMAIL_ID")!!
            }
        }
        if (arguments != null) {
            // Getting arguments
            if (arguments!!.containsKey("REGION")) {
                regionName = arguments!!.getString("REGION")!!
            }
        }
        if (arguments != null) {
            // Getting arguments
            if (arguments!!.containsKey("LOGIN_EMAIL_DATA_RESPONSE")) {
                loginEmailData =
                    arguments!!.getParcelable<CheckSuccessEvent>("LOGIN_EMAIL_DATA_RESPONSE")!!
            }
        }
        if (arguments != null) {
            // Getting arguments
            if (arguments!!.containsKey("IS_LOGIN_DIALOG_IS_OFF")) {
                isLoginDialogOff =
                    arguments!!.getBoolean("IS_LOGIN_DIALOG_IS_OFF")
            }
        }
    }

    /**
     * Chooses the first page from the arguments, in a fixed priority. Only the final branch pushes
     * the email page, so a screen restored from loginEmailData or emailId starts with an empty
     * stack. Example: with no arguments the stack is [EMAIL_PAGE] and the email form stays
     * visible.
     */
    private fun restoreScreenState() {
        if (loginEmailData != null) {
            instituteLayout.visibility = View.GONE
            linearListView.visibility = View.GONE
            organisationListView.visibility = View.GONE
            emailLoginLayout.visibility = View.GONE
            // Replays the stored check response directly, exactly as if the bus had delivered it,
            // after hiding the organisation and email layouts.
            onServerEvent(loginEmailData!!)
        } else if (selectedOrganisation != null) {
            // A one-element list makes showOrganisations take its single-organisation branch,
            // which opens the detail page.
            val organizations = java.util.ArrayList<Organization>()
            organizations.add(selectedOrganisation!!)
            showOrganisations(organizations)
        } else if (emailId != null) {
            emailLoginLayout.visibility = View.GONE
            // Sends the domain request using the email stored in preferences; the email layout was
            // hidden just above.
            startOtpRegistration()
        } else {
            navigationStack.push(emailPage)
        }
    }

    private fun startOtpRegistration() {
        val emailDomain = RegistrationData()
        emailDomain.isEmailOnly = true

        val email = sharedPreferences.getString(activity, "EMAIL_ID").toString()
        val inputSplit = email.split(Regex("@")).toTypedArray()
        emailDomain.domain = inputSplit[1]

        // Passes the same positional arguments as the login button, so both paths send an
        // identical request apart from the domain.
        requestRegistration(
            activity, activity!!.resources.getString(R.string.app_type),
            activity!!.resources.getString(R.string.app_type), "responderid123",
            AppUtils.getVersionString(activity, false), Build.MODEL, emailDomain,
            "10", "0", Build.MANUFACTURER
        )
    }

    /**
     * Sets the region label and CURRENT_REGION so that they agree. With USER_REGION_LIST stored,
     * it uses the argument region if given, else the region resolved from the device locale's
     * country. Without that list, it keeps an existing CURRENT_REGION or else resolves from the
     * locale.
     */
    private fun setupRegionText() {
        if (sharedPreferences.contains("USER_REGION_LIST")) {
            if (regionName != null) {
                arrowImage.visibility = View.GONE
                // A region passed in arguments also hides the picker arrow, matching
                // hideArrowIfRegionSet.
                val region = databaseHelper.getRegionByAbbr(regionName)
                tvRegion.text = region.name
                sharedPreferences.putString(
                    context, "CURRENT_REGION",
                    regionName
                )
            } else {
                // The device country code is resolved to an abbreviation, that abbreviation is
                // looked up in the database, its name is shown and its abbreviation is stored.
                val resolver = RegionResolver()
                val abbr = resolver.resolve(
                    context,
                    resources.configuration.locale.country
                )
                val region = databaseHelper.getRegionByAbbr(abbr)
                tvRegion.text = region.name
                sharedPreferences.putString(
                    context, "CURRENT_REGION",
                    region.abbr
                )
            }
        } else {
            // A region already chosen earlier is shown unchanged and not rewritten; the return
            // skips the locale fallback below.
            if (!sharedPreferences.getString(context, "CURRENT_REGION").isNullOrEmpty()) {
                tvRegion.text = databaseHelper.getRegionByAbbr(sharedPreferences.getString(
                    context, "CURRENT_REGION")).name
                return
            }
            val resolver = RegionResolver()
            val abbr = resolver.resolve(
                context,
                resources.configuration.locale.country
            )
            val region = databaseHelper.getRegionByAbbr(abbr)
            tvRegion.text = region.name
            sharedPreferences.putString(
                context, "CURRENT_REGION",
                region.abbr
            )
        }

    }

    private fun setupPlaceholders() {
    }

    /**
     * Builds the link-styled texts and their click handlers. Each handler disables its view for
     * 1000 ms so that a fast double tap cannot open two fragments or send two requests.
     */
    private fun setupTextSpans() {
        val span1 = SpannableString(getString(R.string.your_email))
        val span2 = SpannableString(getString(R.string.we_will_send_one_time_verification_code_to))
        textByClickNextView.append(span2)
        textByClickNextView.append("\n")
        textByClickNextView.append(span1)
        textByClickNextView.movementMethod = LinkMovementMethod.getInstance()
        // LinkMovementMethod makes the view look clickable to accessibility services, so this
        // delegate reports it as not clickable.
        ViewCompat.setAccessibilityDelegate(textByClickNextView, object : AccessibilityDelegateCompat() {
            override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
                super.onInitializeAccessibilityNodeInfo(host, info)
                info.isClickable = false
            }
        })

        val aboutTheAppText = SpannableString(getString(R.string.about_the_app))
        // The colour and underline span the whole string, from index 0 to its length.
        aboutTheAppText.setSpan(ForegroundColorSpan(resources.getColor(R.color.blue_color)), 0, aboutTheAppText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        aboutTheAppText.setSpan(UnderlineSpan(), 0, aboutTheAppText.length, 0)
        aboutTheAppView.append(aboutTheAppText)
        aboutTheAppView.movementMethod = LinkMovementMethod.getInstance()
        AppUtils.setAccessibilityDescription(aboutTheAppView, getString(R.string.about_the_app) + getString(R.string.link))
        aboutTheAppView.setOnClickListener(View.OnClickListener {
            aboutTheAppView.isEnabled = false
            // Handler() binds to the looper of the click thread, the main thread, so the view is
            // re-enabled there after one second.
            Handler().postDelayed({ aboutTheAppView.isEnabled = true }, 1000)
            val fragment = AboutFragment()
            // showFragment adds the page on top of this fragment and records it in the back stack,
            // so Back returns here.
            showFragment(fragment, "App Info", Bundle(), resources.getString(R.string.about_the_app), false)
        })

        val privacyText = SpannableString(getString(R.string.privacy_policy))
        privacyText.setSpan(ForegroundColorSpan(resources.getColor(R.color.black_color)), 0, privacyText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        privacyText.setSpan(UnderlineSpan(), 0, privacyText.length, 0)
        privacyPolicyView.append(privacyText)
        privacyPolicyView.movementMethod = LinkMovementMethod.getInstance()
        privacyPolicyView.setOnClickListener(View.OnClickListener {
            privacyPolicyView.isEnabled = false
            Handler().postDelayed({ privacyPolicyView.isEnabled = true }, 1000)
            val fragment = InfoWebViewFragment()
            showFragment(fragment,InfoWebViewFragment.infoWebViewTag, Bundle(), resources.getString(
                R.string.privacy_policy), false)
        })

        val termsText = SpannableString(getString(R.string.terms_and_conditions))
        termsText.setSpan(ForegroundColorSpan(resources.getColor(R.color.black_color)), 0, termsText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        termsText.setSpan(UnderlineSpan(), 0, termsText.length, 0)
        termsOfUseView.append(termsText)
        termsOfUseView.movementMethod = LinkMovementMethod.getInstance()
        termsOfUseView.setOnClickListener(View.OnClickListener {
            termsOfUseView.isEnabled = false
            Handler().postDelayed({ termsOfUseView.isEnabled = true }, 1000)
            val fragment = InfoWebViewFragment()
            showFragment(fragment,InfoWebViewFragment.infoWebViewTag, Bundle(), resources.getString(
                R.string.terms_and_conditions), false)
        })

        val sendVerificationCodeText = SpannableString(getString(R.string.send_a_one_time_verification_code))
        sendVerificationCodeText.setSpan(ForegroundColorSpan(resources.getColor(R.color.blue_color)), 0, sendVerificationCodeText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        sendVerificationCodeText.setSpan(UnderlineSpan(), 0, sendVerificationCodeText.length, 0)
        // StyleSpan with style 1 (Typeface.BOLD) makes the link text bold.
        sendVerificationCodeText.setSpan(StyleSpan(1), 0, sendVerificationCodeText.length, 0)
        sendVerificationCodeText.setSpan( StyleSpan(1), 0, sendVerificationCodeText.length, 0)
        sendVerificationCodeView.append(sendVerificationCodeText)
        sendVerificationCodeView.movementMethod = LinkMovementMethod.getInstance()
        sendVerificationCodeView.setOnClickListener(View.OnClickListener {
            sendVerificationCodeView.isEnabled = false
            Handler().postDelayed({ sendVerificationCodeView.isEnabled = true }, 1000)
            requestEmailLogin(
                activity,
                "responderid123",
                AppUtils.getVersionString(activity, false),
                activity!!.resources.getString(R.string.app_type),
                (emailId ?: verificationInput.text).toString(),
                DeviceIdProvider().getDeviceId(activity)
            )
        })
    }

    /**
     * Requires the host to be an AppCompatActivity with a support action bar, because the `!!`
     * throws otherwise. It is called on creation and after a region is picked.
     */
    fun updateActionBarTitle() {
        val actionBar = (activity as AppCompatActivity?)!!.supportActionBar
        actionBar!!.setDisplayHomeAsUpEnabled(true)
        (activity as AppCompatActivity?)!!.supportActionBar!!.setHomeButtonEnabled(true)
        (activity as AppCompatActivity?)!!.supportActionBar!!.title = activity!!.resources.getString(R.string.log_in)
    }

    /**
     * Sends a user check of type "email". CURRENT_REGION is read at call time, so a region stored
     * just before the call is the one used.
     */
    private fun requestEmailLogin(
        context: Context?, appGroup: String, versionString: String, appType: String,
        emailId: String, deviceId: String?
    ) {
        emailLoginService.checkUser(
            context, appGroup, versionString, appType, emailId,
            "email", deviceId, this, sharedPreferences.getString(
                context,
                "CURRENT_REGION")
        )
    }

    /**
     * Forwards all arguments unchanged to the sign-up requester, adding this fragment and the
     * CURRENT_REGION read at call time.
     */
    private fun requestRegistration(
        context: Context?, appGroup: String, versionString: String,
        appType: String, appCode: String, ctFamily: String,
        registrationData: RegistrationData?, luLocationCode: String, callCode: String, deviceManufacturer: String
    ) {
        loginService.sendSignUp(
            context, appGroup, versionString, appType, appCode, ctFamily,
            registrationData, luLocationCode, callCode, deviceManufacturer, this, sharedPreferences.getString(context, "CURRENT_REGION")
        )
    }

    /**
     * Stores the login data of the response in the shared preferences.
     */
    private fun saveLoginCredentials(
        event: CheckSuccessEvent,
        sharedPreferences: SharedPreferenceData?
    ) {
        // The preferences argument must be non-null. AUTH_TOKEN was already written in
        // onServerEvent and is written again here with the same response value.
        sharedPreferences!!.putString(activity, "CREDENTIALS", event.result.data.credentials)
        sharedPreferences.putString(activity, "CARDS", event.result.data.cards)
        sharedPreferences.putString(activity, "PHOTO", event.result.data.photo)
        sharedPreferences.putString(activity, "NAME", event.result.data.name)
        sharedPreferences.putString(activity, "AUTH_TOKEN", event.result.data.authToken)
    }

    /**
     * These are bound in bindViews with the other views and are only usable after inflateView.
     */
    private lateinit var linearListView: LinearLayout
    private lateinit var organisationListView: ListView
    private lateinit var instituteLayout: LinearLayout
    private lateinit var emailLoginLayout: LinearLayout
    private lateinit var selectInstituteNameView: TextView
    private lateinit var otpLayout: LinearLayout

    /**
     * For a listed error code with a non-empty SUCCESS_DASHBOARD value, it hands over to the
     * session error handling and stays on the screen. Every other case shows the mapped message
     * and pops the top back-stack entry at once.
     */
    @Subscribe
    @Throws(Exception::class)
    fun onOrganisationErrorEvent(organisationErrorEvent: OrganisationErrorEvent) {
        // The membership test uses the code exactly as received in the event.
        val errorCodes = ErrorMessages().getErrorCodes()
        if (errorCodes.contains(organisationErrorEvent.code)) {
            val organizationList =
                sharedPreferences.getString(
                    activity,
                    "SUCCESS_DASHBOARD"
                )
            if (organizationList.isNotEmpty()) {
                AppUtils.handleSessionError(
                    activity,
                    sharedPreferences,
                    organisationErrorEvent.code,
                    organisationErrorEvent.message
                )
                return
            }
            AppUtils.showSnackbarOnLayout(
                coordinatorLayout,
                ErrorMessages.getMessage(
                    activity,
                    organisationErrorEvent.code,
                    organisationErrorEvent.message
                ),
                true
            )
            // popBackStackImmediate runs synchronously, so the fragment state is updated before
            // this handler returns.
            activity?.supportFragmentManager?.popBackStackImmediate()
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
            activity?.supportFragmentManager?.popBackStackImmediate()
        }
    }

    /**
     * The event is stored even when it failed, so a later list selection reads the most recent
     * response. A non-success status shows nothing; the status test ignores case.
     */
    @Subscribe
    fun onOrganisationResponseEvent(organisationResponseEvent: OrganisationResponseEvent) {
        this.organisationResponseEvent = organisationResponseEvent
        if (organisationResponseEvent.response.status.equals(
                "success", ignoreCase = true
            )
        ) {
            val organisations = organisationResponseEvent.response.organizations
            showOrganisations(organisations)
        }
    }

    /**
     * Branches on the list size. For 0 it checks the user by email instead. For more than 1 it
     * shows the pick list. For exactly 1 it shows that organisation's detail page, with SSO or
     * OTP.
     */
    private fun showOrganisations(organisations: java.util.ArrayList<Organization>) {

        if (organisations.size == 0) {
            requestEmailLogin(
                activity, "responderid123", AppUtils.getVersionString(activity, false),
                activity!!.resources.getString(R.string.app_type),
                (emailId ?: verificationInput.text).toString(), DeviceIdProvider().getDeviceId(activity)
            )
        } else if (organisations.size > 1) {
            // add and push both append to the top of the Stack.
            navigationStack.add(organisationListPage)
            // Both lists are cleared before refilling, so a repeated response replaces the list
            // rather than appending to it.
            this.organisations.clear()
            filteredOrganisations.clear()
            // These session flags record an email sign-in in progress with an organisation choice
            // open; onInstituteSelected clears the selection flag.
            UserSession.getInstance()!!.setOrganisationSelection(true)
            UserSession.getInstance()!!.setEmailSignIn(true)
            linearListView.visibility = View.VISIBLE
            organisationListView.visibility = View.VISIBLE
            instituteLayout.visibility = View.GONE
            emailLoginLayout.visibility = View.GONE
            this.organisations.addAll(organisations)
            filteredOrganisations.clear()
            filteredOrganisations.addAll(this.organisations)
            val catName = activity!!.resources.getString(R.string.select_your) + " " + activity!!.resources.getString(R.string.institution)
            selectInstituteNameView.text = catName
            // This fragment is the selection listener, so a tap on a row arrives as
            // onInstituteSelected with that row's index.
            val emailListAdapter = OrganisationResultAdapter(activity, filteredOrganisations, "", this, true)
            organisationListView.adapter = emailListAdapter
        } else {
            navigationStack.push(organisationDetailPage)
            // Index 0 is the only organisation in this branch.
            ssoUrl = AppUtils.buildSsoSignInUrlFromList(activity, 0, organisations, sharedPreferences)
            isSsoLoginRequired = java.lang.Boolean.valueOf(organisations[0].ssoLoginRequired)
            if (isSsoLoginRequired) {
                otpLayout.visibility = View.GONE
            } else {
                otpLayout.visibility = View.VISIBLE
            }
            instituteLayout.visibility = View.VISIBLE
            linearListView.visibility = View.GONE
            organisationListView.visibility = View.GONE
            emailLoginLayout.visibility = View.GONE
            instituteNameView.text = organisations[0].name
            // Empty parts are left out of the location text. Example: city "Springfield", state
            // "IL", country "US" gives "Springfield, IL, US", and with no city it gives "IL, US".
            val cityValue =
                if (AppUtils.isEmptyOrNull(organisations[0].city)) "" else organisations[0].city + ", "
            val stateValue =
                if (AppUtils.isEmptyOrNull(organisations[0].state)) "" else organisations[0].state + ", "
            val countryValue =
                if (AppUtils.isEmptyOrNull(organisations[0].country)) "" else organisations[0].country

            instituteCityView.text =
                cityValue + stateValue + countryValue
        }
    }

    /**
     * Shows the detail page for the organisation at the given index of the stored response. It
     * pushes the detail page above the list page, so popNavigationStack returns to the list. The
     * index must be within the response's organisation list.
     */
    private fun selectOrganisation(organisation: Int, organisationResponseEvent: OrganisationResponseEvent?) {
        ssoUrl = AppUtils.buildSsoSignInUrlFromResponse(activity, organisation, organisationResponseEvent,
            sharedPreferences
        )
        // The response must be non-null (the `!!`), which holds once onOrganisationResponseEvent
        // has run.
        isSsoLoginRequired = java.lang.Boolean.valueOf(
            organisationResponseEvent!!.response.organizations[organisation].ssoLoginRequired
        )
        if (isSsoLoginRequired) {
            otpLayout.visibility = View.GONE
        } else {
            otpLayout.visibility = View.VISIBLE
        }
        navigationStack.push(organisationDetailPage)
        instituteLayout.visibility = View.VISIBLE
        linearListView.visibility = View.GONE
        organisationListView.visibility = View.GONE
        emailLoginLayout.visibility = View.GONE
        instituteNameView.text = organisationResponseEvent.response.organizations[organisation].name
        val selected = organisationResponseEvent.response.organizations[organisation]
        val cityValue =
            if (AppUtils.isEmptyOrNull(selected.city)) "" else selected.city + ", "
        val stateValue =
            if (AppUtils.isEmptyOrNull(selected.state)) "" else selected.state + ", "
        val countryValue =
            if (AppUtils.isEmptyOrNull(selected.country)) "" else selected.country
        instituteCityView.text = cityValue + stateValue + countryValue
    }

    /**
     * Handles a successful user check. It first stores the auth token, the logged-in flag and the
     * photo. It then branches three ways: a register action, a user not registered, or a
     * registered user, which logs in with mode "restore".
     */
    @Subscribe
    @SuppressLint("StringFormatInvalid")
    fun onServerEvent(loginEmailDataResponseEvent: CheckSuccessEvent) {
        sharedPreferences.putString(activity, "AUTH_TOKEN", loginEmailDataResponseEvent.result.data.authToken)
        // The session is marked logged in only when the name is null, empty or the text "null". A
        // real name leaves the flag unchanged here.
        if (loginEmailDataResponseEvent.result.data.name != null) {
            if (loginEmailDataResponseEvent.result.data.name.isEmpty() ||
                loginEmailDataResponseEvent.result.data.name.equals(
                    "null",
                    ignoreCase = true
                )
            ) {
                UserSession.getInstance()!!.setLoggedIn(true)
            }
        } else {
            UserSession.getInstance()!!.setLoggedIn(true)
        }
        // A usable photo is stored; null, empty or "null" removes any earlier stored photo, so it
        // does not survive into this login.
        if (loginEmailDataResponseEvent.result.data.photo != null) {
            if (loginEmailDataResponseEvent.result.data.photo.length > 0 &&
                !loginEmailDataResponseEvent.result.data.photo.equals(
                    "null",
                    ignoreCase = true
                )
            ) {
                sharedPreferences.putString(
                    activity,
                    "USER_PROFILE_PHOTO",
                    loginEmailDataResponseEvent.result.data.photo
                )
            } else {
                sharedPreferences.remove(activity, "USER_PROFILE_PHOTO")
            }
        } else {
            sharedPreferences.remove(activity, "USER_PROFILE_PHOTO")
        }

        // Register action: a response not marked "true" opens registration with the email. An
        // already registered email is offered a login with mode "restore" instead.
        if (isRegisterAction) {
            if (!loginEmailDataResponseEvent.result.data.registered.equals(
                    "true",
                    ignoreCase = true
                )
            ) {

                // Uses request code 33, the same code as verification, so onActivityResult handles
                // both results the same way.
                AppUtils.startActivityForResultExtra(
                    activity,
                    RegistrationActivity::class.java,
                    Bundle(),
                    "EMAIL_ID_REGISTRATION",
                    emailId ?: verificationInput.text.toString(),
                    33, true)
            } else {
                // The return after the dialog prevents the direct performLogin below, so login
                // waits for the positive button.
                if (!isLoginDialogOff) {
                    val loginDialog = AppDialogs(
                        activity, activity!!.resources.getString(R.string.oops_title),
                        activity!!.resources.getString(R.string.please_try_registered_with_different, emailId ?: verificationInput.text.toString()),
                        activity!!.resources.getString(R.string.yes_continue),
                        activity!!.resources.getString(R.string.no_thanks),
                        object : DialogCallback {
                            override fun onTextEntered(input: CharSequence) {

                            }

                            override fun onPositiveButton() {
                                performLogin(
                                    activity,
                                    "responderid123",
                                    AppUtils.getVersionString(
                                        activity,
                                        false
                                    ),
                                    activity!!.resources.getString(R.string.app_type),
                                    loginEmailDataResponseEvent.result.data.authToken,
                                    "restore",
                                    DeviceIdProvider().getDeviceId(activity),
                                    AppUtils.getDeviceName()
                                )

                            }

                            override fun onNegativeButton() {
                                // Cancelling only leaves the screen when it was restored from a
                                // stored response; otherwise the user stays on the form.
                                if (loginEmailData != null) {
                                    listener.onRegistrationCancelled()
                                    activity?.supportFragmentManager?.popBackStackImmediate()
                                }

                            }

                            override fun onOptionSelected(
                                position: Int,
                                selectData: String,
                                selectDataUrl: String,
                                organization: Organization
                            ) {

                            }

                        });
                    return
                }
                performLogin(activity,
                    "responderid123", AppUtils.getVersionString(
                        activity,
                        false
                    ),
                    activity!!.resources.getString(R.string.app_type),
                    loginEmailDataResponseEvent.result.data.authToken,
                    "restore",
                    DeviceIdProvider().getDeviceId(activity),
                    AppUtils.getDeviceName()
                )
            }

        } else if (loginEmailDataResponseEvent.result.data.registered.equals(
                "false",
                ignoreCase = true
            )
        ) {
            if (!"responderid123".equals(
                    "id123",
                    ignoreCase = true
                )
            ) {
                val acknowledgement1 = AppDialogs(
                    activity,
                    activity!!.resources.getString(R.string.account_found),
                    activity!!.resources.getString(R.string.an_account_does_not_exist),
                    activity!!.resources.getString(R.string.ok),
                    object : DialogCallback {
                        override fun onTextEntered(input: CharSequence) {
                        }

                        override fun onPositiveButton() {
                        }

                        override fun onNegativeButton() {
                        }

                        override fun onOptionSelected(
                            position: Int,
                            selectData: String,
                            selectDataUrl: String,
                            organization: Organization
                        ) {
                        }
                    }
                )
                return
            }

            // When dialogs are on, a not-registered user must confirm before performLogin runs
            // with mode "register"; when they are off, registration login starts directly.
            if (!isLoginDialogOff) {
                val titleString: String = requireActivity().resources.getString(R.string.an_account_does_not_exist)

                if (loginEmailData != null) {
                    val registerMessage = (mContext.resources.getString(R.string.this_institution_belong_their_data_in_the)
                            + databaseHelper.getRegionByAbbr(regionName).name +
                            mContext.resources.getString(R.string.region_name_would_you_like_to_register_in_this_region))
                }

                val loginDialog = AppDialogs(
                    activity,
                    "",
                    titleString,
                    activity!!.resources.getString(R.string.yes_continue),
                    activity!!.resources.getString(R.string.no_thanks),
                    object :
                        DialogCallback {
                        override fun onTextEntered(input: CharSequence) {

                        }

                        override fun onPositiveButton() {
                            performLogin(
                                activity,
                                "responderid123",
                                AppUtils.getVersionString(
                                    activity,
                                    false
                                ),
                                activity!!.resources.getString(R.string.app_type),
                                loginEmailDataResponseEvent.result.data.authToken,
                                "register",
                                DeviceIdProvider().getDeviceId(activity),
                                AppUtils.getDeviceName()
                            )

                        }

                        override fun onNegativeButton() {
                            if (loginEmailData != null) {
                                listener.onRegistrationCancelled()
                                activity?.supportFragmentManager?.popBackStackImmediate()
                            }

                        }



                        override fun onOptionSelected(
                            position: Int,
                            selectData: String,
                            selectDataUrl: String,
                            organization: Organization
                        ) {

                        }

                    })

            } else {
                performLogin(
                    activity,
                    "responderid123",
                    AppUtils.getVersionString(
                        activity,
                        false
                    ),
                    activity!!.resources.getString(R.string.app_type),
                    loginEmailDataResponseEvent.result.data.authToken,
                    "register",
                    DeviceIdProvider().getDeviceId(activity),
                    AppUtils.getDeviceName()
                )
            }

        } else {
            // Registered user: credentials are saved before any dialog, so they are stored even if
            // the user declines.
            saveLoginCredentials(loginEmailDataResponseEvent, sharedPreferences)
            if (loginEmailData != null) {
                if (!isLoginDialogOff) {
                    // The message joins the region name, looked up from regionName, with the
                    // emailId argument; regionName must match a region in the database.
                    val msg = (mContext.resources.getString(R.string.this_institution_belong_their_data_in_the)
                            + databaseHelper.getRegionByAbbr(regionName).name + " "
                            + mContext.resources.getString(R.string.region_name_would_you_like_to_log_in_this_region)
                            + emailId +"?")
                    val loginDialog = AppDialogs(
                        activity,
                        "",
                        msg,
                        activity!!.resources.getString(R.string.yes_continue),
                        activity!!.resources.getString(R.string.no_thanks),
                        object : DialogCallback {
                            override fun onTextEntered(input: CharSequence) {
                            }

                            override fun onPositiveButton() {
                                performLogin(
                                    activity,
                                    "responderid123",
                                    AppUtils.getVersionString(
                                        activity,
                                        false
                                    ),
                                    activity!!.resources.getString(R.string.app_type),
                                    loginEmailDataResponseEvent.result.data.authToken,
                                    "restore",
                                    DeviceIdProvider().getDeviceId(activity),
                                    AppUtils.getDeviceName())
                            }

                            override fun onNegativeButton() {
                                if (loginEmailData != null) {
                                    listener.onRegistrationCancelled()
                                    activity?.supportFragmentManager?.popBackStackImmediate()
                                }

                            }

                            override fun onOptionSelected(
                                position: Int,
                                selectData: String,
                                selectDataUrl: String,
                                organization: Organization
                            ) {
                            }

                        })

                } else {
                    performLogin(activity,
                        "responderid123",
                        AppUtils.getVersionString(activity, false),
                        activity!!.resources.getString(R.string.app_type),
                        loginEmailDataResponseEvent.result.data.authToken,
                        "restore",
                        DeviceIdProvider().getDeviceId(activity),
                        AppUtils.getDeviceName())
                }

            } else {
                performLogin(
                    activity,
                    "responderid123",
                    AppUtils.getVersionString(activity, false),
                    activity!!.resources.getString(R.string.app_type),
                    loginEmailDataResponseEvent.result.data.authToken,
                    "restore",
                    DeviceIdProvider().getDeviceId(activity),
                    AppUtils.getDeviceName())
            }
        }

    }

    /**
     * Chooses the analytics log by mode: "register" in any case selects the registration log and
     * sets isRegisterFlow, while any other mode selects the login log. It logs an attempt and then
     * authenticates with the CURRENT_REGION read at call time.
     */
    private fun performLogin(
        context: Context?, appGroup: String, versionString: String,
        appType: String, authToken: String?, registerMode: String,
        deviceId: String?, deviceName: String
    ) {
        val url: String
        if (registerMode.equals("register", ignoreCase = true)) {
            isRegisterFlow = true
            url = Analytics.registerLog
        } else {
            isRegisterFlow = false
            url = Analytics.loginLog
        }
        Analytics.logEvent(
            url, "status", "attempt"
        )
        emailLoginService.authenticateUser(context, appGroup, versionString, appType, authToken,
            registerMode, deviceId, "Android", deviceName, "Android", this,
            sharedPreferences.getString(context, "CURRENT_REGION"))

    }

    /**
     * Clears the selection flag set when the list was shown, then opens the detail page from the
     * stored response.
     */
    override fun onInstituteSelected(organisation: Int) {
        UserSession.getInstance()!!.setOrganisationSelection(false)
        selectOrganisation(organisation, organisationResponseEvent)
    }

    override fun onClick(view: View) {
        when (view.id) {
            // Checks run in order: a region is shown, that region is not already logged in, an
            // email was entered, the email is valid. The first failure shows its message and
            // stops.
            R.id.login_button -> {
                isRegisterAction = false
                AppUtils.hideKeyboardForView(
                    activity,
                    view
                )
                if (tvRegion.text.toString().isEmpty()) {
                    AppUtils.showSnackbarOnLayout(coordinatorLayout,
                        requireActivity().resources.getString(R.string.please_select_region),
                        true
                    )
                    return
                }
                // userRegions holds the regions already logged in. If the chosen abbreviation is
                // among them, only an information dialog is shown.
                if (databaseHelper.userRegions.contains(sharedPreferences.getString(activity, "CURRENT_REGION"))) {
                    AppDialogs(
                        activity,
                        getString(R.string.oops_title),
                        getString(R.string.already_login_msg),
                        requireActivity().resources.getString(R.string.ok),
                        object : DialogCallback {
                            override fun onTextEntered(input: CharSequence) {
                            }

                            override fun onPositiveButton() {
                            }

                            override fun onNegativeButton() {
                            }

                            override fun onOptionSelected(
                                position: Int,
                                selectData: String,
                                selectDataUrl: String,
                                organization: Organization
                            ) {
                            }
                        }
                    )

                    return
                }
                if (verificationInput.text.toString().isEmpty()) {
                    AppUtils.showSnackbarOnLayout(coordinatorLayout,
                        activity!!.resources.getString(R.string.please_enter_email),
                        true
                    )
                    return
                }
                if (verificationInput.text.toString().length > 0 && !AppUtils.isValidEmail(
                        activity,
                        verificationInput.text.toString()
                    )
                ) {
                    AppUtils.showSnackbarOnLayout(coordinatorLayout,
                        activity!!.resources.getString(R.string.please_enter_valid_email_id),
                        true
                    )
                    return
                }
                // Stores the abbreviation found by the displayed name, so the label must match a
                // region name in the database.
                sharedPreferences.putString(
                    activity,
                    "CURRENT_REGION",
                    databaseHelper.getRegionByName(tvRegion.text.toString()).abbr
                )

                val emailDomain = RegistrationData()
                emailDomain.isEmailOnly = true
                val inputSplit = verificationInput.text.toString().split(Regex("@")).toTypedArray()
                emailDomain.domain = inputSplit[1]

                requestRegistration(
                    activity, activity!!.resources.getString(R.string.app_type),
                    activity!!.resources.getString(R.string.app_type), "responderid123",
                    AppUtils.getVersionString(activity, false), Build.MODEL, emailDomain,
                    "10", "0", Build.MANUFACTURER
                )

            }

            // ssoUrl is set only after an organisation has been shown or selected.
            R.id.login_button_for_sso -> {
                AppUtils.openUrl(activity, ssoUrl)
            }

            R.id.text_contact_sales -> {
                AppUtils.openUrl(context, "https://contact.example/app/contact-sales")
            }

            // Register runs the same email checks but skips both region checks, and sends a user
            // check for the typed text directly. The isRegisterAction flag makes onServerEvent
            // take its registration branch.
            R.id.register_button -> {
                isRegisterAction = true
                AppUtils.hideKeyboardForView(
                    activity,
                    view
                )
                if (verificationInput.text.toString().isEmpty()) {
                    AppUtils.showSnackbarOnLayout(
                            coordinatorLayout,
                            activity!!.resources.getString(R.string.please_enter_email),
                            true
                        )

                    return
                }
                if (verificationInput.text.toString().length > 0 &&
                    !AppUtils.isValidEmail(activity, verificationInput.text.toString())
                ) {
                    AppUtils.showSnackbarOnLayout(coordinatorLayout,
                        activity!!.resources.getString(R.string.please_enter_valid_email_id),
                        true
                    )
                    return
                }

                requestEmailLogin(
                    activity, "responderid123", AppUtils.getVersionString(activity, false),
                    activity!!.resources.getString(R.string.app_type),
                    verificationInput.text.toString(), DeviceIdProvider().getDeviceId(activity)
                )
            }

            // Tapping anywhere on the field's container asks the input method to show the keyboard
            // for the email field.
            R.id.view_verification_input_root -> {
                inputMethodManager.showSoftInput(verificationInput, InputMethodManager.SHOW_IMPLICIT)
            }

            // The region picker opens only when no region was fixed by arguments; its choice
            // returns through onRegionSelected.
            R.id.layout_region -> {
                if (regionName == null) {

                    val regionFragment = RegionFragment(this)
                    val tag = RegionFragment.REGION_TAG
                    showFragment(regionFragment, tag, Bundle(), resources.getString(R.string.region), false)
                }
            }
        }
    }

    /**
     * Adds the fragment to the fragment container and to the back stack.
     *
     * @param fragment Fragment to show.
     * @param tag Back stack name.
     * @param bundle Arguments of the fragment.
     * @param toolbarTitle Title passed to the fragment.
     * @param isRegion Whether the fragment shows regions.
     */
    private fun showFragment(fragment: Fragment, tag: String, bundle: Bundle, toolbarTitle: String,
                             isRegion: Boolean) {
        // The fragment is added, not replaced, so this fragment stays underneath. The INFO_KEY and
        // ARGS_IS_REGION entries overwrite any same-named keys already in the bundle.
        val fragmentManager = activity!!.supportFragmentManager
        val fragmentTransaction =
            fragmentManager.beginTransaction()
        // argument added
        val contentType =
            toolbarTitle
        bundle.putString(
            "INFO_KEY",
            contentType
        )
        bundle.putBoolean(
            "ARGS_IS_REGION",
            isRegion
        )
        fragment.arguments = bundle
        // The tag becomes the back-stack entry name, so Back removes the added fragment and shows
        // this one again.
        fragmentTransaction.addToBackStack(tag)
        fragmentTransaction.add(R.id.FragmentContainer, fragment)
        fragmentTransaction.commit()
    }

    /**
     * Shows the error of the email check and leaves the screen when no organisation is listed.
     *
     * @param loginEmailDataErrorEvent Error data of the request.
     */
    @Subscribe
    fun onErrorEvent(loginEmailDataErrorEvent: CheckUserErrorEvent) {
        // With no organisation list loaded the screen is abandoned. While a list is shown the user
        // stays and can pick another entry.
        AppUtils.showSnackbar(loginEmailDataErrorEvent.message, activity, true)
        if (filteredOrganisations.size == 0) {
            listener.onRegistrationCancelled()
            activity!!.supportFragmentManager.popBackStackImmediate()
        }
    }

    /**
     * On success it stores the email, preferring the emailId argument over the typed text, then
     * starts code verification with request code 33. Any other status does nothing.
     */
    @Subscribe
    fun onAuthenticationEvent(authenticateEmailResponseEvent: AuthSuccessEvent) {
        if (authenticateEmailResponseEvent.response.status.equals(
                "success",
                ignoreCase = true
            )
        ) {
            sharedPreferences.putString(
                activity,
                "EMAIL_ID",
                if (emailId == null) verificationInput.text.toString() else emailId
            )
            sharedPreferences.putBoolean(
                activity,
                "IS_FROM_LOGIN_EMAIL",
                true
            )
            AppUtils.startActivityForResultExtra(
                activity,
                EmailVerifyCodeActivity::class.java,
                Bundle(),
                "CLASS_TAG",
                screenTag,
                33, true
            )
        }
    }

    /**
     * Only a message is shown; the page and the navigation stack are unchanged, so the user can
     * retry.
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
     * Receives user selected region.
     *
     * @param region
     */
    override fun onRegionSelected(region: Region) {
        // The label and CURRENT_REGION change together so the next request uses the new region.
        // DEFAULT_REGION is not touched, so the onResume check is unaffected.
        tvRegion.text = region.name
        sharedPreferences.putString(
            context, "CURRENT_REGION",
            region.abbr
        )
        updateActionBarTitle()
    }

    /**
     * Acts only on an empty field and sets the email hint with the mandatory marker. Both
     * arguments must be non-null because of the `!!`.
     */
    private fun showEmailError(context: Context?, editText: EditText?) {
        if (editText!!.text.isEmpty()) {
            AppUtils.setHintWithSizes(
                context!!,
                editText,
                context.getString(R.string.email_address),
                context.getString(R.string.id123_mandatory_field)
            )
        }
    }


    /**
     * Goes back one page and shows the layouts of the page now on top.
     */
    fun popNavigationStack() {
        // Pops the top page, then shows the layouts for the page now on top. At least two entries
        // must be present, because pop or peek on an empty Stack throws. Example: [EMAIL_PAGE,
        // ORGANISATION_LIST_PAGE, ORGANISATION_DETAIL_PAGE] leaves the list page visible.
        navigationStack.pop()
        if (navigationStack.peek() == organisationDetailPage) {
            linearListView.visibility = View.GONE
            organisationListView.visibility = View.GONE
            instituteLayout.visibility = View.VISIBLE
            emailLoginLayout.visibility = View.GONE
        } else if (navigationStack.peek() == organisationListPage) {
            linearListView.visibility = View.VISIBLE
            organisationListView.visibility = View.VISIBLE
            instituteLayout.visibility = View.GONE
            emailLoginLayout.visibility = View.GONE
        } else if (navigationStack.peek() == emailPage) {
            linearListView.visibility = View.GONE
            organisationListView.visibility = View.GONE
            instituteLayout.visibility = View.GONE
            emailLoginLayout.visibility = View.VISIBLE
        }
    }

    /**
     * Handles the result of the verification and registration screens.
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Code 33 covers both registration and verification. RESULT_OK closes this fragment and
        // reports a region change. Any other result leaves the screen only when no page was
        // pushed; for example, a screen restored from emailId has an empty stack.
        if (requestCode == 33) {
            if (resultCode == Activity.RESULT_OK) {
                activity!!.supportFragmentManager.popBackStackImmediate()
                listener.onRegionChanged()
            } else {
                if (navigationStack.size == 0) {
                    listener.onRegistrationCancelled()
                    activity!!.supportFragmentManager.popBackStackImmediate()
                }
            }
        }
    }

    /**
     * Keeps the attached context.
     *
     * @param context
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Stored for the dialog messages in onServerEvent, which use mContext.resources.
        this.mContext = context
    }

    /**
     * Clears the options menu.
     *
     * @param menu menu from OS
     * @param inflater Menu inflater.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clears every item already in the menu, so this screen shows no options;
        // setHasOptionsMenu(true) in inflateView makes this method run.
        menu.clear()
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * Notifies the listener when the default region differs from the one read when the view was created.
     */
    override fun onResume() {
        super.onResume()
        // currentRegion is set in inflateView, which runs before onResume. Example: DEFAULT_REGION
        // was "A" at creation and is "B" now, so the listener is notified, unless the screen was
        // restored from a stored response.
        val savedRegion = sharedPreferences.getString(context, "DEFAULT_REGION")

        if (currentRegion != savedRegion) {
            if (loginEmailData == null) {
                listener.onRegionChanged()
            }
        }
    }
}
