/*
 * Writes the synced user profile to the local database on a separate thread. run reads the user
 * from the SyncSuccessEvent response, turns the photo at photoUrl into PNG bytes when that URL is
 * present, and saves the result with the event's sourceTag through the activity's databaseHelper.
 */
package com.dorbedex.dorbedex

import app.auth2.SyncSuccessEvent
import app.common.AppUtils

class DashboardSaveThread(dashboardServerEvent: SyncSuccessEvent, activity: EmailVerifyCodeActivity) :
    Thread() {
    override fun run() {
        val sourceTag = event.sourceTag
        val dashboardBaseOutput = event.response
        val userData = dashboardBaseOutput.user
        if (userData.photoUrl != null) {
            val photoUrl = userData.photoUrl
            val byteArray = AppUtils.bitmapToPngBytes(AppUtils.loadBitmapFromUrl(photoUrl))
            activity.databaseHelper.saveUserInfo(userData, byteArray, sourceTag)
        } else {
            // Store the user info without a photo
            activity.databaseHelper.saveUserInfo(userData, null, sourceTag)
        }
    }

    private val event: SyncSuccessEvent
    private val activity: EmailVerifyCodeActivity

    init {
        event = dashboardServerEvent
        this.activity = activity
    }
}
