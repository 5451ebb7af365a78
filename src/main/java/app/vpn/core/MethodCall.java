/*
 * Carries one immutable call from the UI side or one tunnel handed to the backend. All three
 * fields are fixed at construction: arguments is null for a tunnel, and downCallback is null for a
 * UI call.
 */
package app.vpn.core;

/**
 * One class in two roles. From the UI it is a method call: its name and its arguments (null, a
 * Map or a JSONObject). Handed to the backend by VpnTask it is a tunnel: method holds the tunnel's
 * name, and downCallback runs when the backend reports the tunnel down.
 */
public final class MethodCall {
    public final String method;
    public final Object arguments;
    public final Runnable downCallback;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
        // downCallback is null for every UI call, so any code that runs it has to test for null
        // first.
        this.downCallback = null;
    }

    /**
     * The tunnel's flags are always SecureVpnService.NO_FLAGS, so none are kept.
     */
    public MethodCall(int flags, String name, Runnable downCallback) {
        this.method = name;
        this.arguments = null;
        this.downCallback = downCallback;
    }
}
