/*
 * Deletes one named setting from a scope picked by the first parameter: the system profile, a
 * properties file in a directory named by a system setting, or every user profile. The values it
 * removes are kept in a field so that undo can write them back. The command is built, filled and
 * checked with validateParameters; execute then records old values and sets the executed flag, and
 * undo acts only when that flag is set.
 */
package nz.co.aldazo.hms2.client.update.command;

import java.io.File;
import java.util.Properties;

import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.Parameters;
import nz.co.aldazo.hms2.ProfileConstants;
import nz.co.aldazo.hms2.PropertiesUtils;
import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.exception.CommandException;

public class DeletePropertyCommand extends AbstractCommand
{
  private static final long serialVersionUID = 39762508649372561L;

  /**
   * Old values captured by execute: one entry for the system or file scope, or one per user
   * profile in getUserProfiles order; an entry is null when nothing was recorded.
   */
  private String[] values;

  /**
   * Texts filled once by the static initializer and picked by index for scope names, messages and
   * the command name.
   */
  private static final String[] labels;

  public DeletePropertyCommand()
  {
    // Builds the two parameter descriptors first; the array-taking constructor calls this() so
    // they exist before values are populated.
    this.commandParameters = createNewCommandParameters();
  }

  public DeletePropertyCommand(String[] parameterValues) throws CommandException
  {
    this();
    populateCommandParameters(parameterValues);
  }

  @Override
  public void validateParameters() throws CommandException
  {
    // The scope must be non-empty before it is compared, since the comparison dereferences its
    // value.
    checkParameterFieldIsNotNullOrEmpty(this.commandParameters, 0);
    if ((!this.commandParameters[0].getValue().equalsIgnoreCase(labels['\003'])) && (!this.commandParameters[0].getValue().equalsIgnoreCase(labels['\016'])) && (!this.commandParameters[0].getValue().equalsIgnoreCase(labels['\f'])))
    {
      throw new CommandException(labels['\t']);
    }
    checkParameterFieldIsNotNullOrEmpty(this.commandParameters, 1);
  }

  @Override
  public void execute() throws CommandException
  {
    try
    {
      // Scope matching ignores case, so any casing of a scope name selects the same branch.
      if (this.commandParameters[0].getValue().equalsIgnoreCase(labels['\006']))
      {
        // The old value is read before the setting is blanked, and the system setting is set to an
        // empty string rather than removed.
        this.values = new String[] { SystemProfile.getProfileSetting(this.commandParameters[1].getValue()) };
        SystemProfile.setProfileSetting(this.commandParameters[1].getValue(), "");
        SystemProfile.store();
      }
      else if (this.commandParameters[0].getValue().equalsIgnoreCase(labels['\001']))
      {
        // In the file scope the key is removed entirely, and the whole property set is written
        // back to the checked directory.
        File profilePath = FileUtils.getFixedPath(SystemProfile.getProfileSetting(labels['\000']));
        Parameters.checkDirectory(profilePath, labels['\020']);
        Properties properties = new Properties();
        PropertiesUtils.loadProfile(properties, profilePath);
        this.values = new String[] { properties.getProperty(this.commandParameters[1].getValue()) };
        properties.remove(this.commandParameters[1].getValue());
        PropertiesUtils.storeProfile(properties, profilePath);
      }
      else
      {
        // Each user profile's old value is captured at the same index, then blanked and stored; if
        // a later profile fails, the earlier ones stay changed and executed stays false.
        UserProfile[] userProfiles = SystemProfile.getUserProfiles();
        this.values = new String[userProfiles.length];
        for (int i = 0; i < userProfiles.length; i++)
        {
          Properties properties = userProfiles[i].getProfileSettings(ProfileConstants.ALL_SETTINGS);
          this.values[i] = properties.getProperty(this.commandParameters[1].getValue());
          userProfiles[i].setProfileSetting(this.commandParameters[1].getValue(), "");
          userProfiles[i].store();
        }
      }
      // Set only after every write has succeeded, so a failed execute makes undo a no-op.
      this.executed = true;
    }
    catch (Exception e)
    {
      throw new CommandException(labels['\004'] + this.commandParameters[1].getValue() + labels['\n'] + this.commandParameters[0].getValue(), e);
    }
  }

