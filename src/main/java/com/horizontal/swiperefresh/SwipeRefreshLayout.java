/*
 * Tracks direction for each gesture. ACTION_DOWN records the start point, and each MOVE compares
 * the distance travelled on each axis. Once a gesture is judged sideways it stays sideways until
 * the next DOWN, so the refresh pull cannot take over halfway through a swipe.
 */
package com.horizontal.swiperefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Pull-to-refresh around the dashboard's horizontal card pager: a gesture that moves more
 * sideways than down is left to the pager, and setAcceptEvents(false) stops all touch handling.
 */
public class SwipeRefreshLayout extends androidx.swiperefreshlayout.widget.SwipeRefreshLayout {

    private final int touchSlop;
    private boolean acceptEvents = true;
    private float startX;
    private float startY;
    /**
     * Sticky for the rest of the gesture; reset only on ACTION_DOWN.
     */
    private boolean horizontalDrag;

    public SwipeRefreshLayout(Context context) {
        this(context, null);
    }

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setAcceptEvents(boolean acceptEvents) {
        this.acceptEvents = acceptEvents;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // When events are switched off, this layout neither intercepts nor consumes them, so they
        // reach the children.
        if (!acceptEvents) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startX = event.getX();
                startY = event.getY();
                horizontalDrag = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(event.getX() - startX);
                float dy = Math.abs(event.getY() - startY);
                // With a slop of 16: dx 30 and dy 10 is a sideways drag, so the pager keeps it; dx
                // 12 and dy 2 is still under the slop, so the parent's usual handling decides.
                if (horizontalDrag || (dx > touchSlop && dx > dy)) {
                    horizontalDrag = true;
                    return false;
                }
                break;
            default:
                break;
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!acceptEvents) {
            return false;
        }
        return super.onTouchEvent(event);
    }
}
