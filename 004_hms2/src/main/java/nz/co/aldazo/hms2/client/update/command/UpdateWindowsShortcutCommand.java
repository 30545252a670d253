package nz.co.aldazo.hms2.client.update.command;

import java.io.File;
import java.io.FileNotFoundException;

import nz.co.aldazo.hms2.Environment;
import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.JShellLinkZalnoRen;
import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.client.update.UpdateUtils;
import nz.co.aldazo.hms2.exception.CommandException;

/**
 * This class is used to update Windows
 * shortcuts. A shortcut, when clicked,
 * will launch a program or another process
 * of some kind.
 *
 */
public class UpdateWindowsShortcutCommand extends AbstractCommand
{
	private static final long serialVersionUID = 1648490955888432662L;

	private String directory;

	private File shortcutFile;

	/**
	 * This stores an existing value.
	 */
	private String path;

	/**
	 * This stores an existing value.
	 */
	private String arguments;

	/**
	 * This stores an existing value.
	 */
	private String workingDirectory;

	/**
	 * This stores an existing value.
	 */
	private String iconLocation;

	/**
	 * This stores an existing value.
	 */
	private int iconIndex = -1;

	/**
	 * This stores an existing value.
	 */
	private String description;


	public UpdateWindowsShortcutCommand()
	{
		super();
		commandParameters = createNewCommandParameters();
	}


	public UpdateWindowsShortcutCommand(String[] _values,
			String _passphrase)
	throws CommandException
	{
		this();

		// Parse parameters.
		populateCommandParameters(_values,
				_passphrase);
	}


	@Override
	public void validateParameters()
	throws CommandException
	{
		checkParameterFieldIsNotNullOrEmpty(commandParameters, 0);
		checkParameterFieldIsNotNullOrEmpty(commandParameters, 1);
	}


	@Override
	public void execute()
	throws CommandException
	{
			// Check if this is Windows OS.
			try
			{
				if (!Environment.windowsOs)
				{
					throw new CommandException(messageTable[35] +
							SystemProfile.getProfileSetting(messageTable[9]) + "");
				}
			}
			catch (Exception e)
			{
				throw e;
			}

			try
			{
			// Check parameters.
			validateParameters();

			// Get actual directory and file.
			directory = UpdateUtils.getAbsolutePaths(
					commandParameters[0].getValue(),
					getVersion())[0];

			shortcutFile = FileUtils.getFixedPath(directory,
					commandParameters[1].getValue() +
					messageTable[20]);

			// Does it exist?
			if (!shortcutFile.exists())
			{
				throw new CommandException(messageTable[18] + shortcutFile.getAbsolutePath() +
						messageTable[27]);
			}
			}
			catch (Exception e)
			{
				throw e;
			}

			try
			{
			// Is it a normal file?
			if (shortcutFile.isDirectory())
			{
				throw new CommandException(messageTable[28] + shortcutFile.getAbsolutePath() +
						messageTable[21]);
			}
			}
			catch (Exception e)
			{
				throw e;
			}

			// Any failure while updating the shortcut is
			// reported as a CommandException.
			try
			{
			JShellLinkZalnoRen link = new JShellLinkZalnoRen(directory,
					commandParameters[1].getValue());
			// Load Windows .lnk file.

			try
			{
				link.load();

				// Update.
				if ((commandParameters[2].getValue() != null) &&
						(!commandParameters[2].getValue().equals(_EMPTY_)))
				{
					path = link.getPath();
					
					String updatePath = UpdateUtils.getAbsolutePaths(
							commandParameters[2].getValue(),
							getVersion())[0];

					File realPath = FileUtils.getFixedPath(updatePath);

					try
					{
						if (!realPath.exists())
						{
							throw new FileNotFoundException(messageTable[10] + realPath.getAbsoluteFile());
						}
					}
					catch (Exception e)
					{
						throw e;
					}
					
					link.setPath(updatePath);
				}
			}
			catch (Exception e)
			{
				throw e;
			}

			try
			{
				if (commandParameters[3].getValue() != null)
					if (!commandParameters[3].getValue().equals(_EMPTY_))
					{
						arguments = link.getArguments();

						link.setArguments(commandParameters[3].getValue());
					}
			}
			catch (Exception e)
			{
				throw e;
			}

			try
			{
				if ((commandParameters[4].getValue() != null) &&
						(!commandParameters[4].getValue().equals(_EMPTY_)))
				{
					workingDirectory = link.getWorkingDirectory();

					String updatePath = UpdateUtils.getAbsolutePaths(
							commandParameters[4].getValue(),
							getVersion())[0];

					File realInitialDirectory = FileUtils.getFixedPath(updatePath);

					if (!realInitialDirectory.exists() ||
							!realInitialDirectory.isDirectory())
					{
						throw new FileNotFoundException(messageTable[6] + realInitialDirectory.getAbsoluteFile());
					}

					link.setWorkingDirectory(updatePath);
				}
			}
			catch (Exception e)
			{
				throw e;
			}

			try
			{
				if ((commandParameters[5].getValue() != null) &&
						(!commandParameters[5].getValue().equals(_EMPTY_)))
				{
					iconLocation = link.getIconLocation();

					String updatePath = UpdateUtils.getAbsolutePaths(
							commandParameters[5].getValue(),
							getVersion())[0];

					File realIconFile = FileUtils.getFixedPath(updatePath);

					if (!realIconFile.exists() ||
							realIconFile.isDirectory())
					{
						throw new FileNotFoundException(messageTable[13] + realIconFile.getAbsoluteFile());
					}

					link.setIconLocation(updatePath);
				}
			}
			catch (Exception e)
			{
				throw e;
			}

			try
			{
				if ((commandParameters[6].getValue() != null) &&
						(!commandParameters[6].getValue().equals(_EMPTY_)))
				{
					int newIconIndex = 0;

					try
					{
						newIconIndex = Integer.parseInt(commandParameters[6].getValue());
					}
					catch (Exception e1)
					{

					}

					iconIndex = link.getIconIndex();

					link.setIconIndex(newIconIndex);
				}
			}
			catch (Exception e)
			{
				throw e;
			}

			try
			{
				if (commandParameters[7].getValue() != null)
					if (!commandParameters[7].getValue().equals(_EMPTY_))
					{
						description = link.getDescription();

						link.setDescription(commandParameters[7].getValue());
					}
			}
			catch (Exception e)
			{
				throw e;
			}

			// Save.
			link.save();

			executed = true;
			}
			catch (Throwable tr)
			{
				throw new CommandException(messageTable[32] + shortcutFile.getAbsolutePath() +
						messageTable[19] + tr.toString());
			}
	}


