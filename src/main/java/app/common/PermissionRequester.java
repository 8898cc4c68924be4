/*
 * Asks for runtime permissions and runs a callback right away only when they are already held.
 * When they are missing, it either shows a rationale dialog whose positive button asks again, or
 * requests them directly. The outcome then arrives in the activity's permission result handler,
 * and the callback is not called from here. After a request path it records true in preferences
 * under the first permission's name. The two-argument constructor wires this to camera capture or
 * to gallery picking.
 */
package app.common;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.camera.overlay.CameraOverlayActivity;

import io.id123.responderid.R;
import organizations.Organization;
import prefs.SharedPreferenceData;


public class PermissionRequester {
    public PermissionRequester(Activity activity ,boolean camera){
        if (camera) {
            // Camera path: uses request code 8, and once the permission is held it opens
            // CameraOverlayActivity for a result with request code 2.
            new PermissionRequester(PermissionType.CAMERA, 8, activity, false,       activity.getString(R.string.this_permission_is_required_in_order_to_take_a_photo), new PermissionCallback() {
                @Override
                public void onPermissionGranted(){
                    AppUtils.startActivityForResultWithAnim(activity, CameraOverlayActivity.class, 2, true);
                }
            });
        } else {
         // Gallery path: uses request code 7, and once the permission is held it starts image
         // picking with request code 1.
         new PermissionRequester(PermissionType.GALLERY, 7, activity, false, activity.getString(R.string.this_permission_is_required_in_order_to_select_a_photo), new PermissionCallback() {
                @Override
                public void onPermissionGranted(){
                    AppUtils.pickImage(activity, 1);
                }
            });

        }
    }

    /**
     * The context must be an Activity, because the checks, requests and rationale dialog all use
     * it. needMultiple decides whether a two-entry array may show the rationale dialog. The array
     * length decides how many entries are checked.
     */
    public  PermissionRequester(String permission[], Integer permissionValue ,Context context,boolean needMultiple, String snackMessage, PermissionCallback callback) {

        SharedPreferenceData sharedPreferenceData = new SharedPreferenceData();
        Activity activity  = (Activity) context;

        // Only a length of exactly 2 checks two entries. Any other length checks permission[0]
        // alone but still passes the whole array to the request.
        int permissionSize = permission.length;
        if (needMultiple) {
            //multiple permission

            if (permissionSize == 2) {

                if (ContextCompat.checkSelfPermission(activity, permission[0]) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(activity, permission[1]) != PackageManager.PERMISSION_GRANTED) {


                    // The dialog shows when the system says a rationale is due for either
                    // permission, which happens after the user has denied it before. Pressing
                    // cancel requests nothing.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                            permission[0])
                            || ActivityCompat.shouldShowRequestPermissionRationale(activity,
                            permission[1])) {


                        new AppDialogs(context, activity.getResources().getString(R.string.need_multiple_permissions), snackMessage,
                                context.getResources().getString(R.string.give_permission),
                                context.getResources().getString(R.string.cancel), new DialogCallback() {
                            @Override
                            public void onNegativeButton() {

                            }

                            @Override
                            public void onPositiveButton() {
                                ActivityCompat.requestPermissions(activity, permission, permissionValue);


                            }

                            @Override
                            public void onOptionSelected(int position, String levelId, String levelName, Organization organization) {

                            }      @Override
                            public void onTextEntered(CharSequence listener) {

                            }

                        });


                    } else {

                        // Requests the permissions; the result arrives in the activity's onRequestPermissionsResult.
                        ActivityCompat.requestPermissions(activity,
                                permission,
                                permissionValue);
                    }
                    // Written whether the dialog or the direct request ran, even if the user then
                    // cancels the dialog. It marks that a request was started, not that it was
                    // granted.
                    sharedPreferenceData.putBoolean(activity, permission[0], true);

                } else {
                    // Both permissions are already held, so the callback runs at once,
                    // synchronously inside the constructor.
                    callback.onPermissionGranted();

                }
            } else {
                //  single permission


                if (ContextCompat.checkSelfPermission(activity, permission[0])
                        != PackageManager.PERMISSION_GRANTED) {


                    // Same rationale check as the two-permission case, but only for the first
                    // entry.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                            permission[0])) {



                        new AppDialogs(context, activity.getResources().getString(R.string.need_multiple_permissions), snackMessage,
                                context.getResources().getString(R.string.give_permission),
                                context.getResources().getString(R.string.cancel), new DialogCallback() {
                            @Override
                            public void onNegativeButton() {

                            }

                            @Override
                            public void onPositiveButton() {
                                ActivityCompat.requestPermissions(activity, permission, permissionValue);


                            }

                            @Override
                            public void onOptionSelected(int position, String levelId, String levelName, Organization organization) {

                            }      @Override
                            public void onTextEntered(CharSequence listener) {

                            }

                        });

                    } else {

                        // Requests the permissions; the result arrives in the activity's onRequestPermissionsResult.
                        ActivityCompat.requestPermissions(activity,
                                permission,
                                permissionValue);
                    }
                    sharedPreferenceData.putBoolean(activity, permission[0], true);


                } else {
                    callback.onPermissionGranted();

                }
            }

        } else {
            //not needed multiple permission


            if (permissionSize == 2) {


                if (ContextCompat.checkSelfPermission(activity, permission[0]) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(activity, permission[1]) != PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                            permission[0])) {

                    } else if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                            permission[1])) {

                    }
                    // In this branch a two-entry array is always requested directly, whatever the
                    // rationale checks return, and no dialog is shown.
                    ActivityCompat.requestPermissions(activity,
                            permission,
                            permissionValue);

                    sharedPreferenceData.putBoolean(activity, permission[0], true);
                } else {
                    callback.onPermissionGranted();
                }
            } else {


                // A single permission without needMultiple follows the same path as the single
                // case above: a rationale dialog or a direct request, then the preference flag.
                if (ContextCompat.checkSelfPermission(activity, permission[0])
                        != PackageManager.PERMISSION_GRANTED) {



                    if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                            permission[0])) {

                        new AppDialogs(context, activity.getResources().getString(R.string.need_multiple_permissions), snackMessage,
                                context.getResources().getString(R.string.give_permission),
                                context.getResources().getString(R.string.cancel), new DialogCallback() {
                            @Override
                            public void onNegativeButton() {

                            }

                            @Override
                            public void onPositiveButton() {
                                ActivityCompat.requestPermissions(activity, permission, permissionValue);


                            }

                            @Override
                            public void onOptionSelected(int position, String levelId, String levelName, Organization organization) {

                            }      @Override
                            public void onTextEntered(CharSequence listener) {

                            }

                        });

                    } else {
                        ActivityCompat.requestPermissions(activity,
                                permission,
                                permissionValue);
                    }
                    sharedPreferenceData.putBoolean(activity, permission[0], true);
                } else {
                    callback.onPermissionGranted();
                }
            }
        }
    }

}
