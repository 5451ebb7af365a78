/*
 * Content observer shared by three owners and chosen by type: type 0 requeries the holder's open
 * cursor, type 1 copies the global transition animation scale into Flutter accessibility flags,
 * and any other type calls d() on its p_2 target when n is set.
 */
package app.observers;

import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;

import h.f1_2;

import io.flutter.embedding.engine.FlutterJNI;
import io.flutter.view.j_2;

import k1.p_2;

public final class ContentWatcher extends ContentObserver {

  public final Object target;

  public ContentWatcher(Object target, Handler handler, int type) {
    super(handler);
    this.target = target;
    this.type = type;
  }

  // 1 j_2
  // 2 p_2
  // 0 f1_2
  public final int type;

  @Override
  public boolean deliverSelfNotifications() {
    switch (type) {
      case 0:
        return true;
      case 2:
        return true;
      default:
        return super.deliverSelfNotifications();
    }
  }

  @Override
  public final void onChange(boolean selfChange) {
    switch (this.type) {
      default:
        super.onChange(selfChange);
        p_2 listenerRelay = (p_2) this.target;
        if (listenerRelay.n != null) {
          listenerRelay.d();
        }
        return;
      case 1:
        // Type 1 is forwarded without calling super, and the two-argument override handles type 1
        // without super too, so the two methods never call each other in a loop.
        onChange(selfChange, null);
        return;
      case 0:
        f1_2 holder = (f1_2) this.target;
        Cursor cursor;
        // Requery runs only while g is set and cursor h is open; its boolean result is stored in
        // f.
        if (holder.g && (cursor = holder.h) != null && !cursor.isClosed()) {
          holder.f = holder.h.requery();
        }
        return;
    }
  }

  @Override
  public void onChange(boolean selfChange, Uri uri) {
    switch (this.type) {
      case 1:
        j_2 j2 = (j_2) this.target;
        if (!j2.t) {
          // A missing setting reads as 1.0, which leaves bit 4 clear.
          if (Settings.Global.getFloat(j2.f, "transition_animation_scale", 1.0f) == 0.0f) {
            j2.k |= 4;
          } else {
            // -5 is ~4, so this clears bit 4: k = 6 becomes 2, and a zero scale would have turned
            // 2 back into 6.
            j2.k &= -5;
          }
          ((FlutterJNI) j2.b.h).setAccessibilityFeatures(j2.k);
          return;
        }
        return;
      default:
        super.onChange(selfChange, uri);
        return;
    }
  }

  public ContentWatcher(f1_2 holder) {
    this(holder, new Handler(), 0);
  }
}
