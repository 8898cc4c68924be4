/*
 * Shows an organization's card templates in a list and runs the first server steps of issuing a
 * card from the chosen template. Arguments supply the organization and institute name. inflateView
 * binds the views, then onViewCreated fills the header and builds the list adapter with this
 * fragment as the selection listener. Picking a card either opens an invite-only error screen or
 * sends an initialize request through CardDetailInteractor, whose outcomes arrive as Otto events
 * in the @Subscribe handlers. The next step action of a successful result picks what follows: a
 * replacement fragment, an SSO prompt or a card-exists check.
 */
package app.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.card.model.CardResponse
import app.card.model.FormField
import app.common.AppDialogs
import app.common.AppUtils
import app.common.DialogCallback
import app.common.ErrorMessages
import app.db.DashboardDatabase
import app.login.JwtHelper
import app.nav.CardDetailErrorEvent
import app.nav.CardDetailInteractor
import app.nav.CardIssueError
import app.nav.CardResult
import adapters.CardListAdapter
import app.institute.model.Installation
import io.id123.responderid.R
import analytics.Analytics
import fragments.PhotoUploadFragment
import model.Card
import organizations.Organization
import prefs.SharedPreferenceData
import com.squareup.otto.Subscribe

/**
 * Implements the adapter's selection callback, so a tapped row index comes back to onCardSelected,
 * which indexes the same mOrganization.cards list that the adapter was built from.
 */
class CardTemplateListFragment : BaseFragment(), CardListAdapter.OnCardSelectListener {

    /**
     * Set in onAttach and cleared in onDetach, so it is non-null only while the fragment is
     * attached; the !! reads below throw if a call or an event arrives outside that window.
     */
    private var mContext: Context? = null
    private lateinit var adapter: CardListAdapter
    private lateinit var mBundle: Bundle
    private lateinit var toolbar: Toolbar
    private lateinit var mTvSelectedInstituteName: TextView
    private lateinit var mTvOrganisationName: TextView
    private lateinit var mTvOrganisationPlaceName: TextView
    private lateinit var mTvSelectYourCardTitle: TextView
    private lateinit var mRecyclerView: RecyclerView
    /**
     * Both this and mInstituteName are lateinit and assigned only in readArguments, so
     * bindOrganization and every later handler depend on readArguments having run with both keys
     * present.
     */
    private lateinit var mOrganization: Organization
    private lateinit var mInstituteName: String
    /**
     * Sends the initialize and create requests, and is passed this fragment on each call.
     */
    private var mCardRequester = CardDetailInteractor()
    private var mPreferenceHelper = SharedPreferenceData()
    /**
     * Kept as a field and reused, so each selection overwrites the same two keys instead of adding
     * new entries.
     */
    private val mAnalyticsParams = HashMap<String, Any>()

    /**
     * If arguments is null nothing is assigned, and the first later read of either lateinit field
     * throws; if a key is missing, the !! here throws instead.
     */
    private fun readArguments() {
        arguments?.let {
            mOrganization = it.getParcelable("ORGANIZATION_MODEL")!!
            mInstituteName = it.getString("INSTITUTE_NAME")!!
        }
    }

    /**
     * Must run after bindViews has filled the TextViews and after readArguments; it also creates
     * the adapter that setupRecyclerView attaches.
     */
    private fun bindOrganization() {
        mTvSelectedInstituteName.text = mInstituteName
        mTvOrganisationName.text = mOrganization.name
        mTvOrganisationPlaceName.text = buildOrganizationAddress()
        adapter = CardListAdapter(mContext, mOrganization.cards,
            this
        )
    }