	@Override
	public void undo()
	throws CommandException
	{
		try
		{
			if (!executed)
			{
				return;
			}
		}
		catch (Throwable e)
		{
			throw e;
		}

		try
		{
			JShellLinkZalnoRen link = new JShellLinkZalnoRen(directory,
					commandParameters[1].getValue());

			// Load Windows .lnk file.
			try
			{
				link.load();
				if (path != null)
				{
					link.setPath(path);
				}
			}
			catch (Throwable e1)
			{
				throw e1;
			}

			try
			{
				if (arguments != null)
				{
					link.setArguments(arguments);
				}
			}
			catch (Throwable e)
			{
				throw e;
			}

			try
			{
				if (workingDirectory != null)
				{
					link.setWorkingDirectory(workingDirectory);
				}
			}
			catch (Throwable e)
			{
				throw e;
			}

			try
			{
				if (iconLocation != null)
				{
					link.setIconLocation(iconLocation);
				}
			}
			catch (Throwable e)
			{
				throw e;
			}

			try
			{
				if (iconIndex != -1)
				{
					link.setIconIndex(iconIndex);
				}
			}
			catch (Throwable e)
			{
				throw e;
			}

			try
			{
				if (description != null)
				{
					link.setDescription(description);
				}
			}
			catch (Throwable e)
			{
				throw e;
			}

			// Save.
			link.save();
		}
		catch (Throwable e)
		{
			throw new CommandException(messageTable[23] +
					shortcutFile.getAbsolutePath() + messageTable[7]);
		}
	}


	@Override
	public String getName()
	{
		return messageTable[26];
	}


	@Override
	public int getNumberOfParametersExpected()
	{
		return 8;
	}


	@Override
	protected CommandParameter[] createNewCommandParameters()
	{
		CommandParameter[] commandParameters = new CommandParameter[getNumberOfParametersExpected()];
		commandParameters[0] = new CommandParameter(messageTable[14],
				new String[] { messageTable[34],
				messageTable[1],
				messageTable[11],
				messageTable[25],
				messageTable[29],
				messageTable[4] });
		commandParameters[1] = new CommandParameter(messageTable[2], null);
		commandParameters[2] = new CommandParameter(messageTable[30],
				new String[] { _EMPTY_,
				messageTable[17],
				messageTable[22],
				messageTable[15],
				messageTable[3] });
		commandParameters[3] = new CommandParameter(messageTable[12], null);
		commandParameters[4] = new CommandParameter(messageTable[5],
				new String[] { _EMPTY_,
				messageTable[33],
				messageTable[31],
				messageTable[24],
				messageTable[3] });
		commandParameters[5] = new CommandParameter(messageTable[8],
				new String[] { _EMPTY_,
				messageTable[33],
				messageTable[31],
				messageTable[24],
				messageTable[3] });
		commandParameters[6] = new CommandParameter(messageTable[16], null);
		commandParameters[7] = new CommandParameter(messageTable[0], null);
		return commandParameters;
	}

	/* Strings. */

	private static final String _EMPTY_ = "";

	private static final String[] messageTable;
	
	static
	{
		// Builds the string table by XOR-decoding length-prefixed chunks
		// taken from two encoded blocks.
		String[] table = new String[36];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		char chunkLength = '\u000b';
		int position = -1;
		boolean lastBlock = false;
		while (true)
		{
			position++;
			String chunk = data.substring(position, position + chunkLength);

			char[] chars = chunk.toCharArray();
			int index = 0;
			do
			{
				int key;
				switch (index % 7)
				{
					case 0:
						key = 89;
						break;
					case 1:
						key = 17;
						break;
					case 2:
						key = 50;
						break;
					case 3:
						key = 5;
						break;
					case 4:
						key = 36;
						break;
					case 5:
						key = 67;
						break;
					default:
						key = 106;
						break;
				}
				chars[index] = (char) (chars[index] ^ key);
				index++;
			}
			while (index < chars.length);

			table[count++] = new String(chars).intern();

			position += chunkLength;
			if (position < dataLength)
			{
				chunkLength = data.charAt(position);
				continue;
			}
			if (lastBlock)
			{
				break;
			}
			data = "";
			dataLength = data.length();
			chunkLength = '"';
			position = -1;
			lastBlock = true;
		}
		messageTable = table;
	}

}
