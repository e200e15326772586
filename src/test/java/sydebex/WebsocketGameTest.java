/*
 * Plays a complete game through a WebSocket client. Before each test, the scenario is loaded,
 * WebSocket mode is switched on and the program is put into entry mode; the client then connects
 * to the local endpoint. Both directions carry "sender:text" lines, and incoming frames collect in
 * a list guarded by its own lock. expect scans the whole list again on each poll, so messages are
 * never consumed.
 */
package sydebex;

import static org.junit.Assert.*;

import groovy.lang.GroovyObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletionStage;

import org.junit.Before;
import org.junit.Test;

public class WebsocketGameTest {
	private final List<String> received = new ArrayList<String>();
	private WebSocket client;

	@Before
	public void connect() throws Exception {
		assertTrue(SydebexGame.loadScript("games/jinro/Jinro.groovy"));
		SydebexSkype.websocket = true;
		SydebexSkype.waitforEntrant();
		client = HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(URI.create("ws://127.0.0.1:8080/ws/jinrose"), new WebSocket.Listener() {
			public CompletionStage<?> onText(WebSocket socket, CharSequence data, boolean last) {
				synchronized (received) {
					received.add(data.toString());
				}
				// The HTTP client's WebSocket only delivers messages that have been requested, so
				// each one asks for the next.
				socket.request(1);
				return null;
			}
		}).join();
	}

	private void send(String... messages) {
		for (String message : messages)
			client.sendText(message, true).join();
	}

	// waits for a message that matches the pattern and returns it
	private String expect(String pattern) throws InterruptedException {
		// Polls up to 100 times every 50 ms, about 5 seconds, before failing with everything
		// received.
		for (int i = 0; i < 100; i++) {
			synchronized (received) {
				for (String message : received)
					if (message.matches(pattern)) return message;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no message " + pattern + " in " + received);
	}

	private String id(GroovyObject actor) {
		return (String)actor.getProperty("skypeid");
	}

	@Test
	public void wholeGame() throws Exception {
		// One entry uses a full-width at sign and must still be accepted. The reply to the last
		// entrant shows all four were processed.
		send("alice:entry@Alice", "bob:entry@Bob", "carol:entry＠Carol", "dave:entry@Dave");
		expect("dave:/addactor Dave");
		assertEquals(4, SydebexGame.getActors().size());

		SydebexGame.dealRoles();
		SydebexSkype.waitTarget();
		GroovyObject wolf = null;
		List<GroovyObject> villagers = new ArrayList<GroovyObject>();
		for (Object actor : SydebexGame.getActors()) {
			GroovyObject player = (GroovyObject)actor;
			expect(id(player) + ":You are a " + SydebexGame.getRoleName(player) + "\\.");
			if (SydebexGame.getRoleName(player).equals("Werewolf")) wolf = player;
			else villagers.add(player);
		}
		assertEquals(3, villagers.size());
		// Strips the wolf's id and colon to keep the number; for an id of 5 characters, the number
		// starts at index 6. The next lines expect that number as the sender.
		String mark = expect(id(wolf) + ":\\d+").substring(id(wolf).length() + 1);
		expect(mark + ":You are the werewolves: " + wolf.getProperty("name") + "\\..*");
		expect(mark + ":/topic Werewolves");

		GroovyObject v1 = villagers.get(0), v2 = villagers.get(1), v3 = villagers.get(2);
		assertTrue(SydebexGame.changePhase());
		assertFalse(SydebexGame.checkStep());
		// Only the last of these four should count: the others are a villager acting, the wolf
		// voting at night, and an unknown target.
		send(id(v1) + ":kill@" + v2.getProperty("name"),	// not a werewolf
				id(wolf) + ":vote@" + v2.getProperty("name"),	// not tonight's action
				id(wolf) + ":kill@Nobody",
				id(wolf) + ":kill@" + v3.getProperty("name"));
		expect("000:Night falls.*");
		// Messages are handled on another thread, so the test waits before reading the option
		// list.
		Thread.sleep(300);
		assertEquals(Arrays.asList(Arrays.asList(wolf.getProperty("name"), "kill", v3.getProperty("name"))), SydebexGame.getOptionList());
		assertTrue(SydebexGame.checkStep());
		assertTrue(SydebexGame.changePhase());
		expect("000:" + v3.getProperty("name") + " was killed in the night\\.");
		assertTrue(SydebexGame.log.get(SydebexGame.log.size() - 1).startsWith("Day 1, night: "));

		assertTrue(SydebexGame.changePhase());
		send(id(v3) + ":vote@" + wolf.getProperty("name"),	// dead
				id(wolf) + ":vote@" + v1.getProperty("name"),
				id(v1) + ":vote@" + v2.getProperty("name"),
				id(v2) + ":vote@" + wolf.getProperty("name"));
		Thread.sleep(300);
		// The dead player's vote is ignored, leaving three votes for three different targets,
		// which is a tie.
		assertEquals(3, SydebexGame.getOptionList().size());
		assertFalse(SydebexGame.changePhase());	// a tie
		expect("000:The vote is tied.*");
		// Two votes now fall on the wolf, so the next phase change succeeds and executes it.
		send(id(wolf) + ":vote@" + v1.getProperty("name"),
				id(v1) + ":vote@" + wolf.getProperty("name"),
				id(v2) + ":vote@" + wolf.getProperty("name"));
		Thread.sleep(300);
		assertTrue(SydebexGame.changePhase());
		expect("000:" + wolf.getProperty("name") + " was executed\\.");
		expect("000:No werewolf is left: the villagers win\\.");
	}

	@Test
	public void removedListenerTakesNoEntry() throws Exception {
		// After the listener is removed, a later entry must not add anyone.
		SydebexSkype.removeListener();
		send("bob:entry@Bob");
		Thread.sleep(500);
		assertTrue(SydebexGame.getActors().isEmpty());
	}
}
