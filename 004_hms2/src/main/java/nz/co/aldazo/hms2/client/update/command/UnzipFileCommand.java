package nz.co.aldazo.hms2.client.update.command;

import java.io.File;
import java.io.FileNotFoundException;

import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.client.update.UpdateUtils;
import nz.co.aldazo.hms2.exception.CommandException;

import org.apache.commons.lang.Validate;

/**
 * Allows for a zip or jar file to be extracted to a specified location.<br/>
 * The directories and/or files can be backup before being copied over.<br/><br/>
 * <b>Expects:</b>
 * <ul>
 * <code>
 * <li>
 * The zip or jar file to be extracted<br/>
 * The full path to a directory where all
 * the extracted files will be placed.<br/>
 * </li></code>
 * </ul>
 * <br/>
 */
public class UnzipFileCommand extends AbstractCommand {

	private static final long serialVersionUID = -2812529799247225576L;

	private String zipFile;
	private String[] toDirectories;
	private File[] backups;
	private File backupDirectory;

	private static final String[] unzipMessages;

	/* Decodes the message table used by this command. */
	static {
		String[] decoded = new String[22];
		int count = 0;
		String encoded = "";
		int encodedLength = "".length();
		char chunkLength = '\u001f';
		int offset = -1;
		outer: while (true) {
			offset++;
			String chunk = encoded.substring(offset, offset + chunkLength);
			int nextMode = -1;
			while (true) {
				int mode = nextMode;
				char[] chars = chunk.toCharArray();
				int charCount = chars.length;
				int pos = 0;
				int end = charCount;
				char[] buffer = chars;
				int pending;
				if (charCount <= 1) {
					pending = 0;
				} else {
					pending = 1;
				}
				while (true) {
					if (pending != 0) {
						if (end <= pos) {
							String plain = new String(buffer).intern();
							switch (mode) {
								case 0:
									decoded[count++] = plain;
									if ((offset += chunkLength) < encodedLength) {
										chunkLength = encoded.charAt(offset);
										break;
									}
									unzipMessages = decoded;
									break outer;
								default:
									decoded[count++] = plain;
									if ((offset += chunkLength) < encodedLength) {
										chunkLength = encoded.charAt(offset);
										continue outer;
									}
									encoded = "";
									encodedLength = "".length();
									chunkLength = '\u0005';
									offset = -1;
									break;
							}
							offset++;
							chunk = encoded.substring(offset, offset + chunkLength);
							nextMode = 0;
							break;
						}
						pending = 0;
						continue;
					}
					char[] target = buffer;
					int cursor = pos;
					while (true) {
						char current = target[cursor];
						int key;
						switch (pos % 7) {
							case 0:
								key = 4;
								break;
							case 1:
								key = 104;
								break;
							case 2:
								key = 18;
								break;
							case 3:
								key = 70;
								break;
							case 4:
								key = 59;
								break;
							case 5:
								key = 125;
								break;
							default:
								key = 99;
								break;
						}
						target[cursor] = (char) (current ^ key);
						pos++;
						if (end != 0) {
							pending = 1;
							break;
						}
						target = buffer;
						cursor = end;
					}
				}
			}
		}
	}

	/**
	 * Constructor for this command.
	 */
	public UnzipFileCommand() {
		this.commandParameters = this.createNewCommandParameters();
	}

	/**
	 * Constructor for this command.
	 * 
	 * @param parameters
	 *          The parameters defined for this command
	 *          {@link AbstractCommand#commandParameters}
	 * @param backupDirectory
	 *          The directory to backup any filed before they are copied over.
	 * @param currentVersion
	 *          The version being processed.
	 * @throws CommandException
	 **/
	public UnzipFileCommand(String[] parameters, File backupDirectory, String currentVersion) throws CommandException {
		this();

		populateCommandParameters(parameters, currentVersion);

		Validate.notNull(backupDirectory, unzipMessages[11]);
		this.backupDirectory = backupDirectory;
		this.zipFile = UpdateUtils.getAbsoluteFilename(parameters[0], currentVersion);
		this.toDirectories = UpdateUtils.getAbsolutePaths(parameters[1], currentVersion);
	}

	@Override
	public void validateParameters() throws CommandException {

		try {
			checkParameterFieldIsNotNullOrEmpty(this.commandParameters, 0);
			checkParameterFieldIsNotNullOrEmpty(this.commandParameters, 1);

			if (this.commandParameters[0].getValue().startsWith(unzipMessages[17])) {
				throw new CommandException(unzipMessages[16]);
			}
		} catch (CommandException ce) {
			throw ce;
		}
	}

