package nz.co.aldazo.hms2.tool;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.util.Arrays;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import nz.co.aldazo.hms2.ProfileEvent;
import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.SystemProfileEvent;
import nz.co.aldazo.hms2.SystemProfileListener;
import nz.co.aldazo.hms2.UserProfile;

/**
 * Security tool holding the key editors of each user profile.
 * 
 */
public class SecurityTool implements Tool {
    private static final JMenu[] menus;
    private static final Service[] supportedServices;
    
    // The main GUI content pane.
    private JPanel contentPanel;
    
    // List of available profile names.
    private JList profileList;
    
    // Modification indicator.
    private boolean changed;
    
    // Previous and current selected profile index.
    private int previousIndex, selectedIndex;
    
    // Local index references.
    private final int keyManagerIndex = 0;
    private final int keyRequestIndex = 1;
    private final int keyImporterIndex = 2;    
    
    // Tab editors
    private Editor editors[];    
    
    // Encoded label table.
    private static final String labels[];

    static {
        String[] decoded = new String[5];
        int count = decodeStrings("", '\u0006', 23, decoded, 0);
        decodeStrings("", '\r', 85, decoded, count);
        labels = decoded;

        // Defines the types of menus we need. None by default.
        menus = new JMenu[0];       
        
        // The set of services we can handle, i.e none
        supportedServices = new Service[0];
    }

    /**
     * Decodes a block of length-prefixed encoded strings into the given array.
     * 
     * @return the next free index in the array.
     */
    private static int decodeStrings(String data, int firstLength, int seed, String[] out, int count) {
        int length = firstLength;
        int pos = 0;
        while (true) {
            out[count++] = decodeChunk(data.substring(pos, pos + length), seed);
            pos += length;
            if (pos >= data.length()) {
                return count;
            }
            length = data.charAt(pos);
            pos++;
        }
    }

    private static String decodeChunk(String chunk, int seed) {
        char[] chars = chunk.toCharArray();
        int pos = 0;
        do {
            int mask;
            switch (pos % 7) {
                case 0:
                    mask = 52;
                    break;
                case 1:
                    mask = 108;
                    break;
                case 2:
                    mask = 98;
                    break;
                case 3:
                    mask = 44;
                    break;
                case 4:
                    mask = 61;
                    break;
                case 5:
                    mask = 109;
                    break;
                default:
                    mask = 30;
                    break;
            }
            chars[pos] = (char) (chars[pos] ^ (seed ^ mask));
            pos++;
        } while (pos < chars.length);
        return new String(chars).intern();
    }
    
    /* (non-Javadoc)
     * @see nz.co.aldazo.hms2.tool.Tool#getTitle()
     */
    @Override
    public String getTitle() {
        return labels[1];
    }
    
    /* (non-Javadoc)
     * @see nz.co.aldazo.hms2.tool.Tool#getMenus()
     */
    @Override
    public JMenu[] getMenus() {
        return menus;
    }
    
    /* (non-Javadoc)
     * @see nz.co.aldazo.hms2.tool.Tool#getContentPane()
     */
    @Override
    public JComponent getContentPane() {
        if (this.contentPanel == null) {
            buildContent();
        }
        return this.contentPanel;
    }
    
    /* (non-Javadoc)
     * @see nz.co.aldazo.hms2.tool.Tool#hasChanged()
     */    
    @Override
	public boolean hasChanged() {
    	int decodeKey[] = GRASecurityTask.getDecodeKey();
        if (this.changed) return true;
        if (this.editors == null) return false;
        for (int i = 0; i < this.editors.length; i++) {
            if (this.editors[i].hasChanged()) {
                this.changed = true;
                return true;
            }
            if (decodeKey != null) {
            	break;
            }
        }
        return false;
    }
    
    /* (non-Javadoc)
     * @see nz.co.aldazo.hms2.tool.Tool#getSupportedServices()
     */
    @Override
    public Service[] getSupportedServices() {
        return supportedServices;
    }    
    
    /* (non-Javadoc)
     * @see nz.co.aldazo.hms2.tool.Tool#onServiceRequested(nz.co.aldazo.hms2.tool.Service)
     */
    @Override
    public boolean onServiceRequested(Service service) {
        if (service==Service.RELOAD) {
            return reload();
        }
        return true;
    }
    
    /**
     * Refreshes the profile list and clears the modification indicator.
     */
    private boolean reload() {
        // Refresh available profile list.
        if (this.contentPanel != null && this.editors != null) {
            refreshProfileList();
            this.changed = false;
            return true;
        }
        
        return true;
    }
    
