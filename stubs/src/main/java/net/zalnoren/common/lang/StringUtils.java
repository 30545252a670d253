// Stand-in for the maker's common library (net.zalnoren.common): not served by any registry; only the members this project calls.
package net.zalnoren.common.lang;

/**
 * String helpers: those of commons-lang, plus {@link #concatenate(String, String, String)}.
 */
public class StringUtils extends org.apache.commons.lang.StringUtils {

    /**
     * Joins two parts with exactly one separator between them: a separator at
     * the end of the first part or at the start of the second is not doubled.
     * A null part counts as empty; with an empty part no separator is added.
     */
    public static String concatenate(String first, String second, String separator) {
        String head = (first == null) ? "" : first;
        String tail = (second == null) ? "" : second;
        if (isEmpty(separator) || head.length() == 0 || tail.length() == 0) {
            return head + tail;
        }
        while (head.endsWith(separator)) {
            head = head.substring(0, head.length() - separator.length());
        }
        while (tail.startsWith(separator)) {
            tail = tail.substring(separator.length());
        }
        return head + separator + tail;
    }
}
