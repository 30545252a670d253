package nz.co.aldazo.hms2.commandline;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

import nz.co.aldazo.hms2.exception.CommandLineException;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteStreamHandler;
import org.apache.commons.exec.PumpStreamHandler;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Executes system commands using the Apache Commons Exec package.
 *
 */
public class ApacheCommandLineRunner implements CommandLineRunner
{
	/** The string table used by this class. */
	private static final String[] strings;

	static
	{
		// Decode the string table, chunk by chunk; each chunk after the first is preceded by its length
		String[] decoded = new String[6];
		int count = 0;
		String[] parts = { "", "" };
		int[] firstLengths = { 5, 5 };
		int[] keys = { 113, 32 };
		int[] mask = { 31, 38, 62, 92, 127, 109, 118 };
		for (int part = 0; part < parts.length; part++)
		{
			String encoded = parts[part];
			int encodedLength = encoded.length();
			int chunkLength = firstLengths[part];
			int position = -1;
			do
			{
				position++;
				char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
				int index = 0;
				do
				{
					chars[index] = (char) (chars[index] ^ (keys[part] ^ mask[index % 7]));
					index++;
				}
				while (index < chars.length);
				decoded[count++] = new String(chars).intern();
				position += chunkLength;
				if (position < encodedLength)
					chunkLength = encoded.charAt(position);
			}
			while (position < encodedLength);
		}
		strings = decoded;
	}

	/** The log. */
	private static final Logger log = LoggerFactory.getLogger(ApacheCommandLineRunner.class);	
	
	/** The error message inserted into the CommandLineException that is thrown on error. */
	private static final String ERROR_MESSAGE = strings[2];
	
	/** The standard input/output encoding. */
	private static final String IO_ENCODING = strings[4];
	
	/** The instance variable containing the output of the executed command. */
	private String output;
	
	/**
	 * Executes a system command and returns the exit value.
	 * 
	 * @param commandLine the executable to be run
	 * @param environmentVariables the arguments passed to the executable
	 * @return the exit value of the operating system
	 */
	public int runSystemCommand(String commandLine, String... environmentVariables) 
	{
		CommandLine command = createCommandLine(commandLine, environmentVariables);
		return runCommand(command);
	}
	
	/* (non-Javadoc)
	 * @see nz.co.aldazo.hms2.commandline.CommandLineRunner#getOutput()
	 */
	public String getOutput()
	{
		return output;
	}
	
	/**
	 * Creates an Apache CommandLine object.
	 * Each argument is added as it is, without quote handling.
	 *  
	 * @param command the command
	 * @param environmentVariables the arguments
	 * @return the CommandLine object
	 */
	private CommandLine createCommandLine(String command, String... environmentVariables)
	{
		CommandLine commandLine = new CommandLine(command);
		for (String argument: environmentVariables)
			commandLine.addArgument(argument, false);
		return commandLine;
	}
	
	/**
	 * Run the command.
	 *
	 * @param commandLine the command line
	 * @return the exit value
	 * @throws CommandLineException on error
	 */
	private int runCommand(CommandLine commandLine)
	{
		return runCommandLine(null, "", commandLine);
	}

	/**
	 * Run command line.
	 *
	 * @param directory the working directory, or null
	 * @param input the text passed to the standard input
	 * @param commandLine the command line
	 * @return the exit value
	 * @throws CommandLineException on error
	 */
	private int runCommandLine(File directory, String input, CommandLine commandLine) 
	{
		try	{	
			return executeCommand(directory, input, commandLine);
		}
		catch(IOException ioe) {
			throw new CommandLineException(ERROR_MESSAGE + commandLine.toString(), ioe);
		}
	}

	/**
	 * Execute the command and save the output.
	 *
	 * @param directory the working directory, or null
	 * @param input the text passed to the standard input
	 * @param commandLine the command line
	 * @return the exit value
	 * @throws IOException on errors instantiating or running the executor
	 */
	private int executeCommand(File directory, String input, CommandLine commandLine) throws IOException 
	{
		// Create output stream reference
		ByteArrayOutputStream stream = new ByteArrayOutputStream();

		// Create the default executor with the streamhandler
		DefaultExecutor executor = createExecutor(input, stream);
		
		// Log the command and set the working directory
		log.info(strings[3] + commandLine.toString());
		if (directory != null)
			executor.setWorkingDirectory(directory);
		
		// Get the exit value from the command
		int exitValue = executor.execute(commandLine);
		
		// Save the output
		saveOutput(stream);
		
		return exitValue;
	}
	
	/**
	 * Create the command executor and initialize its stream handler from the output stream as well as from the
	 * supplied input, if applicable. 
	 *
	 * @param input the text passed to the standard input
	 * @param stream the byte array output stream
	 * @return the default executor
	 * @throws IOException on resource error
	 */
	private DefaultExecutor createExecutor(String input, ByteArrayOutputStream stream) throws IOException 
	{
		// Create DefaultExecutor
		DefaultExecutor executor = new DefaultExecutor();
		// Any exit value is returned to the caller, not raised
		executor.setExitValues(null);
		
		// Create stream handler and set it in the executor
		executor.setStreamHandler(createStreamHandler(input, stream));
		return executor;
	}
	
	/**
	 * Creates the stream handler.
	 *
	 * @param input the text passed to the standard input
	 * @param stream the byte array output stream
	 * @return the execute stream handler
	 * @throws IOException on resource error
	 */
	private ExecuteStreamHandler createStreamHandler(String input, ByteArrayOutputStream stream) throws IOException 
	{
		// Create InputStream 
		ByteArrayInputStream byteArrayInputStream;
		try	{
			// Without input only the output is pumped
			if (StringUtils.isBlank(input)) {
				return new PumpStreamHandler(stream);
			}
			
			// Read contents into stream
			String inputWithNewline = input + "\n";
			byteArrayInputStream = new ByteArrayInputStream(inputWithNewline.getBytes(IO_ENCODING));
			log.info(strings[1] + input.length() + strings[5]);
			return  new PumpStreamHandler(stream, null,  byteArrayInputStream);		
		} catch (IOException e) {
			throw e;
		}
	}

	/**
	 * Instantiate the output from the stream.
	 *
	 * @param stream the byte array output stream
	 */
	private void saveOutput(ByteArrayOutputStream stream) 
	{
		output = stream.toString();
		log.info(output);
	}
}
