import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BrowserTest {

    // start the program as the host does, once a JVM
    @BeforeClass
    public static void start() throws InterruptedException {
        if (Browser.screen == null) {
            Headless.main(new String[]{"--appclassloader", "system", "Browser"});
        }
        for (int i = 0; i < 100 && current() == null; i++) Thread.sleep(50);
    }

    static Object current() {
        return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    static String entries(List list) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < list.size(); i++) buf.append(list.getString(i)).append('|');
        return buf.toString();
    }

    @Test
    public void programStartsWithRootEntries() {
        BrowserScreen screen = Browser.screen;
        assertEquals(screen, current());
        assertEquals("Bookmarks", screen.getTitle());
        assertEquals("News/|Tools/|Example|Home|Feed|", entries(screen));
    }

    @Test
    public void screenCommandsChangeListAndTree() {
        BrowserScreen screen = Browser.screen;
        FileTree tree = Core.syncTree;
        screen.setSelectedIndex(0, true);
        screen.commandAction(List.SELECT_COMMAND, screen);
        assertEquals("News", screen.getTitle());
        assertEquals("Daily|World|Old/|", entries(screen));
        screen.commandAction(screen.back, screen);
        assertEquals("News/|Tools/|Example|Home|Feed|", entries(screen));

        // mark moves the focus on, but not past the last entry
        screen.setSelectedIndex(2, true);
        screen.commandAction(screen.mark, screen);
        assertEquals("News/|Tools/|* Example|Home|Feed|", entries(screen));
        assertEquals(3, screen.getSelectedIndex());
        screen.setSelectedIndex(4, true);
        screen.commandAction(screen.mark, screen);
        assertEquals(4, screen.getSelectedIndex());
        screen.commandAction(screen.mark, screen);

        // the marked entry goes; the flagged focused one may not
        screen.commandAction(screen.delete, screen);
        assertEquals("News/|Tools/|Home|Feed|", entries(screen));
        assertEquals('R', Core.intAt(tree.getRecordData(2), 5));
        screen.setSelectedIndex(3, true);
        screen.commandAction(screen.delete, screen);
        assertEquals("News/|Tools/|Home|Feed|", entries(screen));

        screen.commandAction(screen.info, screen);
        Alert alert = (Alert) current();
        assertTrue(alert.getString(), alert.getString().indexOf("needdel: 1") != -1);
    }
}
