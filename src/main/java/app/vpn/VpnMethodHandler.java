/*
 * Dispatches method calls by name, replying through the MethodResult, and also unpacks key-event
 * replies. Connect stores the chosen profile on the activity as a TunnelConfig and replies true at
 * once. It then passes the permission and VPN consent checks before a VpnTask loads the config on
 * a new thread. Disconnect sends an action to the VPN service, and the two server-list calls read
 * the cache or download through the repository. The owner field is cast differently by each entry
 * point, so one instance serves only one of the two roles.
 */
package app.vpn;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;
import android.util.Log;

import com.ralvatro.digital_vpn.MainActivity;
import com.ralvatro.digital_vpn.ServerRepository;
import com.ralvatro.digital_vpn.vpn.SecureVpnService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import app.vpn.core.MethodCall;
import app.vpn.core.TunnelConfig;

import handlers.KeyEventReplyHandler;
import handlers.MethodCallHandler;

import keys.KeyEventCallback;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONException;
import org.json.JSONObject;

import results.MethodResult;

public final class VpnMethodHandler implements MethodCallHandler, KeyEventReplyHandler {
    /**
     * Cast to MainActivity in onMethodCall and, in onKeyEventHandled, to a VpnMethodHandler whose
     * own owner is a KeyEventCallback. A wrong type fails with ClassCastException.
     */
    public final Object owner;

    public VpnMethodHandler(Object owner) {
        this.owner = owner;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodResult result) {
        final MainActivity activity = (MainActivity) this.owner;
        Intrinsics.checkNotNullParameter(call, "call");
        String method = call.method;
        // A null method name throws NullPointerException at this switch, and unknown names fall
        // through to notImplemented.
        switch (method) {
            case "connect": {
                final Object args = call.arguments;
                Object value;
                // Arguments may be a Map or a JSONObject, and any other non-null type throws
                // ClassCastException. Null arguments end up reported as a missing profile.
                if (args == null) {
                    value = null;
                } else if (args instanceof Map) {
                    value = ((Map) args).get("profile");
                } else if (args instanceof JSONObject) {
                    value = ((JSONObject) args).opt("profile");
                } else {
                    throw new ClassCastException();
                }
                // The profile itself must be a Map, so a JSONObject profile fails this cast.
                Map profile = (Map) value;
                if (profile == null) {
                    result.error("BAD_ARGS", "Profile is required", null);
                } else {
                    Object id = profile.get("id");
                    Object name = profile.get("name");
                    Object country = profile.get("country");
                    Object city = profile.get("city");
                    Object configFileUrl = profile.get("configFileUrl");
                    Object ip = profile.get("ip");
                    Object address = profile.get("address");
                    Object endpoint = profile.get("endpoint");
                    Object publicKey = profile.get("publicKey");
                    // A field that is missing or not a String falls back to a default: "VPN
                    // Server" for the name and an empty string for the rest. For example, a
                    // profile of {"name": 5} yields the name "VPN Server". The seventh argument is
                    // always true.
                    activity.selectedServer = new TunnelConfig(
                            id instanceof String ? (String) id : "",
                            name instanceof String ? (String) name : "VPN Server",
                            country instanceof String ? (String) country : "",
                            city instanceof String ? (String) city : "",
                            configFileUrl instanceof String ? (String) configFileUrl : "",
                            ip instanceof String ? (String) ip : "",
                            true,
                            address instanceof String ? (String) address : "",
                            endpoint instanceof String ? (String) endpoint : "",
                            publicKey instanceof String ? (String) publicKey : "");
                    // The reply comes before the permission and consent checks, so true only means
                    // the profile was stored, not that the tunnel is up.
                    result.success(true);
                    // On API 33 and later, notification permission is asked for first (request
                    // code 121).
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                            && activity.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
                        activity.requestPermissions(new String[] {"android.permission.POST_NOTIFICATIONS"}, 121);
                    } else {
                        // prepare returns an Intent while the user has not yet granted VPN consent
                        // and null once it is granted. Only in the null case does the connection
                        // start here.
                        Intent prepareIntent = VpnService.prepare(activity);
                        if (prepareIntent != null) {
                            activity.startActivityForResult(prepareIntent, 120);
                        } else {
                            TunnelConfig tunnelConfig = activity.selectedServer;
                            if (tunnelConfig != null) {
                                activity.sendStatus("Connecting", "");
                                // Config loading and checking run off the main thread in VpnTask
                                // type 0, which posts the service start back to the handler.
                                new Thread(new VpnTask(0, activity, tunnelConfig)).start();
                            }
                        }
                    }
                }
                break;
            }
            case "disconnect": {
                // Replies true as soon as the disconnect action is sent, without waiting for the
                // service.
                Intent intent = new Intent(activity, SecureVpnService.class);
                intent.setAction("com.ralvatro.digital_vpn.DISCONNECT");
                activity.startService(intent);
                result.success(true);
                break;
            }
            case "loadCachedServers": {
                ServerRepository repository = activity.repository;
                if (repository != null) {
                    String cached = repository.context.getSharedPreferences("secure_vpn_server_cache", Context.MODE_PRIVATE)
                            .getString("server_list_json", "");
                    ArrayList servers;
                    // An empty cache and a cache that fails to parse both give an empty list
                    // rather than an error.
                    if (cached.isEmpty()) {
                        servers = new ArrayList<>();
                    } else {
                        try {
                            servers = ServerRepository.parseServers(cached);
                        } catch (JSONException e) {
                            servers = new ArrayList<>();
                        }
                    }
                    ArrayList list = new ArrayList<>(servers.size());
                    Iterator it = servers.iterator();
                    while (it.hasNext()) {
                        final TunnelConfig tunnelConfig = (TunnelConfig) it.next();
                        Map profileMap = MainActivity.serverToMap(tunnelConfig);
                        list.add(profileMap);
                    }
                    result.success(list);
                } else {
                    // The Kotlin helper always throws, so throw null is not reached.
                    Intrinsics.throwUninitializedPropertyAccessException("repository");
                    throw null;
                }
                break;
            }
            case "fetchServers":
                // The reply is made later, through VpnTask type 3 or type 4 posted to the handler.
                new Thread(new VpnTask(1, activity, result)).start();
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    @Override
    public void onKeyEventHandled(Object reply) {
        VpnMethodHandler handler = (VpnMethodHandler) this.owner;
        // A null reply, or one whose handled field is missing or not boolean, counts as false. The
        // result is then passed to the KeyEventCallback held by the wrapped handler's owner.
        boolean handled = false;
        if (reply != null) {
            try {
                handled = ((JSONObject) reply).getBoolean("handled");
            } catch (JSONException e) {
                Log.e("KeyEventChannel", "Unable to unpack JSON message: " + e);
                handled = false;
            }
        }
        ((KeyEventCallback) handler.owner).onResult(handled);
    }
}
