/*
 * Lists regions in a RecyclerView and lets the user pick a region, switch to it or log into it.
 * Each row's look depends on two pieces of state: the DEFAULT_REGION value in
 * SharedPreferenceData, and whether DashboardDatabase holds a user record for that region's code.
 * Tapping a row either reports the position straight to OnRegionSelectListener or, for a stored
 * region that is not the default, first asks for confirmation and then rewrites DEFAULT_REGION and
 * clears CURRENT_REGION. The row's link text also acts as state: when it reads the settings
 * string, tapping it opens SettingsFragment instead of selecting the region.
 */
package adapters

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import app.common.AppDialogs
import app.common.AppUtils
import app.common.CustomTypefaceSpan
import app.common.DialogCallback
import app.db.DashboardDatabase
import app.fragments.MyIdentityFragment
import app.fragments.SettingsFragment
import app.regions.Region
import com.dorbedex.dorbedex.Id123Application
import io.id123.responderid.R
import organizations.Organization
import prefs.SharedPreferenceData

class RegionAdapter(
    mContext: Context,
    regions: ArrayList<Region>?,
    private val listener: OnRegionSelectListener,
    private var databaseHelperDashBoardInfo: DashboardDatabase,
    private val sharedPreferenceData: SharedPreferenceData
) : RecyclerView.Adapter<RegionAdapter.RegionViewHolder>() {

    private val inflater: LayoutInflater = LayoutInflater.from(mContext)
    private val context: Context = mContext
    /**
     * Never null after init, because a null constructor argument becomes an empty list and
     * getItemCount then returns zero.
     */
    private var regions: ArrayList<Region>

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RegionViewHolder {
        val view: View = inflater.inflate(R.layout.item_profile_region, viewGroup, false)
        return RegionViewHolder(view)
    }

    @SuppressLint("UseCompatLoadingForDrawables", "StringFormatInvalid")
    override fun onBindViewHolder(viewHolder: RegionViewHolder, @SuppressLint("RecyclerView") position: Int) {

        viewHolder.nameView.text = regions[position].name
        // The position is stored as a string tag so onItemClick can read it back from the clicked
        // view with toInt.
        viewHolder.rootLayout.tag = "$position"

        viewHolder.rootLayout.setOnClickListener { view -> onItemClick(this, position, view) }

        // Each row takes one of three states. The default region gets a check icon and a hidden
        // link. A region with a stored user record gets a black right arrow and a hidden link. Any
        // other region shows the underlined log-in link and no icon.
        if (sharedPreferenceData.getValue(context, "DEFAULT_REGION") == regions[position].code) {
            // The link stays hidden but still gets the settings text, because onSettingsClick
            // decides what to do by comparing the link text with that string.
            applyRegionStyle(context, viewHolder.loginView, context.resources.getString(R.string.settings))
            viewHolder.loginView.visibility = View.GONE
            viewHolder.selectionIcon.background = context.resources.getDrawable(R.drawable.ic_baseline_check_24)
        } else {
            // if user data exists in the database for this region, show the arrow,
            // else only login is available
            if (databaseHelperDashBoardInfo.hasRecord("iDeeDashboardUserInfo", "region", regions[position].code)) {
                applyRegionStyle(context, viewHolder.loginView, context.resources.getString(R.string.settings))
                viewHolder.loginView.visibility = View.GONE
                viewHolder.selectionIcon.background = context.resources.getDrawable(R.drawable.ic_arrow_right)
                viewHolder.selectionIcon.background.setTint(context.resources.getColor(R.color.black_color))
            } else {
                applyRegionStyle(context, viewHolder.loginView, context.resources.getString(R.string.log_in))
                viewHolder.loginView.visibility = View.VISIBLE
                // Clearing the background matters for recycled holders that showed a check or an
                // arrow when last bound.
                viewHolder.selectionIcon.background = null
            }
        }
        // The text that applyRegionStyle set above decides what this listener does in
        // onSettingsClick.
        viewHolder.loginView.setOnClickListener { view -> onSettingsClick(viewHolder, this, position, view) }
    }

    /**
     * Clears the view, then sets one SpannableString whose black colour, Roboto Regular typeface
     * and underline spans all run from 0 to value.length.
     */
    private fun applyRegionStyle(
        context: Context,
        textView: TextView,
        value: String
    ) {
        textView.text = ""
        // Id123Application.getInstance() must be set before any row binds.
        val robotoRegular = ResourcesCompat.getFont(Id123Application.getInstance()!!, R.font.roboto_regular)
        val tvValue = SpannableString(value)
        tvValue.setSpan(ForegroundColorSpan(context.resources.getColor(R.color.black_color)), 0, tvValue.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        tvValue.setSpan(CustomTypefaceSpan("roboto_regular.ttf", robotoRegular), 0, tvValue.length, 0)
        tvValue.setSpan(UnderlineSpan(), 0, tvValue.length, 0)
        textView.text = tvValue
    }

    override fun getItemCount(): Int {
        return regions.size
    }

    /**
     * Chooses by region code. A code missing from getUserRegions goes straight to the listener. A
     * stored code that differs from DEFAULT_REGION opens a confirmation dialog. Tapping the
     * current default region does nothing.
     */
    private fun onItemClick(adapter: RegionAdapter, position: Int, view: View) {
        val pos = (view.tag as String).toInt()
        val regionAdded = databaseHelperDashBoardInfo.getUserRegions()
        if (!regionAdded.contains(adapter.regions[position].code)) {
            adapter.listener.onRegionSelected(pos)
        } else if (adapter.sharedPreferenceData.getValue(adapter.context, "DEFAULT_REGION") != adapter.regions[position].code) {
            // Only the positive button acts in this dialog; the option, text and negative
            // callbacks are left empty.
            AppDialogs(
                adapter.context,
                adapter.context.resources.getString(R.string.switch_active_region),
                adapter.context.resources.getString(R.string.do_you_want_to_switch_to, adapter.regions[position].name),
                adapter.context.resources.getString(R.string.yes_continue),
                adapter.context.resources.getString(android.R.string.cancel),
                object : DialogCallback {
                    override fun onOptionSelected(
                        requestCode: Int,
                        selectData: String,
                        selectDataUrl: String,
                        organization: Organization
                    ) {
                    }

                    override fun onTextEntered(input: CharSequence) {}

                    override fun onPositiveButton() {
                        // The new default is saved and CURRENT_REGION is removed before the
                        // listener runs, so the listener already sees the updated preferences.
                        adapter.sharedPreferenceData.setValue(adapter.context, "DEFAULT_REGION", adapter.regions[position].code)
                        adapter.sharedPreferenceData.removeValue(adapter.context, "CURRENT_REGION")
                        adapter.listener.onRegionSelected(pos)
                    }

                    override fun onNegativeButton() {

                    }
                },
                false
            )
        }
    }

    /**
     * Routes on the link's displayed text rather than on stored state: the settings string opens
     * settings, and any other text, such as the log-in string, reports the position to the
     * listener.
     */
    private fun onSettingsClick(holder: RegionViewHolder, adapter: RegionAdapter, position: Int, view: View) {

        if (holder.loginView.text.toString() == adapter.context.resources.getString(R.string.settings)) {
            // With more than one stored user row, SettingsFragment opens under the user-profile
            // tag and receives this region's code as CURRENT_REGION. With one row or an empty
            // table, it opens without a region.
            if (adapter.databaseHelperDashBoardInfo.countRows("iDeeDashboardUserInfo") > 1) {
                val fragment = SettingsFragment()
                AppUtils.replaceFragmentWithFragmentTag(
                    fragment,
                    MyIdentityFragment.userProfileTag,
                    adapter.context,
                    Bundle(),
                    "CURRENT_REGION",
                    adapter.regions[position].code
                )
            } else {
                // This branch needs the adapter's context to be a FragmentActivity, or the cast
                // throws ClassCastException.
                AppUtils.replaceFragment(
                    SettingsFragment(),
                    adapter.context as FragmentActivity,
                    SettingsFragment.getTitle()
                )
            }
        } else {
            adapter.listener.onRegionSelected(position)
        }
    }

    /**
     * Each view lookup is asserted non-null, so a row layout that lacks any of the four ids fails
     * as soon as the holder is created.
     */
    inner class RegionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val nameView: TextView
        val rootLayout: ConstraintLayout
        var selectionIcon: ImageView
        val loginView: TextView

        init {
            nameView = itemView.findViewById(R.id.tv_card_name)!!
            rootLayout = itemView.findViewById(R.id.root_layout)!!
            selectionIcon = itemView.findViewById(R.id.iv_selection)!!
            loginView = itemView.findViewById(R.id.tv_login)!!
        }
    }

    /**
     * Receives the adapter position of the chosen region. It is called from unstored-region taps,
     * the confirmed switch dialog and the log-in link.
     */
    interface OnRegionSelectListener {
        fun onRegionSelected(selectedRegionPosition: Int)
    }

    init {
        if (regions != null) {
            this.regions = regions
        } else {
            this.regions = arrayListOf()
        }
    }
}
