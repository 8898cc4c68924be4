/*
 * Shows the account's regions in a list and lets the user make one active, pulling fresh user and
 * dashboard data for it. A tap on a region with stored user info switches to it at once; any other
 * region starts a sign-in: the user picks an email, the account is checked, an optional
 * registration dialog appears, and EmailVerifyCodeActivity is launched for result. Server answers
 * arrive in the @Subscribe handlers, which update SharedPreferenceData keys (above all
 * CURRENT_REGION, DEFAULT_REGION and USER_REGION_LIST), the DashboardDatabase tables and the
 * shared regionList. inflateView binds views first, then onViewCreated builds the list and adapter
 * before asking for the user's region registrations.
 */
package app.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import adapters.RegionAdapter;

import analytics.Analytics;

import com.dorbedex.dorbedex.EmailVerifyCodeActivity;
import com.dorbedex.dorbedex.Id123Application;

import app.auth2.DashboardErrorEvent;
import app.auth2.SyncSuccessEvent;
import app.auth2.SyncManager;

import app.db.DashboardDatabase;

import images.ImageLoader;

import io.id123.responderid.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.text.StringsKt;

import app.auth.AuthenticateEmailErrorEvent;
import app.auth.AuthSuccessEvent;
import app.auth.AuthView;
import app.auth.CheckUserErrorEvent;
import app.auth.AuthPresenter;

import main.HomeState;

import organizations.Organization;

import prefs.SharedPreferenceData;

import app.regions.RegionEntry;
import regions.RegionGroup;

import app.registration.RegistrationListener;
import app.registration.RegistrationRequester;
import app.registration.RegionRegistrationErrorEvent;
import app.registration.RegionRegistrationsResponseEvent;


import app.common.AppDialogs;
import app.common.DialogCallback;
import app.common.ErrorMessages;
import app.common.RegionResolver;
import app.common.AppUtils;
import app.auth.CheckSuccessEvent;
import app.common.DeviceIdProvider;
import app.regions.Region;
import app.registration.RegionsErrorEvent;
import app.registration.RegionsSuccessEvent;
import model.Card;
import model.UserInfo;
import adapters.EmailPopupListAdapter;
import androidx.core.view.ViewCompat;
import com.squareup.otto.Subscribe;
import kotlin.collections.CollectionsKt;

/**
 * Lets the user switch between the regions of the account.
 */
public final class RegionSwitchFragment extends BaseFragment implements RegionAdapter.OnRegionSelectListener, RegistrationListener {
    /**
     * Static holder instance; the Companion class has only constructors and no members.
     */
    public static final Companion Companion = new Companion(null);
    /**
     * Sent as the CLASS_TAG extra when EmailVerifyCodeActivity is started in
     * onAuthenticationEvent.
     */
    public static String TAG = "Account Regions";
    /**
     * Created in loadUserData, which onViewCreated calls first, so handlers and click listeners
     * that use it assume loadUserData has already run.
     */
    private DashboardDatabase databaseHelperDashBoardInfo;
    private RelativeLayout relativeEmailSelectionPopup;
    private ListView emailListView;
    private TextView btnCancel;
    private TextView tvContFindRegion;
    /**
     * Set when an email is picked in the popup; onServerEvent and onAuthenticationEvent read it
     * later, when the server answers.
     */
    private String selectedEmail;
    /**
     * Filled from the check-user result in onServerEvent and reused for registration and the
     * verify screen; every error or cancel path sets it back to null.
     */
    private String authToken;
    /**
     * Set by authenticate: true only when the request type is "register", ignoring case.
     */
    private boolean isRegister;
    /**
     * Region id string from onRegionSelected(String), sent as the "REGION" argument to
     * RegionLoginFragment.
     */
    private String selectedRegion;
    private CoordinatorLayout coordinatorLayout;
    private TextView tvStepName;
    private Toolbar toolbar;
    private RecyclerView mRecyclerView;
    private TextView tvViewProfile;
    private ImageView imageUserPhoto;
    private TextView tvFullName;
    private Context mContext;
    /**
     * Rebuilt by every loadUserData call over regionList, so setAdapter must follow each call to
     * attach the new instance.
     */
    private RegionAdapter adapter;
    private Bundle bundle;
    private SharedPreferenceData sharedPreferenceData = new SharedPreferenceData();
    private final HashMap<String, Object> dataMap = new HashMap<>();
    /**
     * Shared list behind the adapter; handlers clear and refill it in place and then call
     * notifyDataSetChanged, so the adapter keeps seeing the same list object.
     */
    private ArrayList<Region> regionList = new ArrayList<>();
    /**
     * loginWithEmail swaps in a fresh AuthPresenter on every call; authenticate reuses whichever
     * instance is current.
     */
    private AuthPresenter loginPresenter = new AuthPresenter();
    private RegistrationRequester regionPresenter = new RegistrationRequester();
    private SyncManager dashboardPresenter = new SyncManager();

    /**
     * Picks the analytics event by the type, matched without case, so "Register" and "register"
     * both count as a registration, and logs an "attempt" status before the request. Two of the
     * fixed arguments are the platform name, and the active region comes from CURRENT_REGION,
     * which onRegionSelected set when the sign-in began. This fragment is passed as the callback
     * target.
     */
    private void authenticate(Context context, String appName, String version, String appType, String token,
            String type, String deviceId, String deviceName) {
        String event;
        if (StringsKt.equals(type, "register", true)) {
            isRegister = true;
            event = Analytics.EVENT_REGISTER;
        } else {
            isRegister = false;
            event = Analytics.EVENT_LOGIN;
        }
        Analytics.logEvent(event, "status", "attempt");
        loginPresenter.authenticateUser(context, appName, version, appType, token, type, deviceId, "Android", deviceName,
                "Android", this, sharedPreferenceData.getString(context, "CURRENT_REGION"));
    }

