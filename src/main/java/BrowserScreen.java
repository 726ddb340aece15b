import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Ticker;

public final class BrowserScreen extends List implements CommandListener {
    public int busyMode = 914;      // string shown in the ticker while busy
    final Command back = new Command(Core.text(910), Command.BACK, 1);
    final Command mark = new Command(Core.text(911), Command.ITEM, 2);
    final Command delete = new Command(Core.text(912), Command.ITEM, 3);
    final Command info = new Command(Core.text(913), Command.SCREEN, 4);
    private final FileTree tree;
    private final Display display;


    // construct the list of the tree's current folder
    public BrowserScreen(FileTree tree, Display display) {
        super("", List.IMPLICIT);
        this.tree = tree;
        this.display = display;
        addCommand(back);
        addCommand(mark);
        addCommand(delete);
        addCommand(info);
        setCommandListener(this);
        refresh();
    }

    // refresh() - show the named records of the current folder, marked ones with a marker
    public void refresh() {
        String path = tree.getItemPath(0);
        Vector shown = new Vector();
        deleteAll();
        for (int i = 0; i < tree.getRecordCount(); i++) {
            Object[] rec = tree.getRecordData(i);
            if (!path.equals(rec[9]) || !Core.hasText((String) rec[1])) continue;
            String marker = (tree.indexOfSelection(i) != -1) ? Core.text(915) : "";
            append(Core.combine(marker, (String) rec[1], ""), null);
            shown.addElement(new Integer(i));
        }
        tree.selectedIndexes = shown;
        setTitle(tree.getPath(0));
    }

    // setBusy( boolean, int ) - a ticker with string 'mode' while busy, none when not
    public void setBusy(boolean busy, int mode) {
        setTicker(busy ? new Ticker(Core.text(mode)) : null);
    }

    // commandAction( Command, Displayable ) - one call of the tree, then a refresh
    public void commandAction(Command c, Displayable d) {
        int focus = getSelectedIndex();
        int index = (focus < 0) ? -1 : ((Integer) tree.selectedIndexes.elementAt(focus)).intValue();
        if (c == SELECT_COMMAND && index != -1) {
            if (tree.openFolder(index, 0)) focus = 0;
        } else if (c == back) {
            tree.leaveFolder(0);
            focus = 0;
        } else if (c == mark && index != -1) {
            if (tree.toggleSelection(index)) focus++;
        } else if (c == delete && deletable(index)) {
            tree.deleteSelection(index, 0, false);
        } else if (c == info) {
            display.setCurrent(new Alert(Core.text(913), tree.buildStatusReport(), null, AlertType.INFO));
        }
        refresh();
        if (focus >= 0 && focus < size()) setSelectedIndex(focus, true);
    }

    // deletable( int ) -> boolean - whether the marked entries, or else the focused one, may go
    private boolean deletable(int index) {
        if (!tree.hasSelection) return tree.isDeletable(index);
        for (int k = 0; k < tree.selections.size(); k++) {
            if (!tree.isDeletable(((Integer) tree.selections.elementAt(k)).intValue())) return false;
        }
        return true;
    }
}
