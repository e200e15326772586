// Stand-in for the Skype client API's connector: a listener of its notifications.
package com.solvanor.connector;

public abstract class AbstractConnectorListener {
	public void messageReceived(ConnectorMessageEvent event) {
	}
}
