package io.flutter.view;

import android.content.ContentResolver;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import app.observers.ContentWatcher;

import io.flutter.embedding.engine.FlutterJNI;

/**
 * Stand-in for the UI engine's accessibility bridge. k holds the accessibility feature bits that
 * go to the engine through b.h; while t is set, changes are ignored. It watches the global
 * transition_animation_scale setting, whose 0 turns animations off (bit 4).
 */
public class j_2 {
    public boolean t;
    public final ContentResolver f;
    public int k;
    public final Channel b;

    public j_2(ContentResolver resolver, FlutterJNI flutterJNI) {
        this.f = resolver;
        this.b = new Channel(flutterJNI);
        // Only registers the watcher, whereas Flutter's AccessibilityBridge also runs it once
        // first to send the current animation setting.
        resolver.registerContentObserver(Settings.Global.getUriFor("transition_animation_scale"), false,
                new ContentWatcher(this, new Handler(Looper.getMainLooper()), 1));
    }

    /** The accessibility channel to the engine. */
    public static final class Channel {
        public final FlutterJNI h;

        Channel(FlutterJNI flutterJNI) {
            this.h = flutterJNI;
        }
    }
}
