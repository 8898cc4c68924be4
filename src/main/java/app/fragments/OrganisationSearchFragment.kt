/*
 * Lets the user look up an organisation: first by picking an institution type, then by entering a
 * name, a country and an optional zip code, and then opens OrganisationResultFragment with the
 * search criteria. inflateView binds the views, wires click, key and text listeners, sets a
 * default country and decides from it whether a zip field is shown. Country and coordinates come
 * from three places: device defaults in updateCountryName, the country picker result in
 * onActivityResult, or a location fix geocoded in getAddress and delivered to MyHandler.
 * onClickSearch gathers all of this into a string map, stores it in the shared bundle and replaces
 * the current fragment on the back stack.
 */
package app.fragments

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import app.common.AppUtils
import app.common.PermissionCallback
import app.common.PermissionRequester
import app.common.PermissionType
import app.common.RegionResolver
import app.location.GeocodeHelper
import app.location.LocationProvider
import com.belvatro.CountrySelectionList
import com.dorbedex.dorbedex.QRCodeInviteActivity
import io.id123.responderid.R

/**
 * This Fragment show UI of find the Organisations.
 */
class OrganisationSearchFragment : BaseFragment(), TextWatcher, View.OnClickListener {

    /* default view variables */
    private lateinit var mTextViewSearchButton: TextView
    private lateinit var mTextViewCountryInput: TextView
    private lateinit var mTextViewZipCodeButton: TextView
    private lateinit var mTvSubHeading: TextView
    private lateinit var mTvInstitutionType: TextView
    private lateinit var txtViewMandatoryStar: TextView
    private lateinit var mEditTextOrganisationInput: EditText
    private lateinit var mEditTextZipCodeInput: EditText
    private lateinit var viewLine: View
    private lateinit var coordinatorLayout: CoordinatorLayout
    private lateinit var progressBar: ProgressBar
    private lateinit var mRelativeZipCode: RelativeLayout
    private lateinit var mRelativeQRScan: RelativeLayout
    private lateinit var linearLayout: LinearLayout
    private lateinit var mLayoutInstitutionType: LinearLayout
    private lateinit var mLayoutSearchFields: LinearLayout
    private lateinit var mLayoutRequired: LinearLayout
    private lateinit var mUniversityTextLinear: LinearLayout
    private lateinit var mHighSchoolTextLinear: LinearLayout
    private lateinit var mBusinessTextLinear: LinearLayout
    private lateinit var mMembershipTextLinear: LinearLayout
    private lateinit var mSearchDirectoryHeading: LinearLayout
    private lateinit var toolbar: Toolbar
    /**
     * Type code of the chosen institution ("1", "6", "3" or "5"), set by setInstanceAndNameByType
     * and sent as INSTITUTE_VALUE; empty until a type is picked.
     */
    private var mInstituteValue: String = ""
    /**
     * Display name of the chosen institution type; stays null until a type is picked, and
     * restoreFragmentState uses a non-null value to reopen the search fields.
     */
    private var instituteName: String? = null
    /**
     * Created in inflateView and reused for every search; openActivityWithHashMap stores the
     * criteria map in it and hands it to the result fragment as its arguments.
     */
    private var bundle: Bundle? = null
    /**
     * Set after a zip code button tap; MyHandler writes the geocoded zip code into the field only
     * while this is true, then clears it.
     */
    private var backPress = false
    /**
     * True only for countries whose zip type is "numeric"; afterTextChanged strips spaces from the
     * zip field only while it is set.
     */
    private var isZipCodeRequired = false
    /**
     * Starts empty, takes the first '#'-separated country part of a geocoded address, and becomes
     * null when geocoding fails; sent as ORGANISATION_COUNTRY_CODE.
     */
    private var countryCode: String? = ""
    /**
     * Short country name used to look up the zip format; it comes from the device default, the
     * picker (index 0) or a geocoded address.
     */
    private var shortCountryName = ""
    /**
     * Always refreshed from AppUtils.getCountryCode in updateCountryName, whatever country the
     * user picks later.
     */
    private var mobileShortCountryName = ""
    /**
     * Full country name shown in the country field; once set by the picker or by geocoding,
     * updateCountryName keeps it instead of the device default.
     */
    private var countryName = ""
    private var instituteType: String? = "1"

