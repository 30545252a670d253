package nz.co.aldazo.hms2.tool;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.HashMap;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;

import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.Log;
import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.client.ipc.InterProcessCommunicator;
import nz.co.aldazo.hms2.security.GRAKeyManager;
import nz.co.aldazo.hms2.security.KeyManager;

import org.apache.commons.lang.StringUtils;

public class SecurityBackupEditor implements Editor
{
    private JPanel userInterfacePanel;

    private JTextField pathField;

    /* the file chooser used to select the restore file */
    private JFileChooser restoreChooser;

    /* the file chooser used to select the backup path */
    private JFileChooser browseChooser;

    private String savedPath;

    private String currentPath;
    
    private static final String[] stringTable;


    public String getTitle()
    {
        return stringTable[18];
    }

    public JComponent getUserInterface()
    {
        if (userInterfacePanel == null)
        {
            initUserInterface();
        }
        return userInterfacePanel;
    }

    private void initUserInterface()
    {
        userInterfacePanel = new JPanel(new GridLayout(2, 2, 5, 5));
        userInterfacePanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        userInterfacePanel.add(createContentPanel());
    }

    private JComponent createContentPanel()
    {
        JPanel panel = new JPanel(new BorderLayout(5, 5));

        panel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder(stringTable[1]),
                BorderFactory.createEmptyBorder(5, 5, 5, 5)));

        JPanel pathPanel = new JPanel(new BorderLayout(10, 10));
        pathField = new JTextField();
        pathField.setPreferredSize(new Dimension(10, 10));
        pathField.setEditable(false);

        pathPanel.add(new JLabel(stringTable[3]), stringTable[6]);
        pathPanel.add(pathField, stringTable[17]);
        final JButton browsePathButton = new JButton(stringTable[5]);
        pathPanel.add(browsePathButton, stringTable[12]);

        JPanel backupRestorePanel = new JPanel(new GridLayout(2, 1));

        JLabel backupLabel = new JLabel();
        backupLabel.setText(stringTable[16]);

        JLabel restoreLabel = new JLabel();
        restoreLabel.setText(stringTable[7]);

        backupRestorePanel.add(backupLabel);
        backupRestorePanel.add(restoreLabel);

        pathPanel.add(backupRestorePanel, stringTable[2]);

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 5));

        final JButton backupButton = new JButton(stringTable[11]);
        final JButton restoreButton = new JButton(stringTable[8]);

        backupButton.setPreferredSize(browsePathButton.getPreferredSize());
        restoreButton.setPreferredSize(browsePathButton.getPreferredSize());

        buttonPanel.add(backupButton);
        buttonPanel.add(restoreButton);

        ActionListener actionListener = new ActionListener()
        {
            public void actionPerformed(final ActionEvent actionEvent)
            {
                Object source = actionEvent.getSource();

                if (source.equals(browsePathButton))
                {
                    chooseBackupPath();
                }

                if (source.equals(backupButton))
                {
                    backupDirectory();
                }

                if (source.equals(restoreButton))
                {
                    restoreDirectory();
                }
            }
        };

        browsePathButton.addActionListener(actionListener);
        backupButton.addActionListener(actionListener);
        restoreButton.addActionListener(actionListener);

        panel.add(pathPanel, stringTable[0]);
        panel.add(buttonPanel, stringTable[4]);

        return panel;
    }

    private void chooseBackupPath()
    {
        // default directory
        File current = null;

        if (browseChooser == null)
        {
            browseChooser = new JFileChooser(SystemProfile.getProfileSetting(stringTable[13]));
            browseChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        }
        else
        {
            // if the path field is not empty, try and set the current
            // directory in the file chooser to match the path in the text
            String currentFile = pathField.getText().trim();
            if (!currentFile.equals(""))
            {
                current = FileUtils.getFixedPath(currentFile);
            }
            browseChooser.setCurrentDirectory(current);
        }

        int rc = browseChooser.showDialog(userInterfacePanel.getTopLevelAncestor(), stringTable[10]);
        if (rc == JFileChooser.APPROVE_OPTION)
        {
            currentPath = browseChooser.getSelectedFile().getAbsolutePath();
            pathField.setText(currentPath);
        }
    }

    // load data from the settings object
    public void load(Properties properties, String loginUsername)
    {
        savedPath = properties.getProperty(stringTable[13]);
        currentPath = savedPath;
        pathField.setText(currentPath);
    }

    /*
     * store the value in the settings object and reload the settings
     */
    public void store(Properties properties, String loginUsername)
    {
        properties.setProperty(stringTable[15], currentPath);
        load(properties, loginUsername);
    }

    public void clear()
    {
        pathField.setText("");
    }

    public String getUsernameWrapper(boolean wrap)
    {
        return null;
    }
    
    /*
     * check if the currently selected path value is different to the saved
     * value
     */
    public boolean hasChanged()
    {
        return !StringUtils.equalsIgnoreCase(savedPath, currentPath);
    }

    protected void backupDirectory()
    {
        if (currentPath != null)
        {
            File backupDir = FileUtils.getFixedPath(currentPath);
            if (!backupDir.exists())
            {
                backupDir.mkdirs();
            }
        }

        userInterfacePanel.getTopLevelAncestor().setCursor(
                Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        SwingWorker worker = new SwingWorker()
        {
            private static final String[] messages;

            // decodes the string table used by this worker
            static
            {
                String[] decoded = new String[4];
                int count = 0;
                String encoded = "";
                int encodedLength = "".length();
                char chunkLength = '\u0005';
                int position = -1;
                int key = 93;
                boolean lastBlock = false;
                while (true)
                {
                    position++;
                    char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
                    int charIndex = 0;
                    do
                    {
                        int mask;
                        switch (charIndex % 7)
                        {
                            case 0:
                                mask = 16;
                                break;
                            case 1:
                                mask = 67;
                                break;
                            case 2:
                                mask = 61;
                                break;
                            case 3:
                                mask = 39;
                                break;
                            case 4:
                                mask = 16;
                                break;
                            case 5:
                                mask = 9;
                                break;
                            default:
                                mask = 85;
                                break;
                        }
                        chars[charIndex] = (char) (chars[charIndex] ^ (key ^ mask));
                        charIndex++;
                    }
                    while (charIndex < chars.length);

                    decoded[count++] = new String(chars).intern();
                    if ((position += chunkLength) < encodedLength)
                    {
                        chunkLength = encoded.charAt(position);
                        continue;
                    }
                    if (lastBlock)
                    {
                        messages = decoded;
                        break;
                    }
                    encoded = "";
                    encodedLength = "".length();
                    chunkLength = '\u0010';
                    position = -1;
                    key = 90;
                    lastBlock = true;
                }
            }

            @Override
            public Object construct()
            {
                try
                {
                    File backup = GRAKeyManager.backupKeystoreDirectory(
                            FileUtils.getFixedPath(currentPath, 
                                    GRAKeyManager.generateKeystoreBackupFilename(false)),
                            false);

                    String message = new StringBuilder()
                        .append(messages[1])
                        .append(backup.getAbsolutePath()).toString();

                    JOptionPane.showMessageDialog(userInterfacePanel.getTopLevelAncestor(),
                            message,
                            messages[2],
                            JOptionPane.INFORMATION_MESSAGE);
                }
                catch (Exception e)
                {
                    String logmsg = new StringBuilder()
                        .append(messages[3])
                        .append(e.getMessage()).toString();

                    Log.getDefaultErrorLog().log(logmsg, e);

                    JOptionPane.showMessageDialog(userInterfacePanel.getTopLevelAncestor(),
                            logmsg,
                            messages[0],
                            JOptionPane.ERROR_MESSAGE);
                }
                finally
                {
                    // restore the cursor when done
                    userInterfacePanel.getTopLevelAncestor().setCursor(
                            Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                }

                return null;
            }
        };
        worker.start();
    }

    protected void restoreDirectory()
    {
        userInterfacePanel.getTopLevelAncestor().setCursor(
                Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        SwingWorker worker = new SwingWorker()
        {
            File selectedFile = null;

            private static final String[] messages;

            // decodes the string table used by this worker
            static
            {
                String[] decoded = new String[33];
                int count = 0;
                String encoded = "";
                int encodedLength = "".length();
                char chunkLength = '4';
                int position = -1;
                int key = 89;
                boolean lastBlock = false;
                while (true)
                {
                    position++;
                    char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
                    int charIndex = 0;
                    do
                    {
                        int mask;
                        switch (charIndex % 7)
                        {
                            case 0:
                                mask = 81;
                                break;
                            case 1:
                                mask = 71;
                                break;
                            case 2:
                                mask = 107;
                                break;
                            case 3:
                                mask = 33;
                                break;
                            case 4:
                                mask = 104;
                                break;
                            case 5:
                                mask = 64;
                                break;
                            default:
                                mask = 83;
                                break;
                        }
                        chars[charIndex] = (char) (chars[charIndex] ^ (key ^ mask));
                        charIndex++;
                    }
                    while (charIndex < chars.length);

                    decoded[count++] = new String(chars).intern();
                    if ((position += chunkLength) < encodedLength)
                    {
                        chunkLength = encoded.charAt(position);
                        continue;
                    }
                    if (lastBlock)
                    {
                        messages = decoded;
                        break;
                    }
                    encoded = "";
                    encodedLength = "".length();
                    chunkLength = '\u0011';
                    position = -1;
                    key = 118;
                    lastBlock = true;
                }
            }

            @Override
            public Object construct()
            {
                // select the file to restore from
                if (restoreChooser == null)
                {
                    restoreChooser = new JFileChooser(currentPath);
                    restoreChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
                    FileFilter filter = new FileFilter()
                    {
                        private static final String[] filterStrings;

                        // decodes the strings used by this filter
                        static
                        {
                            String[] decoded = new String[2];
                            int count = 0;
                            String encoded = "";
                            int encodedLength = "".length();
                            char chunkLength = '\u0004';
                            int position = -1;
                            int key = 83;
                            while (true)
                            {
                                position++;
                                char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
                                int charIndex = 0;
                                do
                                {
                                    int mask;
                                    switch (charIndex % 7)
                                    {
                                        case 0:
                                            mask = 40;
                                            break;
                                        case 1:
                                            mask = 62;
                                            break;
                                        case 2:
                                            mask = 7;
                                            break;
                                        case 3:
                                            mask = 28;
                                            break;
                                        case 4:
                                            mask = 80;
                                            break;
                                        case 5:
                                            mask = 9;
                                            break;
                                        default:
                                            mask = 98;
                                            break;
                                    }
                                    chars[charIndex] = (char) (chars[charIndex] ^ (key ^ mask));
                                    charIndex++;
                                }
                                while (charIndex < chars.length);

                                decoded[count++] = new String(chars).intern();
                                if ((position += chunkLength) < encodedLength)
                                {
                                    chunkLength = encoded.charAt(position);
                                    continue;
                                }
                                filterStrings = decoded;
                                break;
                            }
                        }

                        @Override
                        public String getDescription()
                        {
                            return filterStrings[1];
                        }

                        @Override
                        public boolean accept(File f)
                        {
                            if (f == null)
                            {
                                return false;
                            }

                            if (f.isDirectory())
                            {
                                return true;
                            }
                            else if (f.isFile())
                            {
                                String extension = f.getName().toLowerCase();
                                return extension.endsWith(filterStrings[0]);
                            }
                            else
                            {
                                return false;
                            }
                        }
                    };
                    restoreChooser.setAcceptAllFileFilterUsed(false);
                    restoreChooser.setFileFilter(filter);
                }

                if (JFileChooser.APPROVE_OPTION == restoreChooser.showDialog(
                        userInterfacePanel.getTopLevelAncestor(), messages[22]))
                {
                    selectedFile = restoreChooser.getSelectedFile();
    
                    // validate the file before we do anything else
                    try
                    {
                        if (!FileUtils.validateSignature(selectedFile.getAbsolutePath()))
                        {
                            StringBuffer errorMessage = new StringBuffer(messages[30]);
                            errorMessage.append(selectedFile.getAbsolutePath())
                                .append(new StringBuilder().append("").toString()).append(messages[1]);
                            errorMessage.append(messages[31]);
                            errorMessage.append(new StringBuilder().append("").toString());
    
                            showErrorMessage(errorMessage.toString(), null);
                            return null;
                        }
                    }
                    catch (Throwable t)
                    {
                        String errorMessage = new StringBuilder().append(messages[0])
                                .append(selectedFile.getAbsolutePath()).toString();
    
                        showErrorMessage(errorMessage, t);
                        return null;
                    }
    
                    File latestMaster = GRAKeyManager.getLatestSecurityBackupFile();
                    File latestSystem = GRAKeyManager.getLatestSecuritySystemBackupFile();
    
                    // construct confirmation messages / conditions
                    StringBuffer message = new StringBuffer();
                    if (latestMaster == null && latestSystem == null)
                    {
                        // if there's no master backup or system backup created then only
                        // provide details of the specified backup file
                        message.append(messages[16])
                            .append(selectedFile.getName()).append(
                                    new StringBuilder().append("").toString());
                        message.append(messages[2]);
                        message.append(messages[15]);
                        message.append(messages[13]);
                    }
                    else if (latestMaster != null && selectedFile.compareTo(latestMaster) != 0
                            && latestSystem != null && selectedFile.compareTo(latestSystem) != 0)
                    {
                        // the selected file differs from both the latest master backup
                        // and the latest system backup, so provide details of each
                        message.append(messages[11])
                            .append(selectedFile.getName()).append("");
                        message.append(messages[20]);

                        // latest system backup filename
                        if (latestSystem != null)
                        {
                            message.append(messages[8])
                                .append(latestSystem.getName()).append("");
                        }

                        // latest master backup filename
                        if (latestMaster != null)
                        {
                            message.append(messages[3])
                                .append(latestMaster.getName()).append("");
                        }

                        message.append(messages[4]);
                        message.append(messages[25]);
                    }
                    else
                    {
                        // provide the details read from the manifest of the selected file
                        String latestManifestFilename = selectedFile.getAbsolutePath();
                        HashMap map = (HashMap)GRAKeyManager.getManifestValue(
                                                   latestManifestFilename, messages[27], null);

                        message.append(messages[32]);
                        message.append(messages[5]);
                        message.append(messages[14]);
                        message.append(messages[19]);
                        message.append("");
                        message.append(messages[26]);
                        message.append(selectedFile.getName()).append("");
                        message.append(messages[17]).append((String)map.get(messages[9]))
                                .append("");
                        message.append(messages[21]).append((String)map.get(messages[28]))
                                .append("");
                        message.append(messages[29]).append((String)map.get(messages[18]))
                                .append("");
                    }
    
                    int rc = JOptionPane.showConfirmDialog(userInterfacePanel.getTopLevelAncestor(),
                                                           message,
                                                           messages[24],
                                                           JOptionPane.YES_NO_OPTION,
                                                           JOptionPane.WARNING_MESSAGE);
    
                    // if YES, process as normal
                    if (JOptionPane.YES_OPTION == rc)
                    {
                        restoreFile();
                    }
                }
    
                return null;
            }

            public void restoreFile()
            {
                try
                {
                    InterProcessCommunicator.startServer();
                }
                catch (Exception exception)
                {
                    String message = messages[7];

                    showErrorMessage(message, exception);
                    return;
                }

                try
                {
                    // backup the existing security directory first
                    File keystoreBackup = null;
                    File keystoreDirectory = GRAKeyManager.getKeystoreDirectory();

                    File[] sourceFiles = keystoreDirectory.listFiles();
                    if (sourceFiles != null && sourceFiles.length > 0)
                    {
                        // backup current keystore
                        keystoreBackup = GRAKeyManager.backupKeystoreDirectory(
                                FileUtils.getFixedPath(currentPath, 
                                        GRAKeyManager.generateKeystoreBackupFilename(true)),
                                true);

                        // delete the source files now that we have a backup of them
                        for (int i = 0; i < sourceFiles.length; i++)
                        {
                            sourceFiles[i].delete();
                        }
                    }

                    try
                    {
                        FileUtils.unzipFile(selectedFile.getAbsolutePath(),
                                            KeyManager.getKeystoreDirectory().getAbsolutePath(),
                                            true);

                        StringBuilder builder = new StringBuilder()
                            .append(messages[12])
                            .append(selectedFile.getAbsolutePath());

                        JOptionPane.showMessageDialog(userInterfacePanel.getTopLevelAncestor(),
                                                      builder.toString(),
                                                      messages[10],
                                                      JOptionPane.INFORMATION_MESSAGE);
                    }
                    catch (Exception e)
                    {
                        String message = messages[23] + e.getMessage();
                        showErrorMessage(message, e);

                        // rollback the keystore to the previous state
                        if (keystoreBackup != null)
                        {
                            FileUtils.unzipFile(keystoreBackup.getAbsolutePath(),
                                                KeyManager.getKeystoreDirectory().getAbsolutePath(),
                                                true);
                        }
                    }
                }
                catch (Exception exception)
                {
                    String message = messages[6] + exception.getMessage();

                    showErrorMessage(message, exception);
                    return;
                }
                finally
                {
                    // restore the cursor when done
                    userInterfacePanel.getTopLevelAncestor().setCursor(
                            Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                }
            }
        };
        worker.start();
    }

    /*
     * log the message contents, including the details of any associated
     * throwable, and display it in an error dialog.
     */
    protected void showErrorMessage(String message, Throwable t)
    {
        if (t != null)
        {
            message += stringTable[14] + t.getMessage();
            Log.getDefaultErrorLog().log(message, t);
        }
        else
        {
            Log.getDefaultErrorLog().log(message);
        }

        JOptionPane.showMessageDialog(userInterfacePanel.getTopLevelAncestor(),
                                      message,
                                      stringTable[9],
                                      JOptionPane.ERROR_MESSAGE);
    }

    
    /**
     * decodes the lookup table of strings used in this class.
     */
    static
    {
        String[] decoded = new String[19];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        char chunkLength = '\u0006';
        int position = -1;
        int key = 74;
        boolean lastBlock = false;
        while (true)
        {
            position++;
            char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
            int charIndex = 0;
            do
            {
                int mask;
                switch (charIndex % 7)
                {
                    case 0:
                        mask = 55;
                        break;
                    case 1:
                        mask = 35;
                        break;
                    case 2:
                        mask = 66;
                        break;
                    case 3:
                        mask = 17;
                        break;
                    case 4:
                        mask = 125;
                        break;
                    case 5:
                        mask = 57;
                        break;
                    default:
                        mask = 47;
                        break;
                }
                chars[charIndex] = (char) (chars[charIndex] ^ (key ^ mask));
                charIndex++;
            }
            while (charIndex < chars.length);

            decoded[count++] = new String(chars).intern();
            if ((position += chunkLength) < encodedLength)
            {
                chunkLength = encoded.charAt(position);
                continue;
            }
            if (lastBlock)
            {
                stringTable = decoded;
                break;
            }
            encoded = "";
            encodedLength = "".length();
            chunkLength = '\u0006';
            position = -1;
            key = 11;
            lastBlock = true;
        }
    }
}
