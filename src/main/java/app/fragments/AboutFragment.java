/*
 * Builds the about screen: inflateView inflates the layout, and bindViews, resetState and
 * setupContent then run in that order to look up the rows, attach this fragment as their click
 * listener, and show or hide rows based on a stored flag. onClick routes each tapped row by its
 * view id. Most rows open InfoWebViewFragment through replaceFragment, passing a title under
 * "INFO_KEY" in one Bundle that all those calls share. The other rows open the directory search, a
 * type-picker dialog, the stats screen, a cache clear, or an external URL carrying the stored user
 * details.
 */
package app.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.auth.AppUrls;
import app.common.AppDialogs;
import app.common.DialogCallback;

import io.id123.responderid.R;


import java.util.Calendar;
import java.util.Objects;
import organizations.Organization;
import prefs.SharedPreferenceData;
import app.common.AppUtils;
import androidx.core.view.ViewCompat;
import kotlin.jvm.internal.DefaultConstructorMarker;

public final class AboutFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Static holder with no members other than its constructors.
     */
    public static final Companion Companion = new Companion(null);
    private TextView mTextVersionNameCode;
    private TableRow mTableAbout;
    private TableRow mTableFeedBack;
    private TableRow mTableContact;
    private TableRow mTableLegal;
    private TableRow mTablePrivacyPolicy;
    private TableRow mTableGettingStarted;
    private TableRow mTableRequestAddInstitution;
    private TableRow mTableClaimInstitution;
    private TableRow mTableEmailUs;
    private TableRow mTableSearchForInstitution;
    private TableRow mTableClearCardCache;
    private TableRow mTableClaimInstitute;
    private View mViewClearCache;
    private View mViewLineClaimInstitute;
    private View mViewLineAddInstitute;
    private View mViewLineClaimInstituteSecond;
    private TextView textViewCopyRight;
    private Toolbar toolbar;
    private ActionBar actionBar;
    /**
     * setupContent replaces this instance with a new one, so this initial value only serves code
     * that runs before setupContent.
     */
    private SharedPreferenceData sharedPreferenceData = new SharedPreferenceData();
    /**
     * Created in setupContent and passed to every web-view navigation in onClick, so each of those
     * fragments gets the same Bundle object. It stays null until inflateView has run.
     */
    private Bundle request;
    private TableRow mTableAppStats;

    /**
     * Initialize listeners
     */
    @Override
    public void resetState() {
        // Registers this fragment for each row, so every tap goes to onClick. It needs bindViews
        // to have run first, or these fields are null.
        super.resetState();
        mTableAbout.setOnClickListener(this);
        mTableFeedBack.setOnClickListener(this);
        mTableContact.setOnClickListener(this);
        mTableLegal.setOnClickListener(this);
        mTablePrivacyPolicy.setOnClickListener(this);
        mTableGettingStarted.setOnClickListener(this);
        mTableRequestAddInstitution.setOnClickListener(this);
        mTableClearCardCache.setOnClickListener(this);
        mTableAppStats.setOnClickListener(this);
        mTableSearchForInstitution.setOnClickListener(this);
        mTableClaimInstitution.setOnClickListener(this);
        mTableEmailUs.setOnClickListener(this);
        mTableClaimInstitute.setOnClickListener(this);
    }

    /**
     * Clears the menu before the default menu creation
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first drops menu items added by the activity or earlier fragments, so this
        // screen shows only what the superclass adds.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onClick(View view) {
        // Ids with no matching case fall through and do nothing.
        switch (view.getId()) {
            case R.id.about_table:
                // The web-view cases differ only in the title string, which replaceFragment stores
                // under "INFO_KEY" in the shared request Bundle.
                replaceFragment(new InfoWebViewFragment(), InfoWebViewFragment.infoWebViewTag, request, getResources().getString(R.string.about_iDee), null);
                break;
            case R.id.feedback_table:
                replaceFragment(new InfoWebViewFragment(), InfoWebViewFragment.infoWebViewTag, request, getResources().getString(R.string.feedback), null);
                break;
            case R.id.contact_table:
                replaceFragment(new InfoWebViewFragment(), InfoWebViewFragment.infoWebViewTag, request, getResources().getString(R.string.contact_sales), null);
                break;
            case R.id.email_us_table:
                replaceFragment(new InfoWebViewFragment(), InfoWebViewFragment.infoWebViewTag, request, getResources().getString(R.string.contact_us), null);
                break;
            case R.id.legal_table:
                replaceFragment(new InfoWebViewFragment(), InfoWebViewFragment.infoWebViewTag, request, getResources().getString(R.string.legal_info), null);
                break;
            case R.id.privacy_policy_table:
                replaceFragment(new InfoWebViewFragment(), InfoWebViewFragment.infoWebViewTag, request, getResources().getString(R.string.privacy_policy), null);
                break;
            case R.id.search_for_institution:
                // requireNonNull throws a NullPointerException if the fragment is no longer
                // attached to an activity.
                AppUtils.replaceFragment(new OrganisationSearchFragment(), Objects.requireNonNull(getActivity()), "Search Directory");
                break;
            case R.id.request_add_table:
                // Shows the organization types. Only onOptionSelected acts: it passes the chosen
                // selectData as instituteType. Because the title matches
                // request_to_add_an_institution, replaceFragment stores that type under
                // "INSTITUTE_TYPE_REQUEST".
                new AppDialogs(getActivity(), getActivity().getResources().getString(R.string.select_type), AppUtils.getOrgTypes(Objects.requireNonNull(getActivity())),
                        new DialogCallback() {
                            @Override
                            public void onTextEntered(CharSequence input) {

                            }

                            @Override
                            public void onOptionSelected(int index, String selectData, String selectDataUrl, Organization organization) {
                                replaceFragment(new InfoWebViewFragment(), InfoWebViewFragment.infoWebViewTag, request, getResources().getString(R.string.request_to_add_an_institution), selectData);
                            }

                            @Override
                            public void onPositiveButton() {

                            }

                            @Override
                            public void onNegativeButton() {

                            }
                        });
                break;
            case R.id.clear_card_cache_table:
                // The progress indicator stays up during a 1000 ms delay. The Handler is created
                // on the thread running onClick, so clearCacheAndRestart runs later on that same
                // thread and hides the indicator.
                showProgress();
                clearErrors();
                new Handler().postDelayed(() -> clearCacheAndRestart(), 1000);
                break;
            case R.id.table_app_stats:
            	// Uses a fresh Bundle rather than the shared request, so keys set by earlier
            	// web-view navigations don't reach this fragment.
            	replaceFragment(new AppStatsFragment(),  AppStatsFragment.sDefaultText, new Bundle(), getResources().getString(R.string.app_stats), null);
            	break;
            case R.id.claim_institute_table:
            // Both claim-row ids lead to the same URL.
            case R.id.table_claim_institute:
                openUserDetailsUrl();
                break;
        }
    }

    /**
     * Open URL with user details
     */
    private void openUserDetailsUrl() {
        // The three values are read from shared preferences under fixed keys, which must match the
        // keys used when the user details were saved.
        String user_first_name = sharedPreferenceData.getString(getActivity(), "USER_FIRST_NAME");
        String user_last_name = sharedPreferenceData.getString(getActivity(), "USER_LAST_NAME");
        String user_email_id = sharedPreferenceData.getString(getActivity(), "EMAIL_ID");
        String url = AppUrls.CI_URL + "&app=example_app&ui=" + AppUtils.encodeBase64("fname=" + user_first_name + "&lname=" + user_last_name + "&email=" + user_email_id) + AppUtils.buildUrlSuffix();
        AppUtils.openUrl(getContext(), url);
    }

    /**
     * Call back from Created View
     */
    @Override
    public void bindViews(View view) {
        // The toolbar lives in the activity's layout, not in this fragment's view, so it is looked
        // up through requireActivity.
        toolbar = requireActivity().findViewById(R.id.toolbar);

        mTableAbout = view.findViewById(R.id.about_table);
        // The spoken description is the row label followed by the "button" string, so screen
        // readers announce the row as a button.
        AppUtils.setAccessibilityDescription(mTableAbout, getString(R.string.about_iDee) + getString(R.string.button));

        mTableFeedBack = view.findViewById(R.id.feedback_table);

        mTableContact = view.findViewById(R.id.contact_table);

        mTextVersionNameCode = view.findViewById(R.id.version_code_name);

        mTableLegal = view.findViewById(R.id.legal_table);
        AppUtils.setAccessibilityDescription(mTableLegal, getString(R.string.terms_of_use) + getString(R.string.button));

        mTablePrivacyPolicy = view.findViewById(R.id.privacy_policy_table);
        AppUtils.setAccessibilityDescription(mTablePrivacyPolicy, getString(R.string.privacy_policy) + getString(R.string.button));

        mTableGettingStarted = view.findViewById(R.id.getting_started_table);

        mTableRequestAddInstitution = view.findViewById(R.id.request_add_table);

        mTableClaimInstitution = view.findViewById(R.id.claim_institute_table);

        mTableEmailUs = view.findViewById(R.id.email_us_table);
        AppUtils.setAccessibilityDescription(mTableEmailUs, getString(R.string.contact_us) + getString(R.string.button));

        mTableSearchForInstitution = view.findViewById(R.id.search_for_institution);

        mTableClearCardCache = view.findViewById(R.id.clear_card_cache_table);

        mTableAppStats = view.findViewById(R.id.table_app_stats);
        AppUtils.setAccessibilityDescription(mTableAppStats, getString(R.string.app_stats) + getString(R.string.button));

        mViewClearCache = view.findViewById(R.id.clear_card_cache_view);

        textViewCopyRight = view.findViewById(R.id.text_copy_right);

        mViewLineClaimInstitute = view.findViewById(R.id.claim_institute_view_line);

        mViewLineClaimInstituteSecond = view.findViewById(R.id.claim_institute_view_line_second);

        mViewLineAddInstitute = view.findViewById(R.id.add_institute_view_line);

        mTableClaimInstitute = view.findViewById(R.id.table_claim_institute);
    }

    /**
     * Will setup basic UI components
     */
    private void setupContent() {
        // The cast throws a ClassCastException if the host activity is not an AppCompatActivity.
        actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        setupToolbar(actionBar);
        request = new Bundle();
        sharedPreferenceData = new SharedPreferenceData();
        mTextVersionNameCode.setText(AppUtils.getVersionString(getActivity(), true));
        // With an empty SUCCESS_DASHBOARD value, the claim row, its second divider and the cache
        // row with its divider are hidden. Otherwise the claim row, both claim dividers, the
        // add-institution row with its divider and the search row are hidden. The
        // claim-institution row is hidden in both branches.
        if (sharedPreferenceData.getString(getActivity(), "SUCCESS_DASHBOARD").isEmpty()) {
            mTableClaimInstitution.setVisibility(View.GONE);
            mViewLineClaimInstituteSecond.setVisibility(View.GONE);
            mTableClearCardCache.setVisibility(View.GONE);
            mViewClearCache.setVisibility(View.GONE);
        } else {
            mTableClaimInstitution.setVisibility(View.GONE);
            mViewLineClaimInstituteSecond.setVisibility(View.GONE);
            mViewLineClaimInstitute.setVisibility(View.GONE);
            mTableRequestAddInstitution.setVisibility(View.GONE);
            mViewLineAddInstitute.setVisibility(View.GONE);
            mTableSearchForInstitution.setVisibility(View.GONE);
        }
        String getCopyRight = Objects.requireNonNull(getActivity()).getResources().getString(R.string.copy_right_symbol)
                + Calendar.getInstance().get(Calendar.YEAR) + " " +
                getActivity().getResources().getString(R.string.sky_core_llc);
        textViewCopyRight.setText(getCopyRight);
    }

    /**
     * Sets up the action bar and the toolbar title
     */
    private void setupToolbar(ActionBar actionBar) {
        // Without an action bar, the toolbar title and accessibility heading are skipped as well.
        if (actionBar == null) {
            return;
        }
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        toolbar.setTitle(getString(R.string.about_the_app));
        toolbar.setContentDescription(getString(R.string.about_the_app));
        // Marks the toolbar as a heading so accessibility services can navigate to it as a section
        // start.
        ViewCompat.setAccessibilityHeading(toolbar, true);
    }

    /**
     * Will inflate a view for a fragment
     */
    @Override
    public View inflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Order matters here: bindViews must assign the row fields before resetState attaches
        // listeners and setupContent sets visibility, or those calls dereference null fields.
        View view = inflater.inflate(R.layout.fragment_idee_info, container, false);
        bindViews(view);
        resetState();
        setupContent();
        // Without this call, the fragment's onCreateOptionsMenu would not be invoked, and the menu
        // clearing above would not happen.
        setHasOptionsMenu(true);
        AppUtils.hideKeyboard(getActivity());
        return view;
    }

    /**
     * Will invoke a clear cache method
     */
    private void clearCacheAndRestart() {
        // Clears the cache directory through AppUtils and then hides the progress indicator shown
        // in onClick. This runs on the delayed post, not at the moment of the tap.
        AppUtils.clearCacheDir(getActivity());
        hideProgress();
    }

    /**
     * Will replace a fragment which it has access to.
     */
    private void replaceFragment(Fragment fragment, String tag, Bundle request, String contentDescription, String instituteType) {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // "INFO_KEY" is overwritten on every call, so each opened fragment sees the title of the
        // row that was tapped.
        request.putString("INFO_KEY", contentDescription);
        // Only the request-to-add title, compared ignoring case, stores "INSTITUTE_TYPE_REQUEST".
        // Because the Bundle is shared, a type stored here stays in it for later navigations that
        // pass the same Bundle.
        if (contentDescription.equalsIgnoreCase(Objects.requireNonNull(getActivity()).getResources().getString(R.string.request_to_add_an_institution))) {
            request.putString("INSTITUTE_TYPE_REQUEST", instituteType);
        }
        fragment.setArguments(request);
        // Adding to the back stack under the tag lets Back pop the new fragment and return to this
        // screen.
        ft.addToBackStack(tag);
        // Replace removes whatever occupies FragmentContainer, including this fragment, before the
        // transaction commits asynchronously.
        ft.replace(R.id.FragmentContainer, fragment);
        ft.commit();
    }

    public static final class Companion {
        private Companion() {}

        /**
         * Delegates to the private constructor; the marker argument is ignored.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
