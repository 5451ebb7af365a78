package io.flutter.embedding.engine;

/**
 * Stand-in for the UI engine's native interface, which is not rebuilt here: it keeps the
 * accessibility feature bits it is handed, for reading.
 */
public class FlutterJNI {
    public int accessibilityFeatures;

    /**
     * Only stores the bits, whereas Flutter's FlutterJNI checks for the main thread and an
     * attached native engine, then passes them to native code.
     */
    public void setAccessibilityFeatures(int flags) {
        accessibilityFeatures = flags;
    }
}
