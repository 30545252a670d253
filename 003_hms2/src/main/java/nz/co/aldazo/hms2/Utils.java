/*
 * Static helpers that parse text into numbers or booleans with a fallback, convert between days
 * and milliseconds, read a stream fully into text, look up a version in manifest resources and
 * build time-based IDs. Log messages and the resource name come from the strings table, which the
 * static initializer fills once. Methods read that table by fixed indexes 0 to 7, so each of those
 * entries must exist. Several methods read UserProfile.getMarker() and take a shorter path when it
 * is null. Diagnostic output goes through Debug only when Debug.isDebugMode reports true for this
 * class.
 */
package nz.co.aldazo.hms2;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.URL;
import java.util.Enumeration;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

public final class Utils {
    /**
     * Eight-entry table, assigned once at class load and read only by fixed index in the methods
     * below.
     */
    private static final String[] strings;

    static {
        // decodes the string table: two encoded parts, each a run of length-prefixed chunks
        String[] decoded = new String[8];
        int count = 0;
        String encoded = "";
        int encodedLength = ""
                .length();
        char chunkLength = '\u001a';
        int position = -1;
        int key = 6;
        boolean lastPart = false;
        while (true) {
            position++;
            char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
            int index = 0;
            do {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 77;
                        break;
                    case 1:
                        mask = 121;
                        break;
                    case 2:
                        mask = 72;
                        break;
                    case 3:
                        mask = 9;
                        break;
                    case 4:
                        mask = 62;
                        break;
                    case 5:
                        mask = 39;
                        break;
                    default:
                        mask = 57;
                        break;
                }
                // Each char is XORed with key ^ mask, where the mask cycles through seven values
                // by index % 7 and the key differs for each part.
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            } while (index < chars.length);
            decoded[count++] = new String(chars).intern();
            position += chunkLength;
            if (position < encodedLength) {
                // The char right after a chunk gives the next chunk's length, and the increment at
                // the top of the loop then steps past that length char.
                chunkLength = encoded.charAt(position);
                continue;
            }
            if (lastPart) {
                break;
            }
            // Second part: a new key and starting length, and the flag makes the next time the
            // text runs out end the loop.
            encoded = "";
            encodedLength = ""
                    .length();
            chunkLength = '*';
            position = -1;
            key = 16;
            lastPart = true;
        }
        strings = decoded;
    }

    private Utils() {

    }

    public static long getLongValue(String strLong, long defaultValue) {
        long val = defaultValue;
        // Any parse failure falls back to defaultValue, including null, blank or out-of-range
        // text; for example "12x" returns defaultValue.
        try {
            val = Long.parseLong(strLong);
        } catch (Exception e) {
            val = defaultValue;
        }
        return val;
    }

    public static int getIntValue(String strInt, int defaultValue) {
        int val = defaultValue;
        // Same fallback rule as getLongValue; "3000000000" is beyond int range and returns the
        // default.
        try {
            val = Integer.parseInt(strInt);
        } catch (Exception e) {
            val = defaultValue;
        }
        return val;
    }

    public static void killThread(Thread t) {
        try {
            if (Debug.isDebugMode(Utils.class)) {
                Debug.debug(strings[0]);
            }
            // interrupt the thread, then invoke the named thread method on it reflectively
            t.interrupt();
            Thread.class.getMethod(strings[1], (Class[]) null).invoke(t, (Object[]) null);
        } catch (Throwable e) {
            e.printStackTrace();
            if (Debug.isDebugMode(Utils.class)) {
                Debug.debug(strings[4], e);
            }
        }
    }

    public static boolean getBooleanValue(String strboolean, boolean defaultValue) {
        try {
            if (strboolean == null || strboolean.equals("")) {
                return defaultValue;
            }
            // Boolean.valueOf gives true only for "true" in any letter case, so other non-empty
            // text such as "yes" gives false, not the default.
            boolean val = Boolean.valueOf(strboolean).booleanValue();
            return val;
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static String findVersion(String vendorTitle, String implTitle) {
        String marker = UserProfile.getMarker();
        String retval = null;
        try {
            // getResources lists every resource of that name the class loader can see, and the
            // first manifest that yields a version wins.
            Enumeration<URL> e = Utils.class.getClassLoader().getResources(strings[3]);
            while (e.hasMoreElements()) {
                try {
                    URL url = e.nextElement();
                    InputStream is = url.openStream();
                    Manifest manifest = new Manifest(is);
                    retval = getPkgImplVersion(manifest, vendorTitle, implTitle);
                    if (retval != null) {
                        return retval;
                    }
                } catch (Exception e1) {
                    if (Debug.isDebugMode(Utils.class)) {
                        Debug.debug(strings[5], e1);
                    }
                    // A manifest that fails to read is skipped when a marker exists; without one,
                    // the search stops and returns null.
                    if (marker == null) {
                        return null;
                    }
                }
            }

        } catch (IOException e) {
            // If the resources cannot be listed at all, the method also ends by returning null.
            if (Debug.isDebugMode(Utils.class)) {
                Debug.debug(strings[2], e);
            }
        }

        return null;
    }

    public static String getPkgImplVersion(Manifest manifest, String vendorTitle,
            String implTitle) {
        // The per-entry section name is the title with dots turned into slashes, so "a.b.c"
        // becomes "a/b/c".
        String packageName = vendorTitle.replace('.', '/').concat("");
        Attributes entryAttr = manifest.getAttributes(packageName);
        String retval = null;
        if (entryAttr != null) {
            String value = entryAttr.getValue(Attributes.Name.IMPLEMENTATION_TITLE);
            // The title match ignores case, and the result can still be null if the section has no
            // Implementation-Version.
            if (value != null && implTitle.equalsIgnoreCase(value)) {
                retval = entryAttr.getValue(Attributes.Name.IMPLEMENTATION_VERSION);
            }
        }
        entryAttr = manifest.getMainAttributes();

        // The main section is used only as a fallback when the named section gave no version.
        if (entryAttr != null && retval == null) {
            String value = entryAttr.getValue(Attributes.Name.IMPLEMENTATION_TITLE);
            if (value != null && implTitle.equalsIgnoreCase(value)) {
                retval = entryAttr.getValue(Attributes.Name.IMPLEMENTATION_VERSION);
            }
        }
        return retval;
    }

    public static boolean isSocketClosedError(Exception e) {
        boolean retval = false;
        if (e == null || e.getMessage() == null) {
            return retval;
        }
        // Returns true only for a SocketException whose message contains table entry 7; other
        // exception types with the same text return false.
        if (e instanceof SocketException) {
            if (e.getMessage().indexOf(strings[7]) != -1) {
                retval = true;
            }
        }
        return retval;
    }

    /**
     * Synchronized so callers run one at a time. Each call waits until currentTimeMillis moves
     * past its first reading, so back-to-back calls return different millisecond strings while the
     * clock moves forward. With a null marker it reads the clock only once more, so it may return
     * the first reading.
     */
    public static synchronized String createUniqueID() {
        String marker = UserProfile.getMarker();
        long pre = System.currentTimeMillis();

        long after = System.currentTimeMillis();
        while (after == pre) {
            after = System.currentTimeMillis();
            if (marker == null) {
                break;
            }
        }
        return String.valueOf(after);
    }

    public static String getContentString(InputStream bins) {
        try {
            if (bins != null) {
                byte[] bs = bins.readAllBytes();
                // Bytes are decoded with the platform default charset.
                return new String(bs);
            }
        } catch (IOException e) {
            if (Debug.isDebugMode(Utils.class)) {
                Debug.debug(strings[6], e);
            }
        } finally {
            // The stream is closed on every path, including after a read failure, and a failure to
            // close is ignored. The caller gets null for a null stream or a read error.
            if (bins != null) {
                try {
                    bins.close();
                } catch (IOException e) {
                }
            }
        }
        return null;
    }

    public static long getMilliSec(int days) {
        if (days < 0) {
            days = 0;
        }
        // Casting days to long before multiplying avoids int overflow; 2 days gives 172800000.
        long millisec = (long) days * 24l * 60l * 60l * 1000l;
        return millisec;
    }

    public static int getDays(long millisecond) {
        if (millisecond < 0) {
            millisecond = 0;
        }
        // Integer division truncates, so 129600000 ms (1.5 days) gives 1.
        return (int) ((((millisecond / 1000) / 60) / 60) / 24);
       
    }

    public static int doCounter(int remain, int timeoutLimit, int pulseInterval) {
        String marker = UserProfile.getMarker();
        try {
            // Each pass sleeps pulseInterval ms but adds a fixed 5 to remain, so the count does
            // not depend on the interval; remain 0 with limit 12 loops three times and returns 15.
            // A null marker allows only one pass, and an interrupt ends the loop and returns the
            // count reached so far.
            while (remain < timeoutLimit) {
                Thread.sleep(pulseInterval); 
                remain = remain + 5;
                if (marker == null) {
                    break;
                }
            }
        } catch (InterruptedException e) {
        }
        return remain;
        
    }
}
