package com.dorbedex.dorbedex;

import app.auth2.SyncSuccessEvent;
import app.common.AppUtils;
import app.db.DashboardDatabase;
import model.UserInfo;

/**
 * Saves the synced user into DashboardDatabase for the region, off the main thread, with the
 * profile photo downloaded as bytes when the user has one. The dashboard's counterpart of
 * SettingsFragment's DashboardInfoSaveThread.
 */
public class SyncThread extends Thread {

    private final SyncSuccessEvent event;
    private final DashboardNativeActivity activity;
    private final String region;

    public SyncThread(SyncSuccessEvent event, DashboardNativeActivity activity, String region) {
        this.event = event;
        this.activity = activity;
        this.region = region;
    }

    @Override
    public void run() {
        DashboardDatabase database = DashboardNativeActivity.getDashboardPresenter(activity);
        UserInfo user = event.getResponse().getUser();
        if (database == null || user == null) {
            return;
        }
        byte[] photo = null;
        if (!AppUtils.isEmptyOrNull(user.getPhotoUrl())) {
            photo = AppUtils.bitmapToPngBytes(AppUtils.loadBitmapFromUrl(user.getPhotoUrl()));
        }
        database.saveUserInfo(user, photo, region);
    }
}
