/*
 * Runs a full-screen camera screen locked to portrait. It shows a preview, lets the user toggle
 * flash and switch cameras, and returns a captured photo. Startup asks for the camera permission
 * with request code 8, and only a grant runs setupViews, which inflates the layout, creates
 * CamUtils with camCallback and starts the preview. onResume and onConfigurationChanged reopen the
 * camera through updateCameraLayout, and onPause releases it. A capture tap first asks for the
 * gallery permission (code 7) before takePicture. The bitmap then arrives in onPictureTaken, is
 * rotated and downscaled, and is stored in the UserSession singleton before the activity finishes
 * with RESULT_OK.
 */
package com.camera.overlay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.Locale;

import app.common.AppDialogs;
import app.common.DialogCallback;
import app.common.LocaleHelper;
import app.common.PermissionCallback;
import app.common.PermissionRequester;
import app.common.WaitDialog;

import io.id123.responderid.R;

import kotlin.Unit;

import app.layout.LayoutMetrics;


import session.UserSession;
import app.common.AppUtils;
import app.common.PermissionType;
import organizations.Organization;

/**
 * Camera state lives in mCamUtils, which stays null until the camera permission is granted and
 * setupViews runs; updateCameraLayout and onPause check for that null before using it.
 */
public final class CameraOverlayActivity extends AppCompatActivity {
    