	@Override
	public void execute() throws CommandException {

		/* Validate the parameters provided for this command. */
		this.validateParameters();

		getZipFileValueIfNull();

		getToDirectoriesValueIfNull();

		// we need to make sure the source file exists
		File srcFile = FileUtils.getFixedPath(this.zipFile);
		checkSourceFileExists(srcFile, this.commandParameters, 0);

		this.backups = new File[this.toDirectories.length];

		for (int i = 0; i < this.toDirectories.length; i++) {

			File destFile = FileUtils.getFixedPath(this.toDirectories[i]);

			/*
			 * if the destination file does exist, back it up before we overwrite
			 * it
			 */
			try {

				if (destFile.exists()) {
					try {
						this.backups[i] = FileUtils.createUniqueFile(this.backupDirectory, null);
					} catch (FileNotFoundException f) {
						throw new CommandException(unzipMessages[9], f);
					}
				}
			} catch (CommandException ce) {
				throw ce;
			}

			checkDirectoryExistsOrCanBeCreated(destFile, this.commandParameters, 1);
			checkDirectoryIsNotAFile(destFile, this.commandParameters, 1);

			try {

				if (this.backups[i] != null) {
					FileUtils.copyDirectory(destFile, this.backups[i]);
				}

				boolean isJar = this.zipFile.endsWith(unzipMessages[1]);
				if (isJar) {
					try {
						FileUtils.unjarFile(FileUtils.getFixedPath(this.zipFile).toURI().toURL(), destFile);
					} catch (FileNotFoundException f) {
						throw f;
					}
				}
				if (!isJar || CommandParameter.controlFlag) {
					try {
						FileUtils.unzipFile(FileUtils.getFixedPath(this.zipFile), destFile);
					} catch (FileNotFoundException f) {
						throw f;
					}
				}

				this.executed = true;
			} catch (Exception e) {
				throw new CommandException(unzipMessages[10] + this.commandParameters[0].getValue() + "" + srcFile.getAbsolutePath() + unzipMessages[20] + this.commandParameters[1].getValue() + ""
						+ destFile.getAbsolutePath() + unzipMessages[6], e);
			}

			if (CommandParameter.controlFlag) {
				break;
			}

		}
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public void undo() throws CommandException {

		/* If the command was not executed then there is nothing to undo. */
		if (!this.executed) {
			return;
		}

		/* If there is nothing to undo we don't want to undo it... */
		if (this.backups == null) {
			return;
		}

		/*
		 * Restore each backup.
		 */
		for (int i = 0; i < this.backups.length; i++) {
			copyBackupToDestinationDirectory(this.backups[i], this.toDirectories[i]);

			if (CommandParameter.controlFlag) {
				break;
			}
		}
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public String getName() {
		return unzipMessages[21];
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public int getNumberOfParametersExpected() {
		return 2;
	}

	/**
	 * @inheritDoc
	 */
	@Override
	protected CommandParameter[] createNewCommandParameters() {

		CommandParameter[] tempCommandParameters = new CommandParameter[this.getNumberOfParametersExpected()];
		tempCommandParameters[0] = new CommandParameter(unzipMessages[15], new String[] { unzipMessages[3], unzipMessages[12], unzipMessages[7], unzipMessages[0] });
		tempCommandParameters[1] = new CommandParameter(unzipMessages[4], new String[] { unzipMessages[13], unzipMessages[18], unzipMessages[19], unzipMessages[14] });

		return tempCommandParameters;
	}

	/**
	 * Restores the passed in backup file to the passed in destination.
	 * 
	 * @param backup
	 * @param destination
	 * @throws CommandException
	 */
	private void copyBackupToDestinationDirectory(File backup, String destination) throws CommandException {

		File destinationDir = FileUtils.getFixedPath(destination);

		try {
			/*
			 * If the backup file is null or the destination directory does not
			 * exist then there is no work to be done.
			 */
			if (backup == null || !destinationDir.exists()) {
				return;
			}
		} catch (Exception e) {
			throw e;
		}

		/* Attempt to restore the file. */
		try {

			FileUtils.copyDirectory(backup, destinationDir);

		} catch (Exception e) {
			throw new CommandException(unzipMessages[5] + backup.getAbsolutePath() + unzipMessages[8] + destinationDir.getAbsolutePath() + unzipMessages[2]);
		}
	}

	private void getToDirectoriesValueIfNull() {
		if (this.toDirectories == null) {
			this.toDirectories = UpdateUtils.getAbsolutePaths(this.commandParameters[1].getValue(), this.getVersion());
		}
	}

	private void getZipFileValueIfNull() {
		if (this.zipFile == null) {
			this.zipFile = UpdateUtils.getAbsoluteFilename(this.commandParameters[0].getValue(), this.getVersion());
		}
	}
}