    /** This method gets the address of the user from the current location and fills the zip code field*/

    private fun getAddress() {
        // All the work happens inside onPermissionGranted, so nothing is geocoded until the
        // location permission is granted.
        PermissionRequester(PermissionType.LOCATION, 9, activity, false, resources.getString(R.string.here_needs_location_permission),
                object : PermissionCallback {
                    override fun onPermissionGranted() {
                        // When location services are off, the user is only prompted to turn them
                        // on; no fix is read and the zip field is left unchanged.
                        if (!AppUtils.isLocationEnabled(activity)) {
                            AppUtils.promptEnableLocation(activity)
                        } else {
                            // If canGetLocation is false, nothing is written to the cache and no
                            // message reaches MyHandler, so the zip field keeps its text.
                            val gps = LocationProvider(activity)
                            // Check if a location can be obtained
                            if (gps.canGetLocation()) {
                                // AppUtils.DOUBLE_CACHE is a shared array written in place. onClickSearch
                                // reads it later, so a search carries the coordinates of the last
                                // fix taken here.
                                val latLng = AppUtils.DOUBLE_CACHE
                                latLng[0] = gps.latitude
                                latLng[1] = gps.longitude
                                //Geocode class implemented to get the location details
                                GeocodeHelper.getAddressFromLatLng(latLng[0], latLng[1], activity!!.applicationContext, MyHandler())
                            }
                        }
                    }
                })
    }

    /** handler to set the response of the address.*/

    @SuppressLint("HandlerLeak")
    private inner class MyHandler : Handler() {

        override fun handleMessage(msg: Message) {
            var address = ""
            when (msg.what) {
                1 -> try {
                    val bundle = msg.data
                    if (backPress) {
                        // The zip part is read only while backPress is set, and a literal "null"
                        // zip is turned into the "unable to get zip code" message.
                        val data = bundle.getString("address")!!.split("&@".toRegex()).toTypedArray()
                        address = data[0]
                        if (address.equals("null", true)) {
                            address = activity!!.resources.getString(R.string.unable_to_get_zip_code)
                        }
                    }
                    // countryCode and shortCountryName both take the part before '#', so a
                    // geocoded fix sets the country used for the zip lookup and for the search
                    // request.
                    countryCode = bundle.getString("address")!!.split("&@".toRegex()).toTypedArray()[1].split("#".toRegex()).toTypedArray()[0]
                    shortCountryName = bundle.getString("address")!!.split("&@".toRegex()).toTypedArray()[1].split("#".toRegex()).toTypedArray()[0]
                    countryName = bundle.getString("address")!!.split("&@".toRegex()).toTypedArray()[1].split("#".toRegex()).toTypedArray()[1]
                    // The country field shows the geocoded name, but its content description and
                    // zip input type are not refreshed here.
                    mTextViewCountryInput.text = countryName

                } catch (e: Exception) {
                    // If the string has too few parts, the exception is printed and address stays
                    // empty; when backPress is set, the zip field is then cleared.
                    e.printStackTrace()
                }

                else -> {
                    // Any other message code is treated as a failure: the fixed message is shown
                    // and the country code becomes null, which later travels in the search map.
                    address = activity!!.resources.getString(R.string.unable_to_get_zip_code)
                    countryCode = null
                }

            }

            // Runs once per zip code button tap, because the flag is cleared before the field is
            // written.
            if (backPress) {
                backPress = false
                // The failure message is compared by its localised text, so it is only shown for a
                // moment in the zip field instead of being kept as input.
                if (address.equals(activity!!.resources.getString(R.string.unable_to_get_zip_code), true)) {
                    mEditTextZipCodeInput.setText(address)
                    val handlerStandard = Handler()
                    // Clears the failure message from the zip field 2500 ms after it is shown.
                    handlerStandard.postDelayed({ mEditTextZipCodeInput.setText("") }, 2500)
                } else {
                    mEditTextZipCodeInput.setText(address)
                }
            }
        }
    }

