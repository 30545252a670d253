/*
 * Handles one text command per client connection for a system tray process and runs the matching
 * action: starting, stopping, restarting or uninstalling a service, updating the tray's last-run
 * state, replying with server details, launching an executable, or shutting down. The static
 * initializer builds the messages table once, and every command string, dialog title, error format
 * and debug text comes from fixed indexes in it. Server-name and version requests are compared
 * against the raw message. All other commands are first unhashed with a key made from the local
 * host's IP address. When ServiceLauncher.returnAfterAction is set, a match does not end handling,
 * so later checks still run; otherwise handleCommand closes the connection afterwards unless an
 * action has already exited the JVM.
 */
package nz.co.aldazo.hms2.systemtray;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.MessageFormat;

import javax.swing.JOptionPane;

import net.zalnoren.common.security.SimpleHashUtils;

import nz.co.aldazo.hms2.Debug;
import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.client.ServiceManager;
import nz.co.aldazo.hms2.client.SystemTrayCommunicator;
import nz.co.aldazo.hms2.systemtray.executors.AbstractServiceExecutor;

import org.apache.commons.lang.StringUtils;
import org.quickserver.net.AppException;
import org.quickserver.net.server.ClientCommandHandler;
import org.quickserver.net.server.ClientHandler;

public class SystemTrayCommandHandler implements ClientCommandHandler {

	private static final int	maxRestartAttempts		= 10;
	/**
	 * Milliseconds slept between each poll of the service state in restartService; public so other
	 * classes can use the same interval.
	 */
	public static final int		SERVICE_RETRY_TIMEOUT	= 5000;

	/**
	 * Table of 28 entries read by fixed index throughout the class; it is assigned only once, when
	 * the static initializer completes.
	 */
	private static final String	messages[];

	static {
		// Reads a source string as chunks, each followed by a character giving the next chunk's
		// length; each chunk's characters are XORed with a rotating key, interned and stored at
		// the next index; a first pass over one source is followed by a second pass over another.
		final String[] decoded = new String[28];
		int index = 0;
		String encoded = "";
		int encodedLength = "".length();
		// Length of the first chunk; later lengths are read from the character that follows each
		// chunk.
		char chunkLength = '\f';
		int position = -1;
		decode: while (true) {
			position++;
			// Starting at -1 and incrementing before each substring skips the length character
			// that precedes every chunk after the first.
			String chunk = encoded.substring(position, position + chunkLength);
			int nextPass = -1;
			while (true) {
				final int pass = nextPass;
				final char[] chars = chunk.toCharArray();
				final int charCount = chars.length;
				int charIndex = 0;
				int ready;
				if (charCount <= 1) {
					ready = 0;
				} else {
					ready = 1;
				}
				// Alternates between two states: with ready set it checks whether every character
				// has been transformed, otherwise it XORs one character and sets ready again.
				while (true) {
					if (ready != 0) {
						if (charCount <= charIndex) {
							final String value = new String(chars).intern();
							// Pass -1 (the default branch) is the first source; pass 0 is the
							// second, whose end publishes the table.
							switch (pass) {
								case 0:
									decoded[index++] = value;
									if ((position += chunkLength) < encodedLength) {
										chunkLength = encoded.charAt(position);
										break;
									}
									messages = decoded;
									break decode;
								default:
									decoded[index++] = value;
									if ((position += chunkLength) < encodedLength) {
										chunkLength = encoded.charAt(position);
										continue decode;
									}
									// First source is exhausted, so the position resets to -1 and
									// the next increment lands on index 0 of the second source.
									encoded = "";
									encodedLength = "".length();
									chunkLength = '2';
									position = -1;
									break;
							}
							position++;
							chunk = encoded.substring(position, position + chunkLength);
							// Marks the second pass; the break leaves the character loop so the
							// pass loop restarts with the new chunk.
							nextPass = 0;
							break;
						}
						ready = 0;
						continue;
					}
					// XOR the current character with the rotating key
					final int key;
					// Key is chosen by the character's index modulo 7, so it repeats every seven
					// characters.
					switch (charIndex % 7) {
						case 0:
							key = 34;
							break;
						case 1:
							key = 88;
							break;
						case 2:
							key = 95;
							break;
						case 3:
							key = 82;
							break;
						case 4:
							key = 115;
							break;
						case 5:
							key = 54;
							break;
						default:
							key = 48;
							break;
					}
					chars[charIndex] = (char) (chars[charIndex] ^ key);
					charIndex++;
					ready = 1;
				}
			}
		}
	}

