/*
 * Renames a list of files, pairing each resolved source path with the target path at the same
 * index. Source and target paths come from two command parameters resolved for a version through
 * UpdateUtils, either in the parameterised constructor or lazily in execute. execute validates,
 * moves each pair and sets the executed flag that undo checks before moving the files back in the
 * same order. Messages and parameter names come from a string table filled once by the static
 * initialiser.
 */
package nz.co.aldazo.hms2.client.update.command;

import java.io.File;

import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.client.update.UpdateUtils;
import nz.co.aldazo.hms2.exception.CommandException;
import nz.co.aldazo.hms2.startup.Launcher;

/**
 * Command that renames one or more files.
 */
public class RenameFileCommand extends AbstractCommand {

	private static final long serialVersionUID = -1598304669040488009L;

	/**
	 * Parallel to toFiles, so entry i is renamed to toFiles entry i; null until the constructor or
	 * execute resolves it.
	 */
	private String[] fromFiles;
	private String[] toFiles;
	
	/**
	 * Filled once in the static block; messages, parameter names and the command name are read
	 * from it by position.
	 */
	private static final String[] commandStrings;
	
	static {
		// Decodes the command strings: each segment is XOR-ed with a 7-value key,
		// the segment lengths are stored inline between the segments.
		String[] strings = new String[23];
		int stringIndex = 0;
		String encoded = "";
		int encodedLength = encoded.length();
		int segmentLength = 0x0010;
		int position = -1;
		boolean secondPart = false;
		while (true) {
			position++;
			char[] chars = encoded.substring(position, position + segmentLength).toCharArray();
			int keyIndex = 0;
			do {
				int key;
				switch (keyIndex % 7) {
				case 0:
					key = 102;
					break;
				case 1:
					key = 83;
					break;
				case 2:
					key = 90;
					break;
				case 3:
					key = 98;
					break;
				case 4:
					key = 77;
					break;
				case 5:
					key = 48;
					break;
				default:
					key = 34;
				}
				chars[keyIndex] ^= key;
			} while (++keyIndex < chars.length);
			// Strings are stored in decode order, so every index used below depends on the order
			// of the segments.
			strings[stringIndex++] = new String(chars).intern();
			position += segmentLength;
			if (position < encodedLength) {
				segmentLength = encoded.charAt(position);
				continue;
			}
			// Once the first encoded part is used up, the loop restarts on the second part with
			// its own first segment length, and stops when that part runs out too.
			if (secondPart) {
				break;
			}
			secondPart = true;
			encoded = "";
			encodedLength = encoded.length();
			segmentLength = 0x0014;
			position = -1;
		}
		commandStrings = strings;
	}


	/**
	 * Leaves fromFiles and toFiles null, so execute resolves them from the parameter values and
	 * getVersion().
	 */
	public RenameFileCommand() {
		this.commandParameters = createNewCommandParameters();
	}

	/**
	 * Creates the command from the given parameters and resolves the source
	 * and target paths for the given version.
	 * 
	 * @param commandParameters
	 * @param version
	 * @throws CommandException
	 */
	public RenameFileCommand(String[] commandParameters, String version) throws CommandException {
		this();
		populateCommandParameters(commandParameters, version);
		// Reads the raw parameter strings rather than the populated CommandParameter values; each
		// string may resolve to several paths.
		fromFiles = UpdateUtils.getAbsolutePaths(commandParameters[0], version);
		toFiles = UpdateUtils.getAbsolutePaths(commandParameters[1], version);
	}

	/**
	 * Checks that both parameters are set and rejects a source that starts
	 * with the prefix while the target does not.
	 * 
	 * @throws CommandException in case a check fails
	 * 
	 * @see AbstractCommand#validateParameters()
	 */
	@Override
	public void validateParameters() throws CommandException {
		// Both values must be present before the prefix check below reads them.
		checkParameterFieldIsNotNullOrEmpty(commandParameters, 0);
		checkParameterFieldIsNotNullOrEmpty(commandParameters, 1);
	
		if (commandParameters[0].getValue().startsWith(commandStrings[18]) && !commandParameters[1].getValue().startsWith(commandStrings[18])) {
			throw new CommandException(
					commandStrings[13] + commandParameters[0].getValue()
							+ commandStrings[14] + commandParameters[1].getValue());
		}
		if (commandParameters[0].getValue().startsWith(commandStrings[18]) && !commandParameters[1].getValue().startsWith(commandStrings[18])) {
			throw new CommandException(
					commandStrings[5] + commandParameters[0].getValue()
							+ commandStrings[9] + commandParameters[1].getValue());
		}
	}

