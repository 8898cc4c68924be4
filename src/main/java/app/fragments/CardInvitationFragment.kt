/*
 * Shows the user's card invitations in a paged, pull-to-refresh list. Rows stored in the local
 * dashboard database are shown first, then replaced by pages fetched from the server. Tapping a
 * row starts an invitation request for that invitation's region, and the organisation reply
 * decides what happens next: an SSO sign-in, an email check that leads to token login or the
 * region login screen, or a direct card action through the adapter. Server replies arrive as Otto
 * events in the @Subscribe methods, which read shared fields such as selectedPosition,
 * selectedFlag, selectedDataUrl, currentEmail, offset and organization, so the tap handlers must
 * set these before the matching reply comes in. The CURRENT_REGION preference holds the region of
 * the invitation being acted on: it is written before a flow starts, cleared on cancel or error,
 * and moved into DEFAULT_REGION after a successful registration.
 */
package app.fragments

import android.app.ProgressDialog
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import adapters.InvitationListAdapter
import app.auth.AutoRegistrationErrorEvent
import app.auth.CheckUserErrorEvent
import app.auth.CheckSuccessEvent
import app.auth.RegisterSuccessEvent
import app.cardinvitation.CardInvitationErrorEvent
import app.cardinvitation.CardInvitationResponseEvent
import app.cardinvitation.InvitationRequest
import app.cardupdate.CardUpdateErrorEvent
import app.cardupdate.CardUpdateRequest
import app.cardupdate.CardUpdateResponseEvent
import app.cardupdate.InvitationListener
import app.common.AppUtils
import app.common.AppDialogs
import app.common.DateFormatter
import app.common.DialogCallback
import app.common.ErrorMessages
import app.common.ThreeButtonDialog
import app.common.WaitDialog
import app.db.DashboardDatabase
import app.notification.NotificationListener
import app.notification.NotificationRepository
import app.notification.model.Notification
import app.organisation.OrganisationErrorEvent
import app.organisation.OrganisationResponseEvent
import app.registration.RegistrationListener
import cards.IssueCardResponse
import com.dorbedex.dorbedex.Id123Application
import io.id123.responderid.R
import java.net.URLDecoder
import java.util.ArrayList
import java.util.Objects
import analytics.Analytics
import app.organisation.EmailSignUpRequester
import invitation.CardInvitation
import model.UserInfo
import organizations.Organization
import prefs.SharedPreferenceData
import session.UserSession
import adapters.EmailPopupListAdapter
import app.common.DeviceIdProvider
import com.squareup.otto.Subscribe

/**
 * The fragment fills several listener roles at once, and the overrides below are the entry points
 * the adapter and request helpers call back into.
 */
