package io.flutter.embedding.engine;

import java.util.Map;

/**
 * Stand-in for the UI engine, which is not rebuilt here: it keeps the last user settings sent to
 * it, for reading.
 */
public class FlutterEngine {
    public Map<String, Object> userSettings;
}
