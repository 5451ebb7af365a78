/*
 * Gets whether the UI side handled a key event, as a plain boolean.
 */
package keys;

public interface KeyEventCallback {
    void onResult(boolean handled);
}
