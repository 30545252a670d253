package nz.co.aldazo.hms2.commandline;

public interface CommandLineRunner 
{
	/**
	 * Executes a system command and returns the exit value.
	 * 
	 * @param commandLine the command line
	 * @return the exit value of the operating system
	 */
	public int runSystemCommand(String commandLine, String... environmentVariables);

	/**
	 * Gets the output.
	 *
	 * @return the output
	 */
	public String getOutput();
}
