package nz.co.aldazo.hms2.gui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;

/**
 * A labelled text field holding a file path, with a button that lets the user choose the file.
 */
public class FileBrowser extends JPanel implements ActionListener
{
    private static final long serialVersionUID = 1L;

    private final JTextField pathField;
    private final JFileChooser chooser;

    /**
     * @param label
     *              the label in front of the path, also the title of the file chooser
     */
    public FileBrowser(String label)
    {
        // Leaves 5-pixel gaps between the label, the field and the button.
        super(new BorderLayout(5, 5));
        pathField = new JTextField(25);
        chooser = new JFileChooser();
        chooser.setDialogTitle(label);
        JButton browseButton = new JButton("Browse...");
        // The panel itself listens to the button, so actionPerformed serves only Browse.
        browseButton.addActionListener(this);
        add(new JLabel(label), BorderLayout.WEST);
        add(pathField, BorderLayout.CENTER);
        add(browseButton, BorderLayout.EAST);
    } // constructor

    /**
     * Adds a filter to the choice of files.
     */
    public void addChoosableFileFilter(FileFilter filter)
    {
        chooser.addChoosableFileFilter(filter);
    }

    public void setText(String path)
    {
        pathField.setText(path);
    }

    public String getText()
    {
        return pathField.getText();
    }

    public void actionPerformed(ActionEvent e)
    {
        String path = pathField.getText();
        // A typed path preselects that file in the chooser. A blank field leaves the chooser where
        // it was last, because the same chooser is reused.
        if (path != null && path.trim().length() > 0)
            chooser.setSelectedFile(new File(path.trim()));
        // The dialog is owned by the window holding the panel. Cancelling leaves the field
        // unchanged.
        if (chooser.showOpenDialog(getTopLevelAncestor()) == JFileChooser.APPROVE_OPTION)
            pathField.setText(chooser.getSelectedFile().getAbsolutePath());
    }
}
