package h;

import android.database.Cursor;

import app.observers.ContentWatcher;

/**
 * Stand-in for a cursor-backed list adapter from another maker: g asks for a requery when the
 * cursor's content changes, h is the cursor, and f tells whether its data is valid.
 */
public class f1_2 {
    public boolean g;
    public Cursor h;
    public boolean f;

    /** Must run on a thread with a Looper, which the watcher's Handler binds to. */
    public f1_2(Cursor cursor, boolean requeryOnChange) {
        this.g = requeryOnChange;
        this.h = cursor;
        this.f = cursor != null;
        if (cursor != null) {
            cursor.registerContentObserver(new ContentWatcher(this));
        }
    }
}
