/*
 * This install action stops a Windows service and then removes it through a wrapper, moving the
 * installer progress from 0 to 100. performUninstall reads the service name and description from
 * the context and builds a map from service names to system property names. It then runs
 * stopRunningService and removeService in that order, and the second runs only if the first
 * succeeds. Each step records its outcome by setting the system property mapped to the service,
 * and reports failures through the progress interface instead of throwing. The progress, service
 * name and description are instance state, set at the start of each run and read by the helpers.
 */
package nz.co.aldazo.hms2.install4j.installation;

import com.install4j.api.actions.AbstractInstallAction;
import com.install4j.api.context.Context;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.ProgressInterface;

import java.util.HashMap;
import java.util.Map;

import nz.co.aldazo.hms2.client.ServiceManager;
import nz.co.aldazo.hms2.install4j.handlers.DelayHandler;
import nz.co.aldazo.hms2.install4j.handlers.InstallUtil;

/**
 * Stops and then removes an NT service, waiting between the steps.
 * 
 */
public class UninstallNTServiceInstallationAction extends AbstractInstallAction
{

    private String serviceName;
    private String serviceDesc;
    /**
     * Taken from the context at the start of each run; every progress and status helper uses it,
     * so none of them may run before performUninstall sets it.
     */
    private ProgressInterface progress;
    /**
     * Supplies every pause; the second constructor lets a caller pass its own handler.
     */
    private final DelayHandler delayHandler;
    /**
     * Maps each of the two known service names to the system property that records its state; it
     * is rebuilt on every run.
     */
    private Map<String, String> serviceNameMap;
    private static final String[] TEXTS;

