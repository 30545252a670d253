package nz.co.aldazo.hms2.client.update.command;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.client.update.UpdateUtils;
import nz.co.aldazo.hms2.exception.CommandException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;

abstract class AbstractCommand implements Command {

   
    protected static final char PARAMETERS_STARTING_CHAR = '(';
    protected static final char PARAMETERS_ENDING_CHAR = ')';
    protected static final char PARAMETERS_SEPARATOR_CHAR = ',';

    private static final long serialVersionUID = 7640863387501894278L;
    
	protected boolean executed;
	protected CommandParameter[] commandParameters;
	private String version;
	

    @Override
    public abstract void execute() throws CommandException;
    @Override
    public abstract void undo() throws CommandException;
    @Override
    public abstract String getName();
    @Override
    public abstract void validateParameters() throws CommandException;
    
    protected abstract int getNumberOfParametersExpected();
    protected abstract CommandParameter[] createNewCommandParameters();
    
    
    @Override
    public CommandParameter[] getParameters() {
    	return this.commandParameters;
    }
    
    @Override
    public String toString() {
        return getCommandLine();
    }

    
    /**
     * We are not going to store all the detailed information about the
     * executed command. We are storing only the command name and its parameters.
     */
    @Override
    public String getCommandLine() {
        
        StringBuilder parameters = new StringBuilder().append(commandParameters[0].getValue());
        
        if (commandParameters.length > 1) {
            
            for (int i=1; i<commandParameters.length; i++) {
                parameters.append(PARAMETERS_SEPARATOR_CHAR + " " + commandParameters[i].getValue());
            }
        }
        
        return getName() + " " + PARAMETERS_STARTING_CHAR + parameters.toString() + PARAMETERS_ENDING_CHAR;
    }
    
	
    /**
     * This is typically called when we are creating a new command. We set
     * the version and do some initialisation.
     * @param values
     * @param version2
     * @throws CommandException
     */
    protected void populateCommandParameters(String[] values, String version2) throws CommandException {
        
        setVersion(version2);
        validateVersion(version2);
        
        populateCommandParameters(values);
    }
    
    
    /**
     * Sets the parameter values and validates them.
     */
    protected void populateCommandParameters(String[] values) throws CommandException {
        
        setParameterValues(values);
        validateParameters();
    }
    
	private void setParameterValues(String[] values) throws CommandException {
	     
	    int requiredNumValues = getNumberOfParametersExpected();
	    
	    checkExpectedNumberOfValuesFound(values, requiredNumValues);
	    
	    try {
	        for (int i=0; i<requiredNumValues; i++) {
	            commandParameters[i].setValue(values[i]);
	        }
	    }
	    
	    catch (RuntimeException e) {
	        throw e;
	    }
    }
	
	
	private void setVersion(String version2) {
	    this.version = version2;
	}
	
	
	protected String getVersion() {
	    return this.version;
	}
	
	
    /**
     * Validates the version.
     * @param version2
     */
    private void validateVersion(String version2) {
        
        Validate.notEmpty(version2, MESSAGES[2]);     
    }


    protected CommandParameter[] createDummyCommandParameters() {
        
        CommandParameter[] commandParameters = new CommandParameter[getNumberOfParametersExpected()];

        commandParameters[0] = new CommandParameter(MESSAGES[12], new String[] {MESSAGES[3]});
        commandParameters[0].setValue(MESSAGES[3]);
    
        return commandParameters;
    }
    
    
    /**
     * Validates that the parameter is not null and not blank.
     * @param commandParameters
     * @param i
     */
    protected void checkParameterFieldIsNotNullOrEmpty(CommandParameter[] commandParameters, int i) throws CommandException {
        
        try {
            
            if (parameterIsNullOrBlank(commandParameters, i)) {
                throw new CommandException(getName() + MESSAGES[5] + commandParameters[i].getName() + MESSAGES[8]); 
            }
        }
        
        catch (CommandException e) {
            throw e;
        }        
    }
    
    

    private boolean parameterIsNullOrBlank(CommandParameter[] commandParameters, int i) {
        
        return commandParameters[i] == null || commandParameters[i].getValue() == null || StringUtils.isBlank(commandParameters[i].getValue());
    }
    
    private boolean parameterIsNotNullAndNotBlank(CommandParameter[] commandParameters, int i) {
        
        return commandParameters[i] != null && commandParameters[i].getValue() != null && !StringUtils.isBlank(commandParameters[i].getValue());
    }
    
    /**
     * Converts the parameter value into int. If this returns an error, this means that value is not integer.
     * @param commandParameters
     * @param i
     * @throws CommandException
     */
    protected void checkParameterFieldIsAnInteger(CommandParameter[] commandParameters, int i) throws CommandException {

        try {
            Integer.parseInt(commandParameters[i].getValue());
        }

        catch (Exception e) {
            throw new CommandException(getName() + MESSAGES[13] + commandParameters[i].getName() + MESSAGES[10]);
        }       
        
    }
    
    protected void checkParameterFieldIsTrueOrFalse(CommandParameter[] commandParameters, int i) throws CommandException {
        
        try {
            if (!UpdateUtils.isBooleanValue(commandParameters[i].getValue())) {
                throw new CommandException(getName() + MESSAGES[18] + commandParameters[i].getName() + MESSAGES[14]);
            }
        }
        
        catch (CommandException e) {
            throw e;
        }
    }
    
    
    /**
     * Checks if a parameter is true, false or empty.
     * @param commandParameters
     * @param i
     * @throws CommandException
     */
       protected void checkParameterFieldIsTrueFalseOrEmpty(CommandParameter[] commandParameters, int i) throws CommandException {
            
            try {
                if (!parameterIsNotNullAndNotBlank(commandParameters, i)) {
                    return;
                }
                
                if (!UpdateUtils.isBooleanValue(commandParameters[i].getValue())) {
                    throw new CommandException(getName() + MESSAGES[1] + commandParameters[i].getName() + MESSAGES[16]);
                }
            }
            
            catch (CommandException e) {
                throw e;
            }    
            
        }

