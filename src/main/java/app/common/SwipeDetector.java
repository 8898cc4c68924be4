/*
 * The constructor installs the detector as the view's touch listener, replacing any listener set
 * before. onTouch remembers where the finger went down. When the finger lifts, onTouch compares
 * that point with the lift point, reports a swipe to the listener, or turns a short movement into
 * a click.
 */
package app.common;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;

/**
 * Watches touches on one view and reports a swipe across it: the direction of a finger that moved
 * at least MIN_DISTANCE pixels, mostly along one axis, between touching down and lifting.
 */
public class SwipeDetector implements View.OnTouchListener {

    public enum SwipeType {
        LEFT_TO_RIGHT, RIGHT_TO_LEFT, TOP_TO_BOTTOM, BOTTOM_TO_TOP
    }

    public interface OnSwipeListener {
        void onSwipe(View view, SwipeType swipeType);
    }

    private static final int MIN_DISTANCE = 100;

    private final View view;
    private OnSwipeListener listener;
    private float downX;
    private float downY;

    @SuppressLint("ClickableViewAccessibility")
    public SwipeDetector(View view) {
        this.view = view;
        view.setOnTouchListener(this);
    }

    public SwipeDetector setOnSwipeListener(OnSwipeListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                // Consuming ACTION_DOWN is what makes the view deliver the matching ACTION_UP
                // here.
                return true;
            case MotionEvent.ACTION_UP:
                float deltaX = event.getX() - downX;
                float deltaY = event.getY() - downY;
                SwipeType type = null;
                // A tie between the axes goes to the vertical branch. For example, dx=150 and
                // dy=40 is horizontal and at least 100, so LEFT_TO_RIGHT. dx=-60 and dy=20 is
                // horizontal but too short, so it is not a swipe.
                if (Math.abs(deltaX) > Math.abs(deltaY)) {
                    if (Math.abs(deltaX) >= MIN_DISTANCE) {
                        type = deltaX > 0 ? SwipeType.LEFT_TO_RIGHT : SwipeType.RIGHT_TO_LEFT;
                    }
                } else if (Math.abs(deltaY) >= MIN_DISTANCE) {
                    type = deltaY > 0 ? SwipeType.TOP_TO_BOTTOM : SwipeType.BOTTOM_TO_TOP;
                }
                if (type != null && listener != null) {
                    listener.onSwipe(view, type);
                    return true;
                }
                // A movement too short to be a swipe counts as a tap. A real swipe with no
                // listener set neither clicks nor is reported.
                if (type == null) {
                    v.performClick();
                }
                return false;
            default:
                return false;
        }
    }
}
