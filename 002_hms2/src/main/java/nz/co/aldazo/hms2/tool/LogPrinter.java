package nz.co.aldazo.hms2.tool;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.FilenameFilter;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.border.BevelBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.AbstractTableModel;

import nz.co.aldazo.hms2.Debug;
import nz.co.aldazo.hms2.DotNetNaming;
import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.QuantumRepresentative;
import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.gui.GuiUtils;

/**
 * Log Printer.
 * This class is used to print log files.  
 */
public class LogPrinter implements Tool {
  public static final DateFormat DEFAULT_INLINE_DATE_FORMAT;
  public static final DateFormat DEFAULT_BLOCK_DATE_FORMAT;

  private static final Service[] supportedServices = new Service[0];

  private static final String[] periodLabels;
  private static final Integer[] dayNumbers = new Integer[31];
  private static final Integer[] weekNumbers = new Integer[4];
  private static final Integer[] monthNumbers = new Integer[12];

  private static final int initialSelection = 1;

  private JComponent contentPanel;
  private FileTableModel tableModel;
  private JTable logTable;
  private JScrollPane tableScrollPane;
  private JComboBox countCombo;
  private JComboBox periodCombo;
  private JTextArea textArea;
  private LogProcessor processor;
  private String rawText;
  private String filteredText;
  private File currentFile;

  private static final String[] labels;