    /**
     * This method call when user click on search
     */
    private fun onClickSearch() {
        // The trim drops every character up to and including a space, so a name made only of
        // spaces or control characters counts as empty.
        if (mEditTextOrganisationInput.text.toString().trim { it <= ' ' }.isNotEmpty()) {
            val organizationSearchFragment = OrganisationResultFragment()
            val fragmentName = OrganisationResultFragment.organizationResultTag
            // Coordinates stay as empty strings when the cache has no first value, so a search
            // made without a fix sends blank latitude and longitude.
            var lat = ""
            var lng = ""
            if (AppUtils.DOUBLE_CACHE != null && AppUtils.DOUBLE_CACHE[0] != null) {
                lat = AppUtils.DOUBLE_CACHE[0].toString()
            }
            if (AppUtils.DOUBLE_CACHE != null && AppUtils.DOUBLE_CACHE[0] != null) {
                lng = AppUtils.DOUBLE_CACHE[1].toString()
            }
            // The radius is always sent as "5", and the country field's text is sent as the full
            // country name.
            val keySet = getExtendHashMapKeySet(mInstituteValue, instituteName, mEditTextOrganisationInput, countryCode,
                    lat, lng, mEditTextZipCodeInput, "5", shortCountryName,
                    mobileShortCountryName, mTextViewCountryInput.text.toString())
            // The same bundle instance is reused, so each search overwrites the map stored under
            // "HASH_MAP_KEY".
            openActivityWithHashMap(organizationSearchFragment, fragmentName, bundle, keySet)
        } else {
            // An empty name resets the field, in case it held only whitespace, and shows a
            // snackbar instead of searching.
            mEditTextOrganisationInput.setText("")
            AppUtils.showSnackbarOnLayout(coordinatorLayout, resources.getString(R.string.please_enter_institution_name), true)
        }

    }

    /**
     * This method set extendable layout key for home screen and search result screen
     *
     * @return HashMap
     */
    private fun getExtendHashMapKeySet(admnistrat_instType_value: String, adminstrate_instType_name: String?,
                                       ORGANIZATION_name: EditText?, country_code: String?, Latitude: String,
                                       Longitude: String, ZipCode_Name: EditText?, mRadius: String,
                                       shortCountryName: String, mobileShortCountryName: String,
                                       countryName: String): HashMap<String, String?> {
        // Initialize hash map
        val extendLayoutHashMapKeySet = HashMap<String, String?>()
        // Put organisation name in hash map
        extendLayoutHashMapKeySet["INSTITUTE_VALUE"] = admnistrat_instType_value
        // May be null when no institution type has been chosen.
        extendLayoutHashMapKeySet["INSTITUTE_NAME"] = adminstrate_instType_name
        // The `!!` makes a null EditText throw, so callers must pass bound views.
        extendLayoutHashMapKeySet["ORGANISATION_NAME"] = ORGANIZATION_name!!.text.toString()
        // May be null after a failed geocode, as set in MyHandler.
        extendLayoutHashMapKeySet["ORGANISATION_COUNTRY_CODE"] = country_code
        extendLayoutHashMapKeySet["ORGANISATION_LATITUDE"] = Latitude
        extendLayoutHashMapKeySet["ORGANISATION_LONGITUDE"] = Longitude
        // The zip code is sent as typed, which can be empty; a numeric zip has already had its
        // spaces removed by afterTextChanged.
        extendLayoutHashMapKeySet["ORGANISATION_ZIP_CODE"] = ZipCode_Name!!.text.toString()
        extendLayoutHashMapKeySet["ORGANISATION_RADIUS"] = mRadius
        extendLayoutHashMapKeySet["USER_COUNTRY_SHORT_NAME"] = shortCountryName
        // PHONE_COUNTRY_SHORT_NAME comes from the device country, while USER_COUNTRY_SHORT_NAME
        // follows the picker or the geocoded address.
        extendLayoutHashMapKeySet["PHONE_COUNTRY_SHORT_NAME"] = mobileShortCountryName
        extendLayoutHashMapKeySet["PHONE_COUNTRY_FULL_NAME"] = countryName

        // Every one of the eleven keys is always present, although INSTITUTE_NAME and
        // ORGANISATION_COUNTRY_CODE can map to null.
        return extendLayoutHashMapKeySet
    }

