package nz.co.aldazo.hms2.processor.hl7;

import java.util.Map;

/**
 * Finds the size limit of an HL7 message from its type: the limits are kept by
 * message type (MSH-9, e.g. "ORU^R01", or its first component, e.g. "ORU").
 */
public class HL7MaxFileSize {

    /**
     * @param content the HL7 message
     * @param limits size limits by message type
     * @param defaultMaxSize the limit of a type not listed
     * @return the size limit of the message
     */
    public long getMaxSize(byte[] content, Map limits, long defaultMaxSize) {
        String text = new String(content);
        int start = text.indexOf("MSH");
        // The character after "MSH" is needed as the field delimiter.
        if (start == -1 || text.length() < start + 4) {
            return defaultMaxSize;
        }
        char fieldDelimiter = text.charAt(start + 3);
        // MSH ends at the first CR after it. LF is used only when no CR follows.
        int end = text.indexOf('\r', start);
        if (end == -1) {
            end = text.indexOf('\n', start);
        }
        String msh = end == -1 ? text.substring(start) : text.substring(start, end);
        // Limit -1 keeps empty fields, so positions hold even when fields such as MSH-4 are empty.
        String[] fields = msh.split(java.util.regex.Pattern.quote(String.valueOf(fieldDelimiter)), -1);
        // fields[0] is "MSH" and the delimiter itself is MSH-1, so MSH-9 is fields[8]
        if (fields.length < 9) {
            return defaultMaxSize;
        }
        String messageType = fields[8].trim();
        Object limit = limits.get(messageType);
        // Looks up the exact type first, then its first component: "ORU^R01" falls back to "ORU".
        // The component delimiter is the first character of MSH-2.
        if (limit == null && fields[1].length() > 0) {
            String componentDelimiter = String.valueOf(fields[1].charAt(0));
            int index = messageType.indexOf(componentDelimiter);
            if (index != -1) {
                limit = limits.get(messageType.substring(0, index));
            }
        }
        // A listed limit must be a Number; any other value type throws ClassCastException.
        return limit == null ? defaultMaxSize : ((Number) limit).longValue();
    }
}
