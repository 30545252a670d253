/*
 * Removes a value from a named property in one of three property stores and can undo that change.
 * The stores are the system profile, a properties file whose path comes from a system setting, and
 * every user profile, chosen by the first parameter. validateParameters checks the three
 * parameters, and execute then saves the current values in values before calling
 * UpdateUtils.removePropertyValue. undo writes those saved values back. Parameter names, allowed
 * values and messages all come from decodedStrings, which the static block fills once at class
 * load.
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
import nz.co.aldazo.hms2.client.update.UpdateUtils;
import nz.co.aldazo.hms2.exception.CommandException;

public class RemovePropertyValueCommand extends AbstractCommand {

	private static final long serialVersionUID = 8500737179767814567L;
	/**
	 * Holds the values read before removal, for undo: one entry for the system or file branch, or
	 * one per user profile in getUserProfiles order. An entry is null when the property was
	 * absent.
	 */
	private String[] values;
	/**
	 * Has 24 entries, filled only by the static initializer and indexed by fixed positions
	 * throughout the class.
	 */
	private static final String[] decodedStrings;

	public RemovePropertyValueCommand() {
		super();
		// The parameter slots are built here, so both constructors start with the same names and
		// allowed values.
		commandParameters = this.createNewCommandParameters();
	}

	public RemovePropertyValueCommand(String[] args) throws CommandException {
		// Calling this() first makes sure the slots exist before populateCommandParameters fills
		// them from args.
		this();
		this.populateCommandParameters(args);
	}

	@Override
	public void validateParameters() throws CommandException {
		checkParameterFieldIsNotNullOrEmpty(commandParameters, 0);
		// The empty branches act as an accept list, so only the third case throws.
		if (commandParameters[0].getValue().equalsIgnoreCase(decodedStrings[19])) {
		} else if (commandParameters[0].getValue().equalsIgnoreCase(decodedStrings[10])) {
		} else if (commandParameters[0].getValue().equalsIgnoreCase(decodedStrings[2])) {
		} else {
			throw new CommandException(decodedStrings[4]);
		}

		checkParameterFieldIsNotNullOrEmpty(commandParameters, 1);
		checkParameterFieldIsNotNullOrEmpty(commandParameters, 2);

		// One selector value adds a rule: the third parameter must not start with a given prefix.
		if(commandParameters[0].getValue().equalsIgnoreCase(decodedStrings[19])) {
			if(commandParameters[2].getValue().startsWith(decodedStrings[6])) {
				throw new CommandException(decodedStrings[23]);
			}
		}
	}

	@Override
	public void execute() throws CommandException {
		try {
			// Each branch reads the old value before removing, so undo can restore it.
			if (commandParameters[0].getValue().equalsIgnoreCase(decodedStrings[17])) {
				String currentValue = SystemProfile.getProfileSetting(commandParameters[1].getValue());
				values = new String[] { currentValue };
				Properties systemProperties = SystemProfile.getProfileSettings(ProfileConstants.ALL_SETTINGS);
				// The store is written only when removePropertyValue reports true, so an unchanged
				// profile is not rewritten.
				if (UpdateUtils.removePropertyValue(systemProperties, commandParameters[1].getValue(), commandParameters[2].getValue())) {
					SystemProfile.setProfileSettings(systemProperties);
					SystemProfile.store();
				}			
			} else if (commandParameters[0].getValue().equalsIgnoreCase(decodedStrings[0])) {
				// The file path is read from a system setting, turned into a File by getFixedPath
				// and checked by Parameters.checkDirectory before loading.
				File generatorFile = FileUtils.getFixedPath(SystemProfile.getProfileSetting(decodedStrings[14]));
				Parameters.checkDirectory(generatorFile, decodedStrings[20]);
				Properties generatorProperties = new Properties();
				PropertiesUtils.loadProfile(generatorProperties, generatorFile);
				values = new String[] { generatorProperties.getProperty(commandParameters[1].getValue()) };
				if (UpdateUtils.removePropertyValue(generatorProperties, commandParameters[1].getValue(), commandParameters[2].getValue())) {
					PropertiesUtils.storeProfile(generatorProperties, generatorFile);
				}
			} else {
				UserProfile[] userProfiles = SystemProfile.getUserProfiles();
				// Has one slot per user profile, filled in the same index order that undo later
				// walks.
				values = new String[userProfiles.length];
				for (int i = 0; i < userProfiles.length; i++) {
					Properties userProperties = userProfiles[i].getProfileSettings(ProfileConstants.ALL_SETTINGS);
					values[i] = userProperties.getProperty(commandParameters[1].getValue());
					if (UpdateUtils.removePropertyValue(userProperties, commandParameters[1].getValue(), commandParameters[2].getValue())) {
						userProfiles[i].setProfileSettings(userProperties);
						userProfiles[i].store();
					}
				}
			}
		} catch (Exception e) {
			// Any failure in any branch is wrapped, with the value, the property and the selector
			// in the message.
			throw new CommandException(decodedStrings[21] + commandParameters[2].getValue() + decodedStrings[5]
					+ commandParameters[1].getValue() + decodedStrings[8] + commandParameters[0].getValue(), e);
		}
		// This is set only after a run with no exception, so undo does nothing for a command that
		// failed or never ran.
		this.executed = true;
	}

	@Override
	public void undo() throws CommandException {
		// Declared outside the try so the error message can show the value being restored, which
		// is still null if the failure came before it was read.
		String value = null;
		if (this.executed) {
			try {
				if (commandParameters[0].getValue().equalsIgnoreCase(decodedStrings[19])) {
					if (values[0] != null) {
						value = values[0];
						SystemProfile.setProfileSetting(commandParameters[1].getValue(), value);
					} else {
						// A property that was absent is restored as an empty string here, while
						// the file branch removes the key.
						SystemProfile.setProfileSetting(commandParameters[1].getValue(), "");
					}
					SystemProfile.store();
				} else if (commandParameters[0].getValue().equalsIgnoreCase(decodedStrings[2])) {
					File generatorFile = FileUtils.getFixedPath(SystemProfile.getProfileSetting(decodedStrings[9]));
					Parameters.checkDirectory(generatorFile, decodedStrings[1]);
					Properties generatorProperties = new Properties();
					PropertiesUtils.loadProfile(generatorProperties, generatorFile);
					if (values[0] != null) {
						generatorProperties.setProperty(commandParameters[1].getValue(), values[0]);
					} else {
						// The key is removed rather than set, since Properties rejects a null
						// value.
						generatorProperties.remove(commandParameters[1].getValue());
					}
					PropertiesUtils.storeProfile(generatorProperties, generatorFile);
				} else {
					UserProfile[] userProfiles = SystemProfile.getUserProfiles();
					for (int i = 0; i < userProfiles.length; i++) {
						userProfiles[i].getProfileSettings(ProfileConstants.ALL_SETTINGS);
						value = values[i];
						if (value != null) {
							userProfiles[i].setProfileSetting(commandParameters[1].getValue(), value);
						} else {
							userProfiles[i].setProfileSetting(commandParameters[1].getValue(), "");
						}
						userProfiles[i].store();
					}
				}
			} catch (Exception e) {
				throw new CommandException(decodedStrings[13] + commandParameters[1].getValue() + decodedStrings[22]
							+ value + decodedStrings[15] + commandParameters[0].getValue() + decodedStrings[18], e);
			}
		}
	}

	@Override
	public String getName() {
		return decodedStrings[11];
	}

	@Override
	public int getNumberOfParametersExpected() {
		return 3;
	}

	@Override
	protected CommandParameter[] createNewCommandParameters() {
		CommandParameter commandParameters[] = new CommandParameter[getNumberOfParametersExpected()];
		// Only the first parameter has a list of allowed values; the other two take any text.
		commandParameters[0] = new CommandParameter(decodedStrings[12], new String[] { decodedStrings[19], decodedStrings[16], decodedStrings[2] });
		commandParameters[1] = new CommandParameter(decodedStrings[3], null);
		commandParameters[2] = new CommandParameter(decodedStrings[7], null);
		return commandParameters;
	}

	// Splits length-prefixed chunks out of the data and decodes each one into target,
	// starting at index; the length of the first chunk is given separately.
	private static int decodeChunks(String data, int firstLength, String[] target, int index) {
		// For example, with a first length of 3 on data of length 6, it reads chunk 0 to 3, takes
		// the char at 3 as the next length 2, reads chunk 4 to 6, stops and returns index plus 2.
		int position = 0;
		int length = firstLength;
		while (true) {
			target[index++] = decodeChunk(data.substring(position, position + length));
			position += length;
			if (position >= data.length()) {
				return index;
			}
			length = data.charAt(position);
			position++;
		}
	}

	private static String decodeChunk(String chunk) {
		// The chunk must not be empty, because the do-while works on index 0 before it checks the
		// length.
		char[] chars = chunk.toCharArray();
		int i = 0;
		do {
			chars[i] = (char) (chars[i] ^ keyAt(i));
			i++;
		} while (i < chars.length);
		return new String(chars).intern();
	}

	private static int keyAt(int index) {
		// The key repeats every seven positions, so index 9 gives 9 % 7 = 2, which returns 84.
		switch (index % 7) {
			case 0:
				return 77;
			case 1:
				return 107;
			case 2:
				return 84;
			case 3:
				return 116;
			case 4:
				return 121;
			case 5:
				return 47;
			default:
				return 48;
		}
	}
	
	static
	{
		// Size 24 matches the highest index used, 23; the second call goes on from the count the
		// first one returns.
		String[] decoded = new String[24];
		int count = decodeChunks("", '\r', decoded, 0);
		decodeChunks("", '\t', decoded, count);
		decodedStrings = decoded;
	}

}
