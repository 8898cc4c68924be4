/*
 * A text view given the brittany_signature font on creation; its one constructor takes a Context
 * and an AttributeSet, as XML inflation supplies.
 */
package com.utilities.fonts;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.res.ResourcesCompat;

import io.id123.responderid.R;

public final class BrittanySignatureTV extends AppCompatTextView {
    public BrittanySignatureTV(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        setTypeface(ResourcesCompat.getFont(context, R.font.brittany_signature));
    }
}
