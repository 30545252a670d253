/*
 * Sends commands over TCP port 7795 to a host named by an entry of the decoded string table, using
 * one of two protocols. Each public method opens its own socket and closes it, with its streams,
 * before returning, so calls share only the static tables built at class load. sendCommand first
 * asks isVersionOneServer, over a separate connection, which protocol to use. A matching version
 * reply selects the newer protocol, which sends the command as one line hashed with the local host
 * address. Any other reply, or any failure, selects the legacy protocol, which writes a short
 * numeric code instead.
 */
package nz.co.aldazo.hms2.client;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Hashtable;

import net.zalnoren.common.security.SimpleHashUtils;

import nz.co.aldazo.hms2.Debug;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

public class SystemTrayCommunicator {
    public static final String SYSTEM_TRAY_SERVER_NAME = "ZalnoRen System Tray Server";

    public static final String GET_SERVER_NAME = "GET_SERVER_NAME";
    public static final String GET_SERVER_VERSION = "GET_SERVER_VERSION";

    public static final String UNINSTALL_HMS_SERVICE = "UNINSTALL_HMS_SERVICE";
    public static final String UNINSTALL_HMS_SERVICE_OLD = "1";
    public static final String START_HMS_SERVICE = "START_HMS_SERVICE";
    public static final String START_HMS_SERVICE_OLD = "2";
    public static final String STOP_HMS_SERVICE = "STOP_HMS_SERVICE";
    public static final String STOP_HMS_SERVICE_OLD = "3";

    public static final String LAST_CONNECTION_ERROR = "LAST_CONNECTION_ERROR";
    public static final String LAST_CONNECTION_ERROR_OLD = "4";
    public static final String LAST_CONNECTION_OK = "LAST_CONNECTION_OK";
    public static final String LAST_CONNECTION_OK_OLD = "5";
    public static final String LAST_CONNECTION_RUNNING = "LAST_CONNECTION_RUNNING";

    public static final String RESTART_HMS_SERVICE = "RESTART_HMS_SERVICE";
    public static final String RESTART_HMS_SERVICE_OLD = "6";
    public static final String START_SYSTEMTRAY_LAUNCHER = "START_SYSTEMTRAY_LAUNCHER";
    public static final String START_SYSTEMTRAY_LAUNCHER_OLD = "7";
    public static final String EXIT_SYSTEM_TRAY = "EXIT_SYSTEM_TRAY";

    public static final String GET_CURRENT_USERNAME = "GET_CURRENT_USERNAME";

    /**
     * Maps table entries to the legacy numeric codes for version-one servers; commands with no
     * entry here are rejected by sendCommand on that protocol.
     */
    private static final Hashtable<String, String> legacyCodes = new Hashtable<String, String>();

    /**
     * 15 seconds; only openSocket applies it, as a read timeout, so sendCommand and
     * isZalnoRenSystemTrayRunning run without it.
     */
    public static final int SOCKET_TIMEOUT = 15 * 1000;

    /**
     * Static initializers run in textual order, so this must stay above the static block, which
     * reads it; declared below, the block would see null.
     */
    private static final String[] messages = decodeStrings(16, "", 16, "", 39);

    static {
        legacyCodes.put(messages[8], UNINSTALL_HMS_SERVICE_OLD);
        legacyCodes.put(messages[1], START_HMS_SERVICE_OLD);
        legacyCodes.put(messages[0], STOP_HMS_SERVICE_OLD);
        legacyCodes.put(messages[10], LAST_CONNECTION_ERROR_OLD);
        legacyCodes.put(messages[11], LAST_CONNECTION_OK_OLD);
        // Two different table entries map to LAST_CONNECTION_OK_OLD, so both are sent to a legacy
        // server as the same code.
        legacyCodes.put(messages[6], LAST_CONNECTION_OK_OLD);
        legacyCodes.put(messages[2], RESTART_HMS_SERVICE_OLD);
        legacyCodes.put(messages[5], START_SYSTEMTRAY_LAUNCHER_OLD);
    }

    /**
     * Decodes the packed string table. Each packed string holds masked entries;
     * its first entry has the given length and every later entry is preceded
     * by a character holding that entry's length.
     */
    private static String[] decodeStrings(int count, String firstPacked, int firstLength,
                                          String secondPacked, int secondLength) {
        // The index runs on across both packed strings, so the second string's entries follow the
        // first's; count must cover all of them. Example: a six-char source with first length 2
        // yields chars 0 to 2; the char at 2 gives the next length, say 3; that entry spans 3 to
        // 6, and position 6 ends the loop.
        String[] result = new String[count];
        int index = 0;
        String[] packed = {firstPacked, secondPacked};
        int[] lengths = {firstLength, secondLength};
        for (int part = 0; part < packed.length; part++) {
            String source = packed[part];
            int length = lengths[part];
            int position = 0;
            while (true) {
                result[index++] = unmask(source.substring(position, position + length));
                position += length;
                // Each length must fit the remaining text, or substring throws
                // StringIndexOutOfBoundsException.
                if (position >= source.length()) {
                    break;
                }
                // The char's numeric value is read as the next entry's length, and position then
                // steps past that length char.
                length = source.charAt(position);
                position++;
            }
        }
        return result;
    }

