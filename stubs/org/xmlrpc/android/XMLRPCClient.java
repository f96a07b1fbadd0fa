/*
 * Stand-in for the Android XML-RPC client library, which no registry serves. The calls are made
 * by Apache XML-RPC's client; an array that the server answers comes back as an ArrayList.
 */
package org.xmlrpc.android;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.apache.xmlrpc.client.XmlRpcClientException;
import org.apache.xmlrpc.client.XmlRpcHttpTransportException;

public class XMLRPCClient {

	/**
	 * Set by callers while a call on this client is under way, and read from other threads.
	 */
	public volatile boolean running;

	private final URI uri;

	public XMLRPCClient(URI uri) {
		this.uri = uri;
	}

	public Object callEx(String method, Object[] params) throws XMLRPCException {
		try {
			XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
			config.setServerURL(uri.toURL());
			XmlRpcClient client = new XmlRpcClient();
			client.setConfig(config);
			Object result = client.execute(method, params == null ? new Object[0] : params);
			return result instanceof Object[] ? new ArrayList<Object>(Arrays.asList((Object[]) result)) : result;
		} catch (XmlRpcClientException | XmlRpcHttpTransportException e) {
			throw new XMLRPCException(e.getMessage(), e);
		} catch (XmlRpcException e) {
			throw new XMLRPCFault(e.getMessage(), e);
		} catch (Exception e) {
			throw new XMLRPCException("Cannot call " + uri, e);
		}
	}
}
