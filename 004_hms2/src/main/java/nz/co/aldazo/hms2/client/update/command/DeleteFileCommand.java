/*
 * Deletes a list of files during an update while keeping a backup of each, so the deletion can be
 * undone. The four-argument constructor resolves the paths from the first filename and the
 * version, and creates a backups array with one slot per path. execute moves each existing file to
 * a new unique file under backupDir, trying the Launcher class loader first, then a rename, then a
 * copy and delete, and keeps the original timestamp. undo runs only after execute has moved a
 * file, and it moves each backup back the same way.
 */
package nz.co.aldazo.hms2.client.update.command;

import java.io.File;

import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.client.update.UpdateUtils;
import nz.co.aldazo.hms2.exception.CommandException;
import nz.co.aldazo.hms2.startup.Launcher;

import org.apache.commons.lang.Validate;

public class DeleteFileCommand extends AbstractCommand
{

    private static final long serialVersionUID = 6814253559555168745L;

    /**
     * Absolute paths from UpdateUtils.getAbsolutePaths; entry i pairs with backups[i].
     */
    private String[] filenames;
    /**
     * Backup location for each entry of filenames; a null entry means the file was missing at
     * execute time, and undo skips it.
     */
    private File[] backups;
    /**
     * Directory where backup files are created; the four-argument constructor rejects null.
     */
    private File backupDir;

    /**
     * Texts used by position for messages, the command name and the parameter definition, filled
     * once by the static initialiser.
     */
    private static final String[] strings;

    // Decodes the string table
    static
    {
        // Fills table in order by reading chunks from the encoded literal, XORing each character
        // with a key picked by its index modulo 7, and interning the result; the character after
        // each chunk gives the next chunk's length.
        String[] table = new String[11];
        int count = 0;
        String encoded = "";
        int encodedLength = ""
                .length();
        char chunkLength = '\u0018';
        int pos = -1;
        outer: while (true)
        {
            pos++;
            String chunk = encoded.substring(pos, pos + chunkLength);
            int nextMode = -1;
            while (true)
            {
                int mode = nextMode;
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                int charIndex = 0;
                int limit = charCount;
                char[] buffer = chars;
                int pending;
                if (charCount <= 1)
                {
                    pending = 0;
                } else
                {
                    pending = 1;
                }
                while (true)
                {
                    if (pending != 0)
                    {
                        if (limit <= charIndex)
                        {
                            String decoded = new String(buffer).intern();
                            switch (mode)
                            {
                                case 0:
                                    table[count++] = decoded;
                                    if ((pos += chunkLength) < encodedLength)
                                    {
                                        chunkLength = encoded.charAt(pos);
                                        break;
                                    }
                                    break outer;
                                default:
                                    table[count++] = decoded;
                                    if ((pos += chunkLength) < encodedLength)
                                    {
                                        chunkLength = encoded.charAt(pos);
                                        continue outer;
                                    }
                                    encoded = "";
                                    encodedLength = ""
                                            .length();
                                    chunkLength = '&';
                                    pos = -1;
                                    break;
                            }
                            pos++;
                            chunk = encoded.substring(pos, pos + chunkLength);
                            nextMode = 0;
                            break;
                        }
                        pending = 0;
                        continue;
                    }
                    char[] work = buffer;
                    int workIndex = charIndex;
                    while (true)
                    {
                        char ch = work[workIndex];
                        int key;
                        switch (charIndex % 7)
                        {
                            case 0:
                                key = 118;
                                break;
                            case 1:
                                key = 27;
                                break;
                            case 2:
                                key = 123;
                                break;
                            case 3:
                                key = 105;
                                break;
                            case 4:
                                key = 119;
                                break;
                            case 5:
                                key = 125;
                                break;
                            default:
                                key = 89;
                                break;
                        }
                        work[workIndex] = (char) (ch ^ key);
                        charIndex++;
                        if (limit != 0)
                        {
                            pending = 1;
                            break;
                        }
                        work = buffer;
                        workIndex = limit;
                    }
                }
            }
        }
        strings = table;
    }

    public DeleteFileCommand()
    {
        super();

        // Creates the parameter slots that populateCommandParameters and validateParameters later
        // fill and check.
        this.commandParameters = createNewCommandParameters();

    }

