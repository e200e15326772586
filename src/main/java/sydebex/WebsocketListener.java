/*
 * Callback for text from clients. WebsocketMain passes the text before the first colon as mark.
 */
package sydebex;

public interface WebsocketListener {
	public void chatMessageReceived(String mark, String message);
	public void chatMessageSent(String message);
}
