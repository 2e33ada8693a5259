// Stand-in for the XML-RPC client library the app was built with: it hands each call to Apache XML-RPC.
package org.caltetec.android;

import java.net.MalformedURLException;
import java.net.URI;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

public class XMLRPCClient {

	private XmlRpcClient client = new XmlRpcClient();

	public XMLRPCClient(URI uri) {
		XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
		try {
			config.setServerURL(uri.toURL());
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException(e);
		}
		client.setConfig(config);
	}

	// a fault from the server comes without a cause, a failed connection with one
	public Object callEx(String method, Object[] params) throws XMLRPCException {
		try {
			return client.execute(method, params);
		} catch (XmlRpcException e) {
			if (e.getCause() == null)
				throw new XMLRPCFault(e.getMessage());
			throw new XMLRPCException(e.getCause());
		}
	}
}
