/*
 * Shows the devices stored for one region in a list and drives the unlinking of a device picked
 * from that list. The region is the CURRENT_REGION argument when given; otherwise each lookup and
 * request reads the DEFAULT_REGION preference. When onDeviceIdReceived gets an id, a user check is
 * sent; its success event sends the unlink request, and a successful unlink opens
 * EmailVerifyCodeActivity for a result with request code 33. On a positive result the fragment
 * either logs out, when the unlinked id is this device's own, or syncs the user and rebuilds the
 * list from the refreshed database rows. Replies arrive on the @Subscribe methods, and sync
 * replies are handled only while awaitingDeviceEvent is set.
 */
package app.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentActivity;

import com.dorbedex.dorbedex.EmailVerifyCodeActivity;

import io.id123.responderid.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import analytics.Analytics;

import adapters.DeviceListAdapter;

import app.auth.AuthPresenter;
import app.auth.CheckSuccessEvent;
import app.auth.CheckUserErrorEvent;

import app.auth2.DashboardErrorEvent;
import app.auth2.SyncManager;
import app.auth2.SyncSuccessEvent;

import app.common.AppUtils;
import app.common.DeviceIdProvider;
import app.common.ErrorMessages;

import app.db.DashboardDatabase;

import unlink.DeviceIdCallback;



import prefs.SharedPreferenceData;
import app.credential.AddCredentialApi;
import app.credential.UnlinkErrorEvent;
import app.credential.UnlinkResponseEvent;
import model.Device;
import com.squareup.otto.Subscribe;
import kotlin.Unit;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * Each DeviceListAdapter built here gets this fragment as its third argument, and
 * onDeviceIdReceived is the DeviceIdCallback entry point that starts the unlink chain.
 */
public final class MyDevicesFragment extends BaseFragment implements DeviceIdCallback {
    public static final Companion Companion = new Companion(null);
    /**
     * Set just before the sync request in onActivityResult and cleared by the first
     * SyncSuccessEvent or DashboardErrorEvent handled after it; while false, both of those
     * handlers do nothing.
     */
    private boolean awaitingDeviceEvent;
    private DeviceListAdapter myDeviceAdapter;
    /**
     * Id of the device chosen for unlinking. It is empty until onDeviceIdReceived runs, is sent as
     * the last unlink argument, and is compared, ignoring case, with this device's own id in
     * onActivityResult.
     */
    private String deviceId = "";
    /**
     * Reloads replace this reference with the list that getDevices returns, so a new
     * DeviceListAdapter is built after each reload to pick up the new instance.
     */
    private ArrayList<Device> deviceList = new ArrayList<>();
    private ListView deviceListView;
    private AddCredentialApi deviceApi = new AddCredentialApi();
    private DashboardDatabase databaseHelper;
    private LinearLayout myDevicesLayout;
    private boolean needsRefresh;
    private SharedPreferenceData sharedPrefs = new SharedPreferenceData();
    private CoordinatorLayout coordinatorLayout;
    private Toolbar toolbar;
    private AuthPresenter emailApi = new AuthPresenter();
    /**
     * Null unless the CURRENT_REGION argument was present; null makes every region lookup fall
     * back to the DEFAULT_REGION preference.
     */
    private String currentRegion;
    private SyncManager dashboardApi = new SyncManager();
    /**
     * Reused across calls: the device-id and status entries are overwritten each time the revoke
     * path logs its event.
     */
    private final HashMap<String, Object> eventParams = new HashMap<>();

    public static final class Companion {
        private Companion() {
        }

        public /*synthetic*/ Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }

    /**
     * Passes every string unchanged to checkUser, adding this fragment and the region:
     * currentRegion, or else DEFAULT_REGION read with the given context.
     */
    private final void sendEmailVerification(Context context, String str, String str2, String str3, String str4, String str5, String str6) {
        String str7 = this.currentRegion;
        this.emailApi.checkUser(context, str, str2, str3, str4, str5, str6, this, str7 == null ? this.sharedPrefs.getString(context, "DEFAULT_REGION") : str7);
    }

