/*
 * Keeps the last press point and a radius. On press, an animator grows the radius from 0 to the
 * distance of the farthest corner, redrawing at each step; release or cancel stops it and clears
 * the circle. onDraw paints the circle under the text.
 */
package com.utilities;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.res.ResourcesCompat;

import io.id123.responderid.R;

/**
 * Text in Roboto that draws a circle growing from the touch point while it is pressed (the row
 * overlay of the country list). setRadius(0) clears the circle.
 */
public class RobotoRippleTextView extends AppCompatTextView {

    private static final long RIPPLE_DURATION_MILLIS = 300;

    private final Paint ripplePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float radius;
    private float touchX;
    private float touchY;
    private ValueAnimator animator;

    public RobotoRippleTextView(Context context) {
        super(context);
        init(context);
    }

    public RobotoRippleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RobotoRippleTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // The grey is mostly transparent, so the circle tints the background rather than hiding
        // it.
        ripplePaint.setColor(Color.argb(0x30, 0x80, 0x80, 0x80));
        // Skips loading the font in the layout editor preview.
        if (!isInEditMode()) {
            setTypeface(ResourcesCompat.getFont(context, R.font.roboto_regular));
        }
    }

    public void setRadius(float radius) {
        this.radius = radius;
        invalidate();
    }

    public float getRadius() {
        return radius;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            touchX = event.getX();
            touchY = event.getY();
            // A press that comes while the previous ripple is still growing restarts it from zero
            // at the new point.
            if (animator != null) {
                animator.cancel();
            }
            // Uses the distance to the farthest corner so the circle ends up covering the whole
            // view; touching (30, 10) in a 200x50 view gives hypot(170, 40) ≈ 174.6.
            float maxRadius = (float) Math.hypot(Math.max(touchX, getWidth() - touchX),
                    Math.max(touchY, getHeight() - touchY));
            animator = ValueAnimator.ofFloat(0f, maxRadius);
            animator.setDuration(RIPPLE_DURATION_MILLIS);
            animator.addUpdateListener(animation -> setRadius((float) animation.getAnimatedValue()));
            animator.start();
        } else if (event.getActionMasked() == MotionEvent.ACTION_CANCEL
                || event.getActionMasked() == MotionEvent.ACTION_UP) {
            // Cancelling before zeroing stops a pending animation update from setting the radius
            // back above zero after release.
            if (animator != null) {
                animator.cancel();
            }
            setRadius(0f);
        }
        // Every path defers to the base handler, so clicks and other touch behaviour still work;
        // the ripple only adds drawing.
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (radius > 0f) {
            canvas.drawCircle(touchX, touchY, radius, ripplePaint);
        }
        // Drawn before super.onDraw so the text lands on top of the circle.
        super.onDraw(canvas);
    }
}
