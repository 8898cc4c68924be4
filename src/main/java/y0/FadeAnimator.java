package y0;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;

/**
 * Animates the hologram glow of a card. With fadeOut false the glow sweeps once across the card
 * from left to right, fading in and out; with fadeOut true it fades away.
 */
public class FadeAnimator {

    public void animate(final View glow, View card, int duration, boolean fadeOut) {
        glow.animate().cancel();
        // Callers make a new FadeAnimator each time, so the running sweep is kept on the glow.
        if (glow.getTag() instanceof AnimatorSet) {
            ((AnimatorSet) glow.getTag()).cancel();
        }
        if (fadeOut) {
            glow.animate().alpha(0f).setDuration(duration).start();
            return;
        }
        final float alpha = glow.getAlpha() > 0f ? glow.getAlpha() : 1f;
        float from = -glow.getWidth();
        float to = card.getWidth();
        glow.setVisibility(View.VISIBLE);
        ObjectAnimator sweep = ObjectAnimator.ofFloat(glow, View.TRANSLATION_X, from, to);
        ObjectAnimator fade = ObjectAnimator.ofFloat(glow, View.ALPHA, 0f, alpha, 0f);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(sweep, fade);
        set.setDuration(duration);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                glow.setTranslationX(0f);
                glow.setVisibility(View.INVISIBLE);
                glow.setAlpha(alpha);
            }
        });
        glow.setTag(set);
        set.start();
    }
}
