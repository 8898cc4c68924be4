/*
 * Shows the organisations found by a directory search, loads more pages as the user scrolls or
 * refreshes, and leads the chosen organisation into email login or single sign-on and then into a
 * card issue step. Search inputs come from a map in the fragment arguments, requests go out
 * through requestOrganisations, and the replies arrive as bus events handled by the @Subscribe
 * methods. Login is asynchronous: checkUser, then register or restore, then a verification
 * activity whose result returns to onActivityResult. Fields such as selectedPosition,
 * cardFlowPending, email and authToken carry the user's choice across those steps.
 */
package app.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dorbedex.dorbedex.EmailVerifyCodeActivity;
import com.dorbedex.dorbedex.Id123Application;

import adapters.OrganisationResultAdapter;

import analytics.Analytics;

import app.auth.AuthPresenter;
import app.auth.AuthSuccessEvent;
import app.auth.AuthenticateEmailErrorEvent;
import app.auth.CheckSuccessEvent;
import app.auth.CheckUserErrorEvent;


import app.nav.CardDetailErrorEvent;
import app.nav.CardDetailInteractor;
import app.nav.CardIssueError;
import app.nav.CardResult;

import app.card.model.CardResponse;
import app.card.model.FormField;

import app.common.AppDialogs;
import app.common.AppUtils;
import app.common.DeviceIdProvider;
import app.common.DialogCallback;
import app.common.ErrorMessages;
import app.common.RegionResolver;
import app.common.ThreeButtonDialog;
import app.common.WaitDialog;

import app.db.DashboardDatabase;

import io.id123.responderid.R;

import app.login.JwtHelper;


import organisation.OrganisationRequester;

import prefs.SharedPreferenceData;

import app.registration.RegistrationListener;

import session.UserSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import app.organisation.OrganisationErrorEvent;
import app.organisation.OrganisationResponseEvent;
import fragments.PhotoUploadFragment;
import organizations.Organization;
import adapters.EmailPopupListAdapter;
import com.squareup.otto.Subscribe;

