// Stand-in for the Skype client API's connector: it hands each notification
// of the stand-in client to its listeners.
package com.solvanor.connector;

import java.util.concurrent.CopyOnWriteArrayList;

public class Connector {
	private static final Connector instance = new Connector();
	private CopyOnWriteArrayList<AbstractConnectorListener> listeners = new CopyOnWriteArrayList<AbstractConnectorListener>();

	public static Connector getInstance() {
		return instance;
	}

	public void addConnectorListener(AbstractConnectorListener listener) throws ConnectorException {
		listeners.add(listener);
	}

	public void announce(String message) {
		for (AbstractConnectorListener listener : listeners) {
			listener.messageReceived(new ConnectorMessageEvent(message));
		}
	}
}
