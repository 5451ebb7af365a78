/*
 * Drives SecureVpnService under Robolectric with start commands and checks what it reports. Every
 * STATUS broadcast is kept in order in broadcasts, and the tests read its status, error and byte
 * counters. They also check the notifications under ids 21 (the ongoing "Connected to …" one) and
 * 22 (the failure or drop alert) and the service's tunnel, backend and statusTimer fields. start()
 * creates the service once and sends every later command to that same instance, so each step sees
 * the state the earlier ones left. Results arrive asynchronously, so each check first waits
 * through Host.await for the broadcast or stop it depends on.
 */
package com.ralvatro.digital_vpn.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.ralvatro.digital_vpn.Host;
import com.wireguard.android.backend.GoBackend;

import f1.d_2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class SecureVpnServiceTest {
    /**
     * One [Interface] and two [Peer] sections, so the backend keeps two peer counters; the first
     * test adds 100 and 7 to each and expects the sums 200 and 14.
     */
    private static final String CONFIG = "[Interface]\nPrivateKey = cHJpdmF0ZQ==\nAddress = 10.8.0.2/32\n"
            + "[Peer]\nPublicKey = cGVlcjE=\nEndpoint = 192.0.2.1:51820\n[Peer]\nPublicKey = cGVlcjI=\n";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The full status history of the test, in arrival order and never cleared, so tests can assert
     * the exact sequence or look at the last entry.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Null until the first start(); after that every command goes through this one controller.
     */
    private ServiceController<SecureVpnService> controller;
    private SecureVpnService service;

    @Before
    public void listen() {
        // Registered before any command is sent, so the first "Connecting" broadcast is not
        // missed.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter("com.ralvatro.digital_vpn.STATUS"), Context.RECEIVER_NOT_EXPORTED);
    }

    @After
    public void tearDown() {
        // A connected service keeps reporting each second until this timer stops, so it is
        // cancelled here. The null check covers a service never started and one that already
        // cleared its timer, as a disconnect does.
        if (service != null && service.statusTimer != null) {
            service.statusTimer.cancel();
        }
    }

    /**
     * All three extras are put even when null, and the endpoint is the same fixed address for
     * every command; a disconnect passes null server and config.
     */
    private void start(String action, String server, String config) {
        Intent intent = new Intent(app, SecureVpnService.class).setAction(action)
                .putExtra("server", server).putExtra("endpoint", "192.0.2.1:51820").putExtra("config", config);
        if (controller == null) {
            // create() runs onCreate only on the first call; later calls reuse the controller and
            // only swap the intent, so state carries over between commands.
            controller = Robolectric.buildService(SecureVpnService.class, intent).create();
            service = controller.get();
        }
        controller.withIntent(intent).startCommand(0, 1);
    }

    private List<String> statuses() {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : broadcasts) {
            statuses.add(intent.getStringExtra("status"));
        }
        return statuses;
    }

    private Intent lastStatus() {
        // Needs at least one broadcast received, or get(-1) throws.
        return broadcasts.get(broadcasts.size() - 1);
    }

    private Notification notification(int id) {
        // Robolectric gives null for an id that was never posted or has been cancelled, which the
        // tests use to prove a notification is gone.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    private static String text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private void connect() throws InterruptedException {
        start("com.ralvatro.digital_vpn.CONNECT", "United States", CONFIG);
        // Checks the whole history rather than the last entry, because "Connected" broadcasts keep
        // coming each second and later ones may already be queued.
        Host.await(() -> statuses().contains("Connected"));
    }

    @Test
    public void connectBringsTheTunnelUpAndReportsSummedCountersEachSecond() throws Exception {
        connect();
        assertEquals("Connecting", statuses().get(0));
        // The space in "United States" comes out as a hyphen in the tunnel's method name.
        assertEquals("United-States", service.tunnel.method);
        Notification connected = notification(21);
        assertEquals("Connected to United States", text(connected));
        assertEquals("Disconnect", connected.actions[0].title.toString());
        // The count so far, so the wait below needs a broadcast made after the counters changed.
        int sent = statuses().size();
        // The backend's statistics for this tunnel hold one counter per peer of CONFIG, two here;
        // the loop raises a by 100 and b by 7 in each.
        for (d_2 peer : ((GoBackend) service.backend).b(service.tunnel).a.values()) {
            peer.a += 100;
            peer.b += 7;
        }
        Host.await(() -> statuses().size() > sent);
        assertEquals("Connected", lastStatus().getStringExtra("status"));
        // down sums field a over both peers, 100 + 100 = 200, and up sums field b, 7 + 7 = 14, so
        // the service reports totals, not one peer.
        assertEquals(200L, lastStatus().getLongExtra("down", -1));
        assertEquals(14L, lastStatus().getLongExtra("up", -1));
    }

    @Test
    public void disconnectTakesTheTunnelDownWithoutAnAlert() throws Exception {
        connect();
        start("com.ralvatro.digital_vpn.DISCONNECT", null, null);
        Host.await(() -> "Disconnected".equals(lastStatus().getStringExtra("status")));
        // The broadcast alone is not enough: the service must also stop itself.
        Host.await(() -> shadowOf(service).isStoppedBySelf());
        assertNull(service.tunnel);
        assertNull(notification(21));
        // A disconnect the user asked for must not leave the failure alert behind.
        assertNull(notification(22));
        assertFalse(statuses().contains("Failed"));
    }

    @Test
    public void aDisconnectTappedWhileConnectingRunsAfterTheConnect() throws Exception {
        start("com.ralvatro.digital_vpn.CONNECT", "United States", CONFIG);
        // Sent right after the connect, before that connect has finished.
        start("com.ralvatro.digital_vpn.DISCONNECT", null, null);
        Host.await(() -> shadowOf(service).isStoppedBySelf() && "Disconnected".equals(lastStatus().getStringExtra("status")));
        // The exact order shows the disconnect waited for the connect to finish instead of cutting
        // it short or failing it.
        assertEquals(Arrays.asList("Connecting", "Connected", "Disconnected"), statuses());
        assertNull(service.tunnel);
        assertNull(service.statusTimer);
        assertNull(notification(22));
    }

    @Test
    public void aConfigThatIsEmptyOrNotWireGuardFails() throws Exception {
        // Blank server and empty config; as the assertion below shows, a blank name is reported as
        // United States.
        start("com.ralvatro.digital_vpn.CONNECT", " ", "");
        // The worker posts the alert and leaves the foreground after its "Failed" broadcast.
        Host.await(() -> "Failed".equals(lastStatus().getStringExtra("status")) && shadowOf(service).isForegroundStopped());
        assertEquals("Could not connect to United States: WireGuard config is empty", lastStatus().getStringExtra("error"));
        // A second attempt on the same service, with a line outside any section, which the config
        // parser rejects.
        start("com.ralvatro.digital_vpn.CONNECT", "Lab", "Address = 10.8.0.2/32");
        // Two broadcasts for each failed attempt make four in all.
        Host.await(() -> statuses().size() == 4 && shadowOf(service).isForegroundStopped());
        // The text after the prefix comes from the parser, so only the prefix is checked, and the
        // full message is shown if the check fails.
        assertTrue(lastStatus().getStringExtra("error"), lastStatus().getStringExtra("error").startsWith("Could not connect to Lab: "));
        assertEquals("VPN connection failed", notification(22).extras.getString(Notification.EXTRA_TITLE));
        assertNull(service.tunnel);
    }

    @Test
    public void theTunnelGoingDownUnaskedIsReported() throws Exception {
        connect();
        ((GoBackend) service.backend).c(1, service.tunnel, null);
        // The call above takes the tunnel down without the service asking: in GoBackend.c, state 1
        // on the up tunnel clears it and runs its downCallback, and the wait here is for the alert
        // that follows.
        Host.await(() -> notification(22) != null);
        assertEquals("VPN disconnected", notification(22).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("United States disconnected unexpectedly.", text(notification(22)));
        assertTrue(statuses().contains("Disconnected"));
    }
}
