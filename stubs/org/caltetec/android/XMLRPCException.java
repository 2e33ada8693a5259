// Stand-in for the XML-RPC client library's error: a call that failed, with the failure as its cause.
package org.caltetec.android;

public class XMLRPCException extends Exception {

	public XMLRPCException(String message) {
		super(message);
	}

	public XMLRPCException(Throwable cause) {
		super(cause);
	}
}
