/*
 * Runs the sign-up form: it collects first and last name, gender, country and an optional profile
 * photo, then sends them to AuthPresenter for registration. Photo capture and cropping, country
 * selection and email verification run as separate activities, and onActivityResult routes each
 * result by request code (1 and 16 for the picker and crop, 2 for the camera overlay, 18 for
 * country, 33 for verification). Text watchers and photo acceptance keep the next button's enabled
 * state, alpha and spoken description in step. A successful authentication event stores the email
 * and opens the verification screen, whose result decides whether the host activity finishes or
 * the back stack pops.
 */
package app.fragments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.provider.MediaStore
import android.text.Editable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TableRow
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import app.api.UserProfile
import app.auth.AuthPresenter
import app.auth.AuthSuccessEvent
import app.auth.AuthenticateEmailErrorEvent
import app.common.AppDialogs
import app.common.AppUtils
import app.common.AvatarLoader
import app.common.CardFormCallback
import app.common.CustomTypefaceSpan
import app.common.DialogCallback
import app.common.ErrorMessages
import app.common.PermissionRequester
import com.camera.overlay.CameraOverlayActivity
import com.belvatro.CountrySelectionList
import com.dorbedex.dorbedex.CropperActivity
import com.dorbedex.dorbedex.EmailVerifyCodeActivity
import com.dorbedex.dorbedex.WelcomeAddIdCard
import io.id123.responderid.R
import java.io.File
import analytics.Analytics
import images.ImageLoader
import organizations.Organization
import prefs.SharedPreferenceData
import session.UserSession
import app.common.DeviceIdProvider
import com.squareup.otto.Subscribe

/**
 * Acts as its own text watcher for both name fields, its own click listener for every wired view,
 * and the CardFormCallback handed to AppDialogs and PermissionRequester for the take-photo and
 * choose-from-library choices.
 */
class RegistrationFragment : BaseFragment(), TextWatcher, CardFormCallback, View.OnClickListener {

    private lateinit var dateOfBirthRow: TableRow
    private lateinit var countryRow: TableRow
    private lateinit var dateOfBirthText: TextView
    private lateinit var countryShortNameText: TextView
    private lateinit var genderText: TextView
    private lateinit var emailAddressText: TextView
    private lateinit var cancelButton: TextView
    private lateinit var acceptButton: TextView
    private lateinit var nextButton: TextView
    private lateinit var termsText: TextView
    private lateinit var privacyPolicyText: TextView
    private lateinit var changeText: TextView
    private lateinit var genderLayout: LinearLayout
    private lateinit var emailAddressLayout: LinearLayout
    private lateinit var updatePhotoLayout: LinearLayout
    private lateinit var rotateLeftLayout: LinearLayout
    private lateinit var rotateRightLayout: LinearLayout
    private lateinit var takeProfileImage: ImageView
    private lateinit var profileImage: ImageView
    private lateinit var firstNameEdit: EditText
    private lateinit var lastNameEdit: EditText
    private lateinit var coordinatorLayout: CoordinatorLayout

    /**
     * Becomes true once a photo is accepted or a Gravatar image URL arrives; it decides whether
     * imagePath is sent with the request and stored in the saved registration data.
     */
    private var hasProfileImage = false
    /**
     * Set to true by a picker result (request 1) and to false by a camera result (request 2);
     * startCameraOrPicker reads it to reopen the same kind of source when the user taps change.
     */
    private var photoFromCamera = false
    private var nextEnabled = false
    /**
     * Guards the one-time setup in inflateView, so a second inflation of the same instance leaves
     * the form instead of setting it up again.
     */
    private var viewInitialized = false
    /**
     * Set once in inflateView to Image.jpg under the app's files directory; acceptPhoto decodes
     * this file and submitRegistration sends and stores this path.
     */
    private var imagePath = ""

