/*
 * Android service that drives the VPN from start intents: a CONNECT intent stores server name,
 * endpoint and config in public fields, posts the status notification and queues a connect
 * VpnTask, while DISCONNECT, the notification's Disconnect button or onDestroy queue the teardown.
 * VpnTask and StatusTask change those same fields from the worker and Timer threads, and each
 * state change goes out through broadcastStatus with duration and byte totals.
 */
package com.ralvatro.digital_vpn.vpn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;

import app.vpn.VpnNotifications;
import app.vpn.core.MethodCall;
import app.vpn.core.VpnTask;

import com.ralvatro.digital_vpn.R;
import com.wireguard.android.backend.GoBackend;

import f1.a_2;
import f1.d_2;

import java.util.Collection;
import java.util.HashMap;
import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Foreground Android VPN service that starts and stops the tunnel on a SEPARATE thread.
 */
public class SecureVpnService extends Service {
    public static final int NO_FLAGS = 0;
    /**
     * The status notification, which VpnTask reposts once connected. It must differ from 22, the
     * result notification, so removeNotification leaves results in place.
     */
    public static final int NOTIFICATION_ID = 21;
    /**
     * onStartCommand acts only on these two actions; the notification's Disconnect button sends
     * ACTION_DISCONNECT back here.
     */
    private static final String ACTION_CONNECT = "com.ralvatro.digital_vpn.CONNECT";
    private static final String ACTION_DISCONNECT = "com.ralvatro.digital_vpn.DISCONNECT";

    /**
     * Created by the first connect and kept for later ones; each use casts it to GoBackend.
     */
    public a_2 backend;
    /**
     * Null whenever no tunnel is up; updateTrafficStats and the teardown skip their backend calls
     * then.
     */
    public MethodCall tunnel;
    /**
     * Non-null only while connected; each path cancels and nulls it before replacing or dropping
     * it.
     */
    public Timer statusTimer;
    /**
     * Volatile because the main thread, the worker and the tunnel-down task all read or write it.
     */
    public volatile boolean stopRequested;

