/*
 * Runs a script through the macOS sudo shell helper, with the script path and working directory
 * taken from two command parameters resolved against the command's version. The constructor fills
 * and logs those parameters. execute hands off to doExecute, which checks the OS, confirms that
 * both paths exist and then builds one shell line from fixed table fragments. Failures other than
 * CommandException are wrapped with every parameter's name and value. All text and shell fragments
 * come from messageTable, filled once in the static initializer.
 */
package nz.co.aldazo.hms2.client.update.command;

import java.io.File;

import nz.co.aldazo.hms2.Debug;
import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.client.exceptions.ServiceException;
import nz.co.aldazo.hms2.client.helpers.MacSudoHelper;
import nz.co.aldazo.hms2.client.update.UpdateUtils;
import nz.co.aldazo.hms2.exception.CommandException;

import org.apache.commons.lang.NotImplementedException;
import org.apache.commons.lang.SystemUtils;

public class ExecuteOsaScriptCommand extends AbstractCommand {

	private static final long serialVersionUID = -1473195077031823231L;
	
	private final MacSudoHelper helper = new MacSudoHelper();

	public ExecuteOsaScriptCommand() {
		super();
		
		this.commandParameters = createNewCommandParameters();
	}

	public ExecuteOsaScriptCommand(String[] command, String workingDir) throws CommandException {
		// Chaining to this() first creates the parameter array that populateCommandParameters then
		// fills.
		this();

		StringBuilder cmd = new StringBuilder();
		for (String s : command) {
			cmd.append(s + messageTable[22]);
		}
		Debug.debug(messageTable[18] + cmd.toString());
		Debug.debug(messageTable[19] + workingDir);

		populateCommandParameters(command, workingDir);
		
		// the parameters are appended after the command parts already collected
		for (CommandParameter cp : commandParameters) {
			cmd.append(cp.toString());
		}

		Debug.debug(messageTable[10] + cmd.toString());

	}

	@Override
	public void execute() throws CommandException {
		try {
			doExecute();
		} catch (CommandException e) {
			throw (e);
		} catch (Throwable t) {
			String message = getFailedToRunScriptMessage();
			throw new CommandException(message, t);
		}
	}

	@Override
	public void undo() throws CommandException {
		throw new NotImplementedException();
	}

	@Override
	public String getName() {
		return messageTable[23];
	}

	@Override
	public int getNumberOfParametersExpected() {
		// Slot 0 holds the script path and slot 1 the working directory, as getScriptFile and
		// getWorkingDir read them.
		return 2;
	}

	@Override
	public void validateParameters() throws CommandException {
		// The loop bound follows the parameter count, so a new slot is validated without further
		// change.
		for (int i = 0; i < getNumberOfParametersExpected(); i += 1) {
			checkParameterFieldIsNotNullOrEmpty(commandParameters, i);
		}
	}

	@Override
	protected CommandParameter[] createNewCommandParameters() {
		// Each slot gets a name and a six-entry string array, both from messageTable.
		CommandParameter[] parameters = new CommandParameter[getNumberOfParametersExpected()];
		
		parameters[0] = new CommandParameter(
				messageTable[6], new String[] { messageTable[32], messageTable[14], messageTable[1],
						messageTable[28], messageTable[3], messageTable[25] });
		parameters[1] = new CommandParameter(
				messageTable[24], new String[] { messageTable[20], messageTable[9], messageTable[7],
						messageTable[21], messageTable[30], messageTable[5] });
		
		return parameters;
	}

