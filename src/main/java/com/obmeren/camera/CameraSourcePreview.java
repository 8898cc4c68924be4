/*
 * Keeps two flags, one for a start request and one for surface availability. startIfReady starts
 * the camera on whichever of start() and surfaceCreated comes last. The request is cleared once
 * the camera starts, so a recreated surface does not restart the camera unless start() is called
 * again. onLayout sizes the children as if to centre-crop the preview frame over this view.
 */
package com.obmeren.camera;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;

import camerasource.CameraSource;

/**
 * Shows a CameraSource's preview: a SurfaceView (plus the GraphicOverlay placed inside it in the
 * layout), scaled to fill this view with the preview's aspect ratio and centred. The camera is
 * started once both start() has been called and the surface exists.
 */
@SuppressWarnings("deprecation")
public class CameraSourcePreview extends ViewGroup {

    private final SurfaceView surfaceView;
    private boolean startRequested;
    private boolean surfaceAvailable;
    private boolean flashOn;
    private CameraSource cameraSource;
    private GraphicOverlay overlay;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(new SurfaceCallback());
        addView(surfaceView);
    }

    /** Starts {@code cameraSource} on this preview, with the torch when {@code flashOn}. */
    public void start(CameraSource cameraSource, GraphicOverlay overlay, boolean flashOn) throws IOException {
        // A null source stops the current one before the reference to it is dropped.
        if (cameraSource == null) {
            stop();
        }
        this.cameraSource = cameraSource;
        this.overlay = overlay;
        this.flashOn = flashOn;
        if (cameraSource != null) {
            // Kept as a pending request, so surfaceCreated can start the camera if the surface
            // does not exist yet.
            startRequested = true;
            startIfReady();
        }
    }

    /** Stops the camera; start() can run it again. */
    public void stop() {
        if (cameraSource != null) {
            cameraSource.stop();
        }
    }

    /** Stops the camera and releases the CameraSource from this preview. */
    public void stopPreview() {
        if (cameraSource != null) {
            cameraSource.release();
            cameraSource = null;
        }
        // Also cancels a pending start, so a later surfaceCreated does nothing.
        startRequested = false;
    }

    private void startIfReady() throws IOException {
        if (startRequested && surfaceAvailable && cameraSource != null) {
            cameraSource.start(surfaceView.getHolder(), flashOn);
            // Cleared so the camera is not started twice for a single start() call.
            startRequested = false;
            // A new layout is needed because the real preview size is only known once the camera
            // has started.
            requestLayout();
            if (overlay != null) {
                overlay.invalidate();
            }
        }
    }

    private class SurfaceCallback implements SurfaceHolder.Callback {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            surfaceAvailable = true;
            try {
                startIfReady();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            surfaceAvailable = false;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Children are measured at exactly this view's size, and onLayout then places them at the
        // larger cropped size.
        measureChildren(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // A fallback ratio used before a source or a preview size is available.
        int previewWidth = 320;
        int previewHeight = 240;
        Camera.Size size = cameraSource != null ? cameraSource.getPreviewSize() : null;
        if (size != null) {
            previewWidth = size.width;
            previewHeight = size.height;
        }
        // Frames are landscape; in portrait they are shown turned
        if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // For example, a 640x480 frame becomes 480x640 in portrait.
            int swap = previewWidth;
            previewWidth = previewHeight;
            previewHeight = swap;
        }
        int viewWidth = right - left;
        int viewHeight = bottom - top;
        int childWidth;
        int childHeight;
        int childXOffset = 0;
        int childYOffset = 0;
        float widthRatio = (float) viewWidth / (float) previewWidth;
        float heightRatio = (float) viewHeight / (float) previewHeight;
        // Scales by the larger ratio so the preview fills the view. For a 1080x1920 view and a
        // 480x640 frame, widthRatio is 2.25 and heightRatio is 3.0, so the child becomes 1440x1920
        // with childXOffset 180.
        if (widthRatio > heightRatio) {
            childWidth = viewWidth;
            childHeight = (int) ((float) previewHeight * widthRatio);
            childYOffset = (childHeight - viewHeight) / 2;
        } else {
            childWidth = (int) ((float) previewWidth * heightRatio);
            childHeight = viewHeight;
            childXOffset = (childWidth - viewWidth) / 2;
        }
        for (int i = 0; i < getChildCount(); ++i) {
            View child = getChildAt(i);
            // Negative offsets centre the oversized child: in the example it spans -180 to 1260,
            // and the overflow falls outside this view.
            child.layout(-childXOffset, -childYOffset, childWidth - childXOffset, childHeight - childYOffset);
        }
    }
}
