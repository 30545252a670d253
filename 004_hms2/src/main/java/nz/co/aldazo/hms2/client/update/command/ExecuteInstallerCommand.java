/*
 * Runs an installer file as one step of an update. The constructor records the installer name,
 * resolves its starting path and keeps the raw argument line; execute appends optional message ID
 * and account values and then calls doExecute. doExecute moves or copies the installer into a
 * version-specific directory, rebuilds its path there, builds a command for the current OS and
 * hands it to CommandRunner, logging before and after the run. All literal text comes from a table
 * decoded once, at class load, by XOR with a repeating seven-value mask.
 */
package nz.co.aldazo.hms2.client.update.command;

import java.io.File;
import java.io.IOException;

import net.zalnoren.common.exception.NotSupportedException;
import nz.co.aldazo.hms2.CommandLineArguments;
import net.zalnoren.common.lang.StringUtils;

import nz.co.aldazo.hms2.Environment;
import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.Log;
import nz.co.aldazo.hms2.client.update.UpdateUtils;
import nz.co.aldazo.hms2.exception.CommandException;

import org.apache.commons.lang.SystemUtils;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Command to execute a specified installer.
 * 
 */
public class ExecuteInstallerCommand extends AbstractCommand
{
    private static final long serialVersionUID = 2362477943018922288L;

    /**
     * Strings used by this command, stored encoded and decoded when the class is loaded.
     */
    private static final String[] commandStrings = decodeStrings();

    private static final String WINDOWS_EXECUTOR = commandStrings[13];
    private static final String WINDOWS_EXECUTOR_MODE_SILENT = commandStrings[1];

    private String installerFilename;
    private String installerFilePath;
    /**
     * Rewritten in place by execute and getWindowsCommand, so its value depends on how far
     * execution has run.
     */
    private String argumentLine;
    private String updateMessageID;
    private String ediAccount;

    public void setUpdateMessageID(String updateMessageID)
    {
        this.updateMessageID = updateMessageID;
    }

    public void setEdiAccount(String ediAccount)
    {
        this.ediAccount = ediAccount;
    }

    public ExecuteInstallerCommand()
    {
        this.commandParameters = createNewCommandParameters();
    }

    /**
     * Reads parameters[0] and parameters[1] directly after populateCommandParameters, so an array
     * shorter than two entries fails here with an index exception. The starting path joins a table
     * prefix and the filename with File.separator and resolves the result through UpdateUtils
     * against commandName.
     */
    public ExecuteInstallerCommand(String[] parameters, String commandName) throws CommandException
    {
        this();

        populateCommandParameters(parameters, commandName);

        this.installerFilename = parameters[0];
        this.installerFilePath =
                UpdateUtils.getAbsoluteFilename(StringUtils.concatenate(commandStrings[23], parameters[0], File.separator),
                        commandName);
        this.argumentLine = parameters[1];
    }

    @Override
    public void validateParameters() throws CommandException
    {
        // Only the installer name is required; the argument line may be empty.
        checkParameterFieldIsNotNullOrEmpty(commandParameters, 0);
    }

    @Override
    public void execute() throws CommandException
    {
        // Any Throwable, errors included, is wrapped in CommandException, and executed becomes
        // true only when doExecute returns normally.
        try
        {
            // Blank values (null, empty or whitespace) are skipped, so only the values present are
            // appended, each after its own table separator.
            if(StringUtils.isNotBlank(updateMessageID))
            {
                argumentLine = argumentLine + commandStrings[22] + updateMessageID;
            }

            if(StringUtils.isNotBlank(ediAccount))
            {
                argumentLine = argumentLine + commandStrings[17] + ediAccount;
            }

            doExecute();

            executed = true;
        }
        catch(Throwable e)
        {
            throw new CommandException(commandStrings[20], e);
        }
    }

    /**
     * Nothing is reversed: the moved installer and the executed flag stay as they are.
     */
    @Override
    public void undo() throws CommandException
    {
    // Undo not supported.
    }

    @Override
    public String getName()
    {
        return commandStrings[19];
    }

    @Override
    public int getNumberOfParametersExpected()
    {
        // These are the installer name and the argument line, the two entries the constructor
        // reads.
        return 2;
    }

