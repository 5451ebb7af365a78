/*
 * Unit tests of MainActivity and its method-call handling against the sample server files. setUp
 * serves Host.SAMPLE and attaches a sink that stores every status event, so tests can assert on
 * order and on the last event. call waits for each reply. The permission and consent steps are
 * answered by hand, in the order the activity asks for them: notification permission first, then
 * VPN consent.
 */
package com.ralvatro.digital_vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import app.vpn.core.MethodCall;
import app.vpn.core.TunnelConfig;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private MainActivity activity;
    /**
     * Grows by one per status event; tests wait on its size for events sent from worker threads.
     */
    private final List<Map> events = new ArrayList<>();

    @Before
    public void setUp() {
        Host.serve(Host.SAMPLE);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.eventSink = event -> events.add((Map) event);
    }

    private Host.Reply call(String method, Object arguments) throws InterruptedException {
        Host.Reply reply = new Host.Reply();
        activity.methodCallHandler.onMethodCall(new MethodCall(method, arguments), reply);
        Host.await(() -> reply.answered);
        return reply;
    }

    private Host.Reply connect(Map profile) throws InterruptedException {
        return call("connect", Collections.singletonMap("profile", profile));
    }

    private static Map profile(String name, String configFile, String address) {
        return MainActivity.serverToMap(new TunnelConfig("id", name, "", "", "https://servers.example/vpn/" + configFile,
                "", true, address, "", ""));
    }

    private void grantNotifications() {
        // Checking the request code first makes the test fail if connect never asked for the
        // notification permission.
        assertEquals(121, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(121, new String[]{"android.permission.POST_NOTIFICATIONS"},
                new int[]{PackageManager.PERMISSION_GRANTED});
    }

    private void answerConsent(int resultCode) {
        // Answers the consent intent the activity started with request code 120; idling then runs
        // anything onActivityResult posted, such as a Failed event.
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(consent, resultCode, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Serves a folder that holds only vpn/name, until Host.SAMPLE is served again. */
    private void serveFile(String name, String text) throws Exception {
        // Written under vpn/, because profile URLs look for config files there.
        File file = new File(folder.getRoot(), "vpn/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes());
        Host.serve(folder.getRoot());
    }

    private Map lastEvent() {
        return events.get(events.size() - 1);
    }

    @Test
    public void connectAsksPermissionThenStartsTheServiceWithTheLoadedConfig() throws Exception {
        List servers = (List) call("fetchServers", null).value;
        // The first sample server is United States, whose config file is vpn/us-east.conf.
        Host.Reply reply = connect((Map) servers.get(0));
        // connect replies true before any permission is answered; the connection itself waits for
        // the two answers below.
        assertEquals(true, reply.value);
        grantNotifications();
        answerConsent(Activity.RESULT_OK);
        // The service start comes from the VpnTask thread, so the test waits for it.
        Host.await(() -> shadowOf(activity.getApplication()).peekNextStartedService() != null);
        assertEquals("Connecting", events.get(0).get("status"));
        assertEquals("United States", events.get(0).get("server"));
        Intent intent = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals("com.ralvatro.digital_vpn.CONNECT", intent.getAction());
        assertEquals("United States", intent.getStringExtra("server"));
        assertEquals("203.0.113.10:51820", intent.getStringExtra("endpoint"));
        // The service gets the config text itself, byte for byte the sample file, not its URL.
        assertEquals(new String(Files.readAllBytes(new File(Host.SAMPLE, "vpn/us-east.conf").toPath())),
                intent.getStringExtra("config"));
    }

    @Test
    public void aRefusedConsentIsReported() throws Exception {
        connect(profile("Germany", "de-fra.conf", ""));
        grantNotifications();
        // RESULT_CANCELED takes the Failed branch of onActivityResult, so no VpnTask runs and no
        // service start is recorded.
        answerConsent(Activity.RESULT_CANCELED);
        assertEquals("Failed", lastEvent().get("status"));
        assertNull(shadowOf(activity.getApplication()).peekNextStartedService());
    }

    @Test
    public void aConfigThatCannotBeLoadedOrLacksAFieldFails() throws Exception {
        // With the permission granted beforehand and prepare answering null, connect needs no
        // answers from the test and goes straight on to loading the config.
        shadowOf(activity.getApplication()).grantPermissions("android.permission.POST_NOTIFICATIONS");
        ShadowVpnService.setPrepareResult(null);
        // The config has a private key, a peer key and an endpoint but no Address line, so it
        // fails the check for address, endpoint or public key.
        serveFile("no-address.conf", "[Interface]\nPrivateKey = a\n[Peer]\nPublicKey = b\nEndpoint = 192.0.2.1:51820\n");
        try {
            connect(profile("Lab", "no-address.conf", ""));
            // Each attempt gives two events: Connecting, then the failure.
            Host.await(() -> events.size() == 2);
            assertEquals("Could not load VPN config: Invalid WireGuard config: missing address, endpoint, or public key",
                    lastEvent().get("error"));
            // missing.conf is not in the served folder, so the download gets a 404 and the error
            // text contains "HTTP 404".
            connect(profile("Lab", "missing.conf", "10.0.0.2/32"));
            Host.await(() -> events.size() == 4);
            assertEquals("Failed", lastEvent().get("status"));
            assertTrue((String) lastEvent().get("error"), ((String) lastEvent().get("error")).contains("HTTP 404"));
        } finally {
            // Restores the sample folder even when an assertion fails, since serveFile replaced
            // it.
            Host.serve(Host.SAMPLE);
        }
        // Neither failed connect starts the service.
        assertNull(shadowOf(activity.getApplication()).peekNextStartedService());
    }

    @Test
    public void aProfileMapGivesBackTheSameServer() throws Exception {
        // Index 1 of the sample list is the Germany server.
        TunnelConfig server = (TunnelConfig) ServerRepository.parseServers(new String(Files.readAllBytes(
                new File(Host.SAMPLE, "vpn/vpn-files.json").toPath()))).get(1);
        connect(MainActivity.serverToMap(server));
        // Comparing maps rather than objects checks every field that serverToMap carries.
        assertEquals(MainActivity.serverToMap(server), MainActivity.serverToMap(activity.selectedServer));
        assertEquals("Germany", activity.selectedServer.name);
        assertEquals("https://servers.example/vpn/de-fra.conf", activity.selectedServer.configFileUrl);
    }

    @Test
    public void connectWithoutAProfileIsRefused() throws Exception {
        // A call with null arguments has no profile, so it is answered with BAD_ARGS.
        assertEquals("BAD_ARGS", call("connect", null).errorCode);
    }

    @Test
    public void disconnectStartsTheServicesDisconnect() throws Exception {
        // disconnect needs no profile or permission: it replies true and starts the service with
        // the DISCONNECT action.
        assertEquals(true, call("disconnect", null).value);
        assertEquals("com.ralvatro.digital_vpn.DISCONNECT",
                shadowOf(activity.getApplication()).getNextStartedService().getAction());
    }

    @Test
    public void fetchedServersAreCachedAndAnUnreadableCacheGivesNone() throws Exception {
        // Before any fetch, loadCachedServers gives an empty list rather than an error.
        assertEquals(Collections.emptyList(), call("loadCachedServers", null).value);
        List fetched = (List) call("fetchServers", null).value;
        assertEquals(2, fetched.size());
        assertEquals("de-fra", ((Map) fetched.get(1)).get("id"));
        // The cache holds what the fetch returned, so the two lists are equal.
        assertEquals(fetched, call("loadCachedServers", null).value);
        // "{" is not valid JSON, and commit writes synchronously, so the next call reads the
        // broken cache and gets an empty list.
        activity.getSharedPreferences("secure_vpn_server_cache", 0).edit().putString("server_list_json", "{").commit();
        assertEquals(Collections.emptyList(), call("loadCachedServers", null).value);
    }

    @Test
    public void aFailedFetchKeepsTheCache() throws Exception {
        List fetched = (List) call("fetchServers", null).value;
        // An object instead of an array makes parsing fail, so the second fetch replies
        // FETCH_FAILED.
        serveFile("vpn-files.json", "{\"servers\": []}");
        try {
            Host.Reply reply = call("fetchServers", null);
            assertEquals("FETCH_FAILED", reply.errorCode);
        } finally {
            Host.serve(Host.SAMPLE);
        }
        // The failed fetch left the earlier cache as it was.
        assertEquals(fetched, call("loadCachedServers", null).value);
    }

    @Test
    public void anotherMethodIsNotImplemented() throws Exception {
        // A method name the handler does not know is answered with notImplemented.
        assertTrue(call("getStatus", null).notImplemented);
    }

    @Test
    public void statusBroadcastsReachTheSinkOnlyWhileOneListens() {
        // setPackage addresses the broadcast to this app's own receivers.
        Intent status = new Intent("com.ralvatro.digital_vpn.STATUS").setPackage(activity.getPackageName())
                .putExtra("status", "Connected").putExtra("down", 350L);
        activity.sendBroadcast(status);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Connected", lastEvent().get("status"));
        // The long extra arrives as Long 350, and the missing server extra arrives as "".
        assertEquals(350L, lastEvent().get("down"));
        assertEquals("", lastEvent().get("server"));
        // With eventSink null the receiver still gets the broadcast but nothing is recorded, so
        // events stays at one.
        activity.eventSink = null;
        activity.sendBroadcast(status);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, events.size());
    }
}
