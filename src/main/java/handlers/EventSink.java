/*
 * Each send delivers one status event, a map with sendStatus's keys.
 */
package handlers;

/**
 * The UI side's listener for status events, handed in by the UI.
 */
public interface EventSink {
    void send(Object event);
}
