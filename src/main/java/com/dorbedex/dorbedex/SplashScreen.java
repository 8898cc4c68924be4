/*
 * Startup screen that prepares the app and then decides where the user goes. onCreate loads
 * preferences, locale, theme, Firebase and analytics, and then initializeApp either opens the PIN
 * screen or goes straight to checkDashboardData. The PIN screen's result (request 12) rejoins that
 * same check. When a completed dashboard exists but no regions are stored, the screen fetches
 * regions and, if no default region is saved, registers the device, with each server answer
 * arriving as a bus event that ends in navigateAfterDelay. The static splashDelayMillis, shared by
 * all these paths, sets how long the final hand-off waits.
 */
package com.dorbedex.dorbedex;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

import app.auth.AuthView;
import app.auth.BusProvider;

import app.common.AppUtils;
import app.common.DateFormatter;
import app.common.DeviceIdProvider;
import app.common.LocaleHelper;
import app.common.WaitDialog;

import app.db.DashboardDatabase;

import app.fragments.SettingsFragment;

import app.registration.RegionRegistrationErrorEvent;
import app.registration.RegionRegistrationsResponseEvent;
import app.registration.RegistrationRequester;

import session.UserSession;


import model.UserInfo;

import prefs.SharedPreferenceData;

import javax.net.ssl.SSLContext;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import analytics.Analytics;
import analytics.SessionHelper;

import regions.RegionGroup;

import com.google.android.gms.security.ProviderInstaller;

import com.google.firebase.FirebaseApp;


import io.id123.responderid.R;
import app.regions.RegionEntry;
import app.registration.RegionsErrorEvent;
import app.registration.RegionsSuccessEvent;
import com.squareup.otto.Subscribe;
import kotlin.text.StringsKt;

public final class SplashScreen extends AppCompatActivity implements AuthView {

    public static final Companion Companion = new Companion();
    /**
     * The delay is 3000 ms on a first run and 1000 ms once SUCCESS_DASHBOARD is non-empty. Every
     * server callback except the regions error sets it to 1000 before navigating.
     */
    private static long splashDelayMillis;
    private DashboardDatabase databaseHelper;
    private final SharedPreferenceData sharedPreferenceData = new SharedPreferenceData();
    private RegistrationRequester apiClient = new RegistrationRequester();
    /**
     * Holds the latest entry date seen so far while a registration response is scanned; region
     * holds the name of the group that owns that date.
     */
    private Date minDate;
    private String region;
    private WaitDialog progressDialog;

    private final void openPassCodeScreen() {
        new PassCodeActivity();
        // onActivityResult matches request code 12 to resume the startup check once the PIN screen
        // closes.
        startActivityForResult(new Intent(this, PassCodeActivity.class), 12);
    }

    private final void registerDevice() {
        // Alternate emails go first and the primary EMAIL_ID goes last. With no stored alternates,
        // the list holds only the primary address.
        ArrayList<String> strEmails = new ArrayList<String>();

        if (sharedPreferenceData.getList("ALTERNATE_EMAILS") != null) {
            strEmails.addAll(sharedPreferenceData.getList("ALTERNATE_EMAILS"));
        }

        strEmails.add(sharedPreferenceData.getString(this, "EMAIL_ID"));

        // Sends the stored user and device tokens, the device id, DEFAULT_REGION and the email
        // list built above.
        apiClient.registerRegion(
                this,
                "YOUR_APP_KEY",
                AppUtils.getVersionString(this, false),
                getResources().getString(R.string.app_type),
                sharedPreferenceData.getString(this, "USER_TOKEN"),
                sharedPreferenceData.getString(this, "DEVICE_TOKEN"),
                new DeviceIdProvider().getDeviceId(this),
                sharedPreferenceData.getString(this, "DEFAULT_REGION"),
                strEmails,
                this
        );
    }

    private void fetchRegions() {
        apiClient.startRegistration(
                this,
                "YOUR_APP_KEY",
                AppUtils.getVersionString(this, false),
                getResources().getString(R.string.app_type),
                "",
                "phone",
                new DeviceIdProvider().getDeviceId(this),
                this
        );
    }

    private void checkDashboardData() {
        // Regions are fetched only when a dashboard was already completed and the database holds
        // none. Every other case, including a first run, goes straight to the delayed hand-off.
        if (sharedPreferenceData.getString(this, "SUCCESS_DASHBOARD").length() > 0) {
            if (databaseHelper.getRegions().size() == 0) {
                fetchRegions();
                return;
            }
        }
        navigateAfterDelay();
    }

