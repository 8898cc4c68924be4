/*
 * Draws the letters A to Z in equal-height rows down a vertical strip and turns touches into
 * letter picks. dispatchTouchEvent maps the touch's y position to a row. When the row changes, it
 * notifies the listener, shows the letter in the overlay TextView and stores currentIndex. Lifting
 * or cancelling the touch clears the highlight and hides the overlay. onDraw centres each letter
 * in its row and draws the current one in fake bold.
 */
package com.belvatro;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import io.id123.responderid.R;

public class SideBar extends View {
    private static final String[] LETTERS = { "A", "B", "C", "D", "E", "F",
            "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S",
            "T", "U", "V", "W", "X", "Y", "Z" };
    private OnTouchingLetterChangedListener listener;
    private final Paint paint = new Paint();
    private TextView overlayView;
    /**
     * A value of -1 means no letter is highlighted; it matches no row in onDraw.
     */
    private int currentIndex = -1;

    public SideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private int getLetterTextSize() {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, 12,
                getResources().getDisplayMetrics());
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        final float y = event.getY();
        final int oldIndex = currentIndex;
        final OnTouchingLetterChangedListener currentListener = listener;
        // For example, with a height of 520 and y of 100, 100/520*26 gives 5, which is "F". The
        // cast truncates toward zero, so y = -10 gives -0.5, which becomes 0 ("A"). Larger offsets
        // outside the strip are rejected below.
        final int newIndex = (int) (y / getHeight() * LETTERS.length);

        switch (action) {
            // Only ACTION_UP and ACTION_CANCEL clear the highlight and hide the overlay. Every
            // other action goes to the default branch.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setBackgroundDrawable(null);
                currentIndex = -1;
                invalidate();
                if (overlayView != null) {
                    overlayView.setVisibility(View.INVISIBLE);
                }
                break;

            default:
                // Fires only when the row changes, so sliding within one letter does not repeat
                // the callback.
                if (oldIndex != newIndex && newIndex >= 0 && newIndex < LETTERS.length) {
                    if (currentListener != null) {
                        currentListener.onTouchingLetterChanged(LETTERS[newIndex]);
                    }

                    if (overlayView != null) {
                        overlayView.setText(LETTERS[newIndex]);
                        overlayView.setVisibility(View.VISIBLE);
                    }

                    currentIndex = newIndex;
                    invalidate();
                }
                break;
        }
        // Consuming every event keeps the rest of the gesture coming to this view.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        final int height = getHeight();
        final int width = getWidth();
        // Integer division: 520/26 gives 20, and any remainder pixels are left unused at the
        // bottom.
        final int letterHeight = height / LETTERS.length;
        int i;

        for (i = 0; i < LETTERS.length; i++) {
            paint.setColor(getResources().getColor(R.color.black_color));
            paint.setTypeface(Typeface.DEFAULT);
            paint.setAntiAlias(true);
            paint.setTextSize(getLetterTextSize());

            if (i == currentIndex) {
                paint.setColor(getResources().getColor(R.color.black_color));
                paint.setFakeBoldText(true);
            }

            float xPos = (float) (width / 2.0 - paint.measureText(LETTERS[i]) / 2.0f);
            // Uses the bottom of row i as the text baseline; row 5 with a row height of 20 gives
            // 120.
            float yPos = letterHeight * i + letterHeight;
            canvas.drawText(LETTERS[i], xPos, yPos, paint);
            // Clears the fake bold so it does not carry over to the next letter.
            paint.reset();
        }
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
        this.listener = listener;
    }

    public void setTextView(TextView overlayView) {
        this.overlayView = overlayView;
    }

    public interface OnTouchingLetterChangedListener {
        void onTouchingLetterChanged(String letter);
    }
}
