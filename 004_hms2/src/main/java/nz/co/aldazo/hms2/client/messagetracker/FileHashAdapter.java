/*
 * Computes a file's digest and renders it as text by formatting each digest byte with the pattern
 * in hashTerms[0], using the algorithm named in hashTerms[1]. It reads the shared
 * LockedMessageFileHandler.toggle once on entry. While toggle is zero the whole digest is
 * rendered; otherwise only the first byte is. Any exception, such as an unknown algorithm or a
 * failure in FileUtils.read, produces an empty string instead of null. The static block fills
 * hashTerms before the first call.
 */
package nz.co.aldazo.hms2.client.messagetracker;

import java.io.File;
import java.security.MessageDigest;

import nz.co.aldazo.hms2.FileUtils;

public final class FileHashAdapter {

    private FileHashAdapter() {
    }

    public static String getMd5Hash(File file) {
        // The toggle is read once on entry. If it is nonzero, the loop returns after one byte, so
        // a 16-byte digest gives the formatted text of its first byte only.
        int state = LockedMessageFileHandler.toggle;
        try {
            MessageDigest md = MessageDigest.getInstance(hashTerms[1]);
            md.update(FileUtils.read(file));
            byte[] byteData = md.digest();
            StringBuilder stringBuilder = new StringBuilder();
            for (byte b : byteData) {
                stringBuilder.append(String.format(hashTerms[0], b));
                if (state != 0) {
                    return stringBuilder.toString();
                }
            }
            return stringBuilder.toString();
        } catch (Exception e) {
        }
        // This line is reached only after an exception was caught.
        return "";
    }

    /**
     * Two strings set by the static block: index 0 is the per-byte format pattern and index 1 is
     * the digest algorithm name.
     */
    private static final String[] hashTerms;

    static {
        // Decodes the XOR-encoded string table
        String[] terms = new String[2];
        int setRep = 0;
        final String quality = "";
        int localizationLevel = quality.length();
        // The source is split into length-prefixed segments. rule is the first segment's length,
        // and each later length is the char that follows the previous segment.
        char rule = 4;
        int sampleRange = -1;
        while (true) {
            sampleRange++;
            char[] lang = quality.substring(sampleRange, sampleRange + rule).toCharArray();
            int transferable = 0;
            do {
                int dc;
                // The key for each char depends on its position modulo 7, so the key cycle
                // restarts every seven chars.
                switch (transferable % 7) {
                    case 0:
                        dc = 67;
                        break;
                    case 1:
                        dc = 44;
                        break;
                    case 2:
                        dc = 119;
                        break;
                    case 3:
                        dc = 96;
                        break;
                    case 4:
                        dc = 86;
                        break;
                    case 5:
                        dc = 111;
                        break;
                    default:
                        dc = 73;
                        break;
                }
                lang[transferable] = (char) (lang[transferable] ^ dc);
                transferable++;
            } while (transferable < lang.length);
            terms[setRep++] = new String(lang).intern();
            if ((sampleRange += rule) >= localizationLevel) break;
            rule = quality.charAt(sampleRange);
        }
        hashTerms = terms;
    }

}