    /**
     * XOR is its own inverse, so masking a result again with the same keys gives back the input;
     * interning lets equal entries share one instance.
     */
    private static String unmask(String masked) {
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ maskFor(i));
        }
        return new String(chars).intern();
    }

    /**
     * The keys repeat every seven positions; for example, position 9 gives 9 % 7 = 2, hence 89.
     */
    private static int maskFor(int position) {
        switch (position % 7) {
            case 0:
                return 112;
            case 1:
                return 29;
            case 2:
                return 89;
            case 3:
                return 91;
            case 4:
                return 4;
            case 5:
                return 66;
            default:
                return 52;
        }
    }

    /**
     *
     * @param commandCode The command to send.
     * @throws Exception thrown by socket.
     */
    public static void sendCommand(String commandCode) throws Exception{
        Socket socket = null;
        OutputStream stream = null;
        PrintWriter writer = null;
        BufferedReader reader = null;

        try {
            socket = connectSocket();
            stream = socket.getOutputStream();
            reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            // Auto-flush is on, so println on the newer path flushes at once; the legacy path
            // writes bytes straight to the raw stream instead.
            writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(stream)), true);

            //Handle legacy server requests
            if (isVersionOneServer()) {
                String legacyCode = legacyCodes.get(commandCode);
                if (StringUtils.isNotBlank(legacyCode)) {
                    // Uses the platform default charset and, unlike the newer path, writes no line
                    // ending.
                    stream.write(legacyCode.getBytes());
                } else {
                    // Thrown inside the try, so the catch below also logs and rethrows it.
                    throw new IllegalArgumentException(messages[7] + commandCode);
                }
            } else {
                writer.println(encryptCommand(commandCode));
            }

        } catch (Exception e) {
            if (Debug.isDebugMode()) {
                Debug.debug(messages[13] + commandCode + messages[14], e);
            }
            throw e;
        } finally {
            // closeQuietly ignores nulls and close errors, so streams left null by an early
            // failure are fine here.
            IOUtils.closeQuietly(stream);
            IOUtils.closeQuietly(writer);
            IOUtils.closeQuietly(reader);
            closeSocket(socket);
        }
    }

    /**
     * Confirm that the SystemTray is running.
     *
     * @return true, if system tray is running
     */
    public static boolean isZalnoRenSystemTrayRunning() {
        // Running means a connection succeeds; nothing is sent, and any exception gives false. The
        // finally still closes the socket after returning true.
        Socket socket = null;

        try {
            socket = connectSocket();
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            closeSocket(socket);
        }

    }

    /**
     * Sends one table entry as a line and compares the reply line with another; only an exact
     * match gives false. Any other reply, null at end of stream, a timeout after 15 seconds or any
     * exception gives true, so an unreachable server counts as version one.
     */
    public static boolean isVersionOneServer() throws IOException{
        Socket socket = null;

        PrintWriter writer = null;
        BufferedReader reader = null;
        try {
            socket = openSocket();
            reader = createReader(socket);
            writer = createWriter(socket);

            writer.println(messages[9]);
            String version = reader.readLine();

            return !StringUtils.equals(messages[4], version);
        } catch (Exception e) {
            return true;
        } finally {
            IOUtils.closeQuietly(writer);
            IOUtils.closeQuietly(reader);
            closeSocket(socket);
        }

    }

    /**
     * Get the currently logged in user's username from the SystemTray
     * @return The currently logged in user's username
     */
    public static String getGetCurrentUsername() {
        // Always sends the hashed form, whatever the server version. Returns the first reply line,
        // or null if the stream ends before any line; any exception, including a timeout, gives an
        // empty string.
        Socket socket = null;
        PrintWriter writer = null;
        BufferedReader reader = null;
        try {
            socket = openSocket();
            reader = createReader(socket);

            writer = createWriter(socket);
            writer.println(encryptCommand(messages[12]));

            return reader.readLine();
        } catch (Exception e) {
            return "";
        } finally {
            IOUtils.closeQuietly(writer);
            IOUtils.closeQuietly(reader);
            closeSocket(socket);
        }
    }

    /**
     * The hash takes the local host's textual address as its init vector. The command bytes and
     * the resulting string both use the default charset, and the result is sent as a single line.
     */
    private static String encryptCommand(String command) throws UnknownHostException {
        byte[] initVector = InetAddress.getLocalHost().getHostAddress().getBytes();
        byte[] encrypted = new SimpleHashUtils(initVector).hash(command.getBytes());

        return new String(encrypted);
    }

    /**
     * Swallows close errors, so cleanup in a finally never masks the original exception or return
     * value.
     */
    private static void closeSocket(Socket socket) {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (Exception ignore) {}
    }

    private static PrintWriter createWriter(Socket socket) throws IOException {
        OutputStream stream = socket.getOutputStream();
        return new PrintWriter(new BufferedWriter(new OutputStreamWriter(stream)), true);
    }

    private static BufferedReader createReader(Socket socket) throws IOException {
        return new BufferedReader(new InputStreamReader(socket.getInputStream()));
    }

    private static Socket openSocket() throws IOException {
        Socket socket = connectSocket();
        // Without this, readLine could block indefinitely; with it, a silent server raises
        // SocketTimeoutException after 15 seconds.
        socket.setSoTimeout(SOCKET_TIMEOUT);

        return socket;
    }

    private static Socket connectSocket() throws IOException {
        // No connect timeout is set, so this constructor blocks until the OS completes or refuses
        // the connection.
        return new Socket(messages[15], 7795);
    }

    public static void main(String[] args) throws Exception {
        // Sends one table entry through the same path as any caller, so it follows the same
        // version check.
        SystemTrayCommunicator.sendCommand(messages[3]);
    }
}
