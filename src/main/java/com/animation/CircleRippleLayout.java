/*
 * Gives any layout a grey oval ripple as touch feedback, drawn in the foreground above its
 * children while the children stay as they are.
 */
package com.animation;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A clickable layout (a key of the PIN pad) whose touch feedback is a circular ripple drawn over
 * its content.
 */
public class CircleRippleLayout extends FrameLayout {

    /**
     * Grey at alpha 0x40, about a quarter opaque, so the content stays visible under the ripple.
     */
    private static final int RIPPLE_COLOR = Color.argb(0x40, 0x80, 0x80, 0x80);

    public CircleRippleLayout(Context context) {
        super(context);
        init();
    }

    public CircleRippleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CircleRippleLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setClickable(true);
        setFocusable(true);
        // The oval mask limits the ripple to the ellipse inside the view's bounds, which is a
        // circle for a square key, and with no content drawable nothing is drawn at rest.
        setForeground(new RippleDrawable(ColorStateList.valueOf(RIPPLE_COLOR), null,
                new ShapeDrawable(new OvalShape())));
    }
}
