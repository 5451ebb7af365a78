/*
 * Drives a full connect and disconnect as one JUnit test, playing both the UI and the Android
 * host. Every wait goes through await, which idles the main looper in real time and then prints
 * any notification whose title or text has changed, so the output reads as a log of the run. The
 * service field is filled on the first hand-off and reused afterwards, so the disconnect intent
 * reaches the same instance that connected.
 */
package com.ralvatro.digital_vpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.service.notification.StatusBarNotification;

import app.vpn.core.MethodCall;

import com.ralvatro.digital_vpn.vpn.SecureVpnService;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * The README's start: MainActivity under Robolectric, its host. It does the UI's part (listens for
 * status events, calls loadCachedServers, fetchServers, connect with one fetched profile, then
 * disconnect) and the host's part (answers the permission and consent requests, hands each intent
 * started for SecureVpnService to that service, idles the main looper), printing all it sees.
 * -Dvpn.server=ID picks the server (the first by default); -Dvpn.folder=DIR is what the server
 * list stand-in serves (stubs/sample by default).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    private MainActivity activity;
    private ServiceController<SecureVpnService> service;
    /**
     * Last text printed for each notification id; a notification prints again only when its text
     * changes.
     */
    private final Map<Integer, String> shown = new HashMap<>();

    @Test
    public void run() throws Exception {
        // Serving starts before the activity exists, since fetchServers downloads from
        // Host.serve's folder.
        Host.serve(new File(System.getProperty("vpn.folder", Host.SAMPLE.getPath())));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The sink is set before the first call, so no status event is missed; events arrive while
        // await idles the main looper.
        activity.eventSink = event -> System.out.println("status event: " + event);
        // Called only to print the cache's reply; its value is not used.
        call("loadCachedServers", null);
        List<Map> servers = (List<Map>) call("fetchServers", null);
        Map profile = servers.get(0);
        // The first server is the default. Each id matching vpn.server replaces it, so the last
        // match wins, and with no match or no property set the first stays.
        for (Map server : servers) {
            if (server.get("id").equals(System.getProperty("vpn.server"))) {
                profile = server;
            }
        }
        call("connect", Collections.singletonMap("profile", profile));
        System.out.println("host: notification permission asked, granted");
        // Answered without checking that it was asked for; code 121 moves on to VpnService.prepare
        // and consent.
        activity.onRequestPermissionsResult(121, new String[]{"android.permission.POST_NOTIFICATIONS"},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Consent is asked only when prepare returned an intent; otherwise startConnection has
        // already run inside onRequestPermissionsResult.
        if (shadowOf(activity).peekNextStartedActivityForResult() != null) {
            System.out.println("host: VPN consent asked, given");
            shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                    Activity.RESULT_OK, null);
        }
        // VpnTask works on its own thread, so the service intent shows up only after some idling.
        await(() -> shadowOf(activity.getApplication()).peekNextStartedService() != null);
        startService();
        // A non-null statusTimer is the sign used here that the service has taken the connect
        // intent.
        await(() -> service.get().statusTimer != null);
        // The deadline is computed once and captured by the lambda, so about 1.5 s of real time
        // pass while the looper keeps running.
        long ticks = System.currentTimeMillis() + 1500;
        await(() -> System.currentTimeMillis() > ticks);
        // disconnect records a second service intent. Handing it to the same instance and waiting
        // for stopSelf ends the run.
        call("disconnect", null);
        startService();
        await(() -> shadowOf(service.get()).isStoppedBySelf());
    }

    /**
     * The reply may come from another thread, so this waits on the answered flag. The printed line
     * shows an error code and message first, else "not implemented", else the value.
     */
    private Object call(String method, Object arguments) throws InterruptedException {
        Host.Reply reply = new Host.Reply();
        activity.methodCallHandler.onMethodCall(new MethodCall(method, arguments), reply);
        await(() -> reply.answered);
        System.out.println("reply to " + method + ": " + (reply.errorCode != null
                ? reply.errorCode + " " + reply.errorMessage : reply.notImplemented ? "not implemented" : reply.value));
        return reply.value;
    }

    /** Hands the intent started for SecureVpnService to the one service, created on the first. */
    private void startService() {
        Intent intent = shadowOf(activity.getApplication()).getNextStartedService();
        System.out.println("host: " + intent.getAction() + " handed to SecureVpnService");
        if (service == null) {
            // Built with the first intent and created only once; later intents go only through
            // startCommand.
            service = Robolectric.buildService(SecureVpnService.class, intent).create();
        }
        // Every intent gets flags 0 and start id 1.
        service.withIntent(intent).startCommand(0, 1);
        printNotifications();
    }

    private void await(BooleanSupplier done) throws InterruptedException {
        Host.await(done);
        printNotifications();
    }

    private void printNotifications() {
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        for (StatusBarNotification posted : manager.getActiveNotifications()) {
            Notification notification = posted.getNotification();
            String text = notification.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
                    + notification.extras.getCharSequence(Notification.EXTRA_TEXT);
            // put returns the earlier text for that id, so a new id (null) or changed text fails
            // equals, and only those lines print.
            if (!text.equals(shown.put(posted.getId(), text))) {
                System.out.println("notification " + posted.getId() + ": " + text);
            }
        }
    }
}
