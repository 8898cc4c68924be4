package signature;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import app.common.AppUtils;
import prefs.SharedPreferenceData;

/**
 * Keeps signature bitmaps as PNG files in the app's files directory:
 * - the user's saved signature (drawn on the signature screen outside the add-card flow);
 * - the signature drawn for the card being added (kept until that flow ends);
 * - one file per card, named after the card id, that the card pages show;
 * - the signature last shown in the add-card flow.
 * Whether the first two exist is also kept in the preferences.
 * The boolean "drawn" argument picks the add-card signature (true) or the saved one (false);
 * sampleSize is BitmapFactory's inSampleSize (1 full size, 2 half ...).
 */
public class BitmapCache {

    private static final String SAVED_FILE = "signature.png";
    private static final String DRAWN_FILE = "signature_drawn.png";
    private static final String SHOWN_FILE = "signature_shown.png";
    private static final String KEY_SAVED = "SIGNATURE_SAVED";
    private static final String KEY_DRAWN = "SIGNATURE_DRAWN";

    public boolean hasSavedSignature(Context context, SharedPreferenceData preferences) {
        return preferences.getBoolean(context, KEY_SAVED) && file(context, SAVED_FILE).exists();
    }

    public boolean hasDrawnSignature(Context context, SharedPreferenceData preferences) {
        return preferences.getBoolean(context, KEY_DRAWN) && file(context, DRAWN_FILE).exists();
    }

    /**
     * The drawn (true) or saved (false) signature, or null when there is none.
     */
    public Bitmap getSignatureBitmap(Context context, SharedPreferenceData preferences, int sampleSize,
                                     boolean drawn) {
        if (drawn ? !hasDrawnSignature(context, preferences) : !hasSavedSignature(context, preferences)) {
            return null;
        }
        return decode(file(context, drawn ? DRAWN_FILE : SAVED_FILE), sampleSize);
    }

    /**
     * Stores what the signature canvas shows as the drawn (true) or saved (false) signature.
     */
    public void saveSignature(Context context, View signatureCanvas, boolean drawn) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(signatureCanvas.getWidth(), 1),
                Math.max(signatureCanvas.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        signatureCanvas.draw(canvas);
        if (write(file(context, drawn ? DRAWN_FILE : SAVED_FILE), bitmap)) {
            new SharedPreferenceData().putBoolean(context, drawn ? KEY_DRAWN : KEY_SAVED, true);
        }
    }

    /**
     * Removes the drawn (true) or saved (false) signature.
     */
    public void deleteSignature(Context context, SharedPreferenceData preferences, boolean drawn) {
        preferences.putBoolean(context, drawn ? KEY_DRAWN : KEY_SAVED, false);
        file(context, drawn ? DRAWN_FILE : SAVED_FILE).delete();
    }

    public boolean hasCardSignature(Context context, String cardId) {
        return cardId != null && file(context, cardId + ".png").exists();
    }

    /**
     * The signature stored for the card, or null.
     */
    public Bitmap loadCardSignature(Context context, int sampleSize, String cardId) {
        if (!hasCardSignature(context, cardId)) {
            return null;
        }
        return decode(file(context, cardId + ".png"), sampleSize);
    }

    /**
     * Remembers the signature the add-card flow shows (null forgets it).
     */
    public void cacheSignature(Context context, Bitmap bitmap) {
        if (bitmap == null) {
            clearSignature(context);
        } else {
            write(file(context, SHOWN_FILE), bitmap);
        }
    }

    /**
     * Forgets the signature remembered by cacheSignature.
     */
    public void clearSignature(Context context) {
        file(context, SHOWN_FILE).delete();
    }

    /**
     * Stores the card's signature: the one drawn in the add-card flow, else the one the flow
     * showed, else the user's saved signature. Does nothing when there is none.
     */
    public void saveCardSignature(Context context, String cardId) {
        if (cardId == null) {
            return;
        }
        for (String name : new String[]{DRAWN_FILE, SHOWN_FILE, SAVED_FILE}) {
            File source = file(context, name);
            if (source.exists()) {
                Bitmap bitmap = decode(source, 1);
                if (bitmap != null) {
                    write(file(context, cardId + ".png"), bitmap);
                    return;
                }
            }
        }
    }

    /**
     * Opens the signature screen (the fragment given) on top of the current one.
     */
    public void openSignatureScreen(Context context, Fragment signatureFragment, String tag) {
        AppUtils.replaceFragment(signatureFragment, (FragmentActivity) context, tag);
    }

    private static File file(Context context, String name) {
        return new File(context.getFilesDir(), name);
    }

    private static Bitmap decode(File file, int sampleSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = Math.max(sampleSize, 1);
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }

    private static boolean write(File file, Bitmap bitmap) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