    /**
     * Picks the first pattern whose parts are present. For example, city "Austin", state "TX" and
     * country "US" give "Austin,TX, US", and city null, locality "Soho", state null and country
     * "UK" give "Soho, UK". The locality branches test city == null and state == null exactly, so
     * an empty-string city or state falls through to the last branch and yields only the country.
     */
    private fun buildOrganizationAddress(): String {
        if (!AppUtils.isEmptyOrNull(mOrganization.city)
            && !AppUtils.isEmptyOrNull(
                mOrganization.state
            )
            && !AppUtils.isEmptyOrNull(mOrganization.country)
        )
            return mOrganization.city + "," + mOrganization.state + ", " + mOrganization.country
        else if (mOrganization.city == null
            && !AppUtils.isEmptyOrNull(
                mOrganization.locality
            )
            && !AppUtils.isEmptyOrNull(mOrganization.state)
            && !AppUtils.isEmptyOrNull(
                mOrganization.country
            )
        )
            return mOrganization.locality + "," + mOrganization.state + ", " + mOrganization.country
        else if (mOrganization.city == null
            && !AppUtils.isEmptyOrNull(
                mOrganization.locality
            )
            && mOrganization.state == null
            && !AppUtils.isEmptyOrNull(
                mOrganization.country
            )
        )
            return mOrganization.locality + ", " + mOrganization.country
        else if (!AppUtils.isEmptyOrNull(mOrganization.city)
            && mOrganization.state == null
            && !AppUtils.isEmptyOrNull(mOrganization.country)
        )
            return mOrganization.city + ", " + mOrganization.country
        else
            return mOrganization.country
    }

    /**
     * Depends on adapter having been assigned by bindOrganization; reading the lateinit field
     * earlier throws.
     */
    private fun setupRecyclerView() {
        val layoutManager = LinearLayoutManager(mContext)
        mRecyclerView.layoutManager = layoutManager
        mRecyclerView.adapter = adapter
    }

    /**
     * The casts require the host to be an AppCompatActivity with a support action bar set; the !!
     * calls throw otherwise.
     */
    private fun setupToolbar() {
        (activity as AppCompatActivity).supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        (activity as AppCompatActivity).supportActionBar!!.setDisplayShowHomeEnabled(true)
        (activity as AppCompatActivity).supportActionBar!!.setTitle(activity!!.resources.getString(R.string.add_card_header))
        // Sets the header text as the toolbar's description and marks it an accessibility heading,
        // so screen readers announce it as the screen title.
        toolbar.contentDescription = getString(R.string.add_card_header)
        ViewCompat.setAccessibilityHeading(toolbar, true)
    }