    private val registrationService = AuthPresenter()
    private val preferences = SharedPreferenceData()
    private val dateOfBirth: String = ""
    private var emailAddress: String? = ""
    /**
     * Starts as "US", is replaced by the device locale in setCountryFromLocale, and is replaced
     * again by the code from the country picker result.
     */
    private var countryShortName = "US"

    companion object {

    }

    /**
     * Each id must exist in fragment_register, because every lookup is force-unwrapped and a
     * missing view throws at once.
     */
    override fun bindViews(view: View?) {
        dateOfBirthRow = view!!.findViewById(R.id.table_layout)!!
        countryRow = view.findViewById(R.id.table_layout_country)!!
        dateOfBirthText = view.findViewById(R.id.date_of_birth_text)!!
        countryShortNameText = view.findViewById(R.id.country_short_name)!!
        genderText = view.findViewById(R.id.gender_text)!!
        genderLayout = view.findViewById(R.id.gender_linear_layout)!!
        emailAddressText = view.findViewById(R.id.email_address_text)!!
        emailAddressLayout = view.findViewById(R.id.email_address_linear)!!
        profileImage = view.findViewById(R.id.profile_image)!!
        firstNameEdit = view.findViewById(R.id.first_name_text)!!
        lastNameEdit = view.findViewById(R.id.last_name_text)!!
        coordinatorLayout = view.findViewById(R.id.coordinatorLayout)!!
        updatePhotoLayout = view.findViewById(R.id.layout_update)!!
        takeProfileImage = view.findViewById(R.id.take_profile)!!
        rotateLeftLayout = view.findViewById(R.id.linear_rotate_left)!!
        rotateRightLayout = view.findViewById(R.id.linear_rotate_right)!!
        cancelButton = view.findViewById(R.id.text_cancel)!!
        acceptButton = view.findViewById(R.id.text_accept)!!
        nextButton = view.findViewById(R.id.next_button)!!
        termsText = view.findViewById(R.id.text_by_click_next)!!
        privacyPolicyText = view.findViewById(R.id.privacy_policy_text)!!
        changeText = view.findViewById(R.id.text_change)!!
    }

    /**
     * Sends taps on every wired view to onClick, which dispatches on the view id; it must run
     * after bindViews, because the lateinit fields are unset before that.
     */
    override fun resetState() {
        dateOfBirthRow.setOnClickListener(this)
        countryRow.setOnClickListener(this)
        genderLayout.setOnClickListener(this)
        profileImage.setOnClickListener(this)
        changeText.setOnClickListener(this)
        rotateLeftLayout.setOnClickListener(this)
        rotateRightLayout.setOnClickListener(this)
        cancelButton.setOnClickListener(this)
        acceptButton.setOnClickListener(this)
        takeProfileImage.setOnClickListener(this)
        updatePhotoLayout.setOnClickListener(this)
        nextButton.setOnClickListener(this)
    }

    override fun inflateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The views are bound and listeners wired on every inflation, before the branch that
        // decides whether this instance continues with registration.
        val view = inflater!!.inflate(R.layout.fragment_register, container, false)
        bindViews(view)
        resetState()

        // Setup runs only on a fresh creation with no saved state; the else branch covers
        // restoration after process death and reuse of an instance that already ran it.
        if (savedInstanceState == null && !viewInitialized) {
            viewInitialized = true

            setToolbarTitle(activity!!.resources.getString(R.string.register))

            // The path is built before loadEmailFromArguments, because a Gravatar image can mark a
            // profile photo that is later submitted under this path.
            imagePath = activity?.filesDir?.absolutePath + "/Image.jpg"

            AvatarLoader().load(activity, preferences)
            loadEmailFromArguments()

            // The watchers are added before AppUtils.setHintWithSizes, and each field shows its
            // label together with the mandatory-field marker as a hint.
            firstNameEdit.addTextChangedListener(this)
            lastNameEdit.addTextChangedListener(this)
            AppUtils.setHintWithSizes(activity, firstNameEdit, activity!!.getString(R.string.first_name_small), activity!!.getString(R.string.id123_mandatory_field))
            AppUtils.setHintWithSizes(activity, lastNameEdit, activity!!.getString(R.string.last_name_small), activity!!.getString(R.string.id123_mandatory_field))

            setCountryFromLocale(countryShortNameText)
            setupTermsText()

            // TalkBack reads the label followed by the email from the arguments, because the
            // layout itself holds the value in a separate text view.
            emailAddressLayout.contentDescription = resources.getString(R.string.id123_email_address) + " " + emailAddress

        } else {
            // Recreated or already initialized: leave the registration form
            AppUtils.startActivityAndFinish(activity, WelcomeAddIdCard::class.java, null, true)
        }

