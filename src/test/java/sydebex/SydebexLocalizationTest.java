/*
 * Tests localized bundles and the settings file, both resolved under user.dir. restore resets
 * user.dir and the default locale after each test, because the tests change both globally. The
 * bundle test covers per-key fallback to English, a leading byte-order mark, placeholder order and
 * missing keys. The settings test stores values, drops the cache and reads them back into a new
 * object.
 */
package sydebex;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SydebexLocalizationTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private static final String home = System.getProperty("user.dir");

	@After
	public void restore() {
		System.setProperty("user.dir", home);
		SydebexLocalization.setLocale();
	}

	private void write(String path, String text) throws Exception {
		File file = new File(tmp.getRoot(), path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void userLanguageComesBeforeEnglish() throws Exception {
		write("locale/en/Test.properties", "a=english\nb=only english\n");
		// The ja file starts with a byte-order mark, which must not spoil the first key "a".
		write("locale/ja/Test.properties", "\ufeffa=japanese\nordered=%2$S then %1$S\nplain=%S and %S\n");
		System.setProperty("user.dir", tmp.getRoot().getPath());
		SydebexLocalization.setLocale("ja");
		SydebexLocalization strings = SydebexLocalization.getBundle("Test.properties");
		assertEquals("japanese", strings.getString("a"));
		// A key missing from the ja file falls back to the English file.
		assertEquals("only english", strings.getString("b"));
		assertEquals("y then x", strings.getString("ordered", "x", "y"));
		assertEquals("x and y", strings.getString("plain", "x", "y"));
		// A key found in neither file comes back as the key itself.
		assertEquals("missing", strings.getString("missing"));
	}

	@Test
	public void scenarioLocaleIsReadToo() {
		assertTrue(SydebexGame.loadScript("games/jinro/Jinro.groovy"));
		assertEquals("Day 0, night: The scenario is loaded.", SydebexGame.log.get(0));
		assertEquals("Werewolf", SydebexLocalization.getBundle("Jinro.properties").getString("role.werewolf"));
	}

	@Test
	public void settingsAreStoredAndReadBack() {
		System.setProperty("user.dir", tmp.getRoot().getPath());
		SydebexSettings settings = SydebexSettings.getSettings("settings.properties");
		settings.setData("websocket", true);
		settings.setData("skype", false);
		settings.setData("locale", "ja");
		settings.store();
		// Without dropping the cache, getSettings would return the same object and never reread
		// the file.
		settings.removeCache();
		SydebexSettings loaded = SydebexSettings.getSettings("settings.properties");
		assertNotSame(settings, loaded);
		assertTrue(loaded.getBoolData("websocket"));
		// A stored false must win over the default true, while a missing key yields the default.
		assertFalse(loaded.getBoolData("skype", true));
		assertTrue(loaded.getBoolData("missing", true));
		assertEquals("ja", loaded.getStringData("locale"));
	}
}
