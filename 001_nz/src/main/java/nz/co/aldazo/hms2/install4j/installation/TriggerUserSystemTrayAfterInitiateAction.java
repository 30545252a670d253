/*
 * On Windows, during an unattended upgrade, this install action reads a base directory and a mode
 * from the installer context. It deletes a trigger file under that directory when a named service
 * is installed or the mode equals a fixed text. Log lines and variable names come from TEXTS,
 * which the static block fills once through decode and mask. The action logs its entry and exit.
 * It returns false only when one of the two context variables is missing or blank; any other
 * failure is logged and it still returns true.
 */
package nz.co.aldazo.hms2.install4j.installation;

import com.install4j.api.Util;
import com.install4j.api.actions.AbstractInstallAction;
import com.install4j.api.context.InstallerContext;

import java.io.File;

import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.client.ServiceManager;
import nz.co.aldazo.hms2.install4j.handlers.InstallUtil;

public class TriggerUserSystemTrayAfterInitiateAction extends AbstractInstallAction
{

    /**
     * Holds the log texts, context variable names and service name; each index is fixed by the
     * order in which decode stores the parts.
     */
    private static final String[] TEXTS;

    static
    {
        // Thirteen slots; if the two decode calls produced more parts, storing them would throw
        // ArrayIndexOutOfBoundsException.
        String[] texts = new String[13];
        // The second call starts at the index the first call returns, so its parts follow the
        // first call's parts in TEXTS.
        int count = decode("", '/', texts, 0);
        decode("", '\u001b', texts, count);
        TEXTS = texts;
    }

    /**
     * Splits the packed text into length-prefixed parts, unmasks each part and stores it in <code>target</code>
     * starting at <code>count</code>.
     * 
     * @return the next free index in <code>target</code>.
     */
    private static int decode(String packed, int firstLength, String[] target, int count)
    {
        // The caller gives the first part's length; every later length is read from the char just
        // before that part.
        int partLength = firstLength;
        int pos = 0;
        while (true)
        {
            char[] chars = packed.substring(pos, pos + partLength).toCharArray();
            for (int k = 0; k < chars.length; k++)
            {
                // The key depends on the position inside the current part, because k restarts at 0
                // for each part; a three-char part is XORed with 62, 54 and 75.
                chars[k] ^= mask(k);
            }
            target[count++] = new String(chars).intern();
            pos += partLength;
            // The loop ends only once pos reaches the end, so the packed text has to alternate
            // exactly between a length char and a part.
            if (pos >= packed.length())
            {
                return count;
            }
            partLength = packed.charAt(pos);
            pos++;
        }
    }

    private static int mask(int index)
    {
        // Keys repeat every seven positions; for example, index 9 falls into case 2 and gets 75.
        switch (index % 7)
        {
            case 0:
                return 62;
            case 1:
                return 54;
            case 2:
                return 75;
            case 3:
                return 123;
            case 4:
                return 60;
            case 5:
                return 80;
            default:
                return 119;
        }
    }

    /* (non-Javadoc)
     * @see com.install4j.api.actions.AbstractInstallAction#install(com.install4j.api.context.InstallerContext)
     */
    @Override
    public boolean install(InstallerContext context)
    {
        InstallUtil.logUpdate(TEXTS[7]+this.getClass().getName());

        if (Util.isWindows())
        {
            // Only proceed on an unattended upgrade installation.
            boolean runKeyTrigger = InstallUtil.isUnattended(context) && InstallUtil.isInstallationUpgrade(context);
            if (runKeyTrigger)
            {
                try
                {
                    String baseDir = (String)context.getVariable(TEXTS[9]);
                    // A null or blank base directory stops the action with false, after logging
                    // the error and the exit line.
                    if (baseDir == null || baseDir.trim().equals(""))
                    {
                        InstallUtil.loggingUpdateError(TEXTS[6]);
                        InstallUtil.logUpdate(TEXTS[1]+this.getClass().getName());
                        return false;
                    }
                    String modeValue = (String)context.getVariable(TEXTS[5]);
                    if (modeValue == null || modeValue.trim().equals(""))
                    {
                        InstallUtil.loggingUpdateError(TEXTS[0]);
                        InstallUtil.logUpdate(TEXTS[10]+this.getClass().getName());
                        return false;
                    }
                    // Remove the trigger file only if the service is installed or the mode matches.
                    if (InstallUtil.isUnattended(context) && (ServiceManager.isServiceInstalled(TEXTS[11]) || modeValue.equals(TEXTS[8])))
                    {
                        File triggerFileHandle = FileUtils.getFixedPath(baseDir, TEXTS[3]);
                        try
                        {
                            // Logs the resolved path and whether the file exists before any delete
                            // is tried.
                            InstallUtil.logUpdate(TEXTS[12]+triggerFileHandle.getAbsolutePath()+TEXTS[2]+triggerFileHandle.exists()+"");
                            if (triggerFileHandle.exists())
                            {
                                // The delete result is only logged; a failed delete does not
                                // change what install returns.
                                boolean flagDeleteRes = triggerFileHandle.delete();
                                InstallUtil.logUpdate(TEXTS[4]+flagDeleteRes);    
                            }
                        }
                        catch (Exception e1)
                        {
                            throw e1;
                        }    
                    }
                }
                catch (Exception e)
                {
                    // Exceptions from the steps above are reported through the update error log
                    // and swallowed, so the action still reaches the exit log and returns true.
                    try
                    {
                        InstallUtil.loggingUpdateError(e.getMessage());
                    }
                    catch (Exception e1)
                    {
                        e1.printStackTrace();
                    }
                }
            }
        }
        InstallUtil.logUpdate(TEXTS[10]+this.getClass().getName());
        return true;
    }

}
