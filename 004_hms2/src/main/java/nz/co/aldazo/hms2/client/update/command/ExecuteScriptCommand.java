package nz.co.aldazo.hms2.client.update.command;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import nz.co.aldazo.hms2.Debug;
import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.client.update.UpdateUtils;
import nz.co.aldazo.hms2.exception.CommandException;

import org.apache.commons.lang.NotImplementedException;
import org.apache.commons.lang.SystemUtils;

/**
 * A Command to Execute a Script.
 */
public class ExecuteScriptCommand extends AbstractCommand {

	private static final long serialVersionUID = -1473195077031823231L;

	private static final String[] decodedStrings;

	// Decodes the string table: each chunk is prefixed by its length and
	// XOR-ed with a repeating seven-value key.
	static {
		String[] strings = new String[44];
		int count = 0;
		String text = "";
		int textLength = text.length();
		char ch = 10;
		int pos = -1;
		boolean lastText = false;
		while (true) {
			pos++;
			String chunk = text.substring(pos, pos + ch);
			char[] chars = chunk.toCharArray();
			int i = 0;
			do {
				int converted;
				switch (i % 7) {
				case 0:
					converted = 64;
					break;
				case 1:
					converted = 78;
					break;
				case 2:
					converted = 125;
					break;
				case 3:
					converted = 43;
					break;
				case 4:
					converted = 85;
					break;
				case 5:
					converted = 63;
					break;
				default:
					converted = 29;
				}
				chars[i] = (char) (chars[i] ^ converted);
				i++;
			} while (i < chars.length);
			String decoded = new String(chars).intern();
			strings[count++] = decoded;
			if ((pos += ch) < textLength) {
				ch = text.charAt(pos);
			} else if (!lastText) {
				text = "";
				textLength = text.length();
				ch = 21;
				pos = -1;
				lastText = true;
			} else {
				break;
			}
		}
		decodedStrings = strings;
	}

	private static final String JAVASCRIPT_ENGINE_NAME = decodedStrings[0];

	private static final String APPLESCRIPT_ENGINE_NAME = decodedStrings[29];

	private static final String MAIN_METHOD_KEY = decodedStrings[13];

	private static final String MAIN_METHOD_VALUE = decodedStrings[26];

	public ExecuteScriptCommand() {
		commandParameters = createNewCommandParameters();
	}

	public ExecuteScriptCommand(final String[] keys, final String line)
			throws CommandException {
		this();
		StringBuilder paramsString = new StringBuilder();
		if (keys != null) {
			for (String key : keys) {
				paramsString.append(key + decodedStrings[12]);
			}
			Debug.debug(decodedStrings[30] + paramsString.toString());
			Debug.debug(decodedStrings[27] + line);
		}
		populateCommandParameters(keys, line);
		if (commandParameters != null) {
			for (CommandParameter commandParameter : commandParameters) {
				paramsString.append(commandParameter.toString());
			}
		}
		Debug.debug(decodedStrings[16] + paramsString);
	}

	@Override
	public void execute() throws CommandException {
		try {
			doExecute();
		} catch (CommandException e) {
			throw e;
		} catch (Throwable e) {
			String failedToRunScriptMessage = getFailedToRunScriptMessage();
			throw new CommandException(failedToRunScriptMessage, e);
		}
	}

	@Override
	public void undo() throws CommandException {
		throw new NotImplementedException();
	}

	@Override
	public String getName() {
		return decodedStrings[37];
	}

	@Override
	public int getNumberOfParametersExpected() {
		return 3;
	}

	@Override
	public void validateParameters() throws CommandException {
		for (int i = 0; i < getNumberOfParametersExpected(); i++) {
			checkParameterFieldIsNotNullOrEmpty(commandParameters, i);
		}
	}

	@Override
	protected CommandParameter[] createNewCommandParameters() {
		CommandParameter[] _commandParameters = new CommandParameter[getNumberOfParametersExpected()];
		_commandParameters[0] = new CommandParameter(decodedStrings[5],
				new String[] { decodedStrings[29], decodedStrings[0] });
		_commandParameters[1] = new CommandParameter(decodedStrings[6],
				new String[] { decodedStrings[11], decodedStrings[18],
						decodedStrings[3], decodedStrings[8],
						decodedStrings[19], decodedStrings[32] });
		_commandParameters[2] = new CommandParameter(decodedStrings[39],
				new String[] { decodedStrings[25], decodedStrings[34],
						decodedStrings[14], decodedStrings[36],
						decodedStrings[23], decodedStrings[41] });
		return _commandParameters;
	}

	/**
	 * Executes a Script.
	 * 
	 * @throws CommandException
	 *             any error that may occur
	 * @throws ScriptException
	 * @throws FileNotFoundException
	 */
	private void doExecute() throws CommandException, FileNotFoundException,
			ScriptException {
		Debug.debug(decodedStrings[31]);
		File scriptFile = getScriptFile();
		Debug.debug(decodedStrings[38] + scriptFile.getAbsolutePath());
		ScriptEngine scriptEngine = getScriptEngine();
		if (scriptEngine != null) {
			scriptEngine = addArguments(scriptEngine);
			Reader reader = getReader(scriptFile);
			scriptEngine.eval(reader);
		} else {
			Debug.debug(decodedStrings[1]);
			throw new CommandException(decodedStrings[42]);
		}
	}

