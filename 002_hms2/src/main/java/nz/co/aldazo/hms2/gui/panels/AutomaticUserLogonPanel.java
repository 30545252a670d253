/*
 * Lets the user choose which user profiles are logged on automatically, by moving names between a
 * left list of users who are not logged on and a right list of users who are. The add and remove
 * buttons sit between the lists. Button clicks go to an outside ActionListener, which tells them
 * apart with wasAddButtonPressed and wasRemoveButtonPressed and then calls add or remove. Adding a
 * user needs a keystore passphrase that passes the check, or hands off to a certificate flow;
 * removing needs none. Each change is written to the system profile through the helper, and
 * refresh rebuilds both lists from it.
 */
package nz.co.aldazo.hms2.gui.panels;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JOptionPane;

import nz.co.aldazo.hms2.ProfileEvent;
import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.SystemProfileEvent;
import nz.co.aldazo.hms2.SystemProfileListener;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.gui.dialogs.PasswordDialog;
import nz.co.aldazo.hms2.security.GRAKeyManager;
import nz.co.aldazo.hms2.tool.AutomaticUserLogonHelper;
import nz.co.aldazo.hms2.tool.OneTimePwdApplication;
import nz.co.aldazo.hms2.tool.PendingUIApplication;
import nz.co.aldazo.hms2.tool.threads.AddToListThread;
import nz.co.aldazo.hms2.tool.valueobjects.UserLogonAtStartup;

public class AutomaticUserLogonPanel extends BasePanel {

	private static final long serialVersionUID = 5344079028693623749L;
	private static final String TITLE;

	private final ListModelPanel usersLoggedOnPanel;
	private final ListModelPanel usersNotLoggedOnPanel;
	private final JButton addButton;
	private final JButton removeButton;
	/**
	 * Guards loadUserPanel so the lists are filled from the profile only once.
	 */
	private boolean userLoaded = false;
	/**
	 * Set by any successful add or remove and never cleared here, so isChanged reports whether
	 * anything changed since the panel was built.
	 */
	private boolean changed = false;
	private final AutomaticUserLogonHelper helper = new AutomaticUserLogonHelper();

	/**
	 * The components are built before layoutPanel places them, and the profile listener is
	 * registered last, so any refresh it triggers finds the lists already built.
	 */
	public AutomaticUserLogonPanel() {
		usersLoggedOnPanel = getUsersLoggedOnPanel();
		usersNotLoggedOnPanel = getUsersNotLoggedOnPanel();
		addButton = getAddButton();
		removeButton = getRemoveButton();

		useDefaultGridBagLayoutPanel();
		addTitledBorder(strings[0], this);
		layoutPanel();
		setupListener();
	}

	/**
	 * Three columns: the left list in column 0 and the right list in column 2, each spanning both
	 * rows, with the add button above the remove button in column 1.
	 */
	public void layoutPanel() {
		add(usersNotLoggedOnPanel, getLeftListConstraints());
		add(addButton, getAddButtonConstraints());
		add(removeButton, getRemoveButtonConstraints());
		add(usersLoggedOnPanel, getRightListConstraints());
	}

	public void setActionListener(ActionListener actionListener) {
		addButton.addActionListener(actionListener);
		removeButton.addActionListener(actionListener);
	}

	public boolean wasAddButtonPressed(Object source) {
		return source == addButton;
	}

	public boolean wasRemoveButtonPressed(Object source) {
		return source == removeButton;
	}

	/**
	 * The synchronized check and flag make repeated calls load the lists only once; refresh can
	 * still run again through the profile listener.
	 */
	public synchronized void loadUserPanel() {
		if (userLoaded) {
			return;
		}

		refresh();
		userLoaded = true;
	}

