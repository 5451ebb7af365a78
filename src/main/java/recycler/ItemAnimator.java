/*
 * Move and change durations both start at 250 and are public, so callers can set them.
 */
package recycler;

public abstract class ItemAnimator {
    public long moveDuration = 250;
    public long changeDuration = 250;
}
