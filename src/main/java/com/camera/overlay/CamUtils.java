/*
 * Drives a camera through the android.hardware.Camera API for a screen that overlays controls on a
 * live preview. openCamera releases any open camera, sets the largest picture and preview sizes,
 * continuous focus and the flash mode, then calls startPreview. startPreview adds a SurfaceView
 * behind the container's other children and starts the preview only after surfaceCreated has
 * marked the surface ready. takePicture focuses, shoots and hands a decoded Bitmap to the
 * callback. The flash mode and display orientation kept in fields are applied again when the
 * camera is reopened or the preview restarts.
 */
package com.camera.overlay;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.util.List;

/**
 * Runs the camera of the photo overlay screen: a preview SurfaceView in the given container, the
 * front or back camera (cameraFacing), the flash mode, and the picture, which is handed to the
 * callback as a Bitmap (mirrored back for the front camera).
 */
@SuppressWarnings("deprecation")
public class CamUtils implements SurfaceHolder.Callback {

    /** The camera in use, Camera.CameraInfo.CAMERA_FACING_FRONT or CAMERA_FACING_BACK. */
    public static int cameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;

    /** What the camera reports to the screen. */
    public interface CameraCallback {
        void onAutoFocus(boolean success);

        void onPreviewStarted();

        void onPreviewStopped();

        void onFlashModeChanged(String flashMode);

        void onPictureTaken(Bitmap bitmap);
    }

    private final Context context;
    private final CameraCallback callback;
    private final RelativeLayout container;
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    /**
     * Set by surfaceCreated and cleared by surfaceDestroyed; startPreview does nothing until it is
     * true.
     */
    private boolean surfaceReady;
    private Camera camera;
    /**
     * True from a successful startPreview until the next stop, which includes the stop the camera
     * makes by itself after a picture.
     */
    private boolean previewRunning;
    /**
     * The chosen mode, kept across openCamera so that a reopened camera gets it back; null lets
     * openCamera adopt the camera's own mode.
     */
    private String flashMode;
    /**
     * Degrees computed by attachActivity; it stays 0 until that method is called and is applied on
     * each startPreview.
     */
    private int displayOrientation;

    public CamUtils(Context context, CameraCallback callback, RelativeLayout container) {
        this.context = context;
        this.callback = callback;
        this.container = container;
    }

