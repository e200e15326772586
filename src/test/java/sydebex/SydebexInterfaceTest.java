/*
 * Tests the player table and zip opening through the real window, which is started once for the
 * class. Every step runs on the user-interface thread through Window.run. editor() finds the live
 * Text control that the table editor puts into the table. The first test adds, renames and deletes
 * a player with Enter, double-click and Delete. The second test opens a proper archive and one
 * whose entry climbs out of its folder.
 */
package sydebex;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SydebexInterfaceTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void open() throws Exception {
		Window.start("games/jinro/Jinro.groovy");
	}

	private static Text editor() {
		for (Control control : SydebexInterface.userlist.getChildren())
			if (control instanceof Text && !control.isDisposed()) return (Text)control;
		throw new AssertionError("no cell editor");
	}

	@Test
	public void playersAreAddedRenamedAndRemovedInTheList() throws Exception {
		Window.run(new Runnable() {
			public void run() {
				// Enter on the table opens an editor for a new player with the default text
				// checked next.
				Window.key(SydebexInterface.userlist, '\r', SWT.CR);
				Text text = editor();
				assertEquals("New player", text.getText());
				text.setText("Ｆｒａｎｋ");
				Window.key(text, '\r', SWT.CR);
				assertNotNull(SydebexGame.getActor("Frank"));
				assertEquals("Frank", SydebexInterface.userlist.getItem(0).getText(0));

				SydebexInterface.userlist.setSelection(0);
				Event click = new Event();
				// The click point lies 2 pixels inside the first cell, so it hits the existing row
				// and edits its name.
				click.x = SydebexInterface.userlist.getItem(0).getBounds(0).x + 2;
				click.y = SydebexInterface.userlist.getItem(0).getBounds(0).y + 2;
				SydebexInterface.userlist.notifyListeners(SWT.MouseDoubleClick, click);
				editor().setText("Grace");
				Window.key(editor(), '\r', SWT.CR);
				assertNull(SydebexGame.getActor("Frank"));
				assertNotNull(SydebexGame.getActor("Grace"));
			}
		});
		Thread.sleep(1000);	// the timer shows the new name
		Window.run(new Runnable() {
			public void run() {
				assertEquals("Grace", SydebexInterface.userlist.getItem(0).getText(0));
				SydebexInterface.userlist.setSelection(0);
				Window.key(SydebexInterface.userlist, '\u007f', SWT.DEL);
				assertNull(SydebexGame.getActor("Grace"));
				assertEquals(0, SydebexInterface.userlist.getItemCount());

				SydebexInterface.userlist.notifyListeners(SWT.MouseDoubleClick, new Event());	// below the rows
				editor().setText("Heidi");
				Window.key(editor(), '\r', SWT.CR);
				assertEquals(1, SydebexInterface.userlist.getItemCount());
				assertEquals("Heidi", SydebexInterface.userlist.getItem(0).getText(0));
			}
		});
	}

	private File zip(String... entries) throws Exception {
		File file = tmp.newFile("game" + entries.length + ".zip");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
		for (String entry : entries) {
			// The entry name drops "games/" and the content path swaps "../" for "games/jinro/".
			// So "games/jinro/Jinro.groovy" becomes entry "jinro/Jinro.groovy", and
			// "../Jinro.groovy" carries real content under a name that leaves its folder. The file
			// is named by entry count, such as game3.zip.
			out.putNextEntry(new ZipEntry(entry.replace("games/", "")));
			out.write(Files.readAllBytes(new File(entry.replace("../", "games/jinro/")).toPath()));
		}
		out.close();
		return file;
	}

	@Test
	public void zipScenarioIsExtractedAndOpened() throws Exception {
		final File good = zip("games/jinro/scripts/roles/Villager.groovy", "games/jinro/scripts/roles/Werewolf.groovy", "games/jinro/Jinro.groovy");
		final File evil = zip("../Jinro.groovy");
		Window.run(new Runnable() {
			public void run() {
				assertTrue(SydebexInterface.openScenario(good));
				// The shallowest script is jinro/Jinro.groovy, so the scripts directory is the
				// jinro folder inside game3.
				assertEquals(new File(tmp.getRoot(), "game3/jinro"), SydebexGame.getScriptsDirectory());
				assertFalse(SydebexInterface.openScenario(evil));
				// No file may appear in the temporary root, which is the parent of the game1
				// folder.
				assertFalse(new File(tmp.getRoot(), "Jinro.groovy").exists());
			}
		});
	}
}