	/**
	 * Returns the Script File.
	 * 
	 * @return the Script File
	 * @throws CommandException
	 *             any error that may occur
	 */
	private File getScriptFile() throws CommandException {
		File scriptFile = FileUtils.getFixedPath(UpdateUtils
				.getAbsoluteFilename(commandParameters[1].getValue(),
						getVersion()));
		if (!scriptFile.exists()) {
			String message = getName() + decodedStrings[22]
					+ commandParameters[1].getName() + ""
					+ scriptFile.getAbsolutePath() + decodedStrings[40];
			throw new CommandException(message);
		}
		return scriptFile;
	}

	/**
	 * Returns a Reader for the File.
	 * 
	 * @param scriptFile
	 *            the File to get the reader for
	 * @return a reader for the File
	 * @throws FileNotFoundException
	 */
	private Reader getReader(final File scriptFile)
			throws FileNotFoundException {
		Reader reader = new FileReader(scriptFile);
		return reader;
	}

	/**
	 * Returns the Scripting Engine matching to the specified Scripting Engine
	 * Name in the Command Parameters.
	 * 
	 * @return the Scripting Engine
	 * @throws CommandException
	 *             any error that may occur
	 */
	private ScriptEngine getScriptEngine() throws CommandException {
		String scriptEngineName = commandParameters[0].getValue();
		Debug.debug(decodedStrings[35] + scriptEngineName);
		checkScriptEngineIsOsCompatible(scriptEngineName);
		ScriptEngineManager scriptEngineManager = new ScriptEngineManager();
		ScriptEngine scriptEngine = scriptEngineManager
				.getEngineByName(scriptEngineName);
		return scriptEngine;
	}

	/**
	 * Adds arguments that the Engine may need to execute the Script.
	 * 
	 * @param scriptEngine
	 *            the Script Engine
	 * @return the Script Engine with Arguments added
	 */
	private ScriptEngine addArguments(final ScriptEngine scriptEngine) {
		ScriptEngine engine = scriptEngine;
		String argumentPath = commandParameters[2].getValue();
		String[] argumentAbsolutePaths = UpdateUtils.getAbsolutePaths(
				argumentPath, getVersion());
		List<String> arguments = getArguments(argumentAbsolutePaths[0] + "");
		StringBuilder sb = new StringBuilder();
		for (String argument : arguments) {
			sb.append(argument + decodedStrings[7]);
		}
		Debug.debug(decodedStrings[9] + sb.toString());
		engine.put(decodedStrings[10], decodedStrings[2]);
		engine.put(decodedStrings[28], arguments);
		return engine;
	}

	/**
	 * Converts a value for the argument to a List.
	 * 
	 * @param arguments
	 *            the argument value
	 * @return a List holding the argument
	 */
	private List<String> getArguments(String arguments) {
		List<String> argumentsList = new ArrayList<String>();
		argumentsList.add(arguments);
		return argumentsList;
	}

	/**
	 * Checks if the Script Engine is Compatible for the Operating System.
	 * 
	 * @param scriptEngineName
	 *            the name of the Script Engine
	 * @throws CommandException
	 *             any error that may occur
	 */
	private void checkScriptEngineIsOsCompatible(String scriptEngineName)
			throws CommandException {
		if (appleScriptIsNotRunningOnAMac(scriptEngineName)
				|| javaScriptIsNotRunningOnWindows(scriptEngineName)) {
			throw new CommandException(decodedStrings[17] + scriptEngineName
					+ decodedStrings[43] + getOsName() + decodedStrings[21]);
		}
	}

	/**
	 * Returns <code>true</code> if the Script Engine Name is for JavaScript and
	 * this is not running on Windows.
	 * 
	 * @param scriptEngineName
	 *            the Script Engine Name
	 * @return <code>true</code> if the Script Engine Name is for JavaScript and
	 *         this is not running on Windows; <code>false</code> otherwise
	 */
	private boolean javaScriptIsNotRunningOnWindows(String scriptEngineName) {
		if (decodedStrings[15].equals(scriptEngineName)) {
			if (!isWindows()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns <code>true</code> if the Script Engine Name is for AppleScript
	 * and this is not running on Mac.
	 * 
	 * @param scriptEngineName
	 *            the Script Engine Name
	 * @return <code>true</code> if the Script Engine Name is for AppleScript and
	 *         this is not running on Mac; <code>false</code> otherwise
	 */
	private boolean appleScriptIsNotRunningOnAMac(String scriptEngineName) {
		if (decodedStrings[33].equals(scriptEngineName)) {
			if (!isMac()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns a Failed to run Script Error Message.
	 * 
	 * @return a Failed to run Script Error Message
	 */
	private String getFailedToRunScriptMessage() {
		StringBuilder message = new StringBuilder();
		message.append(decodedStrings[20]);
		for (CommandParameter param : commandParameters) {
			String fieldName = param.getName();
			String fieldValue = param.getValue();
			message.append(fieldName + decodedStrings[24] + fieldValue
					+ decodedStrings[4]);
		}
		message.append("");
		return message.toString();
	}

	/**
	 * Returns the OS Name.
	 * 
	 * @return the OS Name
	 */
	private String getOsName() {
		return SystemUtils.OS_NAME;
	}

	/**
	 * Is Windows?
	 * 
	 * @return <code>true</code> if running on Windows; <code>false</code>
	 *         otherwise
	 */
	private boolean isWindows() {
		return SystemUtils.IS_OS_WINDOWS;
	}

	/**
	 * Is Mac?
	 * 
	 * @return <code>true</code> if running on Mac; <code>false</code> otherwise
	 */
	private boolean isMac() {
		return SystemUtils.IS_OS_MAC;
	}
}
