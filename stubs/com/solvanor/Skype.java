// Stand-in for the Skype client API. Each line typed on standard input as
// "senderId: text" arrives as a message from senderId in one group chat; every
// message is announced on the Connector as "CHATMESSAGE <id> STATUS RECEIVED"
// (or SENT), and the chat message listeners are fed from there.
package com.solvanor;

import com.solvanor.connector.Connector;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;

public class Skype {
	static final String SELF = "sydebex";
	private static final Chat group = new Chat("all");
	private static ChatMessageMonitor monitor;
	private static HashMap<ChatMessageAdapter, ChatMessageMonitor.Listener> listeners = new HashMap<ChatMessageAdapter, ChatMessageMonitor.Listener>();

	public static synchronized void addChatMessageListener(final ChatMessageAdapter adapter) throws SkypeException {
		if (monitor == null) {
			monitor = new ChatMessageMonitor();
			Thread reader = new Thread() {
				@Override
				public void run() {
					readInput();
				}
			};
			reader.setDaemon(true);
			reader.start();
		}
		ChatMessageMonitor.Listener listener = new ChatMessageMonitor.Listener() {
			public void chatMessageSent(ChatMessageFixed message) throws SkypeException {
				adapter.chatMessageSent(message);
			}
			public void chatMessageReceived(ChatMessageFixed message) throws SkypeException {
				adapter.chatMessageReceived(message);
			}
		};
		listeners.put(adapter, listener);
		monitor.addListener(listener);
	}

	public static synchronized void removeChatMessageListener(ChatMessageAdapter adapter) {
		ChatMessageMonitor.Listener listener = listeners.remove(adapter);
		if (listener != null)
			monitor.removeListener(listener);
	}

	public static Chat chat(String id) throws SkypeException {
		return new Chat(id);
	}

	public static Chat chat(String[] ids) throws SkypeException {
		return new Chat(String.join(",", ids));
	}

	private static void readInput() {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
			String line;
			while ((line = in.readLine()) != null) {
				int colon = line.indexOf(':');
				if (colon <= 0)
					continue;
				ChatMessageFixed message = new ChatMessageFixed(group, line.substring(0, colon).trim(), line.substring(colon + 1).trim());
				Connector.getInstance().announce("CHATMESSAGE " + message.id + " STATUS RECEIVED");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