    /**
     * Host of the picture area, sized to a 4:3 box from computeScreenAspect in setupViews and
     * again on each updateCameraLayout.
     */
    private LinearLayout parentView;
    private ImageView cameraFlash;
    private CamUtils mCamUtils;
    /**
     * Static, so all instances share it; it holds the last Configuration orientation read in
     * setupViews or updateCameraLayout, and flipClickListener reuses it to size the preview
     * without reading the configuration again.
     */
    private static int orientation;
    /**
     * Working copy of the captured picture; onPictureTaken replaces it step by step as it is
     * rescaled, rotated and downscaled.
     */
    private Bitmap bitmap;
    /**
     * Last layout params that applyPreviewSize built for the preview surface.
     */
    private RelativeLayout.LayoutParams fullScreenParams;
    private ImageView imgClose;
    /**
     * Wait dialog shown from the moment a picture arrives until it has been stored.
     */
    private WaitDialog mProgressDialogBox;
    private ImageView flipCamera;
    /**
     * This listener only asks CamUtils to toggle; the icon is updated when the change comes back
     * through camCallback.onFlashModeChanged.
     */
    private final View.OnClickListener flashClickListener = (view) -> {
        mCamUtils.toggleFlash();
    };
    /**
     * After switching, the activity is attached again and the preview resized, because the new
     * camera may report a different preview aspect ratio. The content description then follows the
     * static CamUtils.cameraFacing. Exceptions are only printed.
     */
    private final View.OnClickListener flipClickListener = (view) -> {
        try {
            mCamUtils.switchCamera();
            mCamUtils.attachActivity(this);
            double previewAspectRatio = mCamUtils.getPreviewAspectRatio();
            LayoutMetrics previewSize = computeScreenAspect(orientation, previewAspectRatio);
            applyPreviewSize(previewSize);
            if (CamUtils.cameraFacing == (Camera.CameraInfo.CAMERA_FACING_FRONT)) {
                flipCamera.setContentDescription(getResources().getString(R.string.camera_flip_front));
            } else {
                flipCamera.setContentDescription(getResources().getString(R.string.camera_flip_rear));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    };
    
    
    /**
     * Receives camera events from CamUtils; only flash changes and taken pictures do any work
     * here.
     */
    private final CamUtils.CameraCallback camCallback = new CamUtils.CameraCallback() {
        @Override
        public void onAutoFocus(boolean success) {
            
        }
        
        @Override
        public void onPreviewStarted() {
        }
        
        @Override
        public void onPreviewStopped() {
            //ignore
        }
        
        // Matches the mode name without regard to case; "auto" and "on" get their own icon and
        // description, and any other value is shown as off.
        @Override
        public void onFlashModeChanged(String flashMode) {
            //apply flash
            if (flashMode.equalsIgnoreCase("auto")) {
                cameraFlash.setContentDescription(getResources().getString(R.string.flash_mode_auto));
                cameraFlash.setImageResource(R.drawable.ic_flash_white_auto);
            } else if (flashMode.equalsIgnoreCase("on")) {
                cameraFlash.setContentDescription(getResources().getString(R.string.flash_mode_on));
                cameraFlash.setImageResource(R.drawable.ic_flash_white_on);
            } else {
                cameraFlash.setContentDescription(getResources().getString(R.string.flash_mode_off));
                cameraFlash.setImageResource(R.drawable.ic_flash_white_off);
            }
        }
        
        
        @SuppressLint("SourceLockedOrientationActivity")
        @Override
        public void onPictureTaken(Bitmap mBitmap) {
            // Keeps the raw picture and shows a wait dialog that a touch outside cannot dismiss
            // while the picture is processed.
            bitmap = mBitmap;
            mProgressDialogBox = WaitDialog.createWaitDialog(CameraOverlayActivity.this);
            mProgressDialogBox.show();
            mProgressDialogBox.setCanceledOnTouchOutside(false);
            
            Handler handler = new Handler();
            // The processing runs one second later on this handler, so the wait dialog is already
            // showing by then.
            handler.postDelayed(() -> {
                // The starting angle is the display rotation in degrees, for example
                // Surface.ROTATION_90 gives 90; a value outside the four cases leaves 0.
                int rotate = 0;
                switch (getWindowManager().getDefaultDisplay().getRotation()) {
                    case Surface.ROTATION_0:
                        rotate = 0;
                        break;
                    case Surface.ROTATION_90:
                        rotate = 90;
                        break;
                    case Surface.ROTATION_180:
                        rotate = 180;
                        break;
                    case Surface.ROTATION_270:
                        rotate = 270;
                        break;
                }
                DisplayMetrics displayMetrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                int height = displayMetrics.heightPixels;
                int width = displayMetrics.widthPixels;
                
                // Finding out device screen size in Inches.
                float yInches = height / displayMetrics.ydpi;
                float xInches = width / displayMetrics.xdpi;
                // The diagonal comes from pixels over dpi on each axis. For example, 1080 x 2160
                // pixels at 400 dpi gives 2.7 and 5.4 inches and a diagonal of about 6.04.
                double diagonalInches = Math.sqrt(xInches * xInches + yInches * yInches);
                
                AppUtils.logError("Devices size in Inch", String.valueOf(diagonalInches));
                // On screens of 4 inches or more, a picture wider than it is tall is turned 90
                // degrees, overriding the display rotation.
                if (diagonalInches >= 4) {
                    if (bitmap.getWidth() > bitmap.getHeight()) {
                        rotate = 90;
                    }
                }
                String deviceName = AppUtils.getDeviceName();
                // For device names containing this marker, screens of 9 inches or more follow the
                // same wide-picture rule. Smaller ones stretch the picture to swapped dimensions
                // without rotating its content (1600 x 1200 becomes 1200 x 1600) and then use no
                // rotation.
                if (deviceName.contains("Chromebook")) {
                    if (diagonalInches >= 9) {
                        if (bitmap.getWidth() > bitmap.getHeight()) {
                            rotate = 90;
                        }
                    } else {
                        bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getHeight(), bitmap.getWidth(), true);
                        rotate = 0;
                    }
                }
                String Model = Build.MODEL;
                Model = Model.toLowerCase(Locale.ROOT);
                String nexus5 = "Nexus 5";
                nexus5 = nexus5.toLowerCase(Locale.ROOT);
                // For this model with the back camera, the angle turns by half a turn and stays
                // inside 0 to 359: 0 becomes 180, 90 becomes 270, and 270 becomes 90.
                if ((Model.contains(nexus5)) && CamUtils.cameraFacing == (Camera.CameraInfo.CAMERA_FACING_BACK)) {
                    if (rotate < 180) {
                        rotate = rotate + 180;
                    } else {
                        rotate = rotate - 180;
                    }
                }
                Model = Build.MODEL;
                Model = Model.toLowerCase(Locale.ROOT);
                String nexus6 = "Nexus 6";
                nexus6 = nexus6.toLowerCase(Locale.ROOT);
                // The same half turn applies to the second model, but with the front camera.
                if (Model.contains(nexus6) && CamUtils.cameraFacing == (Camera.CameraInfo.CAMERA_FACING_FRONT)) {
                    if (rotate < 180) {
                        rotate = rotate + 180;
                    } else {
                        rotate = rotate - 180;
                    }
                }
                try {
                    Matrix matrix = new Matrix();
                    // createBitmap with this matrix and filtering produces a rotated copy; for 90
                    // or 270 degrees its width and height are swapped.
                    matrix.postRotate(rotate);
                    bitmap = Bitmap.createBitmap(bitmap, 0,
                            0, bitmap.getWidth(), bitmap.getHeight(),
                            matrix, true);
                    // AppUtils.downscaleBitmap produces the picture that is stored, and its final
                    // dimensions are logged.
                    bitmap = AppUtils.downscaleBitmap(bitmap);
                    AppUtils.logError("Image Measurement", "Width:- " + bitmap.getWidth() + "\n" +
                            "Height:- " + bitmap.getHeight());
                    try {
                        mProgressDialogBox.dismiss();
                        // The picture goes back through the UserSession singleton, not through the
                        // result Intent, which is empty.
                        UserSession userSession = UserSession.Companion.getInstance();
                        userSession.setCapturedBitmap(bitmap);
                        setResult(Activity.RESULT_OK, new Intent());
                        finish();
                        // Portrait is requested again after finish, matching the orientation lock
                        // used throughout this screen.
                        CameraOverlayActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Error error) {
                    error.printStackTrace();
                    bitmap = AppUtils.downscaleBitmap(bitmap);
                    AppUtils.logError("Image Measurement finally", "Width:- " + bitmap.getWidth() + "\n" +
                            "Height:- " + bitmap.getHeight());
                    try {
                        mProgressDialogBox.dismiss();
                        UserSession userSession = UserSession.Companion.getInstance();
                        userSession.setCapturedBitmap(bitmap);
                        setResult(Activity.RESULT_OK, new Intent());
                        finish();
                        CameraOverlayActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            }, 1000);
            
            
        }
    };
    
    /**
     * Reopens the camera and resizes the preview and its host for the current orientation;
     * onResume, onConfigurationChanged and the permission grants call it. The preview follows the
     * camera's own aspect ratio, while the host uses a fixed 4:3. Before setupViews has created
     * mCamUtils it does nothing, so an onResume that comes before the camera grant has no effect.
     */
    private void updateCameraLayout() {
        if (mCamUtils == null) {
            return;
        }
        try {
            orientation = getResources().getConfiguration().orientation;
            mCamUtils.openCamera();
            
            double previewAspectRatio = mCamUtils.getPreviewAspectRatio();
            applyPreviewSize(computeScreenAspect(orientation, previewAspectRatio));
            
            // The flash mode that CamUtils reports is set back on it after openCamera; a null mode
            // leaves flash as it is.
            String flashMode = mCamUtils.getFlashMode();
            if (flashMode != null) {
                mCamUtils.setFlashMode(flashMode);
            }
            
            mCamUtils.attachActivity(CameraOverlayActivity.this);
            
            // The host is a 4:3 box: its width is the LayoutMetrics column count and its height is
            // the start offset.
            double deviceScreenRatio = 4d / 3d;
            LayoutMetrics dim = computeScreenAspect(orientation, deviceScreenRatio);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    dim.getColumnCount(),
                    dim.getStartOffset());
            params.gravity = Gravity.CENTER;
            parentView.setLayoutParams(params);
        } catch (Exception e) {
            // Any failure while opening or sizing closes the activity and ends the whole process
            // through System.exit(0).
            e.printStackTrace();
            finish();
            System.exit(0);
        }
    }
    
    /**
     * Builds the screen once the camera permission is granted: fullscreen flags, layout, button
     * wiring, CamUtils and the preview start. setContentView must come before any findViewById,
     * and startPreview runs last, after CamUtils has been built on full_camera_content with
     * camCallback.
     */
    private void setupViews() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        // Remove the ActionBar
        ActionBar actionBar = getActionBar();
        // getActionBar can return null, for example with the no-title window requested in
        // onCreate, and hiding is skipped then.
        if (actionBar != null)
            actionBar.hide();
        
        setContentView(R.layout.activity_camera_overlay);
        
        ImageView cameraCaptureButton = findViewById(R.id.button_capture);
        cameraCaptureButton.setVisibility(View.VISIBLE);
        // Each tap disables the button for 1000 ms to drop repeated taps, then goes through the
        // gallery permission request, whose grant takes the picture. Exceptions from the request
        // are ignored.
        cameraCaptureButton.setOnClickListener((v) -> {
            cameraCaptureButton.setEnabled(false);
            
            Handler handler = new Handler();
            handler.postDelayed(() -> cameraCaptureButton.setEnabled(true), 1000);
            try {
                //getting storage permission while capturing image
                requestGalleryPermission();
            } catch (Exception ignore) {
            }
        });
        
        
        //getting flip camera
        
        View dev = findViewById(R.id.button_flip);
        flipCamera = (ImageView) dev;
        // The flip button is hidden when the device name contains this marker and shown otherwise.
        if (AppUtils.getDeviceName().contains("Chromebook")) {
            flipCamera.setVisibility(View.GONE);
        } else {
            flipCamera.setVisibility(View.VISIBLE);
        }
        flipCamera.setOnClickListener(flipClickListener);
        
        View cameraFlashButton = findViewById(R.id.button_flash);
        cameraFlash = (ImageView) cameraFlashButton;
        cameraFlash.setVisibility(View.VISIBLE);
        cameraFlash.setOnClickListener(flashClickListener);
        
        // CamUtils does not exist yet at this point, so this first sizing uses 4:3 for the preview
        // as well; when updateCameraLayout runs later, it sizes the preview from the camera's real
        // ratio.
        orientation = getResources().getConfiguration().orientation;
        double deviceScreenRatio = 4d / 3d;
        LayoutMetrics dim = computeScreenAspect(orientation, deviceScreenRatio);
        applyPreviewSize(dim);
        
        RelativeLayout fullContentLayout = findViewById(R.id.full_camera_content);
        fullContentLayout.setVisibility(View.VISIBLE);
        // CamUtils gets the application context, the callback object and the layout it places its
        // preview in.
        mCamUtils = new CamUtils(getApplicationContext(), camCallback, fullContentLayout);
        
        parentView = findViewById(R.id.picture_content_parent_view_host);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                dim.getColumnCount(),
                dim.getStartOffset());
        params.gravity = Gravity.CENTER;
        parentView.setLayoutParams(params);
        parentView.setGravity(Gravity.CENTER);
        
        CameraOverlayActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        imgClose = findViewById(R.id.imgClose);
        imgClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing goes through onBackPressed, so it shares that method's portrait reset.
                onBackPressed();
            }
        });
        
        mCamUtils.startPreview();
    }
    
    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the locale that LocaleHelper returns, so the resource
        // strings this screen loads use that language.
        super.attachBaseContext(LocaleHelper.setLocale(newBase, LocaleHelper.getLocale(newBase)));
    }
    
    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Portrait is requested after the default back handling.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Android calls this instead of recreating the activity only for changes that the manifest
        // declares; the camera is then reopened and resized for the new orientation.
        super.onConfigurationChanged(newConfig);
        
        updateCameraLayout();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The no-title feature has to be requested before any content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Asks for the camera permission with request code 8. Views are built only after a grant,
        // either here or in onRequestPermissionsResult.
        new PermissionRequester(PermissionType.CAMERA, 8,
                this, false, getResources().getString(R.string.this_permission_is_required_in_order_to_take_a_photo), new PermissionCallback() {
            @Override
            public void onPermissionGranted() {
                setupViews();
            }
        });
        
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runtime.gc only requests a collection once the activity is being destroyed.
        Runtime.getRuntime().gc();
    }
    
    @Override
    public void onPause() {
        // The camera is released on each pause and reopened by onResume through
        // updateCameraLayout; a failed release ends the process, just as a failed open does.
        super.onPause();
        try {
            if (mCamUtils != null) {
                mCamUtils.releaseCamera();
            }
        } catch (Exception e) {
            e.printStackTrace();
            finish();
            System.exit(0);
        }
    }
    
    /**
     * Handles request code 7 (gallery, needed before a capture) and 8 (camera). For each
     * permission, a pending rationale sets the granted flag to false and a granted one sets it to
     * true. One that is neither counts as permanently denied and stops the loop. With several
     * permissions, the flag reflects the last one checked, so a grant followed by a rationale ends
     * false.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean permissionGranted = false;
        boolean somePermissionsPermanentlyDenied = false;
        if (requestCode == 7) {
            for (String permission : permissions) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                    permissionGranted = false;
                } else if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
                    permissionGranted = true;
                } else {
                    somePermissionsPermanentlyDenied = true;
                    break;
                }
            }
            // A granted gallery permission goes on to take the picture. The result arrives before
            // onResume opens the camera again, so the picture is taken after that.
            if (permissionGranted) {
                new Handler().post(() -> mCamUtils.takePicture());
            } else if (somePermissionsPermanentlyDenied) {
                // A permanent denial shows a dialog whose positive button opens this app's system
                // settings page and closes the screen; the negative button does nothing.
                AppDialogs appDialogs = new AppDialogs(this, getResources().getString(R.string.need_multiple_permissions), getResources().getString(R.string.this_permission_is_required_in_order_to_select_a_photo), getResources().getString(R.string.give_permission), getResources().getString(R.string.cancel), new DialogCallback() {
                    @Override
                    public void onPositiveButton() {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        finish();
                    }
                    
                    
                    @Override
                    public void onTextEntered(CharSequence input) {
                    }
                    
                    @Override
                    public void onNegativeButton() {
                    
                    }
                    
                    @Override
                    public void onOptionSelected(int optionIndex, String selectData, String selectDataUrl, Organization organization) {
                    
                    }
                });
            } else {
                // Otherwise the gallery permission is asked again. Its grant goes on to request
                // the camera permission, which reopens the camera instead of taking a picture.
                PermissionRequester permissionRequester = new PermissionRequester(
                        PermissionType.GALLERY, 7,
                        this, true, getResources().getString(R.string.this_permission_is_required_in_order_to_select_a_photo), new PermissionCallback() {
                    @Override
                    public void onPermissionGranted() {
                        requestCameraPermission();
                    }
                });
            }
        } else if (requestCode == 8) {
            for (String permission : permissions) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                    permissionGranted = false;
                } else if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
                    permissionGranted = true;
                } else {
                    somePermissionsPermanentlyDenied = true;
                    break;
                }
            }
            // setupViews runs only while mCamUtils is still null, so the views and CamUtils are
            // built once and later grants only reopen the camera.
            if (permissionGranted) {
                if (mCamUtils == null) {
                    setupViews();
                }
                updateCameraLayout();
            } else if (somePermissionsPermanentlyDenied) {
                // Same settings dialog as above, with the camera wording.
                AppDialogs appDialogs = new AppDialogs(this, getResources().getString(R.string.need_multiple_permissions), getResources().getString(R.string.this_permission_is_required_in_order_to_take_a_photo), getResources().getString(R.string.give_permission), getResources().getString(R.string.cancel), new DialogCallback() {
                    @Override
                    public void onPositiveButton() {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        finish();
                    }
                    
                    @Override
                    public void onTextEntered(CharSequence input) {
                    }
                    
                    @Override
                    public void onNegativeButton() {
                    
                    }
                    
                    @Override
                    public void onOptionSelected(int optionIndex, String selectData, String selectDataUrl, Organization organization) {
                    }
                });
            } else {
                // Otherwise the camera permission is asked again, and its grant reopens the
                // camera.
                PermissionRequester permissionRequester = new PermissionRequester(
                        PermissionType.CAMERA, 8,
                        this, true, getResources().getString(R.string.this_permission_is_required_in_order_to_take_a_photo), new PermissionCallback() {
                    @SuppressLint("MissingPermission")
                    @Override
                    public void onPermissionGranted() {
                        updateCameraLayout();
                    }
                });
            }
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Reopens the camera that onPause released.
        updateCameraLayout();
    }
    
    /**
     * Sizes the preview surface. previewDimensions comes from computeScreenAspect with the
     * camera's preview ratio, and its row count picks the orientation for a 4:3 comparison box.
     * Example in portrait on a 1080 x 2160 display with ratio 1.2: the preview box is 1800 wide
     * and 2160 high, and the 4:3 box is 1620 by 2160. Since 1.2 < 1.333, the width becomes 1620,
     * the height (int)(1620 * 1.2) = 1944, and the top margin 2160 - 1944 = 216.
     */
    private void applyPreviewSize(LayoutMetrics previewDimensions) {
        int columnCount = previewDimensions.getColumnCount();
        int startOffset = previewDimensions.getStartOffset();
        
        double deviceScreenRatio = 4d / 3d;
        // The row count holds the Configuration orientation value that computeScreenAspect stored:
        // 1 is ORIENTATION_PORTRAIT and 2 is ORIENTATION_LANDSCAPE.
        LayoutMetrics dim = computeScreenAspect(previewDimensions.getRowCount(), deviceScreenRatio);
        
        int topMargin = 0;
        double cameraAspectRatio = previewDimensions.getScale();
        double deviceAspectRatio = dim.getScale();
        // For ratios at or above 4:3, the preview keeps its own size and gets no margin.
        if (cameraAspectRatio < deviceAspectRatio) {
            
            // means preview is not fitting in screen width. Adjust column width according to screen width
            columnCount = dim.getColumnCount();
            double aspectRatio = previewDimensions.getScale();
            startOffset = (int) (columnCount * aspectRatio);
            topMargin = dim.getStartOffset() - startOffset; // make sure to put margin compared to start offset instead of full height
        }
        
        fullScreenParams = new RelativeLayout.LayoutParams(columnCount, startOffset);
        fullScreenParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        fullScreenParams.setMargins(0, topMargin, 0, 0);
        // The preview surface, which CamUtils puts first in the camera content, takes this size.
        RelativeLayout previewHost = findViewById(R.id.full_camera_content);
        // If the layout has no child yet, only fullScreenParams is updated.
        if (previewHost.getChildCount() > 0) {
            previewHost.getChildAt(0).setLayoutParams(fullScreenParams);
        }
    }
    
    /**
     * Requests the camera permission with code 8 and reopens the camera on a grant; it returns
     * kotlin Unit.INSTANCE, which its caller ignores.
     */
    @SuppressLint("MissingPermission")
    private Unit requestCameraPermission() {
        PermissionRequester permissionRequester = new PermissionRequester(
                PermissionType.CAMERA, 8,
                this, false, getResources().getString(R.string.this_permission_is_required_in_order_to_take_a_photo), new PermissionCallback() {
            @Override
            public void onPermissionGranted() {
                updateCameraLayout();
            }
        });
        return Unit.INSTANCE;
    }
    
    /**
     * Builds a box with the given long-to-short ratio from the display size. It first orders the
     * display sides by the requested orientation, then enlarges one side so the box has exactly
     * that ratio and covers the display. In portrait, startOffset gets the long side and
     * columnCount the short one. In landscape, columnCount gets the width and startOffset the
     * height, and scale records the ratio.
     */
    private LayoutMetrics computeScreenAspect(int orientation, double ratio) {
        LayoutMetrics data = null;
        Display display;
        display = getWindowManager().getDefaultDisplay();
        if (display != null) {
            data = new LayoutMetrics();
            Point pt = new Point();
            display.getSize(pt);
            int w = pt.x;
            int h = pt.y;
            if (Configuration.ORIENTATION_LANDSCAPE == orientation) {
                // Landscape puts the longer side in w.
                if (w < h) {
                    int n = w;
                    w = h;
                    h = n;
                }
                // check window dimens vs desired ratio
                if (ratio <= (double) w / (double) h) {
                    h = (int) (w / ratio); // window wider than desired
                } else {
                    w = (int) (h * ratio); // window taller than desired
                }
                data.setStartOffset(h);
                data.setColumnCount(w);
                data.setRowCount(2);
            } else {
                // Portrait also puts the longer side in w, and it is stored as startOffset below.
                if (w <= h) {
                    int n = w;
                    w = h;
                    h = n;
                }
                // check window dimens vs desired ratio
                if (ratio >= (double) w / (double) h) {
                    w = (int) (h * ratio);
                } else {
                    h = (int) (w / ratio);
                }
                data.setStartOffset(w);
                data.setColumnCount(h);
                data.setRowCount(1);
            }
        }
        data.setScale(ratio);
        Log.i("screen aspect ratio h", ":-" + data.getStartOffset());
        Log.i("screen aspect ratio w", ":-" + data.getColumnCount());
        return data;
    }
    
    /**
     * The gallery permission (code 7) gates each capture tap. A grant here calls takePicture
     * directly, while the system result path posts it from onRequestPermissionsResult.
     */
    private void requestGalleryPermission() {
        PermissionRequester permissionRequester = new PermissionRequester(
                PermissionType.GALLERY, 7, this, false, getString(R.string.this_permission_is_required_in_order_to_select_a_photo), new PermissionCallback() {
            @Override
            public void onPermissionGranted() {
                mCamUtils.takePicture();
            }
        });
    }
}
