package nz.co.aldazo.hms2.tool;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import nz.co.aldazo.hms2.Debug;
import nz.co.aldazo.hms2.Resources;
import nz.co.aldazo.hms2.SystemProfile;

/**
 * Dialog to display information about the module.
 */
public class AboutDialog extends JDialog {
    private static final long serialVersionUID = 1L;
    private static final String[] uiStrings;
    private static final String LOGO_FILENAME;
    
    static {
    	String[] decodedStrings = new String[30];
    	int count = decodeStrings("", 70, 15, decodedStrings, 0);
    	decodeStrings("", 12, 96, decodedStrings, count);

    	uiStrings = decodedStrings;
    	LOGO_FILENAME = uiStrings[3];
    	
    }

    /**
     * Decode the chunks of an encoded string into the target array. The first
     * chunk has the given length, every following chunk is prefixed by its
     * length as a char.
     * 
     * @return the index after the last decoded entry
     */
    private static int decodeStrings(String encoded, int firstLength, int key, String[] target, int index) {
        int position = 0;
        int length = firstLength;
        while (true) {
            char[] chars = encoded.substring(position, position + length).toCharArray();
            int i = 0;
            do {
                chars[i] = (char) (chars[i] ^ (key ^ mask(i)));
                i++;
            } while (i < chars.length);
            target[index++] = new String(chars).intern();
            position += length;
            if (position >= encoded.length()) {
                return index;
            }
            length = encoded.charAt(position);
            position++;
        }
    }

    private static int mask(int position) {
        switch (position % 7) {
            case 0:
                return 43;
            case 1:
                return 73;
            case 2:
                return 3;
            case 3:
                return 24;
            case 4:
                return 66;
            case 5:
                return 101;
            default:
                return 45;
        }
    }

    /** The popup Licence Dialog. */
    private LicenceDialog licenceDialog;

    /**
     * Create a new Dialog. Only initialises the dialog that is not shown
     * by default.
     * 
     * @param parent
     *            the parent frame
     */
    public AboutDialog(JFrame parent) {
        super(parent, uiStrings[7], true);
        buildUserInterface();
    }

    /**
     * Create a new Dialog owned by another dialog.
     * 
     * @param parent
     *            the parent dialog
     */
    public AboutDialog(JDialog parent) {
        super(parent, uiStrings[12], true);
        buildUserInterface();
    }

