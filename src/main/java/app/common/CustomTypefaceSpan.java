/*
 * A text span that puts a given typeface on the paint both when measuring and when drawing, so
 * layout widths match the rendered text. It fakes bold or italic when the old face had them and
 * the new face cannot supply them.
 */
package app.common;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

public class CustomTypefaceSpan extends TypefaceSpan {
    private final Typeface typeface;

    public CustomTypefaceSpan(String family, Typeface type) {
        super(family);
        typeface = type;
    }

    @Override

    public void updateDrawState (TextPaint paint){
        applyTypeface(paint, typeface);
    }

    @Override

    public void updateMeasureState (TextPaint paint){
        applyTypeface(paint, typeface);
    }

    // Fakes bold or italic when the previous style had them but the new typeface lacks them.
    private static void applyTypeface(Paint paint, Typeface tf) {
        int oldStyle;
        Typeface old = paint.getTypeface();
        if (old == null) {
            oldStyle = 0;
        } else {
            oldStyle = old.getStyle();
        }

        // Keeps the styles the old face had and the new one lacks. With an old BOLD_ITALIC (3) and
        // a new BOLD face (1), 3 & ~1 gives 2, so only italic is faked by skewing.
        int fakeStyle = oldStyle & ~tf.getStyle();
        if ((fakeStyle & Typeface.BOLD) != 0) {
            paint.setFakeBoldText(true);
        }

        if ((fakeStyle & Typeface.ITALIC) != 0) {
            paint.setTextSkewX(-0.25f);
        }

        paint.setTypeface(tf);
    }
}
