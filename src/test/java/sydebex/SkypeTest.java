/*
 * Runs the whole program with standard input and output redirected. A typed "sender: text" line
 * becomes a chat message from that sender, and outgoing chat text is printed as "[chat] text".
 * After one entry the test deals roles and checks the private and group lines printed.
 */
package sydebex;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class SkypeTest {
	@Test
	public void playerEntersAndIsToldTheRoleThroughTheSkypeStandIn() throws Exception {
		PipedOutputStream input = new PipedOutputStream();
		// Standard input is replaced before the window starts, so anything that later reads it
		// gets the pipe.
		System.setIn(new PipedInputStream(input));
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// Autoflush makes each printed line reach the buffer at once.
		System.setOut(new PrintStream(output, true, "UTF-8"));
		Window.start("games/jinro/Jinro.groovy");
		// Set after start returns, when main has already read the settings, so these values
		// override them.
		SydebexSkype.skype = true;
		SydebexSkype.websocket = false;
		Window.run(new Runnable() {
			public void run() {
				SydebexSkype.waitforEntrant();
			}
		});
		input.write("alice: entry@Alice\n".getBytes("UTF-8"));
		input.flush();
		// The entry is handled on another thread, so the test polls up to 100 times every 50 ms,
		// about 5 seconds.
		for (int i = 0; i < 100 && SydebexGame.getActor("Alice") == null; i++)
			Thread.sleep(50);
		assertEquals("alice", SydebexGame.getActor("Alice").getProperty("skypeid"));
		Window.run(new Runnable() {
			public void run() {
				SydebexGame.dealRoles();
			}
		});
		// syncExec returned only after dealRoles finished, so its output is already in the buffer.
		String printed = output.toString("UTF-8");
		assertTrue(printed, printed.contains("[\"alice\"] You are a Werewolf."));
		assertTrue(printed, printed.contains("[\"alice\"] /topic Werewolves"));
		assertTrue(printed, printed.contains("[all] The roles are dealt."));
	}
}
