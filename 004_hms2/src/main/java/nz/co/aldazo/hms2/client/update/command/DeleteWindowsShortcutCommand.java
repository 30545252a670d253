package nz.co.aldazo.hms2.client.update.command;

import java.io.File;
import java.io.IOException;

import nz.co.aldazo.hms2.Environment;
import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.JShellLinkZalnoRen;
import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.client.update.UpdateUtils;
import nz.co.aldazo.hms2.exception.CommandException;

/**
 * A command that deletes a Windows shortcut.
 * 
 */
public class DeleteWindowsShortcutCommand extends AbstractCommand
{
  /** The serial version UID. */
  private static final long serialVersionUID = 8120984646713997003L;

  /**
   * The file that holds the shortcut. This is an absolute path and includes the
   * shortcut filename.
   */
  private File shortcutFile;

  /**
   * Holds the shortcut's directory so it can be used in the undo of this
   * command.
   */
  private String directory;

  /**
   * The target path that the shortcut points to.
   */
  private String path;

  /**
   * The arguments for the target that is executed when the shortcut is run.
   */
  private String arguments;

  /**
   * The working directory for the target that is executed when the shortcut is
   * run.
   */
  private String workingDirectory;

  /**
   * A string that contains the path to the file containing the icon.
   */
  private String iconLocation;

  /**
   * An integer value that specifies the index of the icon.
   */
  private int iconIndex = -1;

  /**
   * A string describing the shortcut.
   */
  private String description;

  /** The decoded text used by this command. */
  private static final String[] textTable;

  // Decodes the packed text into textTable by XOR-ing each chunk with a
  // repeating seven-value key.
  static
  {
    String[] table = new String[19];
    int count = 0;
    String packed = "";
    int packedLength = ""
        .length();
    char chunkLength = '"';
    int position = -1;
    decode: while (true)
    {
      position++;
      String chunk = packed.substring(position, position + chunkLength);
      int pass = -1;
      while (true)
      {
        char[] chars = chunk.toCharArray();
        int index = 0;
        do
        {
          int key;
          switch (index % 7)
          {
            case 0:
              key = 37;
              break;
            case 1:
              key = 115;
              break;
            case 2:
              key = 13;
              break;
            case 3:
              key = 62;
              break;
            case 4:
              key = 71;
              break;
            case 5:
              key = 47;
              break;
            default:
              key = 126;
              break;
          }
          chars[index] = (char) (chars[index] ^ key);
          index++;
        }
        while (index < chars.length);

        String text = new String(chars).intern();
        switch (pass)
        {
          case 0:
            table[count++] = text;
            if ((position += chunkLength) < packedLength)
            {
              chunkLength = packed.charAt(position);
              break;
            }
            textTable = table;
            break decode;
          default:
            table[count++] = text;
            if ((position += chunkLength) < packedLength)
            {
              chunkLength = packed.charAt(position);
              continue decode;
            }
            packed = "";
            packedLength = ""
                .length();
            chunkLength = '@';
            position = -1;
            break;
        }
        position++;
        chunk = packed.substring(position, position + chunkLength);
        pass = 0;
      }
    }
  }

  /**
   * Public no-arguments constructor.
   */
  public DeleteWindowsShortcutCommand()
  {
    commandParameters = createNewCommandParameters();
  }

  /**
   * Constructs a new instance of this class using the command parameters and
   * the version.
   * 
   * @param unExpandedParameters
   *          The parameters for this command {@link Command}.
   * @param version
   *          The version for this command.
   * @throws CommandException
   *           Thrown if an error occurs while parsing the parameters.
   */
  public DeleteWindowsShortcutCommand(String[] unExpandedParameters,
      String version) throws CommandException
  {
    this();
    populateCommandParameters(unExpandedParameters, version);
  }

  @Override
  public void validateParameters() throws CommandException
  {
    checkParameterFieldIsNotNullOrEmpty(commandParameters, 0);
  }

  @Override
  public void execute() throws CommandException
  {
    checkEnvironmentIsWindows();

    validateParameters();

    directory = UpdateUtils.getAbsolutePaths(
        commandParameters[0].getValue(), getVersion())[0];
    shortcutFile = FileUtils.getFixedPath(directory,
        commandParameters[1].getValue() + textTable[6]);

    if (shortcutFile.isDirectory())
    {
      throw new CommandException(textTable[17]
          + shortcutFile.getAbsolutePath() + textTable[4]);
    }

    if (!shortcutFile.exists())
    {
      return;
    }

    try
    {
      JShellLinkZalnoRen link = new JShellLinkZalnoRen(
          directory, commandParameters[1].getValue());

      loadLink(link);
      deleteShortcut();

      executed = true;
    }
    catch (Throwable t)
    {
      throw new CommandException(textTable[2]
          + shortcutFile.getAbsolutePath() + textTable[7]
          + t.toString());
    }
  }

  @Override
  public void undo() throws CommandException
  {
    if (!executed)
    {
      return;
    }

    try
    {
      createLink().save();
    }
    catch (Throwable t)
    {
      throw new CommandException(
          textTable[3]
              + shortcutFile.getAbsolutePath() + textTable[8]
              + t.toString());
    }
  }

  @Override
  public String getName()
  {
    return textTable[11];
  }

  @Override
  public int getNumberOfParametersExpected()
  {
    return 2;
  }

  @Override
  protected CommandParameter[] createNewCommandParameters()
  {
    CommandParameter[] parameters = new CommandParameter[
        getNumberOfParametersExpected()];

    parameters[0] = new CommandParameter(textTable[12],
        new String[]
            { textTable[0], textTable[15], textTable[14],
                textTable[1],
                textTable[18], textTable[13] });

    parameters[1] = new CommandParameter(textTable[9], null);

    return parameters;
  }

  /**
   * Verify if the application is running on Windows.
   * 
   * @throws CommandException
   *           Thrown if the verification does not pass.
   */
  private void checkEnvironmentIsWindows() throws CommandException
  {
    if (!Environment.windowsOs)
    {
      throw new CommandException(
          textTable[5]
              + SystemProfile.getProfileSetting(
                  textTable[10]) + "");
    }
  }

  /**
   * Creates a link that encapsulates the shortcut file to be recreated.
   * 
   * @return The link that encapsulates the shortcut file to be recreated.
   */
  private JShellLinkZalnoRen createLink()
  {
    JShellLinkZalnoRen link = new JShellLinkZalnoRen();
    link.setFolder(directory);
    link.setName(commandParameters[1].getValue());
    link.setPath(path);
    link.setArguments(arguments);
    link.setWorkingDirectory(workingDirectory);
    link.setIconLocation(iconLocation);
    link.setIconIndex(iconIndex);
    link.setDescription(description);

    return link;
  }

  /**
   * Loads a link's settings so that we can restore them when undoing this
   * command.
   * 
   * @param link
   *          The link from which to load the settings.
   */
  private void loadLink(JShellLinkZalnoRen link)
  {
    link.load();

    path = link.getPath();
    arguments = link.getArguments();
    workingDirectory = link.getWorkingDirectory();
    iconLocation = link.getIconLocation();
    iconIndex = link.getIconIndex();
    description = link.getDescription();
  }

  /**
   * Deletes the shortcut.
   * 
   * @throws IOException
   *           Thrown if we fail to delete the shortcut.
   */
  private void deleteShortcut() throws IOException
  {
    if (!shortcutFile.delete())
    {
      throw new IOException(
          textTable[16]);
    }
  }
}
