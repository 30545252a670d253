/*
 * Changes one property of a Windows shortcut as an undoable update command, by replacing the first
 * occurrence of a pattern in the property's current value. The constructor that takes parameter
 * values fills five command parameters. Execute validates them, resolves the shortcut's directory
 * for the command's version, loads the shortcut, checks that the rewritten path exists, then saves
 * it. The old value, the directory and the property name are kept in fields so undo can load the
 * shortcut again and write the old value back. Undo does nothing unless execute reached the save.
 */
package nz.co.aldazo.hms2.client.update.command;

import java.io.File;
import java.io.FileNotFoundException;

import nz.co.aldazo.hms2.Environment;
import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.JShellLinkZalnoRen;
import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.client.update.UpdateUtils;
import nz.co.aldazo.hms2.exception.CommandException;

public class ReplaceWindowsShortcutPropertyValueCommand extends AbstractCommand {
	private static final long serialVersionUID = 5173469413053911222L;

	/**
	 * Set during execute and reused in undo's error message; it is the resolved directory joined
	 * with the shortcut name plus a fixed suffix.
	 */
	private File shortcutFile;

	private String directory;
	private String property;

	/**
	 * The property's value before the change, captured in execute and written back by undo.
	 */
	private String value;

	public ReplaceWindowsShortcutPropertyValueCommand() {
		this.commandParameters = createNewCommandParameters();
	}

	public ReplaceWindowsShortcutPropertyValueCommand(String[] parameterValues, String version)
			throws CommandException {
		this();

		populateCommandParameters(parameterValues, version);
	}

	@Override
	public void validateParameters() throws CommandException {
		// Every one of the five parameters must be non-empty; none is optional.
		for (int i = 0; i < getNumberOfParametersExpected(); i++) {
			checkParameterFieldIsNotNullOrEmpty(commandParameters, i);
		}
	}

	@Override
	public void execute() throws CommandException {
		// Shortcuts can only be edited on Windows, so other systems fail before the parameters are
		// validated.
		if (!Environment.windowsOs) {
			throw new CommandException(
					messageStrings[12] + SystemProfile
							.getProfileSetting(messageStrings[22]));
		}

		validateParameters();

		// The first parameter is resolved against the command's version, and only the first
		// resulting path is used.
		directory = UpdateUtils.getAbsolutePaths(commandParameters[0]
				.getValue(), getVersion())[0];

		shortcutFile = FileUtils.getFixedPath(directory,
				commandParameters[1].getValue() + messageStrings[14]);

		if (!shortcutFile.exists()) {
			throw new CommandException(
					messageStrings[6]
							+ shortcutFile.getAbsolutePath()
							+ messageStrings[23]);
		}

		if (shortcutFile.isDirectory()) {
			throw new CommandException(
					messageStrings[10]
							+ shortcutFile.getAbsolutePath()
							+ messageStrings[4]);
		}

		// Any failure inside this block, including the unknown-property and missing-file
		// exceptions thrown here, is caught below and rewrapped as a CommandException naming the
		// shortcut file.
		try {
			JShellLinkZalnoRen shellLink = new JShellLinkZalnoRen(directory,
					commandParameters[1].getValue());

			shellLink.load();

			property = commandParameters[2].getValue();

			String pattern = commandParameters[3].getValue();
			String replacement = commandParameters[4].getValue();
			File file;

			// The property name is matched case-insensitively. Each branch saves the old value and
			// rewrites it, then refuses the change unless the new path exists: any existing path
			// for the target, a directory for the working directory, and a non-directory for the
			// icon.
			if (property.equalsIgnoreCase(messageStrings[13])) {
				value = shellLink.getPath();

				String newPath = replace(value, pattern, replacement);

				file = FileUtils.getFixedPath(newPath);

				if (!file.exists()) {
					throw new FileNotFoundException(messageStrings[2]
							+ file.getAbsolutePath());
				}

				shellLink.setPath(newPath);
			} else if (property.equalsIgnoreCase(messageStrings[34])) {
				value = shellLink.getWorkingDirectory();

				String newPath = replace(value, pattern, replacement);

				file = FileUtils.getFixedPath(newPath);

				if (!file.exists() || !file.isDirectory()) {
					throw new FileNotFoundException(messageStrings[9]
							+ file.getAbsoluteFile());
				}

				shellLink.setWorkingDirectory(newPath);
			} else if (property.equalsIgnoreCase(messageStrings[30])) {
				value = shellLink.getIconLocation();

				String newPath = replace(value, pattern, replacement);

				file = FileUtils.getFixedPath(newPath);

				if (!file.exists() || file.isDirectory()) {
					throw new FileNotFoundException(messageStrings[31]
							+ file.getAbsoluteFile());
				}

				shellLink.setIconLocation(newPath);
			} else {
				throw new CommandException(messageStrings[24]
						+ property);
			}

			shellLink.save();

			// Set only after the save succeeds, so a failed execute leaves undo a no-op.
			executed = true;
		} catch (Throwable e) {
			throw new CommandException(
					messageStrings[0]
							+ shortcutFile.getAbsolutePath()
							+ messageStrings[16]
							+ e.toString());
		}
	}