    /**
     * Same region fallback as the other request helpers, except that DEFAULT_REGION is read
     * through getActivity() instead of the context argument.
     */
    private final void requestDeviceRegistration(Context context, String str, String str2, String str3, String str4, String str5) {
        String str6 = this.currentRegion;
        this.dashboardApi.syncUser(context, str, str2, str3, str4, str5, this, str6 == null ? this.sharedPrefs.getString(getActivity(), "DEFAULT_REGION") : str6);
    }

    /**
     * Leaves currentRegion untouched when there are no arguments or the key is absent; the Unit
     * return carries no information.
     */
    private final Unit loadRegionFromArguments() {
        if (getArguments() == null || !getArguments().containsKey("CURRENT_REGION")) {
            return Unit.INSTANCE;
        }
        this.currentRegion = getArguments().getString("CURRENT_REGION");
        return Unit.INSTANCE;
    }

    /**
     * Forwards the nine strings in order to the unlink API, followed by this fragment and the
     * region resolved as in the other helpers.
     */
    private final void unlinkDevice(Context context, String str, String str2, String str3, String str4, String str5, String str6, String str7, String str8, String str9) {
        String str10 = this.currentRegion;
        this.deviceApi.unlinkDevice(context, str, str2, str3, str4, str5, str6, str7, str8, str9, this, str10 == null ? this.sharedPrefs.getString(context, "DEFAULT_REGION") : str10);
    }

    /**
     * Reads this.toolbar, so it must run after bindViews.
     */
    private final void setupToolbar() {
        // The support action bar is fetched anew for each setting. The cast fails unless the host
        // is an AppCompatActivity, and checkNotNull throws when the activity or its action bar is
        // null.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        Intrinsics.checkNotNull(activity);
        ActionBar actionBar = activity.getSupportActionBar();
        Intrinsics.checkNotNull(actionBar);
        actionBar.setDisplayHomeAsUpEnabled(true);
        AppCompatActivity activity2 = (AppCompatActivity) getActivity();
        Intrinsics.checkNotNull(activity2);
        ActionBar actionBar2 = activity2.getSupportActionBar();
        Intrinsics.checkNotNull(actionBar2);
        actionBar2.setDisplayShowHomeEnabled(true);
        AppCompatActivity activity3 = (AppCompatActivity) getActivity();
        Intrinsics.checkNotNull(activity3);
        ActionBar actionBar3 = activity3.getSupportActionBar();
        Intrinsics.checkNotNull(actionBar3);
        actionBar3.setTitle(requireActivity().getResources().getString(R.string.my_devices));
        Toolbar toolbar = this.toolbar;
        Toolbar toolbar2 = null;
        // throwUninitializedPropertyAccessException always throws, so the null assignment after it
        // never takes effect.
        if (toolbar == null) {
            Intrinsics.throwUninitializedPropertyAccessException("toolbar");
            toolbar = null;
        }
        toolbar.setContentDescription(getString(R.string.my_devices));
        Toolbar toolbar3 = this.toolbar;
        if (toolbar3 != null) {
            toolbar2 = toolbar3;
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("toolbar");
        }
        // Marks the toolbar as a heading for accessibility services, alongside the content
        // description set above.
        ViewCompat.setAccessibilityHeading(toolbar2, true);
    }