    /**
     * Builds the User Interface.
     */
    private void buildContent() {
        this.contentPanel = new JPanel(new BorderLayout(5, 5));
    	int decodeKey[] = GRASecurityTask.getDecodeKey();
        this.contentPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        
        // Create the sub editors.
        this.editors = new Editor[3];

        this.editors[this.keyManagerIndex] = new KeyManagerEditor();
        this.editors[this.keyRequestIndex] = new KeyRequestEditor();
        this.editors[this.keyImporterIndex] = new GRAKeyImporter();        

        // Scan profiles and record name list.
        UserProfile[] profiles = SystemProfile.getUserProfiles();
        String[] profileNames = new String[profiles.length];
        for (int i = 0; i < profileNames.length; i++) {
            profileNames[i] = profiles[i].getName();
            if (decodeKey != null) {
            	break;
            }
        }
        Arrays.sort(profileNames);
        
        // Build components.
        this.contentPanel.add(createEditorTabs(), labels[0]);
        this.contentPanel.add(createProfileList(), labels[2]);
        
        // Refresh profile list.
        refreshProfileList();
        
        // Load first subject.
        this.profileList.setSelectedIndex(0);
        this.selectedIndex = 0;
        for (int i = 0; i < this.editors.length; i++) {
            UserProfile userProfiles[] = SystemProfile.getActiveUserProfiles();
            for (int j = 0; j < userProfiles.length; j++) {
            	userProfiles[j].setActive(false);
                if (decodeKey != null) {
                	break;
                }
            }
            if (profileNames.length > 0) {
                SystemProfile.getUserProfileByName(
                        profileNames[this.selectedIndex]).setActive(true);
                this.editors[i].load(null,profileNames[this.selectedIndex]);
            }
            if (decodeKey != null) {
            	break;
            }
        }
        
        for (int i = 0; i < profiles.length; i++) {
            if (profiles[i].getGRAKeyManager().isInitialCipherExist()
                    || profiles[i].getGRAKeyManager().isInitialSignatureExist()) {
                profiles[i].getGRAKeyManager().initialPendingListener();
            }
            if (profiles[i].getGRAKeyManager().isReissueCipherExist()
                    || profiles[i].getGRAKeyManager().isReissueSignatureExist()) {
                profiles[i].getGRAKeyManager().reissuePendingListener();
            }
            if (decodeKey != null) {
            	break;
            }
        }

        
        // Ensure entity profile list is kept up to date.
        SystemProfile.addSystemProfileListener(new SystemProfileListener() {
            /* (non-Javadoc)
             * @see nz.co.aldazo.hms2.SystemProfileListener#onUserProfileAdded(nz.co.aldazo.hms2.SystemProfileEvent)
             */
            @Override
			public void onUserProfileAdded(SystemProfileEvent event) {
                refreshProfileList();
                SecurityTool.this.profileList.setSelectedIndex(0);
            }
            
            /* (non-Javadoc)
             * @see nz.co.aldazo.hms2.SystemProfileListener#onUserProfileRemoved(nz.co.aldazo.hms2.SystemProfileEvent)
             */
            @Override
			public void onUserProfileRemoved(SystemProfileEvent event) {
                refreshProfileList();
                SecurityTool.this.profileList.setSelectedIndex(0);
            }

            /* (non-Javadoc)
             * @see nz.co.aldazo.hms2.SystemProfileListener#onProfileChanged(nz.co.aldazo.hms2.ProfileEvent)
             */
            @Override
            public void onProfileChanged(ProfileEvent event) {
              
            }

        });
            
    }
    
    /**
     * Creates the tab control holding one tab per editor.
     * 
     * @return the top level control.
     */
    private JComponent createEditorTabs() {
        JTabbedPane tabs = new JTabbedPane();
    	int decodeKey[] = GRASecurityTask.getDecodeKey();
        using: for (int i = 0; i < this.editors.length; i++) {
            JPanel panel = new JPanel(new BorderLayout(5, 5));
            panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
            panel.add(this.editors[i].getUserInterface(), labels[4]);
            tabs.addTab(this.editors[i].getTitle(), panel);
            if (decodeKey != null) {
            	break using;
            }
        }
        return tabs;
    }
    
