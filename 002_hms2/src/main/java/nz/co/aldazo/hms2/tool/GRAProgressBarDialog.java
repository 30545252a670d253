package nz.co.aldazo.hms2.tool;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

/**
 * Modal dialog showing a progress bar, a message area and a close button.
 */
public class GRAProgressBarDialog extends JDialog {

    public static int OTP, NEWKEY, IMPORT, PENDING;

    public static final String CLOSE = "";

    private static final long   serialVersionUID = 2436547378542283778L;

    private JPanel        contentPane;

    private JScrollPane   messagePanel;

    private JProgressBar  progressBar;
    private JButton       button;

    private JTextArea     textArea;

    private String[]      messages;

    private final String  header;
    private String        title;

    /**
     * True after the dialog is closed, false if dialog not closed yet
     */
    private boolean       aborted        = false;

    private final int     DIALOG_MESSAGE_ROW_NO      = 3;
    private final int     DIALOG_MESSAGE_COLUMN_NO   = 42;

    /**
     * Decoded layout and label strings
     */
    private static final String[] labels;

    static {
        // The packed text holds segments, each preceded by a length character (the first length is given).
        // Every character is XOR-ed with the part's key and a mask chosen by its position.
        int[] masks = {104, 41, 77, 56, 58, 95, 66};
        String[] decoded = new String[5];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        char segmentLength = '\u0005';
        int position = -1;
        int key = 8;
        boolean secondPart = false;
        while (true) {
            position++;
            char[] chars = packed.substring(position, position + segmentLength).toCharArray();
            int index = 0;
            do {
                chars[index] = (char) (chars[index] ^ (key ^ masks[index % 7]));
                index++;
            } while (index < chars.length);
            decoded[count++] = new String(chars).intern();
            position += segmentLength;
            if (position < packedLength) {
                segmentLength = packed.charAt(position);
                continue;
            }
            if (secondPart) {
                break;
            }
            packed = "";
            packedLength = packed.length();
            segmentLength = '\u0005';
            position = -1;
            key = 57;
            secondPart = true;
        }
        labels = decoded;
        OTP = 1;
        NEWKEY = 2;
        IMPORT = 3;
        PENDING = 4;
    }

    /**
     * Creates the dialog with the owner's title.
     * 
     * @param owner
     * @param header
     * @param messages
     */
    public GRAProgressBarDialog(JDialog owner, String header, String[] messages) {
        super(owner, owner.getTitle(), true);
        this.header = header;
        initialize(messages);
        setLocationRelativeTo(owner);
    }

    /**
     * @param owner
     * @param title
     * @param header
     * @param messages
     */
    public GRAProgressBarDialog(JDialog owner, String title, String header, String[] messages) {
        super(owner, title, true);
        this.title = title;
        this.header = header;
        initialize(messages);
        setLocationRelativeTo(owner);

    }

    /**
     * @param owner
     * @param title
     * @param header
     * @param messages
     */
    public GRAProgressBarDialog(JFrame owner, String title, String header, String[] messages) {
        super(owner, title, true);
        this.title = title;
        this.header = header;
        initialize(messages);
        setLocationRelativeTo(owner);

    }

    /**
     * @param messages
     */
    private void initialize(final String[] messages) {

        this.messages = messages;

        this.setTitle(title);
        setResizable(false);
        setContentPane(getJContentPane());
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        buildInterface();
        pack();
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
    }

    private JPanel getJContentPane() {

        if (contentPane == null) {
            contentPane = new JPanel(new BorderLayout(5, 5));
            contentPane.setPreferredSize(new Dimension(400, 228));
        }

        return contentPane;
    }

    /**
     * Builds the graphical user interface for the dialog
     */
    private void buildInterface() {

        JPanel middlePanel = new JPanel(new GridLayout(1, 1, 5, 5));
        JPanel progressPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));

        progressPanel.setPreferredSize(new Dimension(310, 32));

        // Progress bar
        progressBar = new JProgressBar(0, 100);
        progressBar.setBorderPainted(true);
        progressBar.setPreferredSize(new Dimension(307, 26));
        progressBar.setStringPainted(true);
        progressPanel.add(progressBar);

        contentPane.add(progressPanel, labels[3]);

        // Message area
        textArea = new JTextArea(messages[1], DIALOG_MESSAGE_ROW_NO, DIALOG_MESSAGE_COLUMN_NO);
        textArea.setEditable(false);
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        messagePanel = new JScrollPane(textArea, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

        messagePanel.setPreferredSize(new Dimension(200, 100));

        Border messageBorder = BorderFactory.createTitledBorder(labels[1]);
        messagePanel.setBorder(messageBorder);

        middlePanel.add(messagePanel);

        contentPane.add(middlePanel, labels[4]);

        // Button, disabled until updateButton is called
        JPanel buttonPanel = new JPanel();

        button = new JButton(labels[2]);
        buttonPanel.add(button);
        button.setEnabled(false);

        contentPane.add(buttonPanel, labels[0]);

        // Add action listeners
        ActionListener closeListener = new ActionListener() {
            private static final String closeText;

            static {
                int[] masks = {22, 39, 95, 118, 86, 75, 119};
                char[] chars = ("").toCharArray();
                int index = 0;
                do {
                    chars[index] = (char) (chars[index] ^ (60 ^ masks[index % 7]));
                    index++;
                } while (index < chars.length);
                closeText = new String(chars).intern();
            }

            @Override
            public void actionPerformed(ActionEvent evt) {
                if ((evt.getSource().equals(button) && button.getText().equals(closeText))) {
                    close();
                }
            }
        };
        button.addActionListener(closeListener);

        // Set layout of the dialog
        Border innerPadding = BorderFactory.createEmptyBorder(5, 5, 5, 5);
        contentPane.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(header), innerPadding));
    }

    /**
     * Does nothing.
     * 
     * @param mode
     */
    public void setMode(int mode) {
    }

    /**
     * Set the value on the progress bar.
     * 
     * @param value Percentage value of the progress bar.
     */
    public void setProgressValue(int value) {
        progressBar.setValue(value);
    }

    /**
     * Returns the progress bar value
     * 
     * @return Progress value
     */
    public int getProgressValue() {
        return progressBar.getValue();
    }

    /**
     * Replaces the text of the message area.
     * 
     * @param message The status message to show
     */
    public void updateMessageStatus(String message) {
        textArea.setText(message);

        textArea.validate();
        textArea.setEditable(false);
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);

        SwingUtilities.updateComponentTreeUI(messagePanel);
        SwingUtilities.updateComponentTreeUI(contentPane);
    }

    /**
     * Sets the button label and enables the button.
     * 
     * @param buttonLabel The new button label
     * @param doEnable Ignored; the button is always enabled
     */
    public void updateButton(String buttonLabel, boolean doEnable) {
        button.setText(buttonLabel);

        button.setEnabled(true);
    }

    /**
     * @return True once the dialog has been closed
     */
    public boolean isAborted() {
        return aborted;
    }

    /**
     * Closes this dialog and, if the parent is a dialog, the parent too
     */
    public void close() {

        // Clear references
        aborted = true;
        progressBar = null;
        textArea = null;
        contentPane.removeAll();

        contentPane = null;

        setVisible(false);
        dispose();

        Container parent = getParent();

        if (parent instanceof JDialog) {
            JDialog parentDialog = (JDialog) parent;

            parentDialog.setVisible(false);
            parentDialog.dispose();
        }

        System.gc();
    }
}
