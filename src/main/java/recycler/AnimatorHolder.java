/*
 * state is 0, none of the three phases, until it is set; the animator always runs from 0 to 1.
 */
package recycler;

import android.animation.ValueAnimator;

/**
 * A fading element: state is 1 while fading in, 2 while shown and 3 while fading out.
 */
public final class AnimatorHolder {
    public final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
    public int state;
}
