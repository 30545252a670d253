/*
 * Sets one named value under a Windows registry key from five validated parameters, and can
 * reverse that change. execute validates the parameters, creates the key if it is absent and
 * records that it did, saves any previous value, and then writes the new one. undo uses the
 * recorded state: it deletes a key it created, restores a saved value, or deletes the value it
 * wrote. Names and messages come from a table that decodeStrings fills once, when the class loads.
 */
package nz.co.aldazo.hms2.client.update.command;

import ca.beq.util.win32.registry.RegistryException;
import ca.beq.util.win32.registry.RegistryKey;
import ca.beq.util.win32.registry.RegistryValue;
import ca.beq.util.win32.registry.RootKey;
import ca.beq.util.win32.registry.ValueType;

import nz.co.aldazo.hms2.exception.CommandException;

public class SetWindowsRegistryKeyValueCommand extends AbstractWindowsRegistryCommand
{
	private static final long serialVersionUID = -3726704924856371402L;


	private RootKey rootKey;
	private String path;
	private String valueName;
	private ValueType valueType;
	private String value;

	/**
	 * Null means no earlier value was read, so undo deletes the value instead of restoring it.
	 */
	private RegistryValue oldRegValue;
	/**
	 * True only when execute created the key, so undo removes the whole key and leaves values
	 * alone.
	 */
	private boolean keyCreated;

	private static final String[] registryCommandStrings;
	static
	{
		// Two calls fill one 19-slot table; the second call starts at the index the first returns,
		// so its strings land after the first call's.
		String[] decoded = new String[19];
		int count = 0;
		count = decodeStrings( "", (char)44, decoded, count );
		decodeStrings( "", (char)30, decoded, count );
		registryCommandStrings = decoded;
	}

	public SetWindowsRegistryKeyValueCommand()
	{
		commandParameters = createNewCommandParameters();
	}

	public SetWindowsRegistryKeyValueCommand( String[] commandParameters ) throws CommandException
	{
		this();
		populateCommandParameters( commandParameters );
	}

	/**
	 * Checks run in order: root key, path, value name, value type, value. The first failure
	 * throws, so fields after it keep their earlier values. Null or empty strings are rejected,
	 * and root key or type errors carry the inner message.
	 */
	public void validateParameters() throws CommandException
	{
		try
		{
			rootKey = validateRootKey( commandParameters[0].getValue() );
		}
		catch( CommandException e )
		{
			throw new CommandException( getName() + registryCommandStrings[18] + e.getMessage(), e );
		}

		path = commandParameters[1].getValue();
		if( path == null || path.equals( "" ) )
			throw new CommandException( getName() + registryCommandStrings[3] + registryCommandStrings[15] + registryCommandStrings[12] );

		valueName = commandParameters[2].getValue();
		if( valueName == null || valueName.equals( "" ) )
			throw new CommandException( getName() + registryCommandStrings[3] + registryCommandStrings[4] + registryCommandStrings[9] );

		try
		{
			valueType = validateValueType( commandParameters[3].getValue() );
		}
		catch( CommandException e )
		{
			throw new CommandException( getName() + registryCommandStrings[3] + e.getMessage(), e );
		}

		value = commandParameters[4].getValue();
		if( value == null || value.equals( "" ) )
			throw new CommandException( getName() + registryCommandStrings[3] + registryCommandStrings[2] + registryCommandStrings[9] );
	}

