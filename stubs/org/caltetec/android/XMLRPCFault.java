// Stand-in for the XML-RPC client library's fault: the server answered with a fault message.
package org.caltetec.android;

public class XMLRPCFault extends XMLRPCException {

	public XMLRPCFault(String message) {
		super(message);
	}
}