    // Runs on a background thread: stores the dashboard data of the region locally.
    private void saveDashboardData(SyncSuccessEvent event, String region) {
        // Anything other than a "success" status, in any case, leaves local data untouched.
        if (StringsKt.equals(event.getResponse().getStatus(), "success", true)) {
            if (event.getResponse().getUser().getCountryCode() != null) {
                sharedPreferenceData.putString(getActivity(), "COUNTRY_NAME",
                        AppUtils.getCountryNameForCode(event.getResponse().getUser().getCountryCode()));
            }
            if (event.getResponse().getUser().getPhoneCountryShortName() != null) {
                sharedPreferenceData.putString(getActivity(), "COUNTRY_ALPHABETIC_CODE",
                        event.getResponse().getUser().getPhoneCountryShortName());
            }
            Context applicationContext;
            ArrayList<String> alternateEmails;
            // A null list is saved as an empty one, so ALTERNATE_EMAILS is always overwritten and
            // emails from an earlier account do not remain.
            if (event.getResponse().getUser().getAlternateEmails() != null) {
                Application application = Id123Application.Companion.getInstance();
                applicationContext = application.getApplicationContext();
                alternateEmails = event.getResponse().getUser().getAlternateEmails();
            } else {
                Application application = Id123Application.Companion.getInstance();
                applicationContext = application.getApplicationContext();
                alternateEmails = new ArrayList<>();
            }
            sharedPreferenceData.putList(applicationContext, "ALTERNATE_EMAILS", alternateEmails);
            // A missing name is stored as an empty string rather than skipped, so a name from a
            // previous sync cannot survive. Country and photo fields, by contrast, keep their old
            // value when missing.
            if (event.getResponse().getUser().getFirstName() != null) {
                sharedPreferenceData.putString(getActivity(), "USER_FIRST_NAME",
                        event.getResponse().getUser().getFirstName());
            } else {
                sharedPreferenceData.putString(getActivity(), "USER_FIRST_NAME", "");
            }
            if (event.getResponse().getUser().getFullName() != null) {
                sharedPreferenceData.putString(getActivity(), "USER_FULL_NAME",
                        event.getResponse().getUser().getFullName());
            } else {
                sharedPreferenceData.putString(getActivity(), "USER_FULL_NAME", "");
            }
            if (event.getResponse().getUser().getLastName() != null) {
                sharedPreferenceData.putString(getActivity(), "USER_LAST_NAME",
                        event.getResponse().getUser().getLastName());
            } else {
                sharedPreferenceData.putString(getActivity(), "USER_LAST_NAME", "");
            }
            sharedPreferenceData.putString(getActivity(), "PHONE_NUMBER",
                    event.getResponse().getUser().getPhoneNumber());
            sharedPreferenceData.putString(getActivity(), "EMAIL_ID_DASHBOARD",
                    event.getResponse().getUser().getEmail());
            sharedPreferenceData.putString(getActivity(), "EMAIL_ID", event.getResponse().getUser().getEmail());
            if (event.getResponse().getUser().getProfilePhoto() != null) {
                sharedPreferenceData.putString(getActivity(), "USER_PROFILE_PHOTO",
                        event.getResponse().getUser().getProfilePhoto());
            }
            // The region's device rows are deleted before the new ones are saved, so devices
            // dropped on the server vanish locally instead of piling up.
            databaseHelperDashBoardInfo.deleteRegionRows("iDeeDashboardDeviceInfo",
                    region);
            databaseHelperDashBoardInfo.saveDevices(event.getResponse().getDevices(), region);
            // The photo is fetched from its URL on its own thread, which is not joined. So the
            // user row for the region may be written after onDashboardDataSaved has already
            // reloaded the screen.
            new Thread() {
                @Override
                public void run() {
                    String profilePhoto = event.getResponse().getUser().getProfilePhoto();
                    if (profilePhoto != null) {
                        databaseHelperDashBoardInfo.saveUserInfo(event.getResponse().getUser(),
                                AppUtils.bitmapToPngBytes(
                                        AppUtils.loadBitmapFromUrl(event.getResponse().getUser().getProfilePhoto())),
                                region);
                    } else {
                        databaseHelperDashBoardInfo.saveUserInfo(event.getResponse().getUser(), null, region);
                    }
                }
            }.start();
            ArrayList<Card> cards;
            // Both branches delete the region's card rows. An empty card list sets both no-card
            // widget flags to true and saves nothing, while a non-empty list clears the no-card
            // flag and saves the cards. Either way the same list then goes to
            // AppUtils.saveDashboardCards.
            if (event.getResponse().getCards().size() == 0) {
                databaseHelperDashBoardInfo.deleteRegionRows("iDeeDashboardCardInfo", region);
                sharedPreferenceData.putBoolean(getActivity(), "ID_CARD_WIDGETS_NO_CARD", true);
                sharedPreferenceData.putBoolean(getActivity(), "ID_CARD_WIDGETS_NO_CARD_FIRST", true);
                cards = event.getResponse().getCards();
            } else {
                sharedPreferenceData.putBoolean(getActivity(), "ID_CARD_WIDGETS_NO_CARD", false);
                databaseHelperDashBoardInfo.deleteRegionRows("iDeeDashboardCardInfo", region);
                databaseHelperDashBoardInfo.saveCards(event.getResponse().getCards(), region);
                cards = event.getResponse().getCards();
            }
            AppUtils.saveDashboardCards(cards, databaseHelperDashBoardInfo, region);
        }
    }

