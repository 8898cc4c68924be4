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

import app.common.AppUtils;
import app.common.LocaleHelper;
import app.fragments.OrganisationSearchFragment;
import app.fragments.RegionLoginFragment;
import app.registration.RegistrationListener;
import io.id123.responderid.R;
import prefs.SharedPreferenceData;

/**
 * Welcome screen for a user who is not logged in: add an ID card (organisation search, hosted in
 * FragmentContainer), log in by e-mail (RegionLoginFragment) or register (RegistrationActivity).
 * A successful login or registration leads to the dashboard. When started for a result
 * (extra REQUEST_CODE 26, from an invitation link), it returns RESULT_OK after a login or
 * registration instead, and 27 when the user leaves it, so the caller can close the task.
 */
public final class WelcomeAddIdCard extends AppCompatActivity implements View.OnClickListener, RegistrationListener {

    private final SharedPreferenceData sharedPreferenceData = new SharedPreferenceData();
    private LinearLayout welcomeLayout;
    private int requestCode;

    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(LocaleHelper.setLocale(context, LocaleHelper.getLocale(context)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome_add_id_card);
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
