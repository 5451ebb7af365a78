package com.wireguard.android.backend;

import android.content.Context;

import app.vpn.core.MethodCall;

import f1.a_2;
import f1.d_2;

import h1.c_2;

/**
 * Stand-in for the WireGuard backend. The real one drives a kernel tunnel device, which is not
 * rebuilt here: this one keeps which tunnel is up and its config's peers. No traffic flows through
 * it, so the peer counters stay as they are set.
 */
public final class GoBackend implements a_2 {
    private MethodCall upTunnel;
    private Statistics upStatistics;

    /**
     * The context is unused here, whereas WireGuard's GoBackend loads its native wg-go library
     * with it, so one can be built with no native code.
     */
    public GoBackend(Context context) {
    }

    /**
     * State 3 brings the tunnel up with config, taking any other tunnel down first. State 1 takes
     * the tunnel down, if it is up, and reports it down to the tunnel.
     */
    public void c(int state, MethodCall tunnel, c_2 config) {
        MethodCall wentDown = null;
        synchronized (this) {
            if (state == 3) {
                if (upTunnel != null && upTunnel != tunnel) {
                    wentDown = upTunnel;
                }
                upTunnel = tunnel;
                upStatistics = new Statistics();
                for (String publicKey : config.peers) {
                    upStatistics.a.put(publicKey, new d_2());
                }
            } else if (state == 1 && upTunnel == tunnel) {
                wentDown = upTunnel;
                upTunnel = null;
                upStatistics = null;
            }
        }
        if (wentDown != null) {
            wentDown.downCallback.run();
        }
    }

    /**
     * The tunnel's statistics; a tunnel that is not up has no peers.
     */
    public synchronized Statistics b(MethodCall tunnel) {
        return tunnel == upTunnel ? upStatistics : new Statistics();
    }
}