	public void handleCommand(final ClientHandler handler, final String msg) throws IOException {
		// Rebuilt for every command; an unresolvable local host throws UnknownHostException before
		// any reply is sent or the connection is closed.
		final SimpleHashUtils simpleHashUtils = getHashUtils();
		// When true, a matched branch does not break, so every later comparison also runs and
		// logCommand is always reached.
		final boolean testOnly = ServiceLauncher.returnAfterAction;

		// Unhashed once up front even though the first two checks compare the raw msg instead.
		final String cmd = decodeCommand(msg, simpleHashUtils);

		handling: {
			// Check server name
			if (isSameCommand(messages[27], msg)) {
				sendServerName(handler);
				if (!testOnly)
					break handling;
				// Only in returnAfterAction mode does a server-name request also toggle the
				// executors' retry flag.
				AbstractServiceExecutor.retryFlag = !AbstractServiceExecutor.retryFlag;
			}

			// Check version
			if (isSameCommand(messages[4], msg)) {
				sendVersion(handler);
				if (!testOnly)
					break handling;
			}

			// check uninstall and exit
			if (isSameCommand(messages[20], cmd)) {
				// Never returns, because uninstallAndExit calls System.exit in a finally block.
				uninstallAndExit(handler);
				if (!testOnly)
					break handling;
			}

			// Check if start server message
			if (isSameCommand(messages[2], cmd)) {
				startService();
				if (!testOnly)
					break handling;
			}

			// check if stop server message
			if (isSameCommand(messages[19], cmd)) {
				stopService();
				if (!testOnly)
					break handling;
			}

			// check for error
			if (isSameCommand(messages[6], cmd)) {
				markLastRunError(handler);
				if (!testOnly)
					break handling;
			}

			// check for okay
			if (isSameCommand(messages[3], cmd)) {
				markLastRunOk(handler);
				if (!testOnly)
					break handling;
			}

			// check for running
			if (isSameCommand(messages[11], cmd)) {
				markLastRunRunning(handler);
				if (!testOnly)
					break handling;
			}

			// check for restart
			if (isSameCommand(messages[22], cmd)) {
				restartService();
				if (!testOnly)
					break handling;
			}

			// check for getting user account
			if (isSameCommand(messages[23], cmd)) {
				sendUserAccount(handler);
				if (!testOnly)
					break handling;
			}

			// check for run executable msg
			if (isSameCommand(messages[15], cmd)) {
				runExecutable();
				if (!testOnly)
					break handling;
			}

			// stop server and exit msg
			if (isSameCommand(messages[24], cmd)) {
				stopServerAndExit(handler);
				if (!testOnly)
					break handling;
			}

			// Reached for an unrecognised command, or for any command when returnAfterAction is
			// set.
			logCommand(handler, msg);
		}

		handler.closeConnection();
	}

	/**
	 * Closing-connection and lost-connection events both close the connection themselves.
	 */
	public void closingConnection(final ClientHandler con) throws IOException {
		con.closeConnection();
	}

	public void gotConnected(final ClientHandler con) throws IOException {
		// do nothing
	}

	public void lostConnection(final ClientHandler con) throws IOException {
		con.closeConnection();
	}

	protected void displayError(String message) {
		// Modal dialog with no parent; it blocks the calling thread until dismissed.
		JOptionPane.showMessageDialog(null, message, messages[10], JOptionPane.ERROR_MESSAGE);
	}

	private void restartService() {
		boolean testOnly = ServiceLauncher.returnAfterAction;
		// Counts the sleeps spent waiting for the service to stop.
		int attempts = 0;
		try {

			/*
			 * Stop the service if it's running
			 */
			if (ServiceManager.isHmsServiceStarted() && attempts < maxRestartAttempts) {
				// Stop the service
				ServiceManager.stopHMSService();
			}
			// Wait until the service has stopped
			while (!ServiceManager.isHmsServiceStopped()) {
				if (Debug.isDebugMode(SystemTrayCommunicator.class))
					Debug.debug(messages[1]);
				// Without returnAfterAction the loop has no upper bound and polls until the
				// service reports stopped.
				Thread.sleep(SERVICE_RETRY_TIMEOUT);
				attempts++;

				if (testOnly) {
					break;
				}
			}
			/*
			 * Once the service is stopped, start it
			 */
			if (ServiceManager.isHmsServiceStopped())
				ServiceManager.startHMSService();

		} catch (Exception e) {
			final String errorMessage = MessageFormat.format(messages[13], e.getLocalizedMessage());
			if (Debug.isDebugMode(SystemTrayCommunicator.class))
				Debug.debug(errorMessage, e);
			displayError(errorMessage);
		}
	}

	private void uninstallService() {
		try {
			ServiceManager.uninstallHMSService();
		} catch (final Exception e) {
			final String errorMessage = MessageFormat.format(messages[26], e.getLocalizedMessage());
			if (Debug.isDebugMode(SystemTrayCommunicator.class))
				Debug.debug(errorMessage, e);
			displayError(errorMessage);
		}
	}

