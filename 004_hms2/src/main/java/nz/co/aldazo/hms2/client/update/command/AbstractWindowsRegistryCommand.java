/*
 * Converts the text of registry-command parameters into the registry library's RootKey and
 * ValueType constants, and rejects null, empty or unmatched input with a CommandException. Every
 * string the class uses comes from one 45-entry table that the static block builds once at class
 * load: parameter names, accepted names, comparison keys and error messages. So the fields and
 * both methods depend on that block finishing. The two lists of accepted names are joined into the
 * error messages when no match is found.
 */
package nz.co.aldazo.hms2.client.update.command;

import java.util.Arrays;

import ca.beq.util.win32.registry.RootKey;
import ca.beq.util.win32.registry.ValueType;

import nz.co.aldazo.hms2.exception.CommandException;

abstract class AbstractWindowsRegistryCommand extends AbstractCommand
{

	/**
	 * Entries are read by fixed index everywhere below, so changing the order of the table changes
	 * every constant and comparison in the class.
	 */
	private static final String[] decodedStrings;
	static
	{
		// The capacity is fixed at 45, so producing more chunks than that would throw
		// ArrayIndexOutOfBoundsException.
		String[] decodedStringsTemp = new String[45];
		int decodedStringsTempIndex = 0;
		String secrets = "";
		int length = 0;
		// The position starts at -1 because each pass increments it before reading, so the first
		// chunk starts at 0; growL is the current chunk's length.
		int growPos = -1;
		int growL = 13;
		char b1Char = 0;
		// At -1 the default branch handles the end of the first source; once that source runs out
		// it becomes 0, and case 0 ends the loop when the second source runs out.
		int mapMode = -1;
		// Each encoded chunk is preceded by its length (the first chunk's length is fixed)
		// and is XOR-decoded with a key that repeats every 7 characters.
		decode: do
		{

			// The increment steps past the length character that sits in front of every chunk
			// after the first one.
			growPos += 1;
			String chunk = secrets.substring( growPos, growPos + growL );

			char[] chunkChars = chunk.toCharArray();
			int chunkCharsLen = chunkChars.length;

			int decoding = 0;
			do
			{

				char oldDecChar = chunkChars[decoding];

				// The key index restarts for each chunk, so for example the character at index 8
				// of a chunk uses key slot 1.
				int di = decoding % 7;
				switch( di )
				{
					case 0:
						b1Char = 114;
						break;

					case 1:
						b1Char = 121;
						break;

					case 2:
						b1Char = 52;
						break;

					case 3:
						b1Char = 38;
						break;

					case 4:
						b1Char = 72;
						break;

					case 5:
						b1Char = 12;
						break;

					case 6:
						b1Char = 124;
						break;
				}

				// XOR with the same key character is its own inverse.
				char dec = (char) (oldDecChar ^ b1Char);
				chunkChars[decoding] = dec;

				decoding += 1;

			}
			while( decoding < chunkCharsLen );

			String s = new String( chunkChars ).intern();
			switch( mapMode )
			{
				default:
					decodedStringsTemp[decodedStringsTempIndex++] = s;

					// After a chunk, growPos points at the next length character and its char code
					// becomes the next chunk's length; for example, a 13-character chunk read from
					// index 0 leaves growPos at 13, and the next chunk then starts at 14.
					growPos += growL;
					if( growPos < length )
					{
						growL = secrets.charAt( growPos );
					}
					else
					{
						mapMode += 1;
						secrets = "";
						length = secrets.length();
						growL = 17;
						growPos = -1;
					}
					break;

				case 0:
					decodedStringsTemp[decodedStringsTempIndex++] = s;

					growPos += growL;
					if( growPos < length )
					{
						growL = secrets.charAt( growPos );
					}
					else
					{
						break decode;
					}
					break;
			}
		}
		while( true );

		// The final constants are assigned only after the loop ends, because they read entries
		// that the loop fills.
		decodedStrings = decodedStringsTemp;
		COMMAND_PARAMETER_PATH = decodedStrings[28];
		COMMAND_PARAMETER_VALUE_TYPE = decodedStrings[11];
		COMMAND_PARAMETER_ROOT_KEY = decodedStrings[23];
		COMMAND_PARAMETER_VALUE_NAME = decodedStrings[32];
		COMMAND_PARAMETER_VALUE = decodedStrings[15];
		WINDOWS_REGISTRY_ROOT_KEYS = new String[] { decodedStrings[37], decodedStrings[19], decodedStrings[43],
				decodedStrings[2], decodedStrings[12] };
		WINDOWS_REGISTRY_VALUE_TYPES = new String[] { decodedStrings[39], decodedStrings[21], decodedStrings[17],
				decodedStrings[14], decodedStrings[10], decodedStrings[1], decodedStrings[36], decodedStrings[13],
				decodedStrings[44], decodedStrings[0], decodedStrings[29], decodedStrings[31] };
	}

