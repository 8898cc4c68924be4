package app.ui;

import android.view.View;

/**
 * View helpers of the dashboard's swipeable bars.
 */
public class Utils {

    /**
     * Puts a view that a swipe or an animation has moved back in its laid-out place: any running
     * animation is cancelled and translation, alpha and scale are reset.
     */
    public void reset(View view) {
        view.clearAnimation();
        view.animate().cancel();
        view.setTranslationX(0f);
        view.setTranslationY(0f);
        view.setAlpha(1f);
        view.setScaleX(1f);
        view.setScaleY(1f);
    }
}
