/*
 * Checks a three-part request (an operation limited to two accepted values, a requested size and a
 * free-memory figure, both in megabytes) and then hands the work to an internally built
 * SetLaxPropertyCommand. That inner command writes the requested size into a wrapper property
 * whose name depends on the operation and on whether the OS is Windows. All names and messages
 * come from the STRINGS table, filled once in the static initializer. Calling undo before execute
 * has built the inner command does nothing.
 */
package nz.co.aldazo.hms2.client.update.command;

import com.sun.management.OperatingSystemMXBean;

import java.io.File;
import java.lang.management.ManagementFactory;

import nz.co.aldazo.hms2.exception.CommandException;

import org.apache.commons.lang.SystemUtils;
import org.apache.commons.lang.Validate;

/**
 * Sets the maximum memory used by the service mode
 */
public class SetServiceModeMaxMemoryCommand extends AbstractCommand {

	private static final long serialVersionUID = -1;
	/**
	 * Upper bound in megabytes; validateSizeParameter compares the parsed size with it, so 2048
	 * itself is accepted.
	 */
	private static final int MAXIMUM_MAX_MEMORY_ALLOWED = 2048;
	private static final String WRAPPER_JAVA_MEMORY;
	private static final String[] STRINGS;
	
	static {
		// the encoded data holds length-prefixed segments, each decoded into one entry
		String[] decoded = new String[22];
		int count = 0;
		String[] chunks = { "", "" };
		for (String chunk : chunks) {
			int length = chunk.length();
			// The first segment has a fixed length of 22 characters; each later segment's length
			// is the character just before it, which the index increment then steps over.
			char segmentLength = '\u0016';
			int index = -1;
			while (true) {
				index++;
				decoded[count++] = decode(chunk.substring(index, index + segmentLength));
				index += segmentLength;
				if (index >= length) {
					break;
				}
				segmentLength = chunk.charAt(index);
			}
		}
		STRINGS = decoded;
		WRAPPER_JAVA_MEMORY = STRINGS[7];
	}
	
    private File backupDir;
	private String requestedSize;
	private SetLaxPropertyCommand laxCmd;
	
	/**
	 * Creates empty parameter slots so that populateCommandParameters has somewhere to write
	 * values.
	 */
	SetServiceModeMaxMemoryCommand() {
		super();
		super.commandParameters = createNewCommandParameters();
	}
	
	/**
	 * Parameters are populated before backupDir is checked, so a population failure surfaces
	 * first.
	 */
	SetServiceModeMaxMemoryCommand(String[] commandStrings, File backupDir, String onVersion) throws CommandException {
		this();
		super.populateCommandParameters(commandStrings, onVersion);
		
		Validate.notNull(backupDir, STRINGS[1]);
		this.backupDir = backupDir;
	}
	
