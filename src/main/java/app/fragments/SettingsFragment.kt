package app.fragments

import app.auth2.SyncSuccessEvent
import app.common.AppUtils

class SettingsFragment {
    // Saves the synced user info, with the downloaded image as bytes when one is available
    class DashboardInfoSaveThread (val syncSuccessEvent: SyncSuccessEvent,
                                   val fragment: SettingsFragment,
                                   val userName: String):Thread(){
        /**
         * Runs on its own thread so the image load doesn't hold up the caller.
         */
        override fun run() {
            // accessToken is passed as the image URL. When it is null, the user info is saved with
            // no image bytes.
            if(syncSuccessEvent.response.data.accessToken!=null) {
                fragment.databaseHelperDashBoardInfo.saveUserInfo(syncSuccessEvent.response.data,
                    AppUtils.bitmapToPngBytes(
                        AppUtils.loadBitmapFromUrl(syncSuccessEvent.response.data.accessToken)
                    ),
                    userName)
            }else{
                fragment.databaseHelperDashBoardInfo.saveUserInfo(syncSuccessEvent.response.data,
                    null,
                    userName)
            }
        }
    }
}
