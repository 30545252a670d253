/*
 * Starts the client program by reading command-line options and choosing one launch path: writing
 * a startup status file, reflectively running a configured client, default or server class, or
 * otherwise an optional utility object followed by either a port-checked launch or the main
 * application launch. Class names come from SystemProfile settings with built-in fallbacks, and a
 * failed reflective call ends the JVM with status -1. A static initializer builds the string table
 * all these paths read, along with the first arguments allowed to proceed. The Application kept
 * after the main launch is what stop and shutdown forward to.
 */
package nz.co.aldazo.hms2.client;

import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JOptionPane;

import nz.co.aldazo.hms2.Application;
import nz.co.aldazo.hms2.CommandLineArguments;
import nz.co.aldazo.hms2.Debug;
import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.UserProfile;

public final class ClientLauncher {
	
	private static final String appName;
	
	/**
	 * Set only after launchApplication's reflective call returns; on other paths it stays null, so
	 * stop and shutdown do nothing.
	 */
	private static Application application;
	
	private static boolean runNow;
	
	/**
	 * Raw map from setActiveUsers, passed as the second argument of the reflective launch; null if
	 * setActiveUsers was not called before start.
	 */
	private static Map activeUsers;
	
	/**
	 * handleArguments exits with status 0 when args[0] matches none of these, ignoring case.
	 */
	private static final String[] skipArguments;
	
	/**
	 * Table of 62 entries filled by the static initializer; every option name, setting key,
	 * fallback class name, method name and message here is an index into it.
	 */
	private static final String[] strings;
	public static void main(String[] args) throws Exception {
		start(args);
	}

	public static void start(String[] args) throws Exception {
		// Code started below that looks classes up through the thread's context loader then uses
		// the same loader as this class.
		Thread.currentThread().setContextClassLoader(ClientLauncher.class.getClassLoader());
		
		// May exit the JVM before any option is parsed.
		handleArguments(args);
		
		CommandLineArguments commandLineArguments = new CommandLineArguments(args);
				
		if (commandLineArguments.getBooleanArgument(strings[2]))
			SystemProfile.setProfileSetting(strings[1], strings[36]);
		
		String user;
		if ((user = commandLineArguments.getStringArgument(strings[7])) != null)
			System.setProperty(strings[35], user);
		
		// Options are tested in order and the first true one wins; if both strings[54] and
		// strings[15] are given, only the status file is written.
		if (commandLineArguments.getBooleanArgument(strings[54]))
			writeStartupStatus();
		else if (commandLineArguments.getBooleanArgument(strings[15]))
			runClientClass(args);
		else if (commandLineArguments.getBooleanArgument(strings[17]))
			runDefaultClass();
		else if (commandLineArguments.getBooleanArgument(strings[61]))
			runServerClass(args);
		else {
			// the utility object does not end the launch
			if (commandLineArguments.getBooleanArgument(strings[0]))
				runUtilityObject(args);
			
			if (commandLineArguments.getBooleanArgument(strings[60]))
				launchIfPortFree();
			else
				launchApplication(args, commandLineArguments);
		}
	}
	
	private static void launchApplication(String[] args, CommandLineArguments commandLineArguments)
			throws Exception {
		try {
			// Fetches application from SystemProfile only after the invoked method returns.
			Class cl = Class.forName(strings[10]);
			Method method = cl.getMethod(strings[11], String[].class, Map.class);
			method.invoke(null, args, activeUsers);
			application = SystemProfile.getApplication();
		} catch (Throwable t) {
			t.printStackTrace();
			System.exit(-1);
		}
	}

