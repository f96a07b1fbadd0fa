/*
 * Stand-in for the Android XML-RPC client library, which no registry serves: a fault that the
 * server answered.
 */
package org.xmlrpc.android;

public class XMLRPCFault extends XMLRPCException {

	public XMLRPCFault(String message, Throwable cause) {
		super(message, cause);
	}
}
