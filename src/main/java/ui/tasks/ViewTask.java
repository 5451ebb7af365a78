/*
 * Runs one of seven view actions chosen by type. Type 0 steps an auto-scroll whose speed comes
 * from a ScrollState ramp. It reposts itself on each animation frame while scrolling goes on, so
 * one instance drives the whole scroll. The other types each run once: refreshing a SearchBar,
 * dismissing a toolbar overflow, fading an animator, flushing an item animator's pending lists,
 * and the layout-manager and repository branches.
 */
package ui.tasks;

import android.animation.ValueAnimator;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.animation.AnimationUtils;

import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.ralvatro.digital_vpn.ServerRepository;

import java.util.ArrayList;
import java.util.Iterator;

import recycler.AnimatorHolder;
import recycler.DefaultItemAnimator;
import recycler.ItemAnimator;

import widgets.MenuPresenter;
import widgets.SearchBar;

/**
 * Runs one of several view actions chosen by type. The runtime class of target must match the
 * branch for that type (ViewFlinger, SearchBar, Toolbar, AnimatorHolder, RecyclerView,
 * StaggeredGridLayoutManager, ServerRepository), or the cast throws ClassCastException.
 */
public final class ViewTask implements Runnable {
    /**
     * Values 0 to 5 select a branch. Any other value, including 6 from the second constructor,
     * takes the default branch.
     */
    public final int type;
    public final Object target;