    /**
     * Construct the user interface and set options on the dialog.
     */
    private void buildUserInterface() {
        JPanel topPanel = 
        	new JPanel(new BorderLayout());
        topPanel.setBackground(Color.white);
        
        JLabel imageLabel = new JLabel(getImage());
        topPanel.add(imageLabel, uiStrings[9]);

        // Panel beside the image holding an empty rigid area.
        JPanel borderPanel = new JPanel(new BorderLayout());
        borderPanel.setBorder(new EmptyBorder(1, 0, 0, 0));
        Component filler = Box.createRigidArea(new Dimension(0, 0));
        borderPanel.add(filler, uiStrings[4]);
        topPanel.add(borderPanel, uiStrings[2]);

        Calendar rightNow = Calendar.getInstance();
        int year = rightNow.get(Calendar.YEAR);
        JLabel copyrightLabel = new JLabel(uiStrings[10] + year
        		+ uiStrings[13],
        		SwingConstants.LEFT);
        JLabel companyLabel = new JLabel(uiStrings[17],
        		SwingConstants.LEFT);
        
        JLabel versionLabel = new JLabel(uiStrings[14] 
        		+SystemProfile.getProductFullVersion(),
             SwingConstants.LEFT);
        versionLabel.setFont(versionLabel.getFont().deriveFont(Font.BOLD));
        
        JLabel modelLabel = new JLabel(uiStrings[22],
        		SwingConstants.LEFT);
       
        JLabel buildDateLabel = new JLabel(uiStrings[1],
                SwingConstants.LEFT);
        
        String model = SystemProfile.getProfileSetting(uiStrings[8]);
        String buildDate = SystemProfile.getProfileSetting(uiStrings[21]); 
        
        if (model != null) {
            modelLabel = new JLabel(uiStrings[15] 
                    + model, SwingConstants.LEFT);
            
        }
        
        if (buildDate != null) {
            try {
                SimpleDateFormat df = new SimpleDateFormat(uiStrings[20]);
                SimpleDateFormat df2 = new SimpleDateFormat(uiStrings[6]);
                Date date = df.parse(buildDate);
                buildDateLabel = 
                    new JLabel(uiStrings[29]
                    + df2.format(date), SwingConstants.LEFT);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        JPanel informationPanel = new JPanel();
        informationPanel.setOpaque(false);
        GridLayout layout = new GridLayout(0, 2);
        informationPanel.setLayout(layout);
        informationPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
 
        informationPanel.add(versionLabel);
        informationPanel.add(Box.createHorizontalGlue());
        informationPanel.add(copyrightLabel);
        informationPanel.add(Box.createHorizontalGlue());
        informationPanel.add(companyLabel);
        informationPanel.add(Box.createHorizontalGlue());
        informationPanel.add(modelLabel);
        informationPanel.add(Box.createHorizontalGlue());
        informationPanel.add(buildDateLabel);
        informationPanel.add(Box.createHorizontalGlue());
        // Container for the About page.
        JPanel aboutTabContainer = new JPanel(new BorderLayout());
        aboutTabContainer.add(informationPanel, uiStrings[24]);
        aboutTabContainer.add(buildShowLicenseButtonPanel(), uiStrings[25]);

        // Create tabbed pane of details.
        JTabbedPane tabbedPane = new JTabbedPane();
        tabbedPane.add(uiStrings[18], aboutTabContainer);
        tabbedPane.add(uiStrings[23], new PropertyPanel().buildUserInterface());
        
        // Close button
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 3, 3));
        buttonPanel.setBorder(new EmptyBorder(5, 0, 0, 0));
        JButton closeButton = new JButton(uiStrings[26]);
        buttonPanel.add(closeButton);
        closeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                setVisible(false);
            }
        });

        JPanel containerPanel = new JPanel(new BorderLayout());
        containerPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
        containerPanel.add(tabbedPane, uiStrings[19]);
        containerPanel.add(buttonPanel, uiStrings[11]);
        
        Container cp = getContentPane();
        cp.setLayout(new BorderLayout());
        cp.add(topPanel, uiStrings[24]);
        cp.add(containerPanel, uiStrings[19]);
    }

    /**
     * Build a panel containing the show license button to be added to the the
     * about tab.
     */
    private JPanel buildShowLicenseButtonPanel() {
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 3, 3));
        buttonPanel.setBorder(new EmptyBorder(5, 0, 0, 0));
        JButton licenseBtn = new JButton(uiStrings[28]);
        buttonPanel.add(licenseBtn);
        
        // Add action listener for license button.
        licenseBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                showLicenceDialog();
            }
        });
        return buttonPanel;
    }
    
    /**
     * Show the Licence Dialog, creating it on first use.
     */
    private void showLicenceDialog() {
        if (licenceDialog == null) {
            licenceDialog = new LicenceDialog(this);
        }

        licenceDialog.setVisible(true);
    }
    
    /**
     * Set the visible status of the dialog
     * 
     * @param b
     *            true to show the dialog, false to hide it
     */
    @Override
    public void setVisible(boolean b) {
        if (b) {
            this.pack();
            this.setLocationRelativeTo(this.getOwner());
        }
        super.setVisible(b);
    }

    /**
     * Retrieve the image for the logo and return as an ImageIcon.
     * 
     * @return the logo as an ImageIcon object.
     */
    private ImageIcon getImage() {
        ImageIcon logo = null;
        int[] secretKey = GRASecurityTask.getDecodeKey();

        try {
            URL url = Resources.getResourceAsURL(uiStrings[27]);

            if (url != null) {
                logo = new ImageIcon(url, 
                		uiStrings[5]);
            } else {
                if (Debug.isDebugMode(AboutDialog.class)) {
                	Debug.debug(uiStrings[16]);
                	// With a decode key present the icon is still built from the missing URL.
                	if (secretKey != null) {
                	    logo = new ImageIcon(url, uiStrings[5]);
                	}
                }
            }
        } catch (Exception e) {
            if (Debug.isDebugMode(AboutDialog.class)) {
            	Debug.debug(uiStrings[0], e);
            }
        }
        return logo;
    }
}
