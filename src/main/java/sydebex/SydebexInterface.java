/*
 * Runs the SWT desktop window that hosts a game. main reads the settings (both chat switches and
 * the locale) and the localized strings, then builds the window and opens a scenario if one is
 * given as the first argument. It then pumps events until the window closes, printing runtime
 * exceptions instead of exiting. Every menu item stores its localization key as data, and one
 * shared listener sends each selection to command, which dispatches on that key to SydebexGame and
 * SydebexSkype. A 500 ms timer keeps calling refresh, which copies players, phase options and new
 * log lines into the widgets; all of this state lives in static fields.
 */
package sydebex;

import java.io.File;
import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

public class SydebexInterface {
	/**
	 * Package-visible rather than private, so other classes in the package can read the player
	 * table directly.
	 */
	static Table userlist;		// プレイヤー一覧
	static SydebexLocalization strings;
	private static Shell shell;
	private static Table optionlist;	// フェイズの選択肢
	private static List loglist;
	private static Label status;
	private static TableEditor editor;
	private static SydebexSettings settings;

	public static void main(String[] args) {
		// The locale must be chosen before getBundle below, because the bundle's language is fixed
		// when it is loaded.
		settings = SydebexSettings.getSettings("settings.properties");
		SydebexSkype.skype = settings.getBoolData("skype");
		SydebexSkype.websocket = settings.getBoolData("websocket");
		if (settings.hasData("locale"))
			SydebexLocalization.setLocale(settings.getStringData("locale"));
		strings = SydebexLocalization.getBundle("SydebexInterface.properties");

		// The first thread to call Display.getDefault becomes the SWT user-interface thread, so
		// main's thread owns every widget created later.
		Display display = getDisplay();
		createWindow();
		shell.open();
		// The shell is opened first because a zip scenario updates the status label and pumps
		// events while it extracts, and a failure needs the shell as the message box's parent.
		if (args.length > 0 && !openScenario(new File(args[0])))
			showMessage(SWT.ICON_ERROR | SWT.OK, strings.getString("open.failed", args[0]));
		while (!shell.isDisposed()) {
			try {
				if (!display.readAndDispatch())
					display.sleep();
			} catch (RuntimeException e) {	// シナリオの例外で終了しない
				e.printStackTrace();
			}
		}
		// The WebSocket server is stopped only if it was ever started.
		if (SydebexSkype.websocketinit)
			WebsocketMain.stop();
		display.dispose();
	}

