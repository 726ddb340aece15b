import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class FileTreeTest {
    FileTree tree;
    Vector records;
    FileTree started = Core.syncTree;

    // the sample tree as the start joins it; index 9 is the folder "Old" that rebuildTree adds
    @Before
    public void load() {
        tree = new FileTree(0, 900, false);
        tree.setRecords(Browser.readRecords("/tree.txt"));
        Core.syncTree = tree;
        FileTree.rebuildTree(tree.getRecords());
        records = tree.getRecords();
        tree.selectedIndexes = new Vector();
    }

    @After
    public void restore() {
        Core.syncTree = started;
    }

    static Object[] record(String label, String name, int type, int state, String path) {
        return new Object[]{label, name, null, new Integer(type), null, new Integer(state), null, null, null, path};
    }

    static String names(Vector list) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < list.size(); i++) buf.append(((Object[]) list.elementAt(i))[1]).append('|');
        return buf.toString();
    }

    @Test
    public void navigation() {
        assertEquals("Bookmarks", tree.getPath(0));
        assertTrue(tree.openFolder(0, 0));
        assertTrue(tree.openFolder(9, 0));
        assertEquals("/News/Old/", tree.getItemPath(0));
        assertEquals("News/Old", tree.getPath(0));
        assertFalse(tree.openFolder(2, 0));
        assertEquals("Old/", tree.leaveFolder(0));
        assertEquals("News/", tree.leaveFolder(0));
        assertEquals("", tree.leaveFolder(0));
        assertEquals("/", tree.getItemPath(0));
    }

    @Test
    public void selectionAndDelete() {
        assertEquals("Example\u0000example.org/", tree.formatSelection(2));
        tree.selectedIndexes.addElement(new Integer(2));
        tree.selectedIndexes.addElement(new Integer(3));
        assertTrue(tree.toggleSelection(2));
        assertFalse(tree.toggleSelection(3));
        assertEquals("2 selected\u0000", tree.formatSelection(-1));
        tree.clearSelection(true);
        assertEquals("", tree.formatSelection(-1));
        assertFalse(tree.isDeletable(4));
        assertTrue(tree.isDeletable(2));

        // sync tree: News and what lies below it become 'R', "Archive" (still 'a') goes at once
        tree.deleteSelection(0, 0, false);
        assertEquals(9, records.size());
        for (int i = 0; i < records.size(); i++) {
            Object[] rec = (Object[]) records.elementAt(i);
            assertEquals(((String) rec[9]).startsWith("/News/") || i == 0, Core.intAt(rec, 5) == 'R');
        }
        assertEquals("", ((Object[]) records.elementAt(0))[1]);

        // outside the sync tree a folder goes with its contents at once
        Core.syncTree = new FileTree(0, 900, false);
        assertTrue(tree.isDeletable(4));
        tree.deleteSelection(1, 0, false);
        assertEquals("|Example|Home|Feed||||", names(records));
    }

    @Test
    public void renamePrefix() {
        tree.renamePrefix("/News/", "/Press/");
        assertEquals("/Press/", ((Object[]) records.elementAt(5))[9]);
        assertEquals("/Press/Old/", ((Object[]) records.elementAt(7))[9]);
        assertEquals("/", ((Object[]) records.elementAt(0))[9]);
    }

    @Test
    public void rebuildTree() {
        assertEquals(10, records.size());
        assertEquals("Old", ((Object[]) records.elementAt(9))[1]);
        assertEquals("/News/", ((Object[]) records.elementAt(9))[9]);
        for (int i = 0; i < records.size(); i++) {
            assertEquals(16, ((byte[]) ((Object[]) records.elementAt(i))[7]).length);
        }
        assertTrue(FileTree.expired);

        Vector table = new Vector();
        table.addElement(record("x", "One", 0, 0, "a\\b"));
        table.addElement(record("x", "Two", 0, 0, "/a//b/"));
        table.addElement(record("x", "Top", 0, 0, ""));
        assertTrue(FileTree.rebuildTree(table));
        assertEquals("One|Two|Top|a|b|", names(table));
        assertEquals("/a/b/", ((Object[]) table.elementAt(1))[9]);
        assertEquals("/", ((Object[]) table.elementAt(2))[9]);
        assertEquals("/a/", ((Object[]) table.elementAt(4))[9]);
        assertNull(((Object[]) table.elementAt(0))[7]);
        assertFalse(FileTree.rebuildTree(table));
    }

    @Test
    public void buildStatusReport() {
        assertEquals("Bookmarks\nFolders: 3\nFiles: 7\nSize: 514 B\nwaitsync: 1\nchangepos: 1\nneeddel: 0"
                + "\nwassync: 4\nneedsync: 2\ndisbsync: 1", tree.buildStatusReport());
        Core.syncTree = null;
        assertEquals("Bookmarks\nFolders: 3\nFiles: 7\nSize: 514 B", tree.buildStatusReport());
    }

    @Test
    public void syncStates() {
        ((Object[]) records.elementAt(3))[5] = new Integer('R');
        tree.markAllChanged();
        assertEquals('a', Core.intAt((Object[]) records.elementAt(2), 5));
        assertEquals('T', Core.intAt((Object[]) records.elementAt(8), 5));
        tree.finalizeRecords();
        assertEquals(9, records.size());
        assertEquals('S', Core.intAt((Object[]) records.elementAt(2), 5));

        Object[] file = (Object[]) records.elementAt(2);
        file[0] = "folder";
        Object[] folder = (Object[]) records.elementAt(8);
        folder[0] = "";
        folder[5] = null;
        tree.resetStates();
        assertEquals(12, Core.typeOf(file));
        assertEquals("folder", folder[0]);
        assertEquals('a', Core.intAt(folder, 5));
    }

    @Test
    public void findSiblings() {
        Object[] twin = record("http://example.org/", "Example", 0, 0, "/");
        records.addElement(twin);
        records.addElement(record("http://example.org/", "Example", 4, 0, "/"));
        assertEquals(1, FileTree.findSiblings(records, twin, 10).size());
        assertEquals(2, FileTree.findSiblings(records, twin, -1).size());
    }

    @Test
    public void collectMatching() {
        assertEquals("Daily|World|Old|Archive|", names(FileTree.collectMatching(records, new Vector(), "/News/")));
        assertEquals(9, FileTree.collectMatching(records, new Vector(), "/").size());
    }
}
