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
        String str = intent.getStringExtra("status");
        // Each missing extra gets a default: status becomes "Disconnected", text fields become "",
        // and the counters become 0. No map value is ever null.
        if (str == null) {
            str = "Disconnected";
        }
        String stringExtra = intent.getStringExtra("server");
        if (stringExtra == null) {
            stringExtra = "";
        }
        String stringExtra2 = intent.getStringExtra("endpoint");
        if (stringExtra2 == null) {
            stringExtra2 = "";
        }
        String stringExtra3 = intent.getStringExtra("error");
        if (stringExtra3 == null) {
            stringExtra3 = "";
        }
        // The values are boxed to Long because the map holds only objects.
        final Long duration = intent.getLongExtra("duration", 0L);
        final Long down = intent.getLongExtra("down", 0L);
        final Long up = intent.getLongExtra("up", 0L);
        final Map map = MapsKt.mapOf(new Pair[]{new Pair("status", str),
                new Pair("server", stringExtra),
                new Pair("endpoint", stringExtra2),
                new Pair("error", stringExtra3),
                new Pair("duration", duration),
                new Pair("down", down),
                new Pair("up", up)});
        final MainActivity mainActivity = this.activity;
        // Forwarding is posted through the activity handler, not sent from onReceive, so the sink
        // is always called on that handler's thread.
        mainActivity.handler.post(new ListenerNotifier(mainActivity, map, 1));
    }
}
