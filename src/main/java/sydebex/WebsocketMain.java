/*
 * Runs two Tyrus websocket servers on the loopback address, both with the same endpoint class:
 * port 8080 plain, and port 443 with TLS settings taken from wss-* system properties and static
 * content from ./www/. Outgoing text is broadcast to the endpoint's shared session list. Incoming
 * text is handed to one registered listener under the class lock. start must run before stop,
 * since stop uses both server fields.
 */
package sydebex;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.websocket.DeploymentException;
import javax.websocket.Session;

import org.glassfish.tyrus.server.Server;

public class WebsocketMain {

	static Server server8080;
	static Server server443;

	public static void start()  throws DeploymentException, IOException {
		System.setProperty("jdk.tls.ephemeralDHKeySize", "2048");
		// The 8080 server is created and started before the TLS properties below are set.
		System.setProperty("wss-port", "0");

		Map<String,Object> properties8080 = new HashMap<>();
		server8080 = new Server("127.0.0.1", 8080, "/ws", properties8080, WebsocketServerEndPoint.class);
		server8080.start();

		System.setProperty("wss-key-store", "./ssl/keystore.jks");
		System.setProperty("wss-key-store-password", "password");
		System.setProperty("wss-trust-store", "./ssl/keystore.jks");
		System.setProperty("wss-trust-store-password", "password");
		System.setProperty("wss-port", "443");

		Map<String,Object> properties = new HashMap<>();
		properties.put("org.glassfish.tyrus.server.staticContentRoot", "./www/");

		server443 = new Server("127.0.0.1", 443, "/ws", properties, WebsocketServerEndPoint.class);
		server443.start();
	}

	public static void stop() {
		server8080.stop();
		server443.stop();
	}


	/**
	 * Single listener slot: setCallbacks replaces any earlier listener. Every read and write in
	 * this class goes through the class monitor.
	 */
	private static WebsocketListener _mylistener = null;

	public static void setCallbacks(WebsocketListener listener) {
		synchronized(WebsocketMain.class) {
			_mylistener = listener;
		}
	}

	public static void removeCallbacks() {
		synchronized(WebsocketMain.class) {
			_mylistener = null;
		}
	}

	/**
	 * The listener runs while the class lock is held, so setCallbacks and removeCallbacks wait
	 * until it returns.
	 */
	public static void MessageReceived(String ID, String Message) {
		synchronized(WebsocketMain.class) {
			if (_mylistener!=null) {
				_mylistener.chatMessageReceived(ID, Message);
			}
		}
	}

	/**
	 * Sends are asynchronous, so this returns before delivery, and closed sessions are skipped.
	 * For example, ID "c1" and Message "hi" send "c1:hi".
	 */
	public static void MessageSent(String ID, String Message) {
		for(Session it: WebsocketServerEndPoint.sessionlist) {
			if (it.isOpen()) {
				it.getAsyncRemote().sendText(ID + ":"+Message);
			}
		}
	}


	public interface WebsocketCallbacks {
		void MessageReceived();
	}
}
