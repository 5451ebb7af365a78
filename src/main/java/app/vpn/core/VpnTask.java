/*
 * Runnable that performs one step of the tunnel lifecycle for SecureVpnService, reading and
 * writing its public fields directly. Actions 0 and 1 are queued on the service's single worker
 * thread to tear the tunnel down or bring it up. The connect path builds a third task with action
 * 2 and hands it to the new MethodCall; that action reports a tunnel that stopped without a
 * requested stop, and stopRequested is what tells the two apart.
 */
package app.vpn.core;

import com.ralvatro.digital_vpn.vpn.SecureVpnService;
import com.wireguard.android.backend.GoBackend;

import h1.c_2;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Timer;

public final class VpnTask implements Runnable {

  /**
   * 0 tears down, 1 connects, and every other value runs the unexpected-stop branch.
   */
  public final int action;

  public static final int ACTION_CONNECT = 1;
  public static final int ACTION_DISCONNECT = 0;

  public final SecureVpnService service;

    public VpnTask(SecureVpnService service, int action) {
        this.action = action;

        this.service = service;
    }



    @Override
    public final void run() {
        SecureVpnService service2 = this.service;
        switch (this.action) {
            case ACTION_DISCONNECT:
                // Set by every teardown, also one after a connect or at destroy, so stopping the
                // tunnel here is not reported as an unexpected disconnect.
                service2.stopRequested = true;
                service2.configText = "";
                // Cancelling the timer first keeps StatusTask from broadcasting Connected after
                // the Disconnected below.
                if (service2.statusTimer != null) {
                    service2.statusTimer.cancel();
                    service2.statusTimer = null;
                }
                if (service2.backend != null && service2.tunnel != null) {
                    // Backend errors are swallowed so the rest of the teardown, including
                    // stopSelf, still runs.
                    try {
                        ((GoBackend) service2.backend).c(1, service2.tunnel, null);
                    } catch (Exception unused) {
                    }
                }
                service2.tunnel = null;
                service2.broadcastStatus("Disconnected", "");
                service2.removeNotification();
                service2.stopSelf();
                return;
            case ACTION_CONNECT:
                Exception e;
                try {
                    // A blank or missing config was stored as "" by onStartCommand, so this sends
                    // it down the failure path below with that message.
                    if (service2.configText.isEmpty()) {
                        throw new IOException("WireGuard config is empty");
                    }
                    String serverName = service2.serverName;
                    // Characters outside letters, digits and _=+.- become '-', so "United States"
                    // gives "United-States"; a name of only spaces trims to "" and falls back to
                    // secure-vpn below.
                    String tunnelName = serverName == null ?
                            "secure-vpn":
                            serverName.trim().replaceAll("[^A-Za-z0-9_=+.-]", "-");
                    // Set before the old tunnel is stopped, so its down report is not treated as
                    // unexpected; it stays set if the bring-up fails.
                    service2.stopRequested = true;
                    if (service2.statusTimer != null) {
                        service2.statusTimer.cancel();
                        service2.statusTimer = null;
                    }
                    if (service2.backend != null && service2.tunnel != null) {
                        try {
                            ((GoBackend) service2.backend).c(1, service2.tunnel, null);
                        } catch (Exception unused) {
                        }
                    }
                    service2.tunnel = null;
                    c_2 config = c_2.a(new ByteArrayInputStream(
                            service2.configText.getBytes(StandardCharsets.UTF_8)));
                    // Cleared as soon as it is parsed; the failure path clears it too, so the text
                    // is not kept after either outcome.
                    service2.configText = "";
                    // The backend is created once and reused by later connects.
                    if (service2.backend == null) {
                        service2.backend = new GoBackend(service2.getApplicationContext());
                    }
                    service2.tunnel = new MethodCall(
                            SecureVpnService.NO_FLAGS,
                            tunnelName.isEmpty() ? "secure-vpn" : tunnelName,
                            new VpnTask(service2, 2));
                    ((GoBackend) service2.backend).c(3, service2.tunnel, config);

                    // Cleared only after the backend call returns, so from here on a tunnel drop
                    // is reported.
                    service2.stopRequested = false;
                    service2.connectedAt = System.currentTimeMillis();
                    service2.rxBytes = 0;
                    service2.txBytes = 0;
                    if (service2.statusTimer != null) {
                        service2.statusTimer.cancel();
                        service2.statusTimer = null;
                    }
                    service2.statusTimer = new Timer();
                    // First tick one second from now, then every second, on the Timer's own
                    // thread.
                    service2.statusTimer.scheduleAtFixedRate(new StatusTask(service2), 1000, 1000);
                    // Reposts the status notification, replacing the "Connecting" text.
                    service2.startForeground(SecureVpnService.NOTIFICATION_ID, service2
                            .buildNotification("Connected to " + service2.serverName));
                    service2.broadcastStatus("Connected", "");
                    return;
                } catch (Exception e2) {
                    e = e2;
                }
                service2.configText = "";
                String message = e.getMessage();
                // A null or blank message falls back to the class name, e.g. "Could not connect to
                // United States: IOException".
                if (message == null || message.trim().isEmpty()) {
                    message = e.getClass().getSimpleName();
                }
                String error = "Could not connect to " + service2.serverName + ": " + message;
                service2.broadcastStatus("Failed", error);
                service2.showResultNotification("VPN connection failed", error);
                // Removes the Connecting notification; the failure notification posted above uses
                // another ID and stays.
                service2.stopForeground(true);
                service2.stopSelf();
                return;
            default:
                // The tunnel went down; report it unless a stop was requested.
                if (!service2.stopRequested) {
                    if (service2.statusTimer != null) {
                        service2.statusTimer.cancel();
                        service2.statusTimer = null;
                    }
                    service2.broadcastStatus("Disconnected", "");
                    service2.showResultNotification("VPN disconnected",
                            service2.serverName + " disconnected unexpectedly.");
                    service2.removeNotification();
                    service2.stopSelf();
                    return;
                }
                return;
        }
    }
}
