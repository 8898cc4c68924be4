package app.common;

import android.Manifest;

/**
 * The runtime permissions each feature needs, as PermissionRequester asks for them.
 */
public final class PermissionType {

    /** Taking a photo with the camera. */
    public static final String[] CAMERA = {Manifest.permission.CAMERA};

    /** Picking a photo from the gallery. */
    public static final String[] GALLERY = {Manifest.permission.READ_EXTERNAL_STORAGE};

    /** Reading and writing files such as card images and downloads. */
    public static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /** Finding organisations near the user. */
    public static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};

    private PermissionType() {
    }
}