    private void initializeApp() {
        UserSession user = UserSession.Companion.getInstance();
        // Clears any user session left from a previous run before routing starts.
        if (user != null) user.clear();

        AppUtils.initCrashlytics(this);
        // Below API 22, TLS 1.2 support is requested and Google Play services is asked to update
        // the security provider. A failure is only printed and startup continues.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            try {
                SSLContext.getInstance("TLSv1.2");
                ProviderInstaller.installIfNeeded(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        splashDelayMillis = sharedPreferenceData.getString(this, "SUCCESS_DASHBOARD").length() > 0 ? 1000 : 3000;

        // The lock flag is compared ignoring case, so any casing of IS_LOCKED sends the user
        // through the PIN screen first.
        if (StringsKt.equals(sharedPreferenceData.getString(this, "KEY_IS_LOCKED"), "IS_LOCKED", true)) {
            openPassCodeScreen();
        } else {
            checkDashboardData();
        }
    }

    private void navigateAfterDelay() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // There are three outcomes. A completed dashboard with both a first and a last
                // name opens the dashboard and starts an analytics session. A completed dashboard
                // missing either name opens it as a new task flagged IS_NOT_REGISTERED and ends
                // the session. No completed dashboard opens WelcomeAddIdCard.
                if (sharedPreferenceData.getString(SplashScreen.this, "SUCCESS_DASHBOARD").length() > 0) {
                    AppUtils.setCrashlyticsKeys(SplashScreen.this, sharedPreferenceData);
                    if (sharedPreferenceData.getString(SplashScreen.this, "USER_FIRST_NAME").length() > 0
                            && sharedPreferenceData.getString(SplashScreen.this, "USER_LAST_NAME").length() > 0) {
                        Bundle bundle = new Bundle();
                        // A push payload on the launching intent is forwarded to the dashboard
                        // under the same key.
                        if (getIntent().getBundleExtra("PUSH_NOTIFICATION_PAYLOAD") != null) {
                            bundle.putParcelable("PUSH_NOTIFICATION_PAYLOAD", getIntent().getBundleExtra("PUSH_NOTIFICATION_PAYLOAD"));
                        }

                        AppUtils.startActivityAndFinish(SplashScreen.this, DashboardNativeActivity.class, bundle, true);
                        SessionHelper.startSession(SplashScreen.this, sharedPreferenceData);
                        Analytics.logEvent(Analytics.eventName, "state", "User Already Logged in");
                    } else {
                        Bundle bundle = new Bundle();
                        if (getIntent().getBundleExtra("PUSH_NOTIFICATION_PAYLOAD") != null) {
                            bundle.putParcelable("PUSH_NOTIFICATION_PAYLOAD", getIntent().getBundleExtra("PUSH_NOTIFICATION_PAYLOAD"));
                        }

                        // Both flags are stored before the dashboard starts, so they are in place
                        // when it launches.
                        sharedPreferenceData.putBoolean(SplashScreen.this, "IS_PIN_NOT_SET", false);
                        sharedPreferenceData.putBoolean(SplashScreen.this, "IS_NOT_REGISTERED", true);
                        AppUtils.startActivityNewTask(SplashScreen.this, DashboardNativeActivity.class, bundle, "IS_NOT_REGISTERED", false, true);
                        finish();
                        SessionHelper.Companion.endSession(SplashScreen.this);
                        Analytics.logEvent(Analytics.eventName, "state", "User Not Logged in/Registered");
                    }
                } else {
                    AppUtils.startActivityAndFinish(SplashScreen.this, WelcomeAddIdCard.class, null, true);
                }
                handler.removeCallbacks(this);
            }
        }, splashDelayMillis);
    }

    @Override
    public void clearErrors() {
        progressDialog.show();
    }

    @Override
    protected void attachBaseContext(Context context) {
        // Wraps the base context in the saved locale before the screen is built, so its resources
        // resolve in that language.
        super.attachBaseContext(LocaleHelper.setLocale(context, LocaleHelper.getLocale(context)));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is not checked, so any return from the PIN screen continues the routing.
        if (requestCode == 12) {
            checkDashboardData();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Preferences are initialised before any read. The database is created before
        // initializeApp because checkDashboardData queries it.
        sharedPreferenceData.init(this);
        sharedPreferenceData.remove(this, "CURRENT_REGION");
        SettingsFragment.Companion.setNotificationOpen(false);
        databaseHelper = new DashboardDatabase(this);
        AppUtils.applyDarkMode(sharedPreferenceData, this);
        FirebaseApp.initializeApp(this);
        Analytics.Companion.init(this);
        setContentView(R.layout.activity_splash_screen);
        initializeApp();
    }

    @Subscribe
    public final void onGetRegionsErrorServerEvent(RegionsErrorEvent event) {
        navigateAfterDelay();
    }

    @Subscribe
    public final void onGetRegionsRegistrationErrorServerEvent(RegionRegistrationErrorEvent event) {
        splashDelayMillis = 1000;
        navigateAfterDelay();
    }

    @Subscribe
    public final void onGetRegionsRegistrationSuccessServerEvent(RegionRegistrationsResponseEvent event) {
        try {
            // The status must equal success exactly, including case. Any other status skips saving
            // but still navigates after 1 second.
            if (StringsKt.equals(event.getResponse().getStatus(), "success", false)) {
                ArrayList<String> regionsName = new ArrayList<>();
                DateFormatter dateFormatter = new DateFormatter();
                List<RegionGroup> firstGroups = event.getResponse().getRegions();
                String firstDate;
                RegionGroup firstGroup;
                List<RegionEntry> firstEntries;
                RegionEntry firstEntry;
                // The starting date and region both come from the first group and its first entry.
                // An empty list makes get(0) throw, and the catch below turns that into the same
                // 1-second hand-off.
                if (firstGroups != null && (firstGroup = firstGroups.get(0)) != null
                        && (firstEntries = firstGroup.getEntries()) != null
                        && (firstEntry = firstEntries.get(0)) != null) {
                    firstDate = firstEntry.getDate();
                } else {
                    firstDate = null;
                }
                minDate = dateFormatter.parseDate(firstDate);
                List<RegionGroup> nameGroups = event.getResponse().getRegions();
                String firstName;
                RegionGroup nameGroup;
                if (nameGroups != null && (nameGroup = nameGroups.get(0)) != null) {
                    firstName = nameGroup.getName();
                } else {
                    firstName = null;
                }
                region = firstName;

                // Keep the region whose entry has the latest date
                for (RegionGroup regionResponse : event.getResponse().getRegions()) {
                    if (regionResponse.getName() != null) {
                        regionsName.add(regionResponse.getName());
                    }
                    for (RegionEntry pairObj : regionResponse.getEntries()) {
                        UserInfo dashBoardData = new UserInfo();

                        dashBoardData.setId(pairObj.getId());
                        // Each entry's id is stored as a user-info row under its group's name,
                        // before the date comparison.
                        databaseHelper.saveUserInfo(dashBoardData, null, regionResponse.getName());

                        // Because before is strict, a later date replaces the holder and a tie
                        // keeps the earlier group. For example, with group A dated day 1 and day 5
                        // and group B dated day 3, minDate ends at day 5 and region at A.
                        if (minDate.before(new DateFormatter().parseDate(pairObj.getDate()))) {
                            minDate = new DateFormatter().parseDate(pairObj.getDate());
                            region = regionResponse.getName();
                        }
                    }
                }
                sharedPreferenceData.saveRegionList(this, regionsName, region);
            }
            splashDelayMillis = 1000;
            navigateAfterDelay();
        } catch (Exception ex) {
            splashDelayMillis = 1000;
            navigateAfterDelay();
        }
    }

    @Subscribe
    public final void onGetRegionsSuccessServerEvent(RegionsSuccessEvent event) {
        try {
            // Regions are stored first. Registration follows only when no DEFAULT_REGION is saved;
            // otherwise routing continues after 1 second.
            databaseHelper.saveRegions(event.getResponse().getRegions());
            if (!sharedPreferenceData.contains("DEFAULT_REGION")) {
                registerDevice();
            } else {
                splashDelayMillis = 1000;
                navigateAfterDelay();
            }
        } catch (Exception ex) {
            splashDelayMillis = 1000;
            navigateAfterDelay();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The bus subscribers above receive events only between onResume and onPause.
        BusProvider.getBus().unregister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        BusProvider.getBus().register(this);
    }

    @Override
    public void hideProgress() {
        if (!isFinishing() && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void showProgress() {
        progressDialog = WaitDialog.createWaitDialog(SplashScreen.this);
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
