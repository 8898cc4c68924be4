package com.dorbedex.dorbedex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.auth.AuthView;
import app.auth.BusProvider;
import app.common.AppUtils;
import app.common.DeviceIdProvider;
import app.common.LocaleHelper;
import app.common.WaitDialog;
import app.db.DashboardDatabase;
import app.fragments.OrganisationSearchFragment;
import app.fragments.RegionLoginFragment;
import app.registration.RegionsErrorEvent;
import app.registration.RegionsSuccessEvent;
import app.registration.RegistrationListener;
import app.registration.RegistrationRequester;
import com.squareup.otto.Subscribe;
import io.id123.responderid.R;
import prefs.SharedPreferenceData;

/**
 * Welcome screen for a user who is not logged in: add an ID card (organisation search, hosted in
 * FragmentContainer), log in by e-mail (RegionLoginFragment) or register (RegistrationActivity).
 * A successful login or registration leads to the dashboard. When started for a result
 * (extra REQUEST_CODE 26, from an invitation link), it returns RESULT_OK after a login or
 * registration instead, and 27 when the user leaves it, so the caller can close the task.
 * With no regions stored (a first start: SplashScreen fetches them only for a stored dashboard) it fetches
 * the region list as SplashScreen does, since the log-in and registration screens pick from it.
 */
public final class WelcomeAddIdCard extends AppCompatActivity implements View.OnClickListener, RegistrationListener,
        AuthView {

    private final SharedPreferenceData sharedPreferenceData = new SharedPreferenceData();
    private LinearLayout welcomeLayout;
    private int requestCode;
    private DashboardDatabase databaseHelper;
    private WaitDialog progressDialog;

    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(LocaleHelper.setLocale(context, LocaleHelper.getLocale(context)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome_add_id_card);
        // The screens of the flows hosted here title this toolbar and show its up button.
        setSupportActionBar(findViewById(R.id.toolbar));
        requestCode = getIntent().getIntExtra("REQUEST_CODE", 0);

        welcomeLayout = findViewById(R.id.welcome_layout);
        Button addIdCardButton = findViewById(R.id.button_add_id_card);
        Button loginButton = findViewById(R.id.button_login);
        Button registerButton = findViewById(R.id.button_register);
        addIdCardButton.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        registerButton.setOnClickListener(this);

        // The welcome choices show only while no screen of the flows is open.
        getSupportFragmentManager().addOnBackStackChangedListener(this::updateWelcomeVisibility);
        updateWelcomeVisibility();

        // An SSO return whose state did not match arrives here with STATE_BUNDLE_VALUE.
        AppUtils.checkStateBundle(this, sharedPreferenceData);

        databaseHelper = new DashboardDatabase(this);
        if (databaseHelper.getRegions().size() == 0) {
            new RegistrationRequester().startRegistration(this, "YOUR_APP_KEY", AppUtils.getVersionString(this, false),
                    getResources().getString(R.string.app_type), "", "phone", new DeviceIdProvider().getDeviceId(this),
                    this);
        }
    }

    @Subscribe
    public void onRegionsEvent(RegionsSuccessEvent event) {
        databaseHelper.saveRegions(event.getResponse().getRegions());
    }

    @Subscribe
    public void onRegionsErrorEvent(RegionsErrorEvent event) {
        AppUtils.showSnackbar(app.common.ErrorMessages.getMessage(this, event.getErrorCode(), event.getErrorMessage()), this, true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        BusProvider.getBus().register(this);
        // A login finished on a screen opened from here without a result (the organisation search's
        // LoginEmailPhoneActivity) leaves a stored dashboard: go on to it.
        if (sharedPreferenceData.getString(this, "SUCCESS_DASHBOARD").length() > 0 && !isFinishing()) {
            onLoggedIn();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        BusProvider.getBus().unregister(this);
    }

    @Override
    public void showProgress() {
        progressDialog = WaitDialog.createWaitDialog(this);
    }

    @Override
    public void clearErrors() {
    }

    @Override
    public void hideProgress() {
        runOnUiThread(() -> {
            if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
        });
    }

    private void updateWelcomeVisibility() {
        welcomeLayout.setVisibility(getSupportFragmentManager().getBackStackEntryCount() == 0
                ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.button_add_id_card) {
            AppUtils.replaceFragment(new OrganisationSearchFragment(), this, "Search Directory");
        } else if (id == R.id.button_login) {
            AppUtils.replaceFragment(new RegionLoginFragment(this), this, RegionLoginFragment.screenTag);
        } else if (id == R.id.button_register) {
            AppUtils.startActivityForResultWithAnim(this, RegistrationActivity.class, 33, true);
        }
    }

    /** RegionLoginFragment finished a login. */
    @Override
    public void onRegionChanged() {
        onLoggedIn();
    }

    /** RegionLoginFragment was left without a login; the welcome choices show again. */
    @Override
    public void onRegistrationCancelled() {
        updateWelcomeVisibility();
    }

    private void onLoggedIn() {
        if (requestCode == 26) {
            setResult(Activity.RESULT_OK);
            AppUtils.closeActivity(this);
        } else {
            AppUtils.startActivityAndFinish(this, DashboardNativeActivity.class, null, true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results of screens the hosted fragments opened through this activity go to them.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.FragmentContainer);
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        } else if (requestCode == 33 && resultCode == Activity.RESULT_OK) {
            // Registration (and its code step) succeeded.
            onLoggedIn();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            super.onBackPressed();
            return;
        }
        if (requestCode == 26) {
            setResult(27);
        }
        AppUtils.closeActivity(this);
    }
}
