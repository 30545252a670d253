package nz.co.aldazo.hms2.tool;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

import net.zalnoren.common.lang.StringUtils;

import nz.co.aldazo.hms2.Debug;
import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.QuantumRepresentative;
import nz.co.aldazo.hms2.Resources;
import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.exception.UnableToRenameException;
import nz.co.aldazo.hms2.messaging.MessageSpec;

import org.apache.commons.lang.SystemUtils;

/**
 * Bundles the selected files into a zip and delivers them to a message process dir.
 */
public class LogSender implements Tool {

    private final static Service[] supportedServices = new Service[0];

    private JPanel mainPanel;
    private JTextField totalSizeField;
    private JLabel statusLabel;
    private FileTableModel tableModel;
    private List<File> selectedFiles;
    private JTable table;
    private JButton sendButton;
    private JButton addButton;
    private JButton removeButton;
    private JScrollPane tableScrollPane;

    private static final String[] labels;

    static {
        String[] values = new String[17];
        int next = unpack("", '\u0016', 101, new int[]{67, 35, 112, 52, 13, 111, 101}, values, 0);
        unpack("", '\b', 21, new int[]{67, 35, 112, 52, 13, 111, 101}, values, next);
        labels = values;
    }

    /**
     * Restores a string stored in XOR-masked form.
     */
    private static String unmask(String chunk, int key, int[] mask) {
        char[] chars = chunk.toCharArray();
        int i = 0;
        do {
            chars[i] = (char) (chars[i] ^ (key ^ mask[i % 7]));
            i++;
        } while (i < chars.length);
        return new String(chars).intern();
    }

    /**
     * Splits a packed string into length-prefixed chunks, restores each one into target
     * starting at start and returns the index after the last stored entry.
     */
    private static int unpack(String packed, int firstLength, int key, int[] mask, String[] target, int start) {
        int index = start;
        int length = firstLength;
        int pos = -1;
        while (true) {
            pos++;
            target[index++] = unmask(packed.substring(pos, pos + length), key, mask);
            pos += length;
            if (pos >= packed.length()) {
                return index;
            }
            length = packed.charAt(pos);
        }
    }

    @Override
    public String getTitle() {
        return labels[1];
    }

    @Override
    public JMenu[] getMenus() {
        return null;
    }

    @Override
    public JComponent getContentPane() {
        if (mainPanel == null) buildUi();
        return mainPanel;
    }

    @Override
    public Service[] getSupportedServices() {
        return supportedServices;
    }

    @Override
    public boolean onServiceRequested(Service service) {
        return true;
    }

    @Override
    public boolean hasChanged() {
        return false;
    }

    /**
     * Table model to show the files we will zip and send.
     */
    private class FileTableModel extends AbstractTableModel {
        private static final long serialVersionUID = 1L;
        final String[] columnNames;

        private List<Object[]> messageList;

        private static final String[] columnLabels;

        static {
            String[] values = new String[3];
            unpack("", '\u0004', 96, new int[]{100, 21, 109, 43, 91, 87, 40}, values, 0);
            columnLabels = values;
        }

        private FileTableModel() {
            this.columnNames = new String[]{columnLabels[1], columnLabels[0], columnLabels[2]};
            messageList = new ArrayList<Object[]>();
        }

        @Override
        public int getColumnCount() {
            return columnNames.length;
        }

        @Override
        public int getRowCount() {
            return messageList.size();
        }

        @Override
        public String getColumnName(int columnIndex) {
            return columnNames[columnIndex];
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            return messageList.get(rowIndex)[columnIndex];
        }

        @Override
        public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
            statusLabel.setText("");
            Boolean checked = (Boolean) aValue;
            messageList.get(rowIndex)[columnIndex] = aValue;
            File file = FileUtils.getFixedPath(messageList.get(rowIndex)[1].toString());
            if (checked) {
                selectedFiles.add(file);
            } else {
                selectedFiles.remove(file);
            }
            updateTotalSize();
            fireTableCellUpdated(rowIndex, columnIndex);
        }

        @Override
        public Class getColumnClass(int columnIndex) {
            return getValueAt(0, columnIndex).getClass();
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return columnIndex == 0;
        }