    /**
     * This method is fired when user taps on Enter Key
     * @param v View the key event was sent to
     * @param keyCode int
     * @param event KeyEvent
     *
     */
    private fun setOnKeyEvent(v: View, keyCode: Int, event: KeyEvent) {
        // If the event is a key-down event on the "enter" button and keyCode shows enter key
        if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
            //Hide Keyboard
            AppUtils.hideKeyboardFromActivity(activity)
            //Trigger search action
            onClickSearch()
        }
    }

    /** Method used set content description on sub types*/

    private fun setAccessibilitylayout() {
        // resetState calls this after bindViews, so these combined type-and-subtype descriptions
        // are assigned after the ones made in bindViews.
        mHighSchoolTextLinear.contentDescription = activity!!.resources.getString(R.string.schools_pre) + " " +
                activity!!.resources.getString(R.string.school_sub_type)

        mBusinessTextLinear.contentDescription = activity!!.resources.getString(R.string.business) + " " +
                activity!!.resources.getString(R.string.business_sub_type)

        mMembershipTextLinear.contentDescription = activity!!.resources.getString(R.string.membership) + " " +
                activity!!.resources.getString(R.string.membership_sub_type)
    }

    /**
     * This method is resposible to handle and call on click event
     */
    override fun resetState() {
        // This activity fragment handles every registered click in onClick, branching on the view
        // id.
        mTextViewSearchButton.setOnClickListener(this)
        mTextViewZipCodeButton.setOnClickListener(this)
        mLayoutSearchFields.setOnClickListener(this)
        mUniversityTextLinear.setOnClickListener(this)
        mHighSchoolTextLinear.setOnClickListener(this)
        mBusinessTextLinear.setOnClickListener(this)
        mMembershipTextLinear.setOnClickListener(this)
        mTextViewCountryInput.setOnClickListener(this)
        mRelativeQRScan.setOnClickListener(this)
        setAccessibilitylayout()
    }

    /**
     * This method shows either the institution type selection or the search fields
     */
    @SuppressLint("SetTextI18n", "StringFormatInvalid")
    fun setVisibilityOfSubType(isSubTypeVisible: Boolean) {
        // true shows the institution type picker and hides the search form; false does the
        // opposite.
        if (isSubTypeVisible) {
            //Show institution type layout
            mLayoutInstitutionType.visibility = View.VISIBLE
            // The search button, QR scan row, search fields and required-field row are hidden
            // together, so the search cannot start while a type is being chosen.
            mTextViewSearchButton.visibility = View.GONE
            mRelativeQRScan.visibility = View.GONE
            mLayoutSearchFields.visibility = View.GONE
            mLayoutRequired.visibility = View.GONE

            // Going back to type selection wipes both inputs, so an earlier name or zip code is
            // not carried over to the next type.
            mEditTextZipCodeInput.setText("")
            mTvSubHeading.text = getString(R.string.select_institution_type)
            AppUtils.setAccessibilityDescription(mSearchDirectoryHeading, getString(R.string.select_institution_type))
            mEditTextOrganisationInput.setText("")
            //Hide Keyboard
            AppUtils.hideKeyboardFromActivity(activity)
        } else {
            // Shows the search form, with its heading, hints and mandatory marker.
            mLayoutInstitutionType.visibility = View.GONE
            mTextViewSearchButton.visibility = View.VISIBLE
            mLayoutSearchFields.visibility = View.VISIBLE
            mLayoutRequired.visibility = View.VISIBLE
            mRelativeQRScan.visibility = View.VISIBLE
            mTvSubHeading.text = getString(R.string.search_criteria)
            AppUtils.setAccessibilityDescription(mSearchDirectoryHeading, getString(R.string.search_criteria))

            val strZipCodeHint = StringBuilder()

            if ("responderid123" == "id123") {
                //Showing sub type also
                mTvInstitutionType.text = context!!.resources.getString(R.string.name_of_the, instituteName)
                mEditTextOrganisationInput.hint = context!!.resources.getString(R.string.enter_the) + " " +
                        context!!.resources.getString(R.string.name_of_the, instituteName)

                strZipCodeHint.append(context!!.resources.getString(R.string.enter_zip_code_of_the))
                strZipCodeHint.append(" ")
                strZipCodeHint.append(instituteName)
            } else {
                //Other apps unchanged
                mTvInstitutionType.text = context!!.resources.getString(R.string.name_of_the, context!!.resources.getString(R.string.institution))
                mEditTextOrganisationInput.hint = context!!.resources.getString(R.string.enter_the) + " " +
                        context!!.resources.getString(R.string.name_of_the, context!!.resources.getString(R.string.institution))

                strZipCodeHint.append(context!!.resources.getString(R.string.enter_zip_code_of_the))
                strZipCodeHint.append(" ")
                strZipCodeHint.append(context!!.resources.getString(R.string.institution))
            }

            // The zip hint is "enter zip code of the" followed by a space and the institution
            // word.
            mEditTextZipCodeInput.hint = strZipCodeHint.toString()

            val setHintForIcons = mEditTextOrganisationInput.hint
            // The hint is set again with the mandatory-field marker added by
            // AppUtils.setHintWithSizes.
            AppUtils.setHintWithSizes(context, mEditTextOrganisationInput, setHintForIcons.toString(), context!!.getString(R.string.id123_mandatory_field))
        }
    }

    /**
     * This method shows whether subtype is visible
     */
    fun isSubTypeVisible(): Boolean {
        // Returns true whenever the search fields layout is VISIBLE or INVISIBLE, meaning the
        // search form is showing rather than the type picker.
        return mLayoutSearchFields.visibility != View.GONE
    }

    /** Method to get the on activity result from country list.*/

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 18 is the request code passed when the country field opens CountrySelectionList, so only
        // that picker's successful result is handled.
        if (requestCode == 18 && resultCode == Activity.RESULT_OK) {
            /* getting country name in string array */
            shortCountryName = data!!.getStringArrayListExtra("KEY_ARRAY_DATA")!![0]
            val arrayData = data.getStringArrayListExtra("KEY_ARRAY_DATA")
            countryName = arrayData!![3]
            mTextViewCountryInput.text = arrayData[3]
            //Sub type accessibility
            mTextViewCountryInput.contentDescription = resources.getString(R.string.selected_country_is) + " " +
                    mTextViewCountryInput.text + ".\n\n" + resources.getString(R.string.id123_double_tap_to_change_country) + "." + getString(R.string.button)
            // A new country can change the zip format, so the zip field's visibility, input type
            // and space stripping are evaluated again.
            getZIPCodeNumericOrAlphaImeric()
        }
    }

    /**
     * Removes spaces from the zip code input while a numeric zip code is expected.
     */

    override fun afterTextChanged(mEditable: Editable) {
        // Only the zip field registers this watcher, in inflateView, and the identity check makes
        // sure the edited text is that field's own buffer.
        if (isZipCodeRequired) {
            when {

                mEditable === mEditTextZipCodeInput.editableText -> AppUtils.removeSpaces(mEditable, mEditTextZipCodeInput)
            }
        }
    }

    /**
     * This method is called before the text is changed.
     *
     * @param s     CharSequence Text before change.
     * @param start int     Starting index of the text that is to be altered.
     * @param count int     Length of altered text.
     * @param after int     Length of the new text.
     */
    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
    }

    /**
     * This method is called when the text is changed.
     *
     * @param s      CharSequence   Text after change.
     * @param start  int            Starting index of the text that is to be altered.
     * @param before int            Count of text before change.
     * @param count  int            Count of text after change.
     */
    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
    }

    /** This method used to set the menu options.*/

    override fun onCreateOptionsMenu(menu: Menu, menuInflater: MenuInflater) {
        // Removes every item already in the menu before the base class runs, so this screen adds
        // no options of its own.
        menu.clear()
        super.onCreateOptionsMenu(menu, menuInflater)
    }

    /** This method used to set the title of the activity on onResume() method.*/

    override fun onResume() {
        super.onResume()
        // onResume runs after inflateView, so this replaces the activity title that setToolbar set
        // to the search directory title.
        activity!!.title = activity!!.resources.getString(R.string.dashboard)
    }

    /** Method click events of the views */

    override fun onClick(v: View) {
        when (v.id) {
            // Hides the keyboard before searching so it does not cover the result screen or the
            // snackbar.
            R.id.search_button -> {
                //Hide Keyboard
                AppUtils.hideKeyboardForView(activity, v)
                onClickSearch()
            }
            R.id.country_input -> {
                //Hide Keyboard
                AppUtils.hideKeyboardForView(activity, v)
                // Request code 18 ties this launch to the branch in onActivityResult.
                AppUtils.startActivityForResultWithAnim(activity, CountrySelectionList::class.java, 18, true)
            }
            R.id.zipcode_button -> {
                // backPress is set after getAddress returns; MyHandler reads it when the geocode
                // result arrives to decide whether to write the zip field.
                getAddress()
                backPress = true
            }
            R.id.university_text_linear -> {
                // Each type row passes its own code; the four codes match the cases in
                // setInstanceAndNameByType.
                setInstanceAndNameByType("1")
            }
            R.id.high_school_text_linear -> {
                setInstanceAndNameByType("6")
            }
            R.id.business_text_linear -> {
                setInstanceAndNameByType("3")
            }
            R.id.membership_text_linear -> {
                setInstanceAndNameByType("5")
            }
            // Opens QRCodeInviteActivity with an empty bundle and its title string.
            R.id.relative_scan_qr -> {
                val scanIntent = Bundle()
                AppUtils.startActivityWithAnim(activity, QRCodeInviteActivity::class.java, scanIntent, true, getString(R.string.qr_code_invite_title))
            }
            // This id is not registered in resetState, so this branch runs only if another part of
            // the code attaches this fragment to that view.
            R.id.linearLayout -> //Hide Keyboard
                AppUtils.hideKeyboardForView(activity, v)
        }
    }

    /**
     * Set institution instance and  name by type user want to search
     * @param type type of institution
     */
    private fun setInstanceAndNameByType(type: String) {
        // The comparison ignores case, but the codes are digits, so it acts as a plain match; an
        // unknown code leaves the old name and value unchanged.
        when {
            type.equals("1", true) -> {
                instituteName = resources.getString(R.string.university)
                mInstituteValue = "1"
            }
            type.equals("6", true) -> {
                instituteName = resources.getString(R.string.schools_pre)
                mInstituteValue = "6"
            }
            type.equals("3", true) -> {
                instituteName = resources.getString(R.string.business)
                mInstituteValue = "3"
            }
            type.equals("5", true) -> {
                instituteName = resources.getString(R.string.membership)
                mInstituteValue = "5"
            }
        }
        // Switches to the search form even for an unknown code, using whatever instituteName
        // already holds.
        setVisibilityOfSubType(false)
        instituteType = type
    }

    /** This method setting the key listeners of the views*/

    private fun setKeyListners(organizationInput: EditText?, zipCodeInput: EditText?) {
        // Both inputs share setOnKeyEvent, so Enter in either field starts the same search.
        organizationInput!!.setOnKeyListener { view: View, i: Int, keyEvent: KeyEvent ->
            setOnKeyEvent(view, i, keyEvent)
            // Returning false leaves the key event unconsumed, so the EditText still handles it as
            // usual.
            false
        }
        zipCodeInput!!.setOnKeyListener { view: View, i: Int, keyEvent: KeyEvent ->
            setOnKeyEvent(view, i, keyEvent)
            false
        }

    }

    /** This method setting the toolbar*/

    private fun setToolbar(countFragmentTitle: String) {
        (activity as AppCompatActivity).supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        (activity as AppCompatActivity).supportActionBar!!.setDisplayShowHomeEnabled(true)
        (activity as AppCompatActivity).supportActionBar!!.title = countFragmentTitle
        // The same title goes to the action bar, the activity and the toolbar's content
        // description, and the toolbar is marked as an accessibility heading.
        requireActivity().title = countFragmentTitle
        toolbar.contentDescription = countFragmentTitle
        ViewCompat.setAccessibilityHeading(toolbar, true)
    }

    /** Restore search fragment state*/
    private fun restoreFragmentState() {
        // Fields live on the fragment instance, so when the view is inflated again with a type
        // already chosen, the search form is shown instead of the type picker.
        if (instituteName != null) {
            setVisibilityOfSubType(false)
        }
    }

    /** Update zip input type by country*/
    private fun getZIPCodeNumericOrAlphaImeric() {
        // The lookup uses shortCountryName, so updateCountryName or the picker must have set it
        // first; a null result leaves the field state as it was.
        val getZipCodeRegionCode = RegionResolver.getZipCodeType(activity, shortCountryName)
        if (getZipCodeRegionCode != null) {
            if (getZipCodeRegionCode.equals("numeric", true)) {
                // "numeric" switches to a number keyboard and turns on space stripping;
                // "alpha-numeric" shows a text keyboard without stripping; any other value hides
                // the zip row.
                mEditTextZipCodeInput.inputType = InputType.TYPE_CLASS_NUMBER
                mRelativeZipCode.visibility = View.VISIBLE
                isZipCodeRequired = true
            } else if (getZipCodeRegionCode.equals("alpha-numeric", true)) {
                mEditTextZipCodeInput.inputType = InputType.TYPE_CLASS_TEXT
                mRelativeZipCode.visibility = View.VISIBLE
                isZipCodeRequired = false

            } else {
                mRelativeZipCode.visibility = View.GONE
                isZipCodeRequired = false
            }
        }
    }

    /**
     * ------------------------------------------------------------------------------------------
     * TO INITIALISE CLASS LEVEL VARIABLES
     * --------------------------------------------------------------------------------------------
     */

    override fun bindViews(view: View?) {
        // The toolbar belongs to the activity's layout, not this fragment's view, so it is looked
        // up through requireActivity.
        toolbar = requireActivity().findViewById(io.id123.responderid.R.id.toolbar)
        //search button and its accessibility
        mTextViewSearchButton = view!!.findViewById(io.id123.responderid.R.id.search_button)
        AppUtils.setAccessibilityDescription(mTextViewSearchButton, getString(R.string.search_button)+ getString(R.string.button))

        mEditTextOrganisationInput = view.findViewById(io.id123.responderid.R.id.organization_input)
        mEditTextZipCodeInput = view.findViewById(io.id123.responderid.R.id.zip_code_input)
        mTextViewCountryInput = view.findViewById(io.id123.responderid.R.id.country_input)
        mRelativeQRScan = view.findViewById(io.id123.responderid.R.id.relative_scan_qr)
        viewLine = view.findViewById(io.id123.responderid.R.id.view_line)
        coordinatorLayout = view.findViewById(io.id123.responderid.R.id.coordinatorLayout)
        mTextViewZipCodeButton = view.findViewById(io.id123.responderid.R.id.zipcode_button)
        progressBar = view.findViewById(io.id123.responderid.R.id.progressBar)
        linearLayout = view.findViewById(io.id123.responderid.R.id.linearLayout)
        mTvSubHeading = view.findViewById(io.id123.responderid.R.id.tv_sub_heading)
        mRelativeZipCode = view.findViewById(io.id123.responderid.R.id.relative_zip_code)
        mLayoutInstitutionType = view.findViewById(io.id123.responderid.R.id.layout_institution_type)
        mLayoutSearchFields = view.findViewById(io.id123.responderid.R.id.layout_search_fields)
        mLayoutRequired = view.findViewById(io.id123.responderid.R.id.lnrRequired)
        txtViewMandatoryStar = view.findViewById(R.id.text_view_name_mandatory_star)
        mTvInstitutionType = view.findViewById(io.id123.responderid.R.id.tv_institution_type)
        //Sub type layout and its accessibility
        mUniversityTextLinear = view.findViewById(io.id123.responderid.R.id.university_text_linear)
        mHighSchoolTextLinear = view.findViewById(io.id123.responderid.R.id.high_school_text_linear)
        AppUtils.setAccessibilityDescription(mHighSchoolTextLinear, getString(R.string.schools_pre)+ getString(R.string.button))

        mBusinessTextLinear = view.findViewById(io.id123.responderid.R.id.business_text_linear)
        AppUtils.setAccessibilityDescription(mBusinessTextLinear, getString(R.string.business)+ getString(R.string.button))

        mMembershipTextLinear = view.findViewById(io.id123.responderid.R.id.membership_text_linear)
        AppUtils.setAccessibilityDescription(mMembershipTextLinear, getString(R.string.membership)+ getString(R.string.button))

        //Linear layout search heading
        mSearchDirectoryHeading = view.findViewById(R.id.linear_select_institute_name)
        // The heading row is announced as a heading by accessibility services.
        ViewCompat.setAccessibilityHeading(mSearchDirectoryHeading,true)

        if (!"responderid123".equals("id123", true)) {
            // When this branch runs, the search form is shown straight away instead of the type
            // picker.
            setVisibilityOfSubType(false)
        }
    }

    /**
     * The order matters: views are bound before listeners and the toolbar use them, and the
     * country is set before the zip format is read from it.
     */
    override fun inflateView(inflater: LayoutInflater?, container: ViewGroup?, state: Bundle?): View {
        val view = inflater!!.inflate(io.id123.responderid.R.layout.fragment_add_card_search_organization, container, false)
        bindViews(view)
        // resetState runs after bindViews because it uses the lateinit views and overrides their
        // content descriptions.
        resetState()
        val countFragmentTitle = activity!!.resources.getString(R.string.search_directory)
        setToolbar(countFragmentTitle)
        // A new empty bundle per inflation; onClickSearch relies on it being non-null.
        bundle = Bundle()
        mEditTextZipCodeInput.addTextChangedListener(this)
        setKeyListners(mEditTextOrganisationInput, mEditTextZipCodeInput)
        // Sets the country before getZIPCodeNumericOrAlphaImeric runs, since that method reads
        // shortCountryName.
        updateCountryName(mTextViewCountryInput)
        getZIPCodeNumericOrAlphaImeric()
        // Runs last so that it can replace the view state set by bindViews with the search form
        // when a type was chosen before.
        restoreFragmentState()
        setHasOptionsMenu(true)
        return view
    }

    /** Method to set the country details*/

    private fun updateCountryName(countryInput: TextView?) {
        // A name set earlier by the picker or by geocoding wins over the device country, so the
        // choice survives when the view is recreated.
        countryInput!!.text = if (countryName.isNotEmpty()) countryName else AppUtils.getCountryName(activity)
        if (shortCountryName.isEmpty()) {
            shortCountryName = AppUtils.getCountryCode(activity)
        }
        // Unlike shortCountryName, this is always overwritten with the device country code.
        mobileShortCountryName = AppUtils.getCountryCode(activity)
        // The description joins the selected country, a double-tap hint, the button word and the
        // mandatory marker.
        mTextViewCountryInput.contentDescription = resources.getString(R.string.selected_country_is) + ' ' + mTextViewCountryInput.text + ".\n\n" +
                resources.getString(R.string.id123_double_tap_to_change_country) + ". " + this.getString(R.string.button) + ' ' +
                requireContext().getString(R.string.id123_mandatory_field)
    }

    /**
     * This method opens new Screen
     */
    private fun openActivityWithHashMap(fragment: Fragment, fragmentTag: String, bundle: Bundle?, extendLayoutHashMapKeySet: HashMap<String, String?>) {
        // Requires the fragment to be attached and the bundle to have been created in inflateView;
        // otherwise the `!!` operators throw.
        val fragmentManager = activity!!.supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        bundle!!.putSerializable("HASH_MAP_KEY", extendLayoutHashMapKeySet)
        fragment.arguments = bundle
        // Adds the transaction to the back stack under the result fragment's tag, so Back returns
        // to this search screen.
        fragmentTransaction.addToBackStack(fragmentTag)
        // Swaps the result fragment into FragmentContainer in place of whatever fragment it
        // currently holds.
        fragmentTransaction.replace(R.id.FragmentContainer, fragment)
        fragmentTransaction.commit()
    }

    companion object
}
