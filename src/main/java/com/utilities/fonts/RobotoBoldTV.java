/*
 * A text view set to the roboto_bold font on creation.
 */
package com.utilities.fonts;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.res.ResourcesCompat;

import io.id123.responderid.R;

public class RobotoBoldTV extends AppCompatTextView {

    public RobotoBoldTV(Context context, AttributeSet attrs) {
        super(context, attrs);
        Typeface typeface = ResourcesCompat.getFont(context, R.font.roboto_bold);
        // Passing Typeface.BOLD also requests the bold style, which Android may synthesize if the
        // loaded font lacks it.
        setTypeface(typeface, Typeface.BOLD);
    }

}
