package camerasource;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.obmeren.camera.GraphicOverlay;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import processing.FrameListener;

/**
 * Runs one device camera (android.hardware.Camera): shows its preview on a surface and hands the
 * preview frames, one at a time and off the main thread, to the FrameListener. A frame that
 * arrives while the previous one is still being decoded is dropped. After stop() or release()
 * it can be started again.
 */
@SuppressWarnings("deprecation")
public class CameraSource {

    private static final int PREFERRED_PREVIEW_WIDTH = 1280;
    private static final int PREFERRED_PREVIEW_HEIGHT = 720;

    private final Context context;
    private final GraphicOverlay graphicOverlay;
    private int cameraId = 0;
    private FrameListener frameListener;

    private Camera camera;
    private Camera.Size previewSize;
    private ExecutorService processingExecutor;
    private final AtomicBoolean processing = new AtomicBoolean(false);

    public CameraSource(Context context, GraphicOverlay graphicOverlay) {
        this.context = context;
        this.graphicOverlay = graphicOverlay;
    }

    /** The camera to open, by its id (0 .. Camera.getNumberOfCameras() - 1). */
    public void setFacing(int cameraId) {
        this.cameraId = cameraId;
    }

    public synchronized void setFrameListener(FrameListener frameListener) {
        this.frameListener = frameListener;
    }

    /** The size of the preview frames while running, else null. */
    public synchronized Camera.Size getPreviewSize() {
        return previewSize;
    }

    /**
     * Opens the camera, shows its preview on the surface and starts handing frames on; with
     * {@code flashOn} the torch is lit where the camera has one. Does nothing while running.
     */
    public synchronized void start(SurfaceHolder holder, boolean flashOn) throws IOException {
        if (camera != null) {
            return;
        }
        Camera opened;
        try {
            opened = Camera.open(cameraId);
        } catch (RuntimeException e) {
            opened = null;
        }
        if (opened == null) {
            throw new IOException("Could not find requested camera.");
        }
        camera = opened;
        try {
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size size = choosePreviewSize(parameters.getSupportedPreviewSizes());
            if (size != null) {
                parameters.setPreviewSize(size.width, size.height);
            }
            parameters.setPreviewFormat(ImageFormat.NV21);
            List<String> focusModes = parameters.getSupportedFocusModes();
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
            List<String> flashModes = parameters.getSupportedFlashModes();
            String flashMode = flashOn ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
            if (flashModes != null && flashModes.contains(flashMode)) {
                parameters.setFlashMode(flashMode);
            }
            camera.setParameters(parameters);
            previewSize = camera.getParameters().getPreviewSize();
            camera.setDisplayOrientation(displayOrientation());
            camera.setPreviewDisplay(holder);
            processingExecutor = Executors.newSingleThreadExecutor();
            camera.setPreviewCallback(this::onPreviewFrame);
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            stop();
            throw e instanceof IOException ? (IOException) e : new IOException(e.getMessage(), e);
        }
        if (graphicOverlay != null && previewSize != null) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, info);
            graphicOverlay.setCameraInfo(previewSize.width, previewSize.height, info.facing);
        }
    }

    /** Stops the preview and frees the camera. */
    public synchronized void stop() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            try {
                camera.stopPreview();
                camera.setPreviewDisplay(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            camera.release();
            camera = null;
        }
        if (processingExecutor != null) {
            processingExecutor.shutdownNow();
            processingExecutor = null;
        }
        previewSize = null;
        processing.set(false);
    }

    /** As stop(), and drops the FrameListener: a new one must be set before frames are decoded again. */
    public synchronized void release() {
        stop();
        frameListener = null;
    }

    private void onPreviewFrame(byte[] data, Camera frameCamera) {
        final FrameListener listener;
        final ExecutorService executor;
        final int width;
        final int height;
        synchronized (this) {
            listener = frameListener;
            executor = processingExecutor;
            if (listener == null || executor == null || previewSize == null || data == null) {
                return;
            }
            width = previewSize.width;
            height = previewSize.height;
        }
        if (!processing.compareAndSet(false, true)) {
            return;
        }
        try {
            executor.execute(() -> {
                try {
                    listener.onFrame(data, width, height);
                } finally {
                    processing.set(false);
                }
            });
        } catch (RuntimeException e) {
            // The executor was shut down by stop()
            processing.set(false);
        }
    }

    /** The supported size nearest to 1280 x 720. */
    private static Camera.Size choosePreviewSize(List<Camera.Size> sizes) {
        if (sizes == null) {
            return null;
        }
        Camera.Size best = null;
        int bestDiff = Integer.MAX_VALUE;
        for (Camera.Size size : sizes) {
            int diff = Math.abs(size.width - PREFERRED_PREVIEW_WIDTH) + Math.abs(size.height - PREFERRED_PREVIEW_HEIGHT);
            if (diff < bestDiff) {
                best = size;
                bestDiff = diff;
            }
        }
        return best;
    }

    /** How far the preview must turn to appear upright on the display. */
    private int displayOrientation() {
        int degrees = 0;
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
            switch (windowManager.getDefaultDisplay().getRotation()) {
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
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        return (info.orientation - degrees + 360) % 360;
    }
}
