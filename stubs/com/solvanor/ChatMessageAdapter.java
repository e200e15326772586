// Stand-in for the Skype client API: a chat message listener that does nothing.
package com.solvanor;

public class ChatMessageAdapter {
	public void chatMessageReceived(ChatMessage message) throws SkypeException {
	}

	public void chatMessageSent(ChatMessage message) throws SkypeException {
	}
}
