/*
 * Shows usage statistics for the app (update date, last launch, launch count, last review popup,
 * version) and hides a reset gesture behind them. inflateView drives setup in order: bindViews
 * fills the view fields, resetState builds the sensor manager and shake detector, then the toolbar
 * is set up and updateStatsText fills the text. onResume and onPause register and unregister the
 * detector. A shake opens a PIN dialog, and the static dialog helpers share the dialogShowing flag
 * with the fragment so repeated shakes never stack dialogs.
 */
package app.fragments

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import analytics.Analytics
import app.common.AppUtils
import app.common.DateFormatter
import app.common.ResetHelper
import app.common.ShakeDetector
import io.id123.responderid.R
import prefs.SharedPreferenceData
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat

class AppStatsFragment : BaseFragment() {
    private lateinit var toolbar: Toolbar
    private var sensorManager: SensorManager? = null
    private var accelerometer: Sensor? = null
    private var shakeDetector: ShakeDetector? = null
    private var preferences: SharedPreferenceData? = null
    /**
     * Set true only after a PIN dialog is shown, and cleared by either dialog button, so shakes
     * while the dialog is open are ignored.
     */
    private var dialogShowing: Boolean = false
    /**
     * These text views are assigned in bindViews and dereferenced with !! in updateStatsText, so
     * bindViews must run first.
     */
    private var appUpdatedDateText: TextView? = null
    private var launchDateText: TextView? = null
    private var launchCountText: TextView? = null
    private var reviewPopupText: TextView? = null
    private var appVersionText: TextView? = null

    companion object {
        @JvmField
        var sDefaultText = ""
        /**
         * Does nothing while a dialog is already showing; otherwise builds a non-cancelable dialog
         * with one text field and Reset/Cancel buttons.
         */
        private fun showResetPinDialog(
            appStatsFragment: AppStatsFragment,
            count: Int
        ) {
            if (!appStatsFragment.dialogShowing) {
                val context = appStatsFragment.getContext()
                // A detached fragment has no context, which leaves the builder null.
                val builder = if (context == null) null else AlertDialog.Builder(context)
                builder?.setCancelable(false)
                // The fragment's view is passed only for layout parameters; attachToRoot is false,
                // so the inflated layout goes into the dialog alone.
                val customLayout: View = LayoutInflater.from(appStatsFragment.getContext()).inflate(
                    R.layout.dialog_text_input,
                    appStatsFragment.getView() as ViewGroup?,
                    false
                )
                val editText = customLayout.findViewById<EditText>(R.id.tv_input_text)!!
                builder?.setView(customLayout)
                builder?.setPositiveButton(R.string.reset) { dialog, which ->
                    onResetPinConfirmed(appStatsFragment, editText, dialog, which)
                }
                builder?.setNegativeButton(android.R.string.cancel) { dialog, which ->
                    onResetPinCancelled(appStatsFragment, editText, dialog, which)
                }
                val dialog = builder?.create()
                // The title feature is requested on the created dialog before show(), because
                // window features cannot be requested after the content is set.
                dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
                val window = dialog?.window!!
                // FLAG_SECURE keeps the dialog out of screenshots and non-secure displays.
                window.setFlags(
                    WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE
                )
                dialog!!.show()
                // The buttons are recolored after show() because AlertDialog returns its buttons
                // only once the dialog has been shown.
                dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                    .setTextColor(
                        appStatsFragment.getResources().getColor(R.color.non_invertible_black_color)
                    )
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                    .setTextColor(
                        appStatsFragment.getResources().getColor(R.color.non_invertible_black_color)
                    )
                editText.requestFocus()
                appStatsFragment.dialogShowing = true
            }
        }

        /**
         * Runs when Reset is tapped; the flag is cleared first so a later shake can open a new
         * dialog whatever the outcome.
         */
        private fun onResetPinConfirmed(
            appStatsFragment: AppStatsFragment,
            editText: EditText,
            dialog: android.content.DialogInterface,
            which: Int
        ) {
            appStatsFragment.dialogShowing = false
            // The predicate trims every leading and trailing character up to space, so "  abc\n"
            // becomes "abc".
            val pinText: String = editText.text.toString().trim { it <= ' ' }
            // Only an exact match with the fixed string takes the reset branch; any other input,
            // including empty, builds the invalid PIN toast.
            val toast: Toast = when (pinText) {
                "1.1.31.107" -> {
                    ResetHelper().reset(appStatsFragment.getActivity(), appStatsFragment.preferences)
                    Analytics.logEvent(
                        Analytics.EVENT_RESET_PIN,
                        null,
                        null
                    )
                    // Refreshes the stats so the screen shows the values read after the reset.
                    appStatsFragment.updateStatsText()
                    Toast.makeText(
                        appStatsFragment.getActivity(),
                        "" + appStatsFragment.getResources()
                            .getString(R.string.pin_reset_successful),
                        Toast.LENGTH_SHORT
                    )
                }
                else -> Toast.makeText(
                    appStatsFragment.getActivity(),
                    appStatsFragment.getActivity()?.resources?.getString(
                        R.string.invalid_pin
                    ),
                    Toast.LENGTH_SHORT
                )
            }
            // Whichever toast the branch built is shown once here.
            toast.show()
        }

        private fun onResetPinCancelled(
            appStatsFragment: AppStatsFragment,
            editText: EditText,
            dialog: android.content.DialogInterface,
            which: Int
        ) {
            // Hides the keyboard before cancelling, then clears the flag so the next shake can
            // open a dialog again.
            AppUtils.hideKeyboardForView(appStatsFragment.getActivity(), editText)
            dialog.cancel()
            appStatsFragment.dialogShowing = false
        }
    }

