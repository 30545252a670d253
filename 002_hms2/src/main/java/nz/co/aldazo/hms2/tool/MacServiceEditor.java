/*
 * Swing editor panel that installs, uninstalls, starts and stops a macOS service through
 * MacServiceAdmin, and manages a per-user system-tray login item through MacLoginItemHelper.
 * actionPerformed passes each event source to the inherited checkCommonButtons, then refreshes the
 * operation mode, status and cursor. Each do* method wraps one service call. On ServiceException
 * it marks the matching panel as failed and shows the exception in the output panel instead of
 * propagating it. Titles and dialog text come from the static messages table, which is filled when
 * the class loads.
 */
package nz.co.aldazo.hms2.tool;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Properties;

import javax.swing.JOptionPane;

import nz.co.aldazo.hms2.client.Client;
import nz.co.aldazo.hms2.client.MacServiceDetailsBashBuilder;
import nz.co.aldazo.hms2.client.exceptions.ServiceException;
import nz.co.aldazo.hms2.exception.OperationCancelledException;
import nz.co.aldazo.hms2.gui.panels.SideBySideLayoutPanel;
import nz.co.aldazo.hms2.tool.helpers.MacLoginItemHelper;

public class MacServiceEditor extends AbstractServiceEditor implements ActionListener, Editor, IRefreshStatus
{

    private final MacLoginItemHelper loginItemHelper;
    private final MacServiceAdmin serviceAdmin;
    private static final String[] messages;

    public MacServiceEditor()
    {
        // The service details are fetched once here, so this editor controls that one service for
        // its whole lifetime.
        this.serviceAdmin = new MacServiceAdmin(MacServiceDetailsBashBuilder.getHmsServiceDetails());
        this.loginItemHelper = new MacLoginItemHelper();
    }

    public String getTitle()
    {
        return messages[1];
    }

    /**
     * Nothing is read from config or directory; the panel's state comes from querying the service
     * itself.
     */
    public void load(Properties config, String directory)
    {
    }

    public String getUsernameWrapper(boolean obfuscate)
    {
        return "";
    }

    public boolean hasChanged()
    {
        return changed;
    }

    public void actionPerformed(ActionEvent e)
    {
        // The finally block runs even if checkCommonButtons throws, so the mode, status and cursor
        // are restored after every click.
        try {
            setMouseCursorToWaitCursor();
            // make sure no messages previously
            // output are visible...
            outputPanel.setVisible(false);

            Object source = e.getSource();
            checkCommonButtons(source);
        } finally {
            // A failed status check counts as stopped, because isStartedQuietly maps
            // ServiceException to false.
            ScheduleEditor.refreshOperationMode(isStartedQuietly());
            refreshStatus();
            setMouseCursorToDefault();
        }
    }

    public void refreshStatus()
    {
        doRefresh();
    }

    /**
     * gridRow goes up by one for each add. Row 0 holds the install/uninstall and start/stop panels
     * side by side, row 1 the logon panel and row 2 the output panel, so padding is added starting
     * at row 3.
     */
    protected void layoutPanels()
    {
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        userInterface = getDefaultGridBagLayoutPanel();

        int gridRow = 0;

        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.gridx = 0;

        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        gridBagConstraints.weighty = 0.0;
        gridBagConstraints.gridy = gridRow++;
        userInterface.add(new SideBySideLayoutPanel(installUninstallPanel, startStopPanel), gridBagConstraints);

        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        gridBagConstraints.weighty = 0.0;
        gridBagConstraints.gridy = gridRow++;
        userInterface.add(automaticUserLogonPanel, gridBagConstraints);

        // The constraints object is reused, so this row keeps the insets and weighty set for the
        // row above.
        gridBagConstraints.gridy = gridRow++;
        userInterface.add(outputPanel, gridBagConstraints);

        addPaddingPanelToBottom(gridRow, gridBagConstraints);
    }

    /**
     * Stop failures are swallowed so that callers need not handle them.
     */
    protected void silentStop()
    {
        try
        {
            serviceAdmin.stop();
        } catch (ServiceException e) {}
    }

    protected boolean isServiceInstalled()
    {
        return serviceAdmin.isInstalled();
    }

    protected boolean isServiceStarted() throws ServiceException
    {
        return serviceAdmin.isStarted();
    }