    public DeleteFileCommand(String[] filenames, File backupDir, String version) throws CommandException
    {
        this();
        this.populateCommandParameters(filenames, version);

        // Validate.notNull throws IllegalArgumentException, not CommandException, so callers see a
        // different exception type for a null backupDir.
        Validate.notNull(backupDir, strings[9]);

        this.backupDir = backupDir;

        // Only filenames[0] is passed in, and the length of the returned array sets the size of
        // backups.
        this.filenames = UpdateUtils.getAbsolutePaths(filenames[0], version);
        this.backups = new File[this.filenames.length];
    }

    @Override
    public void validateParameters() throws CommandException
    {

        checkParameterFieldIsNotNullOrEmpty(commandParameters, 0);

    }

    @Override
    public void execute() throws CommandException
    {
        // Read once up front; when it is set the loop ends after the first entry that gets past
        // the existence check.
        boolean stopLoops = CommandParameter.stopLoops;

        validateParameters();

        // Null when the no-argument constructor was used, so the paths are resolved here from
        // parameter 0 and the command's version.
        if (filenames == null)
        {

            filenames = UpdateUtils.getAbsolutePaths(commandParameters[0].getValue(), this.getVersion());
        }

        for (int i = 0; i < filenames.length; i++)
        {
            File file = FileUtils.getFixedPath(filenames[i]);

            // A missing file is skipped and its backups slot stays null, which tells undo there is
            // nothing to restore.
            if (!file.exists())
            {
                continue;
            }

            try
            {
                // Each file gets its own unique backup file, so backups of files with the same
                // name in different folders do not overwrite each other.
                backups[i] = FileUtils.createUniqueFile(backupDir, null);

                // Read before the move because the source path no longer exists afterwards.
                long modTime = file.lastModified();

                boolean moved = false;

                // When this class was loaded by the Launcher, the launcher is asked to do the
                // move; a false result falls through to the rename and copy path.
                if (getClass().getClassLoader() instanceof Launcher)
                {
                    Launcher launcher = (Launcher) getClass().getClassLoader();

                    moved = launcher.moveFile(file, backups[i]);
                }

                // Fall back to rename or copy when the launcher did not move the file
                if (!moved)
                {

                    // renameTo can fail, for example across file systems; copying and then
                    // deleting the original gives the same result.
                    if (!file.renameTo(backups[i]))
                    {

                        FileUtils.copy(file, backups[i]);

                        file.delete();
                    }
                }

                // The backup keeps the original timestamp so that undo can carry it back to the
                // restored file.
                backups[i].setLastModified(modTime);

                // Set after the first successful move; undo does nothing until this is true.
                executed = true;
            } catch (Exception e)
            {
                // Any failure, including one from copy, is wrapped together with the absolute path
                // of the file that was being moved.
                throw new CommandException(strings[1] + file.getAbsoluteFile(), e);
            }

            if (stopLoops)
            {
                break;
            }
        }
    }

    @Override
    public void undo() throws CommandException
    {
        boolean stopLoops = CommandParameter.stopLoops;

        // Nothing was moved, so there is nothing to restore.
        if (!executed)
        {
            return;
        }

        for (int i = 0; i < filenames.length; i++)
        {

            File file = FileUtils.getFixedPath(filenames[i]);

            if (backups[i] == null)
            {
                continue;
            }

            // If the original path exists again, undo returns here, leaving this backup and every
            // later backup where they are.
            if (file.exists())
            {
                return;
            }

            try
            {

                // Read from the backup before the move and put back on the restored file
                // afterwards.
                long modTime = backups[i].lastModified();

                // Same rename-then-copy fallback as execute, but without asking the Launcher.
                if (!backups[i].renameTo(file))
                {

                    FileUtils.copy(backups[i], file);

                    backups[i].delete();
                }

                file.setLastModified(modTime);

            } catch (Exception e)
            {
                // The stack trace is printed here because the thrown CommandException is built
                // without the cause.
                e.printStackTrace();
                throw new CommandException(strings[8] + commandParameters[0].getValue() + "" + file.getAbsolutePath() + strings[3]);
            }

            if (stopLoops)
            {
                break;
            }
        }
    }

    @Override
    public String getName()
    {
        return strings[2];
    }

    @Override
    public int getNumberOfParametersExpected()
    {
        // The single parameter is the filename that execute resolves into paths.
        return 1;
    }

    @Override
    protected CommandParameter[] createNewCommandParameters()
    {
        CommandParameter[] params = new CommandParameter[getNumberOfParametersExpected()];

        // Slot 0 gets a name from the table and a second argument holding five more table texts.
        params[0] = new CommandParameter(strings[4], new String[] { strings[10], strings[7], strings[0], strings[5], strings[6] });

        return params;
    }

}
