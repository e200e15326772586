package sydebex;

import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

class UserListKeyListener extends KeyTypedAdapter {
    private final TableEditor tableEditor;

    UserListKeyListener(TableEditor editor) {
        super();
        this.tableEditor = editor;
    }

    public void keyTyped(KeyEvent e) {
        switch (e.character) {
            case '\r':
                final TableItem item = new TableItem(SydebexInterface.userlist, 0);
                final Text text = new Text(SydebexInterface.userlist, 0);
                text.setText(SydebexInterface.strings.getString("userlist.defaultName"));
                text.addKeyListener(new KeyTypedAdapter() {
                    public void keyTyped(KeyEvent event) {
                        switch (event.character) {
                            case '\r':
                                boolean result = SydebexGame.addActor(text.getText(), null);
                                if (result) {
                                    text.dispose();
                                    SydebexInterface.refreshUserList();
                                }
                                break;
                            case '\u001b':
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
            case '\u007f':
                TableItem[] selections = SydebexInterface.userlist.getSelection();
                TableItem[] items = selections;
                int length = selections.length;

                for (int i = 0; i < length; ++i) {
                    TableItem selection = items[i];
                    SydebexGame.removeActor(selection.getText(0));
                }

                SydebexInterface.refreshUserList();
        }

    }
}
