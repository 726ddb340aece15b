/*
 * Starts the MIDlet in a headless emulator and drives its list screen the way key presses would,
 * checking the entries, the title, the focus, the records' states and the info alert. The tests
 * share one running program and one tree. The name-ordered runner makes
 * programStartsWithRootEntries see the untouched root before screenCommandsChangeListAndTree marks
 * and deletes entries.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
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
        // A screen already set means another test class has started the program in this JVM, so it
        // is not launched twice.
        if (Browser.screen == null) {
            Headless.main(new String[]{"--appclassloader", "system", "Browser"});
        }
        // Waits up to about five seconds for a current screen, without failing if none appears.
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
        assertEquals("News|Tools|Example|Home|Feed|", entries(screen));
    }

    // focus an entry (unless -1) and give a command on the host's event thread, as a key press does
    static void press(final int focus, final Command c) throws InterruptedException {
        final BrowserScreen screen = Browser.screen;
        final boolean[] done = new boolean[1];
        // commandAction touches the list, so it runs on the display's event thread, and the test
        // thread polls the done flag for up to about two seconds.
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(new Runnable() {
            public void run() {
                if (focus != -1) screen.setSelectedIndex(focus, true);
                screen.commandAction(c, screen);
                done[0] = true;
            }
        });
        for (int i = 0; i < 100 && !done[0]; i++) Thread.sleep(20);
    }

    @Test
    public void screenCommandsChangeListAndTree() throws InterruptedException {
        BrowserScreen screen = Browser.screen;
        FileTree tree = Core.syncTree;
        press(0, List.SELECT_COMMAND);
        assertEquals("News", screen.getTitle());
        assertEquals("Daily|World|Old|", entries(screen));
        press(-1, screen.back);
        assertEquals("News|Tools|Example|Home|Feed|", entries(screen));

        // mark moves the focus on, but not past the last entry
        press(2, screen.mark);
        assertEquals("News|Tools|* Example|Home|Feed|", entries(screen));
        // Marking Example at position 2 moves the focus on to Home at 3.
        assertEquals(3, screen.getSelectedIndex());
        press(4, screen.mark);
        // At the last entry the moved focus equals size(), so commandAction leaves it where it is.
        assertEquals(4, screen.getSelectedIndex());
        // A second mark on the still-focused Feed toggles it off again, so only Example stays
        // marked.
        press(-1, screen.mark);

        // the marked entry goes; the protected focused one may not
        press(-1, screen.delete);
        assertEquals("News|Tools|Home|Feed|", entries(screen));
        // The sync tree keeps the deleted record with state 'R' instead of removing it, which is
        // why the report below counts it.
        assertEquals('R', Core.intAt(tree.getRecordData(2), 5));
        press(3, screen.delete);
        assertEquals("News|Tools|Home|Feed|", entries(screen));

        press(-1, screen.info);
        // The alert becomes current through Display.setCurrent, so the test polls until it shows.
        for (int i = 0; i < 100 && !(current() instanceof Alert); i++) Thread.sleep(50);
        Alert alert = (Alert) current();
        assertTrue(alert.getString(), alert.getString().indexOf("needdel: 1") != -1);
    }
}