    public ViewTask(int type, Object target) {
        this.type = type;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0: {
                ViewFlinger viewFlinger = (ViewFlinger) this.target;
                SearchBar searchBar = viewFlinger.target;
                ScrollState scrollItem = viewFlinger.scroller;
                // When animating is false the task does nothing, so running it after the scroll
                // has ended has no effect.
                if (viewFlinger.animating) {
                    // A reset restarts the ramp: the start time and delta time both become now, a
                    // stopTime of -1 means no stop is set yet, and stopValue becomes 0.5.
                    if (viewFlinger.needsReset) {
                        viewFlinger.needsReset = false;
                        long startTime = scrollItem.startTime = AnimationUtils.currentAnimationTimeMillis();
                        scrollItem.stopTime = -1L;
                        scrollItem.deltaTime = startTime;
                        scrollItem.stopValue = 0.5f;
                    }
                    // Scrolling ends when a stop time is set and now is past it plus
                    // rampDownDuration, or when shouldAnimate is false. Because && binds tighter
                    // than ||, shouldAnimate alone can end it.
                    if (scrollItem.stopTime > 0L
                            && AnimationUtils.currentAnimationTimeMillis() > scrollItem.stopTime + scrollItem.rampDownDuration
                            || !viewFlinger.shouldAnimate()) {
                        viewFlinger.animating = false;
                    } else {
                        // Sends one synthetic ACTION_CANCEL, so the view drops any
                        // touch gesture in progress before it is scrolled from code. The event
                        // comes from the MotionEvent pool and is recycled right after use.
                        if (viewFlinger.needsCancel) {
                            viewFlinger.needsCancel = false;
                            long eventTime = SystemClock.uptimeMillis();
                            MotionEvent motionEventCancel = MotionEvent.obtain(eventTime, eventTime, MotionEvent.ACTION_CANCEL, 0f, 0f, 0);
                            searchBar.onTouchEvent(motionEventCancel);
                            motionEventCancel.recycle();
                        }
                        // deltaTime holds the time of the last step, and 0 means the reset above
                        // never set it, so no elapsed time can be measured.
                        if (scrollItem.deltaTime == 0L) {
                            throw new RuntimeException("Cannot compute scroll delta before calling start()");
                        }
                        long currentTime = AnimationUtils.currentAnimationTimeMillis();
                        float value = scrollItem.getValueAt(currentTime);
                        long elapsed = currentTime - scrollItem.deltaTime;
                        scrollItem.deltaTime = currentTime;
                        // 4v − 4v² peaks at 1 when v is 0.5 and is 0 at 0 and 1, so the speed is
                        // highest mid-ramp. For example, 16 ms elapsed, v = 0.5 and
                        // targetVelocityY = 2 give dy = 16 × 1 × 2 = 32, and the int cast
                        // truncates toward zero.
                        int dy = (int) (elapsed
                                * (value * 4.0f + -4.0f * value * value)
                                * scrollItem.targetVelocityY);
                        viewFlinger.listView.scrollListBy(dy);
                        // Reposting schedules the next step for the next animation frame. Once
                        // animating is false, nothing reposts and the chain stops.
                        searchBar.postOnAnimation(this);
                    }
                }
                break;
            }
            case 1: {
                final SearchBar searchBar = (SearchBar) this.target;
                // The pending drawable is cleared first, so the state refresh that follows no
                // longer sees it.
                searchBar.pendingDrawable = null;
                searchBar.drawableStateChanged();
                break;
            }
            case 2: {
                ActionMenuView actionMenuView = ((Toolbar) this.target).mMenuView;
                // If either the menu view or its presenter is absent, nothing is dismissed.
                if (actionMenuView != null) {
                    MenuPresenter presenter = actionMenuView.x;
                    if (presenter != null) {
                        presenter.dismissOverflow();
                    }
                }
                break;
            }
            case 3: {
                final AnimatorHolder animatorHolder = (AnimatorHolder) this.target;
                ValueAnimator valueAnimator = animatorHolder.animator;
                int state = animatorHolder.state;
                // Only states 1 and 2 start the fade, and state 1 also cancels the running
                // animator first. Any other state returns unchanged.
                if (state != 1) {
                    if (state != 2) {
                        return;
                    }
                } else {
                    valueAnimator.cancel();
                }
                // State 3 marks the fade as running, so a second run of this task is ignored.
                animatorHolder.state = 3;
                // The fade starts from the current animated value and runs to 0 over 500 ms. For
                // example, a value of 0.8 animates 0.8 → 0.
                valueAnimator.setFloatValues((Float) valueAnimator.getAnimatedValue(), 0.0f);
                valueAnimator.setDuration(500L);
                valueAnimator.start();
                break;
            }
            case 4: {
                // Flushes the pending removals, moves, changes and additions
                final ItemAnimator itemAnimator = ((RecyclerView) this.target).mItemAnimator;
                if (itemAnimator != null) {
                    DefaultItemAnimator animator = (DefaultItemAnimator) itemAnimator;
                    ArrayList removals = animator.pendingRemovals;
                    ArrayList additionsList = animator.additionsList;
                    ArrayList changesList = animator.changesList;
                    ArrayList movesList = animator.movesList;
                    // The emptiness of each list is captured before any list is cleared, because
                    // the later branches test these saved flags.
                    boolean removalsEmpty = removals.isEmpty();
                    ArrayList moves = animator.pendingMoves;
                    boolean movesEmpty = moves.isEmpty();
                    ArrayList changes = animator.pendingChanges;
                    boolean changesEmpty = changes.isEmpty();
                    ArrayList additions = animator.pendingAdditions;
                    boolean additionsEmpty = additions.isEmpty();
                    // When all four pending lists are empty, nothing is done.
                    if (!removalsEmpty || !movesEmpty || !additionsEmpty || !changesEmpty) {
                        Iterator it = removals.iterator();
                        if (it.hasNext()) {
                            it.next().getClass();
                            throw new ClassCastException();
                        }
                        removals.clear();
                        if (!movesEmpty) {
                            // Pending moves are copied into a batch that is added to movesList,
                            // and the pending list is cleared. The batch is then cleared and taken
                            // out of movesList again.
                            ArrayList movesCopy = new ArrayList<>();
                            movesCopy.addAll(moves);
                            movesList.add(movesCopy);
                            moves.clear();
                            if (!removalsEmpty) {
                                androidx.datastore.preferences.protobuf.f_2.i(movesCopy.get(0));
                                throw null;
                            }
                            Iterator movesIterator = movesCopy.iterator();
                            if (movesIterator.hasNext()) {
                                androidx.datastore.preferences.protobuf.f_2.i(movesIterator.next());
                                throw null;
                            }
                            movesCopy.clear();
                            movesList.remove(movesCopy);
                        }
                        if (!changesEmpty) {
                            // Changes follow the same batch steps with changesList.
                            ArrayList changesCopy = new ArrayList<>();
                            changesCopy.addAll(changes);
                            changesList.add(changesCopy);
                            changes.clear();
                            if (!removalsEmpty) {
                                androidx.datastore.preferences.protobuf.f_2.i(changesCopy.get(0));
                                throw null;
                            }
                            if (changesCopy.size() > 0) {
                                androidx.datastore.preferences.protobuf.f_2.i(changesCopy.get(0));
                                throw null;
                            }
                            changesCopy.clear();
                            changesList.remove(changesCopy);
                        }
                        if (!additionsEmpty) {
                            // Additions follow the same batch steps with additionsList.
                            ArrayList additionsCopy = new ArrayList<>();
                            additionsCopy.addAll(additions);
                            additionsList.add(additionsCopy);
                            additions.clear();
                            if (!removalsEmpty || !movesEmpty || !changesEmpty) {
                                Math.max(!movesEmpty ? animator.moveDuration : 0L,
                                        !changesEmpty ? animator.changeDuration : 0L);
                                additionsCopy.get(0).getClass();
                                throw new ClassCastException();
                            }
                            Iterator additionsIterator = additionsCopy.iterator();
                            if (additionsIterator.hasNext()) {
                                additionsIterator.next().getClass();
                                throw new ClassCastException();
                            }
                            additionsCopy.clear();
                            additionsList.remove(additionsCopy);
                        }
                    }
                }
                break;
            }
            case 5:
                ((StaggeredGridLayoutManager) this.target).J();
                break;
            default: {
                Object context = ((ServerRepository) this.target).context;
                break;
            }
        }
    }

    /**
     * The int argument is not stored, and this constructor always selects type 6 and so the
     * default branch.
     */
    public ViewTask(ServerRepository target, int ignored) {
        this.type = 6;
        this.target = target;
    }
}
