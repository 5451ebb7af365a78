/*
 * While pendingDrawable is non-null, drawable state changes such as press or focus are not applied
 * to the list's drawables. Clearing the field does not reapply them on its own; only the next
 * state change does.
 */
package widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ListView;

/**
 * A list view whose drawable-state refresh is held back while pendingDrawable is set.
 */
public class SearchBar extends ListView {
    public Drawable pendingDrawable;

    public SearchBar(Context context) {
        super(context);
    }

    @Override
    public void drawableStateChanged() {
        if (pendingDrawable == null) {
            super.drawableStateChanged();
        }
    }
}
