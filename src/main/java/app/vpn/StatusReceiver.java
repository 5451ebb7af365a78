/*
 * Turns a status broadcast into a seven-entry map and hands it to the activity's handler, so the
 * event sink is called on that handler's thread rather than inside onReceive. Missing string
 * extras become defaults and missing counters become zero.
 */
package app.vpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralvatro.digital_vpn.MainActivity;

import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

public final class StatusReceiver extends BroadcastReceiver {
    public final MainActivity activity;

    public StatusReceiver(MainActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");
        String status = intent.getStringExtra("status");
        // A broadcast without a status extra reads as "Disconnected", so the listener never gets a
        // null status.
        if (status == null) {
            status = "Disconnected";
        }
        String server = intent.getStringExtra("server");
        if (server == null) {
            server = "";
        }
        String endpoint = intent.getStringExtra("endpoint");
        if (endpoint == null) {
            endpoint = "";
        }
        String error = intent.getStringExtra("error");
        if (error == null) {
            error = "";
        }
        // Absent counters read as 0, and each long is boxed so it can go into the map.
        final Long duration = intent.getLongExtra("duration", 0L);
        final Long down = intent.getLongExtra("down", 0L);
        final Long up = intent.getLongExtra("up", 0L);
        final Map map = MapsKt.mapOf(new Pair[]{new Pair("status", status),
                new Pair("server", server),
                new Pair("endpoint", endpoint),
                new Pair("error", error),
                new Pair("duration", duration),
                new Pair("down", down),
                new Pair("up", up)});
        final MainActivity mainActivity = this.activity;
        // Posting defers the send to the handler's looper, and onReceive returns without waiting
        // for it.
        mainActivity.handler.post(new ListenerNotifier(mainActivity, map, 1));
    }
}
