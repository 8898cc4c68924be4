package barcode;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

/**
 * Draws a card's code locally with zxing: the card's barcode type names the format (qrcode, aztec,
 * code128, code39, pdf417 ...) and the card's barcode-id field is the content.
 */
public class BarcodeGenerator {

    /** Square codes are drawn at this size, linear ones at LINEAR_WIDTH x LINEAR_HEIGHT. */
    private static final int SQUARE_SIZE = 500;
    private static final int LINEAR_WIDTH = 800;
    private static final int LINEAR_HEIGHT = 300;

    /**
     * The zxing format for a card's barcode type, ignoring case, spaces, '-' and '_'; null for a
     * type this generator does not draw (the callers then use the server's barcode image).
     */
    public BarcodeFormat getType(String type) {
        if (type == null) {
            return null;
        }
        String name = type.trim().toLowerCase(Locale.US).replace("-", "").replace("_", "").replace(" ", "");
        switch (name) {
            case "qrcode":
            case "qr":
                return BarcodeFormat.QR_CODE;
            case "aztec":
                return BarcodeFormat.AZTEC;
            case "pdf417":
                return BarcodeFormat.PDF_417;
            case "datamatrix":
                return BarcodeFormat.DATA_MATRIX;
            case "code128":
                return BarcodeFormat.CODE_128;
            case "code39":
                return BarcodeFormat.CODE_39;
            case "code93":
                return BarcodeFormat.CODE_93;
            case "codabar":
                return BarcodeFormat.CODABAR;
            case "ean13":
                return BarcodeFormat.EAN_13;
            case "ean8":
                return BarcodeFormat.EAN_8;
            case "upca":
                return BarcodeFormat.UPC_A;
            case "upce":
                return BarcodeFormat.UPC_E;
            case "itf":
                return BarcodeFormat.ITF;
            default:
                return null;
        }
    }

    /**
     * The code for content in the given format, or null when there is no content or format or
     * zxing cannot encode it.
     */
    public Bitmap generate(String content, BarcodeFormat format) {
        try {
            return generateWithLevel(content, format, null);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Like generate, with the QR error correction level (used only for QR codes; null keeps
     * zxing's default). Throws when the code cannot be drawn.
     */
    public Bitmap generateWithLevel(String content, BarcodeFormat format, ErrorCorrectionLevel level)
            throws WriterException {
        if (content == null || content.isEmpty() || format == null) {
            throw new WriterException("Nothing to encode");
        }
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.MARGIN, 1);
        if (level != null && format == BarcodeFormat.QR_CODE) {
            hints.put(EncodeHintType.ERROR_CORRECTION, level);
        }
        boolean square = format == BarcodeFormat.QR_CODE || format == BarcodeFormat.AZTEC
                || format == BarcodeFormat.DATA_MATRIX;
        int width = square ? SQUARE_SIZE : LINEAR_WIDTH;
        int height = square ? SQUARE_SIZE : LINEAR_HEIGHT;
        BitMatrix matrix;
        try {
            matrix = new MultiFormatWriter().encode(content, format, width, height, hints);
        } catch (IllegalArgumentException e) {
            // zxing rejects content the format cannot hold (letters in EAN, odd ITF lengths ...)
            throw new WriterException(e);
        }
        return toBitmap(matrix);
    }

    /**
     * generate with Kotlin-style default arguments: when bit 4 of defaults is set, level takes
     * its default (none). Returns null when the code cannot be drawn.
     */
    public static Bitmap generateBitmap(BarcodeGenerator generator, String content, BarcodeFormat format,
                                        ErrorCorrectionLevel level, int defaults, Object unused) {
        if ((defaults & 4) != 0) {
            level = null;
        }
        try {
            return generator.generateWithLevel(content, format, level);
        } catch (Exception e) {
            return null;
        }
    }

    private static Bitmap toBitmap(BitMatrix matrix) {
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