class CardInvitationFragment : BaseFragment(), InvitationListener, NotificationListener,
    IssueCardResponse, RegistrationListener {
    /**
     * Blocking wait dialog. showProgress creates it when no paged load is running, hideProgress
     * dismisses it, and it stays null until the first such call.
     */
    private var progressDialog: ProgressDialog? = null
    private lateinit var progressView: ProgressBar
    private lateinit var cardInvitationListView: ListView
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var coordinatorLayout: CoordinatorLayout
    private lateinit var emailIdText: TextView
    private lateinit var noInvitationNoteText: TextView
    private lateinit var noCardInvitationLayout: LinearLayout
    private lateinit var cardInvitationListLayout: LinearLayout
    /**
     * True while a scroll-triggered page load runs. It makes showProgress() use the inline
     * progressView instead of a dialog and makes onRefreshRequested ignore pulls. clearErrors
     * resets it.
     */
    private var showProgress = false
    /**
     * False from a pull refresh until a list reply or error arrives. While it is false,
     * showProgress and clearErrors do nothing and hideProgress leaves progressView as it is.
     */
    private var dataLoaded = false
    /**
     * Set by loadMore before a page request. While it is set, an empty page does not wipe the
     * cached rows or the stored table. It is reset when an empty page arrives and stored rows
     * remain.
     */
    private var hasNoMoreData = false
    /**
     * Index into cardInvitations of the invitation being acted on. Many reply handlers index the
     * list with it, so it must stay valid until their event arrives.
     */
    private var selectedPosition = 0
    /**
     * Rebuilt from preferences each time showNoInvitations runs.
     */
    private var emailList: List<String?>? = null
    private var selectedData: String? = null
    /**
     * Set by onInvitationClick or onRegionNotFound. onRegionChanged and the organisation handler
     * unwrap it with !!, so they throw if neither ran first.
     */
    private var selectedFlag: Boolean? = null
    /**
     * Invitation url from the last row tap or region dialog. The email popup and
     * onInstituteSelectedSso read it later.
     */
    private var selectedDataUrl: String? = null
    /**
     * Auth token from the last email check reply, cleared again when that check fails.
     */
    private var authToken: String? = null
    private lateinit var organization: Organization
    private lateinit var relativeEmailSelectionPopup: RelativeLayout
    private lateinit var emailListView: ListView
    private lateinit var cancelButton: TextView
    /**
     * Email used for the next checkEmail call. onServerEvent compares it with the invitation's own
     * email to pick the login path.
     */
    private var currentEmail: String? = ""
    private var pendingRegion: String? = ""
    /**
     * View holder of the tapped row, handed back to the adapter's handleCardAction.
     */
    private var selectedCallback: InvitationListAdapter.InvitationViewHolder? = null
    private lateinit var toolbar: Toolbar
    private lateinit var dashboardDatabase: DashboardDatabase
    private lateinit var cardInvitationAdapter: InvitationListAdapter
    /**
     * Number of rows already loaded. Zero means a first page or a refresh, which makes the list
     * reply replace the rows rather than append to them.
     */
    private var offset = 0
    /**
     * Last bottom index that triggered loadMore, so repeated onScroll calls at the same end fire
     * only one request.
     */
    private var lastScrollPosition = 0
    /**
     * These request helpers are created with the fragment and reused for every call.
     */
    private var cardInvitationRequest = InvitationRequest()
    private var cardUpdateRequest = CardUpdateRequest()
    private var sharedPreferenceData = SharedPreferenceData()
    /**
     * Cleared when an empty page comes back while stored rows remain; a pull refresh sets it
     * again.
     */
    private var canLoadMore = true
    private var emptyValue = ""

    override fun inflateView(
        inflater: LayoutInflater?,
        group: ViewGroup?,
        bundle: Bundle?
    ): View {
        // The inflater is forced non-null, and bindViews must run before anything touches the
        // lateinit views.
        val view = inflater!!.inflate(R.layout.fragment_card_invitation, group, false)
        bindViews(view)
        val string = requireActivity().resources.getString(R.string.card_invitation)
        setupToolbar(string)
        // The database and adapter are created here, so every handler that uses them depends on
        // inflateView having run.
        dashboardDatabase = DashboardDatabase(activity)
        // The adapter receives the same cardInvitations instance that setCardInvitationsList later
        // refills in place.
        cardInvitationAdapter = InvitationListAdapter(
            activity, cardInvitations, this, this, this,
            coordinatorLayout, this, dashboardDatabase
        )
        cardInvitationListView.adapter = cardInvitationAdapter
        // Stored rows are shown at once so the screen is not blank while the first page loads.
        // With no stored rows the no-invitations view is shown instead.
        if (dashboardDatabase.cardInvitations.size > 0) {
            val cardInvitations = dashboardDatabase.cardInvitations
            setCardInvitationsList(cardInvitations)
        }
        if (dashboardDatabase.cardInvitations.size == 0) {
            showNoInvitations()
        }
        // Always starts from the first page. Without network nothing is fetched and the stored
        // rows stay on screen.
        offset = 0
        if (AppUtils.isNetworkConnected(activity)) {
            val s = AppUtils.getVersionString(activity, false)
            val string2 = resources.getString(R.string.app_type)
            val userToken = sharedPreferenceData.getString(activity, "USER_TOKEN")
            val deviceToken = sharedPreferenceData.getString(activity, "DEVICE_TOKEN")
            fetchCardInvitations(s, string2, userToken, deviceToken, offset)
        }
        swipeRefreshLayout.setOnRefreshListener { onRefreshRequested() }
        // The onScroll arguments are firstVisibleItem, visibleItemCount and totalItemCount. With 5
        // rows visible from index 5 of 10, 5 + 5 equals 10, so the bottom is reached;
        // lastScrollPosition becomes 10 and later calls at 10 do not request again.
        cardInvitationListView.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(absListView: AbsListView, i2: Int) {}
            override fun onScroll(absListView: AbsListView, i2: Int, i3: Int, i4: Int) {
                val i5 = i2 + i3
                if (i5 == i4) {
                    if (lastScrollPosition != i5) {
                        lastScrollPosition = i5
                        loadMore()
                    }
                }
            }

            // Requests the next page once the end of the list has been reached
            private fun loadMore() {
                // Paging needs at least 5 rows in the list, no pull refresh in progress and
                // canLoadMore still set.
                if ((!swipeRefreshLayout.isRefreshing
                            && cardInvitations.size >= 5)
                    && canLoadMore
                ) {
                    if (AppUtils.isNetworkConnected(requireActivity())) {
                        // showProgress sends the progress callbacks to the inline bar, and
                        // hasNoMoreData keeps an empty page from clearing the stored rows.
                        showProgress = true
                        hasNoMoreData = true
                        // The new offset is the current row count. With 10 rows shown, the next
                        // request asks for 10 rows starting at row 10.
                        offset = Integer.valueOf("" + countInvitations(cardInvitations))
                        val s = AppUtils.getVersionString(activity, false)
                        val string2 = resources.getString(R.string.app_type)
                        val userToken =
                            sharedPreferenceData.getString(activity, "USER_TOKEN")
                        val deviceToken =
                            sharedPreferenceData.getString(activity, "DEVICE_TOKEN")
                        fetchCardInvitations(s, string2, userToken, deviceToken, offset)
                    }
                }
            }
        })
        return view
    }

    override fun bindViews(view: View?) {
        // The toolbar belongs to the activity, not to the inflated view, so it is looked up there.
        toolbar = requireActivity().findViewById(R.id.toolbar)
        cardInvitationListView = view!!.findViewById(R.id.list_view)
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout)
        coordinatorLayout = view.findViewById(R.id.coordinatorLayout)
        progressView = view.findViewById(R.id.progress_view)
        cardInvitationListLayout = view.findViewById(R.id.linear_list_view)
        noCardInvitationLayout = view.findViewById(R.id.linear_no_card_invitation)
        emailIdText = view.findViewById(R.id.email_id)
        noInvitationNoteText = view.findViewById(R.id.tv_no_invitation_note)
        cancelButton = view.findViewById(R.id.button_cancel)
        // Cancel only hides the email popup. The popup view is assigned a few lines later, but the
        // listener reads it only when clicked, after bindViews has finished.
        cancelButton.setOnClickListener { relativeEmailSelectionPopup.visibility = View.GONE }
        relativeEmailSelectionPopup =
            view.findViewById(R.id.relative_email_selection_popup)
        emailListView = view.findViewById(R.id.lv_email)
    }

    /**
     * Needs the host to be an AppCompatActivity with a support action bar, otherwise the !!
     * throws. The title also becomes the toolbar's content description, and the toolbar is marked
     * as an accessibility heading.
     */
    private fun setupToolbar(s: String) {
        val appCompatActivity = activity as AppCompatActivity?
        appCompatActivity!!.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        appCompatActivity.supportActionBar!!.setDisplayShowHomeEnabled(true)
        appCompatActivity.supportActionBar!!.title = s
        toolbar.contentDescription = s
        ViewCompat.setAccessibilityHeading(toolbar, true)
    }

    /**
     * Pull-to-refresh handler. offset is reset even when the pull is ignored because a paged load
     * is running.
     */
    private fun onRefreshRequested() {
        offset = 0
        if (!showProgress) {
            canLoadMore = true
            if (!AppUtils.isNetworkConnected(requireActivity())) {
                // Without network the spinner stops at once and the error message for code ENO01
                // is shown.
                swipeRefreshLayout.isRefreshing = false
                AppUtils.showSnackbarOnLayout(
                    coordinatorLayout,
                    ErrorMessages.getErrorMessage(activity, "ENO01", ""),
                    true
                )
            } else {
                // Clearing dataLoaded keeps the wait dialog and the inline bar hidden while the
                // swipe spinner shows; the list reply or error sets it back.
                dataLoaded = false
                val s = AppUtils.getVersionString(activity, false)
                val string = resources.getString(R.string.app_type)
                val userToken = sharedPreferenceData.getString(activity, "USER_TOKEN")
                val deviceToken = sharedPreferenceData.getString(activity, "DEVICE_TOKEN")
                fetchCardInvitations(s, string, userToken, deviceToken, offset)
            }
        }
    }

    /**
     * Requests 10 invitations starting at row i2, for DEFAULT_REGION and every email id the
     * dashboard database holds. s and s2 are the version string and the app type.
     */
    private fun fetchCardInvitations(s: String, s2: String, userToken: String?, deviceToken: String?, i2: Int) {
        val emailIds = AppUtils.getDashboardIds(dashboardDatabase)
        cardInvitationRequest.getCardInvitations(activity, "responderid123", s, s2, userToken, deviceToken, 10, i2, sharedPreferenceData.getString(context, "DEFAULT_REGION"), emailIds, this)
    }

    /**
     * Sends an action for one invitation, such as view from the open paths or archive, together
     * with the current DEFAULT_REGION.
     */
    private fun sendCardUpdateRequest(
        versionName: String,
        appType: String,
        userToken: String?,
        deviceToken: String?,
        invitationId: String?,
        action: String?
    ) {
        cardUpdateRequest.updateCardInvitation(
            activity,
            "responderid123",
            versionName,
            appType,
            userToken,
            deviceToken,
            invitationId,
            action,
            this,
            sharedPreferenceData.getString(activity, "DEFAULT_REGION")
        )
    }

    /**
     * Returns the row count as a string, which loadMore turns back into an int for the offset: 20
     * rows give "20", which becomes 20. A null list throws.
     */
    private fun countInvitations(cardInvitations: ArrayList<CardInvitation>?): String? {
        return cardInvitations!!.size.toString()
    }

    /**
     * Logs in with the auth token from the email check and the token taken from the invitation
     * link. It passes Android for the platform values, along with CURRENT_REGION and the
     * card-invite tag.
     */
    private fun loginWithEmail(
        context: Context,
        appName: String,
        versionName: String,
        appType: String,
        authToken: String,
        token: String,
        deviceId: String,
        deviceName: String
    ) {
        responseHelper.loginWithToken(
            context, appName, versionName, appType, authToken, token, deviceId, "Android",
            deviceName, "Android", this,
            sharedPreferenceData.getString(context, "CURRENT_REGION"), "card-invite"
        )
    }

    /**
     * Checks the email against CURRENT_REGION. Any exception raised while sending is printed and
     * dropped.
     */
    private fun checkEmail(
        context: Context,
        appName: String,
        versionName: String,
        appType: String,
        email: String,
        deviceId: String
    ) {
        try {
            responseHelper.loginEmail(
                context, appName, versionName, appType, email, "email", deviceId, this,
                sharedPreferenceData.getString(context, "CURRENT_REGION")
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * region defaults to CURRENT_REGION, so a caller that does not pass it must write that
     * preference first, as onPopupOptionClick and the email popup do. Every caller here passes an
     * empty query.
     */
    private fun startInvitationFlow(
        context: Context,
        appName: String,
        versionName: String,
        appType: String,
        query: String,
        deviceId: String,
        dataUrl: String,
        templateId: String,
        region: String = sharedPreferenceData.getString(context, "CURRENT_REGION")
    ) {
        try {
            organisationRequest.requestInvite(
                context, appName, versionName, appType, query, deviceId, dataUrl, templateId,
                this, region
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Handles the three buttons of the region dialog for invitation i2. s is the url given to
     * onRegionNotFound.
     */
    private fun onPopupOptionClick(i2: Int, s: String?, z: Boolean, view: View) {
        when (view.id) {
            // Cancel drops the region that onRegionNotFound wrote.
            R.id.btn_cancel -> sharedPreferenceData.putString(activity, "CURRENT_REGION", "")
            R.id.btn_change_email -> {
                // Change email opens the email popup for the invitation's region.
                val region = cardInvitations[i2].region
                showEmailSelection(region, i2, z)
            }
            R.id.btn_continue -> {
                // Continue uses the invitation's own email, so onServerEvent later takes the
                // same-email path.
                currentEmail = cardInvitations[i2].email
                sharedPreferenceData.putString(activity, "CURRENT_REGION", cardInvitations[i2].region)
                val fragmentActivity = requireActivity()
                val versionName = AppUtils.getVersionString(activity, false)
                val xApp = requireActivity().resources.getString(R.string.app_type)
                val udid = DeviceIdProvider().getDeviceId(activity)
                val dataUrl = s!!
                val templateId = cardInvitations[i2].templateId
                startInvitationFlow(fragmentActivity, "responderid123", versionName, xApp, "", udid, dataUrl, templateId)
            }
            else -> {
            }
        }
    }

    /**
     * Runs when the organisation requires SSO. A new invitation is first marked as viewed, and the
     * update reply then opens its link. An invitation that is not new has its link opened now,
     * which needs network.
     */
    private fun onInstituteSelectedSso(position: Int, data: String?, dataUrl: String?, flag: Boolean) {
        try {
            if (cardInvitations[position].status.equals("new", ignoreCase = true)) {
                saveInt(cardInvitations[position].link, position)
                val invitationId = cardInvitations[position].invitationId
                sendInvitationAction(invitationId, "view")
            } else if (AppUtils.isNetworkConnected(activity)) {
                UserSession.getInstance()!!.refreshCards = true
                if (!AppUtils.isEmptyOrNull(cardInvitations[position].link)) {
                    AppUtils.openUrl(activity, cardInvitations[position].link)
                }
            } else {
                AppUtils.showSnackbarOnLayout(
                    coordinatorLayout,
                    ErrorMessages.getErrorMessage(activity, "ENO01", null),
                    true
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Makes the same choice as onInstituteSelectedSso for an invitation object. Status new, in any
     * letter case, sends the view action. Otherwise, when online, refreshCards is set and the link
     * opens directly.
     */
    private fun openInvitation(invitation: CardInvitation, position: Int) {
        if (invitation.status.equals("new", ignoreCase = true)) {
            saveInt(invitation.link, position)
            val invitationId = invitation.invitationId
            sendInvitationAction(invitationId, "view")
        } else if (AppUtils.isNetworkConnected(activity)) {
            UserSession.getInstance()!!.refreshCards = true
            if (!AppUtils.isEmptyOrNull(invitation.link)) {
                AppUtils.openUrl(activity, invitation.link)
            }
        } else {
            AppUtils.showSnackbarOnLayout(
                coordinatorLayout,
                ErrorMessages.getErrorMessage(activity, "ENO01", null),
                true
            )
        }
    }

    /**
     * Asks before leaving for SSO sign-in. If a user-info row already exists for the invitation's
     * region, the same-region message is used; otherwise the message names the region.
     */
    private fun showSsoLoginDialog(event: OrganisationResponseEvent) {
        if (dashboardDatabase.hasRecord(
                "iDeeDashboardUserInfo",
                "region",
                cardInvitations[selectedPosition].region
            )
        ) {
            val message = requireActivity().resources
                .getString(R.string.sso_organization_login_message_same_region)
            val ok = requireActivity().resources.getString(R.string.ok)
            val cancel = requireActivity().resources.getString(R.string.cancel)
            val callback = object : DialogCallback {
                override fun onTextEntered(input: CharSequence) {}

                override fun onOptionSelected(
                    i2: Int,
                    selectData: String,
                    selectDataUrl: String,
                    organization: Organization
                ) {
                }

                // OK marks the dashboard for reload and opens the SSO URL built for
                // selectedPosition and the reply's organization.
                override fun onPositiveButton() {
                    UserSession.getInstance()!!.reloadDashboard = true
                    val url = AppUtils.buildSsoSignInUrl(
                        activity,
                        selectedPosition,
                        event.response.organization,
                        sharedPreferenceData
                    )
                    AppUtils.openUrl(activity, url)
                }

                // Cancel only clears isSwitchCurrentRegion, and nothing else is sent.
                override fun onNegativeButton() {
                    UserSession.getInstance()!!.isSwitchCurrentRegion = false
                }
            }
            AppDialogs(activity, "", message, ok, cancel, callback)
        } else {
            val message = requireActivity().resources.getString(
                R.string.sso_region_dialog_message,
                dashboardDatabase.getRegionByAbbr(cardInvitations[selectedPosition].region).name
            )
            val ok = requireActivity().resources.getString(R.string.ok)
            val cancel = requireActivity().resources.getString(R.string.cancel)
            val callback = object : DialogCallback {
                override fun onTextEntered(input: CharSequence) {}

                override fun onOptionSelected(
                    i2: Int,
                    selectData: String,
                    selectDataUrl: String,
                    organization: Organization
                ) {
                }

                override fun onPositiveButton() {
                    UserSession.getInstance()!!.reloadDashboard = true
                    val url = AppUtils.buildSsoSignInUrl(
                        activity,
                        selectedPosition,
                        event.response.organization,
                        sharedPreferenceData
                    )
                    AppUtils.openUrl(activity, url)
                }

                override fun onNegativeButton() {
                    UserSession.getInstance()!!.isSwitchCurrentRegion = false
                }
            }
            AppDialogs(activity, "", message, ok, cancel, callback)
        }
    }

    /**
     * Fills the email popup. Emails stored in the dashboard database are listed without
     * duplicates. If there are none, the alternate emails and EMAIL_ID from preferences are used
     * as they are. The add-another-email label always comes last.
     */
    private fun showEmailSelection(region: String, position: Int, flag: Boolean) {
        pendingRegion = region
        selectedPosition = position
        val emails = ArrayList<String>()
        val allEmails = dashboardDatabase.getAllEmails()
        if (allEmails.size > 0) {
            for (email in allEmails) {
                if (!emails.contains(email)) {
                    emails.add(email)
                }
            }
        } else {
            if (sharedPreferenceData.getStringList("ALTERNATE_EMAILS") != null) {
                emails.addAll(sharedPreferenceData.getStringList("ALTERNATE_EMAILS"))
            }
            emails.add(sharedPreferenceData.getString(Id123Application.getInstance(), "EMAIL_ID"))
        }
        val activityResources = requireActivity().resources
        emails.add(activityResources!!.getString(R.string.add_another_email))
        val emailAdapter = EmailPopupListAdapter(requireActivity(), emails, object : EmailPopupListAdapter.OnEmailSelectedListener {
            override fun onEmailSelected(email: String) {
                // Choosing the label, matched ignoring case, opens RegionLoginFragment for the
                // invitation's region with this fragment passed in. Any other entry becomes
                // currentEmail and starts the invite request.
                if (requireActivity().resources.getString(R.string.add_another_email)
                        .equals(email, ignoreCase = true)
                ) {
                    UserSession.getInstance()!!.reloadDashboard = true
                    sharedPreferenceData.putString(activity, "CURRENT_REGION", region)
                    val bundle = Bundle()
                    bundle.putString("REGION", cardInvitations[position].region)
                    AppUtils.replaceFragmentCard(
                        activity, RegionLoginFragment(this@CardInvitationFragment),
                        RegionLoginFragment.screenTag, bundle, false, null
                    )
                } else {
                    currentEmail = email
                    sharedPreferenceData.putString(activity, "CURRENT_REGION", region)
                    val fragmentActivity = requireActivity()
                    val versionName = AppUtils.getVersionString(activity, false)
                    val xApp = requireActivity().resources.getString(R.string.app_type)
                    val udid = DeviceIdProvider().getDeviceId(activity)
                    // selectedDataUrl was set by onRegionNotFound before this popup could
                    // open.
                    val dataUrl = selectedDataUrl!!
                    val templateId = cardInvitations[position].templateId
                    startInvitationFlow(fragmentActivity, "responderid123", versionName, xApp, "", udid, dataUrl, templateId)
                }
                // The popup closes after either choice.
                relativeEmailSelectionPopup.visibility = View.GONE
            }
        })
        emailListView.adapter = emailAdapter
        // A tap on the popup background also closes it.
        relativeEmailSelectionPopup.setOnClickListener { relativeEmailSelectionPopup.visibility = View.GONE }
        relativeEmailSelectionPopup.visibility = View.VISIBLE
    }

    /**
     * Does nothing until a list reply or error has set dataLoaded. A pending showProgress flag is
     * consumed here and the inline bar is made visible. Otherwise the existing wait dialog is
     * shown again if the activity is not finishing, and exceptions from show() are ignored.
     */
    override fun clearErrors() {
        try {
            if (!dataLoaded) {
                return
            }
            if (showProgress) {
                showProgress = false
                progressView.visibility = View.VISIBLE
                return
            }
            if (requireActivity().isFinishing) return
            if (progressDialog != null) {
                try {
                    progressDialog!!.show()
                } catch (e: Exception) {
                }
            }
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
    }

    /**
     * Row tap. It stores the position, data, flag, url and view holder that the organisation and
     * login replies read later, then requests the invite for the invitation's own region rather
     * than CURRENT_REGION. url must not be null.
     */
    override fun onInvitationClick(
        i2: Int,
        s: String?,
        url: String?,
        flag: Boolean,
        callback: InvitationListAdapter.InvitationViewHolder?
    ) {
        selectedPosition = i2
        selectedData = s
        selectedFlag = flag
        selectedDataUrl = url
        selectedCallback = callback
        val j1 = requireActivity()
        val versionName = AppUtils.getVersionString(activity, false)
        val xApp = requireActivity().resources.getString(R.string.app_type)
        val udid = DeviceIdProvider().getDeviceId(activity)
        val dataUrl = url!!
        val templateId = cardInvitations[i2].templateId
        val region = cardInvitations[i2].region
        startInvitationFlow(j1, "responderid123", versionName, xApp, "", udid, dataUrl, templateId, region)
    }

    /**
     * Resumes the tapped action after a region login or registration. A true selectedFlag asks the
     * adapter to confirm archiving; false opens the invitation.
     */
    override fun onRegionChanged() {
        if (selectedFlag!!) {
            cardInvitationAdapter.confirmArchive(selectedPosition)
        } else {
            val invitationData = cardInvitations[selectedPosition]
            openInvitation(invitationData, selectedPosition)
        }
    }

    /**
     * Public entry that replays the stored card action on the adapter. Any exception, including
     * one from the !! on selectedFlag, is printed and dropped.
     */
    fun refreshAdapterItem() {
        try {
            cardInvitationAdapter.handleCardAction(
                selectedPosition,
                selectedFlag!!,
                selectedCallback
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Passes the given values and DEFAULT_REGION to fetchMetaAndSaveCount. Nothing happens when
     * sharedPreferenceData is null. The reply handlers call it with the app name twice, the
     * version, the app type and both tokens.
     */
    fun sendSharedRequest(
        organisationHelper: NotificationRepository?,
        s: String?,
        s2: String?,
        s3: String?,
        s4: String?,
        s5: String?,
        s6: String?,
        sharedPreferenceData: SharedPreferenceData?
    ) {
        if (sharedPreferenceData != null) {
            val helper = organisationHelper!!
            val region = sharedPreferenceData.getString(activity, "DEFAULT_REGION")
            helper.fetchMetaAndSaveCount(s, s2, s3, s4, s5, s6, sharedPreferenceData, region)
        }
    }

    /**
     * Drops the pending region so that a later flow does not inherit it.
     */
    override fun onRegistrationCancelled() {
        sharedPreferenceData.putString(activity, "CURRENT_REGION", "")
    }

    override fun handleResponse(notification: Notification?) {}
    /**
     * Reads the tokens from preferences on each call, so tokens saved by onAutoRegistrationEvent
     * are used at once.
     */
    override fun sendInvitationAction(mInvitationId: String, mAction: String) {
        val versionName = AppUtils.getVersionString(activity, false)
        val xApp = resources.getString(R.string.app_type)
        val userToken = sharedPreferenceData.getString(activity, "USER_TOKEN")
        val deviceToken = sharedPreferenceData.getString(activity, "DEVICE_TOKEN")
        sendCardUpdateRequest(versionName, xApp, userToken, deviceToken, mInvitationId, mAction)
    }

    @Subscribe
    fun onAutoRegistrationEvent(autoRegisterDataResponseEvent: RegisterSuccessEvent) {
        // Only a success status continues; any other status cancels the pending region.
        if (autoRegisterDataResponseEvent.response.status.equals("success", ignoreCase = true)) {
            UserSession.getInstance()!!.reloadDashboard = true
            val currentRegion =
                sharedPreferenceData.getString(activity, "CURRENT_REGION")
            // The pending region becomes the default region and is then cleared. An empty
            // CURRENT_REGION leaves DEFAULT_REGION as it was.
            if (currentRegion!!.isNotEmpty()) {
                sharedPreferenceData.putString(
                    activity,
                    "DEFAULT_REGION",
                    currentRegion
                )
                sharedPreferenceData.putString(activity, "CURRENT_REGION", "")
            }
            // The analytics event is REGISTER when the reply's action is register, and LOGIN
            // otherwise.
            val eventAction =
                if (autoRegisterDataResponseEvent.response.action.equals("register", ignoreCase = true))
                    Analytics.REGISTER
                else Analytics.LOGIN
            Analytics.logEvent(eventAction, "status", "attempt")
            // The selected invitation's email becomes EMAIL_ID and is saved as user info under the
            // new DEFAULT_REGION. Any exception here, such as an index outside the list, is
            // ignored.
            try {
                val email = cardInvitations[selectedPosition].email
                if (email != null) {
                    sharedPreferenceData.putString(activity, "EMAIL_ID", email)
                    val userInfo = UserInfo()
                    userInfo.emailId = email
                    dashboardDatabase.saveUserInfo(
                        userInfo, null, sharedPreferenceData.getString(
                            activity,
                            "DEFAULT_REGION"
                        )
                    )
                }
            } catch (e: Exception) {
            }
            // The tokens are stored before onRegionChanged, so the requests of the resumed action
            // use the new session.
            sharedPreferenceData.putString(
                activity,
                "USER_TOKEN",
                autoRegisterDataResponseEvent.response.userToken
            )
            sharedPreferenceData.putString(
                activity,
                "DEVICE_TOKEN",
                autoRegisterDataResponseEvent.response.deviceToken
            )
            onRegionChanged()
        } else {
            onRegistrationCancelled()
        }
    }

    @Subscribe
    fun onAutoRegistrationEventError(autoRegisterDataErrorEvent: AutoRegistrationErrorEvent) {
        // The reply's code and message are turned into text, and the pending region is dropped
        // afterwards.
        AppUtils.showSnackbarOnLayout(
            coordinatorLayout, ErrorMessages.getErrorMessage(
                activity,
                autoRegisterDataErrorEvent.code, autoRegisterDataErrorEvent.message
            ), true
        )
        onRegistrationCancelled()
    }

    @Subscribe
    fun onCardInvitationDataErrorEvent(cardInvitationErrorEvent: CardInvitationErrorEvent) {
        // Stops the swipe spinner. A session error code goes to handleSessionError only when
        // SUCCESS_DASHBOARD is non-empty. In every other case the message is shown in a snackbar,
        // and dataLoaded is set so later progress calls act again.
        swipeRefreshLayout.isRefreshing = false
        if (ErrorMessages().getSessionErrorCodes().contains(cardInvitationErrorEvent.errorCode)) {
            val userProfile =
                sharedPreferenceData.getString(activity, "SUCCESS_DASHBOARD")
            if (userProfile!!.isNotEmpty()) {
                AppUtils.handleSessionError(
                    activity, sharedPreferenceData,
                    cardInvitationErrorEvent.errorCode, cardInvitationErrorEvent.errorMessage
                )
            } else {
                AppUtils.showSnackbarOnLayout(
                    coordinatorLayout, ErrorMessages.getErrorMessage(
                        activity,
                        cardInvitationErrorEvent.errorCode, cardInvitationErrorEvent.errorMessage
                    ), true
                )
            }
        } else {
            AppUtils.showSnackbarOnLayout(
                coordinatorLayout, ErrorMessages.getErrorMessage(
                    activity,
                    cardInvitationErrorEvent.errorCode, cardInvitationErrorEvent.errorMessage
                ), true
            )
        }
        dataLoaded = true
    }

    @Subscribe
    fun onCardInvitationDataResponseEvent(cardInvitationResponseEvent: CardInvitationResponseEvent) {
        swipeRefreshLayout.isRefreshing = false
        // Only a success status changes the list; dataLoaded is set either way.
        if (cardInvitationResponseEvent.response.status.equals("success", ignoreCase = true)) {
            // Each successful reply also triggers fetchMetaAndSaveCount with the current tokens.
            sendSharedRequest(
                organisationHelper,
                "responderid123",
                "responderid123",
                AppUtils.getVersionString(context, false),
                requireContext().resources.getString(
                    R.string.app_type
                ), sharedPreferenceData.getString(context, "USER_TOKEN"),
                sharedPreferenceData.getString(context, "DEVICE_TOKEN"), sharedPreferenceData
            )
            // A first page or a refresh replaces everything: the cache and the stored table are
            // emptied before the new rows are added.
            if (offset == 0) {
                cachedInvitations.clear()
                dashboardDatabase.clearTable("iDeeDashboardCardInvitationInfo")
            }
            val cardInvitations2 = cardInvitationResponseEvent.response.cardInvitations
            // A non-empty page is stored. An empty page clears the cache and the table unless
            // loadMore requested it, so a refresh that returns nothing removes the old rows, while
            // an empty later page keeps the earlier ones.
            if (cardInvitations2!!.size > 0) {
                dashboardDatabase.saveCardInvitations(cardInvitationResponseEvent.response.cardInvitations)
            } else {
                if (!hasNoMoreData) {
                    cachedInvitations.clear()
                    dashboardDatabase.clearTable("iDeeDashboardCardInvitationInfo")
                }
            }
            val cardInvitations = cardInvitationResponseEvent.response.cardInvitations
            // A non-empty page is appended to the cache and the whole cache is shown. For example,
            // 10 cached rows plus a 10-row page at offset 10 show 20 rows.
            if (cardInvitations!!.size > 0) {
                if (offset == 0) {
                    cachedInvitations.clear()
                }
                cachedInvitations.addAll(cardInvitationResponseEvent.response.cardInvitations!!)
                setCardInvitationsList(cachedInvitations)
            } else {
                // An empty page with stored rows left means the end was reached, so paging stops
                // and hasNoMoreData resets. With no stored rows, the empty cache is shown, which
                // brings up the no-invitations view.
                if (dashboardDatabase.cardInvitations.size > 0) {
                    canLoadMore = false
                    hasNoMoreData = false
                } else {
                    if (offset == 0) {
                        cachedInvitations.clear()
                    }
                    setCardInvitationsList(cachedInvitations)
                }
            }
        }
        dataLoaded = true
    }

    @Subscribe
    fun onCardUpdateInvitationDataErrorEvent(cardUpdateInvitationErrorEvent: CardUpdateErrorEvent) {
        try {
            // Routes errors the same way as the list error handler, but leaves the spinner and
            // dataLoaded alone.
            if (ErrorMessages().getSessionErrorCodes().contains(cardUpdateInvitationErrorEvent.errorCode)) {
                val userProfile =
                    sharedPreferenceData.getString(activity, "SUCCESS_DASHBOARD")
                if (userProfile!!.isNotEmpty()) {
                    AppUtils.handleSessionError(
                        activity, sharedPreferenceData,
                        cardUpdateInvitationErrorEvent.errorCode, cardUpdateInvitationErrorEvent.errorMessage
                    )
                } else {
                    AppUtils.showSnackbarOnLayout(
                        coordinatorLayout, ErrorMessages.getErrorMessage(
                            activity,
                            cardUpdateInvitationErrorEvent.errorCode, cardUpdateInvitationErrorEvent.errorMessage
                        ), true
                    )
                }
            } else {
                AppUtils.showSnackbarOnLayout(
                    coordinatorLayout, ErrorMessages.getErrorMessage(
                        activity,
                        cardUpdateInvitationErrorEvent.errorCode, cardUpdateInvitationErrorEvent.errorMessage
                    ), true
                )
            }
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
    }

    @Subscribe
    fun onCardUpdateInvitationDataResponseEvent(cardUpdateInvitationResponseEvent: CardUpdateResponseEvent) {
        try {
            if (cardUpdateInvitationResponseEvent.response.status.equals(
                    "success",
                    ignoreCase = true
                )
            ) {
                sendSharedRequest(
                    organisationHelper,
                    "responderid123",
                    "responderid123",
                    AppUtils.getVersionString(context, false),
                    requireContext().resources.getString(
                        R.string.app_type
                    ),
                    sharedPreferenceData.getString(context, "USER_TOKEN"),
                    sharedPreferenceData.getString(context, "DEVICE_TOKEN"),
                    sharedPreferenceData
                )
                // After an archive, the reply message is shown as a toast and the list is fetched
                // again at the current offset.
                if (cardUpdateInvitationResponseEvent.response.action.equals(
                        "archive",
                        ignoreCase = true
                    )
                ) {
                    AppUtils.showToast(cardUpdateInvitationResponseEvent.response.message, activity, false)
                    // If the archived invitation was the only cached row, the cache and table are
                    // emptied first. An empty reply then finds no stored rows and shows the empty
                    // view instead of keeping the archived row.
                    if (cachedInvitations.size == 1) {
                        cachedInvitations.clear()
                        dashboardDatabase.clearTable("iDeeDashboardCardInvitationInfo")
                    }
                    val s = AppUtils.getVersionString(activity, false)
                    val string = resources.getString(R.string.app_type)
                    val userToken =
                        sharedPreferenceData.getString(activity, "USER_TOKEN")
                    val deviceToken =
                        sharedPreferenceData.getString(activity, "DEVICE_TOKEN")
                    fetchCardInvitations(s, string, userToken, deviceToken, offset)
                } else {
                    // Any other action, such as view, sets refreshCards and opens the selected
                    // invitation's link when there is one. A link with no date opens at once. When
                    // isDateAfter finds the date later than the current date, the handler returns
                    // without opening it.
                    val session = UserSession.getInstance()
                    session!!.refreshCards = true
                    if (!AppUtils.isEmptyOrNull(cardInvitations[selectedPosition].link)) {
                        if (AppUtils.isEmptyOrNull(
                                cardInvitations[selectedPosition].date
                            )
                        ) {
                            AppUtils.openUrl(
                                activity,
                                cardInvitations[selectedPosition].link
                            )
                        } else {
                            if (DateFormatter().isDateAfter(
                                    cardInvitations[selectedPosition].date,
                                    DateFormatter().getCurrentDate()
                                )
                            ) {
                                return
                            }
                            AppUtils.openUrl(
                                activity,
                                cardInvitations[selectedPosition].link
                            )
                        }
                    }
                }
            }
        } catch (exception: java.lang.Exception) {
            exception.printStackTrace()
        }
    }

    @Subscribe
    fun onErrorEvent(loginEmailDataErrorEvent: CheckUserErrorEvent) {
        try {
            // The email check failed: the message is toasted, the pending region is dropped and
            // the stored auth token is cleared.
            AppUtils.showToast(loginEmailDataErrorEvent.message, activity, true)
            sharedPreferenceData.putString(activity, "CURRENT_REGION", "")
            authToken = null
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @Subscribe
    fun onOrganisationErrorEventForDeepLinking(organisationErrorEvent: OrganisationErrorEvent?) {
        try {
            // The pending region is cleared first. The reply message is shown, or the no-internet
            // text when the message is empty.
            sharedPreferenceData.putString(activity, "CURRENT_REGION", "")
            var msg_error_word_from_json = organisationErrorEvent!!.message
            if (AppUtils.isEmptyOrNull(organisationErrorEvent.message)) msg_error_word_from_json =
                getString(R.string.no_internet_connection)
            AppUtils.showSnackbarOnLayout(coordinatorLayout, msg_error_word_from_json, true)
        } catch (exception: java.lang.Exception) {
            exception.printStackTrace()
        }
    }

    @Subscribe
    fun onOrganisationResponseEventForDeepLinking(organisationResponseEventForDeepLinking: OrganisationResponseEvent) {
        try {
            // Without an organization, or with a non-success status, only the pending region is
            // cleared.
            if (organisationResponseEventForDeepLinking.response.organization != null) {
                val status = organisationResponseEventForDeepLinking.response.status
                if (status.equals("success", ignoreCase = true)) {
                    // organization is kept for onServerEvent, which puts it into the login bundle,
                    // so that handler relies on this one having succeeded first.
                    organization = organisationResponseEventForDeepLinking.response.organization
                    val isSwitchCurrentRegion = UserSession.getInstance()!!.isSwitchCurrentRegion
                    // With isSwitchCurrentRegion set, the flag is consumed here. An organization
                    // with a non-empty SSO URL whose ssoLoginRequired or first card's forceSso is
                    // true gets the SSO dialog; any other goes straight to the adapter's card
                    // action.
                    if (isSwitchCurrentRegion) {
                        UserSession.getInstance()!!.isSwitchCurrentRegion = false
                        if (organization.ssoUrl != null && organization.ssoUrl.isNotEmpty()) {
                            if (java.lang.Boolean.valueOf(organization.ssoLoginRequired)) {
                                showSsoLoginDialog(organisationResponseEventForDeepLinking)
                                return
                            }
                            // forceSso is read only when ssoLoginRequired is false. An
                            // organization with no cards throws here, and the catch ends the
                            // handler.
                            if (java.lang.Boolean.valueOf(organization.cards[0].forceSso)) {
                                showSsoLoginDialog(organisationResponseEventForDeepLinking)
                                return
                            }
                        }
                        cardInvitationAdapter.handleCardAction(
                            selectedPosition,
                            selectedFlag!!,
                            selectedCallback
                        )
                    } else {
                        // Without the switch flag, the same SSO test sends the invitation to
                        // onInstituteSelectedSso. Otherwise the dashboard is marked for reload,
                        // the invitation's region becomes CURRENT_REGION and the email check
                        // starts with currentEmail.
                        if (organization.ssoUrl != null && organization.ssoUrl.isNotEmpty()) {
                            if (java.lang.Boolean.valueOf(organization.ssoLoginRequired)) {
                                onInstituteSelectedSso(
                                    selectedPosition,
                                    selectedData,
                                    selectedDataUrl,
                                    selectedFlag!!
                                )
                                return
                            }
                            if (java.lang.Boolean.valueOf(organization.cards[0].forceSso)) {
                                onInstituteSelectedSso(
                                    selectedPosition,
                                    selectedData,
                                    selectedDataUrl,
                                    selectedFlag!!
                                )
                                return
                            }
                        }
                        UserSession.getInstance()!!.reloadDashboard = true
                        sharedPreferenceData.putString(
                            activity,
                            "CURRENT_REGION",
                            cardInvitations[selectedPosition].region
                        )
                        val fragmentActivity = requireActivity()
                        val s2 = AppUtils.getVersionString(requireActivity(), false)
                        val xApp = requireActivity().resources.getString(R.string.app_type)
                        val email = currentEmail!!
                        val udid = DeviceIdProvider().getDeviceId(requireActivity())
                        checkEmail(fragmentActivity, "responderid123", s2, xApp, email, udid)
                    }
                } else {
                    sharedPreferenceData.putString(activity, "CURRENT_REGION", "")
                }
            } else {
                sharedPreferenceData.putString(activity, "CURRENT_REGION", "")
            }
        } catch (exception: java.lang.Exception) {
            exception.printStackTrace()
        }
    }

    @Subscribe
    fun onServerEvent(loginEmailDataResponseEvent: CheckSuccessEvent) {
        try {
            // authToken is taken before the status check; a failed status clears it again below.
            authToken = loginEmailDataResponseEvent.result.data.authToken
            if (loginEmailDataResponseEvent.result.status.equals(
                    "success",
                    ignoreCase = true
                )
            ) {
                val flow: String?
                val bundle: Bundle
                // The emails match when Continue was used, or when the same address was picked in
                // the popup.
                if (currentEmail.equals(cardInvitations[selectedPosition].email)) {
                    // When no authentication is required, the login token comes from the
                    // invitation link itself.
                    if (!loginEmailDataResponseEvent.result.isAuthenticationRequired) {
                        val link = cardInvitations[selectedPosition].link
                        Objects.requireNonNull(link)
                        // The link is URL-decoded first. For an https link, the text after the
                        // first dl=, up to any second dl=, is parsed as the inner URI whose token
                        // parameter is read.
                        val url = URLDecoder.decode(link, "UTF-8")
                        var uri = Uri.parse(url)
                        if (Objects.requireNonNull(uri.scheme)!!.lowercase().equals(
                                "https", ignoreCase = true
                            )
                        ) {
                            val finaleArray = url.split("dl=").toTypedArray()
                            uri = Uri.parse(finaleArray[1])
                        }
                        // With no token parameter, nothing further happens.
                        val token = uri.getQueryParameter("token") ?: return
                        val j3 = requireActivity()
                        val versionName = AppUtils.getVersionString(activity, false)
                        val xApp = requireActivity().resources.getString(R.string.app_type)
                        val authToken = loginEmailDataResponseEvent.result.data.authToken
                        val udid = DeviceIdProvider().getDeviceId(activity)
                        val deviceName = AppUtils.getDeviceName()
                        loginWithEmail(
                            j3, "responderid123", versionName, xApp, authToken, token, udid,
                            deviceName
                        )
                        return
                    }
                    // Otherwise, and also for a different email, RegionLoginFragment opens with
                    // the email, organization, auth token, the whole reply and CURRENT_REGION in
                    // its bundle.
                    authToken = loginEmailDataResponseEvent.result.data.authToken
                    bundle = Bundle()
                    bundle.putString("EMAIL_ID", currentEmail)
                    bundle.putParcelable("ORGANIZATION_MODEL", organization)
                    bundle.putString("AUTH_TOKEN", authToken)
                    bundle.putBoolean("IS_LOGIN_DIALOG_IS_OFF", true)
                    bundle.putParcelable(
                        "LOGIN_EMAIL_DATA_RESPONSE",
                        loginEmailDataResponseEvent
                    )
                    bundle.putString(
                        "REGION",
                        sharedPreferenceData.getString(activity, "CURRENT_REGION")
                    )
                    flow = RegionLoginFragment.screenTag
                } else {
                    authToken = loginEmailDataResponseEvent.result.data.authToken
                    bundle = Bundle()
                    bundle.putString("EMAIL_ID", currentEmail)
                    bundle.putParcelable("ORGANIZATION_MODEL", organization)
                    bundle.putString("AUTH_TOKEN", authToken)
                    bundle.putBoolean("IS_LOGIN_DIALOG_IS_OFF", true)
                    bundle.putParcelable(
                        "LOGIN_EMAIL_DATA_RESPONSE",
                        loginEmailDataResponseEvent
                    )
                    bundle.putString(
                        "REGION",
                        sharedPreferenceData.getString(activity, "CURRENT_REGION")
                    )
                    flow = RegionLoginFragment.screenTag
                }
                AppUtils.replaceFragmentCard(
                    activity, RegionLoginFragment(this), flow, bundle, false,
                    null
                )
            } else {
                // A failed check drops the pending region and the token taken above.
                sharedPreferenceData.putString(activity, "CURRENT_REGION", "")
                authToken = null
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun hideProgress() {
        try {
            // The inline bar is hidden only once dataLoaded is set; a wait dialog that is showing
            // is always dismissed.
            if (dataLoaded) progressView.visibility = View.GONE
            if (progressDialog != null && progressDialog!!.isShowing) {
                progressDialog!!.dismiss()
            }
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
    }

    override fun saveInt(s: String?, integer: Int?) {
        // Only the position is kept and the string is ignored. A null position leaves
        // selectedPosition unchanged.
        if (integer != null) {
            selectedPosition = integer
        }
    }
    override fun onRegionNotFound(
        i2: Int,
        s: String?,
        url: String?,
        flag: Boolean
    ) {
        try {
            // The invitation's region becomes the pending region before the dialog appears. An
            // exception here is ignored and the dialog still shows.
            sharedPreferenceData.putString(
                activity, "CURRENT_REGION",
                cardInvitations[i2].region
            )
        } catch (e: Exception) {
        }
        // Selection state is stored as in onInvitationClick, so Continue and the email popup can
        // use selectedDataUrl.
        selectedPosition = i2
        selectedData = s
        selectedFlag = flag
        selectedDataUrl = url
        val region = dashboardDatabase.getRegionByAbbr(cardInvitations[i2].region).name
        val msg: String
        // The login message is used when USER_REGION_LIST contains the invitation's region, and
        // the register message otherwise. Both show the region name found by getRegionByAbbr.
        if (sharedPreferenceData.contains("USER_REGION_LIST") && (sharedPreferenceData.getStringList("USER_REGION_LIST")
                .contains(cardInvitations[i2].region))
        ) {
            msg = requireActivity().resources.getString(
                R.string.invitation_region_login_dialog_message, region
            )
        } else {
            msg = requireActivity().resources.getString(
                R.string.invitation_region_register_dialog_message, region
            )
        }
        // The dialog shows the invitation's email, and each button click goes to
        // onPopupOptionClick with this position, url and flag.
        val dialog =
            ThreeButtonDialog(
                activity, msg, cardInvitations[i2].email
            ) { view -> onPopupOptionClick(i2, url, flag, view) }
        dialog.show()
    }

    override fun showProgress() {
        try {
            // Does nothing before dataLoaded is set. During a paged load the inline bar shows;
            // otherwise a new wait dialog is created, unless the activity is finishing.
            if (dataLoaded) {
                if (showProgress) {
                    progressView.visibility = View.VISIBLE
                } else {
                    if (requireActivity().isFinishing) return
                    progressDialog = WaitDialog.createWaitDialog(activity)
                }
            }
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
    }

    private fun setCardInvitationsList(cardInvitations: ArrayList<CardInvitation>?) {
        try {
            // Refills the adapter's list in place and notifies the adapter. A non-empty list shows
            // the list layout, and an empty one the no-invitations view. A null argument throws
            // and is caught.
            this.cardInvitations.clear()
            this.cardInvitations.addAll(cardInvitations!!)
            cardInvitationAdapter.notifyDataSetChanged()
            if (this.cardInvitations.size > 0) {
                noCardInvitationLayout.visibility = View.GONE
                cardInvitationListLayout.visibility = View.VISIBLE
                cardInvitationListView.visibility = View.VISIBLE
            } else {
                showNoInvitations()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun showNoInvitations() {
        try {
            cardInvitationListLayout.visibility = View.GONE
            noCardInvitationLayout.visibility = View.VISIBLE
            // Lists the addresses that were searched: EMAIL_ID followed by any ALTERNATE_EMAILS.
            val emailAddress = "- " + sharedPreferenceData.getString(
                activity, "EMAIL_ID"
            )
            val alternateEmails = sharedPreferenceData.getStringList("ALTERNATE_EMAILS")
            emailList = ArrayList<String?>()
            (emailList as ArrayList<String?>).clear()
            (emailList as ArrayList<String?>).add(
                sharedPreferenceData.getString(
                    activity, "EMAIL_ID"
                )
            )
            if (alternateEmails != null) {
                (emailList as ArrayList<String?>).addAll(alternateEmails)
            }
            var noCardInvitationNote: String
            // With two or more addresses, each gets its own line starting with a dash, so two
            // addresses give two lines, and the plural note is used. With one address, a single
            // dashed line and the singular note are shown.
            if (emailList != null && (emailList as ArrayList<String?>).size > 1) {
                val buffer = StringBuilder()
                for (email in emailList as ArrayList<String?>) {
                    buffer.append("- $email\n")
                }
                emailIdText.text = buffer
                noCardInvitationNote =
                    resources.getString(R.string.no_card_invitations_multipal)
            } else {
                emailIdText.text = emailAddress
                noCardInvitationNote = resources.getString(R.string.no_card_invitations)
            }
            noInvitationNoteText.text = noCardInvitationNote
            cardInvitationListView.visibility = View.VISIBLE
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The list the adapter was built with. Although it is declared here, it is initialized during
     * construction, before inflateView uses it.
     */
    private val cardInvitations = ArrayList<CardInvitation>()
    /**
     * Collects the pages received since the last offset-0 reply, and is copied into
     * cardInvitations after each reply.
     */
    private val cachedInvitations = ArrayList<CardInvitation>()
    /**
     * responseHelper and organisationRequest are separate EmailSignUpRequester instances: the
     * first runs the email check and token login, the second the invite request.
     */
    private var responseHelper = EmailSignUpRequester()
    private var organisationHelper = NotificationRepository()
    private var organisationRequest = EmailSignUpRequester()

    companion object {
        // Readable from anywhere, but only the class itself can change it.
        var TAG = "CardInvitation"
            private set
    }
}