	private static final long serialVersionUID = -6186717816208004834L;

	static final String COMMAND_PARAMETER_ROOT_KEY;
	static final String COMMAND_PARAMETER_PATH;
	static final String COMMAND_PARAMETER_VALUE_NAME;
	static final String COMMAND_PARAMETER_VALUE_TYPE;
	static final String COMMAND_PARAMETER_VALUE;
	static final String WINDOWS_REGISTRY_ROOT_KEYS[];

	static final String WINDOWS_REGISTRY_VALUE_TYPES[];

	/**
	 * Matching uses exact, case-sensitive equals against seven table entries in turn and returns
	 * the first hit; any other text throws.
	 */
	public RootKey validateRootKey( String rootKey ) throws CommandException
	{
		if( rootKey == null || rootKey.equals( "" ) )
		{
			throw new CommandException( decodedStrings[38] );
		}
		if( decodedStrings[40].equals( rootKey ) )
		{
			return RootKey.HKEY_CLASSES_ROOT;

		}
		if( decodedStrings[20].equals( rootKey ) )
		{
			return RootKey.HKEY_CURRENT_CONFIG;

		}
		if( decodedStrings[34].equals( rootKey ) )
		{
			return RootKey.HKEY_CURRENT_USER;

		}
		if( decodedStrings[4].equals( rootKey ) )
		{
			return RootKey.HKEY_DYN_DATA;

		}
		if( decodedStrings[18].equals( rootKey ) )
		{
			return RootKey.HKEY_LOCAL_MACHINE;

		}
		if( decodedStrings[3].equals( rootKey ) )
		{
			return RootKey.HKEY_PERFORMANCE_DATA;

		}
		if( decodedStrings[7].equals( rootKey ) )
		{
			return RootKey.HKEY_USERS;

		}
		else
		{
			// The message is one table entry followed by the accepted list in Arrays.toString
			// form, such as "[a, b]".
			throw new CommandException( (new StringBuilder()).append( decodedStrings[33] ).append( Arrays
					.toString( WINDOWS_REGISTRY_ROOT_KEYS ) ).toString() );
		}
	}

	/**
	 * Works like validateRootKey, but maps twelve table entries onto ValueType constants.
	 */
	public ValueType validateValueType( String valueType ) throws CommandException
	{
		if( valueType == null || valueType.equals( "" ) )
		{
			throw new CommandException( decodedStrings[25] );
		}
		if( decodedStrings[42].equals( valueType ) )
		{
			return ValueType.REG_BINARY;

		}
		else
		{
			if( decodedStrings[8].equals( valueType ) )
			{
				return ValueType.REG_DWORD;

			}
			if( decodedStrings[22].equals( valueType ) )
			{
				return ValueType.REG_DWORD_BIG_ENDIAN;

			}
			if( decodedStrings[5].equals( valueType ) )
			{
				return ValueType.REG_DWORD_LITTLE_ENDIAN;

			}
			if( decodedStrings[30].equals( valueType ) )
			{
				return ValueType.REG_EXPAND_SZ;

			}
			if( decodedStrings[6].equals( valueType ) )
			{
				return ValueType.REG_FULL_RESOURCE_DESCRIPTOR;

			}
			if( decodedStrings[26].equals( valueType ) )
			{
				return ValueType.REG_LINK;

			}
			if( decodedStrings[27].equals( valueType ) )
			{
				return ValueType.REG_MULTI_SZ;

			}
			if( decodedStrings[16].equals( valueType ) )
			{
				return ValueType.REG_NONE;

			}
			if( decodedStrings[9].equals( valueType ) )
			{
				return ValueType.REG_RESOURCE_LIST;

			}
			if( decodedStrings[35].equals( valueType ) )
			{
				return ValueType.REG_RESOURCE_REQUIREMENTS_LIST;

			}
			if( decodedStrings[24].equals( valueType ) )
			{
				return ValueType.REG_SZ;

			}
			else
			{
				throw new CommandException( (new StringBuilder()).append( decodedStrings[41] ).append( Arrays
						.toString( WINDOWS_REGISTRY_VALUE_TYPES ) ).toString() );
			}
		}
	}

}