    /** Opens the camera that cameraFacing names, or the first camera when there is none. */
    public void openCamera() {
        // Releasing first lets openCamera be called again, as switchCamera does, without holding
        // two cameras open.
        releaseCamera();
        int cameraId = findCamera(cameraFacing);
        // When no camera has the wanted facing, camera 0 is used and cameraFacing is set to the
        // way it really faces, so mirroring and orientation follow the real camera.
        if (cameraId < 0) {
            cameraId = 0;
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, info);
            cameraFacing = info.facing;
        }
        camera = Camera.open(cameraId);
        Camera.Parameters parameters = camera.getParameters();
        // Both sizes are chosen by pixel area alone, so the preview and the picture may have
        // different aspect ratios.
        Camera.Size pictureSize = largest(parameters.getSupportedPictureSizes());
        if (pictureSize != null) {
            parameters.setPictureSize(pictureSize.width, pictureSize.height);
        }
        Camera.Size previewSize = largest(parameters.getSupportedPreviewSizes());
        if (previewSize != null) {
            parameters.setPreviewSize(previewSize.width, previewSize.height);
        }
        List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        List<String> flashModes = parameters.getSupportedFlashModes();
        // A mode chosen earlier is kept only if this camera supports it; otherwise the field takes
        // the camera's current mode.
        if (flashMode != null && flashModes != null && flashModes.contains(flashMode)) {
            parameters.setFlashMode(flashMode);
        } else {
            flashMode = parameters.getFlashMode();
        }
        camera.setParameters(parameters);
        startPreview();
    }

    /** Adds the preview surface to the container if needed, and starts the preview once it exists. */
    public void startPreview() {
        if (surfaceView == null) {
            surfaceView = new SurfaceView(context);
            surfaceHolder = surfaceView.getHolder();
            surfaceHolder.addCallback(this);
            // Index 0 puts the preview under the container's other children, so the overlay draws
            // on top.
            container.addView(surfaceView, 0, new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // When called before the surface exists, it only adds the view; surfaceCreated calls it
        // again to start the preview, and a preview that is already running is not restarted.
        if (camera == null || !surfaceReady || previewRunning) {
            return;
        }
        try {
            camera.setPreviewDisplay(surfaceHolder);
            camera.setDisplayOrientation(displayOrientation);
            camera.startPreview();
            previewRunning = true;
            callback.onPreviewStarted();
        } catch (IOException e) {
            // If the surface cannot be attached, the preview stays stopped and the callback is not
            // told.
            e.printStackTrace();
        }
    }

    public void releaseCamera() {
        if (camera != null) {
            if (previewRunning) {
                camera.stopPreview();
                previewRunning = false;
                callback.onPreviewStopped();
            }
            camera.release();
            camera = null;
        }
    }

    /** Changes between the front and the back camera. */
    public void switchCamera() {
        cameraFacing = cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT
                ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
        // On a device with only one facing, the flip is undone and the same camera is reopened.
        if (findCamera(cameraFacing) < 0) {
            cameraFacing = cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT
                    ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
        }
        // Cleared so the new camera starts with its own default flash mode.
        flashMode = null;
        openCamera();
    }

    /** Turns the preview to match the rotation of the activity's display. */
    public void attachActivity(Activity activity) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        int cameraId = findCamera(cameraFacing);
        // Uses the camera that cameraFacing names, or camera 0, the same choice openCamera makes.
        Camera.getCameraInfo(cameraId < 0 ? 0 : cameraId, info);
        int degrees = 0;
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                break;
        }
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Front camera example: sensor orientation 270 with display rotation 90 gives (270 +
            // 90) % 360 = 0, then (360 - 0) % 360 = 0; subtracting from 360 accounts for the
            // mirrored front preview.
            displayOrientation = (360 - (info.orientation + degrees) % 360) % 360;
        } else {
            // Back camera example: orientation 90 with rotation 0 gives (90 - 0 + 360) % 360 = 90;
            // adding 360 keeps the result non-negative, as in 90 - 270 + 360 = 180.
            displayOrientation = (info.orientation - degrees + 360) % 360;
        }
        if (camera != null) {
            camera.setDisplayOrientation(displayOrientation);
        }
    }

    /** Width over height of the preview size in use (1.0 when no camera is open). */
    public double getPreviewAspectRatio() {
        if (camera == null) {
            return 1.0;
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        // A 1920 by 1080 preview gives about 1.78; the ratio is in sensor terms and is not turned
        // for the display.
        return (double) size.width / (double) size.height;
    }

    public String getFlashMode() {
        return flashMode;
    }

    /** Sets the flash mode ("off", "auto", "on") when the camera supports it. */
    public void setFlashMode(String mode) {
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        List<String> supported = parameters.getSupportedFlashModes();
        // An unsupported mode, or a camera without flash, changes nothing and sends no callback.
        if (supported == null || !supported.contains(mode)) {
            return;
        }
        parameters.setFlashMode(mode);
        camera.setParameters(parameters);
        flashMode = mode;
        callback.onFlashModeChanged(mode);
    }

    /** Steps the flash through off, auto and on. */
    public void toggleFlash() {
        String next;
        if (Camera.Parameters.FLASH_MODE_OFF.equals(flashMode)) {
            next = Camera.Parameters.FLASH_MODE_AUTO;
        } else if (Camera.Parameters.FLASH_MODE_AUTO.equals(flashMode)) {
            next = Camera.Parameters.FLASH_MODE_ON;
        } else {
            // Any other value, including null, leads back to off.
            next = Camera.Parameters.FLASH_MODE_OFF;
        }
        // If the next mode is unsupported, setFlashMode leaves the current mode as it is.
        setFlashMode(next);
    }

    /** Focuses, takes the picture and hands it to the callback. */
    public void takePicture() {
        if (camera == null || !previewRunning) {
            return;
        }
        camera.autoFocus(new Camera.AutoFocusCallback() {
            @Override
            public void onAutoFocus(boolean success, Camera focusedCamera) {
                callback.onAutoFocus(success);
                // The picture is taken whether or not focusing succeeded; the focus result is only
                // reported.
                focusedCamera.takePicture(null, null, new Camera.PictureCallback() {
                    @Override
                    public void onPictureTaken(byte[] data, Camera pictureCamera) {
                        // The camera stops its preview after a picture, so the flag is cleared,
                        // and startPreview must be called to show a live image again.
                        previewRunning = false;
                        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                        if (bitmap != null && cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                            Matrix mirror = new Matrix();
                            // A scale of -1 flips left to right, so the front camera's picture
                            // matches the mirrored preview the user saw.
                            mirror.preScale(-1f, 1f);
                            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mirror, true);
                        }
                        // A picture that cannot be decoded is dropped without a callback.
                        if (bitmap != null) {
                            callback.onPictureTaken(bitmap);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The camera stays open and only the preview stops; the next surfaceCreated starts it
        // again.
        surfaceReady = false;
        if (camera != null && previewRunning) {
            camera.stopPreview();
            previewRunning = false;
            callback.onPreviewStopped();
        }
    }

    /**
     * Returns the first camera index with the given facing, or -1 when no camera has it.
     */
    private static int findCamera(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return i;
            }
        }
        return -1;
    }

    private static Camera.Size largest(List<Camera.Size> sizes) {
        Camera.Size best = null;
        if (sizes != null) {
            for (Camera.Size size : sizes) {
                // Compares areas: 1920x1080 (2,073,600 pixels) beats 1600x1200 (1,920,000), a tie
                // keeps the earlier size, and a null or empty list gives null.
                if (best == null || size.width * size.height > best.width * best.height) {
                    best = size;
                }
            }
        }
        return best;
    }
}