    /**
     * Uses the stored database emails when there are any; otherwise it takes ALTERNATE_EMAILS plus
     * EMAIL_ID. For example, an empty table, alternates [a, b] and EMAIL_ID c give [a, b, c].
     * Unlike showEmailSelection, duplicates are not removed here. Tokens come from the region-less
     * keys and the request carries DEFAULT_REGION. views may be null, as from onViewCreated and
     * refreshDashboard. The list itself is rebuilt later, in the RegionRegistrations event
     * handlers.
     */
    private void getRegionRegistrations(AuthView views) {
        ArrayList<String> emails = new ArrayList<>();
        ArrayList<String> allEmailList = databaseHelperDashBoardInfo.getAllEmails();
        if (allEmailList.size() > 0) {
            emails.addAll(allEmailList);
        } else {
            if (sharedPreferenceData.getList("ALTERNATE_EMAILS") != null) {
                emails.addAll(sharedPreferenceData.getList("ALTERNATE_EMAILS"));
            }
            emails.add(sharedPreferenceData.getString(Id123Application.Companion.getAppContext(), "EMAIL_ID"));
        }
        Id123Application.Companion application = Id123Application.Companion;
        Context context = application.getAppContext();
        String version = AppUtils.getVersionString(application.getAppContext(), false);
        Context appContext = application.getAppContext();
        String appType = appContext.getResources().getString(R.string.app_type);
        String userToken = sharedPreferenceData.getString(application.getAppContext(), "USER_TOKEN");
        String deviceToken = sharedPreferenceData.getString(application.getAppContext(), "DEVICE_TOKEN");
        String deviceId = new DeviceIdProvider().getDeviceId(application.getAppContext());
        String defaultRegion = sharedPreferenceData.getString(application.getAppContext(), "DEFAULT_REGION");
        regionPresenter.registerRegion(context, "responderid123", version, appType, userToken, deviceToken,
                deviceId, defaultRegion, emails, views);
    }

    private Unit initObservers() {
        return Unit.INSTANCE;
    }

    /**
     * Fetches the region catalogue with an empty token. onGetRegionsSuccessServerEvent saves that
     * catalogue and derives DEFAULT_REGION from it. Used by the "can't find region" button when no
     * users are stored yet.
     */
    private void getRegions() {
        FragmentActivity activity = getActivity();
        String version = AppUtils.getVersionString(getActivity(), false);
        Activity currentActivity = getActivity();
        String appType = currentActivity.getResources().getString(R.string.app_type);
        String deviceId = new DeviceIdProvider().getDeviceId(getActivity());
        requestRegions(activity, "responderid123", version, appType, "", deviceId);
    }

    /**
     * Asks whether the email already has an account, as an "email" check in the CURRENT_REGION set
     * by onRegionSelected. onServerEvent handles the reply, and onErrorEvent handles a
     * CheckUserErrorEvent.
     */
    private void loginWithEmail(Context context, String appName, String version, String appType, String email,
            String deviceId) {
        (loginPresenter = new AuthPresenter()).checkUser(context, appName, version, appType, email, "email",
                deviceId, this, sharedPreferenceData.getString(context, "CURRENT_REGION"));
    }

