package androidx.appcompat.widget;

/**
 * Stand-in for another maker's toolbar: only its action menu view, null while it has no menu.
 */
public class Toolbar {
    public ActionMenuView mMenuView;
}