    /**
     * Runs 2000 ms after the refresh is posted, so it returns early when getActivity() is null by then.
     */
    private static final void loadDevices(MyDevicesFragment myDevicesFragment) {
        Intrinsics.checkNotNullParameter(myDevicesFragment, "this$0");
        if (myDevicesFragment.getActivity() == null) {
            return;
        }
        myDevicesFragment.deviceList.clear();
        // When countDevices reports zero the list stays empty, yet an adapter over that empty list
        // is still set below, so earlier rows disappear from the view.
        if (myDevicesFragment.databaseHelper.countDevices() > 0) {
            if (myDevicesFragment.currentRegion != null) {
                ArrayList<Device> deviceInfoData = myDevicesFragment.databaseHelper.getDevices(myDevicesFragment.currentRegion);
                Intrinsics.checkNotNullExpressionValue(deviceInfoData, "databaseHelperDashBoardI…ceInfoData(currentRegion)");
                myDevicesFragment.deviceList = deviceInfoData;
            } else {
                ArrayList<Device> deviceInfoData2 = myDevicesFragment.databaseHelper.getDevices(myDevicesFragment.sharedPrefs.getString(myDevicesFragment.getActivity(), "DEFAULT_REGION"));
                Intrinsics.checkNotNullExpressionValue(deviceInfoData2, "databaseHelperDashBoardI…                        )");
                myDevicesFragment.deviceList = deviceInfoData2;
            }
        }
        // A fresh adapter is needed because deviceList may now point to a different list object.
        myDevicesFragment.myDeviceAdapter = new DeviceListAdapter(myDevicesFragment.getActivity(), myDevicesFragment.deviceList, myDevicesFragment);
        ListView listView = myDevicesFragment.deviceListView;
        if (listView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("deviceListView");
            listView = null;
        }
        DeviceListAdapter deviceListAdapter = null;
        DeviceListAdapter deviceListAdapter2 = myDevicesFragment.myDeviceAdapter;
        if (deviceListAdapter2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("myDeviceAdapter");
        } else {
            deviceListAdapter = deviceListAdapter2;
        }
        listView.setAdapter(deviceListAdapter);
    }

