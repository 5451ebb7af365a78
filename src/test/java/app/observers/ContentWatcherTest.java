/*
 * Checks three content-observer paths under Robolectric: a cursor requery on change, the
 * transition animation scale turning into engine accessibility feature bits, and a system time
 * setting reaching the Flutter engine's user settings. Each change goes through the real
 * ContentResolver notify path. change then idles the main looper, so any onChange delivered
 * through a main-looper handler has run before the assertions.
 */
package app.observers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.database.DataSetObserver;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import h.f1_2;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterJNI;
import io.flutter.view.j_2;

import java.util.concurrent.atomic.AtomicInteger;

import k1.p_2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContentWatcherTest {
    private static final Uri SERVERS = Uri.parse("content://com.ralvatro.digital_vpn/servers");
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    private void change(Uri uri) {
        resolver.notifyChange(uri, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aChangedCursorIsRequeriedUnlessClosed() {
        MatrixCursor cursor = new MatrixCursor(new String[]{"name"});
        // Ties the cursor to SERVERS, so notifyChange on that URI reaches the cursor's content
        // observers.
        cursor.setNotificationUri(resolver, SERVERS);
        AtomicInteger requeries = new AtomicInteger();
        cursor.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                // A MatrixCursor requery notifies its data-set observers through onChanged, so
                // this count is the number of requeries.
                requeries.incrementAndGet();
            }
        });
        f1_2 adapter = new f1_2(cursor, true);
        change(SERVERS);
        // Exactly one requery follows the one change on SERVERS.
        assertEquals(1, requeries.get());
        assertTrue(adapter.f);
        cursor.close();
        // Calls onChange directly on a new ContentWatcher after close; the count staying at 1
        // shows a closed cursor is not requeried.
        new ContentWatcher(adapter).onChange(false);
        assertEquals(1, requeries.get());
    }

    @Test
    public void aZeroAnimationScaleSetsFeatureBit4AndAnyOtherClearsIt() {
        Uri scale = Settings.Global.getUriFor("transition_animation_scale");
        FlutterJNI engine = new FlutterJNI();
        j_2 bridge = new j_2(resolver, engine);
        bridge.k = 1;
        Settings.Global.putFloat(resolver, "transition_animation_scale", 0f);
        change(scale);
        // 5 is the 1 set before, plus 4: a zero scale adds bit 4.
        assertEquals(5, engine.accessibilityFeatures);
        Settings.Global.putFloat(resolver, "transition_animation_scale", 1f);
        change(scale);
        // A scale of 1 clears bit 4 and keeps the earlier bit, so 5 becomes 1.
        assertEquals(1, engine.accessibilityFeatures);
        bridge.t = true;
        Settings.Global.putFloat(resolver, "transition_animation_scale", 0f);
        change(scale);
        // After bridge.t is set, the same zero scale leaves the value at 1.
        assertEquals(1, engine.accessibilityFeatures);
    }

    @Test
    public void aChangedSettingReachesTheEngineOnlyWhileAttached() {
        p_2 view = new p_2(resolver);
        Settings.System.putString(resolver, "time_12_24", "24");
        // This first change comes before any engine is assigned; the test only needs it to pass
        // without throwing.
        change(Settings.System.getUriFor("time_12_24"));
        view.n = new FlutterEngine();
        // change notifies explicitly, so writing the same value again still produces an onChange,
        // this time with an engine to receive it.
        Settings.System.putString(resolver, "time_12_24", "24");
        change(Settings.System.getUriFor("time_12_24"));
        // The setting "24" arrives in the engine as alwaysUse24HourFormat set to true.
        assertEquals(true, view.n.userSettings.get("alwaysUse24HourFormat"));
    }
}
