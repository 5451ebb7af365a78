/*
 * Hosts the app. onCreate builds the server repository, registers a receiver for the app's status
 * broadcasts and hands UI method calls to VpnMethodHandler. A connect then waits on two answers
 * delivered back here. The notification permission result (121) leads to the VPN consent request
 * (120). Once consent is given, or is not needed because prepare returns null, a VpnTask thread
 * starts on selectedServer. Status events reach the UI through ListenerNotifier posts on the
 * main-looper handler, and selectedServer is the state that connect and these callbacks share.
 */
package com.ralvatro.digital_vpn;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import app.vpn.ListenerNotifier;
import app.vpn.StatusReceiver;
import app.vpn.VpnMethodHandler;
import app.vpn.VpnNotifications;
import app.vpn.VpnTask;
import app.vpn.core.TunnelConfig;

import handlers.EventSink;
import handlers.MethodCallHandler;

import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;

/**
 * The app's start. The UI side calls methodCallHandler and sets eventSink to receive status
 * events; both run on the main thread.
 */
public class MainActivity extends Activity {
    public EventSink eventSink;
    /**
     * Bound to the main looper, so events posted by sendStatus from any thread reach the sink on
     * the main thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public ServerRepository repository;
    /**
     * Set by the connect call and null until then; startConnection does nothing while it stays
     * null.
     */
    public TunnelConfig selectedServer;
    public MethodCallHandler methodCallHandler;
    private StatusReceiver statusReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        repository = new ServerRepository(this);
        statusReceiver = new StatusReceiver(this);
        // Only broadcasts with exactly this action reach statusReceiver; the tests' status
        // broadcasts use the same string.
        IntentFilter filter = new IntentFilter("com.ralvatro.digital_vpn.STATUS");
        // The not-exported flag exists from API 33.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            VpnNotifications.registerReceiverCompat(this, statusReceiver, filter);
        } else {
            registerReceiver(statusReceiver, filter);
        }
        methodCallHandler = new VpnMethodHandler(this);
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate, so the receiver stops delivering events once
        // the activity is gone.
        unregisterReceiver(statusReceiver);
        super.onDestroy();
    }

    /**
     * The notification permission's answer (121) goes on to the VPN consent step whatever it is,
     * and consent (120) granted starts the connection.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 121) {
            // prepare returns null when this app already holds VPN consent; the consent screen is
            // then skipped and the connection starts at once.
            Intent prepareIntent = VpnService.prepare(this);
            if (prepareIntent != null) {
                startActivityForResult(prepareIntent, 120);
            } else {
                startConnection();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 120) {
            if (resultCode == RESULT_OK) {
                startConnection();
            } else {
                // Any result other than RESULT_OK, including RESULT_CANCELED from the user backing
                // out, is reported as Failed, and no VpnTask starts.
                sendStatus("Failed", "VPN permission was denied");
            }
        }
    }

    private void startConnection() {
        // Read into a local once, so the null check and the VpnTask see the same server even if
        // selectedServer changes meanwhile.
        TunnelConfig tunnelConfig = selectedServer;
        if (tunnelConfig != null) {
            // Sent before the thread starts, so Connecting is always the first event of a connect;
            // MainActivityTest checks events.get(0) for it.
            sendStatus("Connecting", "");
            // VpnTask type 0 runs the connection on its own thread, so this method returns without
            // waiting for it.
            new Thread(new VpnTask(0, this, tunnelConfig)).start();
        }
    }

    /**
     * Sends a status event with the same keys as StatusReceiver's, for the selected server, with
     * the counters at 0.
     */
    public final void sendStatus(String status, String error) {
        TunnelConfig server = selectedServer;
        // With no server selected, server and endpoint fall back to "". duration, down and up are
        // Long zeros, so the UI gets the same types as from status broadcasts, where a down of
        // 350L arrives as 350L.
        Map map = MapsKt.mapOf(new Pair[]{new Pair("status", status),
                new Pair("server", server != null ? server.name : ""),
                new Pair("endpoint", server != null ? server.endpoint : ""),
                new Pair("error", error),
                new Pair("duration", 0L),
                new Pair("down", 0L),
                new Pair("up", 0L)});
        // Posting to the main-looper handler, rather than calling the sink directly, lets
        // sendStatus be called from any thread.
        handler.post(new ListenerNotifier(this, map, 0));
    }

    /**
     * The profile map that connect reads back.
     */
    public static Map serverToMap(TunnelConfig server) {
        // The keys match those that parseServers and connect read, so a map made here and read
        // back gives an equal server, as aProfileMapGivesBackTheSameServer checks.
        return MapsKt.mapOf(new Pair[]{new Pair("id", server.id),
                new Pair("name", server.name),
                new Pair("country", server.country),
                new Pair("city", server.city),
                new Pair("configFileUrl", server.configFileUrl),
                new Pair("ip", server.ip),
                new Pair("address", server.address),
                new Pair("endpoint", server.endpoint),
                new Pair("publicKey", server.publicKey)});
    }
}