	static void handleArguments(String[] args) {
		// An argument that follows one equal to strings[34] or strings[39] is logged as
		// strings[32]; for args {a, M, b} with M equal to strings[34], the log gets " a", " M",
		// then strings[32].
		String applicationArguments = strings[30];
		boolean errorParameterNext = false;
		
		for (String arg : args) {
			if (errorParameterNext)
				applicationArguments += strings[32];
			else
				applicationArguments += " " + arg;

			// The flag holds for one argument only, so just the argument right after a marker is
			// masked.
			if (arg.equals(strings[34]))
				errorParameterNext = true;
			else if (arg.equals(strings[39]))
				errorParameterNext = true;
			else
				errorParameterNext = false;
		}
		
		if (Debug.isDebugMode(ClientLauncher.class))
			Debug.debug(strings[47] + applicationArguments);
		
		// With no arguments the check is skipped and startup continues.
		if (args.length >= 1) {
			boolean exit = false;
			for (String skipArgument : skipArguments) {
				if (args[0].equalsIgnoreCase(skipArgument)) {
					exit = true;
				}
			}
			
			if (! exit) {
				if (Debug.isDebugMode(ClientLauncher.class)) {
					Debug.debug(strings[58] + Arrays.toString(skipArguments));
				}
				
				System.exit(0);
			}
		}
	}

	public static void stop(String[] args) throws Exception {
		if (application != null)
			application.stop();
	}

	public static void shutdown(String[] args) throws Exception {
		if (application != null)
			application.shutdown();
	}

	private static void runClientClass(String[] args) {
		// The chosen name is stored under system property strings[3] before loading, the key
		// runDefaultClass and runServerClass also use.
		String className = SystemProfile.getProfileSetting(strings[48]);

		if (className == null)
			className = strings[59];

		System.setProperty(strings[3], className);

		try {
			Class cl = Class.forName(className);
			Method method = cl.getMethod(strings[31], String[].class);
			// Wrapping args in Object[] makes invoke pass the array as the single String[]
			// parameter instead of spreading it as varargs.
			method.invoke(null, new Object[] { args });
		} catch (Throwable t) {
			t.printStackTrace();
			System.exit(-1);
		}
	}
	
	private static void launchIfPortFree() {
		int port;
		try {
			// parseInt also throws NumberFormatException on null, so a missing or non-numeric
			// setting falls back to 7734.
			port = Integer.parseInt(SystemProfile.getProfileSetting(strings[16]));
		} catch (NumberFormatException e) {
			port = 7734;
		}
		
		try {
			// Binding works as a single-instance check; the socket is kept open, holding the port
			// until the JVM exits, so a second launch on that port shows the warning and exits.
			new ServerSocket(port);
		} catch (Exception ex) {
			String[] message = new String[] { 
					strings[53], 
					strings[18] 
					};
			
			JOptionPane.showMessageDialog(null, message, strings[19], JOptionPane.WARNING_MESSAGE);
			
			System.exit(-1);
		}
		
		try {
			Class cl = Class.forName(strings[27]);
			Method method = cl.getMethod(strings[24], String[].class);
			method.invoke(null, new Object[] { new String[] { strings[44] } });
			System.exit(0);
		} catch (Throwable t) {
			t.printStackTrace();
			System.exit(-1);
		}
	}

	private static void runDefaultClass() {
		String className = SystemProfile.getProfileSetting(strings[5]);

		if (className == null)
			className = strings[4];

		System.setProperty(strings[3], className);

		try {
			Class cl = Class.forName(className);
			Method method = cl.getMethod(strings[31], String[].class);
			// Unlike the client and server paths, this class receives an empty array.
			method.invoke(null, new Object[] { new String[0] });
		} catch (Throwable t) {
			t.printStackTrace();
			System.exit(-1);
		}
	}
	
	private static void runServerClass(String[] args) {
		String className = SystemProfile.getProfileSetting(strings[40]);

		if (className == null)
			className = strings[57];

		System.setProperty(strings[3], className);

		try {
			Class cl = Class.forName(className);
			Method method = cl.getMethod(strings[31], String[].class);
			method.invoke(null, new Object[] { args });
		} catch (Throwable t) {
			t.printStackTrace();
			System.exit(-1);
		}
	}

	private static void runUtilityObject(String[] args) {
		String objectName = SystemProfile.getProfileSetting(strings[8]);

		if (objectName == null)
			objectName = strings[45];

		System.setProperty(strings[25], objectName);

		try {
			Class cl = Class.forName(objectName);
			Method method = cl.getMethod(strings[50], String[].class);
			// Returns normally on success, so start goes on to a launch path.
			method.invoke(null, new Object[] { args });
		} catch (Throwable t) {
			t.printStackTrace();
			System.exit(-1);
		}
	}

