/*
 * Pure time arithmetic with no Android calls. Callers set the fields, then ask getValueAt for the
 * ramp at a given clock time.
 */
package ui.tasks;

/**
 * The timeline of one auto-scroll. getValueAt gives the ramp v in 0..1: it rises from 0 to 0.5
 * over RAMP_UP_DURATION ms from startTime, holds there, and after a stop goes on from
 * 1 - stopValue to 1 over rampDownDuration ms from stopTime. The step factor 4v(1 - v) so speeds
 * up, holds at its peak, then slows to 0.
 */
public final class ScrollState {
    private static final int RAMP_UP_DURATION = 500;

    public long startTime;
    /** -1 while no stop is pending. */
    public long stopTime = -1L;
    public long deltaTime;
    public float stopValue;
    public int rampDownDuration = 500;
    /** Pixels per millisecond at the ramp's peak; the sign gives the direction. */
    public float targetVelocityY;

    public float getValueAt(long now) {
        if (now < startTime) {
            return 0f;
        }
        if (stopTime < 0 || now < stopTime) {
            // For example, 250 ms after startTime v is 0.5 * 0.5 = 0.25, giving a step factor of 4
            // * 0.25 * 0.75 = 0.75. From 500 ms on, v stays at 0.5.
            return 0.5f * constrain((now - startTime) / (float) RAMP_UP_DURATION);
        }
        // With stopValue 0.5 and rampDownDuration 500: v is 0.5 at the stop and 0.75 after 250 ms.
        // From 500 ms on it is 1, where 4v(1 - v) is 0.
        return (1 - stopValue) + stopValue * constrain((now - stopTime) / (float) rampDownDuration);
    }

    private static float constrain(float value) {
        return Math.max(0f, Math.min(1f, value));
    }
}
