/*
 * In CallbacksTest, a null reply or a non-boolean "handled" counts as not handled.
 */
package handlers;

/**
 * Receives the UI side's reply to a key event: a JSONObject with "handled", or null.
 */
public interface KeyEventReplyHandler {
    void onKeyEventHandled(Object reply);
}
