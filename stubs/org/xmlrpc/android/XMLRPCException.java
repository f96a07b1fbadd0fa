/*
 * Stand-in for the Android XML-RPC client library, which no registry serves: a call that could
 * not be made or answered.
 */
package org.xmlrpc.android;

public class XMLRPCException extends Exception {

	public XMLRPCException(String message, Throwable cause) {
		super(message, cause);
	}
}