    /**
     * Copies the stored user row into the preference keys that other screens read. If reading
     * fails, the stack trace is printed and any keys written before the failure stay written.
     */
    private void updateUserInfoFromDatabase() {
        try {
            UserInfo userInfo = databaseHelperDashBoardInfo.getUserInfo(sharedPreferenceData);
            String fullName = userInfo.getFullName();
            if (fullName != null) {
                sharedPreferenceData.putString(getContext(), "USER_FULL_NAME", fullName);
            }
            sharedPreferenceData.putString(getContext(), "USER_FULL_NAME", userInfo.getFullName());
            sharedPreferenceData.putString(getContext(), "USER_LAST_NAME", userInfo.getLastName());
            sharedPreferenceData.putString(getContext(), "USER_COUNTRY_SHORT_NAME", userInfo.getCountryShortName());
            sharedPreferenceData.putString(getContext(), "EMAIL_ID", userInfo.getEmail());
            sharedPreferenceData.putString(getContext(), "PHONE_NUMBER", userInfo.getPhoneNumber());
            String countryName;
            // An empty or null short name stores an empty COUNTRY_NAME instead of looking up a
            // country for it.
            if (AppUtils.isEmptyOrNull(userInfo.getCountryShortName())) {
                countryName = "";
            } else {
                countryName = AppUtils.getCountryNameForCode(userInfo.getCountryShortName());
            }
            sharedPreferenceData.putString(getContext(), "COUNTRY_NAME", countryName);
            sharedPreferenceData.putString(getContext(), "COUNTRY_ALPHABETIC_CODE", userInfo.getCountryShortName());
            sharedPreferenceData.putString(getContext(), "PHONE_COUNTRY_SHORT_NAME", userInfo.getPhoneCountryShortName());
            sharedPreferenceData.putList(getContext(), "ALTERNATE_EMAILS", userInfo.getAlternateEmails());
            sharedPreferenceData.putString(getContext(), "USER_PROFILE_PHOTO", userInfo.getProfilePhoto());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the region request with an empty second token; the results come back as
     * RegionsSuccessEvent or RegionsErrorEvent.
     */
    private void requestRegions(Context context, String appName, String version, String appType, String token,
            String deviceId) {
        regionPresenter.startRegistration(context, appName, version, appType, token, "", deviceId, this);
    }

    /**
     * Rebuilds the screen state from preferences and the database: the name, a new
     * DashboardDatabase, regionList, a new adapter and the profile photo. It only builds the
     * adapter, so callers must call setAdapter afterwards. A stored name of the literal text
     * "null" leaves the name view as it was.
     */
    private void loadUserData() {
        boolean isNullName = sharedPreferenceData.getString(getActivity(), "USER_FULL_NAME").equals("null");
        if (!isNullName) {
            tvFullName.setText(sharedPreferenceData.getString(getActivity(), "USER_FULL_NAME"));
        }
        Context context = getContext();
        databaseHelperDashBoardInfo = new DashboardDatabase(context);
        regionList.clear();
        ArrayList<String> userRegionIds = new ArrayList<>();
        if (sharedPreferenceData.contains("USER_REGION_LIST")) {
            // For example, USER_REGION_LIST [A, B] with DEFAULT_REGION C gives A, B, C, while
            // DEFAULT_REGION A gives just A and B. A default missing from the database adds
            // nothing.
            regionList.addAll(databaseHelperDashBoardInfo.findRegionsByAbbrs(sharedPreferenceData.getList("USER_REGION_LIST")));
            userRegionIds.addAll(sharedPreferenceData.getList("USER_REGION_LIST"));
        }
        // The default region is always listed, even when the user has no registration there
        if (!userRegionIds.contains(sharedPreferenceData.getString(getActivity(), "DEFAULT_REGION"))) {
            Region defaultRegion = databaseHelperDashBoardInfo
                    .getRegionByAbbr(sharedPreferenceData.getString(getActivity(), "DEFAULT_REGION"));
            if (defaultRegion != null) {
                regionList.add(defaultRegion);
            }
        }
        FragmentActivity activity = getActivity();
        adapter = new RegionAdapter(activity, regionList, this, databaseHelperDashBoardInfo, sharedPreferenceData);
        // The placeholder is shown first so a stale photo never stays visible while the new one
        // loads.
        if (!AppUtils.isEmptyOrNull(sharedPreferenceData.getString(getActivity(), "USER_PROFILE_PHOTO"))) {
            imageUserPhoto.setImageBitmap(null);
            imageUserPhoto.setImageDrawable(
                    VectorDrawableCompat.create(getResources(), R.drawable.profile_image_placeholder, null));
            String profilePhoto = sharedPreferenceData.getString(getActivity(), "USER_PROFILE_PHOTO");
            Runnable runnable;
            // When the stored URL matches the photo URL in the database, ignoring case, the cached
            // bytes are decoded and the method returns early. Otherwise the loader is posted.
            if (StringsKt.equals(profilePhoto, databaseHelperDashBoardInfo.getUserInfoString("user_photo"), true)) {
                byte[] photoBytes = databaseHelperDashBoardInfo.getUserInfoBlob("user_photo_byte_array");
                if (photoBytes != null) {
                    imageUserPhoto.setImageBitmap(AppUtils.decodeBitmap(photoBytes));
                    return;
                }
                runnable = () -> ImageLoader.getInstance().loadImage(
                        sharedPreferenceData.getString(getActivity(), "USER_PROFILE_PHOTO"), imageUserPhoto,
                        imageUserPhoto.getHeight(), imageUserPhoto.getWidth(), 0);
            } else {
                runnable = () -> ImageLoader.getInstance().loadImage(
                        sharedPreferenceData.getString(getActivity(), "USER_PROFILE_PHOTO"), imageUserPhoto,
                        imageUserPhoto.getHeight(), imageUserPhoto.getWidth(), 0);
            }
            // Posting runs the loader later on the UI thread, so the view's height and width are
            // read then instead of now, when the view may not be laid out yet and report 0.
            imageUserPhoto.post(runnable);
        } else {
            imageUserPhoto.setImageBitmap(null);
            imageUserPhoto.setImageDrawable(
                    VectorDrawableCompat.create(getResources(), R.drawable.profile_image_placeholder, null));
        }
    }

    private void setAdapter() {
        // Sets a new LinearLayoutManager on every call and attaches whichever adapter loadUserData
        // built last.
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        mRecyclerView.setAdapter(adapter);
    }

    /**
     * Saves the synced data off the UI thread. onPreExecute shows progress on views before the
     * save, and onPostExecute, back on the UI thread, reloads the list and hides progress. region
     * is the tag the sync event came back with.
     */
    private void processDashboardData(SyncSuccessEvent dashboardResponseEvent, AuthView views,
            String region) {
        new AsyncTask<String, Integer, Integer>() {
            @Override
            protected Integer doInBackground(String... params) {
                saveDashboardData(dashboardResponseEvent, region);
                return 0;
            }

            @Override
            protected void onPostExecute(Integer result) {
                onDashboardDataSaved(dashboardResponseEvent);
                super.onPostExecute(result);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                views.showProgress();
            }
        }.execute();
    }

    private void setupToolbar() {
        // Assumes the host is an AppCompatActivity with a support action bar; the cast or the
        // action bar calls fail otherwise. The title and the toolbar's content description are the
        // same string, and the toolbar is marked as an accessibility heading.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        ActionBar actionBar = activity.getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        AppCompatActivity activity1 = (AppCompatActivity) getActivity();
        ActionBar actionBar1 = activity1.getSupportActionBar();
        actionBar1.setDisplayShowHomeEnabled(true);
        AppCompatActivity activity2 = (AppCompatActivity) getActivity();
        ActionBar actionBar2 = activity2.getSupportActionBar();
        actionBar2.setTitle(requireActivity().getResources().getString(R.string.account_regions));
        toolbar.setContentDescription(getString(R.string.account_regions));
        ViewCompat.setAccessibilityHeading(toolbar, true);
    }

    /**
     * Builds the popup rows from the database emails with duplicates removed, or, if there are
     * none, from ALTERNATE_EMAILS plus EMAIL_ID. An "add another email" label is always appended
     * last. For example, stored [a, a, b] gives [a, b, label].
     */
    private void showEmailSelection() {
        ArrayList<String> emails = new ArrayList<>();
        ArrayList<String> allEmailList = databaseHelperDashBoardInfo.getAllEmails();
        if (allEmailList.size() > 0) {
            emails.addAll(CollectionsKt.distinct(allEmailList));
        } else {
            if (sharedPreferenceData.getList("ALTERNATE_EMAILS") != null) {
                emails.addAll(sharedPreferenceData.getList("ALTERNATE_EMAILS"));
            }
            emails.add(sharedPreferenceData.getString(Id123Application.Companion.getAppContext(), "EMAIL_ID"));
        }
        emails.add(mContext.getResources().getString(R.string.add_another_email));
        FragmentActivity activity = getActivity();
        EmailPopupListAdapter.OnEmailSelectedListener listener = new EmailPopupListAdapter.OnEmailSelectedListener() {
            @Override
            public void onEmailSelected(String email) {
                // The label is matched case-insensitively, so an email equal to the label text
                // would open RegionLoginFragment instead of signing in.
                if (StringsKt.equals(mContext.getResources().getString(R.string.add_another_email), email, true)) {
                    Bundle bundle = new Bundle();
                    // Marks the home state for refresh so onResume reloads the list when the user
                    // returns from the login screen.
                    HomeState.Companion.getInstance().setNeedsRefresh(true);
                    bundle.putString("REGION", selectedRegion);
                    AppUtils.replaceFragmentCard(mContext, new RegionLoginFragment(RegionSwitchFragment.this),
                            RegionLoginFragment.screenTag, bundle, false, null);
                } else {
                    // The chosen email is kept for the replies, which arrive later; then the
                    // account check starts.
                    selectedEmail = email;
                    String version = AppUtils.getVersionString(mContext, false);
                    String appType = mContext.getResources().getString(R.string.app_type);
                    DeviceIdProvider deviceID = new DeviceIdProvider();
                    String deviceId = deviceID.getDeviceId(mContext);
                    loginWithEmail(mContext, "responderid123", version, appType, email, deviceId);
                }
                // The popup closes after either choice; a tap on its backdrop also closes it.
                relativeEmailSelectionPopup.setVisibility(View.GONE);
            }
        };
        EmailPopupListAdapter emailListAdapter = new EmailPopupListAdapter(activity, emails, listener);
        emailListView.setAdapter(emailListAdapter);
        relativeEmailSelectionPopup.setOnClickListener(v -> relativeEmailSelectionPopup.setVisibility(View.GONE));
        relativeEmailSelectionPopup.setVisibility(View.VISIBLE);
    }

    /**
     * Works only while CURRENT_REGION is empty, that is, when no new region's sign-in is pending.
     * It then syncs the default region's user with that region's own user and device tokens,
     * tagged with DEFAULT_REGION, and asks again for the region registrations.
     */
    private void refreshDashboard() {
        CharSequence currentRegion = sharedPreferenceData.getString(getActivity(), "CURRENT_REGION");
        if (currentRegion.length() == 0) {
            dashboardPresenter.syncUser(getActivity(), "responderid123",
                    AppUtils.getVersionString(getActivity(), false), getResources().getString(R.string.app_type),
                    sharedPreferenceData.getStringForRegion(getActivity(), "USER_TOKEN",
                            sharedPreferenceData.getString(getActivity(), "DEFAULT_REGION")),
                    sharedPreferenceData.getStringForRegion(getActivity(), "DEVICE_TOKEN",
                            sharedPreferenceData.getString(getActivity(), "DEFAULT_REGION")),
                    this, sharedPreferenceData.getString(getContext(), "DEFAULT_REGION"));
            getRegionRegistrations(null);
        }
    }

    /**
     * The same three steps as the sync error handler: rebuild the list, attach the adapter, hide
     * progress.
     */
    private void onDashboardDataSaved(SyncSuccessEvent event) {
        loadUserData();
        setAdapter();
        hideProgress();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Fixed order: loadUserData builds the adapter, setAdapter attaches it, and only then is
        // the refresh of registrations requested, because its handlers call notifyDataSetChanged
        // on that adapter.
        super.onViewCreated(view, savedInstanceState);
        initObservers();
        loadUserData();
        setAdapter();
        getRegionRegistrations(null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 33 is the request code used to start EmailVerifyCodeActivity in onAuthenticationEvent.
        // Any result but RESULT_OK clears the pending region and token, so the next tap starts a
        // fresh sign-in.
        if (requestCode == 33) {
            if (resultCode == Activity.RESULT_OK) {
                onRegionChanged();
            } else {
                sharedPreferenceData.putString(mContext, "CURRENT_REGION", "");
                authToken = null;
            }
        }
    }

    @Override
    @SuppressLint("StringFormatInvalid")
    public void onRegionChanged() {
        // The snackbar names the region stored under DEFAULT_REGION, looked up in the database,
        // not the row that was tapped.
        CoordinatorLayout layout = coordinatorLayout;
        Activity activity = getActivity();
        Resources resources = activity.getResources();
        Object[] formatArgs = new Object[1];
        formatArgs[0] = databaseHelperDashBoardInfo
                .getRegionByAbbr(sharedPreferenceData.getString(getActivity(), "DEFAULT_REGION")).getName();
        AppUtils.showSnackbarOnLayout(layout, resources.getString(R.string.active_region_change_to, formatArgs), false);
        refreshDashboard();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // mContext is the context that handlers and popup listeners use, because some of them call
        // it where getActivity() is not used.
        mContext = context;
    }

    @Override
    @SuppressLint("StringFormatInvalid")
    public void onRegionSelected(int position) {
        // position indexes regionList, which must still match the list the adapter is showing.
        Region region = regionList.get(position);
        // A stored user row for the region means the user has signed in there before, so the
        // switch is local. Stored info is copied into preferences and the dashboard is refreshed
        // without asking for an email.
        if (databaseHelperDashBoardInfo.hasRecord("iDeeDashboardUserInfo", "region", region.getId())) {
            HomeState.Companion.getInstance().setNeedsRefresh(true);
            Activity activity = getActivity();
            AppUtils.showSnackbarOnLayout(coordinatorLayout,
                    activity.getResources().getString(R.string.active_region_change_to, region.getName()), false);
            updateUserInfoFromDatabase();
            refreshDashboard();
        } else {
            HomeState.Companion.getInstance().setNeedsRefresh(true);
            // CURRENT_REGION holds the region being signed into. loginWithEmail and authenticate
            // send it, and every failure or cancel path empties it again.
            sharedPreferenceData.putString(getActivity(), "CURRENT_REGION", region.getId());
            onRegionSelected(String.valueOf(region.getId()));
        }
    }

    /**
     * Public entry that also serves an id-based selection. It needs bindViews and loadUserData to
     * have run, because the popup uses their views and the database.
     */
    public final void onRegionSelected(String region) {
        selectedRegion = region;
        showEmailSelection();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes items already added to the menu before the base call, so this screen shows no
        // menu items of its own.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onRegistrationCancelled() {
        // Called from the register dialog's negative button; emptying CURRENT_REGION ends the
        // pending sign-in.
        sharedPreferenceData.putString(getActivity(), "CURRENT_REGION", "");
    }

    @Subscribe
    public final void onAuthenticationEvent(AuthSuccessEvent authenticateEmailResponseEvent) {
        // Only a "success" status, in any case, goes on. The chosen email becomes EMAIL_ID and
        // AUTH_TOKEN is added to the extras only when the token is non-empty. The verify screen
        // starts for result 33, which onActivityResult then handles.
        if (StringsKt.equals(authenticateEmailResponseEvent.getResponse().getStatus(), "success", true)) {
            sharedPreferenceData.putString(mContext, "EMAIL_ID", selectedEmail);
            sharedPreferenceData.putBoolean(getActivity(), "IS_FROM_LOGIN_EMAIL", true);
            Bundle bundle = new Bundle();
            CharSequence token = authToken;
            if (token.length() != 0) {
                bundle.putString("AUTH_TOKEN", authToken);
            }
            HomeState.Companion.getInstance().setNeedsRefresh(true);
            AppUtils.startActivityForResultExtra(getActivity(), EmailVerifyCodeActivity.class, bundle, "CLASS_TAG", TAG, 33,
                    true);
        }
    }

    @Subscribe
    public final void onAuthenticationEventError(AuthenticateEmailErrorEvent authenticateEmailErrorEvent) {
        // The error code and message are mapped to display text, then the pending region and token
        // are dropped.
        AppUtils.showSnackbar(ErrorMessages.getMessage(mContext, authenticateEmailErrorEvent.getCode(),
                authenticateEmailErrorEvent.getMessage()), getActivity(), true);
        sharedPreferenceData.putString(mContext, "CURRENT_REGION", "");
        authToken = null;
    }

    @Subscribe
    public final void onDashboardDataErrorEvent(DashboardErrorEvent event) {
        // A failed sync still rebuilds the screen from local data and clears the progress
        // indicator.
        loadUserData();
        setAdapter();
        hideProgress();
    }

    @Subscribe
    public final void onDashboardDataResponseEvent(SyncSuccessEvent mDashboardResponseEvent) {
        // The region is read from the event's source tag, and this fragment is the view that shows
        // progress while the data is saved.
        String region = mDashboardResponseEvent.getSourceTag();
        processDashboardData(mDashboardResponseEvent, this, region);
    }

    @Subscribe
    public final void onErrorEvent(CheckUserErrorEvent loginEmailDataErrorEvent) {
        // When offline, a generic message for code "ENO01" is shown and CURRENT_REGION is kept.
        // When online, the server message is shown and CURRENT_REGION is cleared. Both paths clear
        // the token.
        if (!AppUtils.isNetworkConnected(mContext)) {
            try {
                String message = ErrorMessages.getMessage(mContext, "ENO01", "");
                AppUtils.showSnackbar(message, mContext, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            String message = loginEmailDataErrorEvent.getMessage();
            AppUtils.showSnackbar(message, mContext, true);
            sharedPreferenceData.putString(mContext, "CURRENT_REGION", "");
        }
        authToken = null;
    }

    @Subscribe
    public final void onGetRegionsErrorServerEvent(RegionsErrorEvent event) {
        // Every region-catalogue error shows the same fixed no-connection text, whatever the
        // cause.
        AppUtils.showSnackbar("No Internet Connection!", getActivity(), true);
    }

    @Subscribe
    public final void onGetRegionsRegistrationErrorServerEvent(RegionRegistrationErrorEvent event) {
        // Falls back to the stored USER_REGION_LIST. Unlike loadUserData, it does not add the
        // default region.
        regionList.clear();
        regionList.addAll(databaseHelperDashBoardInfo.findRegionsByAbbrs(sharedPreferenceData.getList("USER_REGION_LIST")));
        adapter.notifyDataSetChanged();
    }

    @Subscribe
    public final void onGetRegionsRegistrationSuccessServerEvent(RegionRegistrationsResponseEvent event) {
        try {
            // The status is matched with case, unlike the other status checks in this class, so
            // only exactly "success" updates the stored regions.
            if (StringsKt.equals(event.getResponse().getStatus(), "success", false)) {
                ArrayList<String> registeredRegions = new ArrayList<>();
                List<RegionGroup> registrations = event.getResponse().getRegions();
                for (RegionGroup registration : registrations) {
                    String regionId = registration.getRegion();
                    if (regionId != null) {
                        registeredRegions.add(regionId);
                    }
                    // Drop the stored user data of a region whose dashboard is no longer registered
                    String dashboardId = databaseHelperDashBoardInfo.getUserEmail(registration.getRegion());
                    // An empty id means the region has no stored user, so its dashboards are not
                    // compared.
                    if (!dashboardId.equals("")) {
                        ArrayList<String> dashboardIds = new ArrayList<>();
                        List<RegionEntry> dashboards = registration.getDashboards();
                        for (RegionEntry dashboard : dashboards) {
                            dashboardIds.add(dashboard.getId());
                        }
                        if (!dashboardIds.contains(dashboardId)) {
                            databaseHelperDashBoardInfo.deleteRegionRows("iDeeDashboardUserInfo",
                                    registration.getRegion());
                        }
                    }
                }
                // Pruning failures are ignored so USER_REGION_LIST is still saved. For example, a
                // response [A, B] with stored user regions [A, C] deletes C's user row and saves
                // [A, B].
                try {
                    ArrayList<String> dbRegionList = new ArrayList<>();
                    ArrayList<String> storedRegions = databaseHelperDashBoardInfo.getUserRegions();
                    if (storedRegions != null) {
                        dbRegionList.addAll(storedRegions);
                    }
                    for (String storedRegion : dbRegionList) {
                        if (!registeredRegions.contains(storedRegion)) {
                            databaseHelperDashBoardInfo.deleteRegionRows("iDeeDashboardUserInfo", storedRegion);
                        }
                    }
                } catch (Exception ignored) {
                }
                sharedPreferenceData.putList(Id123Application.Companion.getAppContext(), "USER_REGION_LIST",
                        registeredRegions);
            }
            // Runs on every status, so a non-success reply just redraws the list from the saved
            // USER_REGION_LIST. The catch does the same when parsing or database work throws.
            regionList.clear();
            regionList.addAll(databaseHelperDashBoardInfo.findRegionsByAbbrs(sharedPreferenceData.getList("USER_REGION_LIST")));
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            regionList.clear();
            regionList.addAll(databaseHelperDashBoardInfo.findRegionsByAbbrs(sharedPreferenceData.getList("USER_REGION_LIST")));
            adapter.notifyDataSetChanged();
        }
    }

    @Subscribe
    public final void onGetRegionsSuccessServerEvent(RegionsSuccessEvent event) {
        try {
            // Saves the catalogue, resolves a region abbreviation from the device locale's
            // country, and stores that region's id as DEFAULT_REGION. On any exception the trace
            // is printed and DEFAULT_REGION stays as it was.
            databaseHelperDashBoardInfo.saveRegions(event.getResponse().getRegions());
            FragmentActivity activity = getActivity();
            sharedPreferenceData.putString(activity, "DEFAULT_REGION",
                    databaseHelperDashBoardInfo.getRegionByAbbr(new RegionResolver().resolve(getActivity(),
                            getResources().getConfiguration().locale.getCountry())).getId());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Subscribe
    public final void onServerEvent(CheckSuccessEvent loginEmailDataResponseEvent) {
        // An existing account goes to RegionLoginFragment with the chosen email and region.
        authToken = loginEmailDataResponseEvent.getResult().getData().getAuthToken();
        // The token is read before the branches so both the login screen and the register dialog's
        // positive button can use it; the registered flag is matched as "true" without case.
        if (StringsKt.equals(loginEmailDataResponseEvent.getResult().getData().getRegistered(), "true", true)) {
            authToken = loginEmailDataResponseEvent.getResult().getData().getAuthToken();
            Bundle bundle = new Bundle();
            bundle.putString("EMAIL_ID", selectedEmail);
            bundle.putString("REGION", selectedRegion);
            AppUtils.replaceFragmentCard(mContext, new RegionLoginFragment(this), RegionLoginFragment.screenTag, bundle, false, null);
        } else if (!StringsKt.equals("responderid123", "id123", true)) {
            FragmentActivity activity = getActivity();
            String title = getActivity().getResources().getString(R.string.account_found);
            String message = getActivity().getResources().getString(R.string.an_account_does_not_exist);
            String buttonText = getActivity().getResources().getString(R.string.ok);
            DialogCallback callback = new DialogCallback() {
                @Override
                public void onTextEntered(CharSequence input) {
                }

                @Override
                public void onOptionSelected(int position, String selectData, String selectDataUrl,
                        Organization organization) {
                }

                @Override
                public void onPositiveButton() {
                    sharedPreferenceData.putString(mContext, "CURRENT_REGION", "");
                    authToken = null;
                }

                @Override
                public void onNegativeButton() {
                }
            };
            new AppDialogs(activity, title, message, buttonText, callback);
        } else {
            String notExist = getActivity().getResources().getString(R.string.an_account_does_not_exist);
            // The confirmation text is the not-exist message, the register question and the chosen
            // email, joined by spaces and ending in "?".
            String message = notExist + " "
                    + getActivity().getResources()
                            .getString(R.string.are_you_sure_you_would_like_to_register_with_region)
                    + " " + selectedEmail + "?";
            FragmentActivity activity = getActivity();
            String positiveText = getActivity().getResources().getString(R.string.yes_continue);
            String negativeText = getActivity().getResources().getString(R.string.no_thanks);
            DialogCallback callback = new DialogCallback() {
                @Override
                public void onTextEntered(CharSequence input) {
                }

                @Override
                public void onOptionSelected(int position, String selectData, String selectDataUrl,
                        Organization organization) {
                }

                @Override
                public void onPositiveButton() {
                    // Yes sends a "register" authentication with the token stored from the check,
                    // and its reply goes to onAuthenticationEvent.
                    Context context = mContext;
                    String version = AppUtils.getVersionString(mContext, false);
                    String appType = mContext.getResources().getString(R.string.app_type);
                    String token = authToken;
                    DeviceIdProvider deviceID = new DeviceIdProvider();
                    String deviceId = deviceID.getDeviceId(mContext);
                    String deviceName = AppUtils.getDeviceName();
                    authenticate(context, "responderid123", version, appType, token, "register", deviceId,
                            deviceName);
                }

                @Override
                public void onNegativeButton() {
                    RegionSwitchFragment.this.onRegistrationCancelled();
                }
            };
            new AppDialogs(activity, "", message, positiveText, negativeText, callback);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // CURRENT_REGION is removed on every resume, so a sign-in left unfinished elsewhere does
        // not stay active here.
        sharedPreferenceData.remove(getContext(), "CURRENT_REGION");
        HomeState.Companion homeState = HomeState.Companion;
        // needsRefresh is read but not reset here, while needsRegionReload is reset before its
        // request, so a region reload happens once per set.
        if (homeState.getInstance().needsRefresh()) {
            loadUserData();
            setAdapter();
        }
        if (homeState.getInstance().needsRegionReload()) {
            homeState.getInstance().setNeedsRegionReload(false);
            getRegionRegistrations(this);
        }
    }

    @Override
    public void bindViews(View view) {
        // The toolbar belongs to the host activity, not to this fragment's layout.
        toolbar = (Toolbar) requireActivity().findViewById(R.id.toolbar);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        tvViewProfile = (TextView) view.findViewById(R.id.tv_view_profile);
        tvStepName = (TextView) view.findViewById(R.id.tv_step_name);
        ViewCompat.setAccessibilityHeading(tvStepName, true);
        imageUserPhoto = (ImageView) view.findViewById(R.id.iv_profile_image);
        tvContFindRegion = (TextView) view.findViewById(R.id.tv_cant_find_region);
        AppUtils.setAccessibilityDescription(tvContFindRegion, getString(R.string.cant_find_region) + getString(R.string.button));
        tvFullName = (TextView) view.findViewById(R.id.tv_full_name);
        coordinatorLayout = (CoordinatorLayout) view.findViewById(R.id.coordinatorLayout);
        tvViewProfile.setOnClickListener(
                v -> AppUtils.replaceFragment(new MyIdentityFragment(), getActivity(), MyIdentityFragment.userProfileTag));
        // When users are stored, this opens RegionLoginFragment. Otherwise it fetches the region
        // catalogue first.
        tvContFindRegion.setOnClickListener(v -> {
            // getUserRegions decides the path: any stored user opens RegionLoginFragment with an
            // empty bundle, and none fetches the catalogue first.
            if (databaseHelperDashBoardInfo.getUserRegions().size() > 0) {
                Bundle bundle = new Bundle();
                HomeState.Companion.getInstance().setNeedsRefresh(true);
                AppUtils.replaceFragmentCard(mContext, new RegionLoginFragment(this), RegionLoginFragment.screenTag, bundle, false,
                        null);
            } else {
                getRegions();
            }
        });
        btnCancel = (TextView) view.findViewById(R.id.button_cancel);
        // The listener reads relativeEmailSelectionPopup only when clicked, so assigning that
        // field on the next line is soon enough.
        btnCancel.setOnClickListener(v -> relativeEmailSelectionPopup.setVisibility(View.GONE));
        relativeEmailSelectionPopup = (RelativeLayout) view.findViewById(R.id.relative_email_selection_popup);
        emailListView = (ListView) view.findViewById(R.id.lv_email);
    }

    /**
     * bindViews must run before setupToolbar, because setupToolbar uses the toolbar found there.
     */
    @Override
    public View inflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_region_switch_menu, container, false);
        // Preferences are initialised here, before onViewCreated's loadUserData and any handler
        // reads them.
        sharedPreferenceData.init(getActivity());
        bindViews(view);
        bundle = new Bundle();
        setupToolbar();
        // Enabling the options menu is what makes onCreateOptionsMenu run, where the menu is
        // cleared.
        setHasOptionsMenu(true);
        return view;
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * The marker-taking constructor just delegates to the private one; the marker is ignored.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