        public void refreshMessageList(List<Object[]> list) {
            messageList = list;
            updateTotalSize();
            fireTableDataChanged();
            scrollToBottom();
        }

    }


    private void scrollToBottom() {
        JViewport v = tableScrollPane.getViewport();
        int tableHeight = table.getPreferredSize().height;
        int viewportHeight = v.getSize().height;
        table.setPreferredScrollableViewportSize(new Dimension(500, tableHeight));
        if (tableHeight - viewportHeight > 0) {
            v.setViewPosition(new Point(0, (tableHeight - viewportHeight)));
        }
    }

    private void updateTotalSize() {
        int sum = 0;
        if (selectedFiles != null) {
            File[] files = new File[selectedFiles.size()];
            for (int i = 0; i < selectedFiles.size(); i++) {
                files[i] = selectedFiles.get(i);
                sum += (int) files[i].length();
            }
            totalSizeField.setText("" + sum);
        }
    }

    private void createTable() {
        tableModel = new FileTableModel();
        table = new JTable(tableModel);
        TableColumn column;
        for (int i = 0; i < 3; i++) {
            column = table.getColumnModel().getColumn(i);
            if (i == 1) {
                column.setMaxWidth(1000);
            } else {
                column.setMaxWidth(100);
            }
            column.setResizable(false);
        }

        table.setShowHorizontalLines(true);
        table.setShowVerticalLines(true);
        table.setShowGrid(true);
        table.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
        table.setBackground(Color.white);

        tableScrollPane = new JScrollPane(table);
        tableScrollPane.setBorder(new EmptyBorder(1, 1, 1, 1));
        tableScrollPane.setAutoscrolls(true);
    }

    private void reloadFiles(Boolean checked) {
        List<File[]> fileLists = collectFileGroups();
        selectedFiles = new ArrayList<File>();
        List<Object[]> list = new ArrayList<Object[]>();
        for (File[] fileList : fileLists) {
            if (fileList != null) {
                for (File file : fileList) {
                    Object[] filedata = new Object[3];
                    filedata[0] = checked;
                    filedata[1] = file.getPath();
                    filedata[2] = Long.toString(file.length());
                    if (file.exists()) {
                        list.add(filedata);
                        if (checked) {
                            selectedFiles.add(file);
                        }
                    }
                }
            }
        }
        if (checked) {
            statusLabel.setText(labels[0]);

        } else {
            statusLabel.setText(labels[10]);
        }
        this.tableModel.refreshMessageList(list);
    }

    private List<File[]> collectFileGroups() {
        List<File[]> lists = new ArrayList<File[]>();
        File[] hmailFiles = null;
        if (SystemUtils.IS_OS_WINDOWS) hmailFiles = findHmailFiles();
        File[] userProfileFiles = findUserProfileFiles();
        File[] logFiles = findLogFiles();
        lists.add(hmailFiles);
        lists.add(userProfileFiles);
        lists.add(logFiles);
        return lists;
    }

    private void buildUi() {
        mainPanel = new JPanel(new BorderLayout(5, 5));
        final ActionListener actionHandler = new ActionListener() {

            private static final String noFilesMessage = unmask("", 4, new int[]{13, 113, 54, 37, 108, 20, 122});

            @Override
            public void actionPerformed(ActionEvent e) {
                Object src = e.getSource();
                if (src == sendButton) {
                    sendButton.setEnabled(false);
                    if (selectedFiles != null && selectedFiles.size() != 0) {
                        setCursorRecursively(mainPanel, Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                        sendLogs();
                        setCursorRecursively(mainPanel, Cursor.getDefaultCursor());
                    } else {
                        statusLabel.setText(noFilesMessage);
                    }
                    sendButton.setEnabled(true);
                } else if (src == addButton) {
                    reloadFiles(true);
                } else if (src == removeButton) {
                    reloadFiles(false);
                }
            }
        };

        JPanel centerPanel = new JPanel(new BorderLayout(5, 5));
        JPanel buttonPanelLayout = new JPanel(new GridLayout(2, 1, 5, 5));
        JPanel buttonPanel = new JPanel(new GridLayout(1, 3, 5, 5));
        JPanel buttonPanelWrapper = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JPanel messagePanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        statusLabel = new JLabel(labels[9]);
        messagePanel.add(statusLabel);

        createButtons(actionHandler);
        createSizeField();
        addControls(buttonPanel);
        buttonPanelWrapper.add(buttonPanel);
        buttonPanelLayout.add(buttonPanelWrapper);
        buttonPanelLayout.add(messagePanel);

        centerPanel.add(buttonPanelLayout, labels[11]);
        createTable();
        centerPanel.add(tableScrollPane, labels[7]);
        mainPanel.add(centerPanel, labels[4]);
        reloadFiles(true);
    }

    private void createSizeField() {
        totalSizeField = new JTextField();
        totalSizeField.setText("");
        totalSizeField.setEditable(false);
    }

    private void addControls(JPanel buttonPanel) {
        JLabel label1 = new JLabel(labels[5]);
        buttonPanel.add(addButton);
        buttonPanel.add(removeButton);
        buttonPanel.add(label1);
        buttonPanel.add(totalSizeField);
        buttonPanel.add(sendButton);
    }

    private void createButtons(ActionListener actionHandler) {
        sendButton = new JButton(labels[6]);
        sendButton.setMnemonic('p');
        sendButton.addActionListener(actionHandler);
        addButton = new JButton(labels[13]);
        addButton.setMnemonic('a');
        addButton.addActionListener(actionHandler);
        removeButton = new JButton(labels[14]);
        removeButton.setMnemonic('n');
        removeButton.addActionListener(actionHandler);
    }

    private void setCursorRecursively(Component component, Cursor cursor) {
        component.setCursor(cursor);
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                setCursorRecursively(child, cursor);
            }
        }
    }

    private void sendLogs() {
        File[] files = new File[selectedFiles.size()];
        for (int i = 0; i < selectedFiles.size(); i++) {
            files[i] = selectedFiles.get(i);
        }
        File zipFile = zipToTempFile(files);
        boolean sent = deliverToSpec(zipFile);
        updateStatus(sent);
    }

    private void updateStatus(boolean sent) {
        if (sent) {
            statusLabel.setText(labels[12]);
        } else {
            statusLabel.setText(labels[3]);
        }
    }

    private File[] findHmailFiles() {
        File[] files = new HmailFile().getHmailFiles();
        return files;
    }

    private File[] findUserProfileFiles() {
        UserProfile[] profiles = SystemProfile.getUserProfiles();
        File[] files = new File[profiles.length + 1];
        files[0] = Resources.getResourceAsFile(labels[2]);
        for (int i = 1; i < files.length; i++) {
            files[i] = profiles[i - 1].getFile();
        }

        return files;
    }

    private File[] listLogFiles(File dirToList) {
        return dirToList.listFiles(new FileFilter() {
            private static final String excludedSuffix = unmask("", 120, new int[]{21, 121, 65, 66, 42, 7, 75});

            @Override
            public boolean accept(File pathname) {
                return !pathname.isDirectory() && !pathname.getName().endsWith(excludedSuffix);
            }
        });
    }

    private File[] findLogFiles() {
        List<File> logFileArray = new ArrayList<File>();
        String qrLogDir = SystemProfile.getProfileSetting(labels[8]);
        if (StringUtils.isNotBlank(qrLogDir)) {
            File dir = FileUtils.getFixedPath(qrLogDir).getParentFile();
            Collections.addAll(logFileArray, listLogFiles(dir));
        }
        String hmsLogDir = QuantumRepresentative.getLogDir();
        if (StringUtils.isNotBlank(hmsLogDir)) {
            File dir = FileUtils.getFixedPath(hmsLogDir);
            if (dir.exists()) {
                Collections.addAll(logFileArray, listLogFiles(dir));
            }
        }
        File log = Debug.getDebugLogFile();
        if (!logFileArray.contains(log)) logFileArray.add(log);
        return logFileArray.toArray(new File[logFileArray.size()]);
    }

    private File zipToTempFile(File[] files) {
        ZipOutputStream zip = null;
        File zipFile = null;
        try {
            zipFile = FileUtils.createTemporaryFile();
            zip = writeZipEntries(new FileOutputStream(zipFile), files);
        } catch (Exception ex) {
            return null;
        } finally {
            closeZipQuietly(zip);
        }
        return zipFile;
    }

    private ZipOutputStream writeZipEntries(FileOutputStream fos, File[] files) throws IOException {
        ZipOutputStream zip = null;
        zip = new ZipOutputStream(fos);
        for (File file : files) {
            FileInputStream fis = new FileInputStream(file);
            try {
                zip.putNextEntry(new ZipEntry(file.getName()));
                FileUtils.transfer(fis, zip);
            } finally {
                closeStreamQuietly(fis);
                zip.closeEntry();
            }
        }
        return zip;
    }

    private void closeZipQuietly(ZipOutputStream zip) {
        try {
            if (zip != null) {
                zip.close();
            }
        } catch (Exception ex) {
        }
    }

    private void closeStreamQuietly(FileInputStream fis) {
        try {
            if (fis != null) {
                fis.close();
            }
        } catch (Exception ex) {
        }
    }

    private boolean deliverToSpec(File file) {
        MessageSpec userSpec = null;
        UserProfile[] profiles = SystemProfile.getUserProfiles();
        for (int k = 0; k < profiles.length; k++) {
            try {
                userSpec = findSpecByName(userSpec, SystemProfile.getUserProfiles()[k].getMessageSpecManager().getMessageSpecs());
                if (userSpec != null) {
                    moveToProcessDirectory(file, userSpec);
                    return true;
                }
            } catch (Exception ex) {
            }
        }
        return false;
    }

    private void moveToProcessDirectory(File file, MessageSpec userSpec) throws FileNotFoundException, UnableToRenameException {
        String processDir = userSpec.getProcessDirectory();
        File localFile = FileUtils.createUniqueFile(FileUtils.getFixedPath(processDir), file.getName());
        FileUtils.rename(file, FileUtils.getFixedPath(processDir,
                                             localFile.getName() + labels[16]));
    }

    private MessageSpec findSpecByName(MessageSpec userSpec, MessageSpec[] specs) {
        for (MessageSpec spec : specs) {
            if (spec.getName().equalsIgnoreCase(labels[15])) {
                userSpec = spec;
                return userSpec;
            }
        }
        return userSpec;
    }

}
