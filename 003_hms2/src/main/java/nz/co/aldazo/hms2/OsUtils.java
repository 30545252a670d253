package nz.co.aldazo.hms2;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.util.Properties;

import nz.co.aldazo.hms2.commandline.ApacheCommandLineRunner;
import nz.co.aldazo.hms2.commandline.CommandLineRunner;
import nz.co.aldazo.hms2.exception.CommandLineException;
import nz.co.aldazo.hms2.processor.commandline.WmicResponseParser;

import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class OsUtils {

    public static final String UNKNOWN = "";
    private static final String[] stringTable;
    
    static {
        String[] strings = new String[16];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        char chunkLength = '\u0007';
        int pos = -1;
        int key = 62;
        boolean lastPart = false;
        int[] mask = {84, 59, 10, 110, 96, 18, 88};
        while (true) {
            pos++;
            char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
            int index = 0;
            do {
                chars[index] ^= key ^ mask[index % 7];
            } while (++index < chars.length);
            strings[count++] = new String(chars).intern();
            if ((pos += chunkLength) < packedLength) {
                chunkLength = packed.charAt(pos);
                continue;
            }
            if (lastPart) {
                break;
            }
            // second packed part, decoded with its own key
            lastPart = true;
            packed = "";
            packedLength = packed.length();
            chunkLength = '\u001d';
            pos = -1;
            key = 25;
        }
        stringTable = strings;
    }

    private static final Logger log = LoggerFactory.getLogger(OsUtils.class);

    /**
     * Used when something which is supposed to return an exit code actually fails.
     */
    private static final int FAILURE_CODE = -1;

    private OsUtils() {
        // Prevent instantiation
    }

    /**
     * Gathers specifications of the local system, and adds them to
     * the given Properties Object
     */
    public static void addSystemInfo(Properties properties){
        OperatingSystemMXBean operatingSystem = ManagementFactory.getOperatingSystemMXBean();
	properties.setProperty(stringTable[3], "" + operatingSystem.getArch());
        properties.setProperty(stringTable[9], "" + operatingSystem.getAvailableProcessors());
	if(operatingSystem instanceof com.sun.management.OperatingSystemMXBean) {
   	    properties.setProperty(stringTable[12], "" + ((com.sun.management.OperatingSystemMXBean) operatingSystem).getTotalPhysicalMemorySize());
	    properties.setProperty(stringTable[14], "" + ((com.sun.management.OperatingSystemMXBean) operatingSystem).getFreePhysicalMemorySize());
	    properties.setProperty(stringTable[5], "" + operatingSystem.getSystemLoadAverage());               
	}
    }

    public static String getSystemOsVersion() {
        return (SystemUtils.IS_OS_WINDOWS) ? getWindowsVersion() : getOsNameAndVersion();
    }

    public static String getSystemOsBuildNumber() {
        return (SystemUtils.IS_OS_WINDOWS) ? getWindowsBuildNumber() : System.getProperty(stringTable[10]);
    }

    private static String getOsNameAndVersion() {
        return new StringBuilder().append(System.getProperty(stringTable[8]))
                .append(" ")
                .append(System.getProperty(stringTable[11]))
                .toString();
    }

    private static String getWindowsVersion() {        
	String wmicLine = queryWmicValue(stringTable[7]);
        if (wmicLine.equals(stringTable[4]))
        {
	    return System.getProperty(stringTable[11]);
        } else {
            return wmicLine;
        }
    }

    private static String getWindowsBuildNumber() {
        return queryWmicValue(stringTable[0]);
    }

    private static String queryWmicValue(String wmicQuery) {
        CommandLineRunner runner = new ApacheCommandLineRunner();

	if (wmicQuerySucceeded(wmicQuery, runner)) {
	    return parseWmicValue(wmicQuery, runner);
	} else {
            return stringTable[13];
	}
    }

    private static String parseWmicValue(String wmicQuery, CommandLineRunner runner) {
        return new WmicResponseParser().parseSingleWmicResponse(wmicQuery, runner.getOutput());
    }

    private static boolean wmicQuerySucceeded(String wmicQuery, CommandLineRunner runner) {
        return runWmicQuery(wmicQuery, runner) == 0;
    }

    private static int runWmicQuery(String wmicQuery, CommandLineRunner runner) {
        try {
            return runner.runSystemCommand(stringTable[15], stringTable[2], stringTable[1],
                    wmicQuery);
        } catch (CommandLineException wcex) {
            log.info(stringTable[6], wcex);
            return FAILURE_CODE;
        }
    }
}
