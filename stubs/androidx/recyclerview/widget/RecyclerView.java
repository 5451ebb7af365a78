package androidx.recyclerview.widget;

import recycler.DefaultItemAnimator;
import recycler.ItemAnimator;

/**
 * Stand-in for another maker's recycler view: only its item animator, a DefaultItemAnimator
 * unless one is set.
 */
public class RecyclerView {
    public ItemAnimator mItemAnimator = new DefaultItemAnimator();
}
