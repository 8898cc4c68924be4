/*
 * Shows one information page, chosen by the action bar title: a native text panel for terms,
 * privacy or about, a contact layout of tappable rows, or a WebView that loads a URL built from
 * app URLs, stored preferences and fragment arguments. inflateView binds the views and wires the
 * click listeners. It then sets the toolbar title from the arguments, builds the token query
 * string and dispatches on the title through showSelectedLink, which either switches layouts or
 * calls loadWebPage. The title, queryParams, institutionUrl and learnMoreUrl fields carry state
 * between these steps, so setupToolbar and the queryParams build must run before showSelectedLink.
 * When a page fails to load, the WebView retries it from cache or shows a dialog whose OK button
 * pops the back stack.
 */
package app.fragments

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TableRow
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import app.auth.AppUrls
import app.common.AppDialogs
import app.common.AppUtils
import app.common.DialogCallback
import io.id123.responderid.R
import java.util.Locale
import app.util.SchemeMatcher
import organizations.Organization
import prefs.SharedPreferenceData

@Suppress("non_exhaustive_when", "non_exhaustive_when_statements")
class InfoWebViewFragment : BaseFragment(), View.OnClickListener{

    /**
     * Set only by setupToolbar from the action bar title. showSelectedLink and loadWebPage compare
     * it, ignoring case, against string resources, so it stays empty and matches nothing until
     * setupToolbar has run.
     */
    private var title: String = ""

    private lateinit var webView: WebView

    private lateinit var scrollView: ScrollView

    private lateinit var contactUsLayout: LinearLayout

    private lateinit var termsLayout: LinearLayout

    private lateinit var termsBackgroundImage: ImageView

    private lateinit var reviewReadView: TextView

    private lateinit var nativeContentView: TextView

    private lateinit var headerView: TextView

    private lateinit var toolbar: Toolbar

    /**
     * Filled from the LEARN_MORE argument in readArguments. It can become null when that key is
     * absent, and loadWebPage then returns without loading anything for the learn-more title.
     */
    private var learnMoreUrl: String? = ""

    /**
     * Replaced by a fresh instance in inflateView before any preference is read.
     */
    private var preferences: SharedPreferenceData = SharedPreferenceData()

    private var subAppParam: String? = null

    /**
     * Built in inflateView and appended by loadWebPage to most URLs. It holds user and device
     * tokens only when the SUCCESS_DASHBOARD preference is non-empty; otherwise it holds just the
     * app parameter.
     */
    private var queryParams: String = ""

    private lateinit var appSupportRow: TableRow

    private lateinit var feedbackRow: TableRow

    private lateinit var talkToSalesRow: TableRow

    private lateinit var knowledgeBaseRow: TableRow

    /**
     * Stays empty unless the arguments carry INSTITUTE_TYPE_REQUEST. The
     * request-to-add-institution title loads this value.
     */
    private var institutionUrl = ""

    /**
     * Returns the INFO_KEY argument, which becomes the toolbar title, or null when there is no
     * arguments bundle. As side effects it sets learnMoreUrl and institutionUrl, so it must run
     * before showSelectedLink reads those fields.
     */
    private fun readArguments(): String? {
        var info: String?=null
        val args = this.arguments
        if (args != null) {
            info = args.getString("INFO_KEY")
            val institution = args.getString("INSTITUTE_TYPE_REQUEST")
            learnMoreUrl = args.getString("LEARN_MORE")
            if (institution != null) {
                // For example, an institution type of "Business" gives AI_URL + "3" + the URL
                // suffix from AppUtils.
                institutionUrl = AppUrls.AI_URL + institutionTypeCode(institution) + AppUtils.buildUrlSuffix()
            }
        }
        return info
    }

