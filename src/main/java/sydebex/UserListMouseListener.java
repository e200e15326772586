/*
 * Handles double-clicks on the user list table. With no row selected, it adds a placeholder row
 * with an inline name editor, following the same flow as the key listener's Enter case. Otherwise
 * it finds the column under the pointer and opens an editor over that cell: a Text to rename the
 * actor in column 0, a read-only Combo of role aliases in column 1, or a read-only Combo of state
 * names in column 2. Each editor is placed by the shared TableEditor, commits on Enter, and is
 * disposed on Escape or loss of focus.
 */
package sydebex;

import groovy.lang.GroovyObject;
import groovy.lang.MissingMethodException;

import org.codehaus.groovy.runtime.InvokerInvocationException;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

class UserListMouseListener extends MouseAdapter {
    /**
     * Shared editor that positions each inline control over a given row and column through
     * setEditor.
     */
    private final TableEditor tableEditor;

    UserListMouseListener(TableEditor editor) {
        this.tableEditor = editor;
    }

    public void mouseDoubleClick(MouseEvent e) {
        int index = SydebexInterface.userlist.getSelectionIndex();
        // A result of -1 means no row is selected, so a new row with the default name is started
        // instead of editing an existing one.
        if (index == -1) {
            final TableItem item = new TableItem(SydebexInterface.userlist, SWT.NONE);
            final Text text = new Text(SydebexInterface.userlist, SWT.NONE);
            text.setText(SydebexInterface.strings.getString("userlist.defaultName"));
            text.addKeyListener(new KeyTypedAdapter() {
                public void keyTyped(KeyEvent event) {
                    switch (event.character) {
                        case '\r':
                            // A name rejected by addActor leaves the editor open; on success the
                            // Text is disposed and the table rebuilt.
                            if (SydebexGame.addActor(text.getText(), null)) {
                                text.dispose();
                                SydebexInterface.refreshUserList();
                            }
                            break;
                        case SWT.ESC:
                            item.dispose();
                            text.dispose();
                            break;
                        default:
                    }
                }
            });
            // Losing focus discards both the placeholder row and the editor, so an abandoned new
            // row is not left in the table.
            text.addFocusListener(new FocusAdapter() {
                public void focusLost(FocusEvent event) {
                    item.dispose();
                    text.dispose();
                }
            });
            this.tableEditor.setEditor(text, item, 0);
            text.setFocus();
            text.selectAll();
        } else {
            // The selection is cleared before the editor opens, and the row is taken by the index
            // read earlier, so clearing it does not lose the row.
            SydebexInterface.userlist.setSelection(new int[0]);
            final TableItem item = SydebexInterface.userlist.getItem(index);
            Point pt = new Point(e.x, e.y);

            // Each column's bounds are tested against the click point, so an editor opens only for
            // the cell under the pointer. A click that falls in no cell opens nothing.
            for (int column = 0; column < SydebexInterface.userlist.getColumnCount(); ++column) {
                if (item.getBounds(column).contains(pt)) {
                    switch (column) {
                        case 0:
                            final Text text = new Text(SydebexInterface.userlist, SWT.NONE);
                            // The actor is looked up by the name shown in column 0. If none
                            // matches, the Text just created is disposed and no editor opens.
                            final GroovyObject actor = SydebexGame.getActor(item.getText(column));
                            if (actor == null) {
                                text.dispose();
                                return;
                            }

                            text.setText(item.getText(column));
                            text.addKeyListener(new KeyTypedAdapter() {
                                public void keyTyped(KeyEvent event) {
                                    switch (event.character) {
                                        case '\r':
                                            // The typed text is formatted first. An empty result
                                            // leaves the editor open, and a name equal to the
                                            // current one closes the editor with no change and no
                                            // log entry.
                                            String newname = SydebexGame.formatName(text.getText());
                                            if (newname.isEmpty()) {
                                                return;
                                            }

                                            if (newname.equals(actor.getProperty("name"))) {
                                                text.dispose();
                                                return;
                                            }

                                            // The rename is applied and logged only when
                                            // checkNameDuplication returns true; otherwise the
                                            // editor stays open. The log message reads the name
                                            // back from the actor after it is set.
                                            if (SydebexGame.checkNameDuplication(newname)) {
                                                actor.setProperty("name", newname);
                                                text.dispose();
                                                SydebexGame.addLog(SydebexInterface.strings.getString("userlist.nameChanged", actor.getProperty("name")));
                                            }
                                            break;
                                        case SWT.ESC:
                                            text.dispose();
                                            break;
                                        default:
                                    }
                                }
                            });
                            // Unlike the new-row editor, losing focus here disposes only the Text,
                            // because the row belongs to an existing actor.
                            text.addFocusListener(new FocusAdapter() {
                                public void focusLost(FocusEvent event) {
                                    text.dispose();
                                }
                            });
                            this.tableEditor.setEditor(text, item, column);
                            text.setFocus();
                            text.selectAll();
                            break;
                        case 1:
                            final Combo roleCombo = new Combo(SydebexInterface.userlist, SWT.READ_ONLY);
                            final GroovyObject roleActor = SydebexGame.getActor(item.getText(0));
                            if (roleActor == null) {
                                roleCombo.dispose();
                                return;
                            }

                            // The combo lists aliases rather than role names, so on commit the
                            // chosen alias is mapped back with getRoleNamebyAlias before getRole
                            // looks up the role class.
                            for (String rolename : SydebexGame.getRoleNames()) {
                                roleCombo.add(SydebexGame.getAlias(rolename));
                            }

                            roleCombo.setText(SydebexGame.getAlias(SydebexGame.getRoleName(roleActor)));
                            // Up to ten entries show before the drop-down list scrolls.
                            roleCombo.setVisibleItemCount(10);
                            roleCombo.addKeyListener(new KeyTypedAdapter() {
                                public void keyTyped(KeyEvent event) {
                                    switch (event.character) {
                                        case '\r':
                                            String name = SydebexGame.getRoleNamebyAlias(roleCombo.getText());
                                            Class role = SydebexGame.getRole(name);
                                            Object[] param = new Object[]{role};

                                            // setRole is tried first. If it throws
                                            // InvokerInvocationException or
                                            // MissingMethodException, the same role argument is
                                            // passed to setRoll instead.
                                            try {
                                                roleActor.invokeMethod("setRole", param);
                                            } catch (InvokerInvocationException ex) {
                                                roleActor.invokeMethod("setRoll", param);
                                            } catch (MissingMethodException ex) {
                                                roleActor.invokeMethod("setRoll", param);
                                            }

                                            roleCombo.dispose();
                                            SydebexGame.addLog(SydebexInterface.strings.getString("userlist.roleChanged", roleActor.getProperty("name")));
                                            break;
                                        case SWT.ESC:
                                            roleCombo.dispose();
                                            break;
                                        default:
                                    }
                                }
                            });
                            roleCombo.addFocusListener(new FocusAdapter() {
                                public void focusLost(FocusEvent event) {
                                    roleCombo.dispose();
                                }
                            });
                            this.tableEditor.setEditor(roleCombo, item, column);
                            roleCombo.setFocus();
                            break;
                        case 2:
                            final Combo stateCombo = new Combo(SydebexInterface.userlist, SWT.READ_ONLY);
                            final GroovyObject stateActor = SydebexGame.getActor(item.getText(0));
                            if (stateActor == null) {
                                stateCombo.dispose();
                                return;
                            }

                            for (String statename : SydebexGame.getStateNames()) {
                                stateCombo.add(statename);
                            }

                            // The current state is preselected by reading the name property of the
                            // actor's state object. The combo holds plain state names, so on
                            // commit its text goes straight to getState.
                            stateCombo.setText((String) ((GroovyObject) stateActor.getProperty("state")).getProperty("name"));
                            stateCombo.setVisibleItemCount(10);
                            stateCombo.addKeyListener(new KeyTypedAdapter() {
                                public void keyTyped(KeyEvent event) {
                                    switch (event.character) {
                                        case '\r':
                                            GroovyObject state = SydebexGame.getState(stateCombo.getText());
                                            // The state object returned by getState is stored on
                                            // the actor as is, and the combo then closes and the
                                            // change is logged.
                                            stateActor.setProperty("state", state);
                                            stateCombo.dispose();
                                            SydebexGame.addLog(SydebexInterface.strings.getString("userlist.stateChanged", stateActor.getProperty("name")));
                                            break;
                                        case SWT.ESC:
                                            stateCombo.dispose();
                                            break;
                                        default:
                                    }
                                }
                            });
                            stateCombo.addFocusListener(new FocusAdapter() {
                                public void focusLost(FocusEvent event) {
                                    stateCombo.dispose();
                                }
                            });
                            // As with the other cells, the combo is attached to this row and
                            // column, then focused so that typed keys reach its listener.
                            this.tableEditor.setEditor(stateCombo, item, column);
                            stateCombo.setFocus();
                    }
                }
            }

        }
    }
}