    /**
     * Runs the VpnTask workers one at a time, in the order they are asked for, so a disconnect
     * tapped while connecting runs after the connect.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    public String serverName = "United States";
    public String endpoint = "";
    public String configText = "";

    /**
     * 0 means no connect has finished yet; broadcastStatus then reports a duration of 0.
     */
    public long connectedAt;
    public long rxBytes;
    public long txBytes;

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart can deliver a null intent; then nothing is queued and the service asks
        // not to be restarted again.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_DISCONNECT.equals(action)) {
                // Set on the main thread before the task is queued, so a down report arriving
                // meanwhile is not shown as unexpected.
                stopRequested = true;
                // Stop the backend off the main thread.
                worker.execute(new VpnTask(this, VpnTask.ACTION_DISCONNECT));
                return START_NOT_STICKY;
            }
            if (ACTION_CONNECT.equals(action)) {
                String server = intent.getStringExtra("server");
                serverName = server;
                // Null or whitespace-only names fall back to the default, so "  " becomes "United
                // States".
                if (server == null || server.trim().isEmpty()) {
                    serverName = "United States";
                }
                String endpointExtra = intent.getStringExtra("endpoint");
                endpoint = endpointExtra != null && !endpointExtra.trim().isEmpty() ? endpointExtra.trim() : "";
                String config = intent.getStringExtra("config");
                // Trimmed; a blank config is stored as "", which the connect task turns into a
                // Failed status.
                configText = config != null && !config.trim().isEmpty() ? config.trim() : "";
                // The connect task sets it again while replacing any old tunnel and clears it once
                // the new one is up.
                stopRequested = false;
                createNotificationChannels();
                // Enters the foreground before the slow bring-up; the task later reposts under the
                // same ID with the Connected text.
                startForeground(NOTIFICATION_ID, buildNotification("Connecting to " + serverName));
                broadcastStatus("Connecting", "");
                // Run the bring-up off the main thread.
                worker.execute(new VpnTask(this, VpnTask.ACTION_CONNECT));
                return START_STICKY;
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public final void onDestroy() {
        // The notification goes at once; shutdown below still runs tasks already queued, so a
        // connect queued earlier finishes before the queued teardown.
        removeNotification();
        // Tear the tunnel down off the main thread.
        worker.execute(new VpnTask(this, VpnTask.ACTION_DISCONNECT));
        // The worker thread ends once the teardown is done.
        worker.shutdown();
        super.onDestroy();
    }

    public final Notification buildNotification(String status) {
        Intent openIntent = new Intent(this, com.ralvatro.digital_vpn.MainActivity.class);
        // Request codes 0 and 1 keep the status and result open-app intents apart, so
        // FLAG_UPDATE_CURRENT on one does not rewrite the other.
        PendingIntent openPending = PendingIntent.getActivity(
                this,
                0,
                openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        Intent disconnectIntent = new Intent(this, SecureVpnService.class);
        disconnectIntent.setAction(ACTION_DISCONNECT);
        PendingIntent disconnectPending = PendingIntent.getService(
                this,
                2,
                disconnectIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = VpnNotifications.createSilentBuilder(this);
        } else {
            builder = new Notification.Builder(this);
        }

        // Only-alert-once keeps the repost on connect from alerting again; ongoing keeps the user
        // from swiping it away.
        builder.setSmallIcon(R.drawable.ic_vpn_status)
                .setContentTitle("Digital VPN")
                .setContentText(status)
                .setContentIntent(openPending)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .addAction(new Notification.Action.Builder(
                        null,
                        "Disconnect",
                        disconnectPending
                ).build());

        return builder.build();
    }

    public final void removeNotification() {
        stopForeground(true);
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancel(NOTIFICATION_ID);
        }
    }

    public final void createNotificationChannels() {
        // Channels exist only from API 26; this runs before each connect and each result
        // notification.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager manager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (manager != null) {
            try {
                // Failures here are ignored so the channels below are still created.
                VpnNotifications.deleteLegacyChannel(manager);
                VpnNotifications.deleteStatusChannel(manager);
            } catch (Exception ignore) {
            }
        }

        NotificationChannel silent = VpnNotifications.createSilentChannel();
        VpnNotifications.setChannelDescription(silent);
        VpnNotifications.disableSound(silent);
        VpnNotifications.disableVibration(silent);
        VpnNotifications.hideBadge(silent);

        NotificationChannel alerts = VpnNotifications.createAlertsChannel();
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build();
        Uri defaultSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        alerts.setSound(defaultSound, audioAttributes);

        if (manager != null) {
            manager.createNotificationChannel(silent);
            manager.createNotificationChannel(alerts);
        }
    }

    public final void broadcastStatus(String status, String error) {
        // Refreshes the byte totals first so each Connected broadcast, including each StatusTask
        // tick, carries current counts.
        if ("Connected".equals(status)) {
            updateTrafficStats();
        }

        Intent intent = new Intent("com.ralvatro.digital_vpn.STATUS");
        // Restricts delivery to receivers in this app's own package.
        intent.setPackage(getPackageName());
        intent.putExtra("status", status);
        intent.putExtra("server", serverName);
        intent.putExtra("endpoint", endpoint);
        intent.putExtra("error", error);
        // Elapsed milliseconds: connectedAt 10000 and a clock of 75000 give 65000.
        long duration = connectedAt == 0 ? 0 : System.currentTimeMillis() - connectedAt;
        intent.putExtra("duration", duration);
        intent.putExtra("down", rxBytes);
        intent.putExtra("up", txBytes);
        sendBroadcast(intent);
    }

    public final void showResultNotification(String title, String text) {
        createNotificationChannels();
        Intent openIntent = new Intent(this, com.ralvatro.digital_vpn.MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                1,
                openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = VpnNotifications.createAlertsBuilder(this);
        } else {
            builder = new Notification.Builder(this);
        }
        // Priority and defaults matter before API 26, where no channel sets them; auto-cancel
        // removes the notification when tapped.
        Notification notification = builder
                .setSmallIcon(R.drawable.ic_shield)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setPriority(Notification.PRIORITY_HIGH)
                .setDefaults(Notification.DEFAULT_ALL)
                .build();
        NotificationManager manager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager != null) {
            // Posting again with ID 22 replaces the previous result notification.
            manager.notify(22, notification);
        }
    }

    public final void updateTrafficStats() {
        // Without a tunnel the last totals are kept, so a broadcast after a teardown repeats them.
        if (backend == null || tunnel == null) {
            return;
        }
        try {
            // Sums field a of every peer into the received total and field b into the sent one;
            // with peers of a = 100 and a = 250, rxBytes becomes 350. Both fields are assigned
            // only after both sums, so a failure leaves the earlier totals.
            HashMap peers = ((GoBackend) backend).b(tunnel).a;
            long totalRx = 0;
            long totalTx = 0;
            for (d_2 peer : (Collection<d_2>) peers.values()) {
                totalRx += peer.a;
            }
            for (d_2 peer : (Collection<d_2>) peers.values()) {
                totalTx += peer.b;
            }
            rxBytes = totalRx;
            txBytes = totalTx;
        } catch (Exception ignored) {
        }
    }

}
