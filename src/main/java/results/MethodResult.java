/*
 * Each of the three methods is a final answer; Host.Reply sets answered in every one.
 */
package results;

/**
 * The reply to one method call, handed in by the UI side with the call.
 */
public interface MethodResult {
    void success(Object result);

    void error(String errorCode, String errorMessage, Object errorDetails);

    void notImplemented();
}