    @Override
    protected CommandParameter[] createNewCommandParameters()
    {
        CommandParameter[] commandParameters = new CommandParameter[3];

        commandParameters[0] = new CommandParameter(commandStrings[15], new String[] {commandStrings[4], commandStrings[25]});
        commandParameters[1] = new CommandParameter(commandStrings[18], new String[] {commandStrings[3]});
        commandParameters[2] = new CommandParameter(commandStrings[21], new String[] {commandStrings[16]});

        return commandParameters;
    }

    /**
     * Does the actual execution.
     */
    private void doExecute() throws IOException, NotSupportedException
    {
        // The directory depends on the current version and is normalised through
        // FileUtils.getFixedPath before use.
        File installerDirectory =
                FileUtils.getFixedPath(Environment.getInstallerExecutionDirectory(getVersion()));

        // The move must come first, because until then installerFilePath still points at the
        // original location.
        moveInstallerToTheInstallerDirectory(installerDirectory);

        // The new file path is always going to be found there ONLY
        installerFilePath =
                StringUtils.concatenate(installerDirectory.getAbsolutePath(), installerFilename,
                        File.separator);

        // On Windows this call also rewrites installerFilePath and argumentLine.
        String[] executeCmd = getExecuteCmd(installerDirectory);

        // reflectionToString logs every element of the command array, tagged with the message ID
        // and account.
        Log.getDefaultUpdateLog().log(
                commandStrings[12] + ToStringBuilder.reflectionToString(executeCmd), updateMessageID, ediAccount);

        CommandRunner commandRunner = new CommandRunner();
        commandRunner.runCommand(executeCmd);

        // Logged only if runCommand returns without throwing.
        Log.getDefaultUpdateLog().log(
                commandStrings[7] + ToStringBuilder.reflectionToString(executeCmd), updateMessageID, ediAccount);
    }

    /**
     * Moves the installer to the installer directory, copying it there if the move fails.
     * 
     * @throws IOException
     *             the directory cannot be created or the installer cannot be copied
     */
    private void moveInstallerToTheInstallerDirectory(File InstallerDirectory) throws IOException
    {
        File installerFile = FileUtils.getFixedPath(installerFilePath);

        // forceMkdir creates any missing parents; its IOException is outside the try block, so a
        // directory failure never reaches the copy fallback.
        org.apache.commons.io.FileUtils.forceMkdir(InstallerDirectory);
        try
        {
            // If the move throws, the error is logged and the file is copied instead, leaving the
            // original in place; a failed copy propagates to execute.
            net.zalnoren.common.io.FileUtils.moveFile(installerFile, InstallerDirectory);
        }
        catch(IOException e)
        {
            Log.getDefaultUpdateErrorLog().log(commandStrings[2], e, updateMessageID, ediAccount);
            org.apache.commons.io.FileUtils.copyFileToDirectory(installerFile, InstallerDirectory);
        }
    }

    /**
     * Gets the command to execute the installer.
     * 
     * @return executeCmd command to execute the installer
     */
    private String[] getExecuteCmd(File installerDirectory) throws NotSupportedException,
            IOException
    {
        String[] executeCmd;
        // Windows is tested before Mac; any other system gets NotSupportedException.
        if(SystemUtils.IS_OS_WINDOWS)
        {
            executeCmd = getWindowsCommand(installerDirectory);
            // The four parts are joined with spaces into a one-element array, so the runner
            // receives one command string rather than separate arguments.
            executeCmd =
                    new String[] {executeCmd[0] + " " + executeCmd[1] + " " + executeCmd[2] + " "
                            + executeCmd[3]};
        }
        else if(SystemUtils.IS_OS_MAC)
        {
            executeCmd = getMacCommand();
        }
        else
        {
            throw new NotSupportedException(commandStrings[24]);
        }

        return executeCmd;
    }

    /**
     * Gets the command to execute the specified installer file on Macs.
     * 
     * @return command to execute for Macs
     */
    private String[] getMacCommand()
    {
        String[] executeCmd;
        String[] arguments = getArguments(argumentLine);

        // With arguments the layout is [table entry, installer path, args...], so two arguments
        // give an array of length 4; null or empty parsing falls back to a two-element command
        // that starts with a different table entry.
        if(arguments != null && arguments.length > 0)
        {
            executeCmd = new String[2 + arguments.length];
            executeCmd[0] = commandStrings[10];
            executeCmd[1] = installerFilePath;

            System.arraycopy(arguments, 0, executeCmd, 2, arguments.length);
        }
        else
        {
            executeCmd = new String[] {commandStrings[11], installerFilePath};
        }

        return executeCmd;
    }

