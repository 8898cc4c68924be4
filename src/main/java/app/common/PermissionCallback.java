package app.common;

/**
 * Told by PermissionRequester when every permission it asked about is already granted, so the
 * guarded action can run now. A permission still to be granted is answered later, through the
 * activity's onRequestPermissionsResult.
 */
public interface PermissionCallback {

    void onPermissionGranted();
}
