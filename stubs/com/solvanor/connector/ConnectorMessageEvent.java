// Stand-in for the Skype client API's connector: one notification.
package com.solvanor.connector;

public class ConnectorMessageEvent {
	private String message;

	public ConnectorMessageEvent(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}
