// Stand-in for the Skype client API: every message gets an id, by which the
// connector's CHATMESSAGE notifications name it.
package com.solvanor;

import java.util.HashMap;

public class ChatMessageFixed extends ChatMessage {
	private static HashMap<String, ChatMessageFixed> messages = new HashMap<String, ChatMessageFixed>();

	final String id;

	ChatMessageFixed(Chat chat, String senderId, String content) {
		super(chat, senderId, content);
		synchronized (messages) {
			id = String.valueOf(messages.size() + 1);
			messages.put(id, this);
		}
	}

	public static ChatMessage getInstance(String id) {
		synchronized (messages) {
			return messages.get(id);
		}
	}
}
