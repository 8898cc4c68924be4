/*
 * Reads the class name of the activity on top of the current task and uses it to decide whether to
 * show the passcode screen when the app comes back from the background. The returned flag lets the
 * caller clear its own background state once the passcode screen has been opened.
 */
package app.common;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;

import java.util.List;
import prefs.SharedPreferenceData;


public class ActivityUtils {




    public static String getTopActivityName(Context ctx) {
        String result = "";

        try {
            ActivityManager activityManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            // Asks for at most one task, the most recent, so index 0 is the top task when the list
            // is not empty.
            List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);

            // Any failure here, such as an empty task list, is caught, and the method returns the
            // empty string.
            result = tasks.get(0).topActivity.getClassName();

        } catch (Exception e) {
            e.printStackTrace();

        }

        return result;
    }
    public static boolean lockIfTopActivity(Context context, String forActivityName, SharedPreferenceData sharedPreferenceData, boolean isInBackground)
    {

                // The context must be an Activity; anything else throws ClassCastException at this
                // cast.
                final Activity activity = (Activity)context;
                String topActivityName = ActivityUtils.getTopActivityName((Activity)context);
                if(topActivityName.equalsIgnoreCase(forActivityName))
                {
                    // The passcode screen opens only when this activity is on top, the stored lock
                    // flag reads IS_LOCKED in any letter case, and the caller says it was in the
                    // background. In that case false is returned; otherwise the passed flag comes
                    // back unchanged.
                    if(sharedPreferenceData.getString(activity, "KEY_IS_LOCKED").equalsIgnoreCase("IS_LOCKED") && isInBackground)
                    {

                        AppUtils.openPassCode(activity,true,sharedPreferenceData);
                        isInBackground=false;


                    }
                }
    return isInBackground;
    }

}
