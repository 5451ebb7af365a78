/*
 * Gets one UI method call and answers it through result; tests wait on the result, not on the
 * return.
 */
package handlers;

import app.vpn.core.MethodCall;

import results.MethodResult;

public interface MethodCallHandler {
    void onMethodCall(MethodCall call, MethodResult result);
}