	@Override
	public void execute() throws CommandException {
		validateParameters();
		if(fromFiles==null){
			fromFiles = UpdateUtils.getAbsolutePaths(commandParameters[0].getValue(), getVersion());
		}
		if(toFiles==null){
			toFiles = UpdateUtils.getAbsolutePaths(commandParameters[1].getValue(), getVersion());
		}
		// Paths pair by index, so a source that resolves to three paths and a target that resolves
		// to two is rejected before any file is touched.
		if(fromFiles.length != toFiles.length){
			throw new CommandException(
					commandStrings[5] + commandParameters[0].getValue()
							+ commandStrings[9] + commandParameters[1].getValue());
		}
		for(int i=0; i<fromFiles.length; i++){
				File fromFile = FileUtils.getFixedPath(fromFiles[i]);
	
			if (!fromFile.exists()) {
				throw new CommandException(
						commandStrings[5] + commandParameters[0].getValue()
								+ "" + fromFile.getAbsolutePath()
								+ commandStrings[20]);
			}
	
			if (fromFile.isDirectory()) {
				throw new CommandException(
						commandStrings[5] + commandParameters[0].getValue()
								+ "" + fromFile.getAbsolutePath() + commandStrings[0]);
			}
	
			// Tries the Launcher's moveFile when this class was loaded by a Launcher, and falls
			// back to File.renameTo only if that is unavailable or returns false.
			if (!(getClass().getClassLoader() instanceof Launcher && ((Launcher)getClass().getClassLoader()).moveFile(fromFile, FileUtils.getFixedPath(toFiles[i])))
					&& !fromFile.renameTo(FileUtils.getFixedPath(toFiles[i])))
					throw new CommandException(commandStrings[2]
							+ commandParameters[0].getValue() + ""
							+ fromFile.getAbsoluteFile() + commandStrings[4]
							+ commandParameters[1].getValue() + ""
							+ FileUtils.getFixedPath(toFiles[i]).getAbsolutePath()
							+ "");
			// Set after each successful rename, so if the second of three pairs fails, undo still
			// runs over the pairs.
			executed = true;
	}
}
	@Override
	public void undo() throws CommandException {
		if (!executed)
			return; // nothing to do ... just return
		for(int i=0; i<fromFiles.length; i++){
			File fromFile = FileUtils.getFixedPath(fromFiles[i]);
			File toFile = FileUtils.getFixedPath(toFiles[i]);
		
			// A source that already exists ends the whole undo at this pair, leaving later pairs
			// where they are.
			if (fromFile.exists()) {
				return;
			}

			// Read before the move so the restored source can be given the timestamp the file had
			// at the target.
			long toFileModifiedDate = toFile.lastModified();

			if (!(getClass().getClassLoader() instanceof Launcher && ((Launcher)getClass().getClassLoader()).moveFile(toFile, fromFile))
					&& !toFile.renameTo(fromFile)) {
				throw new CommandException(commandStrings[16]
						+ commandParameters[0].getValue() + ""
						+ fromFile.getAbsolutePath() + commandStrings[11]);
			}

			fromFile.setLastModified(toFileModifiedDate);
			}
	}

	@Override
	protected CommandParameter[] createNewCommandParameters() {
		// Sized by getNumberOfParametersExpected, so index 0 holds the source and index 1 the
		// target; each gets a name and five further strings from the table.
		CommandParameter[] commandParameters = new CommandParameter[getNumberOfParametersExpected()];

		commandParameters[0] = new CommandParameter(
				commandStrings[8], 
				new String[]{commandStrings[10], commandStrings[15], commandStrings[17], commandStrings[7], commandStrings[21] });
		
		commandParameters[1] = new CommandParameter(
				commandStrings[3], 
				new String[]{commandStrings[18], commandStrings[1], commandStrings[12], commandStrings[19], commandStrings[6] });
		
		return commandParameters;
	}


	@Override
	public int getNumberOfParametersExpected() {
		return 2;
	}


	@Override
	public String getName() {
		// The name is the last of the 23 entries in the string table.
		return commandStrings[22];
	}

}