	/**
	 * Clears and refills both lists from the helper's current status, selects the first entry of
	 * each list that has one, and enables a button only when its source list has entries; for
	 * example, with no users to log on, the remove button stays disabled.
	 */
	public void refresh() {
		UserLogonAtStartup userLogonStatusList = helper.getUserLogonStatusList();

		usersLoggedOnPanel.clearModel();
		usersNotLoggedOnPanel.clearModel();

		for (String username : userLogonStatusList.getUsersNotToLogOn()) {
			usersNotLoggedOnPanel.addModelElement(username);
		}

		if (userLogonStatusList.isUsersNotToLogOn()) {
			usersNotLoggedOnPanel.selectFirstItem();
		}

		for (String username : userLogonStatusList.getUsersToLogOn()) {
			usersLoggedOnPanel.addModelElement(username);
		}

		if (userLogonStatusList.isUsersToLogOn()) {
			usersLoggedOnPanel.selectFirstItem();
		}

		addButton.setEnabled(userLogonStatusList.isUsersNotToLogOn());
		removeButton.setEnabled(userLogonStatusList.isUsersToLogOn());
	}

	/**
	 * A user with any initial or reissue transaction-id signature or cipher takes the
	 * certificate-request path; every other user takes the existing-certificate path. The profile
	 * is looked up by the name selected in the left list.
	 */
	public void add() {
		String selectedUsername = usersNotLoggedOnPanel.getSelectedUsername();
		UserProfile profile = SystemProfile.getUserProfileByName(selectedUsername);
		GRAKeyManager keyManager = profile.getGRAKeyManager();

		if (userHasInitialOrReissueSignaturesOrCiphers(keyManager)) {
			processInitialOrReissueCertificates(profile, keyManager);
		} else {
			processExistingCertificates(profile, keyManager);
		}
	}

