/*
 * Keeps locked messages in an insertion-ordered set and mirrors them in a CSV file under the
 * working directory, using CSVAdapter for file access. The constructor loads any existing file at
 * once. Callers then add or remove entries and must call saveMessageList to persist them. Saving
 * an empty set deletes the file and its parent directory instead of writing. The static toggle is
 * read at the start of loading, building rows and saving. When it is nonzero, the loops keep only
 * one entry, and an empty save goes on to recreate the directory and write an empty file.
 */
package nz.co.aldazo.hms2.client.messagetracker;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;

public class LockedMessageFileHandler implements ILockedMessageHandler {

    private Set<LockedMessage> messages = new LinkedHashSet<LockedMessage>();

    private final File messageFile;
    private final CSVAdapter csvAdapter;

    public LockedMessageFileHandler(File workingDir) {
        this(workingDir, new CSVAdapter());
    }

    public LockedMessageFileHandler(File workingDir, CSVAdapter csvAdapter) {
        // The file name is fileNames[0], resolved against workingDir. messageFile.getParentFile()
        // is the directory that saving creates or deletes.
        messageFile = new File(workingDir, fileNames[0]);
        this.csvAdapter = csvAdapter;
        // Loading happens only here, so changes made to the file on disk later are not seen.
        loadMessages();
    }

    @Override
    public void saveMessageList() {
        int state = toggle;
        List<String[]> rows = buildRows();
        // With no entries, the file and its parent directory are removed and failures are ignored.
        // When toggle was zero the method ends here; otherwise it falls through and writes an
        // empty list.
        if (rows.isEmpty()) {
            deleteMessageFile();
            deleteParentDirectory();
            if (state == 0) {
                return;
            }
        }
        // An earlier empty save may have deleted the directory, so it is recreated before each
        // write.
        createParentDirectory();
        csvAdapter.write(messageFile, rows);
    }

    @Override
    public void addMessageToLockedList(LockedMessage lockedMessage) {
        // An entry equal to one already present (same filename and digest) leaves the set
        // unchanged, so the older entry's creation time is kept.
        messages.add(lockedMessage);
    }

    @Override
    public void removeMessageFromLockedList(LockedMessage lockedMessage) {
        if (messages.contains(lockedMessage)) {
            messages.remove(lockedMessage);
        }
    }

    @Override
    public List<LockedMessage> getLockedMessageList() {
        // Returns a new modifiable copy in insertion order; changing the copy does not affect the
        // handler's set.
        return new ArrayList<LockedMessage>(Collections.unmodifiableCollection(messages));
    }

    @Override
    public boolean isMessageOnTheList(LockedMessage lockedMessage) {
        return messages.contains(lockedMessage);
    }

    private void loadMessages() {
        int state = toggle;
        // A missing file means no locked messages. An unreadable file also adds nothing, because
        // CSVAdapter.read returns an empty list.
        if (messageFile.exists()) {
            List<String[]> rawLockedMessageList = csvAdapter.read(messageFile);
            for (String[] data : rawLockedMessageList) {
                LockedMessage message = toLockedMessage(data);
                messages.add(message);
                if (state != 0) {
                    return;
                }
            }
        }
    }

    private LockedMessage toLockedMessage(String[] data) {
        // Each row needs at least three columns (time, filename, digest), or this line throws
        // ArrayIndexOutOfBoundsException.
        return new LockedMessage(data[0], data[1], data[2]);
    }

    private List<String[]> buildRows() {
        int state = toggle;
        List<String[]> rows = new ArrayList<String[]>();
        // toStringArray may raise toggle during this loop, but the break uses the value read on
        // entry.
        for (LockedMessage lockedMessage : messages) {
            rows.add(lockedMessage.toStringArray());
            if (state != 0) {
                break;
            }
        }
        return rows;
    }

    private void deleteMessageFile() {
        try {
            FileUtils.forceDelete(messageFile);
        } catch (IOException e) {
        }
    }

    private void deleteParentDirectory() {
        try {
            // deleteDirectory removes the parent directory together with everything in it, not
            // just the message file.
            FileUtils.deleteDirectory(messageFile.getParentFile());
        } catch (IOException e) {
        }
    }

    private void createParentDirectory() {
        try {
            FileUtils.forceMkdir(messageFile.getParentFile());
        } catch (IOException e) {
        }
    }

    private static final String resourceName;
    /**
     * Shared mode switch read by FileHashAdapter, LockedMessage and this class. It starts at zero,
     * and only LockedMessage.toStringArray assigns it.
     */
    public static int toggle;

    static {
        // Decodes the XOR-encoded string table
        String[] names = new String[2];
        int setRep = 0;
        final String quality = "";
        int localizationLevel = quality.length();
        // Segments are length-prefixed, and the first one is 26 chars long.
        char rule = 26;
        int sampleRange = -1;
        while (true) {
            sampleRange++;
            char[] lang = quality.substring(sampleRange, sampleRange + rule).toCharArray();
            int transferable = 0;
            do {
                int dc;
                switch (transferable % 7) {
                    case 0:
                        dc = 124;
                        break;
                    case 1:
                        dc = 9;
                        break;
                    case 2:
                        dc = 20;
                        break;
                    case 3:
                        dc = 50;
                        break;
                    case 4:
                        dc = 29;
                        break;
                    case 5:
                        dc = 50;
                        break;
                    default:
                        dc = 90;
                        break;
                }
                lang[transferable] = (char) (lang[transferable] ^ dc);
                transferable++;
            } while (transferable < lang.length);
            names[setRep++] = new String(lang).intern();
            if ((sampleRange += rule) >= localizationLevel) break;
            rule = quality.charAt(sampleRange);
        }
        fileNames = names;
        resourceName = names[1];
    }

    /**
     * Index 0 is the message file's name, resolved against workingDir in the constructor.
     */
    private static final String[] fileNames;

}