    /**
     * The steps run in order: install, add the login item, then start the tray. If any step fails,
     * the later steps are skipped and the install is marked failed, but the earlier steps stay
     * done.
     */
    protected void doInstall()
    {
        try {
            serviceAdmin.install();
            addSystemTrayItem();
            serviceAdmin.startSystemTray();
            automaticUserLogonPanel.setVisible(true);
            String message = messages[0];
            JOptionPane.showMessageDialog(userInterface, message, messages[2], JOptionPane.INFORMATION_MESSAGE);
        } catch (ServiceException e) {
            installUninstallPanel.setFailedInstall();
            showExceptionInOutputPanel(e);
        }
    }

    protected void doUninstall()
    {
        try {
            serviceAdmin.uninstall();
            // The login item is removed only after a successful uninstall, because a failure jumps
            // straight to the catch.
            removeSystemTrayItem();
            automaticUserLogonPanel.setVisible(false);
        } catch (ServiceException e) {
            installUninstallPanel.setFailedUninstall();
            showExceptionInOutputPanel(e);
        }
    }

    protected void doStart()
    {
        try {
            // When this check fails the method returns without marking the start as failed.
            if (!usersToLogonAndClientIsNotRunning()) {
                return;
            }

            try
            {
                // Changes are saved only when the advanced option is on, and a save failure aborts
                // the start as a start failure.
                if (AdvancedOptions.getInstance().isSaveOnStartEnabled())
                        saveChanges();
            } catch (ServiceException e)
            {
                throw asServiceException(e);
            }

            try {
                // The service is started if the editor is already in NT service mode or the
                // service is installed; otherwise the method returns quietly. NT_SERVICE is stored
                // only after start succeeds.
                if (isNTServiceMode() || serviceAdmin.isInstalled()) {
                    serviceAdmin.start();
                    modeServiceStore(Client.Mode.NT_SERVICE);
                } else {
                    return;
                }
            } catch (ServiceException e) {
                throw asServiceException(e);
            }
        } catch (ServiceException e) {
            startStopPanel.setFailedStart();
            showExceptionInOutputPanel(e);
        } catch (OperationCancelledException e) {
            startStopPanel.setFailedStart();
            showExceptionInOutputPanel(e);
        }
    }

    protected void doStop()
    {
        try {
            serviceAdmin.stop();
        } catch (ServiceException e) {
            startStopPanel.setFailedStop();
            showExceptionInOutputPanel(e);
        }
    }

    private void addSystemTrayItem()
    {
        String username = getCurrentUser();
        // The absolute path of an empty File is the JVM's working directory, which is recorded as
        // the program directory for the login item.
        String programDir = new File("").getAbsolutePath();
        loginItemHelper.addSystemTrayItemForUser(username, programDir);
    }

    private void removeSystemTrayItem()
    {
        String username = getCurrentUser();
        loginItemHelper.removeSystemTrayItemForUser(username);
    }

    private boolean isStartedQuietly()
    {
        try {
            return isServiceStarted();
        } catch (ServiceException e) {
            return false;
        }
    }

    /**
     * Returns its argument unchanged, so rethrowing it sends the same exception to the outer
     * catch.
     */
    private static ServiceException asServiceException(ServiceException e)
    {
        return e;
    }

    static
    {
        String[] decoded = new String[3];
        int count = 0;
        // Each character is XORed with key ^ mask[index % 7], so the mask repeats every seven
        // characters.
        int[] mask = { 123, 44, 87, 79, 13, 86, 36 };

        // the table is stored as length-prefixed chunks
        String encoded = "";
        int encodedLength = encoded.length();
        char chunkLength = 'H';
        int key = 84;
        int position = -1;
        while (true)
        {
            position++;
            char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
            int index = 0;
            do
            {
                chars[index] = (char) (chars[index] ^ (key ^ mask[index % 7]));
                index++;
            }
            while (index < chars.length);
            decoded[count++] = new String(chars).intern();

            if ((position += chunkLength) < encodedLength)
            {
                chunkLength = encoded.charAt(position);
                continue;
            }
            // The table has a single block, so decoding stops once position passes the end of the
            // text; decoded has room for three entries.
            break;
        }
        messages = decoded;
    }
}
