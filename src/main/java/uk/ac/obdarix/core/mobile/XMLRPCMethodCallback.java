package uk.ac.obdarix.core.mobile;

/**
 * Callback-action for the xmlrpc-request
 */

public interface XMLRPCMethodCallback {
    /**
     * Receives the raw server result, which may be null.
     */
    void callFinished(Object result);

    void noConnection();
}
