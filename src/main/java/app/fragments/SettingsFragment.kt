/*
 * Runs the settings screen: it binds the rows and switches of the settings layout, sends row taps
 * through onClick to other fragments, dialogs or in-place panels, and keeps the PIN, dark mode and
 * notification switches in step with SharedPreferenceData. inflateView calls
 * restoreRegionArgument, bindViews and resetState in that order, then sets up state. A panel
 * replaces the list while its companion-object flag and backToList are on, so a new instance
 * reopens it. Refresh and logout pass this fragment with their requests, and the @Subscribe
 * methods handle the results; a refresh result is stored on an AsyncTask and a second thread.
 */
package app.fragments

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TableRow
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.app.NotificationManagerCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment

import com.dorbedex.dorbedex.Id123Application
import io.id123.responderid.R
import app.common.AppDialogs
import app.common.AppUtils
import app.common.DialogCallback
import app.common.ErrorMessages
import app.common.LocaleHelper
import app.auth.AppUrls
import app.auth.AuthView
import app.auth2.DashboardErrorEvent
import app.auth2.SyncManager
import app.auth2.SyncSuccessEvent
import app.db.DashboardDatabase
import na.CacheManager
import analytics.Analytics
import api.MyDeviceErrorEvent
import api.MyDeviceResponseEvent
import app.credential.AddCredentialApi
import app.regions.Region
import organizations.Organization
import prefs.SharedPreferenceData
import session.UserSession
import app.common.DeviceIdProvider
import com.squareup.otto.Subscribe

/**
 * Serves as its own listener: onCheckedChanged handles the PIN switch and onClick handles each row
 * registered in resetState, told apart by view id. A tap on a row swaps in another fragment, opens
 * a dialog or shows a panel inside this layout.
 */