	/**
	 * Public, and this panel is also handed to AddToListThread. It moves whatever name is selected
	 * in the left list when it runs, so that selection must still be the user for profile. The
	 * profile data is written before the lists change. A passphrase that fails the signature check
	 * changes nothing and shows an error dialog.
	 */
	public void addToList(UserProfile profile, GRAKeyManager keyManager, String passphrase) {
		if (keyManager.isValidSignaturePassphrase(passphrase.toCharArray())) {
			helper.addUserLogonDataToSystemProfile(profile, passphrase);
			moveUserFromNotLoggedInToLoggedIn(usersNotLoggedOnPanel.getSelectedUsername());
			updateButtons();
			changed = true;
		} else {
			String errorMessage = strings[5];
			String dialogTitle = strings[4];

			JOptionPane.showMessageDialog(this.getParent(), errorMessage, dialogTitle, JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Needs no passphrase: the name selected in the right list is moved back to the left list and
	 * its logon data is dropped from the system profile.
	 */
	public void remove() {
		String selectedUsername = usersLoggedOnPanel.getSelectedUsername();
		moveUserFromLoggedInToNotLoggedIn(selectedUsername);
		helper.removeUserLogonDataFromSystemProfile(selectedUsername);
		updateButtons();
		changed = true;
	}

	/**
	 * Only user profiles being added or removed rebuild the lists; other profile changes are
	 * ignored.
	 */
	private void setupListener() {
		SystemProfileListener spListener = new SystemProfileListener() {
			public void onUserProfileAdded(SystemProfileEvent ev) {
				AutomaticUserLogonPanel.this.refresh();
			}

			public void onUserProfileRemoved(SystemProfileEvent ev) {
				AutomaticUserLogonPanel.this.refresh();
			}

			public void onProfileChanged(ProfileEvent ev) {
			}
		};

		SystemProfile.addSystemProfileListener(spListener);
	}

	/**
	 * When both keystores exist, the user is asked for the passphrase. Otherwise a
	 * OneTimePwdApplication is created, and AddToListThread runs with this panel on a separate
	 * thread rather than the caller's.
	 */
	private void processExistingCertificates(UserProfile profile, GRAKeyManager keyManager) {
		if (keyManager.isBothKeystoresExist()) {
			addUserWithValidPassPhrase(profile, keyManager, getKeyStorePassPhrase());
		} else {
			OneTimePwdApplication application = new OneTimePwdApplication(profile, this);
			new Thread(new AddToListThread(this, application, profile, keyManager)).start();
		}
	}

	/**
	 * Whichever branch runs, a pending-certificate listener is started afterwards if a matching
	 * initial or reissue signature or cipher exists.
	 */
	private void processInitialOrReissueCertificates(UserProfile profile, GRAKeyManager keyManager) {
		if (keyManager.isBothKeystoresExist()) {
			addUserWithValidPassPhrase(profile, keyManager, getKeyStorePassPhrase());
		} else {
			new PendingUIApplication(profile, this.getParent());
		}

		checkForPendingCertificates(keyManager);
	}

	/**
	 * A null passphrase from the dialog skips the add without any message.
	 */
	private void addUserWithValidPassPhrase(UserProfile profile, GRAKeyManager keyManager, String passphrase) {
		if (passphrase != null) {
			addToList(profile, keyManager, passphrase);
		}
	}

	private String getKeyStorePassPhrase() {
		return new PasswordDialog(this.getParent()).getPassword();
	}

	/**
	 * Initial entries come first: at most one listener starts, and the reissue listener starts
	 * only when no initial signature or cipher exists.
	 */
	private void checkForPendingCertificates(GRAKeyManager keyManager) {
		if (initialSignatureOrCipherExist(keyManager)) {
			keyManager.initialPendingListener();
		} else if (reissueSignatureOrCipherExist(keyManager)) {
			keyManager.reissuePendingListener();
		}
	}

	private boolean reissueSignatureOrCipherExist(GRAKeyManager keyManager) {
		return keyManager.isReissueCipherExist() || keyManager.isReissueSignatureExist();
	}

	private boolean initialSignatureOrCipherExist(GRAKeyManager keyManager) {
		return keyManager.isInitialCipherExist() || keyManager.isInitialSignatureExist();
	}

	private boolean userHasInitialOrReissueSignaturesOrCiphers(GRAKeyManager keyManager) {
		return keyManager.isInitialTrxIdSignatureExist() || keyManager.isInitialTrxIdCipherExist() || keyManager.isReissueTrxIdSignatureExist()
				|| keyManager.isReissueTrxIdCipherExist();
	}

	private void updateButtons() {
		updateAddButton();
		updateRemoveButton();
	}

	/**
	 * Enabled exactly when the left list has entries. updateButtons calls this before
	 * updateRemoveButton, so when both buttons are enabled the remove button makes the later focus
	 * request.
	 */
	private void updateAddButton() {
		addButton.setEnabled(!usersNotLoggedOnPanel.isModelEmpty());
		if (addButton.isEnabled()) {
			addButton.requestFocus();
		}
	}

	private void updateRemoveButton() {
		removeButton.setEnabled(!usersLoggedOnPanel.isModelEmpty());
		if (removeButton.isEnabled()) {
			removeButton.requestFocus();
		}
	}

	/**
	 * Adds the name to the target list and selects it there as its last item, then drops the
	 * selected entry from the source list; the source selection must still be that name when the
	 * removal runs.
	 */
	private void moveUserFromNotLoggedInToLoggedIn(String selectedUsername) {
		usersLoggedOnPanel.addModelElement(selectedUsername);
		usersLoggedOnPanel.selectLastItem();
		usersNotLoggedOnPanel.removeSelectedElement();
	}

	/**
	 * Same steps as the method above, moving the name from the right list back to the left.
	 */
	private void moveUserFromLoggedInToNotLoggedIn(String selectedUsername) {
		usersNotLoggedOnPanel.addModelElement(selectedUsername);
		usersNotLoggedOnPanel.selectLastItem();
		usersLoggedOnPanel.removeSelectedElement();
	}

	private ListModelPanel getUsersLoggedOnPanel() {
		return getListPanel(strings[2]);
	}

	private ListModelPanel getUsersNotLoggedOnPanel() {
		return getListPanel(strings[1]);
	}

	private JButton getAddButton() {
		return getMonospacedButton(strings[6]);
	}

	private JButton getRemoveButton() {
		return getMonospacedButton(strings[7]);
	}

	private GridBagConstraints getLeftListConstraints() {
		GridBagConstraints constraints = getFullPanelConstraints();
		constraints.fill = GridBagConstraints.BOTH;
		constraints.insets = new Insets(0, 0, 0, 0);
		constraints.weightx = 1.0;
		constraints.weighty = 1.0;
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.gridheight = 2;
		return constraints;
	}

	/**
	 * Zero horizontal weight and no fill keep the button at its natural size while the lists take
	 * the spare width; the 40-pixel top inset here and the bottom inset on the remove button push
	 * the two buttons toward each other.
	 */
	private GridBagConstraints getAddButtonConstraints() {
		GridBagConstraints constraints = getFullPanelConstraints();
		constraints.fill = GridBagConstraints.NONE;
		constraints.insets = new Insets(40, 20, 0, 20);
		constraints.weightx = 0;
		constraints.weighty = 1;
		constraints.gridx = 1;
		constraints.gridy = 0;
		constraints.gridheight = 1;
		return constraints;
	}

	private GridBagConstraints getRemoveButtonConstraints() {
		GridBagConstraints constraints = getFullPanelConstraints();
		constraints.fill = GridBagConstraints.NONE;
		constraints.insets = new Insets(0, 20, 40, 20);
		constraints.weightx = 0;
		constraints.weighty = 1;
		constraints.gridx = 1;
		constraints.gridy = 1;
		constraints.gridheight = 1;
		return constraints;
	}

	private GridBagConstraints getRightListConstraints() {
		GridBagConstraints constraints = getFullPanelConstraints();
		constraints.fill = GridBagConstraints.BOTH;
		constraints.insets = new Insets(0, 0, 0, 0);
		constraints.weightx = 1.0;
		constraints.weighty = 1.0;
		constraints.gridx = 2;
		constraints.gridy = 0;
		constraints.gridheight = 2;
		return constraints;
	}

	/**
	 * Pads the label with one space on each side and uses a plain 12-point font named by table
	 * entry 8.
	 */
	private JButton getMonospacedButton(String label) {
		JButton button = new JButton(" " + label + " ");
		button.setFont(getDefaultMonospacedFont());
		return button;
	}

	/**
	 * Preferred and minimum size are both 170 by 170, so GridBagLayout, which falls back to
	 * minimum sizes when space is short, keeps the list at that size.
	 */
	private ListModelPanel getListPanel(String message) {
		ListModelPanel listPanel = new ListModelPanel(message);
		listPanel.setPreferredSize(getDefaultListDimensions());
		listPanel.setMinimumSize(getDefaultListDimensions());
		return listPanel;
	}

	private Dimension getDefaultListDimensions() {
		return new Dimension(170, 170);
	}

	private Font getDefaultMonospacedFont() {
		return new Font(strings[8], Font.PLAIN, 12);
	}

	public boolean isChanged() {
		return changed;
	}

	/**
	 * True when the right list is empty, meaning no user is set to log on automatically.
	 */
	public boolean noUsersToBeLoggedOn() {
		return usersLoggedOnPanel.getModelSize() == 0;
	}

	// Decodes a packed string table: every character is XOR-masked with the key and a
	// repeating 7-step pattern; each entry after the first is preceded by its length.
	private static int unpack(String packed, int firstLength, int key, int[] masks, String[] out, int index) {
		// The returned index is one past the last slot filled, so a second call can append to the
		// same table; each entry is interned.
		int length = firstLength;
		int offset = 0;
		while (true) {
			char[] chars = packed.substring(offset, offset + length).toCharArray();
			for (int i = 0; i < chars.length; i++) {
				chars[i] = (char) (chars[i] ^ (key ^ masks[i % 7]));
			}
			out[index++] = new String(chars).intern();
			offset += length;
			if (offset >= packed.length()) {
				return index;
			}
			length = packed.charAt(offset);
			offset++;
		}
	}

	private static final String[] strings;
	static {
		int[] masks = { 35, 13, 88, 127, 85, 58, 85 };
		String[] unpacked = new String[9];
		// The first call fills the table from slot 0, and its return value is where the second
		// call starts writing; all nine slots are set before TITLE or any instance reads them.
		int count = unpack("", 20, 68, masks, unpacked, 0);
		unpack("", 2, 58, masks, unpacked, count);
		strings = unpacked;
		TITLE = strings[3];
	}
}
