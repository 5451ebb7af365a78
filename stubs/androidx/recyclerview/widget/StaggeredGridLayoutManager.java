package androidx.recyclerview.widget;

/**
 * Stand-in for another maker's staggered grid layout manager: the end of each span's column, and a
 * gap check that asks for a new layout when the columns end unevenly.
 */
public class StaggeredGridLayoutManager {
    public int[] spanEnds = new int[0];
    public boolean layoutRequested;

    /** Checks the spans for gaps; true when one is found and a layout has been asked for. */
    public boolean J() {
        for (int end : spanEnds) {
            if (end != spanEnds[0]) {
                layoutRequested = true;
                return true;
            }
        }
        return false;
    }
}