	private static void createWindow() {
		shell = new Shell(getDisplay());
		shell.setText(strings.getString("window.title"));
		shell.setLayout(new GridLayout(1, false));
		shell.setSize(640, 600);

		Menu bar = new Menu(shell, SWT.BAR);
		shell.setMenuBar(bar);
		// A single listener serves all items; command tells them apart by the key that addItem
		// stored as data.
		Listener commands = new Listener() {
			public void handleEvent(Event e) {
				command((MenuItem)e.widget);
			}
		};
		Menu file = addMenu(bar, "menu.file");
		addItem(file, SWT.PUSH, "menu.open", commands);
		addItem(file, SWT.PUSH, "menu.reload", commands);
		addItem(file, SWT.PUSH, "menu.exit", commands);
		Menu chat = addMenu(bar, "menu.chat");
		// The check marks start from the flags that main loaded from the settings.
		addItem(chat, SWT.CHECK, "menu.skype", commands).setSelection(SydebexSkype.skype);
		addItem(chat, SWT.CHECK, "menu.websocket", commands).setSelection(SydebexSkype.websocket);
		Menu game = addMenu(bar, "menu.game");
		addItem(game, SWT.PUSH, "menu.entry", commands);
		addItem(game, SWT.PUSH, "menu.deal", commands);
		addItem(game, SWT.PUSH, "menu.next", commands);
		addItem(game, SWT.PUSH, "menu.stop", commands);
		addItem(game, SWT.PUSH, "menu.alias", commands);

		userlist = new Table(shell, SWT.BORDER | SWT.FULL_SELECTION | SWT.MULTI);
		userlist.setHeaderVisible(true);
		userlist.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		for (String key : new String[] { "column.name", "column.role", "column.state" })
			addColumn(userlist, strings.getString(key));
		// The editor is shared by the key listener, the mouse listener and refresh, which checks
		// getEditor to leave the player list alone while a cell is being typed into.
		editor = new TableEditor(userlist);
		editor.horizontalAlignment = SWT.LEFT;
		editor.grabHorizontal = true;
		userlist.addKeyListener(new UserListKeyListener(editor));
		userlist.addMouseListener(new UserListMouseListener(editor));
		Menu context = new Menu(userlist);
		userlist.setMenu(context);
		addItem(context, SWT.PUSH, "menu.firstVictim", commands);

		optionlist = new Table(shell, SWT.BORDER | SWT.FULL_SELECTION);
		optionlist.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		loglist = new List(shell, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		loglist.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		status = new Label(shell, SWT.NONE);
		status.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		// チャットからの変化を定期的に反映する
		getDisplay().timerExec(500, new Runnable() {
			public void run() {
				// Stops the chain once the window is gone; without this check the next run would
				// touch disposed widgets.
				if (shell.isDisposed()) return;
				refresh();
				// timerExec fires only once, so the runnable schedules itself again to repeat.
				getDisplay().timerExec(500, this);
			}
		});
	}

	/**
	 * Creates a drop-down on the shell and hangs it under a new cascade entry in the menu bar.
	 */
	private static Menu addMenu(Menu bar, String key) {
		Menu menu = new Menu(shell, SWT.DROP_DOWN);
		MenuItem item = new MenuItem(bar, SWT.CASCADE);
		item.setText(strings.getString(key));
		item.setMenu(menu);
		return menu;
	}

	private static MenuItem addItem(Menu menu, int style, String key, Listener listener) {
		MenuItem item = new MenuItem(menu, style);
		item.setText(strings.getString(key));
		// The unlocalized key is kept on the item so command never depends on translated text.
		item.setData(key);
		item.addListener(SWT.Selection, listener);
		return item;
	}

	private static void addColumn(Table table, String name) {
		TableColumn column = new TableColumn(table, SWT.NONE);
		column.setText(name);
		// Every column is 150 pixels wide, including the unnamed ones refresh adds to the options
		// table.
		column.setWidth(150);
	}

	/**
	 * The open, exit and both chat toggles work without a scenario; every other key returns early,
	 * skipping refresh, while no game object is loaded. The toggles write the settings file
	 * immediately. Branches that finish end in refresh, so the change appears before the next
	 * timer tick.
	 */
	private static void command(MenuItem item) {
		String key = (String)item.getData();
		if (key.equals("menu.open")) {
			FileDialog dialog = new FileDialog(shell, SWT.OPEN);
			dialog.setFilterExtensions(new String[] { "*.groovy;*.zip" });
			String path = dialog.open();
			// A null path means the dialog was cancelled, so nothing is reported.
			if (path != null && !openScenario(new File(path)))
				showMessage(SWT.ICON_ERROR | SWT.OK, strings.getString("open.failed", path));
		} else if (key.equals("menu.exit")) {
			shell.close();
		} else if (key.equals("menu.skype")) {
			SydebexSkype.skype = item.getSelection();
			settings.setData("skype", SydebexSkype.skype);
			settings.store();
		} else if (key.equals("menu.websocket")) {
			SydebexSkype.websocket = item.getSelection();
			settings.setData("websocket", SydebexSkype.websocket);
			settings.store();
		} else if (SydebexGame.gameObject == null) {	// 以下はシナリオが必要
			return;
		} else if (key.equals("menu.reload")) {
			SydebexGame.reloadScript();
		} else if (key.equals("menu.entry")) {
			SydebexSkype.waitforEntrant();
		} else if (key.equals("menu.deal")) {
			SydebexGame.dealRoles();
			SydebexSkype.waitTarget();
		} else if (key.equals("menu.next")) {
			// When checkStep reports the phase unfinished, the phase changes only after the user
			// answers Yes.
			if (!SydebexGame.checkStep() &&
					showMessage(SWT.ICON_QUESTION | SWT.YES | SWT.NO, strings.getString("phase.confirm")) != SWT.YES)
				return;
			SydebexGame.changePhase();
		} else if (key.equals("menu.stop")) {
			SydebexSkype.removeListener();
		} else if (key.equals("menu.alias")) {
			openAliasDialog();
		} else if (key.equals("menu.firstVictim") && userlist.getSelectionCount() > 0) {
			SydebexGame.setFirstVictim(SydebexGame.getActor(userlist.getSelection()[0].getText(0)));
		}
		refresh();
	}

	/**
	 * Returns the id of the button pressed, such as SWT.YES, which the next-phase confirmation
	 * compares against.
	 */
	private static int showMessage(int style, String message) {
		MessageBox box = new MessageBox(shell, style);
		box.setText(strings.getString("window.title"));
		box.setMessage(message);
		return box.open();
	}

	// シナリオを開く(.zipは横のフォルダに展開して一番浅い.groovyを開く)
	static boolean openScenario(File file) {
		if (file.getName().toLowerCase().endsWith(".zip")) {
			// The folder name is the file name minus its last four characters, so "game3.zip"
			// extracts into a "game3" folder beside it.
			final File folder = new File(file.getParentFile(), file.getName().substring(0, file.getName().length() - 4));
			final ZipExtractor extractor = new ZipExtractor(file);
			final ArrayList<String> names = new ArrayList<String>();
			// A one-element array lets the extraction thread hand its result back. Reading it
			// after isAlive turns false is valid, because thread termination happens-before that
			// check.
			final boolean[] extracted = new boolean[1];
			Thread thread = new Thread() {
				@Override
				public void run() {
					extracted[0] = extractor.extractAll(folder, names);
				}
			};
			thread.start();
			while (thread.isAlive()) {
				setStatus(strings.getString("status.extracting", (int)(extractor.getExtractedState() * 100)));
				// When no event is waiting, join(50) pauses for up to 50 ms. Unlike display.sleep,
				// it also returns as soon as extraction ends.
				if (!getDisplay().readAndDispatch()) {
					try {
						thread.join(50);
					} catch (InterruptedException e) {
					}
				}
			}
			setStatus("");
			String nearest = null;
			// Picks the .groovy entry with the fewest "/"-separated parts; ties keep the first one
			// listed. For example, "jinro/Jinro.groovy" (2 parts) beats
			// "jinro/scripts/roles/Villager.groovy" (4 parts).
			for (String name : names) {
				if (name.endsWith(".groovy") &&
						(nearest == null || name.split("/").length < nearest.split("/").length))
					nearest = name;
			}
			// Fails when the extractor reports failure or the archive holds no .groovy entry.
			if (!extracted[0] || nearest == null)
				return false;
			file = new File(folder, nearest);
		}
		return SydebexGame.loadScript(file);
	}

	/**
	 * Builds a modal dialog with one label and text pair per role, prefilled with the current
	 * alias. roles and aliases stay parallel by index, which the OK handler relies on when writing
	 * the texts back. open returns immediately, and main's event loop drives the dialog.
	 */
	private static void openAliasDialog() {
		final Shell dialog = new Shell(shell, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		dialog.setText(strings.getString("alias.title"));
		dialog.setLayout(new GridLayout(2, false));
		final ArrayList<String> roles = SydebexGame.getRoleNames();
		final ArrayList<Text> aliases = new ArrayList<Text>();
		for (String role : roles) {
			new Label(dialog, SWT.NONE).setText(role);
			Text text = new Text(dialog, SWT.BORDER);
			text.setText(SydebexGame.getAlias(role));
			text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			aliases.add(text);
		}
		Button ok = new Button(dialog, SWT.PUSH);
		ok.setText(strings.getString("alias.ok"));
		ok.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				for (int i = 0; i < roles.size(); i++)
					SydebexGame.setAlias(roles.get(i), aliases.get(i).getText());
				dialog.close();
				refresh();
			}
		});
		dialog.setDefaultButton(ok);
		dialog.pack();
		dialog.open();
	}

	// 一覧、選択肢、ログを更新する
	private static void refresh() {
		// Without a loaded scenario there is nothing to show.
		if (SydebexGame.gameObject == null) return;
		Control editing = editor.getEditor();
		// While the editor is open, the whole player list is skipped, not only the edited row.
		if (editing == null || editing.isDisposed())	// 編集中の行はそのまま
			refreshUserList();
		ArrayList<ArrayList<Object>> options = SydebexGame.getOptionList();
		// Columns are only ever added, up to the widest row seen so far; none are removed when
		// rows get narrower.
		for (ArrayList<Object> row : options) {
			while (optionlist.getColumnCount() < row.size())
				addColumn(optionlist, "");
		}
		fill(optionlist, options);
		// SydebexGame.log is treated as append-only: only entries beyond the list's current count
		// are added. For example, with 3 shown and 5 logged, entries 3 and 4 are appended, and the
		// view scrolls to each new line.
		for (int i = loglist.getItemCount(); i < SydebexGame.log.size(); i++) {
			loglist.add(SydebexGame.log.get(i));
			loglist.setTopIndex(i);
		}
	}

	static void refreshUserList() {
		fill(userlist, SydebexGame.getActorsData());
	}

	/**
	 * setItemCount grows or shrinks the table to the row count. Each cell gets String.valueOf of
	 * its value; cells a row lacks are blanked, and values beyond the column count are dropped.
	 */
	private static void fill(Table table, ArrayList<ArrayList<Object>> rows) {
		table.setItemCount(rows.size());
		for (int i = 0; i < rows.size(); i++) {
			TableItem item = table.getItem(i);
			for (int j = 0; j < table.getColumnCount(); j++)
				item.setText(j, j < rows.get(i).size() ? String.valueOf(rows.get(i).get(j)) : "");
		}
	}

	static Display getDisplay() {
		return Display.getDefault();
	}

	// プログラムのフォルダ(作業フォルダ)以下のパス
	static String getFullPath(String path) {
		// Reads user.dir on every call, so changing that property later redirects the paths
		// returned.
		return new File(System.getProperty("user.dir"), path).getPath();
	}

	/**
	 * Both WebSocket callbacks go through showStatus, which posts to the user-interface thread.
	 */
	static void WebsocketOpen() {
		showStatus("status.connected");
	}

	static void WebsocketClose() {
		showStatus("status.disconnected");
	}

	private static void showStatus(final String key) {
		if (status == null) return;	// ウィンドウ無し
		// asyncExec moves the widget update onto the user-interface thread without blocking the
		// caller. The disposed check covers a window that closes before the runnable runs.
		getDisplay().asyncExec(new Runnable() {
			public void run() {
				if (!status.isDisposed())
					setStatus(strings.getString(key));
			}
		});
	}

	private static void setStatus(String text) {
		status.setText(text);
		// The shell is laid out again so the label resizes to fit its new text.
		shell.layout();
	}
}