class SettingsFragment : BaseFragment(), CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    private var toolbar: Toolbar? = null
    private var switchDarkMode: SwitchCompat? = null
    private var switchSystemDefaultDarkMode: SwitchCompat? = null
    private var switchEnableText: SwitchCompat? = null
    private var switchCompatToggle: SwitchCompat? = null
    private var switchCompatSmsNotificationToggle: SwitchCompat? = null
    private var switchCompatAppNotificationToggle: SwitchCompat? = null
    private var mTableRowIdentity: TableRow? = null
    private var mTableRowIdCard: TableRow? = null
    private var mTableRowMyDevices: TableRow? = null
    private var mTableRowAccountRegions: TableRow? = null
    private var mTableLayoutChangePass: TableRow? = null
    private var mTableLogOut: TableRow? = null
    private var mTableAboutId123: TableRow? = null
    private var mTableAddInstitute: TableRow? = null
    private var mTableClaimInstitute: TableRow? = null
    private var mTableLayoutMyProfile: TableRow? = null
    private var mTableLayoutPinCode: TableRow? = null
    private var mTableLayoutDeleteAccount: TableRow? = null
    private var tablePushNotificationAccount: TableRow? = null
    private var mTableFeedback: TableRow? = null
    private var mTableClearCache: TableRow? = null
    private var mTableRefresh: TableRow? = null
    private var mTableMyData: TableRow? = null
    private var mTableAppStats: TableRow? = null
    private var mTableAppTheme: TableRow? = null
    private var mTableLanguage: TableRow? = null
    private var mTableLayoutPushNotification: TableRow? = null
    private var mMyCards: TableRow? = null
    private var mMyAccount: TableRow? = null
    private var mViewLayoutChangePassLine: View? = null
    private var mViewLayoutProfileViewLine: View? = null
    private var mCoordinatorLayout: CoordinatorLayout? = null
    private var mLinearFingerChangePin: LinearLayout? = null
    private var mLinearSettings: LinearLayout? = null
    private var mLinearMyData: LinearLayout? = null
    private var mLayoutTheme: LinearLayout? = null
    private var mLayoutDevice: LinearLayout? = null
    private var mLayoutAccount: LinearLayout? = null
    private var mLinearPushNotificationEnable: LinearLayout? = null
    private var mTvRegion: TextView? = null
    private var mTvRegionAccount: TextView? = null
    private var mSelectedLang: TextView? = null
    private var txtSecurity: TextView? = null
    /**
     * Region record found by abbreviation in updateRegionDisplay; its name is shown in both region
     * labels and added to the logout row description.
     */
    private var region: Region? = null
    /**
     * Region abbreviation from the CURRENT_REGION argument, or null when none was passed. When
     * set, the card, device and card-widget rows open through the region-aware AppUtils call, and
     * logout uses this region's tokens.
     */
    private var currentRegion: String? = null
    /**
     * Parallel locale code and locale name arrays, filled from resources in inflateView and read
     * only by the language lookup there.
     */
    private var mLanguageArrayListValue: Array<String>? = null
    private var mLanguageArrayList: Array<String>? = null
    /**
     * Read once in inflateView from IS_PIN_NOT_SET; when true, the end of inflateView turns the
     * PIN switch and the change-PIN row off whatever KEY_IS_LOCKED holds.
     */
    private var isPinNotSet: Boolean = false
    private var mLinearParentSettings: RelativeLayout? = null
    /**
     * Created in inflateView after bindViews and before updateRegionDisplay, which reads regions
     * from it; onClick, the event handlers and DashboardInfoSaveThread all use this one instance.
     */
    private var databaseHelperDashBoardInfo: DashboardDatabase? = null
    private var scrollView: ScrollView? = null
    /**
     * Guards processDashboardInBackground: requestDashboardRefresh sets it, and onResume, the
     * processing itself and the task's onPostExecute clear it. A sync success event that arrives
     * while it is false is ignored, so only a refresh started from this screen rewrites stored
     * data.
     */
    private var waitingForDashboard: Boolean = false
    /**
     * Holds lock state, dark mode, region and logout values; userPreferenceData below holds the
     * values a refresh writes. Both take the context on each call.
     */
    private var mSharedPreferenceData: SharedPreferenceData = SharedPreferenceData()
    /**
     * Sends the logout request in performLogout.
     */
    private var dashboardRequest = AddCredentialApi()
    /**
     * Analytics parameter maps kept for the fragment's life; each logout result overwrites the
     * same keys before logging.
     */
    private val analyticsSuccessParams = HashMap<String, Any>()
    private val analyticsFailureParams = HashMap<String, Any>()
    private var userPreferenceData: SharedPreferenceData = SharedPreferenceData()
    /** Back (and the toolbar's up, which the dashboard sends as back) on a sub-page returns to the settings list. */
    private val backToList = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() = showSettingsList()
    }

    /**
     * Finds each view once and gives most of them an accessibility description made of a label
     * string plus a role string (switch, button or heading). The toolbar is looked up in the
     * activity, not in the inflated view. Each lookup is cast with as, so an id missing from the
     * layout throws here rather than later.
     */
    override fun bindViews(view: View?) {
        toolbar = requireActivity().findViewById<View>(R.id.toolbar) as Toolbar
        switchDarkMode = view!!.findViewById<View>(R.id.switch_dark_mode) as SwitchCompat
        AppUtils.setAccessibilityDescription(
            switchDarkMode!!,
            getString(R.string.dark_mode) + getString(R.string.switch_button)
        )
        switchEnableText = view.findViewById<View>(R.id.switch_enable_text) as SwitchCompat
        AppUtils.setAccessibilityDescription(
            switchEnableText!!,
            getString(R.string.push_notifications) + getString(R.string.switch_button)
        )
        switchSystemDefaultDarkMode = view.findViewById<View>(R.id.switch_system_setting) as SwitchCompat
        AppUtils.setAccessibilityDescription(
            switchSystemDefaultDarkMode!!,
            getString(R.string.automatic) + getString(R.string.switch_button)
        )
        switchCompatToggle = view.findViewById<View>(R.id.switch_compat) as SwitchCompat
        AppUtils.setAccessibilityDescription(
            switchCompatToggle!!,
            getString(R.string.security_pin) + getString(R.string.switch_button)
        )
        switchCompatSmsNotificationToggle =
            view.findViewById<View>(R.id.switch_compat_sms_notification) as SwitchCompat
        AppUtils.setAccessibilityDescription(
            switchCompatSmsNotificationToggle!!,
            getString(R.string.sms_notifications) + getString(R.string.switch_button)
        )
        switchCompatAppNotificationToggle =
            view.findViewById<View>(R.id.switch_compat_app_notification) as SwitchCompat
        AppUtils.setAccessibilityDescription(
            switchCompatAppNotificationToggle!!,
            getString(R.string.app_notifications) + getString(R.string.switch_button)
        )
        mTableLayoutChangePass = view.findViewById<View>(R.id.table_layout_change_pass) as TableRow
        AppUtils.setAccessibilityDescription(
            mTableLayoutChangePass!!,
            getString(R.string.change_id123_pin_code) + getString(R.string.button)
        )
        mViewLayoutChangePassLine =
            view.findViewById<View>(R.id.table_layout_change_pass_line) as View
        mTableRowIdentity = view.findViewById<View>(R.id.identity_table) as TableRow
        mTableRowIdCard = view.findViewById<View>(R.id.id_card_table) as TableRow
        AppUtils.setAccessibilityDescription(
            mTableRowIdCard!!,
            getString(R.string.id_card_widget) + getString(R.string.button)
        )
        mTableRowMyDevices = view.findViewById<View>(R.id.table_layout_my_devices) as TableRow
        AppUtils.setAccessibilityDescription(
            mTableRowMyDevices!!,
            getString(R.string.my_devices) + getString(R.string.button)
        )
        mTableRowAccountRegions =
            view.findViewById<View>(R.id.table_layout_account_regions) as TableRow
        AppUtils.setAccessibilityDescription(
            mTableRowAccountRegions!!,
            getString(R.string.account_regions) + getString(R.string.button)
        )
        mTableLogOut = view.findViewById<View>(R.id.table_logout) as TableRow
        AppUtils.setAccessibilityDescription(mTableLogOut!!, getString(R.string.logout_) + getString(R.string.button))
        mCoordinatorLayout = view.findViewById<View>(R.id.coordinatorLayout) as CoordinatorLayout
        mTableAboutId123 = view.findViewById<View>(R.id.table_about_id123) as TableRow
        AppUtils.setAccessibilityDescription(
            mTableAboutId123!!,
            getString(R.string.app_info) + getString(R.string.button)
        )
        mTableAddInstitute = view.findViewById<View>(R.id.table_add_request_institute) as TableRow
        mTableClaimInstitute = view.findViewById<View>(R.id.table_claim_institute) as TableRow
        mTableLayoutMyProfile = view.findViewById<View>(R.id.table_layout_my_profile) as TableRow
        mViewLayoutProfileViewLine =
            view.findViewById<View>(R.id.table_layout_my_profile_view_line) as View
        // The profile row and its divider start hidden; the row still gets a click listener in
        // resetState.
        mTableLayoutMyProfile!!.visibility = View.GONE
        mViewLayoutProfileViewLine!!.visibility = View.GONE
        mTableLayoutPinCode = view.findViewById<View>(R.id.table_layout_pin_code) as TableRow
        AppUtils.setAccessibilityDescription(
            mTableLayoutPinCode!!,
            getString(R.string.security) + getString(R.string.button)
        )
        mTableLayoutDeleteAccount = view.findViewById<View>(R.id.table_delete_account) as TableRow
        AppUtils.setAccessibilityDescription(
            mTableLayoutDeleteAccount!!,
            getString(R.string.delete_app_account) + getString(R.string.button)
        )
        tablePushNotificationAccount =
            view.findViewById<View>(R.id.table_push_notification_account) as TableRow
        mLinearFingerChangePin =
            view.findViewById<View>(R.id.linear_finger_change_pin) as LinearLayout
        mLayoutTheme = view.findViewById<View>(R.id.layout_theme) as LinearLayout
        mLayoutDevice = view.findViewById<View>(R.id.lnrDeviceSetting) as LinearLayout
        AppUtils.setAccessibilityDescription(mLayoutDevice!!, getString(R.string.device_setting) + getString(R.string.Heading))
        mLayoutAccount = view.findViewById<View>(R.id.lnrAccountSetting) as LinearLayout
        AppUtils.setAccessibilityDescription(
            mLayoutAccount!!,
            getString(R.string.account_setting) + getString(R.string.Heading)
        )
        mLinearMyData = view.findViewById<View>(R.id.linear_my_data) as LinearLayout
        mLinearPushNotificationEnable =
            view.findViewById<View>(R.id.linear_push_notification_enable) as LinearLayout
        mLinearSettings = view.findViewById<View>(R.id.linear_settings) as LinearLayout
        mLinearParentSettings =
            view.findViewById<View>(R.id.parent_setting_layout) as RelativeLayout
        mTableFeedback = view.findViewById<View>(R.id.table_feedback) as TableRow
        mTableClearCache = view.findViewById<View>(R.id.table_clear_cache) as TableRow
        AppUtils.setAccessibilityDescription(
            mTableClearCache!!,
            getString(R.string.clear_card_cache) + getString(R.string.button)
        )
        mTableRefresh = view.findViewById<View>(R.id.table_refresh) as TableRow
        AppUtils.setAccessibilityDescription(
            mTableRefresh!!,
            getString(R.string.refresh_card_data) + getString(R.string.button)
        )
        mTableMyData = view.findViewById<View>(R.id.table_my_data) as TableRow
        AppUtils.setAccessibilityDescription(mTableMyData!!, getString(R.string.my_data) + getString(R.string.button))
        mTableAppStats = view.findViewById<View>(R.id.table_app_stats) as TableRow
        mTableAppTheme = view.findViewById<View>(R.id.table_layout_app_theme) as TableRow
        AppUtils.setAccessibilityDescription(mTableAppTheme!!, getString(R.string.app_theme) + getString(R.string.button))
        mTableLanguage = view.findViewById<View>(R.id.table_layout_language) as TableRow
        mTvRegion = view.findViewById<View>(R.id.tv_region) as TextView
        mTvRegionAccount = view.findViewById<View>(R.id.tv_region_account) as TextView
        mSelectedLang = view.findViewById<View>(R.id.txt_selected) as TextView
        txtSecurity = view.findViewById<View>(R.id.txtSecurity) as TextView
        AppUtils.setAccessibilityDescription(txtSecurity!!, txtSecurity!!.text.toString() + getString(R.string.Heading))
        mTableLayoutPushNotification =
            view.findViewById<View>(R.id.table_layout_notification) as TableRow
        AppUtils.setAccessibilityDescription(
            mTableLayoutPushNotification!!,
            getString(R.string.notifications) + getString(R.string.button)
        )
        mMyCards = view.findViewById<View>(R.id.table_my_cards) as TableRow
        mMyAccount = view.findViewById<View>(R.id.table_my_accounts) as TableRow
        AppUtils.setAccessibilityDescription(mMyCards!!, getString(R.string.my_cards) + getString(R.string.button))
        AppUtils.setAccessibilityDescription(
            mMyAccount!!,
            getString(R.string.my_account) + getString(R.string.button)
        )

        // The app theme row is offered only on Android 9 (API 28) and later; below that it is
        // removed from the layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            mTableAppTheme!!.visibility = View.VISIBLE
        } else {
            mTableAppTheme!!.visibility = View.GONE
        }
        scrollView = view.findViewById<ScrollView>(R.id.scrollview)
    }

    /**
     * Builds the screen in a fixed order: restoreRegionArgument sets currentRegion before
     * updateRegionDisplay and logout read it, bindViews fills the view fields that resetState and
     * every later step dereference, and the database is created before updateRegionDisplay queries
     * it. Panel restoration, dark mode setup and PIN state follow, and the view is returned with
     * its listeners attached.
     */
    override fun inflateView(
        inflater: LayoutInflater?,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        val view = inflater!!.inflate(R.layout.fragment_settings, container, false)

        restoreRegionArgument()
        bindViews(view)
        resetState()

        // Toolbar
        toolbar!!.importantForAccessibility = 1
        // setToolbarTitle also turns on the action bar title, up arrow and home display, and
        // colours the title.
        setToolbarTitle(getString(R.string.settings))

        // Preferences
        isPinNotSet = userPreferenceData.getBoolean(requireContext(), "IS_PIN_NOT_SET")

        // Language Setup
        val localeValues = context!!.resources.getStringArray(R.array.locale_values)
        val localeNames = context!!.resources.getStringArray(R.array.locale_names)
        mLanguageArrayListValue = localeValues
        mLanguageArrayList = localeNames
        // The locale value and locale name arrays are parallel, so index i in one must describe
        // the same language as index i in the other. If no value matches the current language, the
        // label keeps its layout text and the row keeps its bindViews description.
        for (i in mLanguageArrayListValue!!.indices) {
            // The current locale is read again on each pass; a match sets the label text and a row
            // description ending with the selected language name.
            val lang = LocaleHelper.getLocale(requireContext())
            if (lang == mLanguageArrayListValue!![i]) {
                mSelectedLang!!.text = mLanguageArrayList!![i]
                val content =
                    getString(R.string.language) + getString(R.string.button) + getString(R.string.selected_language) + mSelectedLang!!.text.toString()
                AppUtils.setAccessibilityDescription(mTableLanguage!!, content)
            }
        }

        // Database setup
        databaseHelperDashBoardInfo = DashboardDatabase(activity)

        // Region Display
        updateRegionDisplay()

        // PIN Lock State
        updatePinLockState(mSharedPreferenceData, switchCompatToggle!!)

        // Switch Listeners
        switchCompatToggle!!.setOnCheckedChangeListener(this)
        // The app and SMS notification switches are disabled and get no listener in this class, so
        // they only display their layout state.
        switchCompatAppNotificationToggle!!.isEnabled = false
        switchCompatSmsNotificationToggle!!.isEnabled = false
        // Needed for onCreateOptionsMenu to be called, where the menu is cleared.
        setHasOptionsMenu(true)
        // Tied to the view's lifecycle, so the callback is removed with the view; it starts
        // disabled and each show method enables it.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, backToList)

        // Screen restoration
        if (myDataOpen) showMyData()
        // The open flags are companion-object statics, so a fragment rebuilt after a panel was
        // left open (My Data on the line above, notifications here) shows that panel again.
        if (notificationsOpen) showNotificationSettings()

        // Dark Mode Preferences
        if (!mSharedPreferenceData.contains("DARK_MODE_SYSTEM_DEFAULT")) {
            // Only when the key has never been written does following the system theme default to
            // on; an existing false is kept.
            mSharedPreferenceData.putBoolean(
                activity,
                "DARK_MODE_SYSTEM_DEFAULT",
                true
            )
        }

        // Dark Mode Switch
        switchSystemDefaultDarkMode!!.setOnCheckedChangeListener { buttonView, isChecked ->
            onSystemDefaultDarkModeToggled(buttonView, isChecked)
        }

        // Runs after the checked-change listener above is attached, so if it changes the system
        // switch state, onSystemDefaultDarkModeToggled runs and enables or disables switchDarkMode
        // to match; if the state is already the same, no listener call happens and switchDarkMode
        // keeps its layout enabled state.
        syncDarkModeSwitches()

        // A click listener, not a checked-change one, so only user taps reach onDarkModeClicked;
        // the isChecked writes in the dark mode methods do not.
        switchDarkMode!!.setOnClickListener {
            onDarkModeClicked(it)
        }
        // Shows the real notification permission before the tap handler is attached.
        refreshNotificationSwitch()
        switchEnableText!!.setOnClickListener {
            onNotificationSwitchClicked(it)
        }

        // This switch has two listeners. A tap toggles it first, which runs the checked-change
        // listener and sets whether switchDarkMode can be used, then runs this click listener,
        // which decides the stored state from the preference and sets the switch to agree.
        switchSystemDefaultDarkMode!!.setOnClickListener {
            onSystemDefaultClicked(it)
        }

        // Restore theme if was open
        if (themeOpen) showThemeSettings()

        // Reflect the PIN lock state
        if (!isPinNotSet && userPreferenceData.getString(
                requireContext(),
                "KEY_IS_LOCKED"
            ).equals("IS_LOCKED", ignoreCase = true)
        ) {
            // Reached only when IS_PIN_NOT_SET is false and KEY_IS_LOCKED equals IS_LOCKED
            // ignoring case. The PIN switch already has its listener, but onCheckedChanged acts
            // only on pressed changes, so these programmatic writes open no passcode screen.
            switchCompatToggle!!.isChecked = true
            mTableLayoutChangePass!!.visibility = View.VISIBLE
            mViewLayoutChangePassLine!!.visibility = View.VISIBLE
        } else {
            // Covers isPinNotSet being true as well as an unlocked state, overriding what
            // updatePinLockState set earlier in inflateView.
            switchCompatToggle!!.isChecked = false
            mTableLayoutChangePass!!.visibility = View.GONE
            mViewLayoutChangePassLine!!.visibility = View.GONE
        }

        return view
    }

    /**
     * Sets the switch from NotificationManagerCompat.areNotificationsEnabled, the app-level
     * notification state; it runs on inflate, on resume and after each tap on the switch.
     */
    private fun refreshNotificationSwitch() {
        val enabled = NotificationManagerCompat.from(activity!!).areNotificationsEnabled()
        switchEnableText!!.isChecked = enabled
    }

    /**
     * Copies the CURRENT_REGION argument into currentRegion and into preferences. With no such
     * argument the stored key is removed, so nothing from an earlier visit remains; a key present
     * with a null value makes the !! throw.
     */
    private fun restoreRegionArgument() {
        val args = arguments
        if (args != null && args.containsKey("CURRENT_REGION")) {
            currentRegion = args.getString("CURRENT_REGION")!!
            mSharedPreferenceData.putString(
                activity, "CURRENT_REGION",
                currentRegion
            )
        } else {
            mSharedPreferenceData.remove(activity, "CURRENT_REGION")
        }
    }

    /**
     * Sends logout through AddCredentialApi with this fragment passed along. The region argument
     * is currentRegion, or DEFAULT_REGION from preferences when it is null; the caller picks the
     * tokens.
     */
    private fun performLogout(
        context: Context?,
        appKey: String,
        appVer: String,
        appType: String,
        userToken: String,
        deviceToken: String
    ) {
        val selectedRegion = currentRegion
            ?: mSharedPreferenceData.getString(context, "DEFAULT_REGION")
        dashboardRequest.logout(
            context,
            appKey,
            appVer,
            appType,
            userToken,
            deviceToken,
            this,
            selectedRegion
        )
    }

    /**
     * Checked-change handler for the system-default switch. It first empties the host activity's
     * intent: extras, action, data and flags. Then the system switch on makes switchDarkMode
     * disabled, unclickable and unfocusable, and off makes it usable again. Any exception is
     * printed and stops the remaining steps.
     */
    private fun onSystemDefaultDarkModeToggled(button: CompoundButton, isChecked: Boolean) {

        try {
            requireActivity().intent.replaceExtras(Bundle())
            requireActivity().intent.action = ""
            requireActivity().intent.data = null
            requireActivity().intent.flags = 0

            if (!isChecked) {
                switchDarkMode!!.isEnabled = true
                switchDarkMode!!.isClickable = true
                switchDarkMode!!.isFocusable = true

            } else {
                switchDarkMode!!.isClickable = false
                switchDarkMode!!.isEnabled = false
                switchDarkMode!!.isFocusable = false

            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Dark mode switch
     */
    private fun onDarkModeClicked(view: View?) {
        // As in the system handler, the activity intent is emptied first. DARK_MODE flips only
        // while the system switch is off; when it is on the stored value stays and applyDarkMode
        // still runs. Example: DARK_MODE true and system off, so DARK_MODE becomes false, the
        // switch is unchecked and the light theme is applied.
        try {
            requireActivity().intent.replaceExtras(Bundle())
            requireActivity().intent.action = ""
            requireActivity().intent.data = null
            requireActivity().intent.flags = 0

            if (!switchSystemDefaultDarkMode!!.isChecked) {
                if (mSharedPreferenceData.getBoolean(
                        activity,
                        "DARK_MODE"
                    )
                ) {
                    mSharedPreferenceData.putBoolean(activity, "DARK_MODE", false)
                    switchDarkMode!!.isChecked = false
                } else {
                    mSharedPreferenceData.putBoolean(activity, "DARK_MODE", true)
                    switchDarkMode!!.isChecked = true
                }
            }

            AppUtils.applyDarkMode(mSharedPreferenceData, context)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * The permission cannot be changed from inside the app, so a tap shows a dialog whose positive
     * button opens the system notification settings. The tap has already toggled the switch;
     * refreshNotificationSwitch below sets it back to the real state, and a change made in system
     * settings is picked up by onResume.
     */
    private fun onNotificationSwitchClicked(view: View?) {

        AppDialogs(
            activity,
            getString(R.string.push_notifications),
            getString(R.string.tap_settings_to_be_navigated_to_the_settings_app),
            getString(R.string.settings),
            getString(R.string.cancel),
            object : DialogCallback {
                override fun onTextEntered(input: CharSequence) {
                }

                override fun onOptionSelected(position: Int, selectData: String, selectDataUrl: String, organization: Organization) {
                }

                override fun onPositiveButton() {
                    AppUtils.openNotificationSettings(activity!!)
                }

                override fun onNegativeButton() {

                }
            })
        refreshNotificationSwitch()
    }

    /**
     * Click handler for the system-default switch, run after its checked-change listener. It reads
     * the stored preference rather than the switch: stored false turns following on and sets
     * DARK_MODE true; otherwise following turns off and DARK_MODE copies the current system night
     * mode. Example: stored true and system in night mode, so following becomes false, DARK_MODE
     * true and the dark switch checked.
     */
    private fun onSystemDefaultClicked(view: View?) {
        val switchSystemDefault =
            mSharedPreferenceData.contains("DARK_MODE_SYSTEM_DEFAULT")
        if (switchSystemDefault &&
            !mSharedPreferenceData.getBoolean(activity, "DARK_MODE_SYSTEM_DEFAULT")
        ) {
            mSharedPreferenceData.putBoolean(activity, "DARK_MODE_SYSTEM_DEFAULT", true)
            mSharedPreferenceData.putBoolean(activity, "DARK_MODE", true)
            switchDarkMode!!.isChecked = true
            switchSystemDefaultDarkMode!!.isChecked = true
        } else {
            mSharedPreferenceData.putBoolean(activity, "DARK_MODE_SYSTEM_DEFAULT", false)
            switchSystemDefaultDarkMode!!.isChecked = false

            // Masking keeps only the night bits of uiMode; an undefined night mode matches neither
            // branch and leaves DARK_MODE and the dark switch unchanged.
            val uiMode = resources.configuration.uiMode and
                    Configuration.UI_MODE_NIGHT_MASK
            if (uiMode == Configuration.UI_MODE_NIGHT_NO) {
                mSharedPreferenceData.putBoolean(activity, "DARK_MODE", false)
                switchDarkMode!!.isChecked = false
            } else if (uiMode == Configuration.UI_MODE_NIGHT_YES) {
                mSharedPreferenceData.putBoolean(activity, "DARK_MODE", true)
                switchDarkMode!!.isChecked = true
            }
        }
        AppUtils.applyDarkMode(mSharedPreferenceData, context)
    }

    /**
     * Builds the claim URL from the stored first name, last name and email and hands it to
     * AppUtils.openUrl.
     */
    private fun openInstituteClaim() {
        val first = mSharedPreferenceData.getString(activity, "USER_FIRST_NAME")
        val last = mSharedPreferenceData.getString(activity, "USER_LAST_NAME")
        val mail = mSharedPreferenceData.getString(activity, "EMAIL_ID")

        // With first name F, last name L and email E this is "fname=F&lname=L&email=E". It passes
        // through AppUtils.encodeBase64 before going into the URL.
        val data =
            "fname=$first&lname=$last&email=$mail"

        val encodedData: String = AppUtils.encodeBase64(data)

        // The encoded payload is the value of the ui parameter, and AppUtils.buildUrlSuffix is
        // appended after it.
        val uri: String =
            AppUrls.CI_URL + "&app=responderid123&ui=" + encodedData + AppUtils.buildUrlSuffix()
        AppUtils.openUrl(context, uri)

    }

    /**
     * Starts a user sync through SyncManager with this fragment passed along. waitingForDashboard
     * is set first, so the success event handled in onDashboardDataResponseEvent gets processed.
     * Both tokens are read by getRegionString keyed on DEFAULT_REGION, and DEFAULT_REGION is also
     * passed as the sync region.
     */
    private fun requestDashboardRefresh() {
        waitingForDashboard = true
        val syncManager = SyncManager()
        syncManager.syncUser(
            activity,
            "responderid123",
            AppUtils.getVersionString(activity, false),
            getString(R.string.app_type),
            userPreferenceData.getRegionString(
                activity,
                "USER_TOKEN",
                userPreferenceData.getString(activity, "DEFAULT_REGION")
            ),
            userPreferenceData.getRegionString(
                activity,
                "DEVICE_TOKEN",
                userPreferenceData.getString(activity, "DEFAULT_REGION")
            ),
            this,
            userPreferenceData.getString(context, "DEFAULT_REGION")
        )
    }

    /**
     * Panel pattern shared with showMyData, showPinSettings and showNotificationSettings: set the
     * static open flag, enable backToList, show the panel, hide the list, paint the parent white
     * and set the title. showSettingsList undoes all of these.
     */
    private fun showThemeSettings() {
        themeOpen = true
        backToList.isEnabled = true
        mLayoutTheme!!.visibility = View.VISIBLE
        mLinearSettings!!.visibility = View.GONE
        mLinearParentSettings!!.setBackgroundColor(resources.getColor(R.color.white))
        setToolbarTitle(getString(R.string.app_theme))
    }

    /**
     * Sets both dark mode switches from preferences on inflate. With following on, the system
     * switch is checked, the dark switch shows the current system night mode and DARK_MODE is
     * written; with following off, the dark switch shows the stored DARK_MODE. Any exception is
     * swallowed, leaving the switches as they were.
     */
    private fun syncDarkModeSwitches() {
        try {
            val followSystem = mSharedPreferenceData.getBoolean(
                activity,
                "DARK_MODE_SYSTEM_DEFAULT"
            )

            if (followSystem) {
                switchSystemDefaultDarkMode!!.isChecked = true
                val uiMode = resources.configuration.uiMode and
                        Configuration.UI_MODE_NIGHT_MASK
                // No else branch: an undefined night mode changes neither the switch nor the
                // preference.
                when (uiMode) {
                    Configuration.UI_MODE_NIGHT_YES -> {
                        switchDarkMode!!.isChecked = true
                        mSharedPreferenceData.putBoolean(
                            activity,
                            "DARK_MODE", false
                        )
                    }

                    Configuration.UI_MODE_NIGHT_NO -> {
                        mSharedPreferenceData.putBoolean(
                            activity,
                            "DARK_MODE", true
                        )
                        switchDarkMode!!.isChecked = false
                    }


                }
            } else {
                switchSystemDefaultDarkMode!!.isChecked = false
                switchDarkMode!!.isChecked =
                    mSharedPreferenceData.getBoolean(activity, "DARK_MODE")
            }
        } catch (ignored: Exception) {
        }
    }

    /**
     * Swaps the fragment in FragmentContainer and adds the transaction to the back stack under
     * tag, so back returns to this screen.
     */
    private fun replaceFragment(fragment: Fragment, tag: String) {
        val fragmentManager = activity!!.supportFragmentManager
        val transaction = fragmentManager.beginTransaction()
        transaction.addToBackStack(tag)
        transaction.replace(R.id.FragmentContainer, fragment)
        transaction.commit()
    }

    /**
     * Fills and uses the given bundle: INFO_KEY gets the label string, and INSTITUTE_TYPE_REQUEST
     * is added only when that label equals the localized request-to-add-institution string,
     * ignoring case. requestType may be null for other labels. The fragment then replaces this one
     * with a back stack entry named tag.
     */
    private fun navigateWithArguments(
        fragment: Fragment,
        tag: String,
        arguments: Bundle,
        infoKey: String,
        requestType: String?
    ) {

        val fragmentManager = activity!!.supportFragmentManager
        val transaction = fragmentManager.beginTransaction()

        arguments.putString("INFO_KEY", infoKey)
        if (infoKey.equals(
                getString(R.string.request_to_add_an_institution), ignoreCase = true
            )
        ) {
            arguments.putString("INSTITUTE_TYPE_REQUEST", requestType)
        }

        fragment.arguments = arguments
        transaction.addToBackStack(tag)
        transaction.replace(R.id.FragmentContainer, fragment)
        transaction.commit()
    }

    private fun showMyData() {
        myDataOpen = true
        backToList.isEnabled = true
        mLinearMyData!!.visibility = View.VISIBLE
        mLinearSettings!!.visibility = View.GONE
        mLinearParentSettings!!.setBackgroundColor(resources.getColor(R.color.white))
        setToolbarTitle(getString(R.string.my_data))
        // Lets accessibility focus move to the toolbar on this panel.
        toolbar!!.isFocusable = true
    }

    /**
     * Closes the sub-page that is open and clears the flags, so settings open again on the list.
     */
    fun showSettingsList() {
        themeOpen = false
        // themeOpen has no setter and is written directly; the other flags go through the
        // companion setters.
        setMyDataOpen(false)
        setPinOpen(false)
        setNotificationOpen(false)
        backToList.isEnabled = false
        mLayoutTheme!!.visibility = View.GONE
        mLinearMyData!!.visibility = View.GONE
        mLinearFingerChangePin!!.visibility = View.GONE
        mLinearPushNotificationEnable!!.visibility = View.GONE
        mLinearSettings!!.visibility = View.VISIBLE
        (activity as AppCompatActivity?)?.supportActionBar!!
            .setTitle(resources.getString(R.string.settings))
        // Grey background for the list, white for any panel.
        mLinearParentSettings!!.setBackgroundColor(resources.getColor(R.color.light_gray_button))
    }

    /**
     * Security panel holding the PIN switch and the change-PIN row, shown in place of the list.
     */
    private fun showPinSettings() {
        pinOpen = true
        backToList.isEnabled = true
        mLinearFingerChangePin!!.visibility = View.VISIBLE
        mLinearSettings!!.visibility = View.GONE
        mLinearParentSettings!!.setBackgroundColor(resources.getColor(R.color.white))
        setToolbarTitle(getString(R.string.security))
    }

    /**
     * Notifications panel; its static flag lets inflateView reopen it.
     */
    private fun showNotificationSettings() {
        notificationsOpen = true
        backToList.isEnabled = true
        mLinearPushNotificationEnable!!.visibility = View.VISIBLE
        mLinearSettings!!.visibility = View.GONE
        mLinearParentSettings!!.setBackgroundColor(resources.getColor(R.color.white))
        setToolbarTitle(getString(R.string.notifications))
    }

    /**
     * Chooses which region to show: a non-empty currentRegion first; otherwise DEFAULT_REGION, but
     * only when iDeeDashboardUserInfo has more than one row. With one row or none, both region
     * labels are hidden. The !! on region assumes the lookup finds a record.
     */
    private fun updateRegionDisplay() {
        val regionCode = mSharedPreferenceData.getString(
            activity,
            "DEFAULT_REGION"
        )

        if (currentRegion != null && currentRegion != "") {
            region = databaseHelperDashBoardInfo!!.getRegionByAbbr(currentRegion)
            mTvRegion!!.text = region!!.name
            mTvRegionAccount!!.text = region!!.name
            mTvRegion!!.visibility = View.VISIBLE
            mTvRegionAccount!!.visibility = View.VISIBLE
        } else {
            // Example: two stored user rows and DEFAULT_REGION set, so that region's name is
            // shown; a single row hides the labels.
            if (databaseHelperDashBoardInfo!!.countRows("iDeeDashboardUserInfo") > 1) {
                region = databaseHelperDashBoardInfo!!.getRegionByAbbr(regionCode)
                mTvRegion!!.text = region!!.name
                mTvRegionAccount!!.text = region!!.name
                mTvRegion!!.visibility = View.VISIBLE
                mTvRegionAccount!!.visibility = View.VISIBLE
            } else {
                mTvRegion!!.visibility = View.GONE
                mTvRegionAccount!!.visibility = View.GONE
                // Returning here skips the description update below, so the logout row keeps the
                // plain label set in bindViews.
                return
            }
        }

        // The logout row description names the region through the logged_out_region format with
        // region.name.
        AppUtils.setAccessibilityDescription(
            mTableLogOut!!, getString(R.string.logout_) + getString(R.string.button) +
                    getString(R.string.logged_out_region, region!!.name)
        )
    }

    /**
     * Sets the given switch and the change-PIN row and divider from KEY_IS_LOCKED: IS_LOCKED,
     * ignoring case, means on and visible; any other stored value means off and hidden.
     */
    private fun updatePinLockState(preferences: SharedPreferenceData, toggle: SwitchCompat?) {
        val isLocked = "IS_LOCKED"
        val isLockedValue = preferences.getString(activity, "KEY_IS_LOCKED")
        val shouldBeLocked = isLockedValue.equals(isLocked, ignoreCase = true)
        toggle!!.isChecked = shouldBeLocked

        mTableLayoutChangePass!!.visibility =
            if (shouldBeLocked) View.VISIBLE else View.GONE
        mViewLayoutChangePassLine!!.visibility =
            if (shouldBeLocked) View.VISIBLE else View.GONE
    }

    /**
     * Runs processDashboardInBackground off the main thread, then clears waitingForDashboard on
     * the main thread in onPostExecute. The returned 0 is not read.
     */
    private inner class DashboardLoadTask internal constructor(
        private val dashboardResponseEvent: SyncSuccessEvent,
        private val region: String) : AsyncTask<String, Int, Int>() {
        override fun doInBackground(vararg params: String): Int? {
            processDashboardInBackground(dashboardResponseEvent, region)
            return 0
        }

        override fun onPostExecute(integer: Int?) {
            clearDashboardPending(dashboardResponseEvent)
            super.onPostExecute(integer)
        }

    }

    /**
     * Starts one DashboardLoadTask per success event with the event's region.
     */
    private fun loadDashboardAsync(
        dashboardResponseEvent: SyncSuccessEvent,
        authView: AuthView,
        region: String
    ) {
        DashboardLoadTask(dashboardResponseEvent, region).execute()
    }

    /**
     * Stores the result of a sync this screen asked for. The flag check lets only the first event
     * after requestDashboardRefresh through. On a success status it shows a snackbar, writes user
     * fields to preferences, replaces device rows, starts DashboardInfoSaveThread for the user row
     * and replaces this region's card rows; any other status changes nothing.
     */
    private fun processDashboardInBackground(
        dashboardDataResponse: SyncSuccessEvent,
        region: String
    ) {
        if (!waitingForDashboard) return
        // Cleared before the work, so a second event arriving while this runs returns at the check
        // above.
        waitingForDashboard = false

        if (dashboardDataResponse.response
                .status.equals("success", ignoreCase = true)
        ) {

            AppUtils.showSnackbarOnLayout(
                mCoordinatorLayout!!,
                getString(R.string.card_data_refresh_completed), false
            )
            // The country name is looked up from the code; the country values stay as before when
            // the response has none.
            if (dashboardDataResponse.response
                    .user.countryCode != null
            ) userPreferenceData.putString(
                activity, "COUNTRY_NAME",
                AppUtils.getCountryNameForCode(
                    dashboardDataResponse.response
                        .user.countryCode
                )
            )
            if (dashboardDataResponse.response
                    .user.countryShortName != null
            ) userPreferenceData.putString(
                activity, "COUNTRY_ALPHABETIC_CODE",
                dashboardDataResponse.response
                    .user.countryShortName
            )

            // A null list becomes an empty one, so the stored list is always replaced.
            val alternateEmailsList =
                if (dashboardDataResponse.response
                        .user.alternateEmails != null
                ) dashboardDataResponse.response
                    .user.alternateEmails else ArrayList()
            userPreferenceData.putStringList(
                Id123Application.getInstance()!!.applicationContext,
                "ALTERNATE_EMAILS", alternateEmailsList
            )

            // Null names are written as empty strings so earlier values are overwritten.
            if (dashboardDataResponse.response
                    .user.firstName != null
            ) userPreferenceData.putString(
                activity, "USER_FIRST_NAME", dashboardDataResponse.response
                    .user.firstName
            )
            else userPreferenceData.putString(activity, "USER_FIRST_NAME", "")

            if (dashboardDataResponse.response
                    .user.fullName != null
            ) userPreferenceData.putString(
                activity, "USER_FULL_NAME", dashboardDataResponse.response
                    .user.fullName
            )
            else userPreferenceData.putString(activity, "USER_FULL_NAME", "")

            if (dashboardDataResponse.response
                    .user.lastName != null
            ) userPreferenceData.putString(
                activity, "USER_LAST_NAME", dashboardDataResponse.response
                    .user.lastName
            )
            else userPreferenceData.putString(activity, "USER_LAST_NAME", "")

            userPreferenceData.putString(
                activity, "PHONE_NUMBER", dashboardDataResponse.response.user
                    .phoneNumber
            )
            userPreferenceData.putString(
                activity, "EMAIL_ID_DASHBOARD", dashboardDataResponse.response
                    .user.email
            )
            userPreferenceData.putString(
                activity, "EMAIL_ID", dashboardDataResponse.response.user
                    .email
            )

            // A null profile photo leaves the stored photo value as it was.
            if (dashboardDataResponse.response
                    .user.profilePhoto != null
            ) userPreferenceData.putString(
                activity, "USER_PROFILE_PHOTO",
                dashboardDataResponse.response
                    .user.profilePhoto
            )

            // Device rows filed under DEFAULT_REGION are removed before the response's devices are
            // saved under the event's region.
            databaseHelperDashBoardInfo!!.deleteRegionRows(
                "iDeeDashboardDeviceInfo", userPreferenceData.getString(
                    activity, "DEFAULT_REGION"
                )
            )
            databaseHelperDashBoardInfo!!.saveDevices(
                dashboardDataResponse.response.devices,
                region
            )
            // The user row and the photo download are handled on their own thread, running
            // alongside the card writes below; the event's region is passed as userName.
            val dashboardInfoSaveThread = DashboardInfoSaveThread(
                dashboardDataResponse,
                this, region
            )
            dashboardInfoSaveThread.start()

            // No cards: this region's card rows are removed and both no-card widget flags are set
            // true. With cards, only ID_CARD_WIDGETS_NO_CARD is cleared and the rows are replaced.
            // Example: an empty card list sets ID_CARD_WIDGETS_NO_CARD and
            // ID_CARD_WIDGETS_NO_CARD_FIRST to true.
            if (dashboardDataResponse.response.cards.size == 0) {
                databaseHelperDashBoardInfo!!.deleteRegionRows(
                    "iDeeDashboardCardInfo",
                    region
                )
                userPreferenceData.putBoolean(
                    activity,
                    "ID_CARD_WIDGETS_NO_CARD", true
                )
                userPreferenceData.putBoolean(
                    activity,
                    "ID_CARD_WIDGETS_NO_CARD_FIRST", true
                )
            } else {
                userPreferenceData.putBoolean(
                    activity,
                    "ID_CARD_WIDGETS_NO_CARD", false
                )
                databaseHelperDashBoardInfo!!.deleteRegionRows(
                    "iDeeDashboardCardInfo",
                    region
                )
                databaseHelperDashBoardInfo!!.saveCards(
                    dashboardDataResponse.response.cards, region
                )
            }

            // Runs whether or not the card list is empty.
            AppUtils.saveDashboardCards(
                dashboardDataResponse.response.cards,
                databaseHelperDashBoardInfo!!,
                region
            )
        }
    }

    /**
     * Sets the title on both the action bar and the activity, then reads it back and sets it again
     * as a black Spannable. The toolbar's content description gets the plain title, and the
     * toolbar is marked as an accessibility heading.
     */
    private fun setToolbarTitle(title: String) {
        val appCompatActivity = activity as AppCompatActivity?
        // The dashboard's action bar hides its title (CardDashboard.setupToolbar), and a hidden
        // title reads back as null below: this screen shows its own.
        appCompatActivity!!.supportActionBar!!.setDisplayShowTitleEnabled(true)
        appCompatActivity!!.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        (activity as AppCompatActivity?)!!.supportActionBar!!.setDisplayShowHomeEnabled(true)
        (activity as AppCompatActivity?)!!.supportActionBar!!.setTitle(title)
        activity?.title = title
        val actionBar = (activity as AppCompatActivity?)?.supportActionBar!!

        val toolbarTitle = actionBar.title

        // Color the title text
        val spannableTitle: Spannable = SpannableString(toolbarTitle)
        // The span covers the whole title, from 0 to its length.
        val titleColor = activity!!.resources.getColor(R.color.black_color)
        spannableTitle.setSpan(
            ForegroundColorSpan(titleColor), 0, spannableTitle.length,
            Spannable.SPAN_INCLUSIVE_INCLUSIVE
        )

        (activity as AppCompatActivity?)?.supportActionBar!!.setTitle(spannableTitle)

        toolbar!!.contentDescription = title
        ViewCompat.setAccessibilityHeading(toolbar!!, true)
    }

    /**
     * Clears the flag once the load task finishes.
     */
    private fun clearDashboardPending(event: SyncSuccessEvent) {
        waitingForDashboard = false
    }

    /**
     * Registers this fragment as the click listener on each settings row; onClick then picks the
     * action from the view id. Calling it again sets the same listener once more.
     */
    override fun resetState() {
        mTableLayoutChangePass!!.setOnClickListener(this)
        mTableRowMyDevices!!.setOnClickListener(this)
        mTableRowAccountRegions!!.setOnClickListener(this)
        mTableRowIdentity!!.setOnClickListener(this)
        mTableRowIdCard!!.setOnClickListener(this)
        mTableLogOut!!.setOnClickListener(this)
        mTableAboutId123!!.setOnClickListener(this)
        mTableAddInstitute!!.setOnClickListener(this)
        mTableClaimInstitute!!.setOnClickListener(this)
        mTableFeedback!!.setOnClickListener(this)
        mTableLayoutMyProfile!!.setOnClickListener(this)
        mTableLayoutPinCode!!.setOnClickListener(this)
        mTableClearCache!!.setOnClickListener(this)
        mTableRefresh!!.setOnClickListener(this)
        mTableMyData!!.setOnClickListener(this)
        mTableLayoutDeleteAccount!!.setOnClickListener(this)
        mTableAppStats!!.setOnClickListener(this)
        mTableAppTheme!!.setOnClickListener(this)
        mTableLanguage!!.setOnClickListener(this)
        mTableLayoutPushNotification!!.setOnClickListener(this)
        mMyCards!!.setOnClickListener(this)
        mMyAccount!!.setOnClickListener(this)
    }

    /**
     * Handles passcode results. A null intent returns at once, leaving the switch, rows and
     * pin-change flag untouched. Request 15 with OK unlocks: KEY_IS_LOCKED becomes IS_NOT_LOCKED,
     * PASS_CODE is removed and the PIN controls turn off. Request 17 with OK locks and shows the
     * change-PIN row. Only 15 without OK and 17 with OK go on to clear pin-change-in-progress at
     * the end.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (data == null) {
            return
        }

        when (requestCode) {
            15 -> {
                // A missing extra gives null, and Kotlin's null-aware equals treats it as not OK.
                val passResult = data.getStringExtra("PASS_CODE_KEY")
                if (passResult.equals("OK", ignoreCase = true)) {
                    // Pin disabled
                    mSharedPreferenceData.putString(
                        activity, "KEY_IS_LOCKED",
                        "IS_NOT_LOCKED"
                    )
                    mSharedPreferenceData.remove(activity, "PASS_CODE")

                    switchCompatToggle!!.isChecked = false
                    mTableLayoutChangePass!!.visibility = View.GONE
                    mViewLayoutChangePassLine!!.visibility = View.GONE
                    return
                } else {
                    // Restore toggle to ON
                    switchCompatToggle!!.setOnCheckedChangeListener(null)
                    // The listener is detached on the line above and put back below, so turning
                    // the switch back on here is not handled by onCheckedChanged.
                    switchCompatToggle!!.isChecked = true
                    switchCompatToggle!!.setOnCheckedChangeListener(this)

                    mTableLayoutChangePass!!.visibility = View.VISIBLE
                    mViewLayoutChangePassLine!!.visibility = View.VISIBLE
                }
            }

            17 -> {
                val passResult = data.getStringExtra("PASS_CODE_KEY")
                if (passResult.equals("OK", ignoreCase = true)) {
                    // Pin enabled
                    mSharedPreferenceData.putString(
                        activity, "KEY_IS_LOCKED",
                        "IS_LOCKED"
                    )

                    switchCompatToggle!!.isChecked = true
                    mTableLayoutChangePass!!.visibility = View.VISIBLE
                    mViewLayoutChangePassLine!!.visibility = View.VISIBLE
                } else {
                    // Lock not confirmed: the switch goes back off and the method returns before
                    // the pin-change flag is cleared.
                    switchCompatToggle!!.isChecked = false
                    mTableLayoutChangePass!!.visibility = View.GONE
                    mViewLayoutChangePassLine!!.visibility = View.GONE
                    return
                }
            }

            else -> return
        }

        // The PIN screen is finished
        UserSession.getInstance()!!.setPinChangeInProgress(false)
    }

    /**
     * Removes any items the host put in the menu, so this screen shows none.
     */
    override fun onCreateOptionsMenu(menu: Menu, menuInflator: MenuInflater) {
        menu.clear()
        super.onCreateOptionsMenu(menu, menuInflator)
    }

    /**
     * Blanks the stored CURRENT_REGION when leaving; restoreRegionArgument sets it again from the
     * arguments on the next inflate. The activity title is reset to the dashboard string.
     */
    override fun onPause() {
        mSharedPreferenceData.putString(activity, "CURRENT_REGION", "")
        super.onPause()
        activity!!.title = activity!!.resources.getString(R.string.dashboard)
    }

    /**
     * Drops any refresh still pending from before the pause, so its result is ignored, and
     * re-reads the notification permission in case it changed in system settings.
     */
    override fun onResume() {
        super.onResume()
        waitingForDashboard = false
        refreshNotificationSwitch()

    }

    /**
     * Acts only on a change the user pressed. Turning on opens the passcode screen; turning off
     * opens it only when KEY_IS_LOCKED is IS_LOCKED. Example: stored IS_NOT_LOCKED and the user
     * turns the switch off, so nothing happens; stored IS_LOCKED and turned off, so the passcode
     * screen opens.
     */
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        if (switchCompatToggle!!.isPressed && (isChecked || mSharedPreferenceData.getString(
                activity, "KEY_IS_LOCKED"
            ).equals("IS_LOCKED", ignoreCase = true))
        ) {
            AppUtils.openPassCode(
                activity,
                false, mSharedPreferenceData
            )
        }
    }

    /**
     * Dispatches a row tap by view id; an id not listed does nothing.
     */
    override fun onClick(view: View) {
        when (view.id) {
            // Change PIN acts only while locked: it flags the change in UserSession and removes
            // KEY_IS_LOCKED before opening the passcode screen; any other stored value ignores the
            // tap.
            R.id.table_layout_change_pass -> {
                val lockStatus = mSharedPreferenceData.getString(
                    activity, "KEY_IS_LOCKED"
                )
                if (lockStatus.equals(
                        "IS_LOCKED",
                        ignoreCase = true
                    )
                ) {
                    UserSession.getInstance()!!.setPinChangeInProgress(true)
                    mSharedPreferenceData.remove(activity, "KEY_IS_LOCKED")
                    AppUtils.openPassCode(
                        activity,
                        false, mSharedPreferenceData
                    )
                }
            }

            R.id.identity_table -> replaceFragment(
                IdentityWidgetFragment(),
                IdentityWidgetFragment.TAG
            )

            // With a region, the fragment opens through AppUtils with CURRENT_REGION set in its
            // bundle; without one, through replaceFragment with no arguments. The cards and
            // devices rows below follow the same split.
            R.id.id_card_table -> {
                if (currentRegion != null) {
                    AppUtils.replaceFragmentWithFragmentTag(
                        IdCardWidgetFragment(),
                        IdCardWidgetFragment.FRAGMENT_NAME, activity, Bundle(),
                        "CURRENT_REGION", currentRegion
                    )

                } else {
                    replaceFragment(
                        IdCardWidgetFragment(),
                        IdCardWidgetFragment.FRAGMENT_NAME
                    )
                }
            }

            R.id.table_about_id123 -> {
                AppUtils.replaceFragment(AboutFragment(), activity!!, "App Info")
            }

            // A type picker built from AppUtils.getOrgTypes; choosing a type opens the info web
            // page with the chosen value as INSTITUTE_TYPE_REQUEST.
            R.id.table_add_request_institute -> {
                AppDialogs(
                    activity,
                    getString(R.string.select_type),
                    AppUtils.getOrgTypes(activity!!),
                    object : DialogCallback {
                        override fun onTextEntered(input: CharSequence) {
                        }

                        override fun onOptionSelected(
                            position: Int,
                            selectData: String,
                            selectDataUrl: String,
                            organization: Organization
                        ) {
                            navigateWithArguments(
                                InfoWebViewFragment(), InfoWebViewFragment.infoWebViewTag,
                                Bundle(),
                                getString(R.string.request_to_add_an_institution),
                                selectData
                            )
                        }

                        override fun onPositiveButton() {
                        }

                        override fun onNegativeButton() {

                        }
                    })
            }

            R.id.table_claim_institute -> {
                openInstituteClaim()
            }

            R.id.table_my_cards -> {
                if (currentRegion != null) {
                    AppUtils.replaceFragmentWithFragmentTag(
                        MyCardsFragment(), "MyCardsFragment",
                        activity, Bundle(),
                        "CURRENT_REGION", currentRegion
                    )

                } else {
                    replaceFragment(MyCardsFragment(), "MyCardsFragment")
                }
            }

            R.id.table_my_accounts -> replaceFragment(
                MyIdentityFragment(),
                MyIdentityFragment.userProfileTag
            )

            R.id.table_layout_my_profile -> AppUtils.replaceFragment(
                MyIdentityFragment(), activity!!,
                MyIdentityFragment.userProfileTag
            )

            R.id.table_layout_my_devices -> if (currentRegion != null) {
                AppUtils.replaceFragmentWithFragmentTag(MyDevicesFragment(), "MyDevices", activity, Bundle(),
                    "CURRENT_REGION", currentRegion)


            } else {
                AppUtils.replaceFragment(MyDevicesFragment(), activity!!, "MyDevices")
            }

            R.id.table_layout_account_regions -> AppUtils.replaceFragment(
                RegionSwitchFragment(),
                requireActivity(),
                RegionSwitchFragment.TAG
            )

            R.id.table_layout_language -> {
                navigateWithArguments(
                    LanguageFragment(),
                    LanguageFragment.changeLanguageTag, Bundle(),
                    getString(R.string.language), null
                )
            }

            R.id.table_layout_notification -> {
                // Sets the flag, which showNotificationSettings also sets.
                notificationsOpen = true
                showNotificationSettings()
            }

            R.id.table_layout_pin_code -> {
                showPinSettings()
            }

            // When more than one user row exists, the confirmation text names the region being
            // logged out, taken from currentRegion or DEFAULT_REGION; otherwise the plain question
            // is shown.
            R.id.table_logout -> {
                var msg = getString(R.string.are_you_sure_you_want_logout)
                if (databaseHelperDashBoardInfo!!.countRows("iDeeDashboardUserInfo") > 1) {
                    val region =
                        currentRegion ?: mSharedPreferenceData.getString(
                            activity,
                            "DEFAULT_REGION"
                        )
                    val countryName = databaseHelperDashBoardInfo!!.getRegionByAbbr(region).name
                    msg = (activity!!.resources
                        .getString(R.string.region_logout_firest_part, countryName)
                            + activity!!.resources
                        .getString(R.string.region_logout_message_2nd_part))
                }
                AppDialogs(
                    activity, getString(R.string.logout_),
                    msg, getString(R.string.yes_continue),
                    getString(R.string.no_cancel), object : DialogCallback {
                        override fun onTextEntered(input: CharSequence) {
                        }

                        override fun onOptionSelected(
                            position: Int,
                            selectData: String,
                            selectDataUrl: String,
                            organization: Organization
                        ) {
                        }

                        // Logs the attempt, then sends logout with tokens read for currentRegion
                        // when it is set, or from the plain USER_TOKEN and DEVICE_TOKEN keys
                        // otherwise.
                        override fun onPositiveButton() {
                            // Analytics
                            Analytics.logEvent(Analytics.EVENT_LOGOUT, "status", "attempt")

                            if (currentRegion != null) {
                                performLogout(
                                    activity,
                                    "responderid123",
                                    AppUtils.getVersionString(
                                        activity,
                                        false
                                    ),
                                    getString(R.string.app_type),
                                    mSharedPreferenceData.getRegionString(
                                        activity,
                                        "USER_TOKEN",
                                        currentRegion
                                    ),
                                    mSharedPreferenceData.getRegionString(
                                        activity,
                                        "DEVICE_TOKEN",
                                        currentRegion
                                    )
                                )

                            } else {
                                performLogout(
                                    activity,
                                    "responderid123",
                                    AppUtils.getVersionString(
                                        activity,
                                        false
                                    ),
                                    getString(R.string.app_type),
                                    mSharedPreferenceData.getString(
                                        activity,
                                        "USER_TOKEN"
                                    ),
                                    mSharedPreferenceData.getString(
                                        activity,
                                        "DEVICE_TOKEN"
                                    )
                                )
                            }
                        }

                        override fun onNegativeButton() {
                        }
                    })
            }

            R.id.table_feedback -> navigateWithArguments(
                InfoWebViewFragment(), InfoWebViewFragment.infoWebViewTag,
                Bundle(),
                getString(R.string.feedback), null
            )

            // Confirmation first; the positive button runs clearCacheFromDialog.
            R.id.table_clear_cache -> {
                AppDialogs(
                    activity,
                    getString(R.string.clear_card_cache),
                    getString(R.string.clearing_card_cache_popup_message),
                    getString(R.string.ok),
                    getString(R.string.cancel),
                    object : DialogCallback {

                        override fun onTextEntered(input: CharSequence) {
                        }

                        override fun onOptionSelected(
                            position: Int,
                            selectData: String,
                            selectDataUrl: String,
                            organization: Organization
                        ) {
                        }

                        override fun onPositiveButton() {
                            clearCacheFromDialog()
                        }

                        override fun onNegativeButton() {

                        }

                    })

            }

            R.id.table_refresh -> {
                requestDashboardRefresh()
            }

            // These ids route to the same delete-account web page as the delete row.
            R.id.linear_deleting_account_upper -> navigateWithArguments(
                InfoWebViewFragment(), InfoWebViewFragment.infoWebViewTag,
                Bundle(),
                getString(R.string.delete_app_account), null
            )

            R.id.table_delete_account -> navigateWithArguments(
                InfoWebViewFragment(), InfoWebViewFragment.infoWebViewTag,
                Bundle(),
                getString(R.string.delete_app_account), null
            )

            R.id.linear_deleting_account_bottom -> navigateWithArguments(
                InfoWebViewFragment(), InfoWebViewFragment.infoWebViewTag,
                Bundle(),
                getString(R.string.delete_app_account), null
            )

            R.id.table_my_data -> {
                myDataOpen = true
                showMyData()
            }

            R.id.table_app_stats -> navigateWithArguments(
                AppStatsFragment(), AppStatsFragment.sDefaultText,
                Bundle(),
                getString(R.string.app_stats), null
            )

            R.id.table_layout_app_theme -> {
                showThemeSettings()
            }
        }
    }

    /**
     * Shows a non-cancelable progress indicator, clears the WebView cache, the app cache directory
     * and CacheManager, then clears the image tables through runOnUiThread, which runs at once
     * when already on the main thread. It marks the session cache as cleared and, one second
     * later, hides the progress and shows a toast however long the clearing took.
     */
    private fun clearCacheFromDialog() {
        showProgress()
        setProgressCancelable(false)
        val applicationContext = activity!!.applicationContext
        WebView(applicationContext).clearCache(true)
        AppUtils.clearCacheDir(activity)
        CacheManager.clearAll()
        activity!!.runOnUiThread { clearCacheSynchronously() }

        UserSession.getInstance()!!.setCacheCleared(true)

        // Handler() binds to the calling thread's Looper, so the delayed finish runs there.
        val handler = Handler()
        handler.postDelayed({
            finishClearCache()
        }, 1000)
        Analytics.logEvent(
            Analytics.EVENT_CLEAR_CACHE,
            null,
            null
        )
    }

    /**
     * Clears the cached card and barcode images
     */
    private fun clearCacheSynchronously() {
        // Any failure is swallowed, so the success toast still shows.
        try {
            databaseHelperDashBoardInfo!!.clearTable("iDeeDashboardCardImageCache")
            databaseHelperDashBoardInfo!!.clearTable("iDeeDashboardBarCodeImageCache")
        } catch (ignored: Exception) {
        }
    }

    private fun finishClearCache() {
        hideProgress()
        AppUtils.showToast(
            activity!!.resources.getString(
                R.string.cleared_cache_successfully_message
            ), activity, false
        )
    }

    /**
     * Hides progress; every error code except ENO01 goes to AppUtils.handleSessionError.
     */
    @Subscribe
    fun onDashboardDataErrorEvent(event: DashboardErrorEvent?) {
        hideProgress()
        if (event!!.errorCode != "ENO01") {
            AppUtils.handleSessionError(
                activity, mSharedPreferenceData,
                event.errorCode, event.errorMessage
            )
        }
    }

    /**
     * The event's sourceTag is used as the region for storing the result.
     */
    @Subscribe
    fun onDashboardDataResponseEvent(mDashboardResponse: SyncSuccessEvent) {
        val region = mDashboardResponse.sourceTag
        loadDashboardAsync(
            mDashboardResponse, this, region
        )
    }

    /**
     * Logout failure. For a code in ErrorMessages.errorCodes, session error handling runs when a
     * SUCCESS_DASHBOARD value is stored, else a snackbar shows the message from the error asset.
     * Other codes show the snackbar. The failure and its message are logged to analytics in every
     * case.
     */
    @Subscribe
    fun onLogoutAfterErrorEvent(myDeviceErrorEvent: MyDeviceErrorEvent) {
        val errorCodesList = ErrorMessages().errorCodes
        val errorCode = myDeviceErrorEvent.errorCode
        if (errorCodesList.contains(errorCode)) {
            val dashboardDataInfo = mSharedPreferenceData.getString(
                activity,
                "SUCCESS_DASHBOARD"
            )
            if (dashboardDataInfo.isNotEmpty()) {


                AppUtils.handleSessionError(
                    activity, mSharedPreferenceData,
                    myDeviceErrorEvent.errorCode, myDeviceErrorEvent.errorMessage
                )
            } else {
                AppUtils.showSnackbarOnLayout(
                    mCoordinatorLayout!!,
                    ErrorMessages.getJsonErrorMsgFromAsset(
                        activity,
                        myDeviceErrorEvent.errorCode,
                        myDeviceErrorEvent.errorMessage
                    ), true
                )
            }
        } else {
            AppUtils.showSnackbarOnLayout(
                mCoordinatorLayout!!,
                ErrorMessages.getJsonErrorMsgFromAsset(
                    activity,
                    myDeviceErrorEvent.errorCode,
                    myDeviceErrorEvent.errorMessage
                ), true
            )
        }
        analyticsFailureParams["status"] = "failure"
        analyticsFailureParams["cause"] = ErrorMessages.getJsonErrorMsgFromAsset(
            activity,
            myDeviceErrorEvent.errorCode,
            myDeviceErrorEvent.errorMessage
        )
        Analytics.logEventWithParams(Analytics.EVENT_LOGOUT, analyticsFailureParams)
    }

    /**
     * Logout success. Notifications are cancelled. With more than one user row, only this region's
     * data is cleared, the region is marked logged out, a region-opened screen pops off the back
     * stack and the region labels refresh; with one row, AppUtils.logout runs. Analytics logs
     * success with the device id and resets the user. A non-success status does nothing.
     */
    @Subscribe
    fun onLogoutAfterResponseEvent(myDeviceResponseEvent: MyDeviceResponseEvent) {
        if (myDeviceResponseEvent.response.status.equals(
                "success", ignoreCase = true
            )
        ) {
            // Cancel all notifications
            val notificationManager =
                activity!!.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.cancelAll()
            if (databaseHelperDashBoardInfo!!.countRows("iDeeDashboardUserInfo") > 1) {
                AppUtils.clearUserData(
                    activity,
                    myDeviceResponseEvent.response.message, mSharedPreferenceData,
                    currentRegion ?: mSharedPreferenceData.getString(
                        activity,
                        "DEFAULT_REGION"
                    )
                )
                UserSession.getInstance()!!.setRegionLoggedOut(true)
                // Opened for a specific region: the stored region is dropped and the back stack
                // popped so the previous screen shows.
                if (currentRegion != null) {
                    mSharedPreferenceData.remove(activity, "CURRENT_REGION")
                    activity!!.supportFragmentManager.popBackStack()
                }
                updateRegionDisplay()
            } else {
                AppUtils.logout(
                    activity,
                    myDeviceResponseEvent.response.message,
                    mSharedPreferenceData, true
                )
            }
            val deviceId = DeviceIdProvider().getDeviceId(
                activity
            )
            analyticsSuccessParams["device-id"] = deviceId
            analyticsSuccessParams["status"] = "success"
            Analytics.logEventWithParams(Analytics.EVENT_LOGOUT, analyticsSuccessParams)
            Analytics.resetUser()
        }
    }


    /**
     * The panel flags are static, so they outlive any one fragment instance; showSettingsList
     * clears them all. getTitle returns a fixed string, not a localized one.
     */
    companion object {
        private var myDataOpen = false
        private var notificationsOpen = false
        private var themeOpen = false
        private var pinOpen = false
        private val settingsTitle = "Settings"
        fun getTitle(): String {
            return settingsTitle
        }

        fun setMyDataOpen(value: Boolean) {
            myDataOpen = value
        }

        fun setPinOpen(value: Boolean) {
            pinOpen = value
        }

        fun setNotificationOpen(value: Boolean) {
            notificationsOpen = value
        }
    }

    // Saves the synced user info, with the downloaded image as bytes when one is available
    class DashboardInfoSaveThread (val syncSuccessEvent: SyncSuccessEvent,
                                   val fragment: SettingsFragment,
                                   val userName: String):Thread(){
        override fun run() {
            // The profile photo URL is downloaded as the image. When it is null, the user info is
            // saved with no image bytes.
            if(syncSuccessEvent.response.user.photoUrl!=null) {
                // The photo is downloaded and PNG-encoded on this thread, then stored through the
                // fragment's database helper with the region passed in as userName.
                fragment.databaseHelperDashBoardInfo!!.saveUserInfo(syncSuccessEvent.response.user,
                    AppUtils.bitmapToPngBytes(
                        AppUtils.loadBitmapFromUrl(syncSuccessEvent.response.user.photoUrl)
                    ),
                    userName)
            }else{
                fragment.databaseHelperDashBoardInfo!!.saveUserInfo(syncSuccessEvent.response.user,
                    null,
                    userName)
            }
        }
    }
}
