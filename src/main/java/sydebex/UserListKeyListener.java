/*
 * Handles keys typed in the user list table. Enter adds a placeholder row with an inline text
 * editor for naming a new actor, and Delete removes every selected actor by its first-column name.
 * The inline editor commits on Enter through SydebexGame.addActor. Escape or loss of focus
 * discards both the editor and the placeholder row.
 */
package sydebex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

class UserListKeyListener extends KeyTypedAdapter {
    private final TableEditor tableEditor;

    UserListKeyListener(TableEditor editor) {
        this.tableEditor = editor;
    }

    public void keyTyped(KeyEvent e) {
        switch (e.character) {
            case '\r':
                final TableItem item = new TableItem(SydebexInterface.userlist, SWT.NONE);
                final Text text = new Text(SydebexInterface.userlist, SWT.NONE);
                text.setText(SydebexInterface.strings.getString("userlist.defaultName"));
                text.addKeyListener(new KeyTypedAdapter() {
                    public void keyTyped(KeyEvent event) {
                        switch (event.character) {
                            case '\r':
                                // When addActor returns false, the editor stays open so the name
                                // can be corrected. Only on success is the Text disposed and the
                                // table rebuilt through refreshUserList.
                                if (SydebexGame.addActor(text.getText(), null)) {
                                    text.dispose();
                                    SydebexInterface.refreshUserList();
                                }
                                break;
                            case SWT.ESC:
                                // Escape drops the placeholder row as well as the editor, since no
                                // actor was created for it.
                                item.dispose();
                                text.dispose();
                                break;
                            default:
                        }
                    }
                });
                text.addFocusListener(new FocusAdapter() {
                    public void focusLost(FocusEvent event) {
                        item.dispose();
                        text.dispose();
                    }
                });
                this.tableEditor.setEditor(text, item, 0);
                text.setFocus();
                text.selectAll();
                break;
            case SWT.DEL:
                // Each selected actor is removed by the text of column 0, and then the list is
                // refreshed once after the whole loop.
                for (TableItem selection : SydebexInterface.userlist.getSelection()) {
                    SydebexGame.removeActor(selection.getText(0));
                }

                SydebexInterface.refreshUserList();
        }

    }
}
