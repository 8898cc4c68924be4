package processing;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

import barcode.ScanResult;
import detection.ScanListener;

/**
 * Decodes the QR code in camera preview frames with zxing and tells the ScanListener of each one
 * found. CameraSource hands it one frame at a time, on its processing thread.
 */
public class FrameListener {

    private final ScanListener listener;
    private final MultiFormatReader reader = new MultiFormatReader();

    public FrameListener(ScanListener listener) {
        this.listener = listener;
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.QR_CODE));
        reader.setHints(hints);
    }

    /**
     * One preview frame in NV21 (the camera's default format): its first width * height bytes
     * are the luminance plane, which is all the decoder reads.
     */
    public void onFrame(byte[] data, int width, int height) {
        PlanarYUVLuminanceSource source =
                new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
        Result result;
        try {
            result = reader.decodeWithState(bitmap);
        } catch (ReaderException e) {
            // No code in this frame
            return;
        } finally {
            reader.reset();
        }
        listener.onScanResult(new ScanResult(result.getText()));
    }
}
