package k1;

import android.content.ContentResolver;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import app.observers.ContentWatcher;

import io.flutter.embedding.engine.FlutterEngine;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the UI engine's view. n is its engine, null while detached. It watches the system
 * time_12_24 setting, which d() sends to the engine as alwaysUse24HourFormat.
 */
public class p_2 {
    public FlutterEngine n;
    private final ContentResolver resolver;

    public p_2(ContentResolver resolver) {
        this.resolver = resolver;
        resolver.registerContentObserver(Settings.System.getUriFor("time_12_24"), false,
                new ContentWatcher(this, new Handler(Looper.getMainLooper()), 2));
    }

    /** Sends the user's settings to the engine. */
    public void d() {
        Map<String, Object> settings = new HashMap<>();
        // Only this key is sent, true just for a stored "24"; Flutter uses
        // DateFormat.is24HourFormat, which follows the locale when the setting is unset.
        settings.put("alwaysUse24HourFormat", "24".equals(Settings.System.getString(resolver, "time_12_24")));
        n.userSettings = settings;
    }
}