	private void startService() {
		try {
			ServiceManager.startHMSService();
		} catch (final Exception e) {
			// Two arguments are passed to the format: messages[9] and the exception text.
			final String errorMessage = MessageFormat.format(messages[16], messages[9], e.getLocalizedMessage());
			if (Debug.isDebugMode(SystemTrayCommunicator.class))
				Debug.debug(errorMessage, e);
			displayError(errorMessage);
		}
	}

	private void stopService() {
		try {
			ServiceManager.stopHMSService();
		} catch (final Exception e) {
			final String errorMessage = MessageFormat.format(messages[21], messages[5], e.getLocalizedMessage());
			if (Debug.isDebugMode(SystemTrayCommunicator.class))
				Debug.debug(errorMessage, e);
			displayError(errorMessage);
		}
	}

	private void runExecutable() {
		final boolean testOnly = ServiceLauncher.returnAfterAction;
		final String filePath = messages[25];
		try {
			// The existence check uses the adjusted path from FileUtils, but exec runs the
			// unadjusted filePath.
			final File startFile = FileUtils.getFixedPath(filePath);
			if (startFile.exists()) {
				final Runtime runtime = Runtime.getRuntime();
				// Runtime.exec(String) splits the command on whitespace and does not wait for the
				// process to finish.
				runtime.exec(filePath);
				Debug.debug(messages[0] + filePath);
				// In returnAfterAction mode execution falls through to the throw even after a
				// launch, so an IOException is logged anyway.
				if (!testOnly) {
					return;
				}
			}
			throw new IOException(messages[17] + startFile.getAbsolutePath());
		} catch (final IOException e) {
			if (Debug.isDebugMode(SystemTrayCommunicator.class))
				Debug.debug(messages[8], e);
		} catch (final Exception e) {
			if (Debug.isDebugMode(SystemTrayCommunicator.class))
				Debug.debug(messages[18], e);
		}
	}

	private String decodeCommand(String msg, SimpleHashUtils simpleHashUtils) {
		// Get command
		byte unhashedMsg[] = simpleHashUtils.unhash(msg.getBytes());
		// Both getBytes and this constructor use the platform default charset.
		String cmd = new String(unhashedMsg);
		return cmd;
	}

	private void sendServerName(final ClientHandler handler) throws IOException {
		handler.sendClientMsg(handler.getServer().getName());
	}

	private void sendVersion(final ClientHandler handler) throws IOException {
		handler.sendClientMsg(ZalnoRenSystemTrayServer.getZalnoRenSystemTrayServerVersion());
	}

	private void sendUserAccount(final ClientHandler handler) throws IOException {
		handler.sendClientMsg(getServer(handler).getUserAccount());
	}

	/**
	 * Exits with status 0 whether or not the uninstall succeeded; uninstallService reports its own
	 * failure in a dialog first.
	 */
	private void uninstallAndExit(final ClientHandler handler) {
		try {
			uninstallService();
		} finally {
			System.exit(0);
		}
	}

	private void markLastRunError(final ClientHandler handler) {
		getServer(handler).getSystemTray().setLastRunResultError();
	}

	private void markLastRunOk(final ClientHandler handler) {
		getServer(handler).getSystemTray().setLastRunResultOk();
	}

	private void markLastRunRunning(final ClientHandler handler) {
		getServer(handler).getSystemTray().setLastRunResultRunning();
	}

	private void logCommand(final ClientHandler handler, String msg) {
		if (Debug.isDebugMode(SystemTrayCommunicator.class))
			Debug.debug(MessageFormat.format(messages[12], msg));
	}

	private void stopServerAndExit(ClientHandler handler) {
		try {
			// The connection is closed before the server is stopped, and the JVM exits with status
			// 0 even if stopping fails.
			handler.closeConnection();
			final ZalnoRenSystemTrayServer server = getServer(handler);
			try {
				server.stopServer();
				if (Debug.isDebugMode(SystemTrayCommunicator.class))
					Debug.debug(messages[14]);
			} catch (final AppException e) {
				if (Debug.isDebugMode(SystemTrayCommunicator.class))
					Debug.debug(messages[7], e);
			}

		} finally {
			System.exit(0);
		}
	}

	private SimpleHashUtils getHashUtils() throws UnknownHostException {
		final String ip = InetAddress.getLocalHost().getHostAddress();
		return new SimpleHashUtils(ip.getBytes());
	}

	private boolean isSameCommand(String srcMessage, String checkMessage) {
		// StringUtils.equals is null-safe, so two null arguments count as the same command.
		return StringUtils.equals(srcMessage, checkMessage);
	}

	private ZalnoRenSystemTrayServer getServer(final ClientHandler handler) {
		// Assumes the connection belongs to a ZalnoRenSystemTrayServer; any other server type
		// causes a ClassCastException.
		return (ZalnoRenSystemTrayServer) handler.getServer();
	}

}
