package images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import java.util.HashSet;
import java.util.Set;

/**
 * Loads images by URL with Picasso, into an ImageView or for a callback. One instance serves the
 * app; the application sets it up with initialize.
 */
public class ImageLoader {

    private static ImageLoader instance;

    private final Picasso picasso;
    /**
     * Targets of loads that have no view. Picasso keeps targets only weakly, so each is held here
     * until its load ends. Touched on the main thread only.
     */
    private final Set<Target> pendingTargets = new HashSet<>();

    private ImageLoader(Picasso picasso) {
        this.picasso = picasso;
    }

    /**
     * Builds the app's Picasso (with logging when loggingEnabled) and makes it the one that
     * Picasso.get() returns too.
     */
    public static synchronized void initialize(Context context, boolean loggingEnabled) {
        Picasso picasso = new Picasso.Builder(context.getApplicationContext())
                .loggingEnabled(loggingEnabled)
                .build();
        try {
            Picasso.setSingletonInstance(picasso);
        } catch (IllegalStateException e) {
            // Picasso.get() was called first: keep using that instance
            picasso.shutdown();
            picasso = Picasso.get();
        }
        instance = new ImageLoader(picasso);
    }

    public static synchronized ImageLoader getInstance() {
        if (instance == null) {
            instance = new ImageLoader(Picasso.get());
        }
        return instance;
    }

    /**
     * Loads url into view, scaled down to fit height x width when both are known (a view not yet
     * laid out passes 0). placeholder (0 for none) shows while loading and when the load fails.
     */
    public void loadImage(String url, ImageView view, int height, int width, int placeholder) {
        loadImage(url, view, height, width, placeholder, null);
    }

    /**
     * As above; callback (may be null) then gets the bitmap shown, or onLoadFailed. A null or
     * empty url fails at once.
     */
    public void loadImage(String url, final ImageView view, int height, int width, int placeholder,
                          final ImageLoadCallback callback) {
        if (url == null || url.trim().isEmpty()) {
            if (placeholder != 0) {
                view.setImageResource(placeholder);
            }
            if (callback != null) {
                callback.onLoadFailed();
            }
            return;
        }
        RequestCreator request = picasso.load(url);
        if (placeholder != 0) {
            request.placeholder(placeholder).error(placeholder);
        }
        if (height > 0 && width > 0) {
            request.resize(width, height).centerInside().onlyScaleDown();
        }
        request.into(view, new Callback() {
            @Override
            public void onSuccess() {
                if (callback != null) {
                    callback.onLoaded(toBitmap(view.getDrawable()));
                }
            }

            @Override
            public void onError(Exception e) {
                if (callback != null) {
                    callback.onLoadFailed();
                }
            }
        });
    }

    /**
     * Loads url for callback alone (no view), at its full size. Call on the main thread.
     */
    public void loadImage(String url, final ImageLoadCallback callback) {
        if (url == null || url.trim().isEmpty()) {
            callback.onLoadFailed();
            return;
        }
        Target target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                pendingTargets.remove(this);
                callback.onLoaded(bitmap);
            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                pendingTargets.remove(this);
                callback.onLoadFailed();
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        };
        pendingTargets.add(target);
        picasso.load(url).into(target);
    }

    /**
     * Shows an image kept on the device (encoded bytes, e.g. a PNG from the card database) in
     * view, decoded no larger than needed for height x width when both are known; placeholder (0
     * for none) when there are no bytes or they cannot be decoded.
     */
    public void loadStored(byte[] data, ImageView view, int height, int width, int placeholder) {
        Bitmap bitmap = null;
        if (data != null && data.length > 0) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            if (height > 0 && width > 0) {
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(data, 0, data.length, options);
                int sampleSize = 1;
                while (options.outHeight / (sampleSize * 2) >= height && options.outWidth / (sampleSize * 2) >= width) {
                    sampleSize *= 2;
                }
                options = new BitmapFactory.Options();
                options.inSampleSize = sampleSize;
            }
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        }
        if (bitmap != null) {
            view.setImageBitmap(bitmap);
        } else if (placeholder != 0) {
            view.setImageResource(placeholder);
        }
    }

    private static Bitmap toBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int width = Math.max(drawable.getIntrinsicWidth(), 1);
        int height = Math.max(drawable.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * The outcome of a load; called on the main thread.
     */
    public interface ImageLoadCallback {

        void onLoaded(Bitmap bitmap);

        void onLoadFailed();
    }
}
