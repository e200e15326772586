/*
 * Tests how ChatMessageMonitor turns connector notifications into listener calls. Each message is
 * created through Chat.send, which itself announces a SENT notification; the test then announces
 * further status lines by hand. The first test checks that a MESSAGE-prefixed notification
 * switches the monitor to the older protocol and is delivered, while READ and unrelated lines
 * reach no listener. The second test adds a listener from another thread while a dispatch is
 * running.
 */
package com.solvanor;

import static org.junit.Assert.*;

import com.solvanor.connector.Connector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ChatMessageMonitorTest {
	@Test
	public void sentAndReceivedMessagesReachTheListener() throws Exception {
		final List<String> seen = new ArrayList<String>();
		new ChatMessageMonitor().addListener(new ChatMessageMonitor.Listener() {
			public void chatMessageSent(ChatMessageFixed message) throws SkypeException {
				seen.add("sent " + message.getContent());
			}
			public void chatMessageReceived(ChatMessageFixed message) throws SkypeException {
				seen.add("received " + message.getContent());
			}
		});
		// The cast gives access to the id that the connector notifications use to name the
		// message.
		ChatMessageFixed message = (ChatMessageFixed)Skype.chat("alice").send("hello");
		// Before any MESSAGE-prefixed notification arrives, the protocol flag is expected to be
		// false.
		assertFalse(ChatMessageMonitor.isProtocolUnder3());
		Connector.getInstance().announce("MESSAGE " + message.id + " STATUS RECEIVED");
		assertTrue(ChatMessageMonitor.isProtocolUnder3());
		// Neither a READ status nor a user status line may reach the listener; the final list
		// assertion checks both.
		Connector.getInstance().announce("CHATMESSAGE " + message.id + " STATUS READ");
		Connector.getInstance().announce("USER alice ONLINESTATUS ONLINE");
		assertEquals(Arrays.asList("sent hello", "received hello"), seen);
	}

	@Test
	public void listenerAddedFromAnotherThreadDuringDispatch() throws Exception {
		final ChatMessageMonitor monitor = new ChatMessageMonitor();
		final List<String> seen = new ArrayList<String>();
		for (int i = 0; i < 2; i++)
			monitor.addListener(new ChatMessageMonitor.Listener() {
				public void chatMessageSent(ChatMessageFixed message) {
				}
				public void chatMessageReceived(ChatMessageFixed message) throws SkypeException {
					seen.add(message.getContent());
					// Only the first delivery spawns a thread; the second listener records and
					// returns.
					if (seen.size() > 1) return;
					Thread adder = new Thread() {
						public void run() {
							monitor.addListener(new ChatMessageMonitor.Listener() {
								public void chatMessageSent(ChatMessageFixed message) {
								}
								public void chatMessageReceived(ChatMessageFixed message) {
								}
							});
						}
					};
					adder.start();
					try {
						// Joining here waits for the other thread's addListener during dispatch.
						// The test would hang if addListener blocked until the dispatch ended.
						adder.join();
					} catch (InterruptedException e) {
					}
				}
			});
		ChatMessageFixed message = (ChatMessageFixed)Skype.chat("bob").send("hi");
		Connector.getInstance().announce("CHATMESSAGE " + message.id + " STATUS RECEIVED");
		// Each of the two original listeners receives the message exactly once.
		assertEquals(Arrays.asList("hi", "hi"), seen);
	}
}
