// Stand-in for the Skype client API: a chat prints what is said in it on
// standard output as "[chat] text", chat being the id or ids it was opened with.
package com.solvanor;

import com.solvanor.connector.Connector;

public class Chat {
	private String name;

	Chat(String name) {
		this.name = name;
	}

	private void print(String text) {
		System.out.println("[" + name + "] " + text);
	}

	public ChatMessage send(String message) throws SkypeException {
		print(message);
		ChatMessageFixed sent = new ChatMessageFixed(this, Skype.SELF, message);
		Connector.getInstance().announce("CHATMESSAGE " + sent.id + " STATUS SENT");
		return sent;
	}

	public void setTopic(String topic) throws SkypeException {
		print("/topic " + topic);
	}

	public void addUser(User user) throws SkypeException {
		print("/add " + user.getId());
	}
}
