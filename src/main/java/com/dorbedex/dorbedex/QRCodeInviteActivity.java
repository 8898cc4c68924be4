/*
 * Runs the camera between onResumeScreen and beforePause. startCamera first makes sure the
 * permission is granted, then builds the CameraSource once, attaches a new FrameListener on every
 * start, and hands the source to the preview. Decoded values come back through onScanResult and
 * are moved to the main thread, where handleScannedValue decides between dispatching and
 * reporting. The linkHandled flag guarantees that at most one link is dispatched per screen.
 * onDestroy releases the camera for good.
 */
package com.dorbedex.dorbedex;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.view.MenuItem;
import android.webkit.URLUtil;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;

import com.obmeren.camera.CameraSourcePreview;
import com.obmeren.camera.GraphicOverlay;
import com.zalraro.LinkDispatcherActivity;

import java.io.IOException;

import app.common.AppUtils;
import app.common.LocaleHelper;
import app.common.PermissionCallback;
import app.common.PermissionRequester;
import app.common.PermissionType;
import barcode.ScanResult;
import camerasource.CameraSource;
import detection.ScanListener;
import io.id123.responderid.R;
import processing.FrameListener;

/**
 * Scans the QR code of a card invitation (opened from the organisation search) with the same
 * camera classes as the identity scanner: the back camera's frames are decoded by FrameListener.
 * The link read from the code is handed to LinkDispatcherActivity, which runs the same flow as a
 * tapped invitation link; anything that is not a link is reported and scanning goes on.
 */
public final class QRCodeInviteActivity extends BaseActivity implements ScanListener {

    // Same request code as the other camera permission requests.
    private static final int CAMERA_REQUEST_CODE = 8;

    private CameraSourcePreview preview;
    private GraphicOverlay graphicOverlay;
    private CoordinatorLayout coordinatorLayout;
    private CameraSource cameraSource;
    /**
     * Becomes true when a link is dispatched. It is read in onScanResult and again on the main
     * thread, because several results can already be queued before the first one runs.
     */
    private boolean linkHandled;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_qr_code_invite;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.setLocale(newBase, LocaleHelper.getLocale(newBase)));
    }

    @Override
    public void initViews() {
        preview = findViewById(R.id.preview);
        graphicOverlay = findViewById(R.id.graphicOverlay);
        coordinatorLayout = findViewById(R.id.coordinatorLayout);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.qr_code_invite_title));
        }
    }

    /** Starts the back camera on the preview once the camera may be used; asks for the permission otherwise. */
    private void startCamera() {
        // Without the permission, a request is made and this method returns. Both the
        // PermissionRequester callback and onRequestPermissionsResult call startCamera again once
        // access is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            new PermissionRequester(PermissionType.CAMERA, CAMERA_REQUEST_CODE, this, false,
                    getString(R.string.this_permission_is_required_in_order_to_take_a_photo), new PermissionCallback() {
                @Override
                public void onPermissionGranted() {
                    startCamera();
                }
            });
            return;
        }
        // The source is built only once and is kept across pauses. The first camera id that faces
        // back is chosen; if none faces back, setFacing is never called and the source keeps its
        // own default.
        if (cameraSource == null) {
            cameraSource = new CameraSource(this, graphicOverlay);
            for (int i = 0; i < Camera.getNumberOfCameras(); ++i) {
                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    cameraSource.setFacing(i);
                    break;
                }
            }
        }
        // A new FrameListener is attached on each start, and it reports to this activity as its
        // ScanListener.
        cameraSource.setFrameListener(new FrameListener(this));
        try {
            // The false argument keeps the torch off. An IOException is only printed, which leaves
            // the screen without a preview.
            preview.start(cameraSource, graphicOverlay, false);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onScanResult(ScanResult detection) {
        // Null results, and any result that arrives after a link was taken, are dropped before
        // anything is posted.
        if (detection != null && !linkHandled) {
            final String value = detection.getValue();
            runOnUiThread(() -> handleScannedValue(value));
        }
    }

    /**
     * A link goes to LinkDispatcherActivity and closes this screen. Other content is reported and
     * the scan continues.
     */
    private void handleScannedValue(String value) {
        // Second check: a result posted before an earlier one set the flag stops here.
        if (linkHandled) {
            return;
        }
        Uri uri = value == null ? null : Uri.parse(value.trim());
        // A value is accepted either when URLUtil accepts it or when it parses with both a scheme
        // and a host, so custom-scheme links pass. Plain text such as a number has no scheme and
        // falls through to the snackbar.
        if (uri != null && (URLUtil.isValidUrl(value.trim()) || uri.getScheme() != null && uri.getHost() != null)) {
            linkHandled = true;
            Intent intent = new Intent(this, LinkDispatcherActivity.class);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(uri);
            startActivity(intent);
            // Finishing stops the camera, and the dispatcher's flow takes the place of this
            // screen.
            finish();
        } else {
            // The flag stays false and the camera keeps running, so the next frame that reads the
            // same code shows this message again.
            AppUtils.showSnackbarOnLayout(coordinatorLayout, getString(R.string.unsupported_link), true);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The camera restarts only when the first permission in the result was granted.
        if (requestCode == CAMERA_REQUEST_CODE && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void beforePause() {
        // stop keeps the CameraSource, so the next onResumeScreen can start it again.
        if (preview != null) {
            preview.stop();
        }
    }

    @Override
    protected void onResumeScreen() {
        startCamera();
    }

    @Override
    protected void onStartScreen() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // stopPreview releases the camera and cancels any start that is still waiting for the
        // surface.
        if (preview != null) {
            preview.stopPreview();
        }
    }
}
