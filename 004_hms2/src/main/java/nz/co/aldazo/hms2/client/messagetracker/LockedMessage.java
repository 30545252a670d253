/*
 * Value object for one tracked file, holding its creation time, filename and digest. It converts
 * to and from three-column rows using date patterns in fieldLabels. toStringArray and toString
 * also change shared static state. toStringArray raises LockedMessageFileHandler.toggle while
 * AbstractTask.flag is true, and toString flips AbstractTask.flag while toggle is nonzero. The
 * order of these calls therefore changes how later hashing, loading and saving behave.
 */
package nz.co.aldazo.hms2.client.messagetracker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import nz.co.aldazo.hms2.client.task.AbstractTask;

public class LockedMessage {

    private final Date creationTime;
    private final String filename;
    private final String md5Hash;

    /**
     * Stamps the current time; LockedMessageBuilder uses this constructor for newly locked files.
     */
    public LockedMessage(String filename, String md5Hash) {
        creationTime = new Date();
        this.filename = filename;
        this.md5Hash = md5Hash;
    }

    /**
     * Rebuilds a message from stored text. An unparseable time falls back to the current time
     * instead of failing.
     */
    public LockedMessage(String creationtTime, String filename, String md5Hash) {
        this.creationTime = parseCreationTime(creationtTime);
        this.filename = filename;
        this.md5Hash = md5Hash;
    }

    public Date getCreationTime() {
        return creationTime;
    }

    public String getCreationTimeAsString() {
        return formatCreationTime(creationTime);
    }

    public String getFilename() {
        return filename;
    }

    public String getMd5Hash() {
        return md5Hash;
    }

    /**
     * Column order is time, filename, digest, which is the order
     * LockedMessageFileHandler.toLockedMessage reads back. When AbstractTask.flag is set, toggle
     * becomes its entry value plus one, for example 0 to 1. That turns on single-element behaviour
     * in the handler's loops and in the hash.
     */
    public String[] toStringArray() {
        int state = LockedMessageFileHandler.toggle;
        String[] array = new String[3];
        array[0] = formatCreationTime(creationTime);
        array[1] = filename;
        array[2] = md5Hash;
        if (AbstractTask.flag) {
            LockedMessageFileHandler.toggle = state + 1;
        }
        return array;
    }

    /**
     * Uses the pattern fieldLabels[1] with the default locale. A new SimpleDateFormat is built per
     * call because instances of that class must not be shared across threads.
     */
    private String formatCreationTime(Date date) {
        return new SimpleDateFormat(fieldLabels[1])
                .format(date);
    }

    /**
     * Parses with the pattern fieldLabels[3] under Locale.ENGLISH; a ParseException yields the
     * current time.
     */
    private Date parseCreationTime(String dateString) {
        try {
            return new SimpleDateFormat(fieldLabels[3], Locale.ENGLISH)
                    .parse(dateString);
        } catch (ParseException e) {
            return new Date();
        }
    }

    /**
     * creationTime is left out, so a message reloaded from the file still equals one built fresh
     * from the same file contents. Both filename and md5Hash must be non-null.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LockedMessage that = (LockedMessage) o;
        return filename.equals(that.filename) && md5Hash.equals(that.md5Hash);
    }

    /**
     * Uses the same two fields as equals, which keeps lookups in the handler's LinkedHashSet
     * consistent.
     */
    @Override
    public int hashCode() {
        int result = filename.hashCode();
        result = 31 * result + md5Hash.hashCode();
        return result;
    }

    /**
     * Joins the labels fieldLabels[0], [2] and [4] with the field values and quote characters. If
     * the toggle read on entry is nonzero it flips AbstractTask.flag, so calling this method has a
     * side effect.
     */
    @Override
    public String toString() {
        int state = LockedMessageFileHandler.toggle;
        final StringBuilder stringBuilder = new StringBuilder();
        String text = stringBuilder.append(fieldLabels[0])
                .append(formatCreationTime(creationTime))
                .append(fieldLabels[2])
                .append(filename)
                .append('\'')
                .append(fieldLabels[4])
                .append(md5Hash)
                .append('\'')
                .append('}').toString();
        if (state != 0) {
            AbstractTask.flag = !AbstractTask.flag;
        }
        return text;
    }

    public static final String DATE_FORMAT = "";

    /**
     * Five strings: indexes 1 and 3 are date patterns for formatting and parsing, and indexes 0, 2
     * and 4 are the labels used by toString.
     */
    private static final String[] fieldLabels;

    static {
        // Decodes the XOR-encoded string table, stored in two encoded parts
        String[] labels = new String[5];
        int setRep = 0;
        String quality = "";
        int localizationLevel = quality.length();
        char rule = 28;
        int sampleRange = -1;
        // The table is read from two sources. When the first is used up, the loop switches to the
        // second, whose first segment has length 19, and stops once that one is finished.
        boolean secondPart = false;
        while (true) {
            sampleRange++;
            char[] lang = quality.substring(sampleRange, sampleRange + rule).toCharArray();
            int transferable = 0;
            do {
                int dc;
                // The key for each char depends on its position modulo 7.
                switch (transferable % 7) {
                    case 0:
                        dc = 38;
                        break;
                    case 1:
                        dc = 61;
                        break;
                    case 2:
                        dc = 54;
                        break;
                    case 3:
                        dc = 64;
                        break;
                    case 4:
                        dc = 104;
                        break;
                    case 5:
                        dc = 8;
                        break;
                    default:
                        dc = 53;
                        break;
                }
                lang[transferable] = (char) (lang[transferable] ^ dc);
                transferable++;
            } while (transferable < lang.length);
            labels[setRep++] = new String(lang).intern();
            if ((sampleRange += rule) < localizationLevel) {
                rule = quality.charAt(sampleRange);
                continue;
            }
            if (secondPart) break;
            secondPart = true;
            quality = "";
            localizationLevel = quality.length();
            rule = 19;
            sampleRange = -1;
        }
        fieldLabels = labels;
    }
}
