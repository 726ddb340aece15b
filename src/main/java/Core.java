import java.security.MessageDigest;
import java.util.Hashtable;
import java.util.Vector;

public final class Core {
    public static FileTree syncTree;        // tree kept in sync with the server
    public static boolean wwwMode;          // deleted records keep the label "www."
    public static long lastSyncTime;        // milliseconds of the last sync
    public static int compressionLevel = 6; // deflate level of PngEncoder.encodePng
    private static Hashtable strings;       // string table, read once


    // text( int ) -> String - the program's string by number, "" when unknown
    public static String text(int id) {
        if (strings == null) {
            strings = new Hashtable();
            String[] lines = Browser.readLines("/text.txt");
            for (int i = 0; i < lines.length; i++) {
                int cut = lines[i].indexOf('=');
                if (cut > 0) strings.put(lines[i].substring(0, cut), lines[i].substring(cut + 1));
            }
        }
        String s = (String) strings.get(String.valueOf(id));
        return (s == null) ? "" : s;
    }

    // label( int ) -> String - a record label by number, from the same table
    public static String label(int id) {
        return text(id);
    }

    // startsWith( String, char ) -> boolean - first character is c
    public static boolean startsWith(String s, char c) {
        return s.length() > 0 && s.charAt(0) == c;
    }

    // endsWith( String, char ) -> boolean - last character is c
    public static boolean endsWith(String s, char c) {
        return s.length() > 0 && s.charAt(s.length() - 1) == c;
    }

    // joinPath( String, String ) -> String - dir and name joined with one '/', ending with '/'
    public static String joinPath(String dir, String name) {
        StringBuffer buf = new StringBuffer(dir);
        if (!endsWith(dir, '/')) buf.append('/');
        buf.append(startsWith(name, '/') ? name.substring(1) : name);
        if (buf.charAt(buf.length() - 1) != '/') buf.append('/');
        return buf.toString();
    }

    // normalizePath( String ) -> String - leading '/', no empty segments, no trailing '/' but for the root
    public static String normalizePath(String path) {
        String[] parts = split(path.replace('\\', '/'), 0, '/');
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].length() > 0) buf.append('/').append(parts[i]);
        }
        return (buf.length() == 0) ? "/" : buf.toString();
    }

    // formatPath( String ) -> String - path with a trailing '/'
    public static String formatPath(String path) {
        return endsWith(path, '/') ? path : path + '/';
    }

    // split( String, int, char ) -> String[] - pieces from index 'from' on, a trailing empty piece dropped
    public static String[] split(String s, int from, char c) {
        Vector pieces = new Vector();
        int pos;
        while ((pos = s.indexOf(c, from)) != -1) {
            pieces.addElement(s.substring(from, pos));
            from = pos + 1;
        }
        if (from < s.length()) pieces.addElement(s.substring(from));
        String[] out = new String[pieces.size()];
        pieces.copyInto(out);
        return out;
    }

    // intAt( Object[], int ) -> int - the Integer at i, 0 when there is none
    public static int intAt(Object[] record, int i) {
        return (record[i] instanceof Integer) ? ((Integer) record[i]).intValue() : 0;
    }

    // typeOf( Object[] ) -> byte - record type (element 3)
    public static byte typeOf(Object[] record) {
        return (byte) intAt(record, 3);
    }

    // hasType( Object[], int ) -> boolean - record is of type t
    public static boolean hasType(Object[] record, int t) {
        return typeOf(record) == t;
    }

    // recordAt( Vector, int ) -> Object[] - record at i, null when out of range or cleared
    public static Object[] recordAt(Vector records, int i) {
        return (i >= 0 && i < records.size()) ? (Object[]) records.elementAt(i) : null;
    }

    // compact( Vector ) - remove the cleared slots in place
    public static void compact(Vector records) {
        for (int i = records.size() - 1; i >= 0; i--) {
            if (records.elementAt(i) == null) records.removeElementAt(i);
        }
    }

    // updateDigest( Object[] ) - element 7 becomes the MD5 of path, name and label
    public static void updateDigest(Object[] record) {
        try {
            byte[] data = combine((String) record[9], (String) record[1], (String) record[0]).getBytes("UTF-8");
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(data, 0, data.length);
            byte[] digest = new byte[16];
            md.digest(digest, 0, 16);
            record[7] = digest;
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
    }

    // bytesEqual( byte[], byte[] ) -> boolean - same length and bytes
    public static boolean bytesEqual(byte[] a, byte[] b) {
        if (a.length != b.length) return false;
        for (int i = 0; i < a.length; i++) {
            if (a[i] != b[i]) return false;
        }
        return true;
    }

    // isNullOrEmpty( String ) -> boolean
    public static boolean isNullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }

    // isBlank( String ) -> boolean - null or only spaces
    public static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }

    // hasText( String ) -> boolean - not blank
    public static boolean hasText(String s) {
        return !isBlank(s);
    }

    // combine( String, String, String ) -> String - the three in a row
    public static String combine(String a, String b, String c) {
        return new StringBuffer().append(a).append(b).append(c).toString();
    }

    // formatLabel( String, boolean ) -> String - trimmed, "http://" dropped unless keepScheme
    public static String formatLabel(String label, boolean keepScheme) {
        String s = label.trim();
        return (!keepScheme && s.startsWith("http://")) ? s.substring(7) : s;
    }

    // sizeOf( Object ) -> int - bytes a record element takes
    public static int sizeOf(Object o) {
        if (o instanceof String) return ((String) o).length();
        if (o instanceof byte[]) return ((byte[]) o).length;
        return (o instanceof Integer) ? 4 : 0;
    }

    // formatSize( long ) -> String - byte count as text
    public static String formatSize(long size) {
        return (size < 1024) ? size + " B" : (size / 1024) + " KB";
    }
}
