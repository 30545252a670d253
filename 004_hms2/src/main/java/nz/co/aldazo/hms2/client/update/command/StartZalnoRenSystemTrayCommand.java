/*
 * Launches a tray program found next to the application's fixed path, and undoes the launch only
 * if the tray was not running before. execute records the prior running state, then starts the
 * executable directly on Windows NT-family systems or through a launcher command on Mac; other
 * systems start nothing. undo sends the tray a command only when this launch began it. Messages
 * and names come from a table that decodeStrings fills when the class loads.
 */
package nz.co.aldazo.hms2.client.update.command;

import java.io.File;
import java.text.MessageFormat;

import nz.co.aldazo.hms2.Environment;
import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.client.SystemTrayCommunicator;
import nz.co.aldazo.hms2.exception.CommandException;

import org.apache.commons.lang.SystemUtils;

public class StartZalnoRenSystemTrayCommand extends AbstractCommand
{
	private static final long serialVersionUID = -1282155989135859679L;
	/**
	 * Set by execute before launching; undo reads it to decide whether to act.
	 */
	private boolean isZalnoRenSystemTrayRunning = false;

	private static final String[] trayCommandStrings;
	static
	{
		// Seven slots filled by two calls; the second starts at the index the first returns.
		String[] decoded = new String[7];
		int count = 0;
		count = decodeStrings( "", (char)28, decoded, count );
		decodeStrings( "", (char)16, decoded, count );
		trayCommandStrings = decoded;
	}

	public StartZalnoRenSystemTrayCommand()
	{
		commandParameters = createNewCommandParameters();
	}

	public void validateParameters() throws CommandException
	{
	}

	public void execute() throws CommandException
	{
		try
		{
			isZalnoRenSystemTrayRunning = SystemTrayCommunicator.isZalnoRenSystemTrayRunning();

			String path = FileUtils.getFixedPath( "" ).getAbsoluteFile().getAbsolutePath() + File.separator + trayCommandStrings[2];

			if( Environment.isWindowsNTPlus() )
			{
				Runtime.getRuntime().exec( path );
			}
			else if( SystemUtils.IS_OS_MAC )
			{
				// The array form of exec passes the path as one argument, so spaces in it are not
				// split apart.
				String[] commands = new String[] {trayCommandStrings[1], path};
				Runtime.getRuntime().exec( commands );
			}
		}
		catch( Throwable e )
		{
			throw new CommandException( trayCommandStrings[4], e );
		}
	}

	public void undo() throws CommandException
	{
		// If the tray was already running, undo leaves it alone.
		if( !isZalnoRenSystemTrayRunning )
		{
			try
			{
				SystemTrayCommunicator.sendCommand( trayCommandStrings[5] );
			}
			catch( Throwable e )
			{
				// MessageFormat inserts one table string into the pattern held in another.
				throw new CommandException( MessageFormat.format( trayCommandStrings[6], trayCommandStrings[3] ), e );
			}
		}
	}

	public String getName()
	{
		return trayCommandStrings[0];
	}

	public int getNumberOfParametersExpected()
	{
		return 1;
	}

	protected CommandParameter[] createNewCommandParameters()
	{
		return createDummyCommandParameters();
	}

	// The first chunk has the given length; every following chunk is preceded by a length character.
	// Each chunk is XOR-masked with a seven-step cycle.
	private static int decodeStrings( String encoded, char firstLength, String[] target, int index )
	{
		// Same chunk layout as the registry command's decoder, but with its own seven-step mask
		// cycle.
		int length = firstLength;
		int pos = -1;
		while( true )
		{
			pos++;
			char[] chars = encoded.substring( pos, pos + length ).toCharArray();
			int i = 0;
			do
			{
				int mask;
				switch( i % 7 )
				{
					case 0: mask = 11; break;
					case 1: mask = 6; break;
					case 2: mask = 126; break;
					case 3: mask = 30; break;
					case 4: mask = 110; break;
					case 5: mask = 87; break;
					default: mask = 68; break;
				}
				chars[i] = (char)( chars[i] ^ mask );
				i++;
			}
			while( i < chars.length );
			target[index++] = new String( chars ).intern();
			pos += length;
			if( pos >= encoded.length() )
				return index;
			length = encoded.charAt( pos );
		}
	}
}