	/**
	 * XORs each character with a key chosen by its position modulo seven, so applying the same
	 * pass twice restores the input; interning makes equal results share one instance.
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 7) {
				case 0:
					key = 82;
					break;
				case 1:
					key = 104;
					break;
				case 2:
					key = 77;
					break;
				case 3:
					key = 102;
					break;
				case 4:
					key = 117;
					break;
				case 5:
					key = 104;
					break;
				default:
					key = 112;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
	
	@Override
	public void execute() throws CommandException {
	    // All three parameters must be non-null and non-empty before any parsing is attempted.
	    validateParameters();
		
        String operation = commandParameters[0].getValue();

        // The comparison ignores case, so the operation's capitalisation does not matter.
        boolean isOperationNotValid = !STRINGS[18].equalsIgnoreCase(operation)
                    && !STRINGS[21].equalsIgnoreCase(operation);

        if (isOperationNotValid) {
            throw
            new CommandException(STRINGS[20] + operation);
        }

        // The size is kept in a field because generateInternalLaxPropertyCommand reads it, so it
        // must be assigned before that call.
        requestedSize = commandParameters[1].getValue();
        validateSizeParameter(requestedSize);
        validateFreeMemorySizeParameter(commandParameters[2].getValue());

        try {
            laxCmd = generateInternalLaxPropertyCommand();
            laxCmd.execute();
            // The executed flag is set only when the inner command succeeds; on failure its
            // exception is wrapped as the cause.
            super.executed = true;
        }
        catch(CommandException e) {
            throw new CommandException(
                STRINGS[13], e);
        }
    }
	
	@Override
	public void undo() throws CommandException {
		// laxCmd stays null if execute failed validation, so this call then does nothing.
		if (laxCmd != null) laxCmd.undo();
	}
	
	@Override
	public String getName() {
		return STRINGS[12];
	}

	@Override
	public void validateParameters() throws CommandException {	
        for (int i = 0; i < getNumberOfParametersExpected(); i++) {
            checkParameterFieldIsNotNullOrEmpty(commandParameters, i);
        }
	}
	
	@Override
	protected int getNumberOfParametersExpected() {
		return 3;
	}

	@Override
	protected CommandParameter[] createNewCommandParameters() {
		CommandParameter[] parameters = new CommandParameter[getNumberOfParametersExpected()];
		// Only the first parameter carries a list of allowed values; the other two take free text.
		parameters[0] = new CommandParameter(STRINGS[4], new String[] { 
				STRINGS[3], STRINGS[11] 
				});
		parameters[1] = new CommandParameter(STRINGS[14], null);
		parameters[2] = new CommandParameter(STRINGS[16], null);
		return parameters;
	}
		
	/*
	 * Builds the SetLaxPropertyCommand that sets the memory to the requested size
	 */
	private SetLaxPropertyCommand generateInternalLaxPropertyCommand() throws CommandException {
		String[] laxParams = new String[3];
		String operation = commandParameters[0].getValue();
		
		try {
		    // use different wrapper variables depending on operation and OS
            if (STRINGS[3].equalsIgnoreCase(operation)) {
                if (SystemUtils.IS_OS_WINDOWS) {
                    laxParams[0] = STRINGS[19];
                } else {
                    laxParams[0] = STRINGS[6];
                }
            } else {
                if (SystemUtils.IS_OS_WINDOWS) {
                    laxParams[0] = STRINGS[10];
                } else {
                    laxParams[0] = STRINGS[8];
                }
            }
		    
			// The property slot is fixed, and the value slot receives the size already checked in
			// execute.
			laxParams[1] = STRINGS[0];
			laxParams[2] = requestedSize;
			return new SetLaxPropertyCommand(laxParams, backupDir, getVersion());
		}
		catch(CommandException e) {
			throw e;
		}
	}
	
	private void validateSizeParameter(String size) throws CommandException {
		try {
		    // parseUnsignedInt rejects a leading minus sign, so "-5" becomes the number-format
		    // CommandException, while "0" passes.
		    Integer maxNumberRequested = Integer.parseUnsignedInt(size);
		        
		    if (maxNumberRequested.intValue() > MAXIMUM_MAX_MEMORY_ALLOWED) {
		        throw new CommandException(STRINGS[15]);
		    }
		}
		catch(NumberFormatException e) {
			throw new CommandException(STRINGS[5] + size);
		}
	}
	
	private void validateFreeMemorySizeParameter(String size) throws CommandException {
		try {
            Integer maxNumberRequested = Integer.parseUnsignedInt(size);
            // The free memory is read at call time, so the same request can pass on one run and
            // fail on a later one.
            int maximumActualFreeMemory = getActualFreeMemory();
            
            if (maxNumberRequested.intValue() > maximumActualFreeMemory) {
                throw new CommandException(STRINGS[2] + size +
                        STRINGS[17] + maximumActualFreeMemory);
            }
        }
        catch(NumberFormatException e) {
            throw
            new CommandException(STRINGS[9] +  size);
        }
	}
	
	private int getActualFreeMemory() {
	    OperatingSystemMXBean operatingSystemMXBean = 
	            (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
	    
	    // in bytes
	    long freeMemory = operatingSystemMXBean.getFreePhysicalMemorySize();
	    
	    // in megabytes
	    return ((int) (freeMemory / (1024 * 1024)));
	}
}
