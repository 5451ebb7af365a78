package app.vpn.core;

/**
 * One class in two roles. From the UI it is a method call: its name and its arguments (null, a
 * Map or a JSONObject). Handed to the backend by VpnTask it is a tunnel: method holds the tunnel's
 * name, and downCallback runs when the backend reports the tunnel down.
 */
public final class MethodCall {
    public final String method;
    public final Object arguments;
    public final int flags;
    public final Runnable downCallback;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
        this.flags = 0;
        this.downCallback = null;
    }

    public MethodCall(int flags, String name, Runnable downCallback) {
        this.method = name;
        this.arguments = null;
        this.flags = flags;
        this.downCallback = downCallback;
    }
}
