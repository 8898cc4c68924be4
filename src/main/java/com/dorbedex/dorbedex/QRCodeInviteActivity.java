package com.dorbedex.dorbedex;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.webkit.URLUtil;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.zalraro.LinkDispatcherActivity;

import java.io.IOException;

import app.common.AppUtils;
import app.common.LocaleHelper;
import app.common.PermissionCallback;
import app.common.PermissionRequester;
import app.common.PermissionType;
import io.id123.responderid.R;

/**
 * Scans the QR code of a card invitation (opened from the organisation search). The link read
 * from the code is handed to LinkDispatcherActivity, which runs the same flow as a tapped
 * invitation link; anything that is not a link is reported and scanning goes on.
 */
public final class QRCodeInviteActivity extends BaseActivity {

    // Same request code as the other camera permission requests.
    private static final int CAMERA_REQUEST_CODE = 8;

    private SurfaceView cameraPreview;
    private CoordinatorLayout coordinatorLayout;
    private BarcodeDetector barcodeDetector;
    private CameraSource cameraSource;
    private boolean surfaceReady;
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
        cameraPreview = findViewById(R.id.camera_preview);
        coordinatorLayout = findViewById(R.id.coordinatorLayout);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.qr_code_invite_title));
        }

        barcodeDetector = new BarcodeDetector.Builder(this).setBarcodeFormats(Barcode.QR_CODE).build();
        barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() {
            }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                SparseArray<Barcode> barcodes = detections.getDetectedItems();
                if (barcodes.size() > 0 && !linkHandled) {
                    final String value = barcodes.valueAt(0).rawValue;
                    runOnUiThread(() -> handleScannedValue(value));
                }
            }
        });
        cameraSource = new CameraSource.Builder(this, barcodeDetector)
                .setFacing(CameraSource.CAMERA_FACING_BACK)
                .setAutoFocusEnabled(true)
                .build();

        cameraPreview.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(@NonNull SurfaceHolder holder) {
                surfaceReady = true;
                startCamera();
            }

            @Override
            public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
                surfaceReady = false;
                cameraSource.stop();
            }
        });
    }

    /**
     * Starts the preview once the surface exists and the camera may be used; asks for the
     * permission otherwise.
     */
    @SuppressLint("MissingPermission")
    private void startCamera() {
        if (!surfaceReady || cameraSource == null) {
            return;
        }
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
        try {
            cameraSource.start(cameraPreview.getHolder());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * A link goes to LinkDispatcherActivity and closes this screen. Other content is reported and
     * the scan continues.
     */
    private void handleScannedValue(String value) {
        if (linkHandled) {
            return;
        }
        Uri uri = value == null ? null : Uri.parse(value.trim());
        if (uri != null && (URLUtil.isValidUrl(value.trim()) || uri.getScheme() != null && uri.getHost() != null)) {
            linkHandled = true;
            Intent intent = new Intent(this, LinkDispatcherActivity.class);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(uri);
            startActivity(intent);
            finish();
        } else {
            AppUtils.showSnackbarOnLayout(coordinatorLayout, getString(R.string.unsupported_link), true);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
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
        if (cameraSource != null) {
            cameraSource.stop();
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
        if (cameraSource != null) {
            cameraSource.release();
        }
        if (barcodeDetector != null) {
            barcodeDetector.release();
        }
    }
}
