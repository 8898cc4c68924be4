/*
 * A text view set to the roboto_regular font on creation.
 */
package com.utilities.fonts;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.res.ResourcesCompat;

import io.id123.responderid.R;

public class RobotoRegularTV extends AppCompatTextView {

    public RobotoRegularTV(Context context, AttributeSet attrs) {
        super(context, attrs);
        Typeface typeface = ResourcesCompat.getFont(context, R.font.roboto_regular);
        // Unlike RobotoBoldTV, no style is passed, so the font is applied as loaded.
        setTypeface(typeface);
    }

}