    static
    {
        // Twenty-four slots, filled by the two decode calls in order, the second continuing at the
        // index the first returns.
        String[] texts = new String[24];
        int count = decode("", '\u0018', texts, 0);
        decode("", '#', texts, count);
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
        int partLength = firstLength;
        int pos = 0;
        while (true)
        {
            char[] chars = packed.substring(pos, pos + partLength).toCharArray();
            for (int k = 0; k < chars.length; k++)
            {
                chars[k] ^= mask(k);
            }
            target[count++] = new String(chars).intern();
            pos += partLength;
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
        switch (index % 7)
        {
            case 0:
                return 31;
            case 1:
                return 115;
            case 2:
                return 114;
            case 3:
                return 97;
            case 4:
                return 51;
            case 5:
                return 90;
            default:
                return 80;
        }
    }

    public UninstallNTServiceInstallationAction()
    {
        this(new DelayHandler());
    }

    public UninstallNTServiceInstallationAction(DelayHandler delayHandler)
    {
        this.delayHandler = delayHandler;
    }

    public boolean install(InstallerContext context)
    {
        InstallUtil.logUpdate(TEXTS[14] + this.getClass().getName());
        boolean result = performUninstall(context);
        InstallUtil.logUpdate(TEXTS[13] + this.getClass().getName());
        return result;
    }

    private boolean performUninstall(InstallerContext context)
    {
        progress = context.getProgressInterface();
        setProgressPercent(0);
        readServiceConfig(context);
        initServiceNameMap();
        // Short-circuit: if stopping fails, removal is never tried and false is returned.
        return stopRunningService(context) && removeService(context);
    }
    
    private void initServiceNameMap() {
        serviceNameMap = new HashMap<String, String>();
        serviceNameMap.put(TEXTS[4], TEXTS[1]);
        serviceNameMap.put(TEXTS[19], TEXTS[21]);
    }

    /**
     * Returns true when the service is not installed, is not running, or stops successfully; any
     * Throwable is shown as an install error and gives false.
     */
    private boolean stopRunningService(InstallerContext context)
    {
        try
        {
            setProgressPercent(10);
            if (!ServiceManager.isServiceInstalled(serviceName))
            {
                // Nothing to do
                return true;
            }
            
            if (ServiceManager.isServiceStarted(serviceName))
            {
                stopServiceAndWait(context);
                // Set only when the service was running; a service name outside the map gives a
                // null key, and the resulting exception is caught below and turned into false.
                System.setProperty(serviceNameMap.get(serviceName), TEXTS[6]);
            }
            return true;
        }
        catch (Throwable t)
        {
            showInstallError(context, t);
            return false;
        }
    }

    private boolean removeService(InstallerContext context)
    {
        try
        {
            // Progress jumps to 50 here; the wait loop in uninstallWrapperService raises it in
            // steps of 10 up to 90, and it is then set to 100.
            setProgressPercent(50);
            if (ServiceManager.isServiceInstalled(serviceName))
            {
                uninstallWrapperService(context);
            }
            setProgressPercent(100);
            // Pauses two seconds after removal before recording the result in the system property.
            delayLong();
            System.setProperty(serviceNameMap.get(serviceName), TEXTS[10]);
            return true;
        }
        catch (Throwable t)
        {
            showRemoveError(context, t);
            return false;
        }
    }

    /**
     * Picks the removal routine by comparing the service name with two fixed names, then polls the
     * service manager while it still reports the service as installed.
     */
    private void uninstallWrapperService(InstallerContext context) throws Exception
    {
        boolean flag=MacVersion.breakFlag;;
        setStatusText(TEXTS[11] + serviceName + TEXTS[3]);
        try
        {
            removal:
            {
                if (isHmsService())
                {
                    uninstallHmsService(context);
                    if(!flag)break removal;
                }
                if (isQuantumService())
                {
                    uninstallQuantumService(context);
                }
            }
        }
        catch (Exception e)
        {
            throw e;
        }

        while (ServiceManager.isServiceInstalled(serviceName))
        {
            // Each pass pauses and, when progress is below 90, moves it up by 10.
            advanceProgressTo(context, 90);
            if(flag)break;
        }
        setStatusText(serviceName + TEXTS[9]);
    }

    /**
     * Asks the service manager to stop the service, then polls isServiceStopped; between checks
     * progress climbs from 10 toward 40 in steps of 10.
     */
    private void stopServiceAndWait(InstallerContext context) throws Exception
    {
        setStatusText(TEXTS[23] + serviceName + TEXTS[15]);
        boolean flag=MacVersion.breakFlag;;
        ServiceManager.stopService(serviceName);
        while (!ServiceManager.isServiceStopped(serviceName))
        {
            advanceProgressTo(context, 40);
            if(flag)break;
        }
        setStatusText(serviceName + TEXTS[8]);
       
       
    }

    private void uninstallHmsService(InstallerContext context) throws Exception
    {
        // The wrapper name is read from a context variable, and the call is followed by a
        // half-second pause.
        ServiceManager.uninstallHMSServiceWithWrapper(getWrapperName(context));
        delayShort();
    }

    private void uninstallQuantumService(InstallerContext context) throws Exception
    {
        ServiceManager.uninstallQuantumWithWrapper(getWrapperName(context));
        delayShort();
    }

    private String getWrapperName(InstallerContext context)
    {
        return (String)context.getVariable(TEXTS[7]);
    }

    private boolean isQuantumService()
    {
        return serviceName.equals(TEXTS[20]);
    }

    private boolean isHmsService()
    {
        return serviceName.equals(TEXTS[17]);
    }

    private void showInstallError(InstallerContext context, Throwable t)
    {
        try
        {
            InstallUtil.displayErrorMessage(progress, InstallUtil.isUnattended(context), buildInstallErrorMessage(t));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * The first line puts fixed texts around the service name; the second line is the throwable's
     * message, which can be null.
     */
    private String[] buildInstallErrorMessage(Throwable t)
    {
        return new String[] { TEXTS[18] + serviceName + TEXTS[2], t.getMessage() };
    }

    /**
     * Reads the data needed for the installation from the install4j <code>context</code>.
     * 
     * @param context
     *            Install4j <code>InstallerContext</code>.
     */
    private void readServiceConfig(InstallerContext context)
    {
        serviceName = getRequiredVariable(context, TEXTS[5]);
        serviceDesc = getRequiredVariable(context, TEXTS[12]);
    }

    /**
     * Display the removal error on the <code>progress</code>.
     * 
     * @param context
     *            Install4j <code>InstallerContext</code>.
     * @param t
     *            The <code>Throwable</code> reason.
     */
    private void showRemoveError(InstallerContext context, Throwable t)
    {
        try
        {
            InstallUtil.displayErrorMessage(progress, InstallUtil.isUnattended(context), buildRemoveErrorMessage(t));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Build error message with specific reason of failure.
     * 
     * @param t
     *            The <code>Throwable</code> reason.
     * @return Error Message to display.
     */
    private String[] buildRemoveErrorMessage(Throwable t)
    {
        // Unlike the install error, this message names the service description rather than the
        // service name.
        return new String[] { TEXTS[0] + serviceDesc + "", t.getMessage() };
    }

    private void setProgressPercent(int percent)
    {
        progress.setPercentCompleted(percent);
    }

    private void setStatusText(String text)
    {
        progress.setStatusMessage(text);
    }

    private String getRequiredVariable(InstallerContext context, String variableName)
    {
        // A missing variable shows an error but this method still returns null; no exception
        // leaves it, so the run continues with a null value.
        String value = (String)context.getVariable(variableName);
        if (value == null)
        {
            try
            {
                InstallUtil.displayErrorMessage(InstallUtil.isUnattended(context), variableName + TEXTS[22] + variableName
                        + TEXTS[16]);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return value;
    }

    /**
     * Advancing the <code>ProgressInterface</code> towards a given value <code>progressValue</code>.
     * 
     * @param context
     *            Install4j <code>Context</code>.
     * @param progressValue
     *            The percentage value to move the <code>ProgressInterface</code> to.
     */
    private void advanceProgressTo(Context context, int progressValue)
    {
        boolean flag=MacVersion.breakFlag;;
        // In unattended mode a half-second pause comes first.
        if (InstallUtil.isUnattended(context))
        {
            delayShort();
            if(!flag)return;
        }
        // Each call adds at most 10 points; from 10 toward 40, successive calls give 20, 30 and
        // 40, after which nothing changes.
        int currentValue = progress.getPercentCompleted();
        if (currentValue < progressValue)
        {
            delayShort();
            currentValue += 10;
            progress.setPercentCompleted(currentValue);
        }
    }

    private void delayLong()
    {
        // Two-second pause, used once after removal.
        delayHandler.delayInSeconds(2.0);
    }

    private void delayShort()
    {
        // Half-second pause, used after each uninstall call and inside the progress loops.
        delayHandler.delayInSeconds(.5);
    }

}
