/*
 * Holds the flags and the scroll timeline that ViewTask type 0 reads on every frame; shouldAnimate
 * gates each step on the list still being able to move that way.
 */
package ui.tasks;

import android.widget.ListView;

import widgets.SearchBar;

/**
 * The state of one auto-scroll of listView, driven frame by frame by ViewTask type 0, which posts
 * itself on target.
 */
public final class ViewFlinger {
    public final SearchBar target;
    public final ListView listView;
    public final ScrollState scroller = new ScrollState();
    public boolean animating;
    public boolean needsReset;
    public boolean needsCancel;

    public ViewFlinger(SearchBar target, ListView listView) {
        this.target = target;
        this.listView = listView;
    }

    /**
     * True while the scroller asks for motion in a direction that the list can still scroll.
     */
    public boolean shouldAnimate() {
        // signum turns any positive velocity into 1 and any negative one into -1, the direction
        // codes canScrollList takes. A velocity of 0 or NaN gives 0, so there is no animation.
        int direction = (int) Math.signum(scroller.targetVelocityY);
        return direction != 0 && listView.canScrollList(direction);
    }
}