	private void doExecute() throws CommandException, ServiceException {
		// The OS check runs before any path is resolved, so other systems fail with their OS name
		// in the message.
		if (!isMac()) {
			String message = messageTable[26]
					+ getOsName() + "";
			throw new CommandException(message);
		}

		Debug.debug(messageTable[17]);

		File script = getScriptFile();
		Debug.debug(messageTable[2] + script.getAbsolutePath());

		File workingDir = getWorkingDir();
		Debug.debug(messageTable[0]
				+ workingDir.getAbsolutePath());
		// Both absolute paths are spliced between fixed fragments into a single line for the
		// helper's shell.
		helper.runCommandUsingTheShell(messageTable[8]
				+ script.getAbsolutePath()
				+ messageTable[29]
				+ workingDir.getAbsolutePath() + messageTable[15]);
	}

	private File getScriptFile() throws CommandException {
		// The raw value is first resolved against the version by UpdateUtils, then normalised by
		// FileUtils. A missing file raises a CommandException naming the parameter and the path.
		File scriptFile = FileUtils.getFixedPath(UpdateUtils.getAbsoluteFilename(commandParameters[0].getValue(), getVersion()));

		if (!scriptFile.exists()) {
			String message = getName()
					+ messageTable[31]
					+ commandParameters[0].getName() + ""
					+ scriptFile.getAbsolutePath() + messageTable[12];
			throw new CommandException(message);
		}

		return scriptFile;
	}

	private File getWorkingDir() throws CommandException {
		// The working directory follows the same resolve-then-check steps as the script, using
		// slot 1.
		File workingDir = FileUtils.getFixedPath(UpdateUtils.getAbsoluteFilename(commandParameters[1].getValue(), getVersion()));

		if (!workingDir.exists()) {
			String message = getName()
					+ messageTable[27]
					+ commandParameters[1].getName() + ""
					+ workingDir.getAbsolutePath() + messageTable[16];
			throw new CommandException(message);
		}

		return workingDir;
	}

	private String getFailedToRunScriptMessage() {
		StringBuilder s = new StringBuilder();

		s.append(messageTable[11]);
		
		// One name/value pair is appended per parameter, so the message covers both slots.
		for (CommandParameter cp : commandParameters) {
			String name = cp.getName();
			String value = cp.getValue();
			
			s.append(name + messageTable[13] + value
					+ messageTable[4]);
		}

		s.append("");
		return s.toString();
	}
	
	private String getOsName() {
		return SystemUtils.OS_NAME;
	}

	private boolean isMac() {
		return SystemUtils.IS_OS_MAC;
	}
	
	private static final String[] messageTable;
	static {
		// There are 33 slots, and index advances by one per chunk across both sources.
		String[] table = new String[33];
		int index = 0;
		// two packed sources, each a run of length-prefixed encrypted chunks
		String[] packedSources = { "", "" };
		// These are the lengths of each source's first chunk; each later chunk's length is read
		// from the char just after the previous chunk.
		char[] firstLengths = { 14, 10 };
		
		for (int source = 0; source < packedSources.length; source++) {
			String packed = packedSources[source];
			int len = packed.length();
			char n = firstLengths[source];
			int x = -1;
			while (true) {
				// With n=14, x goes from -1 to 0, the chunk spans 0 to 13 and x becomes 14, where
				// the next length char is read. The next pass steps x to 15, past it.
				x++;
				
				// decrypt the chunk
				char[] chars = packed.substring(x, x + n).toCharArray();
				int size = chars.length;
				int i = 0;
				do {
					int key;
					// Each char is XORed with a key chosen by its position mod 7, and the cycle
					// restarts with every chunk.
					switch (i % 7) {
					case 0: key = 125; break;
					case 1: key = 98; break;
					case 2: key = 126; break;
					case 3: key = 65; break;
					case 4: key = 102; break;
					case 5: key = 48; break;
					default: key = 112; break;
					}
					chars[i] = (char) (chars[i] ^ key);
					i++;
				} while (i < size);
				
				// add string to the message table
				table[index++] = new String(chars).intern();
				x += n;
				if (x >= len) {
					break;
				}
				n = packed.charAt(x);
			}
		}
		// The field is assigned only after every chunk of both sources has been stored.
		messageTable = table;
	}
}
