package uk.ac.obdarix.core.mobile;

import android.os.Handler;
import android.util.Log;

import org.xmlrpc.android.XMLRPCClient;
import org.xmlrpc.android.XMLRPCException;
import org.xmlrpc.android.XMLRPCFault;

/*
 * Wrapper class which runs the XMLRPC call in a background thread; the
 * callback is called after the XMLRPC call is completed.
 * <p>
 * If showWarnings is set, the callback's noConnection is called when the
 * call fails.
 */


public class XMLRPCMethod extends Thread {

    public boolean showWarnings;
    private String method;
    private Object[] params;
    private XMLRPCClient client;
    private XMLRPCMethodCallback callBack;
    private Handler handler;

    public XMLRPCMethod(String method, XMLRPCMethodCallback callBack, XMLRPCClient client, boolean showWarnings) {
        this.method = method;
        this.client = client;
        this.showWarnings = showWarnings;
        this.callBack = callBack;
        // The Handler binds to the constructing thread's Looper, so an instance must be built on a
        // thread that has one. Callbacks posted through it run there.
        this.handler = new Handler();
    }

    public void call() {
        call(null);
    }

    /**
     * A Thread can be started only once, so each instance serves a single call. The running flag
     * on the shared client keeps calls on that client one at a time: the worker clears it once its
     * reply is posted, so a caller on the UI thread waits here only for the network.
     */
    public void call(Object[] params) {

        this.params = params;

        //wait until the last thread has been gone away
        while (client.running == true) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        client.running = true;
        this.start();
    }

    public void run() {

        try {

            final Object result = client.callEx(method, params);

            handler.post(new Runnable() {
                @Override
                public void run() {
                    callBack.callFinished(result);
                }
            });
            // Cleared after the post, so the reply runs before that of any later call.
            client.running = false;

        } catch (XMLRPCFault e) {

            handler.post(new Runnable() {
                @Override
                public void run() {
                    // When showWarnings is false, failures are silent but the running flag is
                    // still cleared.
                    if (showWarnings) {
                        callBack.noConnection();
                    }

                    Log.d("Test", "error", e);
                }
            });
            client.running = false;

        } catch (XMLRPCException e) {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    if (showWarnings) {
                        callBack.noConnection();
                    }
                }
            });
            client.running = false;

        } catch (Exception e) {

            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (showWarnings) {
                        callBack.noConnection();
                    }
                }
            });
            client.running = false;
        }
    }
}