  @Override
  public void undo() throws CommandException
  {
    if (!this.executed)
      return;
    // Declared outside the try so the failure message can show the value being restored; it is
    // still null if the failure happens before a value is chosen.
    String restoredValue = null;
    try
    {
      if (this.commandParameters[0].getValue().equalsIgnoreCase(labels['\006']))
      {
        // A null old value means there is nothing to restore.
        if (this.values[0] == null)
          return;
        restoredValue = this.values[0];
        SystemProfile.setProfileSetting(this.commandParameters[1].getValue(), restoredValue);
        SystemProfile.store();
        return;
      }
      if (this.commandParameters[0].getValue().equalsIgnoreCase(labels['\001']))
      {
        if (this.values[0] == null)
          return;
        restoredValue = this.values[0];
        File profilePath = FileUtils.getFixedPath(SystemProfile.getProfileSetting(labels['\017']));
        Parameters.checkDirectory(profilePath, labels['\021']);
        Properties properties = new Properties();
        PropertiesUtils.loadProfile(properties, profilePath);
        properties.setProperty(this.commandParameters[1].getValue(), restoredValue);
        PropertiesUtils.storeProfile(properties, profilePath);
        return;
      }
      // Profiles are matched to saved values by position; if the list has grown since execute, the
      // extra index throws and is wrapped as a CommandException.
      UserProfile[] userProfiles = SystemProfile.getUserProfiles();
      for (int i = 0; i < userProfiles.length; i++)
      {
        Properties properties = userProfiles[i].getProfileSettings(ProfileConstants.ALL_SETTINGS);
        restoredValue = this.values[i];
        if (restoredValue != null)
        {
          properties.setProperty(this.commandParameters[1].getValue(), restoredValue);
          // Writes back the whole property set, not the single key that execute used.
          userProfiles[i].setProfileSettings(properties);
          userProfiles[i].store();
        }
      }
    }
    catch (Exception e)
    {
      throw new CommandException(labels['\023'] + this.commandParameters[1].getValue() + labels['\b'] + restoredValue + labels['\013'] + this.commandParameters[0].getValue() + labels['\002'], e);
    }
  }

  @Override
  public String getName()
  {
    return labels['\r'];
  }

  @Override
  public int getNumberOfParametersExpected()
  {
    // One parameter for the scope and one for the key.
    return 2;
  }

  @Override
  protected CommandParameter[] createNewCommandParameters()
  {
    CommandParameter[] parameters = new CommandParameter[getNumberOfParametersExpected()];
    // The scope descriptor carries three allowed option texts; the key descriptor has none.
    parameters[0] = new CommandParameter(labels['\005'], new String[] { labels['\006'], labels['\007'], labels['\001'] });
    parameters[1] = new CommandParameter(labels['\022'], null);
    return parameters;
  }

  // Reverses the XOR mask applied to each packed segment.
  private static String unmask(String segment)
  {
    // Applied cyclically: the character at index j is XORed with mask[j % 7], so index 8 uses
    // mask[1], which is 5.
    int[] mask = { 32, 5, 30, 93, 123, 90, 24 };
    char[] chars = segment.toCharArray();
    int j = 0;
    do
    {
      chars[j] = (char) (chars[j] ^ mask[j % 7]);
      j++;
    }
    while (j < chars.length);
    // Interning gives back the shared canonical instance of each resulting text.
    return new String(chars).intern();
  }

  static
  {
    String[] decoded = new String[20];
    int count = 0;
    // Each source holds length-prefixed masked segments; the first segment's length is given separately.
    String[] sources = { "", "" };
    // The lengths of the first segment of each source; each later length is read from the
    // character that follows a segment.
    char[] firstSegmentLengths = { '\027', '\003' };
    for (int source = 0; source < sources.length; source++)
    {
      String packed = sources[source];
      int packedLength = packed.length();
      char segmentLength = firstSegmentLengths[source];
      // Position starts at -1 so that the increment points at the start of the segment, skipping
      // the length character after the first pass. With a length of 3, the segment is 0..2, index
      // 3 holds the next length n, and the next segment starts at 4.
      int position = -1;
      while (true)
      {
        position++;
        decoded[count++] = unmask(packed.substring(position, position + segmentLength));
        if ((position += segmentLength) >= packedLength)
          break;
        segmentLength = packed.charAt(position);
      }
    }
    labels = decoded;
  }
}