        return view
    }

    /**
     * Photo flow: request 1 (picker) hands its URI to CropperActivity under request 16, and the
     * crop then appears through the URI held by UserSession; request 2 (camera overlay) shows the
     * bitmap kept in UserSession. Both paths end in the update-photo panel.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            1 -> if (resultCode == Activity.RESULT_OK && activity != null) {
                photoFromCamera = true
                // The picker's data URI is force-unwrapped, so an OK result without an intent
                // throws here.
                AppUtils.startActivityForResultWithUri(activity, CropperActivity::class.java, data!!.data, 16, true, false)
            }

            16 -> if (resultCode == Activity.RESULT_OK) {
                showGalleryPhoto(UserSession.getInstance()!!.getCroppedImageUri())
            }

            2 -> if (resultCode == Activity.RESULT_OK) {
                photoFromCamera = false
                showCapturedPhoto()
            }

            18 -> if (resultCode == Activity.RESULT_OK) {
                // The country picker returns a string list in which index 0 is the short code kept
                // for the request and index 3 is the text shown in the form.
                countryShortName = data!!.getStringArrayListExtra("KEY_ARRAY_DATA")!![0]

                val countryList = data.getStringArrayListExtra("KEY_ARRAY_DATA")
                countryShortNameText.text = countryList!![3]
            }

            // Verification result (request 33): when UserSession asks for a result, an OK finishes
            // the activity with OK; otherwise an OK finishes the activity if this is the only back
            // stack entry, and pops the stack if not.
            33 -> if (UserSession.getInstance()!!.shouldFinishWithResult()) {
                if (resultCode == Activity.RESULT_OK) {
                    AppUtils.finishWithOkResult(activity)
                }
            } else if (resultCode == Activity.RESULT_OK) {
                if (activity!!.supportFragmentManager.backStackEntryCount == 1) {
                    activity!!.finish()
                } else {
                    fragmentManager!!.popBackStack()
                }
            }
        }
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

    }

    /**
     * Both name fields share this watcher, so the Editable is compared by identity with each
     * field's editableText to find which one changed.
     */
    override fun afterTextChanged(editable: Editable) {
        when {
            editable === firstNameEdit.editableText -> {
                firstNameEdit.setBackgroundResource(0)
                val firstName = firstNameEdit.text.toString()
                // The predicate treats every character up to and including the space as blank, so
                // a field holding only spaces or control characters is handed to
                // AppUtils.removeSpaces.
                if (firstName.trim { it <= ' ' }.isEmpty()) AppUtils.removeSpaces(editable, firstNameEdit)
            }

            editable === lastNameEdit.editableText -> {
                lastNameEdit.setBackgroundResource(0)
                val lastName = lastNameEdit.text.toString()
                if (lastName.trim { it <= ' ' }.isEmpty()) AppUtils.removeSpaces(editable, lastNameEdit)
            }
        }
        // Runs after every edit to either field, so the next button follows the current contents
        // of both.
        updateNextButtonState()
    }

    /**
     * The two callbacks differ only in the boolean given to PermissionRequester: true here for the
     * camera and false below for the library.
     */
    override fun takePhoto() {
        PermissionRequester(activity, true)
    }

    override fun chooseFromLibrary() {
        PermissionRequester(activity, false)
    }

    /**
     * A span with no click action of its own; it is applied to the terms text only so that
     * LinkMovementMethod treats the text as a link.
     */
    class TermsClickableSpan : ClickableSpan() {
        override fun onClick(widget: View) {
            // Clicks are handled by the text view's own listener
        }

        override fun updateDrawState(mTextPaint: TextPaint) {
            super.updateDrawState(mTextPaint)
            // Calling super first applies the paint's link colour and underline; the underline is
            // then switched off, so only the colour marks the link.
            mTextPaint.isUnderlineText = false
        }
    }

    /**
     * Handles an Otto event; only a status of "success", compared without case, moves the flow on,
     * and any other status is ignored silently.
     */
    @Subscribe
    fun onAuthenticationEvent(authenticateEmailResponseEvent: AuthSuccessEvent) {
        if (authenticateEmailResponseEvent.response.status.equals("success", ignoreCase = true)) {
            preferences.putString(activity, "EMAIL_ID", emailAddressText.text.toString())
            // The stored email is read from the on-screen text view, and the verification screen
            // gets a CLASS_TAG naming this fragment and request code 33, which onActivityResult
            // handles.
            AppUtils.startActivityForResultExtra(activity, EmailVerifyCodeActivity::class.java, Bundle(), "CLASS_TAG", "RegistrationFragment", 33, true)
        }
    }

    @Subscribe
    fun onAuthenticationEventError(authenticateEmailErrorEvent: AuthenticateEmailErrorEvent) {
        // ErrorMessages builds the text from the event's code and message, and the snackbar shows
        // it on the coordinator layout so it sits above the form.
        val errorMessage = ErrorMessages.getErrorMessage(activity, authenticateEmailErrorEvent.code, authenticateEmailErrorEvent.message)
        AppUtils.showSnackbarOnLayout(coordinatorLayout, errorMessage, true)
    }

    /**
     * Dispatches every listener wired in resetState by view id; an id with no branch does nothing.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.gender_linear_layout -> {
                AppDialogs(activity, activity!!.resources.getString(R.string.gender), AppUtils.getGenderOptions(), object : DialogCallback {
                    override fun onOptionSelected(selectedIndex: Int, selectData: String, selectDataUrl: String, organization: Organization) {
                        genderText.text = selectData
                    }

                    override fun onPositiveButton() {

                    }

                    override fun onNegativeButton() {

                    }

                    override fun onTextEntered(input: CharSequence) {

                    }
                })
            }

            R.id.linear_rotate_left -> {
                // Rotation adds up in steps of 90 degrees and the rotated view is written to a
                // file at once, so the saved image follows what the panel shows.
                takeProfileImage.rotation = takeProfileImage.rotation - 90
                loadImageFromView(takeProfileImage)
            }

            R.id.linear_rotate_right -> {
                takeProfileImage.rotation = takeProfileImage.rotation + 90
                loadImageFromView(takeProfileImage)
            }

            R.id.text_cancel -> cancelPhotoUpdate()
            R.id.text_accept -> acceptPhoto()
            R.id.text_change -> startCameraOrPicker()

            R.id.profile_image -> {
                AppDialogs(activity, this)
            }

            // Blank is tested after trimming here, while updateNextButtonState tests only for
            // length, so a name made only of whitespace is caught here with a snackbar.
            R.id.next_button -> if (firstNameEdit.text.toString().trim { it <= ' ' }.isEmpty() || lastNameEdit.text.toString().trim { it <= ' ' }.isEmpty()) {
                AppUtils.showSnackbarOnLayout(coordinatorLayout, activity!!.resources.getString(R.string.first_name_and_last_name_should_not_be_blank), true)
            } else {
                submitRegistration()
            }

            R.id.table_layout_country -> {
                AppUtils.hideKeyboardForView(activity, view)
                // The keyboard is hidden first so it does not stay over the picker; the result
                // comes back as request 18.
                AppUtils.startActivityForResultWithAnim(activity, CountrySelectionList::class.java, 18, true)
            }
        }
    }

    /**
     * Builds the terms sentence as plain text, then the styled terms link, then the age
     * confirmation, and sets up the privacy policy link on its own text view.
     */
    private fun setupTermsText() {
        val typeface = ResourcesCompat.getFont(activity!!, R.font.roboto_regular)

        val clickableTCString = SpannableString(getString(R.string.terms_and_conditions))
        clickableTCString.setSpan(TermsClickableSpan(), 0, clickableTCString.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        clickableTCString.setSpan(ForegroundColorSpan(resources.getColor(R.color.link_color)), 0, clickableTCString.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        // The font-family name passed to CustomTypefaceSpan goes with the Roboto Regular typeface
        // loaded above, so the link uses that font while the rest of the sentence keeps the view's
        // own font.
        clickableTCString.setSpan(CustomTypefaceSpan("roboto_regular.ttf", typeface), 0, clickableTCString.length, 0)

        termsText.append(getString(R.string.by_clicking_next_terms_condition))
        termsText.append(" ")
        termsText.append(clickableTCString)
        termsText.append(" ")
        termsText.append(getString(R.string.confirm_thirteen_years))
        // LinkMovementMethod makes the span text clickable, while the actual navigation hangs on
        // the text view's own click listener below.
        termsText.movementMethod = LinkMovementMethod.getInstance()
        termsText.setOnClickListener { onTermsClicked(this@RegistrationFragment, it) }

        val clickableTCPolicyString = SpannableString(getString(R.string.privacy_policy))
        clickableTCPolicyString.setSpan(ForegroundColorSpan(resources.getColor(R.color.link_color)), 0, clickableTCPolicyString.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        clickableTCPolicyString.setSpan(StyleSpan(Typeface.BOLD), 0, clickableTCPolicyString.length, 0)
        clickableTCPolicyString.setSpan(StyleSpan(Typeface.BOLD), 0, clickableTCPolicyString.length, 0)

        privacyPolicyText.append(clickableTCPolicyString)
        privacyPolicyText.movementMethod = LinkMovementMethod.getInstance()
        privacyPolicyText.setOnClickListener { onPrivacyPolicyClicked(this@RegistrationFragment, it) }
    }

    /**
     * Opens the terms screen as an InfoWebViewFragment whose title comes from the
     * terms-and-conditions string.
     */
    private fun onTermsClicked(registrationFragment: RegistrationFragment, view: View) {
        // Blocks repeated taps for a second
        registrationFragment.termsText.isEnabled = false
        // The Handler uses the looper of the calling (main) thread, so enableTermsClick runs on
        // the UI thread about 1000 ms later and taps during that second are ignored.
        Handler().postDelayed({ enableTermsClick(registrationFragment) }, 1000)

        val infoWebViewFragment = InfoWebViewFragment()
        val fragmentTag = InfoWebViewFragment.infoWebViewTag

        val bundle = Bundle()
        val toolbarTitle = registrationFragment.resources.getString(R.string.terms_and_conditions_not_amp)

        // openFragment adds the title to the empty bundle, so the new fragment receives it under
        // INFO_KEY.
        registrationFragment.openFragment(infoWebViewFragment, fragmentTag, bundle, toolbarTitle)
    }

    private fun enableTermsClick(registrationFragment: RegistrationFragment) {
        registrationFragment.termsText.isEnabled = true
    }

    /**
     * Works like onTermsClicked, with the privacy policy text view and title; it too is blocked
     * for 1000 ms.
     */
    private fun onPrivacyPolicyClicked(registrationFragment: RegistrationFragment, view: View) {
        registrationFragment.privacyPolicyText.isEnabled = false
        Handler().postDelayed({ enablePrivacyPolicyClick(registrationFragment) }, 1000)

        val infoWebViewFragment = InfoWebViewFragment()
        val fragmentTag = InfoWebViewFragment.infoWebViewTag

        val bundle = Bundle()
        val toolbarTitle = registrationFragment.resources.getString(R.string.privacy_policy)

        registrationFragment.openFragment(infoWebViewFragment, fragmentTag, bundle, toolbarTitle)
    }

    private fun enablePrivacyPolicyClick(registrationFragment: RegistrationFragment) {
        registrationFragment.privacyPolicyText.isEnabled = true
    }

    /**
     * With no arguments the email stays at its initial empty value and Gravatar data is not read.
     */
    private fun loadEmailFromArguments() {
        if (arguments != null) {
            emailAddress = arguments!!.getString("EMAIL_ID_REGISTRATION")
            emailAddressText.text = emailAddress
            loadGravatarName()
        }
    }

    /**
     * Fills the names and photo from Gravatar arguments; any exception is only printed, so broken
     * arguments leave the form partly filled instead of crashing.
     */
    private fun loadGravatarName() {
        try {
            if (arguments!!.getString("GRAVATAR_NAME_REGISTRATION") != null) {
                val fullName = arguments!!.getString("GRAVATAR_NAME_REGISTRATION")!!
                // The name is split on single spaces: "Ann Lee" gives first name "Ann" and last
                // name "Lee"; a name without a space fills only the first name.
                if (fullName.contains(" ")) {
                    val separated = fullName.split(" ".toRegex()).toTypedArray()
                    firstNameEdit.setText(separated[0])
                    lastNameEdit.setText(separated[1])
                } else {
                    firstNameEdit.setText(fullName)
                }
            }

            if (arguments!!.getString("GRAVATAR_IMAGE_URL_REGISTRATION") != null) {
                // Posting defers the load until profileImage has been laid out, so
                // loadGravatarImage reads its measured height and width and not zeros.
                profileImage.post { loadGravatarImage(this@RegistrationFragment) }

                AppUtils.downloadAndSaveImage(activity, arguments!!.getString("GRAVATAR_IMAGE_URL_REGISTRATION"))
                preferences.putString(activity, "GRAVATAR_IMAGE_URL_REGISTRATION", arguments!!.getString("GRAVATAR_IMAGE_URL_REGISTRATION"))
                // Setting this flag makes submitRegistration send imagePath and store it in the
                // saved registration data even though no photo was taken.
                hasProfileImage = true
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * ImageLoader loads the Gravatar URL into the profile view at the view's current size, using
     * bg_rectangle_white as its placeholder resource.
     */
    private fun loadGravatarImage(registrationFragment: RegistrationFragment) {
        ImageLoader.getInstance().loadImage(registrationFragment.arguments!!.getString("GRAVATAR_IMAGE_URL_REGISTRATION"), registrationFragment.profileImage, registrationFragment.profileImage.height, registrationFragment.profileImage.width, R.drawable.bg_rectangle_white)
    }

    /**
     * Drops the pending photo and hides the update panel; the rotation is set to 360, which draws
     * the same as no rotation.
     */
    private fun cancelPhotoUpdate() {
        takeProfileImage.setImageBitmap(null)
        takeProfileImage.rotation = 360f
        updatePhotoLayout.visibility = View.GONE

        setToolbarTitle(activity!!.resources.getString(R.string.register))
        if (hasProfileImage) {
            // The profile image is written to file again so the saved file matches the profile
            // image still shown, not the discarded photo.
            loadImageFromView(profileImage)
        }
    }

    /**
     * The rotated preview is written to file first, then the file at imagePath is decoded into the
     * profile view.
     */
    private fun acceptPhoto() {
        hasProfileImage = true
        setToolbarTitle(activity!!.resources.getString(R.string.register))

        loadImageFromView(takeProfileImage)
        profileImage.setImageBitmap(BitmapFactory.decodeFile(File(imagePath).absolutePath))
        updatePhotoLayout.visibility = View.GONE

        updateNextButtonState()
    }

    /**
     * Any exception from reading the session bitmap or updating the views is printed and the panel
     * stays hidden.
     */
    private fun showCapturedPhoto() {
        try {
            takeProfileImage.setImageBitmap(UserSession.getInstance()!!.getCapturedBitmap())
            updatePhotoLayout.visibility = View.VISIBLE
            setToolbarTitle(activity!!.resources.getString(R.string.update_photo))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Decodes the cropped image through the content resolver; a null or unreadable URI throws into
     * the catch, so the update panel does not open.
     */
    private fun showGalleryPhoto(uri: Uri?) {
        try {
            val bitmap = MediaStore.Images.Media.getBitmap(activity!!.contentResolver, uri)
            takeProfileImage.setImageBitmap(bitmap)
            updatePhotoLayout.visibility = View.VISIBLE
            setToolbarTitle(activity!!.resources.getString(R.string.update_photo))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Recreates the app folder before every save, so the write does not depend on the folder still
     * existing.
     */
    private fun loadImageFromView(imageView: ImageView) {
        AppUtils.recreateAppFolder(activity)
        AppUtils.saveImageToFile(activity, AppUtils.getBitmapFromView(imageView))
    }

    /**
     * The host must be an AppCompatActivity with a support action bar; otherwise the forced
     * unwraps throw.
     */
    private fun setToolbarTitle(title: String) {
        (activity as AppCompatActivity?)!!.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        (activity as AppCompatActivity?)!!.supportActionBar!!.setDisplayShowHomeEnabled(true)
        (activity as AppCompatActivity?)!!.supportActionBar!!.title = title
    }

    /**
     * Repeats the source of the last photo: after a picker result it opens the picker again under
     * request 1, otherwise the camera overlay under request 2.
     */
    private fun startCameraOrPicker() {
        if (photoFromCamera) {
            AppUtils.pickImage(activity, 1)
        } else {
            AppUtils.startActivityForResultWithAnim(activity, CameraOverlayActivity::class.java, 2, true)
        }
    }

    /**
     * Tests only that the length is not zero, without trimming, so any character in both fields
     * enables the button.
     */
    private fun updateNextButtonState() {
        setNextEnabled(firstNameEdit.text.toString().length != 0 && lastNameEdit.text.toString().length != 0)
    }

    /**
     * Keeps the nextEnabled flag, the enabled state, the alpha (1 or 0.5) and the spoken
     * description in step with each other.
     */
    private fun setNextEnabled(enabled: Boolean) {
        nextEnabled = enabled
        nextButton.isEnabled = nextEnabled
        nextButton.alpha = if (nextEnabled) 1f else 0.5f
        updateNextButtonDescription()
    }

    /**
     * The dimmed case is detected by comparing alpha with 0.5 exactly, so it must match the value
     * setNextEnabled writes.
     */
    private fun updateNextButtonDescription() {
        // A half-transparent next button is announced as dimmed
        val contentDescription = if (nextButton.alpha == 0.5f) {
            resources.getString(R.string.id123_register_by_clicking_dim) + " " + resources.getString(R.string.id123_register_by_clicking_next_button)
        } else {
            resources.getString(R.string.id123_register_by_clicking_next_button)
        }
        nextButton.contentDescription = contentDescription
    }

    /**
     * Both the display name and the code come from AppUtils helpers for the device, replacing the
     * "US" default before any user choice.
     */
    private fun setCountryFromLocale(countryTextView: TextView?) {
        countryTextView!!.text = AppUtils.getCountryName(activity)
        countryShortName = AppUtils.getCountryCode(activity)
    }

    /**
     * Builds the profile and sends the request, then stores the same values locally; any exception
     * in either step shows the generic retry snackbar.
     */
    private fun submitRegistration() {
        try {
            val userAuthenticationData = UserProfile.Builder()
                    .setFirstName(firstNameEdit.text.toString())
                    .setLastName(lastNameEdit.text.toString())
                    .setGender(genderText.text.toString())
                    .setDateOfBirth(dateOfBirth)
                    .setCountry(countryShortName)
                    .build()

            val versionName = AppUtils.getVersionString(activity, false)
            val appType = activity!!.resources.getString(R.string.app_type)
            val authToken = preferences.getString(activity, "AUTH_TOKEN")
            val deviceId = DeviceIdProvider().getDeviceId(activity)
            val deviceName = AppUtils.getDeviceName()

            // The stored auth token and the current region from preferences go with the request,
            // and this fragment is passed as the callback.
            sendRegistrationRequest(activity, "YOUR_APP_ID", versionName, appType, authToken, "register", deviceId, deviceName, userAuthenticationData, imagePath)

            // The sixth stored entry is null when no photo is set and imagePath otherwise,
            // matching the path sendRegistrationRequest sends.
            if (!hasProfileImage) {
                saveRegisteredData(firstNameEdit.text.toString(), lastNameEdit.text.toString(), genderText.text.toString(), dateOfBirth, countryShortName, null)
            } else {
                saveRegisteredData(firstNameEdit.text.toString(), lastNameEdit.text.toString(), genderText.text.toString(), dateOfBirth, countryShortName, imagePath)
            }

        } catch (e: Exception) {
            e.printStackTrace()
            AppUtils.showSnackbarOnLayout(coordinatorLayout, activity!!.resources.getString(R.string.oops_something_went_wrong_try_again), true)
        }
    }

    /**
     * The fragment is added on top of FragmentContainer, not replaced, and put on the back stack
     * under its tag, so back returns to this form.
     */
    private fun openFragment(fragment: Fragment, fragmentTag: String, bundle: Bundle, fragmentTitle: String) {
        val fragmentManager = activity!!.supportFragmentManager
        val transaction = fragmentManager.beginTransaction()

        bundle.putString("INFO_KEY", fragmentTitle)
        fragment.arguments = bundle
        transaction.addToBackStack(fragmentTag)
        transaction.add(R.id.FragmentContainer, fragment)
        transaction.commit()
    }

    /**
     * Stores a list in a fixed order: first name, last name, gender, date of birth, country, image
     * path (which may be null); readers must use the same indices.
     */
    private fun saveRegisteredData(firstName: String, lastName: String, gender: String, dateOfBirth: String, country: String, imageUrl: String?) {
        val registeredData = ArrayList<String?>()
        registeredData.add(firstName)
        registeredData.add(lastName)
        registeredData.add(gender)
        registeredData.add(dateOfBirth)
        registeredData.add(country)
        registeredData.add(imageUrl)
        preferences.putStringList(activity, "REGISTERED_DATA", registeredData)
    }

    /**
     * The only caller passes "register", so the REGISTER analytics event with status "attempt" is
     * the one logged before the request.
     */
    private fun sendRegistrationRequest(context: Context?, appId: String, versionName: String, appType: String, authToken: String, action: String, deviceId: String, deviceName: String, userProfile: UserProfile, imagePath: String) {

        Analytics.logEvent(if (action.equals("register", ignoreCase = true)) Analytics.REGISTER else Analytics.UPDATE_PROFILE, "status", "attempt")

        // Sends the image path only when a profile photo exists; otherwise null is sent whatever
        // imagePath holds.
        val path: String? = if (hasProfileImage) {
            imagePath
        } else {
            null
        }

        // "Android" is passed twice alongside the device id and name, and the region is read from
        // preferences at send time.
        registrationService.authenticateUserWithProfile(context, appId, versionName, appType, authToken, action, deviceId, "Android", deviceName, "Android", userProfile, path, this, preferences.getString(context, "CURRENT_REGION"))

    }
}