    @Override
    public void onActivityResult(int i, int i2, Intent intent) {
        super.onActivityResult(i, i2, intent);
        // Acts only on the verify screen launched from onUnlinkEvent with request code 33, and
        // only when it returned RESULT_OK (-1); other results are ignored.
        if (i == 33 && i2 == -1) {
            // If the unlinked id equals this device's id, ignoring case, the session ends here and
            // the sync path below is skipped.
            if (StringsKt.equals(new DeviceIdProvider().getDeviceId(getActivity()), this.deviceId, true)) {
                // A failing logout is only printed, so the analytics event below is still logged
                // and flushed.
                try {
                    AppUtils.logout(getActivity(), getResources().getString(R.string.device_revoked), this.sharedPrefs, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Map params = this.eventParams;
                String currentDeviceId = new DeviceIdProvider().getDeviceId(getActivity());
                Intrinsics.checkNotNullExpressionValue(currentDeviceId, "DeviceID().getDeviceId(activity)");
                params.put("device-id", currentDeviceId);
                this.eventParams.put("status", "success");
                Analytics.logEvent(Analytics.DEVICE_REVOKED_EVENT, this.eventParams);
                Analytics.flush();
                return;
            }
            // Set before sending the request so that the sync reply handlers accept the next event
            // instead of ignoring it.
            this.awaitingDeviceEvent = true;
            FragmentActivity activity = getActivity();
            String versionName = AppUtils.getVersionString(getActivity(), false);
            Intrinsics.checkNotNullExpressionValue(versionName, "getVersionCodeName(\n    …         activity, false)");
            String appType = getResources().getString(R.string.app_type);
            Intrinsics.checkNotNullExpressionValue(appType, "resources.getString(R.string.app_type)");
            String user_token = this.sharedPrefs.getString(getActivity(), "USER_TOKEN");
            Intrinsics.checkNotNullExpressionValue(user_token, "sharedPreferenceData.sha…    Constants.USER_TOKEN)");
            String device_token = this.sharedPrefs.getString(getActivity(), "DEVICE_TOKEN");
            Intrinsics.checkNotNullExpressionValue(device_token, "sharedPreferenceData.sha…  Constants.DEVICE_TOKEN)");
            // After another device is unlinked, the sync reply handler rewrites this region's
            // device rows from the response and rebuilds the list.
            requestDeviceRegistration(activity, "YOUR_CLIENT_ID", versionName, appType, user_token, device_token);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        Intrinsics.checkNotNullParameter(menu, "menu");
        Intrinsics.checkNotNullParameter(menuInflater, "inflater");
        // Removes every item already in the menu before the superclass call;
        // setHasOptionsMenu(true) in inflateView is what makes this method run.
        menu.clear();
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Subscribe
    public final void onCheckUserErrorEvent(CheckUserErrorEvent checkUserErrorEvent) throws Exception {
        Intrinsics.checkNotNullParameter(checkUserErrorEvent, "loginEmailDataErrorEvent");
        // A session error code goes to handleSessionError only when SUCCESS_DASHBOARD holds a
        // non-empty value. Any other code, or an empty value, falls through to a snackbar with the
        // mapped message.
        if (new ErrorMessages().getSessionErrorCodes().contains(checkUserErrorEvent.getCode())) {
            CharSequence successDashboard = this.sharedPrefs.getString(getActivity(), "SUCCESS_DASHBOARD");
            Intrinsics.checkNotNullExpressionValue(successDashboard, "sharedPreferenceData.sha…stants.SUCCESS_DASHBOARD)");
            if (successDashboard.length() > 0) {
                AppUtils.handleSessionError(getActivity(), this.sharedPrefs, checkUserErrorEvent.getCode(), checkUserErrorEvent.getMessage());
                return;
            }
        }
        CoordinatorLayout coordinatorLayout = this.coordinatorLayout;
        if (coordinatorLayout == null) {
            Intrinsics.throwUninitializedPropertyAccessException("coordinatorLayout");
            coordinatorLayout = null;
        }
        AppUtils.showSnackbarOnLayout(coordinatorLayout, ErrorMessages.getErrorMessage(getActivity(), checkUserErrorEvent.getCode(), checkUserErrorEvent.getMessage()), true);
    }

    @Subscribe
    public final void onCheckUserServerEvent(CheckSuccessEvent checkSuccessEvent) {
        Intrinsics.checkNotNullParameter(checkSuccessEvent, "loginEmailDataResponseEvent");
        // The token is stored first and read back from preferences below, so the unlink request
        // carries the value just saved.
        this.sharedPrefs.putString(getActivity(), "AUTH_TOKEN", checkSuccessEvent.getResult().getData().getAuthToken());
        FragmentActivity activity = getActivity();
        String versionName = AppUtils.getVersionString(getActivity(), false);
        Intrinsics.checkNotNullExpressionValue(versionName, "getVersionCodeName(activity, false)");
        String appType = getResources().getString(R.string.app_type);
        Intrinsics.checkNotNullExpressionValue(appType, "resources.getString(R.string.app_type)");
        String authToken = this.sharedPrefs.getString(getActivity(), "AUTH_TOKEN");
        Intrinsics.checkNotNullExpressionValue(authToken, "sharedPreferenceData.sha…ty, Constants.AUTH_TOKEN)");
        String currentDeviceId = new DeviceIdProvider().getDeviceId(getActivity());
        Intrinsics.checkNotNullExpressionValue(currentDeviceId, "DeviceID().getDeviceId(activity)");
        String user_token = this.sharedPrefs.getString(getActivity(), "USER_TOKEN");
        Intrinsics.checkNotNullExpressionValue(user_token, "sharedPreferenceData.sha…    Constants.USER_TOKEN)");
        String device_token = this.sharedPrefs.getString(getActivity(), "DEVICE_TOKEN");
        Intrinsics.checkNotNullExpressionValue(device_token, "sharedPreferenceData.sha…  Constants.DEVICE_TOKEN)");
        // Argument order: client id, version, app type, auth token, the action "unlink-device",
        // this device's id, the user and device tokens, and last the chosen device id from
        // onDeviceIdReceived.
        unlinkDevice(activity, "YOUR_CLIENT_ID", versionName, appType, authToken, "unlink-device", currentDeviceId, user_token, device_token, this.deviceId);
    }

    @Subscribe
    public final void onDeviceDataErrorEvent(DashboardErrorEvent dashboardErrorEvent) throws Exception {
        Intrinsics.checkNotNullParameter(dashboardErrorEvent, "dashboardErrorEvent");
        // Only an error that follows the sync started in onActivityResult is handled; the flag is
        // cleared first, so a later error event is ignored.
        if (this.awaitingDeviceEvent) {
            this.awaitingDeviceEvent = false;
            if (new ErrorMessages().getSessionErrorCodes().contains(dashboardErrorEvent.getErrorCode())) {
                CharSequence successDashboard = this.sharedPrefs.getString(getActivity(), "SUCCESS_DASHBOARD");
                Intrinsics.checkNotNullExpressionValue(successDashboard, "sharedPreferenceData.sha…stants.SUCCESS_DASHBOARD)");
                if (successDashboard.length() > 0) {
                    AppUtils.handleSessionError(getActivity(), this.sharedPrefs, dashboardErrorEvent.getErrorCode(), dashboardErrorEvent.getErrorMessage());
                    return;
                }
            }
            CoordinatorLayout coordinatorLayout = this.coordinatorLayout;
            if (coordinatorLayout == null) {
                Intrinsics.throwUninitializedPropertyAccessException("coordinatorLayout");
                coordinatorLayout = null;
            }
            AppUtils.showSnackbarOnLayout(coordinatorLayout, ErrorMessages.getErrorMessage(getActivity(), dashboardErrorEvent.getErrorCode(), dashboardErrorEvent.getErrorMessage()), true);
        }
    }

    @Subscribe
    public final void onDeviceDataResponseEvent(SyncSuccessEvent syncSuccessEvent) {
        Intrinsics.checkNotNullParameter(syncSuccessEvent, "dashboardResponseEvent");
        // Same guard as the error handler: the flag is cleared on the first reply, whatever its
        // status.
        if (this.awaitingDeviceEvent) {
            this.awaitingDeviceEvent = false;
            // A non-success status clears the flag but leaves the preferences, the database and
            // the list unchanged.
            if (StringsKt.equals(syncSuccessEvent.getResponse().getStatus(), "success", true)) {
                this.sharedPrefs.putString(getActivity(), "USER_FIRST_NAME", syncSuccessEvent.getResponse().getUser().getFirstName());
                this.sharedPrefs.putString(getActivity(), "USER_LAST_NAME", syncSuccessEvent.getResponse().getUser().getLastName());
                this.sharedPrefs.putString(getActivity(), "USER_PROFILE_PHOTO", syncSuccessEvent.getResponse().getUser().getProfilePhoto());
                // The region's rows in iDeeDashboardDeviceInfo are deleted, the response devices
                // are saved under the same region, and the list is read back from the database
                // rather than taken straight from the response.
                this.deviceList.clear();
                if (this.currentRegion != null) {
                    this.databaseHelper.deleteRegionRows("iDeeDashboardDeviceInfo", this.currentRegion);
                    this.databaseHelper.saveDevices(syncSuccessEvent.getResponse().getDevices(), this.currentRegion);
                    ArrayList<Device> deviceInfoData = this.databaseHelper.getDevices(this.currentRegion);
                    Intrinsics.checkNotNullExpressionValue(deviceInfoData, "databaseHelperDashBoardI…           currentRegion)");
                    this.deviceList = deviceInfoData;
                } else {
                    this.databaseHelper.deleteRegionRows("iDeeDashboardDeviceInfo", this.sharedPrefs.getString(getActivity(), "DEFAULT_REGION"));
                    this.databaseHelper.saveDevices(syncSuccessEvent.getResponse().getDevices(), this.sharedPrefs.getString(getActivity(), "DEFAULT_REGION"));
                    ArrayList<Device> deviceInfoData2 = this.databaseHelper.getDevices(this.sharedPrefs.getString(getActivity(), "DEFAULT_REGION"));
                    Intrinsics.checkNotNullExpressionValue(deviceInfoData2, "databaseHelperDashBoardI…  )\n                    )");
                    this.deviceList = deviceInfoData2;
                }
                // When the refreshed list is empty, no new adapter is set and the view keeps
                // whatever adapter it had. loadDevices and inflateView, by contrast, set an
                // adapter even over an empty list.
                if (this.deviceList.size() > 0) {
                    this.myDeviceAdapter = new DeviceListAdapter(getActivity(), this.deviceList, this);
                    ListView listView = this.deviceListView;
                    DeviceListAdapter deviceListAdapter = null;
                    if (listView == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("deviceListView");
                        listView = null;
                    }
                    DeviceListAdapter deviceListAdapter2 = this.myDeviceAdapter;
                    if (deviceListAdapter2 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("myDeviceAdapter");
                    } else {
                        deviceListAdapter = deviceListAdapter2;
                    }
                    listView.setAdapter(deviceListAdapter);
                }
            }
        }
    }

    @Subscribe
    public final void onUnlinkEvent(UnlinkResponseEvent unlinkResponseEvent) {
        Intrinsics.checkNotNullParameter(unlinkResponseEvent, "unLinkResponseEvent");
        // Only a success status opens the verification screen. Request code 33 is the one
        // onActivityResult checks, and the CLASS_TAG extra carries the value MyDevices.
        if (StringsKt.equals(unlinkResponseEvent.getResponse().getStatus(), "success", true)) {
            AppUtils.startActivityForResultExtra(getActivity(), EmailVerifyCodeActivity.class, new Bundle(), "CLASS_TAG", "MyDevices", 33, true);
        }
    }

    @Subscribe
    public final void onUnlinkEventError(UnlinkErrorEvent unlinkErrorEvent) throws Exception {
        Intrinsics.checkNotNullParameter(unlinkErrorEvent, "unlinkErrorEvent");
        // Same session-error routing as the other error handlers: handleSessionError only with a
        // non-empty SUCCESS_DASHBOARD, otherwise a snackbar.
        if (new ErrorMessages().getSessionErrorCodes().contains(unlinkErrorEvent.getErrorCode())) {
            CharSequence successDashboard = this.sharedPrefs.getString(getActivity(), "SUCCESS_DASHBOARD");
            Intrinsics.checkNotNullExpressionValue(successDashboard, "sharedPreferenceData.sha…stants.SUCCESS_DASHBOARD)");
            if (successDashboard.length() > 0) {
                AppUtils.handleSessionError(getActivity(), this.sharedPrefs, unlinkErrorEvent.getErrorCode(), unlinkErrorEvent.getErrorMessage());
                return;
            }
        }
        CoordinatorLayout coordinatorLayout = this.coordinatorLayout;
        if (coordinatorLayout == null) {
            Intrinsics.throwUninitializedPropertyAccessException("coordinatorLayout");
            coordinatorLayout = null;
        }
        AppUtils.showSnackbarOnLayout(coordinatorLayout, ErrorMessages.getErrorMessage(getActivity(), unlinkErrorEvent.getErrorCode(), unlinkErrorEvent.getErrorMessage()), true);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Marks the list as stale. The next call to onStart reloads it.
        this.needsRefresh = true;
    }

    @Override
    public void bindViews(View view) {
        // The toolbar is looked up in the host activity, not in the inflated view, so the
        // activity's own layout must contain R.id.toolbar.
        View toolbarView = requireActivity().findViewById(R.id.toolbar);
        Intrinsics.checkNotNullExpressionValue(toolbarView, "requireActivity().findViewById(R.id.toolbar)");
        this.toolbar = (Toolbar) toolbarView;
        // The list, coordinator and layout views come from the inflated fragment layout; each
        // lookup throws when the id is missing, through the null check.
        View listView = view.findViewById(R.id.device_list_view);
        Intrinsics.checkNotNullExpressionValue(listView, "view!!.findViewById(R.id.device_list_view)");
        this.deviceListView = (ListView) listView;
        View coordinatorView = view.findViewById(R.id.coordinatorLayout);
        Intrinsics.checkNotNullExpressionValue(coordinatorView, "view.findViewById(R.id.coordinatorLayout)");
        this.coordinatorLayout = (CoordinatorLayout) coordinatorView;
        View layoutView = view.findViewById(R.id.lnrMyDevices);
        Intrinsics.checkNotNullExpressionValue(layoutView, "view.findViewById(R.id.lnrMyDevices)");
        LinearLayout linearLayout = (LinearLayout) layoutView;
        this.myDevicesLayout = linearLayout;
        if (linearLayout == null) {
            Intrinsics.throwUninitializedPropertyAccessException("lnrMyDevices");
            linearLayout = null;
        }
        // The accessibility description is the two strings joined with no separator between them.
        AppUtils.setAccessibilityDescription(linearLayout, Intrinsics.stringPlus(getString(R.string.long_press_deauthrize), getString(R.string.Heading)));
    }

    @Override
    public void onStart() {
        super.onStart();
        if (this.needsRefresh) {
            this.needsRefresh = false;
            // Reload is delayed by 2000 ms and runs at most once per onPause call, because the flag is
            // reset first.
            new Handler().postDelayed(() -> loadDevices(this), 2000L);
        }
    }

    @Override
    public void onDeviceIdReceived(String str) {
        // Stored both in the field, for the unlink request and the own-device check, and in the
        // DEVICE_ID preference.
        this.deviceId = str;
        this.sharedPrefs.putString(getActivity(), "DEVICE_ID", this.deviceId);
        FragmentActivity activity = getActivity();
        String versionName = AppUtils.getVersionString(getActivity(), false);
        Intrinsics.checkNotNullExpressionValue(versionName, "getVersionCodeName(\n    …         activity, false)");
        String appType = getResources().getString(R.string.app_type);
        Intrinsics.checkNotNullExpressionValue(appType, "resources.getString(R.string.app_type)");
        String emailId = this.sharedPrefs.getString(getActivity(), "EMAIL_ID");
        Intrinsics.checkNotNullExpressionValue(emailId, "sharedPreferenceData.sha…      Constants.EMAIL_ID)");
        String currentDeviceId = new DeviceIdProvider().getDeviceId(getActivity());
        Intrinsics.checkNotNullExpressionValue(currentDeviceId, "DeviceID().getDeviceId(activity)");
        // Starts the chain with a user check built from the EMAIL_ID preference, the literal
        // "email" and this device's own id, not the chosen one.
        sendEmailVerification(activity, "YOUR_CLIENT_ID", versionName, appType, emailId, "email", currentDeviceId);
    }

    @Override
    public View inflateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // Order matters. bindViews sets the views that setupToolbar and the adapter code read, and
        // loadRegionFromArguments must run before the region lookup below.
        View view = inflater.inflate(R.layout.fragment_my_device, parent, false);
        bindViews(view);
        loadRegionFromArguments();
        resetState();
        setupToolbar();
        // The database helper is created only here, so loadDevices and the sync success handler
        // rely on inflateView having run first.
        this.databaseHelper = new DashboardDatabase(getActivity());
        this.deviceList.clear();
        if (this.databaseHelper.countDevices() > 0) {
            ArrayList<Device> deviceInfoData;
            if (this.currentRegion != null) {
                deviceInfoData = this.databaseHelper.getDevices(this.currentRegion);
                Intrinsics.checkNotNullExpressionValue(deviceInfoData, "databaseHelperDashBoardI…ceInfoData(currentRegion)");
                this.deviceList = deviceInfoData;
            } else {
                deviceInfoData = this.databaseHelper.getDevices(this.sharedPrefs.getString(getActivity(), "DEFAULT_REGION"));
                Intrinsics.checkNotNullExpressionValue(deviceInfoData, "databaseHelperDashBoardI…ULT_REGION)\n            )");
                this.deviceList = deviceInfoData;
            }
        }
        // The adapter is set even when no rows were found, so the view always gets an adapter over
        // deviceList.
        this.myDeviceAdapter = new DeviceListAdapter(getActivity(), this.deviceList, this);
        ListView listView = this.deviceListView;
        DeviceListAdapter deviceListAdapter = null;
        if (listView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("deviceListView");
            listView = null;
        }
        DeviceListAdapter deviceListAdapter2 = this.myDeviceAdapter;
        if (deviceListAdapter2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("myDeviceAdapter");
        } else {
            deviceListAdapter = deviceListAdapter2;
        }
        listView.setAdapter(deviceListAdapter);
        // Turns on options-menu callbacks so that onCreateOptionsMenu runs and clears the menu.
        setHasOptionsMenu(true);
        return view;
    }
}
