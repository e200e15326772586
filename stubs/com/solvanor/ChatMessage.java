// Stand-in for the Skype client API: a message said in a chat.
package com.solvanor;

public class ChatMessage {
	private Chat chat;
	private String senderId;
	private String content;

	ChatMessage(Chat chat, String senderId, String content) {
		this.chat = chat;
		this.senderId = senderId;
		this.content = content;
	}

	public Chat getChat() throws SkypeException {
		return chat;
	}

	public String getContent() throws SkypeException {
		return content;
	}

	public String getSenderId() throws SkypeException {
		return senderId;
	}
}
