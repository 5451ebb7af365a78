/*
 * Timer task that, on each tick of the service's status timer, refreshes the byte totals and
 * broadcasts a Connected status with the current duration.
 */
package app.vpn.core;

import com.ralvatro.digital_vpn.vpn.SecureVpnService;

import java.util.TimerTask;

public final class StatusTask extends TimerTask {
   public final SecureVpnService secureVpnService;

    @Override
    public final void run() {
        SecureVpnService service = this.secureVpnService;
        service.updateTrafficStats();
        service.broadcastStatus("Connected", "");
    }

    public StatusTask(SecureVpnService secureVpnService) {
        super();
         this.secureVpnService = secureVpnService;
    }
}
