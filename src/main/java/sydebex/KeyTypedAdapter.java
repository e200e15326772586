/*
 * Reports a keyTyped call when a key is released right after it was pressed, with no other key
 * pressed in between.
 */
package sydebex;

import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;

class KeyTypedAdapter implements KeyListener {
	protected int typedKeyCode = -1;
	
	public void keyPressed(KeyEvent e) {
		typedKeyCode = e.keyCode;
	}
	
	public void keyReleased(KeyEvent e) {
		if (typedKeyCode == e.keyCode)
			keyTyped(e);
		typedKeyCode = -1;
	}

	public void keyTyped(KeyEvent e) {
	}
}
