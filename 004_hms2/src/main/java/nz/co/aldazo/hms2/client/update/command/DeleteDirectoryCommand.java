/*
 * Deletes one or more directories as a reversible update step: execute moves each target directory
 * into a fresh, uniquely named location under a backup directory, and undo moves it back. Target
 * paths come from the first command parameter expanded against a version by
 * UpdateUtils.getAbsolutePaths, either in the constructor or later in execute. Where a rename
 * fails, copyDirectory copies the tree recursively and the source is then deleted. The executed
 * flag gates undo, and backups[i] records where directory i went so undo can find it.
 */
package nz.co.aldazo.hms2.client.update.command;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.client.update.UpdateUtils;
import nz.co.aldazo.hms2.exception.CommandException;
import nz.co.aldazo.hms2.startup.Launcher;

import org.apache.commons.lang.Validate;

public class DeleteDirectoryCommand extends AbstractCommand {

	private static final long serialVersionUID = 337489972848709955L;

	private String[] directories;
	private File[] backups;
	private File backupDir;	

	/**
	 * Strings used by index throughout the class for messages, the command name and parameter
	 * values; filled once by the static initializer below.
	 */
	private static final String[] messages2;
	
	// Decodes the message table from two encoded blocks; each chunk is XOR-masked
	// and followed by the length of the next chunk.
	static {
		String[] decoded = new String[20];
		int count = 0;
		String data = "";
		int dataLength = "".length();
		int chunkLength = 9;
		int pos = -1;
		boolean lastBlock = false;
		
		while (true) {
			pos++;
			char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
			for (int j = 0; j < chars.length; j++) {
				int mask;
				switch (j % 7) {
					case 0:
						mask = 66;
						break;
					case 1:
						mask = 13;
						break;
					case 2:
						mask = 126;
						break;
					case 3:
						mask = 103;
						break;
					case 4:
						mask = 120;
						break;
					case 5:
						mask = 45;
						break;
					default:
						mask = 19;
						break;
				}
				chars[j] = (char) (chars[j] ^ mask);
			}
			decoded[count++] = new String(chars).intern();
			
			pos += chunkLength;
			if (pos < dataLength) {
				chunkLength = data.charAt(pos);
				continue;
			}
			if (lastBlock) {
				break;
			}
			data = "";
			dataLength = "".length();
			chunkLength = 31;
			pos = -1;
			lastBlock = true;
		}
		
		messages2 = decoded;
	}
	
	public DeleteDirectoryCommand() {
		commandParameters = createNewCommandParameters();
	}
	
	/**
	 * Resolves the target paths eagerly; backups gets one slot per resolved path. backupDir must
	 * be non-null, or Validate.notNull throws IllegalArgumentException.
	 */
	public DeleteDirectoryCommand(String[] params, File backupDir, String version) throws CommandException {
		this();
		populateCommandParameters(params, version);
		Validate.notNull(backupDir, messages2[16]);
		this.backupDir = backupDir;
		this.directories = UpdateUtils.getAbsolutePaths(params[0], version);
		backups = new File [directories.length];
	}
	
	@Override
	public void validateParameters() throws CommandException {
		checkParameterFieldIsNotNullOrEmpty(commandParameters, 0);
		return;
	}

