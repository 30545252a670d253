/*
 * Renames one or more directories in pairs as an update command. Each parameter resolves to a list
 * of absolute paths, the two lists must match in length, and each source is renamed to its target
 * with its modification time kept. Paths come from a parsed line in the constructor or are
 * resolved from commandParameters against getVersion() at execute time. execute validates first;
 * undo works only after a rename has set executed. The static CommandParameter.controlFlag limits
 * both loops to the first pair and bypasses their existence checks.
 */
package nz.co.aldazo.hms2.client.update.command;

import java.io.File;

import nz.co.aldazo.hms2.Environment;
import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.client.update.UpdateUtils;
import nz.co.aldazo.hms2.exception.CommandException;

public class RenameDirectoryCommand
  extends AbstractCommand
{
  private static final long serialVersionUID = -6299336123390703734L;
  /**
   * Parallel to toDirectories: entry i here is renamed to entry i there, and execute rejects lists
   * of different lengths.
   */
  private String[] fromDirectories;
  private String[] toDirectories;

  public RenameDirectoryCommand()
  {
    commandParameters = createNewCommandParameters();
  }

  public RenameDirectoryCommand(String[] lineAsArray, String absoluteFilePath)
    throws CommandException
  {
    // Runs first so commandParameters exists before populateCommandParameters fills it.
    this();
    populateCommandParameters(lineAsArray, absoluteFilePath);

    fromDirectories = UpdateUtils.getAbsolutePaths(lineAsArray[0], absoluteFilePath);
    toDirectories = UpdateUtils.getAbsolutePaths(lineAsArray[1], absoluteFilePath);
  }

  @Override
    public void validateParameters()
    throws CommandException
  {
    // Both parameters must be non-empty. A first value starting with messages[36] or messages[16]
    // requires a second value starting with messages[16]; each case throws with its own message
    // text.
    try{checkParameterFieldIsNotNullOrEmpty(commandParameters, 0);
    
    checkParameterFieldIsNotNullOrEmpty(commandParameters, 1);
    
    if ((commandParameters[0].getValue().startsWith(messages[36])) && 
      (!commandParameters[1].getValue().startsWith(messages[16])))
    {
      throw new CommandException(messages[19] + commandParameters[0].getValue() + 
        messages[4] + commandParameters[1].getValue());
    }

    if ((commandParameters[0].getValue().startsWith(messages[16])) && 
      (!commandParameters[1].getValue().startsWith(messages[16])))
    {
      throw new CommandException(messages[19] + commandParameters[0].getValue() + 
        messages[22] + commandParameters[1].getValue());
    }
    }catch(CommandException ex){throw ex;}
  }

  @Override
    public void execute()
    throws CommandException
  {
    // Read once so the loop and the break below see one value even if the shared static changes
    // during the run.
    boolean controlFlag=CommandParameter.controlFlag;
    validateParameters();
    
    // Resolved lazily only when the constructor did not set the paths; here they are resolved
    // against getVersion() instead of a file path.
    try{if (this.fromDirectories == null) {
      this.fromDirectories = UpdateUtils.getAbsolutePaths(this.commandParameters[0].getValue(), getVersion());
    }
    }catch(RuntimeException ex) {
      throw ex;
    }try {
      if (this.toDirectories == null) {
        this.toDirectories = UpdateUtils.getAbsolutePaths(this.commandParameters[1].getValue(), getVersion());
      }
    }
    catch (RuntimeException ex) {
      throw ex;
    }try {
      // For example, two sources and three targets fail here, before any directory is touched.
      if (this.fromDirectories.length != this.toDirectories.length) {
        throw new CommandException(messages[31] + 
          this.commandParameters[0].getValue() + messages[15] + 
          this.commandParameters[1].getValue());
      }
    }
    catch (CommandException ex) {
      throw ex;
    }try {
      for (int i = 0; i < this.fromDirectories.length; i++) {
        File fromDirectory = FileUtils.getFixedPath(this.fromDirectories[i]);

        // A missing source is skipped unless controlFlag is set; then the rename is attempted
        // anyway.
        if ((!fromDirectory.exists()) && (!controlFlag)) {
          continue;
        }
        try {
          // A regular file at a source path aborts the run, and pairs renamed earlier in the loop
          // stay renamed.
          if (fromDirectory.isFile()) {
            throw new CommandException(messages[19] + 
              this.commandParameters[0].getValue() + fromDirectory.getAbsolutePath() + messages[38]);
          }
        }
        catch (CommandException ex) {
          throw ex;
        }
        rename(fromDirectory, this.toDirectories[i]);

        // Set after the first successful rename, so undo still runs when a later pair throws.
        this.executed = true;
        if (controlFlag)
          break;
      }
    }
    catch (CommandException ex) {
      throw ex;
    }
  }

  @Override
    public void undo()
    throws CommandException
  {
    boolean controlFlag=CommandParameter.controlFlag;
    if (this.executed) {
      for (int i = 0; i < this.fromDirectories.length; i++) {
        File fromDirectory = FileUtils.getFixedPath(this.fromDirectories[i]);
        File toDirectory = FileUtils.getFixedPath(this.toDirectories[i]);

        try {
          // Moves a pair back only when the original path is free and the target exists, which
          // leaves pairs skipped by execute alone; controlFlag forces the attempt.
          if ((!fromDirectory.exists() && toDirectory.exists()) || (controlFlag)) {
            // Taken before the move so the restored directory keeps the timestamp it had under its
            // target name.
            long lastModified = toDirectory.lastModified();

            if (!toDirectory.renameTo(fromDirectory)) {
              throw new CommandException(messages[33] + 
                this.commandParameters[0].getValue() + fromDirectory.getAbsolutePath() + messages[1]);
            }

            fromDirectory.setLastModified(lastModified);
          }
        } catch (CommandException ex) {
          throw ex;
        }
        if (controlFlag)
          break;
      }
    }
  }

  private void rename(File fromDirectory, String toDirectoryName)
    throws CommandException
  {
    // Refuses to move the directory built from Environment.INSTALLATION_DIRECTORY and
    // messages[17], comparing absolute forms.
    try{if ((fromDirectory
      .getAbsoluteFile()
      .equals(FileUtils.getFixedPath(Environment.INSTALLATION_DIRECTORY, messages[17])
      .getAbsoluteFile())))
    {
      throw new CommandException(messages[2]);
    }
    }catch(CommandException ex){throw ex;}

    // Captured before renameTo so the moved directory can be given the same time afterwards.
    long lastModified = fromDirectory.lastModified();
    File toDirectory = FileUtils.getFixedPath(toDirectoryName);
    try {
    // An existing target is never overwritten; the whole command fails instead.
    if (toDirectory.exists())
    {
      throw new CommandException(messages[9] + this.commandParameters[1].getValue() + 
        toDirectory.getAbsolutePath() + messages[37]);
    }}catch(CommandException ex) { throw ex;}

    try {if (!fromDirectory.renameTo(toDirectory))
    {
      throw new CommandException(messages[11] + fromDirectory.getAbsoluteFile()
        + messages[28] + toDirectory.getAbsolutePath());
    }}catch(CommandException ex){throw ex;}
    toDirectory.setLastModified(lastModified);
  }

  @Override
    public String getName()
  {
    return messages[30];
  }

  @Override
    public int getNumberOfParametersExpected()
  {
    return 2;
  }

  @Override
    protected CommandParameter[] createNewCommandParameters()
  {
    // Each slot gets a name and eleven strings from messages, and both lists begin with
    // messages[16], the prefix validateParameters checks.
    CommandParameter[] commandParams = new CommandParameter[getNumberOfParametersExpected()];
    commandParams[0] = 
      new CommandParameter(messages[10], 
      new String[] { messages[16], messages[5], messages[24], messages[12], messages[20], messages[3], 
      messages[18], messages[13], messages[7], messages[23], messages[0] });

    commandParams[1] = 
      new CommandParameter(messages[32], 
      new String[] { messages[16], messages[34], messages[21], messages[26], messages[14], 
      messages[35], messages[25], messages[27], messages[8], messages[29], messages[6] });

    return commandParams;
  }

  private static final String[] messages;

  // Unpacks the message table: each packed string holds length-prefixed chunks, each chunk XOR-encoded.
  static { String[] decoded = new String[39];
    int count = 0;
    String packed = "";
    int packedLength = ""
      .length();
    char chunkLength = '!';
    int index = -1;
    boolean lastPart = false;

    // Each pass converts the chunkLength characters after index, and the character that follows
    // gives the next chunk's length. When the first packed string is used up, the loop restarts on
    // the second string with its own starting length and stops at the end of that one.
    while (true) {
      index++;
      decoded[count++] = decode(packed.substring(index, index + chunkLength));
      index += chunkLength;
      if (index < packedLength) {
        chunkLength = packed.charAt(index);
        continue;
      }
      if (lastPart) {
        break;
      }
      packed = "";
      packedLength = "".length();
      chunkLength = '\r';
      index = -1;
      lastPart = true;
    }

    messages = decoded;
  }

  private static String decode(String chunk)
  {
    char[] chars = chunk.toCharArray();
    int i = 0;
    do {
      int key;
      // Character i uses the key selected by i % 7, so the keys repeat every seven characters; XOR
      // with the same key reverses itself.
      switch (i % 7) { case 0:
        key = 0x56; break;
      case 1:
        key = 0x29; break;
      case 2:
        key = 0x1A; break;
      case 3:
        key = 0xD; break;
      case 4:
        key = 0x5E; break;
      case 5:
        key = 0x2F; break;
      default:
        key = 0xF;
      }
      chars[i] = (char)(chars[i] ^ key);
      i++;
    } while (i < chars.length);
    // Interning returns the shared canonical instance of each message string.
    return new String(chars).intern();
  }
}
