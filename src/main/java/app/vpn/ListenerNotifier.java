/*
 * Wraps one send to the activity's event sink as a Runnable, so it can be posted to a handler and
 * run on that handler's thread. Both mode branches do the same thing.
 */
package app.vpn;

import com.ralvatro.digital_vpn.MainActivity;

import handlers.EventSink;

import java.util.Map;

public final class ListenerNotifier implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final Object payload;

    public ListenerNotifier(MainActivity activity, Map payload, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                EventSink sink1 = this.activity.eventSink;
                // If the sink is not set when the task runs, the payload is dropped and nothing
                // keeps it for a later send.
                if (sink1 != null) {
                    sink1.send(this.payload);
                }
                return;
            }
            default: {
                EventSink sink2 = this.activity.eventSink;
                if (sink2 != null) {
                    sink2.send(this.payload);
                }
                return;
            }
        }
    }
}