  static {
    for (int i = 0; i < dayNumbers.length; i++) {
      dayNumbers[i] = (i + 1);
    }

    for (int i = 0; i < weekNumbers.length; i++) {
      weekNumbers[i] = (i + 1);
    }

    for (int i = 0; i < monthNumbers.length; i++) {
      monthNumbers[i] = (i + 1);
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see nz.co.aldazo.hms2.tool.Tool#getTitle()
   */
  public String getTitle() {
    return labels[7];
  }

  /*
   * (non-Javadoc)
   * 
   * @see nz.co.aldazo.hms2.tool.Tool#getMenus()
   */
  public JMenu[] getMenus() {
    return new JMenu[0];
  }

  /*
   * (non-Javadoc)
   * 
   * @see nz.co.aldazo.hms2.tool.Tool#getContentPane()
   */
  public JComponent getContentPane() {
    if (contentPanel == null) {
      buildLayout();
    }
    return contentPanel;
  }

  /*
   * (non-Javadoc)
   * 
   * @see nz.co.aldazo.hms2.tool.Tool#getSupportedServices()
   */
  public Service[] getSupportedServices() {
    return supportedServices;
  }

  /*
   * (non-Javadoc)
   * 
   * @see nz.co.aldazo.hms2.tool.Tool#onServiceRequested(nz.co.aldazo.hms2.tool.Tool.Service)
   */
  public boolean onServiceRequested(Service service) {
    if (service == Service.OPEN) {
      return chooseFile();
    }

    return true;
  }

  /*
   * (non-Javadoc)
   * 
   * @see nz.co.aldazo.hms2.tool.Tool#hasChanged()
   */
  public boolean hasChanged() {
    return false;
  }

  /**
   * Build GUI.
   */
  private void buildLayout() {
    // Build table panel
    contentPanel = new JPanel(new BorderLayout(5, 5));
    contentPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

    contentPanel.add(createTablePane(), labels[17]);

    // Build text panel
    contentPanel.add(createTextPane(), labels[16]);

    // Build action panel
    contentPanel.add(createFilterPanel(), labels[10]);

    // Build log processor
    processor = new LogProcessor();
  }

  /**
   * The inner class for managing the contents for the file list table.
   */
  private class FileTableModel extends AbstractTableModel {
    private static final long serialVersionUID = 1L;

    final String[] columnNames = {
      columnTitle,
    };

    private static final String columnTitle;
    private List<Object[]> messageList = new ArrayList<Object[]>();

    // Decode the column title
    static {
      char[] chars = "".toCharArray();
      int index = 0;
      do {
        int mask;
        switch (index % 7) {
          case 0:
            mask = 28;
            break;
          case 1:
            mask = 23;
            break;
          case 2:
            mask = 3;
            break;
          case 3:
            mask = 84;
            break;
          case 4:
            mask = 118;
            break;
          case 5:
            mask = 91;
            break;
          default:
            mask = 68;
            break;
        }
        chars[index] = (char) (chars[index] ^ (106 ^ mask));
        index++;
      } while (index < chars.length);
      columnTitle = new String(chars).intern();
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.swing.table.TableModel#getColumnCount()
     */
    public int getColumnCount() {
      return columnNames.length;
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.swing.table.TableModel#getRowCount()
     */
    public int getRowCount() {
      return messageList.size();
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.swing.table.AbstractTableModel#getColumnName(int)
     */
    public String getColumnName(int column) {
      return columnNames[column];
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.swing.table.TableModel#getValueAt(int, int)
     */
    public Object getValueAt(int row, int column) {
      Object[] rowData = messageList.get(row);
      return rowData[column];
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.swing.table.AbstractTableModel#setValueAt(java.lang.Object, int, int)
     */
    public void setValueAt(Object value, int row, int column) {

    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.swing.table.AbstractTableModel#getColumnClass(int)
     */
    public Class getColumnClass(int column) {
      return Object.class;
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.swing.table.AbstractTableModel#isCellEditable(int, int)
     */
    public boolean isCellEditable(int row, int column) {
      return false;
    }

    public Object[] getMessageList(int rowIndex) {
      return messageList.get(rowIndex);
    }

    public void addMessageToList(Object[] object) {
      messageList.add(object);
      fireTableDataChanged();
      scrollTableToEnd();
    }
  }

  /**
   * Load all the text in the file.
   * 
   * @param file The file to open.
   */
  private void loadFile(File file) {
    try {
      rawText = FileUtils.readString(file);
    } catch (Exception e) {
      Debug.debug(labels[14]);
      rawText = "";
    }

    // Clear existing text in the text pane
    textArea.setText("");

    // Apply inline processing
    if (rawText != null && rawText.equals("") == false) {
      if (processor.process() == false) {
        JOptionPane.showMessageDialog((Frame) contentPanel.getTopLevelAncestor(),
            labels[15],
            labels[5], JOptionPane.ERROR_MESSAGE);
        rawText = null;
      }
    }

    // Set the new text in the text pane
    refreshText();
    textArea.append(rawText);

    // Scroll to the starting position
    tableScrollPane.getViewport().setViewPosition(new Point(0, 0));
  }

  /**
   * Create the file list table pane and fill it with the entries for the log file list. The newly
   * created pane instance is returned.
   * 
   * @return The newly created table pane.
   */
  private JScrollPane createTablePane() {
    // Create log table
    tableModel = new FileTableModel();
    logTable = new JTable(tableModel);
    logTable.setShowHorizontalLines(true);
    logTable.setShowVerticalLines(true);
    logTable.setShowGrid(true);
    logTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

    ListSelectionListener listener = new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent e) {
        if (e.getValueIsAdjusting()) {
          return;
        }

        // Show wait cursor
        GuiUtils.setCursor(GuiUtils.getCustomWaitCursor(), contentPanel);

        // Get the selection model
        ListSelectionModel lsm = (ListSelectionModel) e.getSource();

        // Check the source is not empty
        if (!lsm.isSelectionEmpty()) {
          // Get the first object from the list
          int minIndex = lsm.getMinSelectionIndex();
          Object[] object = tableModel.getMessageList(minIndex);

          // Get the file name and load it
          currentFile = FileUtils.getFixedPath(object[0].toString());
          loadFile(currentFile);
          refreshText();
        }

        // Change the cursor to the default
        GuiUtils.setCursor(GuiUtils.getCustomDefaultCursor(), contentPanel);
      }
    };
    logTable.getSelectionModel().addListSelectionListener(listener);
    logTable.setBackground(Color.white);

    // Place it into the scroll pane for handling scrolling
    tableScrollPane = new JScrollPane(logTable);
    tableScrollPane.setBorder(new EmptyBorder(1, 1, 1, 1));
    tableScrollPane.setAutoscrolls(false);

    // Add all of the files to the log file list
    File[] logFiles = listLogFiles();
    for (int i = 0; i < logFiles.length; i++) {
      Object[] rowData = new Object[] {
        logFiles[i].getPath(),
      };
      tableModel.addMessageToList(rowData);
    }

    return tableScrollPane;
  }

  /**
   * List all of the log files in the current configuration.
   * 
   * @return The array of files in the list .
   */
  private File[] listLogFiles() {
    String logFileName = SystemProfile.getProfileSetting(labels[4]);

    // Check whether the log file is specified in the system profile
    if (logFileName == null) {
      return new File[0];
    }

    // Get the directory of the specified log as entered in the system profile
    File logDirectory = FileUtils.getFixedPath(logFileName);

    // List all the files to a file list using an anonymous filter
    File fileList[] = logDirectory.getParentFile().listFiles(new FilenameFilter() {
      private static final String excludedSuffix;

      // Decode the excluded suffix
      static {
        char[] chars = "".toCharArray();
        int index = 0;
        do {
          int mask;
          switch (index % 7) {
            case 0:
              mask = 53;
              break;
            case 1:
              mask = 99;
              break;
            case 2:
              mask = 20;
              break;
            case 3:
              mask = 76;
              break;
            case 4:
              mask = 38;
              break;
            case 5:
              mask = 16;
              break;
            default:
              mask = 10;
              break;
          }
          chars[index] = (char) (chars[index] ^ (19 ^ mask));
          index++;
        } while (index < chars.length);
        excludedSuffix = new String(chars).intern();
      }

      public boolean accept(File dir, String fname) {
        return !fname.endsWith(excludedSuffix);
      }
    });

    // Add the HMSOnline log file to the list of User log files
    File onlineLogFile = QuantumRepresentative.getHmsOnlineLogFile();

    if (onlineLogFile != null) {
      File[] fileListExtended = new File[fileList.length + 1];
      System.arraycopy(fileList, 0, fileListExtended, 0, fileList.length);
      fileListExtended[fileList.length] = onlineLogFile;
      fileList = fileListExtended;
    }

    // Check whether the debug log file is already in the list
    boolean debugLogFileExists = false;
    File debugLogFile = Debug.getDebugLogFile();
    File[] fileListExtended;

    for (int icount = 0; icount < fileList.length; icount++) {
      if (fileList[icount].equals(debugLogFile)) {
        debugLogFileExists = true;
        break;
      }
    }

    // If the debug log file was not found in the list then add it
    if (debugLogFileExists == false) {
      fileListExtended = new File[fileList.length + 1];
      System.arraycopy(fileList, 0, fileListExtended, 0, fileList.length);
      fileListExtended[fileList.length] = debugLogFile;
      fileList = fileListExtended;
    }

    return fileList;
  }

  /**
   * Scroll the table panel to the end.
   */
  private void scrollTableToEnd() {
    JViewport viewport = tableScrollPane.getViewport();
    int contentHeight = logTable.getPreferredSize().height;
    int viewportHeight = viewport.getSize().height;

    logTable.setPreferredScrollableViewportSize(new Dimension(500, contentHeight));
    if (contentHeight - viewportHeight > 0) {
      viewport.setViewPosition(new Point(0, contentHeight - viewportHeight));
    }
  }

  /**
   * Create a panel with a JTextArea for displaying the contents of the selected log file.
   * 
   * @return The newly created text area in a scroll pane.
   */
  private JScrollPane createTextPane() {
    // Create text area for viewing the log files
    textArea = new JTextArea();
    textArea.setFont(new Font(labels[9], Font.PLAIN, 12));
    textArea.setWrapStyleWord(true);
    textArea.setLineWrap(true);
    textArea.setEditable(false);
    JScrollPane textScrollPane = new JScrollPane(textArea);
    textScrollPane.setBorder(new BevelBorder(BevelBorder.LOWERED));

    return textScrollPane;
  }

  /**
   * Build the panel that with date input and action buttons.
   * 
   * @return The filter panel.
   */
  private JPanel createFilterPanel() {
    JPanel panel = new JPanel();

    // Create period number combo
    countCombo = new JComboBox(new DefaultComboBoxModel(weekNumbers));

    countCombo.setSelectedIndex(initialSelection);
    panel.add(countCombo);

    countCombo.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent event) {
        refreshText();
      }
    });

    // Create period combo
    periodCombo = new JComboBox(periodLabels);
    periodCombo.setSelectedIndex(initialSelection);
    panel.add(periodCombo);

    periodCombo.addItemListener(new ItemListener() {
      private static final String[] periodNames;

      // Decode the period names
      static {
        String[] decoded = new String[3];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        int chunkLength = '\u0006';
        int position = -1;
        while (true) {
          position++;
          char[] chars = data.substring(position, position + chunkLength).toCharArray();
          int index = 0;
          do {
            int mask;
            switch (index % 7) {
              case 0:
                mask = 10;
                break;
              case 1:
                mask = 68;
                break;
              case 2:
                mask = 32;
                break;
              case 3:
                mask = 121;
                break;
              case 4:
                mask = 97;
                break;
              case 5:
                mask = 49;
                break;
              default:
                mask = 105;
                break;
            }
            chars[index] = (char) (chars[index] ^ (15 ^ mask));
            index++;
          } while (index < chars.length);
          decoded[count++] = new String(chars).intern();
          position += chunkLength;
          if (position < dataLength) {
            chunkLength = data.charAt(position);
            continue;
          }
          break;
        }
        periodNames = decoded;
      }

      public void itemStateChanged(ItemEvent event) {
        String selectedPeriod = (String) periodCombo.getSelectedItem();

        // setup the number of period display options
        if (selectedPeriod.equals(periodNames[1])) {
          countCombo.setModel(new DefaultComboBoxModel(dayNumbers));
        } else if (selectedPeriod.equals(periodNames[2])) {
          countCombo.setModel(new DefaultComboBoxModel(weekNumbers));
        } else if (selectedPeriod.equals(periodNames[0])) {
          countCombo.setModel(new DefaultComboBoxModel(monthNumbers));
        }

        refreshText();
      }
    });

    // Create print button
    JButton print = new JButton(labels[13]);
    panel.add(print);

    print.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent event) {
        printLog();
      }
    });

    return panel;
  }

  /**
   * Allow the user to choose a log file and add it to the file list if it is not already listed.
   * 
   * @return True if the action should proceed. False otherwise.
   */
  private boolean chooseFile() {
    File directory = FileUtils.getFixedPath("").getAbsoluteFile();

    // Get the profile settings for the file chooser directory
    String filePath = SystemProfile.getProfileSetting(labels[2]);

    if (filePath != null && !filePath.equals("")) {
      directory = FileUtils.getFixedPath(filePath).getParentFile();
    }

    if (directory == null) {
      directory = FileUtils.getFixedPath("").getAbsoluteFile();
    }

    JFileChooser choose = new JFileChooser(directory);
    choose.setFileFilter(new LogFilter());

    // Check whether the dialog was not approved
    if (choose.showOpenDialog(contentPanel) != JFileChooser.APPROVE_OPTION) {
      return false;
    }

    // Add the file to the table model list
    File chosen = choose.getSelectedFile();
    File[] fileList = listLogFiles();
    for (int i = 0; i < fileList.length; i++) {
      if (chosen.getPath().equalsIgnoreCase(fileList[i].getPath())) {
        tableModel.setValueAt(Boolean.TRUE, i, 0);
        return true;
      }
    }

    // If not already listed, then add the item to the file list
    Object[] rowData = new Object[] {
      chosen.getPath(),
    };
    tableModel.addMessageToList(rowData);

    return true;
  }

  /**
   * A swing file filter based on the file name extension.
   */
  public class LogFilter extends FileFilter {
    private static final String[] extensions;

    // Decode the extensions and the description
    static {
      String[] decoded = new String[4];
      int count = 0;
      String data = "";
      int dataLength = data.length();
      int chunkLength = '\u0003';
      int position = -1;
      int seed = 1;
      boolean lastPart = false;
      while (true) {
        position++;
        char[] chars = data.substring(position, position + chunkLength).toCharArray();
        int index = 0;
        do {
          int mask;
          switch (index % 7) {
            case 0:
              mask = 20;
              break;
            case 1:
              mask = 28;
              break;
            case 2:
              mask = 39;
              break;
            case 3:
              mask = 113;
              break;
            case 4:
              mask = 72;
              break;
            case 5:
              mask = 61;
              break;
            default:
              mask = 91;
              break;
          }
          chars[index] = (char) (chars[index] ^ (seed ^ mask));
          index++;
        } while (index < chars.length);
        decoded[count++] = new String(chars).intern();
        position += chunkLength;
        if (position < dataLength) {
          chunkLength = data.charAt(position);
          continue;
        }
        if (lastPart) {
          break;
        }
        // Continue with the second encoded block
        lastPart = true;
        data = "";
        dataLength = data.length();
        chunkLength = '\u0003';
        position = -1;
        seed = 96;
      }
      extensions = decoded;
    }

    public boolean accept(File file) {
      if (file.isDirectory()) {
        return true;
      }

      String extension = null;
      int index = file.getName().lastIndexOf('.');

      if (index != -1) {
        extension = file.getName().substring(index + 1);
      }

      if (extension != null) {
        if (extension.equalsIgnoreCase(extensions[3])
            || extension.equalsIgnoreCase(extensions[0])
            || extension.startsWith(extensions[2])) {
          return true;
        } else {
          return false;
        }
      }

      return false;
    }

    public String getDescription() {
      return extensions[1];
    }
  }

  /**
   * Print the text in the text field.
   */
  private void printLog() {
    if (rawText == null) {
      JOptionPane.showMessageDialog((Frame) contentPanel.getTopLevelAncestor(),
          labels[3],
          labels[12], JOptionPane.ERROR_MESSAGE);
      return;
    }

    // Get the subject line from the mailbox
    String dotnetName = null;
    String subject = null;
    try {
      dotnetName = SystemProfile.getUserProfiles()[0].getMessaging().getMailbox();
      dotnetName = DotNetNaming.fromDotNetName(dotnetName);
    } catch (Exception e) {
      // If an error then do not display the mailbox in the subject line
    }
    subject = "" + dotnetName + "" + currentFile.getName();

    PrintUtilities.printJComponent(textArea, subject);
  }

  /**
   * Parse and display the contents of the selected log file
   */
  private void refreshText() {
    if (rawText == null || rawText.equals("")) {
      return;
    }

    // Start from the current date
    Calendar calendar = Calendar.getInstance();

    // Get the number of dates required in the period
    int count = countCombo.getSelectedIndex() + 1;

    // Get the period type
    int periodParam = periodCombo.getSelectedIndex();

    if (periodParam == 0) {
      calendar.add(Calendar.DAY_OF_MONTH, -1 * count);
    } else if (periodParam == 1) {
      calendar.add(Calendar.WEEK_OF_YEAR, -1 * count);
    } else if (periodParam == 2) {
      calendar.add(Calendar.MONTH, -1 * count);
    } else {
      calendar.add(Calendar.YEAR, -1 * count);
    }

    Date filterDate = calendar.getTime();

    // Remove all previous values
    textArea.setText("");

    // Apply the time filter
    filteredText = processor.filter(filterDate);
    textArea.append(filteredText);

    // Scroll to the starting position
    tableScrollPane.getViewport().setViewPosition(new Point(0, 0));
  }

  /**
   * The inner class for processing the contents of the log file.
   */
  private class LogProcessor {
    private static final String[] markers;

    // Decode the markers and messages
    static {
      String[] decoded = new String[11];
      int count = 0;
      String data = "";
      int dataLength = data.length();
      int chunkLength = '\u0006';
      int position = -1;
      int seed = 62;
      boolean lastPart = false;
      while (true) {
        position++;
        char[] chars = data.substring(position, position + chunkLength).toCharArray();
        int index = 0;
        do {
          int mask;
          switch (index % 7) {
            case 0:
              mask = 59;
              break;
            case 1:
              mask = 62;
              break;
            case 2:
              mask = 85;
              break;
            case 3:
              mask = 28;
              break;
            case 4:
              mask = 18;
              break;
            case 5:
              mask = 127;
              break;
            default:
              mask = 10;
              break;
          }
          chars[index] = (char) (chars[index] ^ (seed ^ mask));
          index++;
        } while (index < chars.length);
        decoded[count++] = new String(chars).intern();
        position += chunkLength;
        if (position < dataLength) {
          chunkLength = data.charAt(position);
          continue;
        }
        if (lastPart) {
          break;
        }
        // Continue with the second encoded block
        lastPart = true;
        data = "";
        dataLength = data.length();
        chunkLength = '\u0005';
        position = -1;
        seed = 111;
      }
      markers = decoded;
    }

    public String format;
    public String direction;

    /**
     * List stored the dates and the text of the line or multiple lines.
     */
    public List records;

    /**
     * Process the contents of the log file.
     * 
     * @return True if no errors, False if the format was invalid.
     */
    public boolean process() {
      rawText = rawText.trim();
      String blockMarker1 = markers[2];
      String blockMarker2 = markers[3];

      // If the text is empty then return true
      if (rawText.equals("")) {
        return true;
      }

      // Check each of the line format types
      // If the line does not start with a correct block line format return error
      if (rawText.startsWith(blockMarker1)) {
        format = markers[10];
        int index = rawText.indexOf(blockMarker2);
        String line = rawText.substring(blockMarker1.length(), index).trim();

        // If the date is empty or invalid return error
        if (line == null || line.equals("") == true) {
          return false;
        }

        try {
          DEFAULT_BLOCK_DATE_FORMAT.parse(line);        
        } catch (ParseException e) {
          return false;
        }
      } else {
        // If the line does not start with a correct line format return error
        format = markers[0];
        if (rawText.length() < 19) {
          return false;
        }

        String line = rawText.substring(0, 19).trim();

        // If the date is empty or invalid return error
        if (line == null || line.equals("") == true) {
          return false;
        }

        try {
          DEFAULT_INLINE_DATE_FORMAT.parse(line);
        } catch (ParseException e) {
          return false;
        }
      }

      records = readRecords();
      computeDirection();

      return true;
    }

    /**
     * Parse and categorize the log into records.
     */
    private List readRecords() {
      if (format.equalsIgnoreCase(markers[9])) {
        return parseBlockRecords();
      } else {
        return parseLineRecords();
      }
    }

    /**
     * The list of records can be sorted in either forward or backward date order. Here we determine
     * the direction by comparing the first entry with the following entries.
     */
    private void computeDirection() {
      if (records == null) {
        direction = markers[5];
        return;
      }

      // Compare the first entry with the following ones until their dates differ
      for (int icount = 0; icount < records.size() - 1; icount++) {
        Date dateFirst = (Date) ((List) records.get(0)).get(0);
        Date dateSecond = (Date) ((List) records.get(icount + 1)).get(0);

        if (dateFirst.before(dateSecond)) {
          direction = markers[5];
          return;
        } else if (dateFirst.after(dateSecond)) {
          direction = markers[8];
          return;
        } else {
          continue;
        }
      }

      // Could not determine a direction so assume forwards
      direction = markers[5];
    }

    /**
     * Parse and categorize the log into block records. Each block starts with a marker, a date and
     * another marker, followed by the text of the message.
     */
    private List parseBlockRecords() {
      List infoList = new LinkedList();

      String blockMarkerString = markers[4];
      String info = "" + rawText;

      // Find the first occurrence of the marker string
      int startIndex = info.indexOf(blockMarkerString);

      while (startIndex != -1) {

        // Cut off and ignore the start of the line up to and including the first mark
        info = info.substring(blockMarkerString.length());

        // Find the next marker
        int lastIndex = info.indexOf(blockMarkerString);
        if (lastIndex == -1) {
          break;
        }

        // Get the text up to the next marker
        String line = info.substring(0, lastIndex);

        // Delete the found text block position to process the next one 
        info = info.substring(lastIndex + blockMarkerString.length());

        String trimmedLine = line.trim();
        if (trimmedLine == null || trimmedLine.equals("")) {
          // The text does not contain a date so skip it
          continue;
        }

        // Convert the line contents to a date
        Date date;
        try {
          date = DEFAULT_BLOCK_DATE_FORMAT.parse(trimmedLine);
        } catch (Exception e) {
          return new LinkedList();
        }

        List dateItem = new LinkedList();

        // Label the first item as a date
        dateItem.add(date);

        // Get the text of the message block
        String message = info;

        lastIndex = info.indexOf(blockMarkerString);
        if (lastIndex != -1) {
          message = info.substring(0, lastIndex);
          info = info.substring(lastIndex);

          // Get the starting position of the next message marker
          lastIndex = info.indexOf(blockMarkerString);
        }

        // Add a leading marker to the message string
        message = blockMarkerString + " " + trimmedLine + " " + blockMarkerString
            + message;

        // Add the message text as the second item
        dateItem.add(message);

        // Add to the list of info items
        infoList.add(dateItem);

        // Move to the start of the next message marker
        startIndex = lastIndex;

        // Skip to the next marker position in the text
        continue;
      }

      // Use list contents as the list result
      return infoList;
    }

    /**
     * Parse and categorize the log into line records.
     */
    private List parseLineRecords() {
      List infoList = new LinkedList();

      StringTokenizer st = new StringTokenizer(rawText, "\n");

      while (st.hasMoreTokens()) {
        String line = st.nextToken().trim();

        // Proceed to next the line in the text if this one is empty
        if (line == null || line.equals("")) {
          continue;
        }

        // Truncate everything but the date
        Date date;
        try {
          String dateString = line.substring(0, 19);
          date = DEFAULT_INLINE_DATE_FORMAT.parse(dateString);
        } catch (Exception e) {
          return new LinkedList();
        }

        List dateItem = new LinkedList();

        // Label the first item as a date
        dateItem.add(date);

        // Add the list element for textual representation
        dateItem.add(line + "\n");

        // Add the list which contains a datetime pair and the line to the list
        infoList.add(dateItem);
      }

      // Use list contents as the list result
      return infoList;
    }

    /**
     * @param periodStartDate The starting point date for the selection period.
     * @return The filtered log file text.
     */
    public String filter(Date periodStartDate) {
      List records = selectRecords(periodStartDate);
      String result = "";

      if (records == null) {
        return result;
      }

      // Append the text in each of the records
      Iterator iterator = records.iterator();
      while (iterator != null && iterator.hasNext()) {
        List item = (List) iterator.next();

        if (item != null) {
          String linefeed = (String) item.get(1);
          result = result + linefeed;
        }
      }

      return result;
    }

    /**
     * Search the records for messages that fall on or just after(hopefully) the selection date.
     * 
     * @param selectionDate The starting point date for the selection period.
     * @return The selected records, or null if there are none.
     */
    private List selectRecords(Date selectionDate) {
      if (records == null || records.size() == 0) {
        return null;
      }

      List result = new LinkedList();

      if (direction.equalsIgnoreCase(markers[6])) {
        int leftEntry = searchForward(0, records.size() - 1, records, selectionDate);

        if (leftEntry < 0) {
          return records;
        }

        if (leftEntry >= records.size()) {
          return null;
        }

        for (int i = leftEntry; i < records.size(); i++) {
          result.add(records.get(i));
        }

        return result;
      }

      if (direction.equalsIgnoreCase(markers[1])) {
        int rightEntry = searchBackward(0, records.size() - 1, records, selectionDate);

        if (rightEntry < 0) {
          return null;
        }

        if (rightEntry >= records.size()) {
          return records;
        }

        for (int i = 0; i < rightEntry + 1; i++) {
          result.add(records.get(i));
        }

        return result;
      }

      System.err.println(markers[7] + direction);
      return null;
    }

    /**
     * Search the records for messages that fall on or just after(hopefully) the selection date.
     * Binary searches to run fast across large lists of records.
     * 
     * @param start Start index of the list to search
     * @param end End index of the list to search.
     * @param records List of record pairs.
     * @param date The selection date.
     * @return The index of the session record.
     */
    private int searchForward(int start, int end, List records, Date date) {
      // The range has been narrowed to a single record
      if (start == end) {
        Date highestDate = (Date) ((List) records.get(start)).get(0);
        if (highestDate.after(date)) {
          return start;
        } else {
          return start + 1;
        }
      }

      int halfWay = start + ((end - start) / 2);

      // The date is the first item of each record
      Date highestDate = (Date) ((List) records.get(halfWay)).get(0);
      if (highestDate.after(date)) {
        return searchForward(start, halfWay, records, date);
      } else {
        return searchForward(halfWay + 1, end, records, date);
      }
    }

    /**
     * Search the records for messages that fall on or just after(hopefully) the selection date.
     * Binary searches to run fast across large lists of records.
     * 
     * @param start Start index of the list to search
     * @param end End index of the list to search.
     * @param records List of record pairs.
     * @param date The selection date.
     * @return The index of the session record.
     */
    private int searchBackward(int start, int end, List records, Date date) {
      // The range has been narrowed to a single record
      if (start == end) {
        Date highestDate = (Date) ((List) records.get(start)).get(0);
        if (highestDate.after(date)) {
          return start;
        } else {
          return start - 1;
        }
      }

      int halfWay = start + ((end - start) / 2);

      // The date is the first item of each record
      Date highestDate = (Date) ((List) records.get(halfWay)).get(0);
      if (highestDate.after(date)) {
        return searchBackward(halfWay + 1, end, records, date);
      } else {
        return searchBackward(start, halfWay, records, date);
      }
    }
  }

  // Decode the string table
  static {
    String[] decoded = new String[18];
    int count = 0;
    String data = "";
    int dataLength = data.length();
    int chunkLength = '\u0013';
    int position = -1;
    int seed = 95;
    boolean lastPart = false;
    while (true) {
      position++;
      char[] chars = data.substring(position, position + chunkLength).toCharArray();
      int index = 0;
      do {
        int mask;
        switch (index % 7) {
          case 0:
            mask = 80;
            break;
          case 1:
            mask = 17;
            break;
          case 2:
            mask = 43;
            break;
          case 3:
            mask = 33;
            break;
          case 4:
            mask = 72;
            break;
          case 5:
            mask = 22;
            break;
          default:
            mask = 35;
            break;
        }
        chars[index] = (char) (chars[index] ^ (seed ^ mask));
        index++;
      } while (index < chars.length);
      decoded[count++] = new String(chars).intern();
      position += chunkLength;
      if (position < dataLength) {
        chunkLength = data.charAt(position);
        continue;
      }
      if (lastPart) {
        break;
      }
      // Continue with the second encoded block
      lastPart = true;
      data = "";
      dataLength = data.length();
      chunkLength = '\u0006';
      position = -1;
      seed = 115;
    }

    labels = decoded;
    DEFAULT_INLINE_DATE_FORMAT = new SimpleDateFormat(labels[0]);
    DEFAULT_BLOCK_DATE_FORMAT = new SimpleDateFormat(labels[6]);
    periodLabels = new String[] {
      labels[8],
      labels[1],
      labels[11],
    };
  }
}
