package com.obmeren.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The transparent layer laid over the camera preview. CameraSource tells it the size of the
 * preview frames and which way the camera faces, so what is drawn on it can be placed in the
 * frames' coordinates.
 */
public class GraphicOverlay extends View {

    private int previewWidth;
    private int previewHeight;
    private int facing;

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCameraInfo(int previewWidth, int previewHeight, int facing) {
        synchronized (this) {
            this.previewWidth = previewWidth;
            this.previewHeight = previewHeight;
            this.facing = facing;
        }
        postInvalidate();
    }
}