	// Replaces only the first occurrence of pattern.
	private String replace(String str, String pattern, String replace) {
		// For example, value C:\apps\old\run.exe with pattern old and replacement new gives
		// C:\apps\new\run.exe; if the pattern is absent, the value comes back unchanged.
		int index = str.indexOf(pattern);

		if (index == -1) {
			return str;
		}

		return str.substring(0, index) + replace + str.substring(index + pattern.length());
	}

	@Override
	public void undo() throws CommandException {
		if (!executed) {
			return;
		}

		try {
			JShellLinkZalnoRen shellLink = new JShellLinkZalnoRen(directory,
					commandParameters[1].getValue());

			shellLink.load();

			// The saved value is written to whichever property name matches; a name that matches
			// no branch still reloads the shortcut and saves it unchanged.
			if (property.equalsIgnoreCase(messageStrings[20])) {
				shellLink.setPath(value);
			} else if (property.equalsIgnoreCase(messageStrings[26])) {
				shellLink.setWorkingDirectory(value);
			} else if (property.equalsIgnoreCase(messageStrings[18])) {
				shellLink.setIconLocation(value);
			}

			shellLink.save();
		} catch (Throwable e) {
			throw new CommandException(
					messageStrings[29]
							+ shortcutFile.getAbsolutePath()
							+ messageStrings[5]);
		}
	}

	@Override
	public String getName() {
		return messageStrings[35];
	}

	@Override
	public int getNumberOfParametersExpected() {
		// Matches the five slots read in execute: directory, shortcut name, property, pattern and
		// replacement.
		return 5;
	}

	@Override
	protected CommandParameter[] createNewCommandParameters() {
		CommandParameter[] commandParameters = new CommandParameter[getNumberOfParametersExpected()];

		// Parameters 0 and 2 are built with a list of options, while the other three get null.
		commandParameters[0] = new CommandParameter(messageStrings[15], new String[] {
				messageStrings[19], messageStrings[7], messageStrings[27],
				messageStrings[17], messageStrings[1], messageStrings[32] });
		commandParameters[1] = new CommandParameter(messageStrings[11], null);

		commandParameters[2] = new CommandParameter(messageStrings[3], new String[] {
				messageStrings[28],
				messageStrings[21],
				messageStrings[8] });
		commandParameters[3] = new CommandParameter(messageStrings[25], null);
		commandParameters[4] = new CommandParameter(messageStrings[33], null);

		return commandParameters;
	}

	private static final String[] messageStrings;

	// Decodes the length-prefixed, XOR-encoded string table (two packed parts).
	static {
		String[] decoded = new String[36];
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		// Chunk lengths are read as characters: the first is given here, and each later one is the
		// character just after the previous chunk.
		int chunkLength = '`';
		int position = -1;
		boolean secondPart = false;

		while (true) {
			position++;
			decoded[count++] = decode(packed.substring(position, position + chunkLength));
			position += chunkLength;

			if (position < packedLength) {
				chunkLength = packed.charAt(position);
				continue;
			}

			// When the first part ends, the loop restarts on the second part with its own first
			// length, and it stops once that part ends too.
			if (secondPart) {
				break;
			}

			secondPart = true;
			packed = "";
			packedLength = packed.length();
			chunkLength = '\u0011';
			position = -1;
		}

		messageStrings = decoded;
	}

	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		int i = 0;

		do {
			int mask;

			// Each character is XORed with a key chosen by its index modulo 7, so the keys repeat
			// every seven characters.
			switch (i % 7) {
			case 0:
				mask = 24;
				break;
			case 1:
				mask = 116;
				break;
			case 2:
				mask = 4;
				break;
			case 3:
				mask = 99;
				break;
			case 4:
				mask = 24;
				break;
			case 5:
				mask = 93;
				break;
			default:
				mask = 81;
				break;
			}

			chars[i] = (char) (chars[i] ^ mask);
			i++;
		} while (i < chars.length);

		// The result is interned, so equal decoded strings share one instance.
		return new String(chars).intern();
	}
}
