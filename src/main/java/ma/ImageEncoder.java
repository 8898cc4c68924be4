package ma;

import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

/**
 * Prepares a stored card logo for display: a logo larger than MAX_SIZE on its longer side is
 * scaled down to it, keeping its proportions; smaller logos come back unchanged.
 */
public class ImageEncoder implements Transformation {

    private static final int MAX_SIZE = 512;

    @Override
    public Bitmap transform(Bitmap source) {
        if (source == null) {
            return null;
        }
        int longer = Math.max(source.getWidth(), source.getHeight());
        if (longer <= MAX_SIZE) {
            return source;
        }
        float scale = (float) MAX_SIZE / longer;
        int width = Math.max(1, Math.round(source.getWidth() * scale));
        int height = Math.max(1, Math.round(source.getHeight() * scale));
        Bitmap scaled = Bitmap.createScaledBitmap(source, width, height, true);
        if (scaled != source) {
            source.recycle();
        }
        return scaled;
    }

    @Override
    public String key() {
        return "logo-max-" + MAX_SIZE;
    }
}