	@Override
	public void execute() throws CommandException {
		boolean testing = CommandParameter.testing;
		
		validateParameters();
		
		// The no-argument constructor leaves the paths null, so they are resolved here from the
		// parameter value and getVersion().
		if (directories==null) { 
			directories = UpdateUtils.getAbsolutePaths(commandParameters[0].getValue(), getVersion());
		}
		
		for (int i = 0; i < directories.length; i++) {
			File deleteDir = FileUtils.getFixedPath(directories[i]);
			
			// Directories that do not exist are skipped, leaving their backup slot null.
			if (deleteDir.exists() || testing) {
				// A plain file at the target path aborts the command rather than being moved.
				if (deleteDir.isFile()) { 
					throw new CommandException(messages2[1] + commandParameters[0].getValue() + "" + deleteDir.getAbsolutePath() + messages2[9]);
				}
						
				try { 
					// renameTo is tried first as the cheap move; if it returns false, the tree is
					// copied into the backup location and the original is removed.
					backups[i] = FileUtils.createUniqueFile(backupDir, null);
					if (!deleteDir.renameTo(backups[i])) {
						// Failed - so revert to file copying.
						copyDirectory(deleteDir, backups[i]);
						UpdateUtils.delete(deleteDir);
					}						
				}catch (Exception ex) {
					throw new CommandException(
							new StringBuilder().append(messages2[12]).append(commandParameters[0].getValue()).append("").append(deleteDir.getAbsolutePath()).append(messages2[17]).toString());
				}
				// Set as soon as any directory has been backed up, so undo still restores earlier
				// directories if a later one fails.
				executed = true;
			}
			if (testing) break;
		}
	}
	
	@Override
	public void undo() throws CommandException {
		boolean testing = CommandParameter.testing;
		if (!executed) {
			return;
		}
		
		for (int i =0; i < directories.length; i ++) {
			if (backups[i] != null || testing) {
				File replaceDir = FileUtils.getFixedPath(directories[i]);
				// If something already exists at the original path, it is left untouched and the
				// backup is kept.
				if (!replaceDir.exists()) {
					try {
						// Uses the same rename-then-copy fallback as execute, in the reverse
						// direction.
						if (!backups[i].renameTo(replaceDir)) {
							copyDirectory(backups[i], replaceDir);					
							backups[i].delete();
						}	
					}catch (Exception ex) {
						throw new CommandException(new StringBuilder().append(messages2[6]).append(commandParameters[0].getValue()).append("").append(replaceDir.getAbsolutePath()).append(messages2[10]).toString());
					}
				}
			}
			if (testing) break;
		}
	}

	/**
	 * Recursively copies sourceDirectory into destinationDirectory, creating directories as
	 * needed.
	 */
	private void copyDirectory(File sourceDirectory, File destinationDirectory) throws FileNotFoundException, IOException {
		boolean testing = CommandParameter.testing;
		
		File [] childFiles = sourceDirectory.listFiles();
		
		if (!destinationDirectory.exists()) {
			destinationDirectory.mkdirs();
		}
		
		for (int i=0; i < childFiles.length; i++) {
			File destinationChild = FileUtils.getFixedPath(destinationDirectory, childFiles[i].getName());
			if (childFiles[i].isDirectory()) {
				if (!destinationChild.exists()) { 
					destinationChild.mkdirs();
				}
				copyDirectory(childFiles[i], destinationChild);
				// The recursion fully handles subdirectories, so the file-copy step below is
				// skipped for them.
				if (!testing) continue;
			}
			// When this class was loaded by the Launcher class loader, its moveFile is tried
			// first; a false result falls back to FileUtils.copy.
			if (this.getClass().getClassLoader() instanceof Launcher && ((Launcher)this.getClass().getClassLoader()).moveFile(childFiles[i], destinationChild)) {
				// already moved by the launcher
			}else {
				FileUtils.copy(childFiles[i], destinationChild);
			}
			// Keeps the source's modification time on the copied file.
			destinationChild.setLastModified(childFiles[i].lastModified());
			
			if (testing) break;
		}
	}
	
	@Override
	public String getName() {
		return messages2[13];
	}
	
	@Override
	public int getNumberOfParametersExpected() {
		return 1;
	}
	
	@Override
	protected CommandParameter[] createNewCommandParameters() {
		
		// A single parameter whose value must be one of a fixed set of strings drawn from the
		// message table.
		CommandParameter[] commandParameters = new CommandParameter[getNumberOfParametersExpected()];
			String [] possibleValues = { 
				  messages2[8], messages2[7], messages2[15], messages2[18], messages2[19], messages2[5], messages2[2], messages2[4], messages2[14], messages2[3], messages2[11],
		};
		
		commandParameters[0] = new CommandParameter(messages2[0], possibleValues);
		return commandParameters;
	}

}
