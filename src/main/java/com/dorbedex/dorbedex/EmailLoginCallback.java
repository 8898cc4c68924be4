package com.dorbedex.dorbedex;

import app.registration.RegistrationListener;
import prefs.SharedPreferenceData;

/**
 * Told how the region login that the dashboard's email picker opened ended. A login moves the
 * dashboard to the new region and reloads it; a cancelled login drops the temporary region.
 */
public class EmailLoginCallback implements RegistrationListener {

    private final DashboardNativeActivity activity;

    public EmailLoginCallback(DashboardNativeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onRegionChanged() {
        DashboardNativeActivity.callResetRegionAndReload(activity);
    }

    @Override
    public void onRegistrationCancelled() {
        new SharedPreferenceData().putString(activity, "CURRENT_REGION", "");
    }
}
