package nz.co.aldazo.hms2.client.helpers;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import nz.co.aldazo.hms2.client.exceptions.ServiceException;

import org.apache.commons.io.IOUtils;

/**
 * Runs Windows commands for the service manager.
 */
public class WindowsExecHelper
{
    public WindowsExecHelper()
    {
        super();
    }

    /**
     * Run a command line and wait for it to finish.
     *
     * @param command The command line.
     * @return The standard output of the command.
     * @throws ServiceException if the command cannot be run or exits with an error code.
     */
    public String runCommand(final String command) throws ServiceException
    {
        try
        {
            final Process process = Runtime.getRuntime().exec(command);
            // Closing standard input tells the command that no input will come, so a command that
            // reads input does not wait for it.
            process.getOutputStream().close();
            final String stdout = read(process.getInputStream());
            final String stderr = read(process.getErrorStream());
            final int exitCode = process.waitFor();

            if (exitCode != 0)
            {
                // The error output comes before the standard output in the message.
                throw new ServiceException("Command failed with exit code " + exitCode + ": " + stderr + stdout);
            }

            return stdout;
        }
        catch (IOException e)
        {
            throw new ServiceException(e);
        }
        catch (InterruptedException e)
        {
            // Restore the interrupt flag so callers further up still see the interruption after it
            // is wrapped.
            Thread.currentThread().interrupt();
            throw new ServiceException(e);
        }
    }

    private String read(final InputStream stream) throws IOException
    {
        try
        {
            return IOUtils.toString(stream, Charset.defaultCharset());
        }
        finally
        {
            // The stream is closed even when reading fails.
            stream.close();
        }
    }
}
