/*
 * Starts and stops a server process, either as an installed system service through ServiceManager
 * or as an in-process application through ApplicationAdmin. The constructor probes the service
 * state once and caches it in two flags. startQuantum relies on those cached flags, while
 * stopQuantum probes again first. Every debug text, the server name and the log file name come
 * from a string table built when the class loads. When ServiceException.trackLaunches is set,
 * starts advance the shared counter ApplicationAdmin.launchFlag.
 */
package nz.co.aldazo.hms2.client.quantumAdmin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;

import nz.co.aldazo.hms2.Debug;
import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.QuantumRepresentative;
import nz.co.aldazo.hms2.client.ServiceManager;
import nz.co.aldazo.hms2.client.exceptions.ServiceException;

public class QuantumAdmin  implements Serializable
{

	private static final long serialVersionUID = 1L;
	private static final String HMSONLINE_SERVER_NAME;
	private static final String LOG_FILE;
	/**
	 * Cached results of the most recent checkQuantumState call; startQuantum reads them without
	 * refreshing.
	 */
	private boolean serviceInstalled;
	private boolean runningAsNTService;

    public QuantumAdmin() throws Exception 
    {
        checkQuantumState();
    }

    private void checkQuantumState() throws Exception 
    {
        try 
        {
            serviceInstalled = ServiceManager.isServiceInstalled(HMSONLINE_SERVER_NAME);
            // This is true only when the service is both installed and started; the short-circuit
            // skips the status query for an uninstalled service.
            runningAsNTService = (serviceInstalled && ServiceManager.isServiceStarted(HMSONLINE_SERVER_NAME));
            // The message joins entries 3 and 4, with entry 10 inserted between them only when the
            // service is not running.
            Debug.debug((new StringBuilder()).append(quantumMessages[3]).append(runningAsNTService ? "" : quantumMessages[10]).append(quantumMessages[4]).toString());
        }
        catch (final Exception ex) 
        {
            throw ex;
        }
    }

    /**
     * This method should only be called after checkQuantumState() has run.
     */
    public void startQuantum() throws Exception 
    {
        int launchFlag = ApplicationAdmin.launchFlag;
        // The service is started only when it is installed but stopped; every other case,
        // including an already running service, takes the in-process branch.
        if (serviceInstalled && (!runningAsNTService)) 
        {
            try 
            {
                Debug.debug(quantumMessages[0]);
                ServiceManager.startService(HMSONLINE_SERVER_NAME);
            }
            catch (final Exception e) 
            {
                Debug.debug(quantumMessages[8], e);
                throw e;
            }
        }
        else 
        {
            Debug.debug(quantumMessages[9]);
            final OutputStream out = getLogOutStream();
            // The same log stream is passed as both arguments.
            ApplicationAdmin.startApplication(out, out);
        }
        // This is reached only if neither branch threw, so a failed start never advances the
        // counter.
        if (ServiceException.trackLaunches)
        {
            launchFlag++;
            ApplicationAdmin.launchFlag = launchFlag;
        }
    }

    public void stopQuantum() throws Exception 
    {
        // The counter is read before the recheck; a nonzero value means an earlier start was
        // recorded.
        final int launchFlag = ApplicationAdmin.launchFlag;
        // Recheck the service state before stopping.
        checkQuantumState();
        if (runningAsNTService) 
        {
            try 
            {
                Debug.debug(quantumMessages[11]);
                // The service name here comes from entry 1 of the table.
                ServiceManager.stopService(quantumMessages[1]);
            }
            catch (final Throwable e) 
            {
                Debug.debug(quantumMessages[2], e);
                throw e;
            }
        }
        else if (ApplicationAdmin.isApplicationRunning()) 
        {
            Debug.debug(quantumMessages[5]);
            ApplicationAdmin.stopApplication();
            if (launchFlag != 0)
            {
                Debug.debug(quantumMessages[13]);
            }
        }
        else
        {
            Debug.debug(quantumMessages[13]);
        }
        try 
        {
            // Every stop path waits ten seconds, and an interrupt simply ends the wait early.
            Thread.sleep(10000L);
        }
        catch (final InterruptedException e) {}
    }

    private OutputStream getLogOutStream() throws IOException 
    {
        // The file name is table entry 12, placed under the log directory.
        final String path = (new StringBuilder()).append(QuantumRepresentative.getLogDir()).append(File.separator).append(quantumMessages[12]).toString();
        final File file = FileUtils.getFixedPath(path);
        // 0x3e8000 is 4,096,000 bytes. A 5,000,000-byte log is truncated and rewritten, while a
        // 1,000,000-byte log is appended to. The fixed-path File is used only for this size check;
        // the stream opens the unfixed path.
        if (file.length() > 0x3e8000L) 
            return new FileOutputStream(path, false);
        else
            return new FileOutputStream(path, true);
    }
   
    private static final String[] quantumMessages;
    
    // Decodes the message table: each block holds length-prefixed chunks XOR-ed with a 7-char key.
    static
    {
        // There are fourteen slots, matching indexes 0 to 13 used above.
        final String[] messages = new String[14];
        int index = 0;
        String data = "";
        int dataLength = data.length();
        // The first chunk of the first block is 70 characters long.
        int chunkLength = 'F';
        int pos = -1;
        boolean secondBlock = false;
        while (true)
        {
            pos++;
            final char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
            int j = 0;
            do
            {
                int key;
                // The key cycles through seven values by position within the chunk, restarting at
                // zero for each chunk.
                switch (j % 7)
                {
                case 0:
                    key = 67;
                    break;
                case 1:
                    key = 72;
                    break;
                case 2:
                    key = 39;
                    break;
                case 3:
                    key = 56;
                    break;
                case 4:
                    key = 21;
                    break;
                case 5:
                    key = 63;
                    break;
                default:
                    key = 22;
                    break;
                }
                chars[j] = (char) (chars[j] ^ key);
                j++;
            }
            while (j < chars.length);
            messages[index++] = new String(chars).intern();
            // pos now points at the length character of the next chunk, which the pos++ at the top
            // of the loop skips over.
            pos += chunkLength;
            if (pos < dataLength)
            {
                chunkLength = data.charAt(pos);
                continue;
            }
            if (secondBlock)
                break;
            // After the first block is used up, the second block is read once with an initial
            // chunk length of 18, and then the loop ends.
            data = "";
            dataLength = data.length();
            chunkLength = '\u0012';
            pos = -1;
            secondBlock = true;
        }
        // The final static fields can only be assigned once the table is complete.
        quantumMessages = messages;
        LOG_FILE = quantumMessages[7];
        HMSONLINE_SERVER_NAME = quantumMessages[6];
    }
    
}
