/*
 * Tests SydebexGame's static scenario API against the jinro scenario. Each test starts by loading
 * a script. column reads one column from getActorsData: index 0 holds names and index 1 role names
 * or aliases. The tests cover name normalization and ordering, role aliases, the first-night
 * victim, and a legacy scenario.
 */
package sydebex;

import static org.junit.Assert.*;

import groovy.lang.GroovyObject;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class SydebexGameTest {
	private static ArrayList<Object> column(int index) {
		ArrayList<Object> names = new ArrayList<Object>();
		for (ArrayList<Object> row : SydebexGame.getActorsData())
			names.add(row.get(index));
		return names;
	}

	@Test
	public void namesAreFormattedAndListedByStateRoleAndName() {
		assertTrue(SydebexGame.loadScript("games/jinro/Jinro.groovy"));
		// Full-width characters and surrounding spaces are normalized, so this registers as
		// "Carol1"; the next two calls are rejected as a duplicate and as blank.
		assertTrue(SydebexGame.addActor("　Ｃａｒｏｌ１ ", null));
		assertFalse(SydebexGame.addActor("Carol1", null));
		assertFalse(SydebexGame.addActor(" 　", null));
		SydebexGame.addActor("dave", null);
		SydebexGame.addActor("Bob", null);
		SydebexGame.addActor("alice", null);
		SydebexGame.getActor("alice").setProperty("state", SydebexGame.getState("dead"));
		SydebexGame.getActor("dave").invokeMethod("setRole", new Object[] { SydebexGame.getRole("Werewolf") });
		// The werewolf comes first, then the other living players by name, and the dead player
		// last.
		assertEquals(Arrays.asList("dave", "Bob", "Carol1", "alice"), column(0));
	}

	@Test
	public void aliasesAreShownAndTakenBack() {
		assertTrue(SydebexGame.loadScript("games/jinro/Jinro.groovy"));
		SydebexGame.addActor("Bob", null);
		SydebexGame.getActor("Bob").invokeMethod("setRole", new Object[] { SydebexGame.getRole("Werewolf") });
		SydebexGame.setAlias("Werewolf", "Wolf");
		assertEquals("Wolf", SydebexGame.getAlias("Werewolf"));
		assertEquals("Werewolf", SydebexGame.getRoleNamebyAlias("Wolf"));
		assertEquals(Arrays.asList("Wolf"), column(1));
		// Clearing an alias restores the role name. The old alias no longer maps back and is
		// returned as given.
		SydebexGame.setAlias("Werewolf", "");
		assertEquals("Werewolf", SydebexGame.getAlias("Werewolf"));
		assertEquals("Wolf", SydebexGame.getRoleNamebyAlias("Wolf"));
	}

	@Test
	public void firstVictimDiesOnTheFirstNight() {
		assertTrue(SydebexGame.loadScript("games/jinro/Jinro.groovy"));
		for (String name : new String[] { "A", "B", "C", "D", "E" })
			SydebexGame.addActor(name, null);
		SydebexGame.dealRoles();
		GroovyObject victim = SydebexGame.getActor("A");
		// If A drew the werewolf role, B is used instead, so the chosen victim is not the
		// werewolf.
		if (SydebexGame.getRoleName(victim).equals("Werewolf"))
			victim = SydebexGame.getActor("B");
		SydebexGame.setFirstVictim(victim);
		assertTrue(SydebexGame.changePhase());
		// Between the two phase changes, the step is already complete because the first victim was
		// set.
		assertTrue(SydebexGame.checkStep());
		assertTrue(SydebexGame.changePhase());
		assertEquals("dead", ((GroovyObject)victim.getProperty("state")).getProperty("name"));
		assertEquals("Day 1, night: " + victim.getProperty("name") + " was killed in the night.", SydebexGame.log.get(SydebexGame.log.size() - 1));
	}

	@Test
	public void legacyScenarioLoadsThroughTheFallbacks() {
		assertTrue(SydebexGame.loadScript("src/test/resources/legacy/Legacy.groovy"));
		// The legacy scenario's roles load, and a new actor shows Human until the deal makes it
		// Wolf.
		assertEquals(Arrays.asList("Human", "Wolf"), SydebexGame.getRoleNames());
		SydebexGame.addActor("Bob", "bob");
		assertEquals(Arrays.asList("Human"), column(1));
		SydebexGame.dealRoles();
		assertEquals(Arrays.asList("Wolf"), column(1));
	}
}
