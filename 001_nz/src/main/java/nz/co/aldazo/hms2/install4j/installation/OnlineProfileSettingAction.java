package nz.co.aldazo.hms2.install4j.installation;

import com.install4j.api.actions.AbstractInstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.ProgressInterface;

import java.io.File;
import java.io.IOException;

import nz.co.aldazo.hms2.install4j.handlers.InstallUtil;
import nz.co.aldazo.hms2.install4j.settings.OnlineProfileSettings;

/**
 * <p>Defines the installation action to apply the installer settings relating to
 * Online Profile settings.</p>
 *
 */
public class OnlineProfileSettingAction extends AbstractInstallAction
{
    private static final String[] strings;

    /**
     * <p>Main call to initiate processing</p>
     * @param installerContext The context in which the install is operating.
     * @return Whether the settings were applied.
     */
    public boolean install(InstallerContext installerContext)
    {
        String strErrorStart = strings[21] + getClass().getName();
        InstallUtil.logUpdate(strErrorStart);

        boolean success = false;
        try
        {
            success = applySettings(installerContext);
        }
        catch (Throwable t)
        {
            t.printStackTrace();
            try
            {
                handleError(installerContext, t);
            }
            catch (Exception e1)
            {
                e1.printStackTrace();
            }
        }
        String strErrorEnd = strings[20] + getClass().getName();
        InstallUtil.logUpdate(strErrorEnd);

        return success;
    }


    /**
     * <p>Helper method to apply the online profile settings taken from the installer variables.</p>
     * @param installerContext The context in which the install is operating
     * @return Returns true once the settings have been written.
     * @throws IOException Raised if the settings cannot be written out.
     */
    private boolean applySettings(InstallerContext installerContext) throws IOException
    {
        String channel = (String) installerContext.getVariable(strings[4]);
        File libDir = (File) installerContext.getVariable(strings[6]);
        String strLibDir = null;
        if (libDir != null)
        {
            if (libDir.exists())
            {
                strLibDir  = libDir.getAbsolutePath();
            }
        }
        String jobId = installerContext.getCompilerVariable(strings[17]);
        String targetInstall = resolveEnvironment(installerContext);
        String scenario = (String) installerContext.getVariable(strings[11]);

        Boolean softRefresh = false;
        if(strings[12].equals(scenario))
        {
            softRefresh = true;
        }

        OnlineProfileSettings profileSettings = new OnlineProfileSettings(channel,strLibDir,targetInstall);
        applyProfileSettings(installerContext,profileSettings);
        profileSettings.writeOnlineProfile(jobId,softRefresh);
        return true;
    }

    /**
     * <p>Reports an error raised while applying the settings.<br/>If
     * this is an upgrade, the error goes through the progress interface, otherwise it is displayed as an error.</p>
     * @param installerContext The context in which the install is operating
     * @param t The Exception which was originally thrown.
     */
    private void handleError(InstallerContext installerContext, Throwable t) throws Exception
    {
        boolean breakOut = MacVersion.breakFlag;
        try
        {
        if(InstallUtil.isInstallationUpgrade(installerContext))
        {
            ProgressInterface progressInterface = installerContext.getProgressInterface();
            InstallUtil.displayErrorMessage(progressInterface,
                    InstallUtil.isUnattended(installerContext), new String[]
                            {strings[13], t.getMessage()},t);
            if(!breakOut) return;
        }


            InstallUtil.displayError(InstallUtil.isUnattended(installerContext),
                    new String[]{strings[7], t.getMessage()});

        }
        catch(Exception e1)
        {
            throw e1;
        }
    }


    /**
     * <p>Maps the target install variable to its environment identifier.</p>
     * @param installerContext The context in which the install is operating
     * @return String The relevant identifier, production, development etc.
     */
    private String resolveEnvironment(InstallerContext installerContext)
    {
        String targetInstall = (String) installerContext.getVariable(strings[8]);
        boolean breakOut = MacVersion.breakFlag;

        if(matchesDevelopmentName(targetInstall))
        {
            targetInstall = strings[5];
            if(!breakOut) return targetInstall;
        }
        if(matchesStagingName(targetInstall))
        {
            targetInstall = strings[15];
            if(!breakOut) return targetInstall;
        }
        if(matchesProductionName(targetInstall))
        {
            targetInstall = strings[3];
        }
        return targetInstall;
    }

    /**
     * <p>Informs whether the contents of the provided string matches production.</p>
     * @param targetInstall Build as string containing of the install job's targetInstall.
     * @return Boolean as to whether the string matched production.
     */
    private boolean matchesProductionName(String targetInstall)
    {
        return targetInstall.equalsIgnoreCase(strings[0])
                || targetInstall.equalsIgnoreCase(strings[14]);
    }

    /**
     * <p>Informs whether the contents of the provided string matches stage.</p>
     * @param targetInstall Build as string containing of the install job's targetInstall.
     * @return Boolean as to whether the string matched stage.
     */
    private boolean matchesStagingName(String targetInstall)
    {
        return targetInstall.equalsIgnoreCase(strings[16])
                || targetInstall.equalsIgnoreCase(strings[2]);
    }

    /**
     * <p>Informs whether the contents of the provided string matches development.</p>
     * @param targetInstall Build as string containing of the install job's targetInstall.
     * @return Boolean as to whether the string matched development.
     */
    private boolean matchesDevelopmentName(String targetInstall)
    {
        return targetInstall.equalsIgnoreCase(strings[19])
                || targetInstall.equalsIgnoreCase(strings[22]);
    }

    /**
     * <p>Applies the environment specific details taken from the installer variables.</p>
     * @param installerContext The context in which the install is operating.
     * @param profileSettings The online profile settings to update.
     */
    private void applyProfileSettings(InstallerContext installerContext, OnlineProfileSettings profileSettings)
    {
        InstallUtil.logUpdate(strings[10]);
        profileSettings.setEnvironmentSpecificDetails((String) installerContext.getVariable(strings[9]),
                (String) installerContext.getVariable(strings[18]),
                (String) installerContext.getVariable(strings[1]));
    }

    // Decodes the obfuscated string table, read from two encoded literals in turn;
    // each character is xored with a repeating key.
    static {

        String[] decoded = new String[23];
        int count = 0;

        String encoded = "";
        int encodedLength = "".length();
        char segmentLength = '\u0002';
        int pos = -1;
        boolean secondPart = false;

        while (true)
        {
            pos++;
            char[] c = encoded.substring(pos, pos + segmentLength).toCharArray();
            int j = 0;
            do
            {
                c[j] = (char)(c[j] ^ "g5mJ@Q:".charAt(j % 7));
                j++;
            }
            while (j < c.length);

            decoded[count++] = new String(c).intern();

            if ((pos += segmentLength) < encodedLength)
            {
                segmentLength = encoded.charAt(pos);
                continue;
            }
            if (secondPart)
            {
                break;
            }
            secondPart = true;
            encoded = "";
            encodedLength = "".length();
            segmentLength = '\t';
            pos = -1;
        }
        strings = decoded;
    }

}
