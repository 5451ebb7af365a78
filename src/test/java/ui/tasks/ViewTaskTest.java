/*
 * Checks each kind of ViewTask, chosen by the int given with its target, by running it directly or
 * posting it to the main looper and then reading the target's fields. Types 0 to 5 are tried in
 * turn on a ViewFlinger over a SearchBar, a SearchBar holding back its drawable state, a Toolbar,
 * an AnimatorHolder, a RecyclerView and a StaggeredGridLayoutManager. A ServerRepository is passed
 * through the constructor that takes the target first. The tests set the targets' fields by hand
 * and move Robolectric's main-looper clock with idle and idleFor, so posted work, frames and
 * animators run without real time passing.
 */
package ui.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.ArrayAdapter;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;
import com.ralvatro.digital_vpn.ServerRepository;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import recycler.AnimatorHolder;

import widgets.MenuPresenter;
import widgets.SearchBar;

@RunWith(RobolectricTestRunner.class)
public class ViewTaskTest {
    /**
     * A fully set-up activity, so lists can be attached with setContentView and laid out.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * 100 rows, so the list has room to scroll down from the top.
     */
    private SearchBar listOf100(SearchBar list) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < 100; i++) {
            items.add("Server " + i);
        }
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, items));
        activity.setContentView(list);
        // Runs the pending layout pass, so getFirstVisiblePosition is valid before the test
        // starts.
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    @Test
    public void autoScrollFramesScrollAndEndAfterTheRampDown() {
        List<Integer> touches = new ArrayList<>();
        // The subclass records every touch action that reaches the list, to show that the flinger
        // sends nothing but the one cancel.
        SearchBar list = listOf100(new SearchBar(activity) {
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                touches.add(event.getActionMasked());
                return super.onTouchEvent(event);
            }
        });
        // Frames come every 16 ms of the clock, as on a device.
        ShadowChoreographer.setPaused(true);
        // At 16 ms per frame, the 500 ms idle below gives about 31 frames (500 / 16 = 31.25).
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        ViewFlinger flinger = new ViewFlinger(list, list);
        // With needsCancel set, exactly one ACTION_CANCEL is expected to reach the list, and no
        // other touch.
        flinger.animating = flinger.needsReset = flinger.needsCancel = true;
        // A positive target velocity moves the list toward later rows, so its first visible
        // position grows above 0.
        flinger.scroller.targetVelocityY = 0.2f;
        // Posted rather than run, so the later frames come from the paused choreographer's clock
        // and not from a direct call.
        list.post(new ViewTask(0, flinger));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(Arrays.asList(MotionEvent.ACTION_CANCEL), touches);
        assertTrue(list.getFirstVisiblePosition() > 0);
        // Still running after 500 ms, because no stop has been set yet.
        assertTrue(flinger.animating);
        // The stop is set at the elapsed time reached so far, so the ramp-down begins from here
        // and gets 600 ms to end.
        flinger.scroller.stopTime = flinger.scroller.deltaTime;
        flinger.scroller.stopValue = 0.5f;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertFalse(flinger.animating);
        int position = list.getFirstVisiblePosition();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // No frame moves the list once animating is false.
        assertEquals(position, list.getFirstVisiblePosition());
    }

    @Test
    public void autoScrollEndsWhereTheListCannotGo() {
        SearchBar list = listOf100(new SearchBar(activity));
        ViewFlinger flinger = new ViewFlinger(list, list);
        flinger.animating = flinger.needsReset = true;
        // A negative velocity with the list already at row 0 asks for a scroll the list cannot
        // make.
        flinger.scroller.targetVelocityY = -2f;
        // Run once directly: the first frame already finds nowhere to go and ends the animation.
        new ViewTask(0, flinger).run();
        assertFalse(flinger.animating);
    }

    @Test
    public void aHeldBackStateRefreshRunsOnceReleased() {
        SearchBar bar = new SearchBar(activity);
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(0xff2164c8));
        background.addState(new int[0], new ColorDrawable(0xffffffff));
        bar.setBackground(background);
        // With a pendingDrawable set, the bar holds back its drawable-state refresh, as the false
        // check after setPressed shows.
        bar.pendingDrawable = new ColorDrawable(0);
        bar.setPressed(true);
        assertFalse(pressed(background.getState()));
        // Type 1 runs the held-back refresh, so the background takes on the pressed state.
        new ViewTask(1, bar).run();
        assertTrue(pressed(background.getState()));
    }

    /**
     * Scans a drawable state array for state_pressed.
     */
    private static boolean pressed(int[] state) {
        for (int value : state) {
            if (value == android.R.attr.state_pressed) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void theToolbarsOverflowCloses() {
        Toolbar toolbar = new Toolbar();
        // The first run has no menu view and the second a menu view with no presenter (x is null);
        // neither may throw.
        new ViewTask(2, toolbar).run();
        toolbar.mMenuView = new ActionMenuView();
        new ViewTask(2, toolbar).run();
        MenuPresenter presenter = new MenuPresenter();
        presenter.overflowPopup = new PopupWindow(new TextView(activity), 100, 100);
        // Shown first, so the final check proves the task closed it.
        presenter.overflowPopup.showAtLocation(activity.getWindow().getDecorView(), 0, 0, 0);
        toolbar.mMenuView.x = presenter;
        new ViewTask(2, toolbar).run();
        assertFalse(presenter.overflowPopup.isShowing());
    }

    @Test
    public void onlyAShownOrFadingInHolderFadesOut() {
        AnimatorHolder holder = new AnimatorHolder();
        // State 0: type 3 must leave the holder alone and not start its animator.
        holder.state = 0;
        new ViewTask(3, holder).run();
        assertEquals(0, holder.state);
        assertFalse(holder.animator.isStarted());
        holder.state = 1;
        // State 1 with its animator 100 ms into a run, the fading-in case.
        holder.animator.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        new ViewTask(3, holder).run();
        assertEquals(3, holder.state);
        // The fade-out switches the holder to state 3 with a 500 ms animator, and after 600 ms the
        // animated value has reached 0.
        assertEquals(500L, holder.animator.getDuration());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(0f, (Float) holder.animator.getAnimatedValue(), 0f);
    }

    @Test
    public void flushingWithNothingPendingIsNoError() {
        // The RecyclerView keeps its default item animator with nothing queued; the test passes if
        // run() returns without throwing.
        new ViewTask(4, new RecyclerView()).run();
    }

    @Test
    public void theGridChecksForGaps() {
        StaggeredGridLayoutManager grid = new StaggeredGridLayoutManager();
        // The spans end unevenly: the loop in J() finds 240 != 300 at the second span and requests
        // a layout, whereas equal ends would leave layoutRequested false.
        grid.spanEnds = new int[]{300, 240};
        new ViewTask(5, grid).run();
        assertTrue(grid.layoutRequested);
    }

    @Test
    public void theRepositoryActionDoesNothingMore() {
        // The repository comes first in this constructor; the test passes if run() returns without
        // throwing.
        new ViewTask(new ServerRepository(activity), 0).run();
    }
}
