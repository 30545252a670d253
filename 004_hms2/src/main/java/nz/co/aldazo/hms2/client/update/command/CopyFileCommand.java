/*
 * Copies one update file into one or more destination directories, keeping a backup of any file it
 * overwrites so the copy can be reversed. The two parameter values are resolved against the
 * command's version into an absolute source name and a list of absolute destination directories,
 * either in the argument constructor or lazily on execute. execute validates, checks the source
 * and each directory, then backs up and copies per directory, recording backups in slots that
 * match the directory index. undo uses those slots to restore a backup or delete a newly added
 * file. When CommandParameter.singlePass is set, both loops stop after the first directory.
 */
package nz.co.aldazo.hms2.client.update.command;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import nz.co.aldazo.hms2.Debug;
import nz.co.aldazo.hms2.client.update.UpdateUtils;
import nz.co.aldazo.hms2.exception.CommandException;
import nz.co.aldazo.hms2.startup.Launcher;

import org.apache.commons.lang.Validate;

public class CopyFileCommand extends
        AbstractCommand {

    private static final long serialVersionUID = 347829892234824949L;
    private String sourceFileName;

    private String[] destinationDirectories;

    /**
     * One slot per destination directory, allocated in execute; a slot is non-null only where an
     * existing file was moved aside, and undo uses that to choose between restoring and deleting.
     */
    private File[] backups;

    /**
     * Folder that receives uniquely named set-aside files; the argument constructor requires it to
     * be non-null.
     */
    private File backupDirectory;

    /**
     * Filled once by the static initializer and read by fixed index for messages, parameter
     * descriptors, the command name, the source prefix test and the executable suffix test.
     */
    private static final String[] STRINGS;

    /**
     * Builds only the parameter descriptors; this constructor leaves the source name, destinations
     * and backup directory null, and execute resolves the first two from the parameter values.
     */
    public CopyFileCommand() {
        this.commandParameters = CopyFileCommand.this.createNewCommandParameters();
    }

    /**
     * Elements 0 and 1 of arguments are read directly, so at least two entries are needed: the
     * source specification and the destination specification.
     */
    public CopyFileCommand(String[] arguments, File aBackupDirectory, String targetVersion) throws CommandException {
        this();
        Debug.debug(CopyFileCommand.STRINGS[6] + stringArrayToString(arguments));

        // Logs the descriptors as they stand before the argument values are filled in.
        StringBuilder ntb = new StringBuilder();
        for(CommandParameter ntp : commandParameters) {
            ntb.append(ntp.toString());
        }
        Debug.debug(CopyFileCommand.STRINGS[12] + ntb.toString());

        // Values must be populated here before the source and destinations are resolved below.
        populateCommandParameters(arguments, targetVersion);
        Validate.notNull(aBackupDirectory, CopyFileCommand.STRINGS[15]);
        this.backupDirectory = aBackupDirectory;
        this.sourceFileName = CopyFileCommand.this.getSourceFileName(arguments[0]);
        this.destinationDirectories = CopyFileCommand.this.getDestinationDirectories(arguments[1]);
    }

    @Override
    public void validateParameters() throws CommandException {
        try {
            this.checkParameterFieldIsNotNullOrEmpty(this.commandParameters, 0);
            this.checkParameterFieldIsNotNullOrEmpty(this.commandParameters, 1);
            String sourceFileNameTemp = this.commandParameters[0].getValue();
            if(sourceFileNameTemp.startsWith(CopyFileCommand.STRINGS[28])) {
                throw new CommandException(CopyFileCommand.STRINGS[32]);
            }
        }catch(CommandException ce) {
            throw ce;
        }
    }

    @Override
    public void execute() throws CommandException {
        Debug.debug(CopyFileCommand.STRINGS[29]);
        try {
            // Validation runs before resolution so lazy resolution never works from empty
            // parameter values.
            CopyFileCommand.this.validateParameters();
            CopyFileCommand.this.getSourceFileNameIfNull();
            CopyFileCommand.this.getDestinationDirectoriesIfNull();
            File sourceFile = this.getFixedPath(this.sourceFileName);
            Debug.debug(CopyFileCommand.STRINGS[11] + sourceFile.getAbsolutePath());
            this.checkSourceFileExists(sourceFile, this.commandParameters, 0);
            // Reallocated on every execute, so backups recorded by an earlier run are dropped.
            this.backups = new File[this.destinationDirectories.length];
            for(int i = 0; i < this.destinationDirectories.length; i++) {
                File destinationDirectory = this.getFixedPath(this.destinationDirectories[i]);
                this.checkDirectoryExistsOrCanBeCreated(destinationDirectory, this.commandParameters, 1);
                this.checkDirectoryIsNotAFile(destinationDirectory, this.commandParameters, 1);
                File destinationFile = this.getFileFromDirectoryAndFileName(destinationDirectory, sourceFile.getName());
                Debug.debug(CopyFileCommand.STRINGS[22] + destinationFile.getAbsolutePath());
                try {
                    // Only a file that already exists is set aside; for a new file the slot stays
                    // null, which tells undo to delete it.
                    if(destinationFile.exists()) {
                        backups[i] = CopyFileCommand.this.getUniqueFileName(backupDirectory, null);
                        CopyFileCommand.this.backupDestinationFile(destinationFile, backups[i]);
                    }
                    CopyFileCommand.this.copyFileToDestination(sourceFile, destinationFile);
                    // Set after the first successful copy, so undo becomes active even if a later
                    // directory fails.
                    this.executed = true;
                    Debug.debug(CopyFileCommand.STRINGS[8]);
                }catch(Exception ioe) {
                    Debug.debug(CopyFileCommand.STRINGS[2], ioe);
                    // The retry path applies only when the source name ends with the executable
                    // suffix from the table.
                    if(CopyFileCommand.this.sourceFileIsAnExecutable(sourceFile)) {
                        // an executable in use may still be renamed aside and replaced
                        boolean replaced = false;
                        try {
                            if(backups[i] != null) {
                                if(backups[i].exists()) {
                                    backups[i].delete();
                                }
                            }
                            // The destination is renamed onto a fresh unique backup name and the
                            // copy retried; replaced becomes true only if both the rename and the
                            // copy succeed.
                            this.backups[i] = CopyFileCommand.this.getUniqueFileName(this.backupDirectory, null);
                            if(destinationFile.renameTo(this.backups[i])) {
                                CopyFileCommand.this.copyFileToDestination(sourceFile, destinationFile);
                                replaced = true;
                            }
                        }catch(Exception e) {
                            // reported through the failure below
                            replaced = false;
                        }
                        // Without singlePass a successful retry moves on to the next directory;
                        // with singlePass it falls through to the throw below.
                        if(replaced && !CommandParameter.singlePass) {
                            continue;
                        }
                    }
                    // The message joins the command name, both raw parameter values and the
                    // resolved absolute paths, and keeps the original failure as the cause.
                    throw new CommandException(CopyFileCommand.this.getName() + CopyFileCommand.STRINGS[13] + this.commandParameters[0].getValue() + "" + sourceFile.getAbsolutePath() + CopyFileCommand.STRINGS[23] + this.commandParameters[1].getValue() + "" + destinationDirectory.getAbsolutePath() + CopyFileCommand.STRINGS[9], ioe);
                }
                // In single-pass mode only the first resolved directory is processed.
                if(CommandParameter.singlePass) {
                    break;
                }
            }
        }catch(CommandException ce) {
            throw ce;
        }
    }

    @Override
    public void undo() throws CommandException {
        try {
            if(this.executed) {
                doUndo();
            }
        }catch(CommandException e) {
            throw e;
        }
    }

    private void doUndo() throws CommandException {
        // Resolves the same paths execute used, so each directory index lines up with its backup
        // slot.
        File sourceFile = this.getFixedPath(this.sourceFileName);
        for(int i = 0; i < this.destinationDirectories.length; i++) {
            File destinationFile = this.getFileFromDirectoryAndFileName(this.getFixedPath(this.destinationDirectories[i]), sourceFile.getName());
            // A recorded backup means a file was overwritten: the current file is moved aside, the
            // backup copied back and its modification time reapplied.
            if(this.backups[i] != null) {
                try {
                    File safeFile = CopyFileCommand.this.getUniqueFileName(backupDirectory, null);
                    CopyFileCommand.this.backupDestinationFile(destinationFile, safeFile);
                    CopyFileCommand.this.copyFileToDestination(backups[i], destinationFile);
                    destinationFile.setLastModified(this.backups[i].lastModified());
                }catch(Exception e) {
                    throw new CommandException(getName() + CopyFileCommand.STRINGS[33] + this.backups[i].getAbsolutePath() + CopyFileCommand.STRINGS[17] + destinationFile.getAbsolutePath() + CopyFileCommand.STRINGS[18]);
                }
            }else {
                // No backup means the file was new: it is first set aside under a unique name,
                // then deleted.
                try {
                    File safeFile = CopyFileCommand.this.getUniqueFileName(backupDirectory, null);
                    CopyFileCommand.this.backupDestinationFile(destinationFile, safeFile);
                }catch(Exception ioe) {
                    throw new CommandException(getName() + CopyFileCommand.STRINGS[19] + destinationFile.getAbsolutePath() + CopyFileCommand.STRINGS[4], ioe);
                }
                try {
                    // File.delete reports failure by returning false, which is turned into a
                    // CommandException here.
                    if(!destinationFile.delete()) {
                        throw new CommandException(getName() + CopyFileCommand.STRINGS[1] + destinationFile.getAbsolutePath() + CopyFileCommand.STRINGS[4]);
                    }
                }catch(Exception se) {
                    throw se;
                }
            }
            // Mirrors the single-pass stop in execute so undo touches only the directory that was
            // processed.
            if(CommandParameter.singlePass) {
                break;
            }
        }
    }

    @Override
    public String getName() {
        return CopyFileCommand.STRINGS[14];
    }

    @Override
    public int getNumberOfParametersExpected() {
        // Parameter 0 is the source file and parameter 1 the destination directories.
        return 2;
    }

    @Override
    protected CommandParameter[] createNewCommandParameters() {
        // Each descriptor takes a name and an array of further strings from the table.
        CommandParameter[] ntps = new CommandParameter[getNumberOfParametersExpected()];
        ntps[0] = new CommandParameter(CopyFileCommand.STRINGS[21], new String[]{CopyFileCommand.STRINGS[0], CopyFileCommand.STRINGS[30], CopyFileCommand.STRINGS[24], CopyFileCommand.STRINGS[3]});
        ntps[1] = new CommandParameter(CopyFileCommand.STRINGS[5], new String[]{CopyFileCommand.STRINGS[20], CopyFileCommand.STRINGS[26], CopyFileCommand.STRINGS[16], CopyFileCommand.STRINGS[10], CopyFileCommand.STRINGS[27], CopyFileCommand.STRINGS[31]});
        return ntps;
    }

    private boolean sourceFileIsAnExecutable(File sourceFile) {
        return sourceFile.getName().endsWith(CopyFileCommand.STRINGS[7]);
    }

    /**
     * Tries three ways in order and stops at the first that works: the Launcher's moveFile, then
     * File.renameTo, then a plain copy, which leaves the original in place.
     */
    private void backupDestinationFile(File destinationFile, File backupDestinationFile) throws IOException {
        try {
            // moveFile is attempted only when this class was loaded by the Launcher class loader;
            // a false result falls through to renaming.
            if(this.getClass().getClassLoader() instanceof Launcher) {
                boolean move = ((Launcher)this.getClass().getClassLoader()).moveFile(destinationFile, backupDestinationFile);
                if(move) {
                    return;
                }
            }
            boolean renameTo = false;
            try {
                renameTo = destinationFile.renameTo(backupDestinationFile);
                if(renameTo) {
                    return;
                }
                CopyFileCommand.this.copyFileToDestination(destinationFile, backupDestinationFile);
            }catch(IOException ioe) {
                throw ioe;
            }
        }catch(IOException ioe) {
            throw ioe;
        }
    }

    /**
     * Lazy resolution for instances built without arguments; a value set by the constructor is
     * kept.
     */
    private void getDestinationDirectoriesIfNull() {
        if(destinationDirectories == null) {
            destinationDirectories = getDestinationDirectories(commandParameters[1].getValue());
        }
    }

    private void getSourceFileNameIfNull() {
        if(sourceFileName == null) {
            sourceFileName = getSourceFileName(commandParameters[0].getValue());
        }
    }

    private String getSourceFileName(String sourceFileName) {
        return UpdateUtils.getAbsoluteFilename(sourceFileName, getVersion());
    }

    /**
     * One specification value can resolve to several absolute directories.
     */
    private String[] getDestinationDirectories(String destinationDirectories) {
        return UpdateUtils.getAbsolutePaths(destinationDirectories, getVersion());
    }

    /**
     * Every element, the last included, is followed by the separator from the table; an empty
     * array gives an empty result.
     */
    private String stringArrayToString(String[] elements) {
        Iterator it = Arrays.asList(elements).iterator();
        StringBuilder result = new StringBuilder();
        while(it.hasNext()) {
            String element = (String)it.next();
            result.append(element + CopyFileCommand.STRINGS[25]);
        }
        return result.toString();
    }

    static {
        // Thirty-four entries are filled in order, with decodedIndex running on across both
        // blocks.
        String[] decodedStrings = new String[34];
        int decodedIndex = 0;
        // each encoded block is a run of chunks; the first chunk length is fixed, every later one is read from the block
        String[] encodedBlocks = {"", ""};
        char[] firstChunkLengths = {'\n', 'I'};
        for(int block = 0; block < encodedBlocks.length; block++) {
            String encoded = encodedBlocks[block];
            int encodedLength = encoded.length();
            char chunkLength = firstChunkLengths[block];
            int position = -1;
            while(true) {
                position++;
                // Takes the next chunk, starting just past the length character read on the
                // previous pass.
                char[] chunk = encoded.substring(position, position + chunkLength).toCharArray();
                int k = 0;
                do {
                    int key;
                    // Each character is combined by XOR with one of seven keys picked by its index
                    // within the chunk modulo 7, so the key cycle restarts at each chunk.
                    switch(k % 7) {
                        case 0:
                            key = 121;
                            break;
                        case 1:
                            key = 89;
                            break;
                        case 2:
                            key = 114;
                            break;
                        case 3:
                            key = 102;
                            break;
                        case 4:
                            key = 21;
                            break;
                        case 5:
                            key = 68;
                            break;
                        default:
                            key = 46;
                            break;
                    }
                    chunk[k] = (char)(chunk[k] ^ key);
                    k++;
                }while(k < chunk.length);
                // Interned so later identical strings share the same instance.
                decodedStrings[decodedIndex++] = new String(chunk).intern();
                position += chunkLength;
                // position now points at the character after the chunk; when it reaches the end,
                // the block is finished.
                if(position >= encodedLength) {
                    break;
                }
                // The character here gives the next chunk's length, and the increment at the top
                // of the loop skips past it.
                chunkLength = encoded.charAt(position);
            }
        }
        STRINGS = decodedStrings;
    }

}