    /**
     * Checks that a parameter that is given has one of its allowed values.
     * @param commandParameters
     * @param i
     * @throws CommandException
     */
    protected void checkParameterFieldIsAllowedOrEmpty(CommandParameter[] commandParameters, int i) throws CommandException {

        if (parameterIsNotNullAndNotBlank(commandParameters, i)
                && !commandParameters[i].isAllowedValue(commandParameters[i].getValue())) {
            throw new CommandException(getName() + ": " + commandParameters[i].getName() + " may not be "
                    + commandParameters[i].getValue());
        }
    }
    
    /**
     * Some commands use File as parameter, here we check if the file exists.
     * @param sourceFile
     * @param commandParameters
     * @param i
     * @throws CommandException
     */
    protected void checkSourceFileExists(File sourceFile, CommandParameter[] commandParameters, int i) throws CommandException {

        try {

            if (!sourceFile.exists()) {
                throw new CommandException(getName() + MESSAGES[11] + commandParameters[i].getValue() + new String("") + sourceFile.getAbsolutePath() + MESSAGES[15]);
            }
        }

        catch (CommandException e) {
            throw e;
        }        
        
    }
    
    
    /**
     * Check if directory exists or can be created
     * @param directoryDir
     * @param commandParameters
     * @param i
     * @throws CommandException
     */
    protected void checkDirectoryExistsOrCanBeCreated(File directoryDir, CommandParameter[] commandParameters, int i) throws CommandException {
        
        try {
            if (!directoryDir.exists()) {        
                if (!directoryDir.mkdirs()) {
                throw new CommandException(getName() + MESSAGES[19] + commandParameters[1].getValue() + new String("") + directoryDir.getAbsolutePath() + MESSAGES[7]);
                }
            }
        }
        
        catch (CommandException e) {
            throw e;
        }        
    }
    
    /**
     * Check if destination directory parameter is a file.
     * @param destinationDir
     * @param commandParameters
     * @param i
     * @throws CommandException
     */
    protected void checkDirectoryIsNotAFile(File destinationDir, CommandParameter[] commandParameters, int i) throws CommandException {
        
        try {
            if (destinationDir.isFile()) {
                throw new CommandException(getName() + MESSAGES[4] + commandParameters[1].getValue() + new String("") + destinationDir.getAbsolutePath() + MESSAGES[9]);
            }
        }
        
        catch (CommandException e) {
            throw e;
        }        
        
    }
    
    /**
     * Copy file to destination.
     * @param sourceFile
     * @param destFile
     * @throws IOException
     */
    protected void copyFileToDestination(File sourceFile, File destFile) throws IOException {

        FileUtils.copy(sourceFile, destFile);
    }


    /**
     * @return a file with a unique name in the given directory
     */
    protected File getUniqueFileName(File file, String fileName) throws FileNotFoundException {
        
        return FileUtils.createUniqueFile(file, fileName);
    }
    
    
    protected File getFileFromDirectoryAndFileName(File directory, String fileName) {
     
        return FileUtils.getFixedPath(directory, fileName);
    }
    protected File getFixedPath(String fullPath) {
    	
    	return FileUtils.getFixedPath(fullPath);
    }
    
    private void checkExpectedNumberOfValuesFound(String[] values, int requiredNumValues) throws CommandException {
        
        try {
            // must check that we have received some values before checking their count
            if (values == null) {                
                throw new CommandException(getName() + MESSAGES[0]);
            }
        }
        
        catch (CommandException e) { 
            throw e;
        }
        
        try {
            if (values.length < requiredNumValues) {                
                throw new CommandException(getName() + MESSAGES[6] + requiredNumValues + MESSAGES[17] + values.length + new String(""));
            }

        }
        
        catch (CommandException e) {
            throw e;
            
        }        
    }
    
    
    private static final String[] MESSAGES;
    

    // Each message is stored as a length-prefixed segment, XOR-decoded with a rotating seven-value key.
    static {
        String[] messages = new String[20];
        int count = 0;
        String encoded = "";
        int length = encoded.length();
        char segmentLength = '%';
        int position = -1;
        boolean lastPart = false;
        while (true) {
            position++;
            char[] chars = encoded.substring(position, position + segmentLength).toCharArray();
            int index = 0;
            do {
                int key;
                switch (index % 7) {
                case 0:
                    key = 11;
                    break;
                case 1:
                    key = 93;
                    break;
                case 2:
                    key = 41;
                    break;
                case 3:
                    key = 82;
                    break;
                case 4:
                    key = 28;
                    break;
                case 5:
                    key = 64;
                    break;
                default:
                    key = 67;
                    break;
                }
                chars[index] = (char) (chars[index] ^ key);
                index++;
            } while (index < chars.length);
            messages[count++] = new String(chars).intern();
            position += segmentLength;
            if (position < length) {
                segmentLength = encoded.charAt(position);
                continue;
            }
            if (lastPart) {
                break;
            }
            // the remaining messages come from a second encoded string
            lastPart = true;
            encoded = "";
            length = encoded.length();
            segmentLength = '\u0017';
            position = -1;
        }
        MESSAGES = messages;
    }
}
