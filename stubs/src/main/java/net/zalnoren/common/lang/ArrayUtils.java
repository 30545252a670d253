// Stand-in for the maker's common library (net.zalnoren.common): not served by any registry; only the members this project calls.
package net.zalnoren.common.lang;

/**
 * Array helpers.
 */
public class ArrayUtils {

    /**
     * Writes the items of an array, each between prefix and suffix (null means
     * none), separated by the separator.
     */
    public static String toString(Object[] array, String prefix, String suffix, String separator) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < array.length; i++) {
            if (i > 0 && separator != null) {
                result.append(separator);
            }
            if (prefix != null) {
                result.append(prefix);
            }
            result.append(array[i]);
            if (suffix != null) {
                result.append(suffix);
            }
        }
        return result.toString();
    }
}
