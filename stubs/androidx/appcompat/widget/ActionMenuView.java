package androidx.appcompat.widget;

import widgets.MenuPresenter;

/**
 * Stand-in for another maker's action menu view: only its presenter, x, null while it has none.
 */
public class ActionMenuView {
    public MenuPresenter x;
}