	public void execute() throws CommandException
	{
		// Validation runs again on every execute, so the fields match the current parameters
		// before the registry is touched.
		validateParameters();

		try
		{
			RegistryKey.initialize();

			RegistryKey regKey = new RegistryKey( rootKey, path );

			try
			{
				if( !regKey.exists() )
				{
					regKey.create();
					keyCreated = true;
				}
			}
			catch( RegistryException e )
			{
				throw e;
			}

			// A missing previous value is not an error; undo then removes the value set here
			try
			{
				// The old value is read before the write, so undo can put it back.
				oldRegValue = regKey.getValue( valueName );
			}
			catch( RegistryException e )
			{
			}

			regKey.setValue( new RegistryValue( valueName, valueType, value ) );

			// This is set only after the write succeeds, so a failed execute leaves undo with
			// nothing to do.
			executed = true;
		}
		catch(Exception e)
		{
			// Any failure, including the rethrown RegistryException, is wrapped with the root key,
			// path and value in its message.
			throw new CommandException( getName() + registryCommandStrings[7] + commandParameters[0].getValue() + registryCommandStrings[1] + commandParameters[1].getValue() + registryCommandStrings[10] + value + registryCommandStrings[14], e );
		}
	}

	public void undo() throws CommandException
	{
		if( executed )
		{
			try
			{
				RegistryKey regKey = new RegistryKey( rootKey, path );

				// Deleting a created key removes the written value with it, so no separate restore
				// is needed.
				if( keyCreated )
					regKey.delete();
				else
				{
					if( oldRegValue != null )
					{
						// The existence checks let undo pass quietly if the key has vanished since
						// execute.
						if( regKey.exists() )
							regKey.setValue( oldRegValue );
					}
					else if( regKey.exists() )
						regKey.deleteValue( valueName );
				}
			}
			catch( Exception e )
			{
				throw new CommandException( getName() + registryCommandStrings[0] + commandParameters[0].getValue() + registryCommandStrings[8] + commandParameters[1].getValue() + "", e );
			}
		}
	}

	public String getName()
	{
		return registryCommandStrings[17];
	}

	public int getNumberOfParametersExpected()
	{
		return 5;
	}

	protected CommandParameter[] createNewCommandParameters()
	{
		// The slot order matches the indexes validateParameters reads. Root key and value type
		// carry allowed-value lists from the base class.
		CommandParameter[] commandParameters = new CommandParameter[getNumberOfParametersExpected()];
		commandParameters[0] = new CommandParameter( registryCommandStrings[13], WINDOWS_REGISTRY_ROOT_KEYS );
		commandParameters[1] = new CommandParameter( registryCommandStrings[16], null );
		commandParameters[2] = new CommandParameter( registryCommandStrings[6], null );
		commandParameters[3] = new CommandParameter( registryCommandStrings[11], WINDOWS_REGISTRY_VALUE_TYPES );
		commandParameters[4] = new CommandParameter( registryCommandStrings[5], null );
		return commandParameters;
	}

	// The first chunk has the given length; every following chunk is preceded by a length character.
	// Each chunk is XOR-masked with a seven-step cycle.
	private static int decodeStrings( String encoded, char firstLength, String[] target, int index )
	{
		int length = firstLength;
		// Starting at -1 lets the pre-increment put the first chunk at index 0. After each chunk,
		// pos lands on the next length character, which the increment then skips. With firstLength
		// 3, the chunk spans 0..2 and pos becomes 3; if that character is 4, the next chunk spans
		// 4..7.
		int pos = -1;
		while( true )
		{
			pos++;
			char[] chars = encoded.substring( pos, pos + length ).toCharArray();
			int i = 0;
			do
			{
				int mask;
				// The mask repeats every seven characters; index 8 gives 8 % 7 = 1, so mask 46.
				switch( i % 7 )
				{
					case 0: mask = 32; break;
					case 1: mask = 46; break;
					case 2: mask = 114; break;
					case 3: mask = 61; break;
					case 4: mask = 100; break;
					case 5: mask = 113; break;
					default: mask = 108; break;
				}
				chars[i] = (char)( chars[i] ^ mask );
				i++;
			}
			while( i < chars.length );
			target[index++] = new String( chars ).intern();
			pos += length;
			// Returns the next free slot, which the static block passes to the second call.
			if( pos >= encoded.length() )
				return index;
			length = encoded.charAt( pos );
		}
	}
}