    /**
     * The order matters: arguments must be read before the organization is bound, and binding
     * creates the adapter that the RecyclerView setup attaches.
     */
    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        readArguments()
        bindOrganization()
        setupRecyclerView()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = context
    }

    /**
     * An invite-only installation whose error carries a message sends the user to the private card
     * screen and stops there. Every other selection logs analytics and starts the initialize
     * request for that template.
     */
    override fun onCardSelected(position: Int) {
        if (mOrganization.cards[position].installation != null
            && mOrganization.cards[position].installation.inviteOnly
            && mOrganization.cards[position].installation.error != null
            && mOrganization.cards[position].installation.error.message != null
        ) {
            //Invite-only card with an error: show the private card screen instead
            showPrivateCardError(mOrganization.cards[position].installation.error)
            return
        }
        // Both keys are written on every selection, so the params map always holds the latest
        // institute name.
        mAnalyticsParams["institute-name"] = mInstituteName
        mAnalyticsParams["user_registered"] = true
        Analytics.logEventWithParams(Analytics.CARD_TYPE_SELECTED, mAnalyticsParams)
        val cardTemplate = mOrganization.cards[position]
        val instituteId = mOrganization.instituteId
        initializeCard(cardTemplate, instituteId)
    }

    /**
     * Clears whatever menu items already exist before the super call, so this screen shows none of
     * them; setHasOptionsMenu in inflateView is what makes this callback run.
     */
    override fun onCreateOptionsMenu(
        menu: Menu,
        inflater: MenuInflater
    ) {
        menu.clear()
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onDetach() {
        super.onDetach()
        mContext = null
    }

    /**
     * The toolbar belongs to the host activity, so it is looked up in the activity's hierarchy,
     * while the other views come from this fragment's inflated layout; a null view throws at the
     * !!.
     */
    override fun bindViews(view: View?) {
        toolbar =
            requireActivity().findViewById<View>(R.id.toolbar) as Toolbar
        mTvSelectedInstituteName =
            view!!.findViewById<View>(R.id.tv_selected_institute_name) as TextView
        mTvOrganisationName =
            view.findViewById<View>(R.id.tv_organisation_name) as TextView
        mTvOrganisationPlaceName =
            view.findViewById<View>(R.id.tv_organisation_place_name) as TextView
        mTvSelectYourCardTitle =
            view.findViewById<View>(R.id.tv_select_your_card_title) as TextView
        mRecyclerView = view.findViewById<View>(R.id.recycler_view) as RecyclerView
    }

    /**
     * Sends the initialize request for the selected card template.
     *
     * @param cardTemplate the card template
     * @param instituteId  the institute id
     */
    private fun initializeCard(cardTemplate: Card, instituteId: String) {
        // Uses the "search" step URL and the "initialize" next step action with the template id
        // and the stored user and device tokens. The result comes back later as a CardResult,
        // CardIssueError or CardDetailErrorEvent handled below.
        mCardRequester.issueCard(
            mContext,
            "YOUR_ACCOUNT_ID",
            AppUtils.getVersionString(mContext, false),
            mContext!!.resources.getString(R.string.app_type),
            "search",
            null,
            null,
            cardTemplate.templateId,
            mPreferenceHelper.getString(mContext,
                "USER_TOKEN"
            ),
            mPreferenceHelper.getString(mContext,
                "DEVICE_TOKEN"
            ),
            null,
            this,
            "initialize",
            0,
            instituteId,
            null,
            mPreferenceHelper.getString(context, "DEFAULT_REGION")
        )
    }

    /**
     * A session error code is routed to the shared session handler only when SUCCESS_DASHBOARD
     * holds a non-empty value. Every other error, including session codes while that value is
     * empty, is shown as a snackbar built by ErrorMessages.messageFor.
     */
    @Throws(Exception::class)
    @Subscribe
    fun onCardDetailErrorEvent(cardDetailErrorEvent: CardDetailErrorEvent) {
        if ((ErrorMessages().sessionErrorCodes().contains(cardDetailErrorEvent.code)
                    && mPreferenceHelper.getString(mContext,
                "SUCCESS_DASHBOARD").length > 0)
        ) {
            AppUtils.handleSessionError(
                mContext,
                mPreferenceHelper,
                cardDetailErrorEvent.code,
                cardDetailErrorEvent.message
            )
        } else {
            //Show error
            AppUtils.showSnackbar(
                ErrorMessages.messageFor(
                    mContext,
                    cardDetailErrorEvent.code,
                    cardDetailErrorEvent.message
                ), mContext, true
            )
        }
    }

    /**
     * Opens InviteOnlyCardFragment with the error text and the organization name that is currently
     * shown, which requires the header TextView to be bound already.
     */
    private fun showPrivateCardError(error: Installation.InstallationError) {
        var errorMessage =
            mContext!!.resources.getString(R.string.private_card_message)
        // Uses the server message when present and falls back to the private-card string resource
        // otherwise.
        if (error.message != null)
            errorMessage = error.message!!
        val bundle = Bundle()
        val fragment: Fragment = InviteOnlyCardFragment()
        val fm: FragmentManager = requireActivity().supportFragmentManager
        val transaction: FragmentTransaction = fm.beginTransaction()
        bundle.putString("ERROR_MESSAGE", errorMessage)
        bundle.putString("ORGANIZATION_NAME", mTvOrganisationName.text.toString())
        fragment.arguments = bundle
        // Adding the transaction to the back stack lets Back return to this list after the
        // container's fragment is replaced.
        transaction.addToBackStack(InviteOnlyCardFragment.inviteOnlyCardTag)
        transaction.replace(
            R.id.FragmentContainer,
            fragment
        )
        transaction.commit()
    }

    @Subscribe
    fun onIssueCardServerErrorEvent(issueCardErrorEvent: CardIssueError) {
        // Shows only the first error. If the list is empty or its first item is not an ErrorInfo,
        // the exception is caught and no message appears.
        try {
            //Show the first error message
            AppUtils.showSnackbar(
                (issueCardErrorEvent.errors[0] as CardResponse.ErrorInfo).errorMessage, mContext, true)
        } catch (e: Exception) {

        }
    }

    /**
     * Only a status equal to "success", ignoring case, goes on to step handling; any other status
     * is dropped here.
     */
    @Subscribe
    fun onIssueCardServerEvent(issueCardResponseEvent: CardResult) {
        if (issueCardResponseEvent.card.status
                .equals("success", true)
        ) handleIssueCardResponse(issueCardResponseEvent)
    }

    /**
     * Dispatches on nextStepAction, ignoring case. check-card-exists can prompt for SSO, send the
     * existence check or open the security questions screen. create-card and update-card open
     * CardCreateFragment, and upload-photo opens PhotoUploadFragment. confirm-update opens the
     * signature screen or the confirm-info screen. Any other action does nothing.
     */
    private fun handleIssueCardResponse(issueCardResponseEvent: CardResult) {
        if (issueCardResponseEvent.card.nextStepAction.equals(
                "check-card-exists",
                true
            )
        ) {
            //When SSO login is forced, reuse a stored token that is still valid, otherwise ask the user to sign in again
            val authToken =
                DashboardDatabase(
                    mContext
                ).getTokenByIid(issueCardResponseEvent.card.instituteId)
            // The stored token for the institute decides whether to prompt for SSO. When no prompt
            // is needed, the existence check is sent with the card's apiToken; createCard attaches
            // the stored token itself as the SSO identity.
            if (issueCardResponseEvent.card.card.ssoSettings != null && (issueCardResponseEvent.card.card.ssoSettings
                    .forceLogin as Boolean)
            ) {
                // A missing, empty or expired stored token for the institute triggers the
                // forced-login dialog; a valid token skips the dialog and sends the check
                // directly.
                if (AppUtils.isEmptyOrNull(authToken) || JwtHelper().isExpired(
                        authToken
                    )
                ) {
                    // Title is empty. Only the positive button does anything; cancelling leaves
                    // the user on this list with no request sent.
                    AppDialogs(
                        activity,
                        "",
                        mContext!!.resources
                            .getString(R.string.sso_force_login_dialog_message),
                        mContext!!.resources
                            .getString(R.string.ok),
                        resources.getString(
                            R.string.cancel
                        ),
                        object : DialogCallback {
                            // Hands the whole result to the SSO sign-in flow along with the
                            // preference helper.
                            override fun onPositiveButton() {
                                AppUtils.launchSsoSignIn(
                                    mContext,
                                    issueCardResponseEvent,
                                    mPreferenceHelper
                                )
                            }

                            override fun onOptionSelected(
                                type: Int,
                                selectData: String,
                                selectDataUrl: String,
                                organization: Organization
                            ) {

                            }

                            override fun onNegativeButton() {

                            }

                            override fun onTextEntered(input: CharSequence) {
                            }
                        })
                } else {
                    // Sends the existence check with the card's apiToken, using the "sso" step
                    // URL.
                    checkCardExists(
                        issueCardResponseEvent.card.card.apiToken,
                        issueCardResponseEvent.card
                    )
                }
            } else {
                //Show card exists fragment
                val cardExistsFragment = CreateCardSecurityQuestionsFragment()
                // Without forced SSO login, the card-exists step goes straight to the security
                // questions screen, passing the card, its apiToken and its name.
                AppUtils.replaceFragmentWithFirstStep(
                    cardExistsFragment,
                    activity!!,
                    CreateCardSecurityQuestionsFragment.TAG,
                    Bundle(),
                    0,
                    null,
                    null,
                    issueCardResponseEvent.card.card,
                    issueCardResponseEvent.card.card.apiToken,
                    true,
                    issueCardResponseEvent.card.card.cardName,
                    true, true
                )
            }
        } else if (issueCardResponseEvent.card.nextStepAction.equals(
                "create-card",
                true
            )
            ||
            issueCardResponseEvent.card.nextStepAction.equals(
                "update-card",
                true
            )
        ) {
            //Redirect to the Card create/update page.
            val mCardCreateFragment = CardCreateFragment()
            // Create and update share one screen; the card, apiToken and card name travel in the
            // call's arguments rather than in the empty Bundle.
            AppUtils.replaceFragmentWithFirstStep(
                mCardCreateFragment,
                activity!!,
                CardCreateFragment.screenName,
                Bundle(),
                0,
                null,
                null,
                issueCardResponseEvent.card.card,
                issueCardResponseEvent.card.card.apiToken,
                true,
                issueCardResponseEvent.card.card.cardName,
                false, true
            )
        } else if (issueCardResponseEvent.card.nextStepAction
                .equals("upload-photo", true)
        ) {
            //Redirect to photo upload fragment
            val mUploadPhotoFragment = PhotoUploadFragment()
            // Same call shape as the create step, with PhotoUploadFragment and its step name as
            // the tag.
            AppUtils.replaceFragmentWithFirstStep(
                mUploadPhotoFragment,
                activity!!,
                PhotoUploadFragment.stepName2,
                Bundle(),
                0,
                null,
                null,
                issueCardResponseEvent.card.card,
                issueCardResponseEvent.card.card.apiToken,
                true,
                issueCardResponseEvent.card.card.cardName,
                false, true
            )
        } else if (issueCardResponseEvent.card.nextStepAction
                .equals("confirm-update", true)
        ) {
            //Redirect to confirm-update fragment or signature fragment
            if (issueCardResponseEvent.card.card.cardDesign
                    .signature
            ) {
                //Signature required
                val mSignatureFragment = CreateCardAddSignatureFragment()
                // The signature screen goes through replaceFragmentWithDeep and receives
                // mOrganization. Unlike the other steps, it is not given the card name.
                AppUtils.replaceFragmentWithDeep(
                    mSignatureFragment,
                    activity!!,
                    CreateCardAddSignatureFragment.tag,
                    Bundle(),
                    0,
                    mOrganization,
                    null,
                    issueCardResponseEvent.card.card,
                    issueCardResponseEvent.card.card.apiToken,
                    true,
                    false, true
                )
            } else {
                val cardConfirmTemplateFragment =
                    CreateCardConfirmInfoFragment()
                AppUtils.replaceFragmentWithFirstStep(
                    cardConfirmTemplateFragment,
                    activity!!,
                    CreateCardConfirmInfoFragment.TAG,
                    Bundle(),
                    0,
                    null,
                    null,
                    issueCardResponseEvent.card.card,
                    issueCardResponseEvent.card.card.apiToken,
                    true,
                    issueCardResponseEvent.card.card.cardName,
                    false, true
                )
            }
        }
    }

    /**
     * Wraps createCard so that every request sent through it is followed by a status analytics
     * event.
     */
    private fun sendIssueCardRequest(
        context: Context?,
        accountId: String,
        version: String,
        appType: String,
        stepUrl: String,
        authToken: String,
        cardTemplateId: String,
        userToken: String,
        deviceToken: String,
        formSections: ArrayList<FormField>,
        formSectionSteps: String?,
        nextStepAction: String,
        instituteId: String
    ) {
        // Passes true and a null value in the fixed slots after formSectionSteps, and reads the
        // default region from preferences at call time.
        mCardRequester.createCard(
            context, accountId, version, appType, stepUrl, authToken,
            cardTemplateId, userToken, deviceToken, formSections,
            formSectionSteps, true, null, nextStepAction, instituteId, this,
            mPreferenceHelper.getString(context, "DEFAULT_REGION")
        )
        // This records one attempt per request.
        Analytics.logEvent(Analytics.STATUS_EVENT, "status", "attempt")
    }

    /**
     * Builds the check-card-exists request from the response: its template id and institute id, an
     * empty form section list, the "sso" step URL and the given token.
     */
    private fun checkCardExists(authToken: String, issueCardResponse: CardResponse) {
        sendIssueCardRequest(
            mContext,
            "YOUR_ACCOUNT_ID",
            AppUtils.getVersionString(mContext, false),
            mContext!!.resources.getString(R.string.app_type),
            "sso",
            authToken,
            issueCardResponse.card.cardTemplateId,
            mPreferenceHelper.getString(mContext, "USER_TOKEN"),
            mPreferenceHelper.getString(mContext, "DEVICE_TOKEN"),
            ArrayList(),
            null,
            "check-card-exists",
            issueCardResponse.instituteId
        )
    }

    companion object {
        @JvmField
        var TAG = "CardTemplateList"
    }

    override fun inflateView(
        mInflater: LayoutInflater?,
        mContainer: ViewGroup?,
        mSavedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val mFragmentView = mInflater!!.inflate(
            R.layout.fragment_card_templet_list,
            mContainer,
            false
        )
        // Views are bound here, before onViewCreated runs, so readArguments and bindOrganization
        // find them ready; setupToolbar also relies on toolbar being set by this call.
        bindViews(mFragmentView)
        mBundle = Bundle()
        setupToolbar()
        // Needed for the system to call onCreateOptionsMenu on this fragment.
        setHasOptionsMenu(true)
        return mFragmentView
    }
}