    /**
     * Gets the command to execute the specified installer file on Windows.
     * 
     * @return command to execute for windows
     */
    private String[] getWindowsCommand(File installerDirectory) throws IOException
    {
        String[] executeCmd = new String[4];

        // executeCmd[0] is the absolute path of a file named by a table entry, placed under a
        // canonical base directory.
        File logFile = FileUtils.getFixedPath(FileUtils.getFixedPath("").getCanonicalFile(), commandStrings[9]);

        executeCmd[0] = logFile.getAbsolutePath();
        executeCmd[1] = commandStrings[14];

        // Update variables are substituted using the current version before the string
        // replacements that follow.
        argumentLine = UpdateUtils.replaceUpdateVariables(argumentLine, getVersion());

        argumentLine = org.apache.commons.lang.StringUtils.replace(argumentLine, "", commandStrings[8]);
        argumentLine =
                org.apache.commons.lang.StringUtils.replace(argumentLine, "", "");

        if(!installerFilePath.startsWith(""))
        {
            installerFilePath = commandStrings[0] + installerFilePath;
        }

        if(!installerFilePath.endsWith(""))
            installerFilePath = installerFilePath + commandStrings[0];

        // The third part is a table prefix, the installer path, a space and the processed argument
        // line; the fourth adds the installer directory through File.toString.
        executeCmd[2] =
                commandStrings[6] + installerFilePath + " " + argumentLine + "";

        executeCmd[3] =
                commandStrings[5] + installerDirectory + "";

        return executeCmd;
    }

    /**
     * Gets the arguments for execution of the installer.
     * 
     * @param argumentLine
     *            line containing the arguments
     * @return arguments for execution of the installer
     */
    private String[] getArguments(String argumentLine)
    {
        // Each parsed argument is resolved through getAbsoluteFilename for the current version; a
        // null or empty result is returned unchanged, and getMacCommand treats it as no arguments.
        String[] arguments = CommandLineArguments.parseCommandLineArguments(argumentLine);

        if(arguments != null && arguments.length != 0)
        {
            for(int i = 0; i < arguments.length; i++)
            {
                arguments[i] = UpdateUtils.getAbsoluteFilename(arguments[i], getVersion());
            }
        }

        return arguments;
    }

    /**
     * Decodes the command strings from their two encoded segments.
     */
    private static String[] decodeStrings()
    {
        // 26 slots: the first segment fills from index 0, and the second starts at the count the
        // first returns.
        String[] strings = new String[26];

        int count = decodeSegment("", 2, strings, 0);
        decodeSegment("", 31, strings, count);

        return strings;
    }

    /**
     * Decodes one segment of length-prefixed entries into the given array.
     * 
     * @return number of entries in the array after decoding
     */
    private static int decodeSegment(String encoded, int firstLength, String[] strings, int count)
    {
        // The caller supplies the first entry's length (2 or 31); each later length is read from
        // the character that follows the previous entry.
        int length = firstLength;
        int index = 0;

        while(true)
        {
            char[] chars = encoded.substring(index, index + length).toCharArray();
            for(int i = 0; i < chars.length; i++)
            {
                // i counts positions within the entry, so the mask restarts at position 0 for
                // every entry.
                chars[i] = (char) (chars[i] ^ decodeMask(i));
            }
            strings[count++] = new String(chars).intern();

            index += length;
            // Decoding stops once index reaches or passes the end; if a segment holds more entries
            // than the array has slots left, strings[count++] throws an index exception.
            if(index >= encoded.length())
            {
                return count;
            }

            // The character after each entry holds the length of the next one
            length = encoded.charAt(index);
            index++;
        }
    }

    /**
     * The mask repeats every seven positions, so positions 0 and 7 both use 73, and positions 6
     * and 13 both use 35.
     */
    private static int decodeMask(int position)
    {
        switch(position % 7)
        {
            case 0:
                return 73;
            case 1:
                return 44;
            case 2:
                return 113;
            case 3:
                return 79;
            case 4:
                return 64;
            case 5:
                return 108;
            default:
                return 35;
        }
    }

}