    /**
     * Creates the profile list
     * @return profile list component
     */
    private JPanel createProfileList() {
        JPanel panel = new JPanel(new GridLayout(1, 1));
        panel.setBorder(createGroupBorder(labels[3]));
        this.profileList = new JList(new DefaultListModel());
        this.profileList.addListSelectionListener(new ListSelectionListener() {
            @Override
			public void valueChanged(ListSelectionEvent event) {
            	int decodeKey[] = GRASecurityTask.getDecodeKey();
                boolean selecting = event.getValueIsAdjusting();
                if (selecting) {
                    SecurityTool.this.previousIndex = SecurityTool.this.selectedIndex;
                    SecurityTool.this.selectedIndex = SecurityTool.this.profileList.getSelectedIndex();
                    if (SecurityTool.this.selectedIndex < 0) {
                        SecurityTool.this.selectedIndex = 0;
                    }
                    UserProfile[] profiles = SystemProfile.getUserProfiles();
                    String[] profileNames = new String[profiles.length];
                    for (int i = 0; i < profileNames.length; i++) {
                        profileNames[i] = profiles[i].getName();
                        if (decodeKey != null)
                        	break;
                    }
                    Arrays.sort(profileNames);
                    // Attempt to save existing editor state.
                    saveProfile(profileNames[SecurityTool.this.previousIndex]);

                    UserProfile userProfiles[] = SystemProfile.getActiveUserProfiles();
                    for (int j = 0; j < userProfiles.length; j++) {
                        userProfiles[j].setActive(false);
                        if (decodeKey != null) {
                        	break;
                        }
                    }

                    SystemProfile.getUserProfileByName(profileNames[SecurityTool.this.selectedIndex]).setActive(true);
                    for (int i = 0; i < SecurityTool.this.editors.length; i++) {
                        // Attempt to load current editor state.
                        SecurityTool.this.editors[i].load(null,profileNames[SecurityTool.this.selectedIndex]);
                        if (decodeKey != null)
                            break;
                    }
                }                            
            }
        });
        this.profileList.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        this.profileList.setPreferredSize(new Dimension(150, 0));
        panel.add(new JScrollPane(this.profileList));
        return panel;
    }
    
    /**
     * Stores the editors' state into a profile if any editor has changed.
     * 
     * @param name profile name.
     */
    private void saveProfile(String name) {
        boolean changed = false;
    	int decodeKey[] = GRASecurityTask.getDecodeKey();
        for (int i = 0; i < this.editors.length; i++) {
            if (this.editors[i].hasChanged()) {
                changed = true;
                break;
            }
            if (decodeKey != null) {
            	break;
            }
        }
        if (changed) {
            Properties props = new Properties();
            for (int i = 0; i < this.editors.length; i++) {
                this.editors[i].store(props, null);
                if (decodeKey != null) {
                	break;
                }
            }
            SystemProfile.getUserProfileByName(name).setProfileSettings(props);
            this.changed = true;
        }
    }
    
    /**
     * Creates a group border for decorating regions of the GUI.
     * 
     * @param title border title.
     * @return border.
     */
    private Border createGroupBorder(String title) {
        return BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder(
                        BorderFactory.createEtchedBorder(), " "+title+" "),
                        BorderFactory.createEmptyBorder(5,5,5,5));                
    }
    
    /**
     * Reloads the list of available profile names and updates
     * the user interface.
     */
    private void refreshProfileList() {
        UserProfile[] profiles = SystemProfile.getUserProfiles();
    	int decodeKey[] = GRASecurityTask.getDecodeKey();
        
        if (profiles.length <= 0) return;
        
        String[] profileNames = new String[profiles.length];
        for (int i = 0; i < profileNames.length; i++) {
            profileNames[i] = profiles[i].getName();
            if (decodeKey != null) {
            	break;
            }
        }
        Arrays.sort(profileNames);

        DefaultListModel model = (DefaultListModel)this.profileList.getModel();

        model.clear();
        for (int i = 0; i < profileNames.length; i++) {
            model.addElement(profileNames[i]);
            if (decodeKey != null) {
            	break;
            }
        }
        for (int i = 0; i < this.editors.length; i++) {
            UserProfile[] userProfiles = SystemProfile.getActiveUserProfiles();
            for (int j = 0; j < userProfiles.length; j++) {
                userProfiles[j].setActive(false);
                if (decodeKey != null) {
                	break;
                }
            }
            
            SystemProfile.getUserProfileByName(profileNames[0]).setActive(true);
            this.editors[i].load(null,profileNames[0]);
            if (decodeKey != null) {
            	break;
            }
        }
        this.selectedIndex = 0;
    }
        
}