    /**
     * Each value is formatted from a string: concatenating with "" turns the returned timestamp or
     * counter into text, and a null preferences yields the text "null".
     */
    @SuppressLint("SetTextI18n")
    private fun updateStatsText() {
        val dateFormatter = DateFormatter()
        appUpdatedDateText!!.setText(
            dateFormatter.format(AppUtils.getAppVersionTimestamp(getActivity()!!))
        )
        launchDateText!!.setText(
            dateFormatter.format(
                "" + preferences?.getTimestamp(
                    getActivity(),
                    "LAST_LAUNCH_DATE_TIMESTAMP"
                )
            )
        )
        reviewPopupText!!.setText(
            dateFormatter.format(
                "" + preferences?.getTimestamp(
                    getActivity(),
                    "LAST_POPUP_DISPLAY_TIMESTAMP"
                )
            )
        )
        appVersionText!!.setText(AppUtils.getVersionString(getActivity(), false))
        launchCountText!!.setText(
            "" + preferences?.getCounter(getActivity(), "COUNTER")
        )
    }

    /**
     * Requires the activity to be an AppCompatActivity with a support action bar, otherwise the !!
     * calls throw.
     */
    private fun setupToolbar(title: String) {
        (getActivity() as AppCompatActivity?)?.getSupportActionBar()!!.setDisplayHomeAsUpEnabled(true)
        (getActivity() as AppCompatActivity?)?.getSupportActionBar()!!.setDisplayShowHomeEnabled(true)
        (getActivity() as AppCompatActivity?)?.getSupportActionBar()!!.setTitle(title)
        toolbar.contentDescription = title
        // Marks the toolbar as an accessibility heading, with the title as its spoken description.
        ViewCompat.setAccessibilityHeading(toolbar, true)
    }

    override fun resetState() {
        super.resetState()
        // resetState runs inside inflateView, before onResume, so the manager and sensor exist when the
        // listener is registered.
        sensorManager = getActivity()?.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // getDefaultSensor returns null when the device has no accelerometer.
        accelerometer = sensorManager!!.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)

        // A new detector is made on each call; its listener forwards every shake to
        // showResetPinDialog with this fragment.
        shakeDetector = ShakeDetector()
        shakeDetector!!.setOnShakeListener(object : ShakeDetector.OnShakeListener {
            override fun onShake(count: Int) {
                showResetPinDialog(this@AppStatsFragment, count)
            }
        })
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clearing removes items added by the activity or other fragments, so this screen shows no
        // options.
        menu.clear()
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onPause() {
        // Paired with registration in onResume, so shakes are detected only between onResume and onPause.
        sensorManager!!.unregisterListener(shakeDetector)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // SENSOR_DELAY_UI asks for readings at a rate suited to user interface updates.
        sensorManager!!.registerListener(
            shakeDetector, accelerometer,
            SensorManager.SENSOR_DELAY_UI
        )
    }

    override fun bindViews(view: View?) {
        // The toolbar is looked up through requireActivity(), not in the inflated view.
        toolbar = requireActivity().findViewById(R.id.toolbar)!!
        appUpdatedDateText = view!!.findViewById(R.id.tv_app_updated_date)
        launchDateText = view.findViewById(R.id.tv_app_lounched_date)
        launchCountText = view.findViewById(R.id.tv_app_lounched_count)
        reviewPopupText = view.findViewById(R.id.tv_app_review_popup)
        appVersionText = view.findViewById(R.id.tv_app_version)
        // Preferences are created here, so updateStatsText and the reset branch have an instance
        // once inflateView has run.
        preferences = SharedPreferenceData()
    }

    override fun inflateView(
        inflater: LayoutInflater?,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view: View = inflater!!.inflate(
            R.layout.fragment_app_stats, container, false
        )
        // The order matters: resetState, setupToolbar and updateStatsText all use fields that
        // bindViews sets.
        bindViews(view)
        resetState()
        setHasOptionsMenu(true)
        val title: String = getResources().getString(R.string.app_stats)
        setupToolbar(title)
        updateStatsText()
        return view
    }
}
