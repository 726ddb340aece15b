import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Browser extends MIDlet {
    public static BrowserScreen screen;


    // startApp() - load the sample tree as the sync tree and show it
    protected void startApp() {
        if (screen == null) {
            Core.syncTree = new FileTree(0, 900, false);
            Core.syncTree.setRecords(readRecords("/tree.txt"));
            FileTree.rebuildTree(Core.syncTree.getRecords());
            screen = new BrowserScreen(Core.syncTree, Display.getDisplay(this));
        }
        Display.getDisplay(this).setCurrent(screen);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    // readRecords( String ) -> Vector - one record a line: label;name;type;state;parent path
    static Vector readRecords(String name) {
        String[] lines = readLines(name);
        Vector records = new Vector();
        for (int i = 0; i < lines.length; i++) {
            String[] f = Core.split(lines[i], 0, ';');
            Object[] rec = new Object[10];
            rec[0] = f[0];
            rec[1] = f[1];
            rec[3] = Integer.valueOf(f[2]);
            // state letter, none when empty
            rec[5] = new Integer(f[3].length() > 0 ? f[3].charAt(0) : 0);
            rec[9] = f[4];
            records.addElement(rec);
        }
        return records;
    }

    // readLines( String ) -> String[] - lines of a UTF-8 resource, none on a read error
    static String[] readLines(String name) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            InputStream in = Browser.class.getResourceAsStream(name);
            byte[] buf = new byte[512];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            in.close();
            return Core.split(new String(out.toByteArray(), "UTF-8"), 0, '\n');
        } catch (IOException e) {
            return new String[0];
        }
    }
}