    /**
     * Maps the title onto a display mode. Terms, legal info, privacy and about go to
     * showNativeContent; contact us switches to the contact layout; the other known titles pick a
     * URL and a link-handling flag for loadWebPage. An unknown title returns with the views left
     * as the layout inflated them, and any exception is printed and swallowed.
     */
    private fun showSelectedLink(title: String){
        try {
            // Titles shown natively or as the contact layout keep the current view setup. Every
            // other title calls resetState first.
            if(!title.equals(activity!!.resources.getString(R.string.contact_us), true) &&
                !title.equals(resources.getString(R.string.terms_and_conditions_not_amp), true) &&
                !title.equals(resources.getString(R.string.terms_and_conditions), true) &&
                !title.equals(resources.getString(R.string.privacy_policy), true) &&
                !title.equals(resources.getString(R.string.about_iDee), true)){
                resetState()
            }
            // Logic for showing specific webpage according to selected item
            var url: String?
            var check = false
            // Both branches build the same URL, and the trailing "&" lets loadWebPage append
            // queryParams directly.
            if(title.equals(resources.getString(R.string.feedback), true)){
                val navigationFrom = preferences.getValue(activity, "SUCCESS_DASHBOARD")
                url = if (navigationFrom.isNotEmpty()){
                    AppUrls.FEEDBACK_URL + AppUtils.buildUrlSuffix()+"&"
                } else{
                    AppUrls.FEEDBACK_URL + AppUtils.buildUrlSuffix()+"&"
                }
            } else if(title.equals(resources.getString(R.string.contact_sales), true)){
                val navigationFrom = preferences.getValue(activity, "SUCCESS_DASHBOARD")
                url = if (navigationFrom.isNotEmpty()){
                    "https://company.example/app/contact-sales?"
                } else{
                    "https://company.example/app/contact-sales?"
                }
            } else if(title.equals(resources.getString(R.string.terms_and_conditions), true) || title.equals(resources.getString(R.string.legal_info), true)){
                // Legal info is caught by this branch, so it returns before any URL is loaded.
                showNativeContent(title)
                return
            } else if(title.equals(resources.getString(R.string.legal_info), true)){
                url = "https://www.company.example/terms-conditions"
            } else if(title.equals(resources.getString(R.string.privacy_policy), true) || title.equals(resources.getString(R.string.about_iDee), true)){
                showNativeContent(title)
                return
            } else if(title.equals(activity!!.resources.getString(R.string.request_to_add_an_institution), true)){
                // check = true makes shouldOverrideUrlLoading send app-scheme and mailto links out
                // of the WebView. Titles that leave it false keep every link inside the WebView.
                url = institutionUrl
                check = true
            } else if(title.equals(activity!!.resources.getString(R.string.claim_institution), true)){
                url = AppUrls.CI_URL + AppUtils.buildUrlSuffix()
                check = true
            } else if(title.equals(activity!!.resources.getString(R.string.contact_us), true)){
                // Hides the WebView and the terms panel and shows the contact rows inside the
                // scroll view; their clicks reach onClick through resetState.
                webView.visibility = View.GONE
                scrollView.visibility = View.VISIBLE
                contactUsLayout.visibility = View.VISIBLE
                termsLayout.visibility = View.GONE
                termsBackgroundImage.visibility = View.GONE
                return
            } else if(title.equals(activity!!.resources.getString(R.string.delete_app_account), true)){
                // getRegionQuery supplies the base, and the trailing "?" lets loadWebPage append
                // parameters.
                url = AppUtils.getRegionQuery() + "/user/account/delete/request?"
                check = true
            } else if(title.equals(activity!!.resources.getString(R.string.learn_more), true)){
                url = learnMoreUrl
                check = true
            } else {
                return
            }
            // url may be null here (learnMoreUrl), and loadWebPage handles that per title.
            loadWebPage(webView, url, check)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun loadWebPage(webView: WebView?, url: String?, check: Boolean){
        try{
            scrollView.visibility = View.GONE
            this.webView.visibility = View.VISIBLE
            val webSettings: WebSettings = webView!!.settings
            // Multiple windows depend on the WebChromeClient from AppUtils to handle window
            // requests.
            webSettings.setSupportMultipleWindows(true)
            webView.webChromeClient = AppUtils.createWebChromeClient()
            webView.webViewClient = object: WebViewClient(){
                override fun onPageFinished(view: WebView, url: String) {
                    // Each page start shows a cancelable progress indicator, and each finish hides
                    // it.
                    hideProgress()
                }
                override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                    showProgress()
                    setProgressCancelable(true)
                }
                // url here is the loadWebPage parameter, so the comparisons test the failure
                // against the base URL rather than the URL with query parameters. If cache mode is
                // already LOAD_CACHE_ELSE_NETWORK and the exact base URL failed, it blanks the
                // view and offers a dialog that leaves the screen. Otherwise it compares after
                // stripping the token part, and either shows a dialog or retries from cache.
                override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
                    var fail = failingUrl
                    if (view.settings.cacheMode == WebSettings.LOAD_CACHE_ELSE_NETWORK && url == failingUrl) {
                        view.loadUrl("")
                        // The dialog needs an attached fragment, so none is shown after the
                        // fragment has been removed.
                        if(this@InfoWebViewFragment.isAdded) {
                            AppDialogs(activity, activity!!.resources.getString(R.string.error_title), activity!!.resources.getString(R.string.no_internet_connection), activity!!.resources.getString(android.R.string.ok), ErrorDialogDismissListener(this@InfoWebViewFragment))
                        }
                    } else {
                        // Cuts everything from the first "&ut=" onward so token parameters do not
                        // defeat the comparison. For example, "P&ut=T&dt=D" becomes "P".
                        if (failingUrl.contains("&ut=")) {
                            val list = failingUrl.split("&ut=".toRegex()).toTypedArray()
                            fail = list[0]
                        }
                        if (url == fail) {
                            view.loadUrl("")
                            if(this@InfoWebViewFragment.isAdded) {
                                AppDialogs(activity, activity!!.resources.getString(R.string.error_title), activity!!.resources.getString(R.string.no_internet_connection), activity!!.resources.getString(R.string.ok), ErrorDialogRetryListener(this@InfoWebViewFragment))
                            }
                        } else {
                            // Retry the page, preferring cached content
                            view.settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK)
                            // The retry reloads the url parameter itself, without the queryParams
                            // that the initial load appended. A null url skips the retry.
                            url?.let {
                                view.loadUrl(url)
                            }
                        }
                    }
                    // The base class receives the stripped URL in fail, not the original
                    // failingUrl.
                    super.onReceivedError(view, errorCode, description, fail)
                }

                // Returning true tells the WebView that the link was handled, and false lets it
                // load the link itself. With check false every link stays in the WebView. With
                // check true, links whose scheme SchemeMatcher matches and mailto links go to
                // AppUtils.openLink, and everything else loads normally.
                override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                    val uri: Uri? = Uri.parse(url)
                    if (uri != null) {
                        // App-scheme and mail links are opened outside the web view
                        if (check) {
                            // The scheme is lowercased with Locale.ROOT, so the match does not
                            // change with the device locale.
                            val scheme = uri.scheme!!.lowercase(Locale.ROOT)
                            if (SchemeMatcher.matches(scheme, "id123")) {
                                AppUtils.openLink(activity, url)
                                return true
                            }
                        }
                        if (!check) {
                            return false
                        }
                        if (uri.scheme!!.lowercase(Locale.ROOT) == "mailto") {
                            AppUtils.openLink(activity, url)
                        } else {
                            return false
                        }
                        return true
                    }
                    return false
                }
            }
            // JavaScript and automatic popups are enabled after the clients are installed and
            // before the load.
            webSettings.javaScriptEnabled = true
            webSettings.javaScriptCanOpenWindowsAutomatically = true
            var loadUrl: String? = url
            // These titles load url unchanged; a null url returns with nothing loaded and the
            // WebView already visible.
            if(title.equals(resources.getString(R.string.legal_info), true) || title.equals(resources.getString(R.string.privacy_policy), true) || title.equals(resources.getString(R.string.terms_and_conditions_not_amp), true) || title.equals(resources.getString(R.string.terms_of_use), true) || title.equals(resources.getString(R.string.about_iDee), true) || title.equals(resources.getString(R.string.learn_more), true)){
                if(loadUrl == null){
                    return
                }
            }
            else if(title.equals(resources.getString(R.string.request_to_add_an_institution), true) || title.equals(resources.getString(R.string.claim_institution), true) || title.equals(resources.getString(R.string.delete_app_account), true)){
                // With the dashboard preference set, the tokens and the URL suffix are appended.
                // For example, the delete-account URL ending in "?" becomes
                // "...request?ut=U&dt=D&app=A&" + suffix. Without it, the URL loads unchanged.
                val navigationFrom = preferences.getValue(activity, "SUCCESS_DASHBOARD")
                loadUrl = if (navigationFrom.isNotEmpty()){
                    loadUrl + queryParams+"&"+AppUtils.buildUrlSuffix()
                } else{
                    if(loadUrl == null){
                        return
                    }
                    loadUrl
                }
            } else{
                // Feedback and contact sales take only queryParams, which works because their URLs
                // already end in "&" or "?".
                loadUrl = loadUrl + queryParams
            }
            webView.loadUrl(loadUrl)
        }
        catch(e: Exception){
            e.printStackTrace()
        }
    }

    /**
     * Matching ignores case, so "school (pre k-12)" gives "2". Null and any unlisted type fall
     * through to "5".
     */
    private fun institutionTypeCode(instituteType: String?): String {
        return when {
            instituteType.equals("University/College", true) -> "1"
            instituteType.equals("School (Pre K-12)", true) -> "2"
            instituteType.equals("Business", true) -> "3"
            else -> "5"
        }
    }

    /**
     * Fills the header, body and underlined link text for one of three panels: terms (legal info,
     * terms of use, terms and conditions), privacy, or about for every other title. It then shows
     * the terms layout in the scroll view. onClick later picks the link target from the header
     * text set here.
     */
    private fun showNativeContent(title: String){
        try {
            if(title.equals(resources.getString(R.string.legal_info), true) || title.equals(resources.getString(R.string.terms_of_use), true) || title.equals(resources.getString(R.string.terms_and_conditions), true)) {
                nativeContentView.text = context!!.resources.getString(R.string.terms_and_conditions_native_content)
                headerView.text = context!!.resources.getString(R.string.terms)
                AppUtils.setAccessibilityDescription(headerView, getString(R.string.terms)+getString(R.string.Heading))
                reviewReadView.text = context!!.resources.getString(R.string.review_our_terms_of_use)
                AppUtils.setAccessibilityDescription(reviewReadView, getString(R.string.review_our_terms_of_use)+getString(R.string.link))
                webView.visibility = View.GONE
                scrollView.visibility = View.VISIBLE
                contactUsLayout.visibility = View.GONE
                termsLayout.visibility = View.VISIBLE
            }
            else if(title.equals(resources.getString(R.string.privacy_policy), true)){
                headerView.text = context!!.resources.getString(R.string.privacy)
                nativeContentView.text = context!!.resources.getString(R.string.privacy_policy_native_content)
                AppUtils.setAccessibilityDescription(headerView, getString(R.string.privacy)+getString(R.string.Heading))
                reviewReadView.text = context!!.resources.getString(R.string.read_our_full_privacy_policy)
                AppUtils.setAccessibilityDescription(reviewReadView, getString(R.string.read_our_full_privacy_policy)+getString(R.string.link))
                webView.visibility = View.GONE
                scrollView.visibility = View.VISIBLE
                contactUsLayout.visibility = View.GONE
                termsLayout.visibility = View.VISIBLE
            }
            else{
                headerView.text = context!!.resources.getString(R.string.about_us)
                AppUtils.setAccessibilityDescription(headerView, getString(R.string.about_us)+getString(R.string.Heading))
                nativeContentView.text = context!!.resources.getString(R.string.about_uss_native_content)
                reviewReadView.text = context!!.resources.getString(R.string.learn_more)
                AppUtils.setAccessibilityDescription(reviewReadView, getString(R.string.learn_more)+getString(R.string.link))
                webView.visibility = View.GONE
                scrollView.visibility = View.VISIBLE
                contactUsLayout.visibility = View.GONE
                termsLayout.visibility = View.VISIBLE
            }
            // The background image is shown for all three panels, so every branch relies on this
            // shared tail.
            termsBackgroundImage.visibility = View.VISIBLE
            val content = reviewReadView.text
            val spannableString = SpannableString(content)
            // The underline spans the whole link text, from index 0 to its length.
            spannableString.setSpan(UnderlineSpan(), 0, reviewReadView.text.length, 0)
            reviewReadView.text = spannableString
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    /**
     * Attaches this fragment as click listener to the link text and to the four contact rows.
     * Repeated calls just set the same listener again. inflateView calls it once, and
     * showSelectedLink calls it again for titles that load a URL.
     */
    override fun resetState() {
        reviewReadView.setOnClickListener(this@InfoWebViewFragment)
        appSupportRow.setOnClickListener(this@InfoWebViewFragment)
        feedbackRow.setOnClickListener(this@InfoWebViewFragment)
        talkToSalesRow.setOnClickListener(this@InfoWebViewFragment)
        knowledgeBaseRow.setOnClickListener(this@InfoWebViewFragment)
    }


    /**
     * Must run after bindViews, because it writes to the toolbar field. It expects an
     * AppCompatActivity with a support action bar and throws otherwise.
     */
    fun setupToolbar(){
        // A hidden title (the dashboard hides it) reads back as null, and title decides the page.
        (activity as AppCompatActivity?)!!.supportActionBar!!.setDisplayShowTitleEnabled(true)
        (activity as AppCompatActivity?)!!.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        (activity as AppCompatActivity?)!!.supportActionBar!!.setDisplayShowHomeEnabled(true)
        (activity as AppCompatActivity?)!!.supportActionBar!!.setTitle(readArguments())
        // A null title turns into the string "null" through toString, which matches no title in
        // showSelectedLink.
        title = (activity as AppCompatActivity?)!!.supportActionBar!!.title.toString()
        // Screen readers announce the toolbar with the page title and treat it as a heading.
        toolbar.contentDescription = title
        ViewCompat.setAccessibilityHeading(toolbar, true)
    }

    /**
     * Clearing the menu first removes any items the activity added for this screen.
     * setHasOptionsMenu in inflateView makes this callback run.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.clear()
        super.onCreateOptionsMenu(menu, inflater)
    }
    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Each contact row opens a fixed external page through AppUtils.openUrl. The panel link
     * chooses its page by comparing the header text with the terms and privacy strings, and falls
     * back to the about page. Any other view id is ignored.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.table_app_support->{
                AppUtils.openUrl(activity, "https://www.company.example/contact/support")
            }
            R.id.table_feedback->{
                AppUtils.openUrl(activity, "https://www.company.example/contact/give-feedback")
            }
            R.id.table_knowledge_base->{
                AppUtils.openUrl(context, "https://www.company.example/knowledgebase/")
            }
            R.id.table_talk_to_sales->{
                AppUtils.openUrl(activity, "https://www.company.example/contact/sales")
            }
            R.id.text_review_read->{
                val navigatingTo: String = headerView.text.toString()
                if(navigatingTo.equals(context!!.resources.getString(R.string.terms), true)){
                    AppUtils.openUrl(context, "https://company.example/terms")
                }
                else if(navigatingTo.equals(context!!.resources.getString(R.string.privacy), true)){
                    AppUtils.openUrl(context, "https://www.company.example/privacy/")
                }
                else{
                    AppUtils.openUrl(context, "https://company.example/app/about-us")
                }
            }
            else -> {
            }
        }
    }

    /**
     * The toolbar is looked up in the activity and every other view in the inflated layout. The !!
     * operators make a missing view id fail here rather than later. Each row's accessibility
     * description joins its label with the word button.
     */
    override fun bindViews(view: View?) {
        toolbar = requireActivity().findViewById(R.id.toolbar)!!
        webView = view!!.findViewById(R.id.web_view_iDee_info)!!
        scrollView = view.findViewById(R.id.scrollview_without_web_view)!!
        contactUsLayout = view.findViewById(R.id.contact_us_layout)!!
        termsLayout = view.findViewById(R.id.linear_for_term_of_use)!!
        termsBackgroundImage = view.findViewById(R.id.bg_image_for_terms_of_use)!!
        reviewReadView = view.findViewById(R.id.text_review_read)!!
        nativeContentView = view.findViewById(R.id.native_content)!!
        headerView = view.findViewById(R.id.header_text)!!
        appSupportRow = view.findViewById(R.id.table_app_support)!!
        AppUtils.setAccessibilityDescription(appSupportRow, getString(R.string.app_support)+getString(R.string.button))
        feedbackRow = view.findViewById(R.id.table_feedback)!!
        AppUtils.setAccessibilityDescription(feedbackRow, getString(R.string.feedback)+getString(R.string.button))
        talkToSalesRow = view.findViewById(R.id.table_talk_to_sales)!!
        AppUtils.setAccessibilityDescription(talkToSalesRow, getString(R.string.talk_to_sales)+getString(R.string.button))
        knowledgeBaseRow = view.findViewById(R.id.table_knowledge_base)!!
        AppUtils.setAccessibilityDescription(knowledgeBaseRow, getString(R.string.knowledge_base)+getString(R.string.button))
    }

    /**
     * The order matters: views are bound before listeners and the toolbar use them, setupToolbar
     * sets title, and queryParams is built, all before showSelectedLink reads them.
     */
    override fun inflateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view: View = inflater!!.inflate(R.layout.fragment_idee_info_webview, container, false)
        bindViews(view)
        resetState()
        setupToolbar()
        preferences = SharedPreferenceData()

        subAppParam = if (!AppUtils.isEmptyOrNull("")){
            "responderid123&sub-app=" + getString(R.string.app_name)
        } else{
            "responderid123"
        }
        val navigationFrom = preferences.getValue(activity, "SUCCESS_DASHBOARD")
        // When the CURRENT_REGION key exists and is non-empty, both tokens are read for that
        // region; otherwise the plain stored tokens are used. The result has the form
        // "ut=U&dt=D&app=A".
        queryParams = if (navigationFrom.isNotEmpty()){
            if (preferences.hasKey("CURRENT_REGION") && preferences.getValue(context, "CURRENT_REGION") != ""){
                "ut="+preferences.getRegionValue(activity, "USER_TOKEN", preferences.getValue(context, "CURRENT_REGION"))+"&dt="+preferences.getRegionValue(activity, "DEVICE_TOKEN", preferences.getValue(context, "CURRENT_REGION"))+"&app="+subAppParam
            } else{
                "ut="+preferences.getValue(activity, "USER_TOKEN")+"&dt="+preferences.getValue(activity, "DEVICE_TOKEN")+"&app="+subAppParam
            }

        } else{
            "app="+subAppParam
        }
        // Runs only after title and queryParams are set, because every URL branch reads them.
        showSelectedLink(title)
        setHasOptionsMenu(true)
        AppUtils.hideKeyboard(activity)
        return view
    }

    /**
     * Its OK button pops the fragment back stack and leaves this screen; the other callbacks do
     * nothing.
     */
    class ErrorDialogDismissListener(private val mBaseFragment: InfoWebViewFragment): DialogCallback {
        override fun onOptionSelected(position: Int, selectData: String, selectDataUrl: String, organization: Organization) {
            //No-Op
        }

        override fun onNegativeButton() {
            //No-Op
        }

        override fun onPositiveButton() {
            mBaseFragment.activity!!.getSupportFragmentManager().popBackStack()
        }

        override fun onTextEntered(input: CharSequence) {
            //No-Op
        }
    }

    /**
     * Its OK button also pops the back stack, and none of its callbacks reloads the page.
     */
    class ErrorDialogRetryListener (private val mBaseFragment: InfoWebViewFragment): DialogCallback {
        override fun onOptionSelected(position: Int, selectData: String, selectDataUrl: String, organization: Organization) {
            //No-Op
        }

        override fun onNegativeButton() {
            //No-Op
        }

        override fun onPositiveButton() {
            mBaseFragment.activity!!.getSupportFragmentManager().popBackStack()
        }

        override fun onTextEntered(input: CharSequence) {
            //No-Op
        }
    }

    companion object {
        /**
         * JvmField makes the tag a plain static field for Java callers. It is a var, so any code
         * can reassign it.
         */
        @JvmField
        var infoWebViewTag = "IDeeInfoWebView"
    }

}
