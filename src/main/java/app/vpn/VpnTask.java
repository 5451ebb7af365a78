/*
 * Runs one of six actions chosen by type, with target and payload cast to the types that branch
 * expects. Type 0 runs on a worker thread: it loads and checks a server config, then posts type 2
 * to start the VPN service on the handler. Type 1 downloads and caches the server list, then posts
 * type 3 with the maps or type 4 with the exception, so the MethodResult is answered on the
 * handler thread. Any other type passes a Typeface to a FontCallback.
 */
package app.vpn;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;

import com.ralvatro.digital_vpn.MainActivity;
import com.ralvatro.digital_vpn.ServerRepository;
import com.ralvatro.digital_vpn.vpn.SecureVpnService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import kotlin.jvm.internal.Intrinsics;

import app.vpn.core.TunnelConfig;

import results.MethodResult;

import widgets.FontCallback;

public final class VpnTask implements Runnable {
    public final int type;
    public final Object target;
    public final Object payload;

    public VpnTask(int type, Object target, Object payload) {
        this.type = type;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0: {
                final MainActivity mainActivity = (MainActivity) this.target;
                final TunnelConfig tunnelConfig = (TunnelConfig) this.payload;
                try {
                    // An unset repository throws a RuntimeException, so it also ends as a Failed
                    // status through the catch below.
                    if (mainActivity.repository == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("repository");
                        throw null;
                    }
                    // The loaded config text is parsed, so the checks below run on what
                    // the service will actually receive.
                    String configText = ServerRepository.loadConfig(tunnelConfig);
                    TunnelConfig tunnelConfig2 = tunnelConfig.parse(configText);

                    String targetEndpoint = tunnelConfig2.endpoint;

                    // All three fields must be non-empty after parsing. An empty field is raised
                    // as an IOException and so reaches the same Failed status as a load error.
                    if (tunnelConfig2.address.isEmpty() || targetEndpoint.isEmpty() || tunnelConfig2.publicKey.isEmpty()) {
                        throw new IOException("Invalid WireGuard config: missing address, endpoint, or public key");
                    } else {
                        Intent intent = new Intent(mainActivity, SecureVpnService.class);
                        intent.setAction("com.ralvatro.digital_vpn.CONNECT");
                        intent.putExtra("server", tunnelConfig2.name);
                        intent.putExtra("endpoint", targetEndpoint);
                        // The service gets the raw config text, with the server name and endpoint
                        // as separate extras.
                        intent.putExtra("config", configText);
                        // The service start is posted back to the handler rather than done on this
                        // worker thread.
                        mainActivity.handler.post(new VpnTask(2, mainActivity, intent));
                    }
                } catch (Exception th) {
                    String message = th.getMessage();
                    if (message == null) {
                        // An exception without a message falls back to its class name. For
                        // example, a bare IOException gives "Could not load VPN config:
                        // IOException".
                        message = th.getClass().getSimpleName();
                    }
                    mainActivity.sendStatus("Failed", "Could not load VPN config: " + message);
                }
                break;
            }
            case 1: {
                final MainActivity activity = (MainActivity) this.target;
                final MethodResult result = (MethodResult) this.payload;
                try {
                    ServerRepository repository = activity.repository;
                    if (repository == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("repository");
                        throw null;
                    }
                    String text = ServerRepository.download("https://servers.example/vpn/vpn-files.json");
                    // Parsing comes before the cache write, so a download that does not parse
                    // never replaces the cached list.
                    ArrayList fetched = ServerRepository.parseServers(text);
                    SharedPreferences preferences = repository.context.getSharedPreferences("secure_vpn_server_cache", Context.MODE_PRIVATE);
                    // apply() writes asynchronously, and loadCachedServers reads this same
                    // preferences file and key.
                    preferences.edit().putString("server_list_json", text).apply();
                    ArrayList results = new ArrayList<>(fetched.size());
                    Iterator it = fetched.iterator();
                    while (it.hasNext()) {
                        TunnelConfig next = (TunnelConfig) it.next();
                        results.add(MainActivity.serverToMap(next));
                    }
                    // Types 3 and 4 take the MethodResult as their target, while types 0 to 2 take
                    // the activity.
                    activity.handler.post(new VpnTask(3, result, results));
                } catch (Exception th2) {
                    activity.handler.post(new VpnTask(4, result, th2));
                }
                break;
            }
            case 2: {
                final MainActivity activity = (MainActivity) this.target;
                final Intent intent = (Intent) this.payload;
                // From API 26 on, the start goes through startForegroundService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    VpnNotifications.startForegroundCompat(activity, intent);
                } else {
                    activity.startService(intent);
                }
                break;
            }
            case 3: {
                MethodResult result = (MethodResult) this.target;
                result.success(this.payload);
                break;
            }
            case 4: {
                MethodResult result = (MethodResult) this.target;
                Exception th = (Exception) this.payload;
                String message = th.getMessage();
                if (message == null) {
                    message = th.getClass().getSimpleName();
                }
                // Failures are reported as FETCH_FAILED with the message or class name, and no
                // details object is sent.
                result.error("FETCH_FAILED", message, null);
                break;
            }
            default: {
                FontCallback fontCallback = (FontCallback) this.target;
                // Every type outside 0 to 4 is treated as a font callback.
                Typeface typeface = (Typeface) this.payload;
                fontCallback.onFontLoaded(typeface);
                break;
            }
        }
    }
}
