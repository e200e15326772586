/*
 * Test helper for the SWT window. start returns once both a scenario and the player table exist,
 * polling every 100 ms and failing after 20 seconds. run executes a block on the user-interface
 * thread and waits for it to finish. key sends a synthetic key press and release to a control.
 */
package sydebex;

import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;

// starts the window through main on its own thread, as the program does
class Window {
	/**
	 * The thread that runs main owns the Display, so tests must reach widgets through run.
	 */
	static void start(final String scenario) throws Exception {
		new Thread() {
			@Override
			public void run() {
				SydebexInterface.main(new String[] { scenario });
			}
		}.start();
		long end = System.currentTimeMillis() + 20000;
		// Both conditions are needed: the table appears in createWindow, while the scenario loads
		// only after the shell opens.
		while (SydebexGame.gameObject == null || SydebexInterface.userlist == null) {
			if (System.currentTimeMillis() > end) throw new AssertionError("the window did not open");
			Thread.sleep(100);
		}
	}

	static void run(Runnable runnable) {
		Display.getDefault().syncExec(runnable);
	}

	static void key(Control control, char character, int keyCode) {
		Event event = new Event();
		event.character = character;
		event.keyCode = keyCode;
		// notifyListeners calls only registered listeners and bypasses native key handling. The
		// same event object is used for both KeyDown and KeyUp.
		control.notifyListeners(org.eclipse.swt.SWT.KeyDown, event);
		control.notifyListeners(org.eclipse.swt.SWT.KeyUp, event);
	}
}
