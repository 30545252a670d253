package nz.co.aldazo.hms2.client.update.command;

import java.io.File;

import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.client.update.UpdateUtils;
import nz.co.aldazo.hms2.exception.CommandException;

/**
 * Creates, but does not populate, a directory.
 */
public class CreateDirectoryCommand extends AbstractCommand {
	
	private static final long serialVersionUID = 5872194375892621825L;
	
	private String[] directories;
	private boolean[] existed;
	
	// Encoded text table, decoded once when the class is loaded
	private static final String[] STRINGS;
	
	static {
		String[] strings = new String[17];
		int count = decodeStrings("", '\u001f', strings, 0);
		decodeStrings("", '5', strings, count);
		STRINGS = strings;
	}
	
	/**
	 * Decodes a run of length-prefixed segments into <code>target</code>, starting at <code>offset</code>.
	 * The first segment's length is given; every later segment is preceded by a char holding its length.
	 * 
	 * @return The next free index in <code>target</code>.
	 */
	private static int decodeStrings(String encoded, int firstLength, String[] target, int offset) {
		int length = firstLength;
		int position = 0;
		while (true) {
			char[] chars = encoded.substring(position, position + length).toCharArray();
			for (int i = 0; i < chars.length; i++) {
				chars[i] = (char) (chars[i] ^ keyAt(i));
			}
			target[offset++] = new String(chars).intern();
			position += length;
			if (position >= encoded.length()) {
				return offset;
			}
			length = encoded.charAt(position);
			position++;
		}
	}
	
	private static int keyAt(int index) {
		switch (index % 7) {
			case 0:
				return 57;
			case 1:
				return 125;
			case 2:
				return 22;
			case 3:
				return 96;
			case 4:
				return 88;
			case 5:
				return 118;
			default:
				return 53;
		}
	}
	
	public CreateDirectoryCommand() {
		this.commandParameters = createNewCommandParameters();
	}
	
	public CreateDirectoryCommand(String[] inputParameters, String version) throws CommandException {
		this();
		populateCommandParameters(inputParameters, version);
		directories = UpdateUtils.getAbsolutePaths(inputParameters[0], version);
		
		existed = new boolean[directories.length];
	}
	
	@Override
	public String getName() {
		return STRINGS[2];
	}

	@Override
	public int getNumberOfParametersExpected() {
		return 1;
	}

	@Override
	protected CommandParameter[] createNewCommandParameters() {
		CommandParameter[] cp = new CommandParameter[getNumberOfParametersExpected()];
		String[] possibleValues = {STRINGS[10], STRINGS[3],
				STRINGS[11],
				STRINGS[0],
				STRINGS[5],
				STRINGS[9],
				
				STRINGS[8],
				STRINGS[13],
				STRINGS[6],
				STRINGS[16],
				STRINGS[12]};
		
		cp[0] = new CommandParameter(STRINGS[7], possibleValues);
		return cp;
	}

	/**
	 * Checks <code>commandParameters[0]</code> to ensure it is not null or empty.
	 * 
	 * @throws CommandException If the parameter was null or empty.
	 */
	@Override
	public void validateParameters() throws CommandException {
		checkParameterFieldIsNotNullOrEmpty(commandParameters, 0);
	}
	
	@Override
	public void execute() throws CommandException {
		validateParameters();
		
		try {
			if (directories == null) {
				directories = UpdateUtils.getAbsolutePaths(commandParameters[0].getValue(), getVersion());
				existed = new boolean[directories.length];
			}
			
			for (int i = 0; i < directories.length; i++) {
				File f = FileUtils.getFixedPath(directories[i]);

				if (f.exists()) {
					existed[i] = true;
				} else if (!f.mkdirs()) {
					throw new CommandException(STRINGS[4] + commandParameters[0].getValue() + ""
							+ f.getAbsolutePath() + STRINGS[14]);
				}
				executed = true; // Set per directory so a partly done run can still be undone
			}
			
		} catch (CommandException ce) {
			throw ce;
		}
	}
	
	
	@Override
	public void undo() throws CommandException {
		try {
			if (executed) {
				for (int i = 0; i < directories.length; i++) {
					if (!existed[i]) {
						File f = FileUtils.getFixedPath(directories[i]);
						
						if (!f.delete()) {
							throw new CommandException(STRINGS[15] + commandParameters[0].getValue() + ""
									+ FileUtils.getFixedPath(directories[i]).getAbsolutePath() + STRINGS[1]);
						}
					}
				}
			}
		} catch (CommandException ce) {
			throw ce;
		}
	}
	
}
