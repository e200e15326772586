/*
 * Empty WebsocketListener, letting subclasses override only the callbacks they need, as
 * SydebexSkype does.
 */
package sydebex;

public class WebsocketAdapter implements WebsocketListener {
	

	@Override
	public void chatMessageReceived(String ID, String receivedChatMessage) {

	}

	@Override
	public void chatMessageSent(String sentChatMessage) {

	}

}