	private static void writeStartupStatus() {
		int port;
		try {
			port = Integer.parseInt(SystemProfile.getProfileSetting(strings[43]));
		} catch (NumberFormatException e) {
			port = 7734;
		}
		
		boolean portInUse = false;
		try {
			// Same probe as launchIfPortFree, but a busy port shows a warning and sets portInUse
			// instead of exiting.
			new ServerSocket(port);
		} catch (Exception ex) {
			String[] message = new String[] { 
					strings[9], 
					strings[26] 
					};
			
			JOptionPane.showMessageDialog(null, message, strings[13], JOptionPane.WARNING_MESSAGE);
			
			portInUse = true;
		}

		FileOutputStream out = null;
		try {
			String path = FileUtils.getFixedPath("").getAbsolutePath();
			// The file is written in the directory getFixedPath("") resolves to, holding
			// strings[14] if the port was busy and strings[46] otherwise.
			out = new FileOutputStream(FileUtils.getFixedPath(path, strings[12]));
			
			if (portInUse)
				out.write(strings[14].getBytes());
			else
				out.write(strings[46].getBytes());
		} catch (Exception ex) {
		} finally {
			try {
				if (out != null)
					out.close();
			} catch (Exception ex) {
			}
		}

		// Write and close errors are ignored, so the JVM exits 0 whether or not the file was
		// written.
		System.exit(0);
	}
		
	public static boolean isRunNow() {
		return runNow;
	}
	
	/**
	 * 
	 * @return A Map that contains a list of active users and their passphrases.
	 */
	public static Map<String, char[]> getActiveUsers() {
		// Profiles without a passphrase are left out; a repeated mailbox keeps the later profile's
		// passphrase.
		UserProfile[] users = SystemProfile.getActiveUserProfiles();
		
		Map<String, char[]>  map = new HashMap<String, char[]>();
		
		for (UserProfile user : users) {
			if (user.getPassphrase() != null)
				map.put(user.getMessaging().getMailbox(), user.getPassphrase());
		}
		
		return map;
	}
	
	/**
	 * 
	 * @param map A Map containing a list of active users and their passphrases.
	 */
	public static void setActiveUsers(Map map) {
		// Read by launchApplication, so it must be set before start to reach the application.
		activeUsers = map;
	}
	
	static {
		String[] decoded = new String[62];
		int decoded_seq = 0;
		String encoded = "";
		int limit = "".length();
		// Length of the first chunk; each later chunk's length is the character just after the
		// previous chunk.
		char offset = 16;
		int position = -1;
		boolean secondPart = false;
		// the table is stored in two encoded parts, each a sequence of length-prefixed chunks
		while (true) {
			// Starting at -1 puts the first chunk at index 0; after a chunk, position sits on the
			// next length character and this increment steps past it.
			position++;
			String part = encoded.substring(position, position + offset);
			char[] chars = part.toCharArray();
			int i = 0;
			do {
				char c = chars[i];
				char x;
				// The key cycles through seven values by index within the chunk, restarting at 0
				// for each chunk.
				switch (i % 7) {
				case 0:
					x = '\''; break;
				case 1:
					x = 'a'; break;
				case 2:
					x = 'C'; break;
				case 3:
					x = 'N'; break;
				case 4:
					x = '\017'; break;
				case 5:
					x = '\007'; break;
				default:
					x = ' ';
				}
				chars[(i++)] = (char)(c ^ x);
			} while (chars.length > i);
			decoded[(decoded_seq++)] = new String(chars).intern();
			// Once position reaches limit the part is done; the second part ends the loop.
			if ((position += offset) < limit) {
				offset = encoded.charAt(position);
				continue;
			}
			if (secondPart)
				break;
			encoded = "";
			limit = "".length();
			// The second part's first chunk is 4 characters long.
			offset = 4;
			position = -1;
			secondPart = true;
		}
		strings = decoded;

		// appName and skipArguments index into strings, so they are assigned only after the table
		// exists.
		appName = strings[21];
		
		skipArguments = new String[] {
				strings[42], strings[51], strings[20], strings[28], strings[49],
				strings[22], strings[52], strings[33], strings[56], strings[38],
				strings[29], strings[23], strings[37], strings[41], strings[55],
				strings[6], strings[21] };
	}
}
