/*
 * Loads the image named by the launch intent's data Uri in three passes over the content resolver:
 * one for its size, one to decode it scaled down by a power of two, and one to read its EXIF
 * orientation. onCreate cuts the upright bitmap to its centre square and keeps it in croppedBitmap
 * until Done writes it to the cache folder. Any failure while loading ends the screen at once with
 * an error toast and RESULT_CANCELED, before the buttons are wired.
 */
package com.dorbedex.dorbedex;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.common.AppUtils;
import app.common.LocaleHelper;
import io.id123.responderid.R;
import session.UserSession;

/**
 * Crops the picked photo (the intent's data Uri) to the square in its centre, upright as its EXIF
 * orientation says, and shows the result. "Done" writes it as a JPEG in the cache folder, puts
 * its Uri in UserSession (selected image) and returns RESULT_OK; "Cancel" returns RESULT_CANCELED.
 */
public final class CropperActivity extends AppCompatActivity {

    private static final int MAX_SIDE = 1024;

    /**
     * Set once in onCreate and read only by saveAndReturn, whose button is wired only after the
     * bitmap is set.
     */
    private Bitmap croppedBitmap;

    @Override
    protected void attachBaseContext(Context context) {
        // Wraps the base context so the screen's strings use the locale that LocaleHelper has
        // stored.
        super.attachBaseContext(LocaleHelper.setLocale(context, LocaleHelper.getLocale(context)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cropper);
        ImageView imageView = findViewById(R.id.crop_image_view);
        Button cancelButton = findViewById(R.id.crop_cancel_button);
        Button doneButton = findViewById(R.id.crop_done_button);

        Uri source = getIntent().getData();
        try {
            // Rotation comes before cropping, so the square is taken from the image as it is seen,
            // not as it is stored.
            croppedBitmap = cropCenterSquare(loadUpright(source));
            imageView.setImageBitmap(croppedBitmap);
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(getString(R.string.error_title), this, true);
            setResult(Activity.RESULT_CANCELED);
            finish();
            return;
        }

        cancelButton.setOnClickListener(view -> {
            setResult(Activity.RESULT_CANCELED);
            AppUtils.closeActivity(this);
        });
        doneButton.setOnClickListener(view -> saveAndReturn());
    }

    private void saveAndReturn() {
        // The millisecond time in the name gives each save its own file.
        File file = new File(getCacheDir(), "cropped_" + System.currentTimeMillis() + ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            croppedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            e.printStackTrace();
            setResult(Activity.RESULT_CANCELED);
            AppUtils.closeActivity(this);
            return;
        }
        // A file Uri to the cache copy; the caller gets the picture from the session, since the
        // result carries no data.
        UserSession.Companion.getInstance().setSelectedImageUri(Uri.fromFile(file));
        setResult(Activity.RESULT_OK);
        AppUtils.closeActivity(this);
    }

    /** Decodes the image at most MAX_SIDE on its longer side and turns it upright. */
    private Bitmap loadUpright(Uri uri) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // With inJustDecodeBounds only outWidth and outHeight are filled and no pixels are
        // allocated; the stream is used up, so each later pass opens a new one.
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, bounds);
        }
        int sampleSize = 1;
        // Doubles while the next sample still leaves the longer side at least MAX_SIDE. For 4000
        // by 3000, 4000/2 = 2000 doubles the sample to 2, then 4000/4 = 1000 stops the loop, so
        // the image decodes at 2000 by 1500. Unread dimensions are -1 and keep the sample at 1.
        while (Math.max(bounds.outWidth, bounds.outHeight) / (sampleSize * 2) >= MAX_SIDE) {
            sampleSize *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        Bitmap bitmap;
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(in, null, options);
        }
        if (bitmap == null) {
            throw new IOException("Cannot decode " + uri);
        }
        int rotation = 0;
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            // Only the three plain rotations are handled; mirrored or transposed orientations and
            // a missing tag leave the bitmap as decoded.
            switch (new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotation = 270;
                    break;
                default:
                    break;
            }
        }
        if (rotation != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        return bitmap;
    }

    private static Bitmap cropCenterSquare(Bitmap bitmap) {
        int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
        int left = (bitmap.getWidth() - side) / 2;
        int top = (bitmap.getHeight() - side) / 2;
        // Example: 2000 by 1500 gives side 1500, left 250 and top 0, which keeps the middle 1500
        // columns.
        return Bitmap.createBitmap(bitmap, left, top, side, side);
    }
}
