import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class FileTree {
    public String caption;
    public String pathString;       // path that was current when the selection anchor was set
    public Vector selectedIndexes;
    public boolean anchorSet;
    public boolean hasSelection;
    public final Vector selections;
    public int position;
    public final int kind;
    public boolean ready;
    public boolean marked;
    public Object[] currentRecord;
    boolean modified;
    boolean saveNeeded;
    private final Hashtable pathByIndex; // stored path per index
    private final String rootName;         // root directory label
    public TreeListener listener;
    Vector records;            // file records; element 9 holds the parent path, element 1 the name
    int lastIndex;
    String[] pathParts;
    public static boolean expired;


    // construct a file tree with its selection model
    public FileTree(int kind, int rootId, boolean everywhere) {
        pathByIndex = new Hashtable();
        selections = new Vector(0);
        this.kind = kind;
        rootName = Core.text(rootId);
        caption = "";
        lastIndex = -1;
        position = -1;
        matchAll = everywhere;
    }

    // setModified( boolean ) - set modification flags
    public final void setModified(boolean flag) {
        modified = flag;
        if (modified) saveNeeded = true;
    }

    // clearSaveNeeded() - clear pending-save flag
    public final void clearSaveNeeded() {
        saveNeeded = false;
    }

    // getPath( int ) -> String - stored path without leading and trailing slash
    public final String getPath(int index) {
        // strip leading slash
        String path = getItemPath(index);
        path = (Core.startsWith(getItemPath(index), '/') ? path.substring(1) : path);
        // strip trailing slash if present
        if (Core.endsWith(path, '/'))
            path = path.substring(0, (path.length() - 1));
        // return path or root name fallback
        return (path.length() == 0 ? rootName : path);
    }

    // setRecords( Vector ) - bind record list
    public final void setRecords(Vector data) {
        this.records = data;
    }

    // getRecords() -> Vector - record list accessor
    public final Vector getRecords() {
        return records;
    }

    // getItemPath( int ) -> String - stored path; default to root if missing
    public final String getItemPath(int index) {
        String path = (String) lookupStored(index, true);
        return (path != null) ? path : "/";
    }

    // storePath( String, bool, int ) - store a path for a key, or clear all stored paths
    public final void storePath(String path, boolean clearAll, int key) {
        if (clearAll) {
            this.pathByIndex.clear();
        } else {
            this.lookupStored(key, false);
            this.pathByIndex.put(new Integer(key), path);
        }
    }

    // getRecord( int ) -> Object - safe indexed lookup
    public final synchronized Object getRecord(int index) {
        return (index >= 0 && index < this.records.size()) ? records.elementAt(index) : null;
    }

    // getRecordCount() -> int - number of records
    public final int getRecordCount() {
        return records.size();
    }

    // addRecord( Object[] ) - append a record and mark the tree modified
    public final void addRecord(Object[] record) {
        records.addElement(record);
        setModified(true);
    }


    // decrementIndices( Vector ) - decrement every Integer entry by one
    static void decrementIndices(Vector indices) {
        for (int i = 0; i < indices.size(); i++) {
            Object entry = indices.elementAt(i);
            if (entry != null && entry instanceof Integer) {
                int value = ((Integer) entry).intValue();
                value--;
                indices.setElementAt(new Integer(value), i);
            }
        }
    }

    // openFolder( int, int ) -> boolean - descend into the folder record at index
    public final boolean openFolder(int index, int targetIndex) {
        // only folder records (types 12 and 10)
        Object[] record = (Object[]) records.elementAt(index);
        if (Core.typeOf(record) != 12 && Core.typeOf(record) != 10)
            return false;
        // append the folder name to the stored path
        String newPath = Core.joinPath(getItemPath(targetIndex), (String) record[1]);
        this.storePath(newPath, false, targetIndex);
        return true;
    }

    // leaveFolder( int ) -> String - remove the last segment from the stored path and return it
    public final String leaveFolder(int index) {
        String name = "";
        if (getItemPath(index) != null && getItemPath(index).length() > 2) {
            // find last slash before the trailing one and extract the tail segment
            int slashPos = getItemPath(index).lastIndexOf('/', (getItemPath(index).length() - 2));
            name = getItemPath(index).substring(slashPos + 1);
            // keep the parent path
            if (slashPos > 0) storePath(getItemPath(index).substring(0, (slashPos + 1)), false, index);
            else storePath("/", false, index);
        } else storePath("/", false, index);

        return name;
    }

    // selectPosition( int, int ) - remember the selection anchor and the current path
    public final void selectPosition(int anchor, int index) {
        if (anchor != -1 || hasSelection) {
            lastIndex = anchor;
            pathString = getItemPath(index);
            this.anchorSet = true;
        }
    }

    // formatSelection( int ) -> String - describe the selection (count of a multi-selection or a single record)
    public final String formatSelection(int index) {
        anchorSet = false;
        this.pathString = null;
        Object[] record = null;
        // single entry: reformat its label
        if (index != -1) {
            record = getRecordData(index);
            record[0] = Core.formatLabel(((String) record[0]), false);
        }
        // multi-selection: number of selected entries
        if (hasSelection) return Core.combine(String.valueOf(selections.size()), Core.text(190), "\u0000");
        // name and label, a blank label shown as a space
        if (record != null)
            return Core.combine(((String) record[1]), "\u0000", (Core.isBlank(((String) record[0])) ? " " : ((String) record[0])));
        // empty fallback
        return "";
    }

    // deleteSelection( int, int, bool ) - delete the selected records, or the one at index when none is selected
    public final void deleteSelection(int index, int pathIndex, boolean force) {
        // no prior selection: select the current record
        if (!hasSelection && getRecordData(index) != null) {
            selections.addElement(new Integer(index));
            hasSelection = true;
        }
        for (int k = 0; k < selections.size(); k++) {
            this.deleteRecord(((Integer) selections.elementAt(k)).intValue(), pathIndex, force);
        }
        Core.compact(records);
        clearSelection(true);
    }

    // getRecordData( int ) -> Object[] - record at index or null
    public final Object[] getRecordData(int index) {
        if (records != null && index >= 0 && (index < records.size())) {
            return (Object[]) records.elementAt(index);
        } else return null;
    }

    // renamePrefix( String, String ) -> Vector - replace a path prefix in all records
    public final Vector renamePrefix(String prefix, String replacement) {
        if (records != null) {
            for (int i = (records.size() - 1); i >= 0; i--) {
                Object[] element = (Object[]) records.elementAt(i);
                String path = (String) element[9];
                if (path.startsWith(prefix)) {
                    // new prefix joined with the rest of the path
                    element[9] = Core.joinPath(replacement, path.substring(prefix.length()));
                }
            }
            setModified(true);
        }
        return records;
    }

    // deleteRecord( int, int, bool ) - delete one record; for a folder also everything below it
    private void deleteRecord(int index, int pathIndex, boolean forceRemove) {
        Object[] target = Core.recordAt(records, index);
        if (target == null) return;
        String targetName = (String) target[1];
        // outside the sync tree, or when forced, records are removed at once
        boolean removeNow = !(this == Core.syncTree && !forceRemove);
        markDeleted(target, index, removeNow);
        setModified(true);
        if (Core.typeOf(target) == 12) {
            // path of the folder's contents
            String base = Core.joinPath(getItemPath(pathIndex), targetName);
            int i = 0;
            while (i < records.size()) {
                Object[] candidate = Core.recordAt(records, i);
                if (candidate != null) {
                    String candidatePath = (String) candidate[9];
                    if (candidatePath != null && (candidatePath.startsWith(base))) {
                        // a cleared slot is visited once more
                        if (markDeleted(candidate, i, removeNow)) i--;
                    }
                }
                i++;
            }
        }
    }

    private boolean markDeleted(Object[] record, int index, boolean removeNow) {
        // clear name, label and element 2
        record[1] = "";
        record[0] = (Core.wwwMode ? "www." : "");
        record[2] = null;
        // remove the slot when removal is immediate or the record still needs sync (97)
        if ((removeNow || Core.intAt(record, 5) == 97)) {
            records.setElementAt(null, index);
            return true;
        }
        // otherwise mark it as needing deletion (82)
        record[5] = (new Integer(82));
        return false;
    }


    // toggleSelection( int ) -> boolean - add or remove index from the selection;
    // false when index is the last entry of selectedIndexes
    public final boolean toggleSelection(int index) {
        int pos;
        if ((pos = indexOfSelection(index)) != -1) {
            selections.removeElementAt(pos);
        } else {
            selections.addElement(new Integer(index));
        }
        hasSelection = !selections.isEmpty();
        boolean notLast = true;
        for (int k = 0; k < selectedIndexes.size(); k++) {
            if (((Integer) selectedIndexes.elementAt(k)).intValue() != index) continue;
            if (k == (selectedIndexes.size() - 1)) notLast = false;
            break;
        }
        return notLast;
    }

    public final void clearSelection(boolean clearAnchor) {
        if (selections != null) {
            selections.removeAllElements();
            this.hasSelection = false;
        }
        if (clearAnchor) {
            anchorSet = false;
        }
    }

    // resetStates() - give folders (type 12) the folder label; records of other types
    // (not 10) carrying that label become folders
    public final void resetStates() {
        String folderLabel = Core.label(903);
        Object[] record;
        for (int i = (records.size() - 1); i >= 0; i--) {
            record = (Object[]) records.elementAt(i);
            byte recType = Core.typeOf(record);
            if (recType == 12 && !folderLabel.equals((record[0]))) {
                record[0] = folderLabel;
                // state 0 becomes "needs sync"
                if (Core.intAt(record, 5) == 0) {
                    record[5] = (new Integer(97));
                }
                continue;
            }
            if (recType != 12 && recType != 10) {
                if (folderLabel.equals((record[0]))) {
                    record[3] = new Integer(12);
                    if (Core.intAt(record, 5) == 0) {
                        record[5] = new Integer(97);
                    }
                }
            }
        }
    }


    // rebuildTree( Vector ) -> boolean - normalise paths, add missing parent folders and
    // update the expired flag; true when the table was changed
    public static boolean rebuildTree(Vector table) {
        boolean hasProtected = false;
        boolean changed = false;
        byte[] zeroDigest = new byte[16];
        boolean isServer = (table == Core.syncTree.records);
        StringBuffer buf = new StringBuffer(0);
        for (int i = 0; i < table.size(); i++) {
            Object[] rec = (Object[]) table.elementAt(i);
            if (isServer && (rec[7] == null || Core.bytesEqual(((byte[]) rec[7]), zeroDigest))) {
                // digest missing or all zero
                Core.updateDigest(rec);
            }
            hasProtected |= isProtected(rec);
            // empty path becomes the root
            String absPath = (String) rec[9];
            if (Core.isNullOrEmpty(absPath)) {
                rec[9] = "/";
                table.setElementAt(rec, i);
                absPath = (String) rec[9];
                changed = true;
            } else {
                // store the normalised form of the path
                if (!Core.formatPath(Core.normalizePath(absPath)).equals((rec[9]))) {
                    rec[9] = Core.formatPath(Core.normalizePath(absPath));
                    table.setElementAt(rec, i);
                    absPath = (String) rec[9];
                    changed = true;
                }
            }
            // skip root paths and records marked for deletion
            if (absPath.length() == 1 || Core.intAt(rec, 5) == 82) continue;
            String[] parts = Core.split(absPath, 0, '/');
            buf.setLength(0);
            buf.ensureCapacity(absPath.length());
            String[] pair;
            for (int k = 0; k < parts.length; k++) {
                buf.append(parts[k]).append('/');
                if (buf.length() == 1) continue;
                // split the partial path into (parent path, folder name)
                pair = splitPath(buf.toString());
                // skip if the name is empty or the folder record already exists
                if (pair[1].length() <= 0 || containsEntry(table, pair[1], pair[0])) continue;
                Object[] newRec = new Object[10];
                newRec[0] = Core.label(903);
                newRec[1] = pair[1];
                newRec[2] = null;
                // folder type
                newRec[3] = new Integer(12);
                newRec[9] = pair[0];
                table.addElement(newRec);
                changed = true;
            }
        }
        // time since the last sync; expired after four days or on a clock going backwards
        long dt = System.currentTimeMillis() - Core.lastSyncTime;
        expired = (!hasProtected || dt > (86400000L * 4L) || dt <= 0L);
        return changed;
    }


    // splitPath( String ) -> String[] - (parent path, last segment)
    private static String[] splitPath(String fullBuffer) {
        String[] pair = new String[2];
        // last slash, ignoring a trailing one
        int cut = fullBuffer.lastIndexOf('/', (fullBuffer.length() - ((Core.endsWith(fullBuffer, '/')) ? 2 : 1)));
        if (cut == -1) cut = (fullBuffer.length() - 1);
        pair[0] = fullBuffer.substring(0, (cut + 1));
        // last segment without its trailing slash
        pair[1] = fullBuffer.substring((cut + 1), Math.max((cut + 1), (fullBuffer.length() - (Core.endsWith(fullBuffer, '/') ? 1 : 0))));
        return pair;
    }

    // containsEntry( Vector, String, String ) -> boolean - folder record with this name and parent path exists
    public static boolean containsEntry(Vector table, String fileName, String dirPart) {
        for (int i = (table.size() - 1); i >= 0; i--) {
            Object[] row = (Object[]) table.elementAt(i);
            byte t = Core.typeOf(row);
            // folder types only
            if (t == 12 || t == 0x0a) {
                if (!row[1].equals(fileName) || !row[9].equals(dirPart)) continue;
                return true;
            }
        }
        return false;
    }

    // findSiblings( Vector, Object[], int ) -> Vector - other records (not types 4 or 2) with the same path, label and name
    public static Vector findSiblings(Vector records, Object[] targetRecord, int excludeIndex) {
        Vector siblings = new Vector();
        int i = records.size();
        while (--i >= 0) {
            if (i == excludeIndex) continue;
            Object[] rec = (Object[]) records.elementAt(i);
            if (Core.typeOf(rec) == 4 || Core.typeOf(rec) == 2) continue;
            if (!(rec[9].equals(targetRecord[9])) || !(rec[0].equals(targetRecord[0])) ||
                    !(rec[1].equals(targetRecord[1]))) continue;
            siblings.addElement(rec);
        }
        return siblings;
    }

    // isDeletable( int ) -> boolean - false for protected records of the sync tree
    public final boolean isDeletable(int index) {
        return (!(this == Core.syncTree && index >= 0 && index < records.size()) ||
                !isProtected((Object[]) records.elementAt(index)));
    }

    // isProtected( Object[] ) -> boolean - record has type 11, 10 or 14
    public static boolean isProtected(Object[] rec) {
        if (rec != null && (Core.hasType(rec, 0x0b) || Core.hasType(rec, 0x0a) ||
                Core.hasType(rec, 0x0e))) {
            return true;
        }
        return false;
    }

    // isFolder( Object[] ) -> boolean - record has type 12
    public static boolean isFolder(Object[] rec) {
        if (rec != null) {
            if (Core.hasType(rec, 0x0c)) return true;
        }
        return false;
    }

    // indexOfSelection( int ) -> int - position in the selection or -1
    public final int indexOfSelection(int targetIndex) {
        int i = (selections.size());
        while (--i >= 0) {
            if (((Integer) selections.elementAt(i)).intValue() == targetIndex) return i;
        }
        return -1;
    }

    private boolean matchAll;

    // when 'get' is true return the stored path for index; otherwise remove it
    // (with matchAll every key matches)
    public final Object lookupStored(int index, boolean get) {
        Integer key;
        Enumeration keys = pathByIndex.keys();
        while (keys.hasMoreElements()) {
            key = (Integer) keys.nextElement();
            if (key != null && (key.intValue() == index || matchAll)) {
                if (get) return pathByIndex.get(key);
                pathByIndex.remove(key);
            }
        }
        return null;
    }

    // markAllChanged() - mark every record as needing sync, except states 82 and 84
    public final void markAllChanged() {
        int i = records.size();
        while (--i >= 0) {
            Object[] record = (Object[]) records.elementAt(i);
            if (record == null) continue;
            int mode = Core.intAt(record, 5);
            if (mode == 82 || mode == 84) continue;
            record[5] = (new Integer(97));
            record[4] = (new Integer(2));
            record[6] = new Integer(0);
        }
    }

    // finalizeRecords() - mark records as synced and drop those marked for deletion
    public final void finalizeRecords() {
        int i = (records.size());
        while (--i >= 0) {
            Object[] record = (Object[]) records.elementAt(i);
            if (record != null && (Core.intAt(record, 5) != 82)) {
                record[5] = (new Integer(83));
                record[4] = (new Integer(2));
                record[6] = new Integer(0);
            } else {
                if (record != null && Core.intAt(record, 5) == 82) {
                    records.setElementAt(null, i);
                }
            }
        }
        Core.compact(records);
    }


    // buildStatusReport() -> String - counts, total size and, for the sync tree, sync states
    public final String buildStatusReport() {
        int folderCount = 0;
        int fileCount = 0;
        long totalSize = 0L;
        int waitSync = 0;
        int changePos = 0;
        int needDel = 0;
        int wasSync = 0;
        int disbSync = 0;
        int needSync = 0;
        int idx;
        int slot;
        idx = records.size();
        while (--idx >= 0) {
            Object[] record = (Object[]) records.elementAt(idx);
            // classify folder vs file
            if (Core.typeOf(record) == 12 || Core.typeOf(record) == 0x0a) folderCount++;
            else fileCount++;
            // sum the sizes of all elements
            slot = record.length;
            while (--slot >= 0) {
                totalSize += Core.sizeOf(record[slot]);
            }
            // count sync states
            switch (Core.intAt(record, 5)) {
                case 'A':
                    waitSync++;
                    break;
                case 'M':
                    changePos++;
                    break;
                case 'R':
                    needDel++;
                    break;
                case 'S':
                    wasSync++;
                    break;
                case 'T':
                    disbSync++;
                    break;
                case 'a':
                    needSync++;
                    break;
                default:
                    break;
            }
        }

        String[] values = new String[]{String.valueOf(folderCount)
                , String.valueOf(fileCount), String.valueOf(totalSize), String.valueOf(waitSync), String.valueOf(changePos)
                , String.valueOf(needDel), String.valueOf(wasSync), String.valueOf(needSync), String.valueOf(disbSync)};
        StringBuffer sb = new StringBuffer(rootName);
        String contentId = Core.text(806);
        sb.append("\n").append(contentId).append(values[0]);
        contentId = Core.text(807);
        sb.append("\n").append(contentId).append(values[1]);
        contentId = Core.text(365);
        sb.append("\n").append(contentId).append(Core.formatSize(Long.parseLong(values[2])));
        // sync state lines only for the sync tree
        if (this == Core.syncTree) {
            sb.append("\n").append("waitsync: ")
                    .append(values[3]).append("\n")
                    .append("changepos: ").append(values[4]).append("\n")
                    .append("needdel: ").append(values[5]).append("\n")
                    .append("wassync: ").append(values[6]).append("\n")
                    .append("needsync: ").append(values[7]).append("\n")
                    .append("disbsync: ").append(values[8]);
        }
        return sb.toString();
    }

    // spaces( int ) - string of the given number of spaces
    static String spaces(int length) {
        StringBuffer buf = new StringBuffer(length);
        for (int i = 0; i < length; i++) buf.append(' ');
        return buf.toString();
    }

    // containsString( Vector, String ) -> boolean - presence test
    static boolean containsString(Vector list, String value) {
        int i = (list.size());
        while (--i >= 0) {
            if ((list.elementAt(i) instanceof String) && (((String) list.elementAt(i)).equals(value))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds the records whose parent path is <code>prefix</code> to <code>output</code>, recursing into
     * named records of type 12; records for which {@link #isProtected} holds are left out.
     * Returns the supplied <code>output</code> Vector.
     */
    public static Vector collectMatching(Vector table, Vector output, String prefix) {
        // normalised target directory
        final String dir = Core.normalizePath(prefix);
        // indexes of the records in that directory
        Vector needIndexes = new Vector();
        for (int i = 0; i < table.size(); i++) {
            if ((Core.normalizePath(((String) ((Object[]) table.elementAt(i))[9])).equals(dir))) {
                needIndexes.addElement(new Integer(i));
            }
        }
        Vector filesToSend = needIndexes;
        int j = 0;
        Object[] rec;
        String tail;
        while (j < filesToSend.size()) {
            rec = (Object[]) table.elementAt(((Integer) filesToSend.elementAt(j)).intValue());
            if (rec == null) {
                j++;
                continue;
            }
            tail = (String) rec[1];
            if (Core.hasText(tail) && isFolder(rec)) {
                // add and descend
                output.addElement(rec);
                collectMatching(table, output, Core.joinPath(prefix, ((String) rec[1])));
            } else if (rec != null && !isProtected(rec)) {
                output.addElement(rec);
            }
            j++;
        }
        return output;
    }


}