public class OrganisationResultFragment extends BaseFragment implements View.OnClickListener,
        OrganisationResultAdapter.InstituteSelectListener, OrganisationResultAdapter.RegionChangeListener {

    /**
     * The rows the adapter displays, sorted by name with duplicate ids removed. The adapter is
     * built on this same list instance, so the response handler clears and refills it in place and
     * then calls notifyDataSetChanged. Its size also serves as the paging offset for the next
     * request.
     */
    final ArrayList<Organization> organisations = new ArrayList<>();
    /**
     * Every organisation received across all pages, including duplicates. Each response appends to
     * it, and the displayed list is rebuilt from the whole of it.
     */
    private final ArrayList<Organization> allOrganisations = new ArrayList<>();
    /**
     * Reported as the analytics search criteria when both a zip code and a name were given.
     */
    private final String[] criteriaKeys = new String[]{"zip", "name"};
    private final String distanceUnit = "mi";
    private final String defaultRadius = "10";
    private final String exactMode = "exact";
    private final String relativeMode = "relative";
    /**
     * Reused for each analytics report; trackSearchResults clears it and adds latitude then
     * longitude.
     */
    private final ArrayList<String> coordinates = new ArrayList<>();
    public RelativeLayout emailPopup;
    /**
     * The address picked for login. It is written to settings as EMAIL_ID only after
     * authentication succeeds.
     */
    String email;
    SharedPreferenceData settings;
    /**
     * Set in onAttach and cleared in onDetach. The event handlers and dialogs read it, so they
     * expect the fragment to still be attached when a reply arrives.
     */
    Context hostContext;
    private String selectedRegion;
    private OrganisationRequester organisationService;
    private CardDetailInteractor directorySearchRequest;
    private AuthPresenter registrationService;
    private String searchMode;
    private WaitDialog loadingDialog;
    private DashboardDatabase preferences;

    /**
     * Total match count from the last successful response. More pages are requested only while it
     * is at least 5 and larger than the number of rows shown.
     */
    private int totalCount = 0;
    /**
     * Set when a page request comes from scrolling, so showProgress and clearErrors use the inline
     * progress bar instead of the wait dialog; clearErrors resets it.
     */
    private boolean isLoadingMore = false;
    /**
     * Guards the first fetch in initList, so the initial request is sent only once for this
     * fragment instance.
     */
    private boolean hasLoaded = false;
    /**
     * Index into organisations of the entry the user chose. It is read again after login finishes,
     * in onActivityResult and onResume.
     */
    private int selectedPosition;
    private boolean isRegister;
    private OrganisationResultAdapter organisationAdapter;
    /**
     * List end position that last triggered a page load. Loading again requires a different end
     * position, so repeated scroll callbacks at the same bottom send only one request.
     */
    private int lastScrollEnd;
    /**
     * When true, a finished login opens the card template list; otherwise it issues a card for the
     * chosen organisation directly.
     */
    private boolean cardFlowPending;
    private String searchOffset = "0";
    private boolean isRelativeSearch = false;
    /**
     * Together with previousRegion, this lets onResume notice that an SSO sign-in changed
     * DEFAULT_REGION while the user was away from the app.
     */
    private boolean isSsoLogin = false;
    private String previousRegion;
    /**
     * Token from the user check reply. It is passed to register or restore and to the verification
     * screen, and it is cleared whenever a login step fails or is cancelled.
     */
    private String authToken;
    private Toolbar toolbar;
    private CoordinatorLayout coordinatorLayout;
    private ListView organisationListView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ProgressBar progressView;
    private TextView searchSimilarButton;
    private TextView addNewInstitutionButton;
    private TextView selectInstituteName;
    private TextView requestInstituteName;
    private TextView selectedInstitute;
    private LinearLayout mainLayout;
    private LinearLayout noInstituteLayout;
    private LinearLayout selectInstituteLayout;
    private LinearLayout addRequestLayout;
    private ListView emailListView;
    private TextView cancelButton;
    /**
     * Sent as the CLASS_TAG extra when the verification activity is started.
     */
    public static String organizationResultTag = "OrganizationResult";

    /**
     * Reads the search map stored under HASH_MAP_KEY. If there are no arguments, or no map, it
     * returns an empty map, so every get on it yields null. Callers read the bundle again on each
     * call instead of caching the result.
     */
    private HashMap<String, String> getSearchArguments() {
        HashMap<String, String> hashMap = new HashMap<>();

        Bundle bundle = getArguments();

        if (bundle != null) {
            if (bundle.getSerializable("HASH_MAP_KEY") != null) {
                hashMap = (HashMap<String, String>) bundle.getSerializable("HASH_MAP_KEY");
            }
        }

        return hashMap;

    }

    /**
     * Packs the current search under the same keys getSearchArguments reads, so the filter screen
     * receives it in the format this fragment expects. For example, organisationKw is stored as
     * INSTITUTE_VALUE and shortCode as USER_COUNTRY_SHORT_NAME.
     */
    private HashMap<String, String> buildSearchArguments(final String organisationKw,
                                                         final String instituteName,
                                                         final String searchName,
                                                         final String countryCode,
                                                         final String latitude,
                                                         final String longitude,
                                                         final String zip,
                                                         final String radius,
                                                         final String shortCode,
                                                         final String phoneCountryCode,
                                                         final String countryName) {
        final HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("INSTITUTE_VALUE", organisationKw);
        hashMap.put("INSTITUTE_NAME", instituteName);
        hashMap.put("ORGANISATION_NAME", searchName);
        hashMap.put("ORGANISATION_COUNTRY_CODE", countryCode);
        hashMap.put("ORGANISATION_LATITUDE", latitude);
        hashMap.put("ORGANISATION_LONGITUDE", longitude);
        hashMap.put("ORGANISATION_ZIP_CODE", zip);
        hashMap.put("ORGANISATION_RADIUS", radius);
        hashMap.put("USER_COUNTRY_SHORT_NAME", shortCode);
        hashMap.put("PHONE_COUNTRY_SHORT_NAME", phoneCountryCode);
        hashMap.put("PHONE_COUNTRY_FULL_NAME", countryName);
        return hashMap;
    }

    /**
     * Only the action "register" (compared ignoring case) counts as registration; any other value,
     * such as "restore", logs the restore event. The reply arrives as AuthSuccessEvent or
     * AuthenticateEmailErrorEvent and is sent to CURRENT_REGION.
     */
    private void submitRegistration(final Context context, String app, final String version, final String os, final String token, final String nextAction, final String deviceToken, final String deviceModal) {
        String eventName;
        if (nextAction.equalsIgnoreCase("register")) {
            isRegister = true;
            eventName = Analytics.REGISTER_EVENT;

        } else {
            isRegister = false;
            eventName = Analytics.RESTORE_EVENT;

        }
        //Analytics
        Analytics.logEvent(eventName, "status", "attempt");
        registrationService.authenticateUser(context, app, version, os, token, nextAction, deviceToken, "Android", deviceModal, "Android", this, settings.getString(context, "CURRENT_REGION"));

    }

    /**
     * Pops back to the previous screen after a short delay.
     */
    private void schedulePopBack() {
        // new Handler() binds to the looper of the calling thread, so the pop runs on that thread
        // 800 ms later.
        new Handler().postDelayed(() -> popBackStackIfNeeded(), 800);
    }

    /**
     * Sends the card request with the fragment as callback, so the reply reaches
     * onIssueCardServerEvent or onIssueCardServerErrorEvent. Unlike login calls, it targets
     * DEFAULT_REGION.
     */
    private void sendCardExistsCheck(Context context, String app, String version, String os, String idType, String idValue, String iid, String userToken, String deviceToken, ArrayList<FormField> ssoParameters, String dob, String nextAction, String cid) {
        directorySearchRequest.createCard(context, app, version, os, idType, idValue, iid, userToken, deviceToken, ssoParameters, dob, true, null, nextAction, cid, this, settings.getString(context, "DEFAULT_REGION"));
        Analytics.logEvent(Analytics.SEARCH_EVENT, "status", "attempt");

    }

    /**
     * The offset for the next page is the number of rows already shown. For example, with 20 rows
     * shown, the request asks for results starting at "20".
     */
    private String countToString(final ArrayList<Organization> organisations) {
        return String.valueOf(organisations.size());
    }

    /**
     * Pops only when the activity back stack holds at least two entries, so this screen is never
     * popped off an empty or single-entry stack. Any exception, such as getActivity returning null
     * after detach, is printed and ignored.
     */
    private void popBackStackIfNeeded() {
        try {
            if (getActivity().getSupportFragmentManager().getBackStackEntryCount() >= 2) {
                getParentFragmentManager().popBackStack();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses plain String order, which is case-sensitive. "Zeta" therefore sorts before "alpha",
     * because uppercase letters come first in UTF-16.
     */
    private static int compareByName(final Organization first, final Organization second) {
        return first.getName().compareTo(second.getName());
    }

    // Treats organisations with the same id (ignoring case) as one entry
    private static int isSameKeyIgnoreCase(final Object first, final Object second) {
        final Organization orgA = (Organization) first;
        final Organization orgB = (Organization) second;
        if (orgA.getId().equalsIgnoreCase(orgB.getId())) {
            return 0;
        } else {
            return 1;
        }
    }

    private void onSuggestLinkClick(View view) {
        openSuggestInstitutionPage();
    }

    /**
     * Pull to refresh does not restart the search. It fetches the next page from the current row
     * count, under the same limit as scrolling. For example, with totalCount 12 and 10 rows shown
     * it requests offset "10"; with totalCount 4 it sends nothing. The spinner is stopped at once
     * either way.
     */
    private void reloadOrganisations() {

        Analytics.logEvent(null, null, null);
        if (organisations.size() > 0) {
            if (totalCount >= 5 && totalCount > organisations.size()) {
                searchMode = isRelativeSearch ? relativeMode : exactMode;
                requestOrganisations(getActivity(), "cardholderapp", AppUtils.getVersionString(getActivity(), false), getActivity().getResources().getString(R.string.app_type), getSearchArguments().get("INSTITUTE_VALUE"), searchMode, getSearchArguments().get("ORGANISATION_COUNTRY_CODE"), getSearchArguments().get("ORGANISATION_LATITUDE"), getSearchArguments().get("ORGANISATION_LONGITUDE"), getSearchArguments().get("ORGANISATION_ZIP_CODE"), getSearchArguments().get("ORGANISATION_RADIUS"), distanceUnit, getSearchArguments().get("ORGANISATION_NAME"), defaultRadius, countToString(organisations), getSearchArguments().get("USER_COUNTRY_SHORT_NAME"), getSearchArguments().get("PHONE_COUNTRY_SHORT_NAME"));
            }
        }
        swipeRefreshLayout.setRefreshing(false);

    }

    private void onRequestLinkClick(View view) {
        openSuggestInstitutionPage();
    }

    private void hideEmailPopupClick(View view) {
        emailPopup.setVisibility(View.GONE);
    }

    /**
     * Builds a new presenter for each attempt and checks the address with type "email". The reply
     * arrives as CheckSuccessEvent (onServerEvent) or CheckUserErrorEvent (onErrorEvent).
     */
    final void startEmailLogin(final Context context, final String app, final String version, final String os, final String email, final String deviceToken) {
        registrationService = new AuthPresenter();
        registrationService.checkUser(context, app, version, os, email, "email", deviceToken, this, settings.getString(context, "CURRENT_REGION"));
    }

    private void openSuggestInstitutionPage() {
        AppUtils.openUrl(getContext(), "https://www.cardapp.example/suggest-institution/");

    }

    /**
     * Region selection: CURRENT_REGION is used when the key exists and holds a non-empty value;
     * otherwise DEFAULT_REGION is used. Because the cancel and error paths store "" in
     * CURRENT_REGION, searches fall back to DEFAULT_REGION after them. Replies arrive as
     * OrganisationResponseEvent or OrganisationErrorEvent.
     */
    private void requestOrganisations(final Context context, final String appCode,
                                      final String version,
                                      final String os,
                                      final String search,
                                      final String mode,
                                      final String country,
                                      final String latitude,
                                      final String longitude,
                                      final String zip,
                                      final String radius,
                                      final String distanceUnit,
                                      final String name,
                                      final String defaultRadius,
                                      final String offset,
                                      final String userCountryName,
                                      final String phoneCountryName
    ) {
        final String mOffset = AppUtils.isEmptyOrNull("") ? "0" : null;
        String region = settings.getString(context, "DEFAULT_REGION");
        if (settings.hasKey("CURRENT_REGION") && !AppUtils.isEmptyOrNull(settings.getString(context, "CURRENT_REGION"))) {
            region = settings.getString(context, "CURRENT_REGION");
        }

        organisationService.requestOrganisationList(context, appCode, version, os, search, mode, country, latitude, longitude, zip, radius, distanceUnit, name, defaultRadius, offset, userCountryName, phoneCountryName, this, region);

    }

    /**
     * Asks whether the card already exists, using id type "sso" with the card id as its value. It
     * passes the issuer and institute ids from the previous reply and an empty SSO parameter list.
     */
    private void checkCardExists(final String cardSsoValue, CardResponse result) {
        sendCardExistsCheck(hostContext, "cardholderapp", AppUtils.getVersionString(hostContext, false), hostContext.getResources().getString(R.string.app_type), "sso", cardSsoValue, result.getCard().getIssuerId(), settings.getString(hostContext, "USER_TOKEN"), settings.getString(hostContext, "DEVICE_TOKEN"), new ArrayList<>(), null, "check-card-exists", result.getInstituteId());
        Analytics.logEvent(Analytics.SEARCH_EVENT, "status", "attempt");

    }

    /**
     * Fills the given bundle in place with the organisation, card name, step number, the resource
     * institution label and the terms. It then replaces FragmentContainer and adds the change to
     * the back stack under the tag, so Back returns to this list.
     */
    final void navigateToCardFragment(final Fragment replaceFragment, final String tag, final FragmentActivity activity, final Bundle data, final int currentStep, final String cardName, final String tc, final Organization organization) {
        final String kws = getSearchArguments().get("INSTITUTE_NAME");
        final String kw = getResources().getString(R.string.institution);
        final FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        data.putParcelable("ORGANIZATION_MODEL", organization);
        data.putString("CARD_NAME", cardName);
        data.putString("SELECT_DATA_POSITION", String.valueOf(currentStep));
        data.putString("INSTITUTE_NAME", kw);
        data.putString("TERMS_CONDITION", tc);
        replaceFragment.setArguments(data);
        transaction.addToBackStack(tag);
        transaction.replace(R.id.FragmentContainer, replaceFragment);
        transaction.commit();
    }

    /**
     * Builds the "can't find it" footer. The institution label is lowercased and followed by "?";
     * for a label "School" this gives "school?". The last line is coloured and underlined like a
     * link, and tapping the text opens the suggestion page. The response handler adds it only when
     * the list has no footer yet.
     */
    private void showNotFoundFooter() {
        final View footerView = LayoutInflater.from(getActivity()).inflate(R.layout.can_not_find_organization, null);
        final String kws = getSearchArguments().get("INSTITUTE_NAME");
        final String kw = getResources().getString(R.string.institution);
        if (!AppUtils.isEmptyOrNull(kw)) {
            final TextView textView = footerView.findViewById(R.id.request_institute_name);
            final String musk = kw.toLowerCase() + "?";
            final String requestMessageDescription = getResources().getString(R.string.request_to_add_your) + " " + musk + " " + getResources().getString(R.string.suggest_an_institution);
            final SpannableString requestMessageOne = new SpannableString(getString(R.string.request_to_add_your));
            final SpannableString requestMessageTwo = new SpannableString("" + musk);
            final SpannableString requestMessageThree = new SpannableString(getString(R.string.suggest_it_here));
            requestMessageThree.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.link_color)), 0, requestMessageThree.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            requestMessageThree.setSpan(new UnderlineSpan(), 0, requestMessageThree.length(), 0);
            textView.append(requestMessageOne);
            textView.append(" ");
            textView.append(requestMessageTwo);
            textView.append("\n");
            textView.append(requestMessageThree);
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            textView.setOnClickListener(view -> onSuggestLinkClick(view));
            // The full sentence is set as the content description, so accessibility services read
            // one phrase instead of the three separate spans.
            footerView.findViewById(R.id.add_request_linear).setContentDescription(requestMessageDescription);
        }
        organisationListView.addFooterView(footerView);
    }

    /**
     * Runs on each view creation. The header texts are rebuilt on the newly inflated views. The
     * fetch happens only on the first creation without saved state; later creations reattach the
     * rows kept in the organisations field to a new adapter.
     */
    private void initList(final Bundle savedInstanceState) {
        organisationService = new OrganisationRequester();

        settings = new SharedPreferenceData();

        final String keyword = getSearchArguments().get("INSTITUTE_NAME");
        final String kw = getResources().getString(R.string.institution);
        final Organization resultOrganisation = Organization.fromJson(getSearchArguments().get("ORGANISATION_MODEL"));
        showInstitutionHeader(kw);
        showSelectedInstitution(kw, getResources().getString(R.string.we_couldnt_find_exact), getString(R.string.try_searching));

        if (savedInstanceState == null && !hasLoaded) {
            hasLoaded = true;
            organisations.clear();
            organisationAdapter = new OrganisationResultAdapter(getActivity(), organisations, kw, this, this);
            organisationListView.setAdapter(organisationAdapter);
            searchOffset = "0";
            // An organisation passed in with the arguments is shown on its own, without a network
            // request.
            if (resultOrganisation != null) {
                organisations.add(resultOrganisation);
                organisationAdapter.notifyDataSetChanged();
            } else {
                searchMode = isRelativeSearch ? relativeMode : exactMode;
                requestOrganisations(getActivity(), "cardholderapp", AppUtils.getVersionString(getActivity(), false), getActivity().getResources().getString(R.string.app_type), getSearchArguments().get("INSTITUTE_VALUE"), searchMode, getSearchArguments().get("ORGANISATION_COUNTRY_CODE"), getSearchArguments().get("ORGANISATION_LATITUDE"), getSearchArguments().get("ORGANISATION_LONGITUDE"), getSearchArguments().get("ORGANISATION_ZIP_CODE"), getSearchArguments().get("ORGANISATION_RADIUS"), distanceUnit, getSearchArguments().get("ORGANISATION_NAME"), defaultRadius, searchOffset, getSearchArguments().get("USER_COUNTRY_SHORT_NAME"), getSearchArguments().get("PHONE_COUNTRY_SHORT_NAME"));
            }
        } else {
            // The view was recreated, so the kept rows are reattached without a new request. The
            // footer is added again when there are rows, or the empty state is shown when there
            // are none.
            organisationAdapter = new OrganisationResultAdapter(getActivity(), organisations, kw, this, this);
            organisationListView.setAdapter(organisationAdapter);
            if (organisations.size() > 0) {
                showNotFoundFooter();
            } else {
                addRequestLayout.setVisibility(View.VISIBLE);
                organisationListView.setVisibility(View.GONE);
                mainLayout.setVisibility(View.INVISIBLE);
                noInstituteLayout.setVisibility(View.VISIBLE);
            }
        }

        // Refreshing goes through reloadOrganisations, which fetches the next page instead of the
        // first.
        swipeRefreshLayout.setOnRefreshListener(() -> reloadOrganisations());

        organisationListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(final AbsListView view, final int scrollState) {

            }

            @Override
            public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
                // The bottom is reached when the last visible position equals the item count. For
                // example, first 15 plus 5 visible against a total of 20 gives 20 == 20, and a
                // load starts if lastScrollEnd is not already 20. After new rows arrive, the total
                // grows and the next bottom position differs.
                final int lastItem = firstVisibleItem + visibleItemCount;
                if (lastItem == totalItemCount) {
                    if (lastScrollEnd != lastItem) {
                        lastScrollEnd = lastItem;
                        loadMoreOrganisations();
                    }

                }
            }

            // Uses the same limit as reloadOrganisations: it needs at least one row shown,
            // totalCount of at least 5, and more results than are shown. It sets isLoadingMore
            // first, so the progress UI uses the inline bar.
            private void loadMoreOrganisations() {
                if (organisations.size() > 0) {
                    if (totalCount >= 5 && totalCount > organisations.size()) {
                        isLoadingMore = true;

                        searchMode = isRelativeSearch ? relativeMode : exactMode;

                        requestOrganisations(getActivity(), "cardholderapp", AppUtils.getVersionString(getActivity(), false), getActivity().getResources().getString(R.string.app_type), getSearchArguments().get("INSTITUTE_VALUE"), searchMode, getSearchArguments().get("ORGANISATION_COUNTRY_CODE"), getSearchArguments().get("ORGANISATION_LATITUDE"), getSearchArguments().get("ORGANISATION_LONGITUDE"), getSearchArguments().get("ORGANISATION_ZIP_CODE"), getSearchArguments().get("ORGANISATION_RADIUS"), distanceUnit, getSearchArguments().get("ORGANISATION_NAME"), defaultRadius, countToString(organisations), getSearchArguments().get("USER_COUNTRY_SHORT_NAME"), getSearchArguments().get("PHONE_COUNTRY_SHORT_NAME"));
                    }
                }
            }
        });


    }

    /**
     * Fills the header label and the request text. The request text is built by appending spans to
     * the view, with the link-styled suggestion on a new line, and its accessibility description
     * is set to one full sentence. Nothing changes when the label is empty or null.
     */
    private void showInstitutionHeader(final String keyword) {
        if (!AppUtils.isEmptyOrNull(keyword)) {
            selectInstituteName.setText(keyword);
            String kw = keyword.toLowerCase() + "?";
            final String requestMessageDescription = getResources().getString(R.string.request_to_add_your) + " " + kw + " " + getResources().getString(R.string.suggest_an_institution);
            final SpannableString requestMessageOne = new SpannableString(getString(R.string.request_to_add_your));
            final SpannableString requestMessageTwo = new SpannableString(kw);
            final SpannableString requestMessageThree = new SpannableString(getString(R.string.suggest_an_institution));
            requestMessageThree.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.link_color)), 0, requestMessageThree.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            requestMessageThree.setSpan(new UnderlineSpan(), 0, requestMessageThree.length(), 0);
            requestInstituteName.append(requestMessageOne);
            requestInstituteName.append(" ");
            requestInstituteName.append(requestMessageTwo);
            requestInstituteName.append("\n");
            requestInstituteName.append(requestMessageThree);
            requestInstituteName.setMovementMethod(LinkMovementMethod.getInstance());
            requestInstituteName.setOnClickListener(view -> onRequestLinkClick(view));

            // The label is appended directly after the "select your" string with no space added.
            final String selectInst = getResources().getString(R.string.select_your) + keyword;
            addRequestLayout.setContentDescription(requestMessageDescription);
            selectInstituteLayout.setContentDescription(selectInst);
            AppUtils.setAccessibilityDescription(selectInstituteLayout, selectInst);
        }
    }

    /**
     * Builds "messageOne", a line break, the searched name in bold, and then messageTwo by
     * appending to the view. A caller that wants new text must clear the view first. The name
     * shown comes from ORGANISATION_NAME in the arguments, not from instituteName, which only
     * decides whether anything is written.
     */
    private void showSelectedInstitution(final String instituteName, final String messageOne, final String messageTwo) {
        if (!AppUtils.isEmptyOrNull(instituteName)) {
            final String keyword = getSearchArguments().get("ORGANISATION_NAME");
            final String description = messageOne + " " + keyword + " " + messageTwo;
            final SpannableString messageOneSpan = new SpannableString("" + messageOne);
            final SpannableString requestMessageTwo = new SpannableString("" + keyword);
            final SpannableString requestMessageThree = new SpannableString(messageTwo);
            requestMessageTwo.setSpan(new StyleSpan(Typeface.BOLD), 0, requestMessageTwo.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            selectedInstitute.append(messageOneSpan);
            selectedInstitute.append(" ");
            selectedInstitute.append("\n");
            selectedInstitute.append(requestMessageTwo);
            selectedInstitute.append(" ");
            selectedInstitute.append(requestMessageThree);
            selectedInstitute.setMovementMethod(LinkMovementMethod.getInstance());
            selectedInstitute.setContentDescription(description);
        }
    }

    /**
     * Casts the host to AppCompatActivity and uses its support action bar to show the Up button
     * and the title. It also marks the shared toolbar as an accessibility heading.
     */
    private void setupToolbar(final String title) {
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(title);
        getActivity().setTitle(title);
        toolbar.setContentDescription(title);
        ViewCompat.setAccessibilityHeading(toolbar, true);

    }

    /**
     * Records the choice in the same fields onRegionSelected sets, then builds the address list.
     * When the database has stored emails, they are added without duplicates. Otherwise the
     * alternate emails and the main EMAIL_ID are used. An "add another email" entry is always
     * placed last.
     */
    private void showEmailChooser(final String region, final int position, final boolean isCardFlow) {
        final int mPosition = position;
        selectedRegion = region;
        selectedPosition = position;
        cardFlowPending = isCardFlow;
        final ArrayList<String> itemList = new ArrayList<>();
        final ArrayList<String> items = preferences.getAllEmails();
        if (items == null || items.size() <= 0) {
            if (settings.getStringList("ALTERNATE_EMAILS") != null) {
                itemList.addAll(settings.getStringList("ALTERNATE_EMAILS"));
            }
            itemList.add(settings.getString(Id123Application.Companion.getAppContext(), "EMAIL_ID"));
        } else {
            for (final String item : items) {
                if (!itemList.contains(item)) {
                    itemList.add(item);
                }
            }
        }
        itemList.add(hostContext.getResources().getString(R.string.add_another_email));
        final EmailPopupListAdapter adapter = new EmailPopupListAdapter(getActivity(), itemList, new EmailPopupListAdapter.OnEmailSelectedListener() {
            @Override
            public void onEmailSelected(String email) {
                // The extra entry is recognised by comparing the picked text with its label,
                // ignoring case. Picking it stores the region and opens region login. When that
                // login reports a region change, the same card-list or issue-card choice is made
                // as after email verification.
                if (hostContext.getResources().getString(R.string.add_another_email).equalsIgnoreCase(email)) { //Add email option
                    settings.putString(hostContext, "CURRENT_REGION", region);
                    final Bundle extras = new Bundle();
                    final RegionResolver resolver = new RegionResolver();
                    // Resolves the chosen organisation's region code to a display name for the
                    // region login screen.
                    extras.putString("REGION", resolver.getRegionName(hostContext, organisations.get(mPosition).getRegion()));
                    AppUtils.replaceFragmentCard(hostContext, new RegionLoginFragment(new RegistrationListener() {
                        @Override
                        public void onRegionChanged() {
                            if (isCardFlow) {
                                navigateToCardFragment(new CardTemplateListFragment(), CardTemplateListFragment.TAG, (FragmentActivity) hostContext, new Bundle(), 0, organisations.get(mPosition).getCards().get(0).getCardName(), organisations.get(mPosition).getCards().get(0).getTermsCondition(), organisations.get(mPosition));
                            } else {
                                onInstituteSelected(mPosition);
                            }
                        }

                        @Override
                        public void onRegistrationCancelled() {

                        }
                    }), RegionLoginFragment.screenTag, extras, false, null);
                } else {
                    // Picking an address stores it and the region, then starts the email check.
                    // The popup is hidden after either choice.
                    OrganisationResultFragment.this.email = email;
                    settings.putString(hostContext, "CURRENT_REGION", region);
                    startEmailLogin(hostContext, "cardholderapp", AppUtils.getVersionString(hostContext, false), hostContext.getResources().getString(R.string.app_type), email, new DeviceIdProvider().getDeviceId(hostContext));
                }
                emailPopup.setVisibility(View.GONE);
            }

        });

        emailListView.setAdapter(adapter);
        emailPopup.setOnClickListener(view -> hideEmailPopupClick(view));
        emailPopup.setVisibility(View.VISIBLE);


    }

    /**
     * Reports whether the search came back empty, along with the type, coordinates and country.
     * The criteria value is chosen from which inputs are present.
     */
    private void trackSearchResults(final boolean isEmpty) {
        coordinates.clear();
        coordinates.add(getSearchArguments().get("ORGANISATION_LATITUDE"));
        coordinates.add(getSearchArguments().get("ORGANISATION_LONGITUDE"));
        final HashMap<String, Object> searchParams = new HashMap<>();
        searchParams.put("results_empty", isEmpty);
        searchParams.put("type", getSearchArguments().get("INSTITUTE_NAME"));
        searchParams.put("co-ordinates", coordinates);
        searchParams.put("country-shortname", getSearchArguments().get("ORGANISATION_COUNTRY_CODE"));

        // If both the zip and the name are present, both criteria keys are reported.
        if (!AppUtils.isEmptyOrNull(getSearchArguments().get("ORGANISATION_ZIP_CODE")) && !AppUtils.isEmptyOrNull(getSearchArguments().get("ORGANISATION_NAME"))) {
            searchParams.put("criteria", criteriaKeys);
        } else if (AppUtils.isEmptyOrNull(getSearchArguments().get("ORGANISATION_ZIP_CODE")) && !AppUtils.isEmptyOrNull(getSearchArguments().get("ORGANISATION_NAME"))) {
            searchParams.put("criteria", "name");

        } else if (!AppUtils.isEmptyOrNull(getSearchArguments().get("ORGANISATION_ZIP_CODE")) && AppUtils.isEmptyOrNull(getSearchArguments().get("ORGANISATION_NAME"))) {
            searchParams.put("criteria", "zip");
        }
        Analytics.logEventWithParams(Analytics.RESULTS_EVENT, searchParams);
    }

    @Override
    public void resetState() {
        searchSimilarButton.setOnClickListener(this);
        addNewInstitutionButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    @Override
    public void clearErrors() {
        try {
            if (isLoadingMore) {
                isLoadingMore = false;
                progressView.setVisibility(View.VISIBLE);
            } else {
                loadingDialog.show();
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 33 is the request code used when the verification activity is started after
        // authentication succeeds. A non-OK result clears the stored region and token. An OK
        // result continues with the organisation at selectedPosition, either to the template list
        // or to issuing a card.
        if (requestCode == 33) {
            if (resultCode != Activity.RESULT_OK) {
                settings.putString(hostContext, "CURRENT_REGION", "");
                authToken = null;
            } else {
                if (cardFlowPending) {

                    navigateToCardFragment(new CardTemplateListFragment(), CardTemplateListFragment.TAG, (FragmentActivity) hostContext, new Bundle(), 0, organisations.get(selectedPosition).getCards().get(0).getCardName(), organisations.get(selectedPosition).getCards().get(0).getTermsCondition(), organisations.get(selectedPosition));
                } else {
                    onInstituteSelected(selectedPosition);

                }
            }

        }
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // Kept for the asynchronous handlers, which run after the call that started them has
        // returned.
        hostContext = context;
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // The menu is cleared first so that only this fragment's filter menu is shown, without
        // items added earlier.
        menu.clear();

        inflater.inflate(R.menu.fragment_organization, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Resets the host title to the dashboard title when this screen is destroyed.
        getActivity().setTitle(getActivity().getResources().getString(R.string.dashboard));

    }

    @Override
    public void onDetach() {

        super.onDetach();
        // After this, handlers that use hostContext cannot work, so replies arriving later have no
        // context.
        hostContext = null;
    }

    @Override
    public void onRegionSelected(final String region, final int position, final boolean isCardFlow) {
        final String mRegion = region;
        final int mPosition = position;
        selectedRegion = region;
        selectedPosition = position;
        cardFlowPending = isCardFlow;

        // The SSO path is taken only when the ssoEnabled string parses as true (parseBoolean
        // accepts "true" in any case and returns false for null) and an SSO URL is present.
        // Otherwise email login is offered.
        if (Boolean.parseBoolean(organisations.get(position).getSsoEnabled()) && !organisations.get(position).getSsoUrl().isEmpty()) {
            isSsoLogin = true;
            // Saves DEFAULT_REGION before the browser sign-in, so onResume can tell that sign-in
            // changed it.
            previousRegion = settings.getString(getActivity(), "DEFAULT_REGION");
            String mRegionObj = preferences.getRegionByAbbr(mRegion).getName();

            new AppDialogs(getActivity(), "", hostContext.getResources().getString(R.string.sso_organization_login_message, mRegionObj), getActivity().getResources().getString(R.string.ok), getActivity().getResources().getString(R.string.cancel), new DialogCallback() {
                @Override
                public void onTextEntered(CharSequence charSequence) {

                }

                @Override
                public void onOptionSelected(int i, String s, String s1, Organization organization) {

                }

                @Override
                public void onPositiveButton() {
                    UserSession.getInstance().setSessionActive(true);

                    // With exactly one card, sign-in starts with the institute and template ids.
                    // With several cards, a URL is built from the list position and opened
                    // instead.
                    if (organisations.get(position).getCards().size() == 1) {
                        AppUtils.launchSsoSignInWithIds(getActivity(), organisations.get(position).getSsoUrl(), organisations.get(position).getInstituteId(), organisations.get(position).getCards().get(0).getTemplateId(), "", settings);
                    } else {


                        String url = AppUtils.buildSsoSignInUrl(getActivity(), position, organisations.get(position), settings);
                        AppUtils.openUrl(getActivity(), url);
                    }

                }

                @Override
                public void onNegativeButton() {

                }
            });

        } else {
            String regString = preferences.getRegionByAbbr(mRegion).getName();
            final String message;
            // The user is offered login if the region appears in USER_REGION_LIST, and
            // registration otherwise. The key is checked first so the list is read only when it
            // exists.
            if (settings.hasKey("USER_REGION_LIST") && settings.getStringList("USER_REGION_LIST").contains(mRegion)) {
                message = getActivity().getResources().getString(R.string.organization_region_login_dialog_message, regString);
            } else {
                message = getActivity().getResources().getString(R.string.organization_region_register_dialog_message, regString);
            }

            new ThreeButtonDialog(getActivity(), message, settings.getString(getActivity(), "EMAIL_ID"), new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Change email opens the chooser. Continue logs in with the stored EMAIL_ID
                    // for this region. Cancel clears CURRENT_REGION, so later requests fall back
                    // to DEFAULT_REGION.
                    switch (view.getId()) {
                        case R.id.btn_change_email:
                            showEmailChooser(mRegion, mPosition, isCardFlow);

                            break;
                        case R.id.btn_continue:
                            email = settings.getString(getActivity(), "EMAIL_ID");
                            settings.putString(hostContext, "CURRENT_REGION", mRegion);
                            startEmailLogin(hostContext, "cardholderapp", AppUtils.getVersionString(hostContext, false), hostContext.getResources().getString(R.string.app_type), settings.getString(getActivity(), "EMAIL_ID"), new DeviceIdProvider().getDeviceId(hostContext));
                            break;
                        case R.id.btn_cancel:
                            settings.putString(getActivity(), "CURRENT_REGION", "");
                            break;
                    }


                }
            }).show();
        }

    }

    /**
     * Uses the position the adapter recorded. An organisation with a single card has that card
     * issued directly; otherwise the template list opens with the first card's name and terms.
     */
    public void openSelectedOrganisation() {
        if (organisations.get(organisationAdapter.getPendingPosition()).getCards().size() == 1) {
            onInstituteSelected(organisationAdapter.getPendingPosition());
        } else {
            navigateToCardFragment(new CardTemplateListFragment(), CardTemplateListFragment.TAG, (FragmentActivity) hostContext, new Bundle(), 0, organisations.get(organisationAdapter.getPendingPosition()).getCards().get(0).getCardName(), organisations.get(organisationAdapter.getPendingPosition()).getCards().get(0).getTermsCondition(), organisations.get(organisationAdapter.getPendingPosition()));
        }
    }

    @Subscribe
    public void onAuthenticationEvent(final AuthSuccessEvent event) {
        if (event.getResponse().getStatus().equalsIgnoreCase("success")) {
            settings.putString(hostContext, "EMAIL_ID", email);
            settings.putBoolean(getActivity(), "IS_FROM_LOGIN_EMAIL", true);
            final Bundle bundle = new Bundle();
            if (!authToken.isEmpty()) {
                bundle.putString("AUTH_TOKEN", authToken);
            }
            UserSession.getInstance().setSessionActive(true);
            AppUtils.startActivityForResultExtra(getActivity(), EmailVerifyCodeActivity.class, bundle, "CLASS_TAG", organizationResultTag, 33, true);

        }
    }

    @Subscribe
    public void onAuthenticationEventError(final AuthenticateEmailErrorEvent event) {
        AppUtils.showSnackbarOnLayout(coordinatorLayout, ErrorMessages.getErrorMessage(hostContext, event.getCode(), event.getMessage()), true);
        settings.putString(hostContext, "CURRENT_REGION", "");
        authToken = null;
    }

    @Subscribe
    public void onCardDetailErrorEvent(final CardDetailErrorEvent event) throws Exception {
        if (new ErrorMessages().getCardErrorCodes().contains(event.getCode()) && !settings.getString(hostContext, "SUCCESS_DASHBOARD").isEmpty()) {
            AppUtils.handleSessionError(hostContext, settings, event.getCode(), event.getMessage());
        } else {
            Toast.makeText(hostContext, ErrorMessages.getErrorMessage(hostContext, event.getCode(), event.getMessage()), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.search_similar_institutions:
                if (searchSimilarButton.getText().toString().equalsIgnoreCase(getActivity().getResources().getString(R.string.search_similar_institutions))) {
                    isRelativeSearch = true;
                    requestOrganisations(getActivity(), "cardholderapp", AppUtils.getVersionString(getActivity(), false), getActivity().getResources().getString(R.string.app_type), getSearchArguments().get("INSTITUTE_VALUE"), relativeMode, getSearchArguments().get("ORGANISATION_COUNTRY_CODE"), getSearchArguments().get("ORGANISATION_LATITUDE"), getSearchArguments().get("ORGANISATION_LONGITUDE"), getSearchArguments().get("ORGANISATION_ZIP_CODE"), getSearchArguments().get("ORGANISATION_RADIUS"), distanceUnit, getSearchArguments().get("ORGANISATION_NAME"), defaultRadius, searchOffset, getSearchArguments().get("USER_COUNTRY_SHORT_NAME"), getSearchArguments().get("PHONE_COUNTRY_SHORT_NAME"));
                } else {
                    schedulePopBack();
                }
                break;
            case R.id.add_an_new_institution:
                openSuggestInstitutionPage();
                break;
            case R.id.button_cancel:
                emailPopup.setVisibility(View.GONE);
                break;
        }

    }

    @Subscribe
    public void onErrorEvent(final CheckUserErrorEvent event) {
        AppUtils.showSnackbar(event.getMessage(), hostContext, true);
        settings.putString(hostContext, "CURRENT_REGION", "");
        authToken = null;
    }

    @Subscribe
    public void onIssueCardServerErrorEvent(final CardIssueError error) {

        try {
            Toast.makeText(hostContext, error.getErrors().get(0).getErrorMessage(), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {

        }
    }

    @Subscribe
    public void onIssueCardServerEvent(final CardResult result) {
        if (result.getCard().getStatus().equalsIgnoreCase("success")) {
            if (result.getCard().getNextStepAction().equalsIgnoreCase("check-card-exists")) {
                // Looks up the stored token for this institute, which decides whether the card
                // check can run without a new SSO login.
                String token = new DashboardDatabase(hostContext).getTokenByIid(result.getCard().getInstituteId());

                if (result.getCard().getCard().getSsoField() != null && (Boolean) result.getCard().getCard().getSsoField().getValue()) {

                    // A missing or expired token means SSO login is needed first, so the user is
                    // asked to sign in. A valid token runs the card-exists check straight away.
                    if (AppUtils.isEmptyOrNull(token) || new JwtHelper().isExpired(token)) {
                        new AppDialogs(getActivity(), "", hostContext.getResources().getString(R.string.sso_force_login_dialog_message), hostContext.getResources().getString(R.string.ok), getResources().getString(R.string.cancel), new DialogCallback() {
                            @Override
                            public void onTextEntered(CharSequence charSequence) {

                            }

                            @Override
                            public void onOptionSelected(int i, String s, String s1, Organization organization) {

                            }

                            @Override
                            public void onPositiveButton() {
                                AppUtils.launchSsoSignIn(hostContext, result, settings);
                            }

                            @Override
                            public void onNegativeButton() {

                            }
                        });
                    } else {
                        checkCardExists(result.getCard().getCard().getCardId(), result.getCard());
                    }
                } else {
                    // A card without a true SSO field goes to the security questions step.
                    CreateCardSecurityQuestionsFragment cardTabFragment = new CreateCardSecurityQuestionsFragment();
                    AppUtils.replaceFragmentWithFirstStep(cardTabFragment, Objects.requireNonNull(getActivity()), CreateCardSecurityQuestionsFragment.TAG, new Bundle(), 0, null, null, result.getCard().getCard(), result.getCard().getCard().getCardId(), true, result.getCard().getCard().getCardType(), true, true);
                }

            }

            //navigate to create card
            else if (result.getCard().getNextStepAction().equalsIgnoreCase("create-card")) {
                CardCreateFragment cardCreateFragment = new CardCreateFragment();
                AppUtils.replaceFragmentWithFirstStep(cardCreateFragment, Objects.requireNonNull(getActivity()), CardCreateFragment.screenName, new Bundle(), 0, null, null, result.getCard().getCard(), result.getCard().getCard().getCardId(), true, result.getCard().getCard().getCardType(), false, true);
            }
            //navigate to upload photo
            else if (result.getCard().getNextStepAction().equalsIgnoreCase("upload-photo")) {
                PhotoUploadFragment createCardUploadPhotoFragment = new PhotoUploadFragment();
                AppUtils.replaceFragmentWithFirstStep(createCardUploadPhotoFragment, Objects.requireNonNull(getActivity()), PhotoUploadFragment.stepName2, new Bundle(), 0, null, null, result.getCard().getCard(), result.getCard().getCard().getCardId(), true, result.getCard().getCard().getCardType(), false, true);
            }
            else if (result.getCard().getNextStepAction().equalsIgnoreCase("confirm-update")) {
                CreateCardConfirmInfoFragment createCardConfirmInfoFragment = new CreateCardConfirmInfoFragment();
                AppUtils.replaceFragmentWithFirstStep(createCardConfirmInfoFragment, Objects.requireNonNull(getActivity()), CreateCardConfirmInfoFragment.TAG, new Bundle(), 0, null, null, result.getCard().getCard(), result.getCard().getCard().getCardId(), true, result.getCard().getCard().getCardType(), false, true);
            }
        }
    }

    @Subscribe
    public void onOrganisationErrorEvent(final OrganisationErrorEvent event) throws Exception {
        if (new ErrorMessages().getOrganisationErrorCodes().contains(event.getCode()) && !settings.getString(getActivity(), "SUCCESS_DASHBOARD").isEmpty()) {

            AppUtils.handleSessionError(getActivity(), settings, event.getCode(), event.getMessage());
        } else {
            AppUtils.showSnackbarOnLayout(coordinatorLayout, ErrorMessages.getErrorMessage(getActivity(), event.getCode(), event.getMessage()), true);
            schedulePopBack();
        }
    }

    @Subscribe
    public void onOrganisationResponseEvent(final OrganisationResponseEvent event) {
        if (event.getResponse().getStatus().equalsIgnoreCase("success")) {
            if (event.getResponse().getOrganizations().size() == 0) {
                totalCount = event.getResponse().getTotalCount();
                organisationListView.setVisibility(View.GONE);
                mainLayout.setVisibility(View.INVISIBLE);
                noInstituteLayout.setVisibility(View.VISIBLE);
                progressView.setVisibility(View.GONE);
                trackSearchResults(true);
                // The search that came back empty was a relative one. The button switches to
                // "search again", the message is replaced (the view is cleared first because
                // showSelectedInstitution appends), relative mode is turned off, and the menu is
                // hidden.
                if (isRelativeSearch) {
                    searchSimilarButton.setText(getActivity().getResources().getString(R.string.search_again));
                    selectedInstitute.setText("");
                    showSelectedInstitution(getSearchArguments().get("ORGANISATION_NAME"), getResources().getString(R.string.we_couldnt_find_relative), getString(R.string.try_searching_again_with_a_different_keyword));
                    isRelativeSearch = false;
                    setMenuVisibility(false);
                }
            } else {

                // Example of the rebuild: if the sorted allOrganisations holds A (id "x1"), B (id
                // "X1") and C (id "y"), the shown list becomes A, C, because B's id matches A's
                // when case is ignored.
                totalCount = event.getResponse().getTotalCount();
                allOrganisations.addAll(event.getResponse().getOrganizations());
                Collections.sort(allOrganisations, (first, second) -> compareByName(first, second));
                // The set orders entries by id ignoring case and only records which ids have been
                // seen. The first entry for each id is kept, so the list keeps the name order
                // produced by the sort above.
                final Set<Organization> newSet = new TreeSet<>((first, second) -> first.getId().compareToIgnoreCase(second.getId()));
                organisations.clear();
                for (final Organization organization : allOrganisations) {
                    if (newSet.add(organization)) {
                        organisations.add(organization);
                    }
                }

                if (organisationAdapter != null) {
                    organisationAdapter.notifyDataSetChanged();
                }
                organisationListView.setVisibility(View.VISIBLE);
                mainLayout.setVisibility(View.VISIBLE);
                noInstituteLayout.setVisibility(View.GONE);
                trackSearchResults(false);
                // The footer is added only once. Later pages find one footer already present and
                // skip this step.
                if (organisationListView.getFooterViewsCount() == 0) {
                    showNotFoundFooter();
                    addRequestLayout.setVisibility(View.VISIBLE);
                }
            }
            settings.putString(getActivity(), "RESULT_VALUE", String.valueOf(totalCount));
        }
    }

    @Subscribe
    public void onServerEvent(final CheckSuccessEvent event) {
        authToken = event.getResult().getData().getAuthToken();
        if (event.getResult().getData().getRegistered().equalsIgnoreCase("true")) {
            authToken = event.getResult().getData().getAuthToken();
            submitRegistration(hostContext, "cardholderapp", AppUtils.getVersionString(hostContext, false), hostContext.getResources().getString(R.string.app_type), authToken, "restore", new DeviceIdProvider().getDeviceId(hostContext), AppUtils.getDeviceName());

        } else {
            submitRegistration(hostContext, "cardholderapp", AppUtils.getVersionString(hostContext, false), hostContext.getResources().getString(R.string.app_type), authToken, "register", new DeviceIdProvider().getDeviceId(hostContext), AppUtils.getDeviceName());

        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.filter_menu_item:
                final FilterFragment replacement = new FilterFragment();
                final HashMap<String, String> arguments = buildSearchArguments(getSearchArguments().get("INSTITUTE_VALUE"), getSearchArguments().get("INSTITUTE_NAME"), getSearchArguments().get("ORGANISATION_NAME"), getSearchArguments().get("ORGANISATION_COUNTRY_CODE"), getSearchArguments().get("ORGANISATION_LATITUDE"), getSearchArguments().get("ORGANISATION_LONGITUDE"), getSearchArguments().get("ORGANISATION_ZIP_CODE"), getSearchArguments().get("ORGANISATION_RADIUS"), getSearchArguments().get("USER_COUNTRY_SHORT_NAME"), getSearchArguments().get("PHONE_COUNTRY_SHORT_NAME"), getSearchArguments().get("PHONE_COUNTRY_FULL_NAME"));
                AppUtils.replaceFragmentWithMap(replacement, getActivity(), FilterFragment.filterTag, new Bundle(), arguments, true);
                return true;


        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void hideProgress() {

        try {
            progressView.setVisibility(View.GONE);
            loadingDialog.dismiss();
        } catch (Exception e) {

        }
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onInstituteSelected(final int selectedPosition) {
        directorySearchRequest = new CardDetailInteractor();
        directorySearchRequest.issueCard(hostContext, "cardholderapp", AppUtils.getVersionString(hostContext, false), hostContext.getResources().getString(R.string.app_type), "search", null, null, organisations.get(selectedPosition).getCards().get(0).getTemplateId(), settings.getString(hostContext, "USER_TOKEN"), settings.getString(hostContext, "DEVICE_TOKEN"), null, this, "initialize", 0, organisations.get(selectedPosition).getInstituteId(), null, settings.getString(hostContext, "DEFAULT_REGION"));

    }

    @Override
    public void onResume() {
        super.onResume();

        String region = settings.getString(getActivity(), "DEFAULT_REGION");

        if (previousRegion != null) {
            if (!previousRegion.equals(region) && isSsoLogin) {
                isSsoLogin = false;
                if (cardFlowPending) {

                    navigateToCardFragment(new CardTemplateListFragment(), CardTemplateListFragment.TAG, (FragmentActivity) hostContext, new Bundle(), 0, organisations.get(selectedPosition).getCards().get(0).getCardName(), organisations.get(selectedPosition).getCards().get(0).getTermsCondition(), organisations.get(selectedPosition));
                } else {
                    onInstituteSelected(selectedPosition);

                }
            }
        }

    }

    @Override
    public void bindViews(final View view) {
        toolbar = requireActivity().findViewById(R.id.toolbar);
        coordinatorLayout = view.findViewById(R.id.coordinatorLayout);
        requestInstituteName = view.findViewById(R.id.request_institute_name);
        addRequestLayout = view.findViewById(R.id.add_request_linear);
        selectInstituteName = view.findViewById(R.id.select_institute_name);
        mainLayout = view.findViewById(R.id.linearLayout_main);
        noInstituteLayout = view.findViewById(R.id.no_institute_linear);
        organisationListView = view.findViewById(R.id.organisation_list_view);
        selectInstituteLayout = view.findViewById(R.id.linear_select_institute_name);
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        progressView = view.findViewById(R.id.progress_view);
        searchSimilarButton = view.findViewById(R.id.search_similar_institutions);
        addNewInstitutionButton = view.findViewById(R.id.add_an_new_institution);
        selectedInstitute = view.findViewById(R.id.selected_institute);
        emailPopup = view.findViewById(R.id.relative_email_selection_popup);
        emailListView = view.findViewById(R.id.lv_email);
        cancelButton = view.findViewById(R.id.button_cancel);
    }

    @Override
    public void showProgress() {

        if (isLoadingMore) {
            progressView.setVisibility(View.VISIBLE);
        } else {
            loadingDialog = WaitDialog.createWaitDialog(getActivity());

        }
    }

    @Override
    public View inflateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_organization_result, container, false);
        bindViews(view);
        preferences = new DashboardDatabase(getActivity());
        resetState();
        setupToolbar(getActivity().getResources().getString(R.string.search_directory));
        setHasOptionsMenu(true);
        getSearchArguments();
        initList(savedInstanceState);

        return view;
    }
}
