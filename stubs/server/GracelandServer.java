// Stand-in for the Graceland server: serves login and sendFb over XML-RPC and TLS on this machine,
// with the key in stubs/server.p12 (password "graceland", for 127.0.0.1 and localhost),
// port 8887 unless the first argument says otherwise, for the users in stubs/users.txt.
package server;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.webserver.WebServer;

public class GracelandServer {

	// each user is "id name password"
	static List<String> users;

	public static void main(String[] args) throws Exception {
		users = Files.readAllLines(Paths.get("stubs/users.txt"));
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(KeyStore.getInstance(new File("stubs/server.p12"), "graceland".toCharArray()),
				"graceland".toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keys.getKeyManagers(), null, null);
		WebServer web = new WebServer(args.length > 0 ? Integer.parseInt(args[0]) : 8887) {
			@Override
			protected ServerSocket createServerSocket(int port, int backlog, InetAddress address)
					throws IOException {
				return tls.getServerSocketFactory().createServerSocket(port, backlog, address);
			}
		};
		web.getXmlRpcServer().setHandlerMapping(name -> request -> {
			if (name.equals("login"))
				return login((String) request.getParameter(0), (String) request.getParameter(1));
			if (name.equals("sendFb"))
				return sendFb((String) request.getParameter(0), (String) request.getParameter(1),
						(String) request.getParameter(2));
			throw new XmlRpcException("No such method: " + name);
		});
		web.start();
		System.out.println("Graceland server stand-in on port " + web.getPort());
	}

	static String login(String user, String password) {
		for (String line : users) {
			String[] u = line.split(" ");
			if (u[1].equals(user))
				return u[2].equals(password) ? "0 " + u[0] : "1 Wrong password";
		}
		return "2 No such user";
	}

	static String sendFb(String id, String app, String message) {
		for (String line : users) {
			if (line.split(" ")[0].equals(id)) {
				System.out.println("Feedback from user " + id + " on " + app + ": " + message);
				return "0 Feedback received";
			}
		}
		return "1 No such user";
	}
}
