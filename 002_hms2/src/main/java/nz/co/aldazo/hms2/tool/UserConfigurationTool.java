/*
 * Presents a Swing tool for managing a list of user profiles and editing the selected profile's
 * settings through a fixed set of editors shown as tabs. getContentPane builds the view lazily: a
 * user list panel plus a tab per editor, with the editors loaded from the selected profile. A
 * listener on the user list keeps SystemProfile in step with additions, removals, renames, copies
 * and selection changes. On each switch it writes pending editor edits back to the previously
 * selected profile before loading the next one. The shared changed flag and the editors' own
 * change state decide whether SAVE writes every user profile and the system profile, and whether
 * EXIT asks for confirmation first.
 */
package nz.co.aldazo.hms2.tool;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.io.File;
import java.util.Map;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

import nz.co.aldazo.hms2.Debug;
import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.ProfileConstants;
import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.gui.CustomListEditor;
import nz.co.aldazo.hms2.gui.CustomListEditorEvent;
import nz.co.aldazo.hms2.gui.CustomListEditorListener;
import nz.co.aldazo.hms2.gui.ListEditorEvent;

public class UserConfigurationTool implements Tool {
	private JMenu[] menus = {};
	private JPanel contentPanel;
	private CustomListEditor userListEditor;
	private Editor[] editors;
	private int maxProfiles;
	private boolean changed;
	private Component userPanel;
	private Component settingsTabs;

	/**
	 * RELOAD is not listed here, yet onServiceRequested still handles it.
	 */
	private static final Service[] supportedServices = { Service.SAVE, Service.EXIT };
	/**
	 * These match the values JOptionPane.showConfirmDialog returns for YES_NO_CANCEL_OPTION
	 * (YES_OPTION, NO_OPTION, CANCEL_OPTION).
	 */
	private static final int ANSWER_YES = 0, ANSWER_NO = 1, ANSWER_CANCEL = 2;
	private static final int DEFAULT_MAX_PROFILES = 10;

	private static final String[] messages = decodeStrings(14, new int[] { 62, 107, 111, 24, 71, 21, 120 },
			new String[] { "", "" }, new int[] { 39, 61 }, new int[] { 50, 91 });

	/**
	 * The profile limit comes from a system profile setting. A missing or non-numeric value makes
	 * parseInt throw, so the catch falls back to 10; a stored -1 disables the limit in
	 * UserListEditor.add.
	 */
	public UserConfigurationTool() {
		try {
			maxProfiles = Integer.parseInt(SystemProfile.getProfileSetting(messages[10]));
		} catch (Exception e) {
			maxProfiles = DEFAULT_MAX_PROFILES;
		}
	}

	/**
	 * Decodes a string table. Each encoded text is a run of chunks; the length of
	 * every chunk after the first is stored in the character that follows the
	 * previous chunk. Each chunk character is XORed with the text's seed and a
	 * seven-value key.
	 */
	private static String[] decodeStrings(int count, int[] key, String[] encodedTexts, int[] firstChunkLengths, int[] seeds) {
		// The count argument only sizes the result; decoded texts fill it in order across all
		// encoded inputs, so every chunk of the first text comes before any chunk of the second.
		String[] decoded = new String[count];
		int next = 0;
		for (int text = 0; text < encodedTexts.length; text++) {
			String encoded = encodedTexts[text];
			int chunkLength = firstChunkLengths[text];
			int position = -1;
			// Position trace with a first chunk length of 4: position becomes 0, chars 0..3 are
			// decoded, position moves to 4, and if text remains, the char at 4 gives the next
			// length, whose chunk then starts at 5 after the increment.
			while (true) {
				position++;
				char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
				int index = 0;
				do {
					// index % 7 cycles the seven key values, so chunk characters 0 and 7 share a
					// key value.
					chars[index] = (char) (chars[index] ^ (seeds[text] ^ key[index % 7]));
					index++;
				} while (index < chars.length);
				decoded[next++] = new String(chars).intern();
				position += chunkLength;
				if (position >= encoded.length()) {
					break;
				}
				chunkLength = encoded.charAt(position);
			}
		}
		return decoded;
	}

	@Override
	public String getTitle() {
		return messages[9];
	}

	@Override
	public JMenu[] getMenus() {
		return menus;
	}

	@Override
	public JComponent getContentPane() {
		// editors also stays null until this first build, which is why hasChanged and saveChanges
		// treat a null editors array as nothing to save.
		if (contentPanel == null) {
			buildUi();
		}
		return contentPanel;
	}

	@Override
	public Service[] getSupportedServices() {
		return supportedServices;
	}

	/**
	 * SAVE and EXIT pass back their own result; RELOAD and any other service report true.
	 */
	@Override
	public boolean onServiceRequested(Service service) {
		if (service == Service.SAVE) {
			return saveChanges();
		} else if (service == Service.EXIT) {
			return confirmExit();
		} else if (service == Service.RELOAD) {
			reloadSettings();
		}

		return true;
	}

	private boolean reloadSettings() {
		// Before the first build there is nothing to refresh. Both panels are removed and re-added
		// in the same order, so the settings tabs stay at child index 1, where
		// enableSettingsIfSingle and disableSettingsIfEmpty expect them.
		if (contentPanel != null) {
			contentPanel.remove(userPanel);
			contentPanel.remove(settingsTabs);
			contentPanel.add(userPanel = createUserPanel(), messages[13]);
			contentPanel.add(settingsTabs = createSettingsTabs(), messages[8]);
			contentPanel.validate();

			// createUserPanel has just replaced userListEditor with a new list built from the
			// current profiles, so the selection read here comes from that new list.
			Properties props = SystemProfile.getUserProfileByName(userListEditor.getValueAt(userListEditor.getSelectedIndex())).getProfileSettings(ProfileConstants.ALL_SETTINGS);

			// The same editor instances are reused; clearing before loading keeps values from the
			// old view from surviving into keys the new profile lacks.
			for (int index = 0; index < editors.length; index++) {
				editors[index].clear();
				editors[index].load(props, null);
			}
			changed = false;
		}
		return true;
	}

	@Override
	public boolean hasChanged() {
		// changed records profile-list edits and edits already copied into a profile. Editors
		// still holding unstored edits are checked separately.
		if (changed) {
			return true;
		} else if (editors == null) {
			return false;
		} else {
			return hasEditorChanges();
		}
	}

	/**
	 * Creates a directory for each setting whose key contains the given marker and whose value is
	 * not blank. Each failure is caught per entry and only logged in debug mode, so one bad path
	 * does not stop the others.
	 */
	private void createDirectoriesFrom(Properties props) {
		for (Map.Entry<Object, Object> entry : props.entrySet()) {
			String key = (String) entry.getKey();
			String value = (String) entry.getValue();
			if (key.indexOf(messages[3]) != -1 && value != null && !value.trim().equals("") && value != "") {
				try {
					FileUtils.createDirectory(FileUtils.getFixedPath(value).getAbsoluteFile());
				} catch (Exception e) {
					if (Debug.isDebugMode(this)) {
						Debug.debug(messages[1], e);
					}
				}
			}
		}
	}

	private boolean saveChanges() {
		if (editors == null) {
			return true;
		} else {
			// Pending editor edits are first copied into the selected profile, which also sets
			// changed. Then anything changed, including earlier list edits, is written out once
			// and the flag cleared. The result is always true because storage errors are caught
			// further down.
			if (hasEditorChanges()) {
				saveSelectedUserSettings();
				changed = true;
			}

			if (changed) {
				storeAll();
				changed = false;
			}
			return true;
		}
	}

	private void storeAll() {
		storeUserProfiles();
		storeSystemProfile();
	}

	/**
	 * Each profile is stored on its own: an exception is printed and the loop continues. A profile
	 * whose store throws gets no directories created for it.
	 */
	private void storeUserProfiles() {
		UserProfile[] profiles = SystemProfile.getUserProfiles();

		for (int record = 0; record < profiles.length; record++) {
			Properties props;
			try {
				profiles[record].store();
				props = profiles[record].getProfileSettings(ProfileConstants.ALL_SETTINGS);
				createDirectoriesFrom(props);
			} catch (Exception e) {
				e.printStackTrace();
				if (Debug.isDebugMode(this)) {
					Debug.debug(messages[4], e);
				}
			}
		}
	}

	private void storeSystemProfile() {
		try {
			SystemProfile.store();

			// A second store is made only when the HmailFile reports a change.
			HmailFile file = new HmailFile();
			if (file.changed()) {
				SystemProfile.store();
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (Debug.isDebugMode(this)) {
				Debug.debug(messages[12], e);
			}
		}
	}

	private void saveSelectedUserSettings() {
		// A fresh Properties collects the keys every editor writes, and the whole set is then
		// handed to the profile selected in the list.
		Properties props = new Properties();
		for (int index = 0; index < editors.length; index++) {
			editors[index].store(props, null);
		}
		int selectedItem = userListEditor.getSelectedIndex();
		SystemProfile.getUserProfileByName(userListEditor.getValueAt(selectedItem)).setProfileSettings(props);
	}

	private boolean hasEditorChanges() {
		for (int index = 0; index < editors.length; index++) {
			// Null editor slots are skipped, and the first editor reporting a change ends the
			// scan.
			if (editors[index] != null && editors[index].hasChanged()) {
				return true;
			}
		}

		return false;
	}

	private boolean confirmExit() {
		if (hasChanged()) {
			int answer = askSaveConfirmation();

			// NO falls through to true, so unsaved edits are dropped. Closing the dialog returns
			// CLOSED_OPTION (-1), which matches neither branch, so the exit also goes ahead.
			if (answer == ANSWER_YES) {
				return saveChanges();
			} else if (answer == ANSWER_CANCEL) {
				return false;
			}
		}
		return true;
	}

	private int askSaveConfirmation() {
		String dialogTitle = messages[5];
		String[] buttons = { messages[0], messages[11] };
		// contentPanel is non-null here because confirmExit asks only when hasChanged is true, and
		// that needs the editors that buildUi creates.
		Component parent = contentPanel.getTopLevelAncestor();
		return JOptionPane.showConfirmDialog(parent, buttons, dialogTitle, JOptionPane.YES_NO_CANCEL_OPTION);
	}

	private void buildUi() {
		contentPanel = new JPanel(new BorderLayout(5, 5));
		contentPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

		// Editors must exist before createSettingsTabs, which makes one tab per entry.
		// createUserPanel must run before the load below, since it assigns userListEditor.
		editors = new Editor[] { new MessagingEditor(), new MessageSpecEditor(), new MessageSpecManagerEditor() };

		contentPanel.add(userPanel = createUserPanel(), messages[7]);
		contentPanel.add(settingsTabs = createSettingsTabs(), messages[8]);

		Properties props = SystemProfile.getUserProfileByName(userListEditor.getValueAt(userListEditor.getSelectedIndex())).getProfileSettings(ProfileConstants.ALL_SETTINGS);

		for (int index = 0; index < editors.length; index++) {
			editors[index].load(props, null);
		}
	}

	private JPanel createUserPanel() {
		JPanel userPanel = new JPanel(new BorderLayout(5, 5));
		userPanel.setBorder(new CompoundBorder(new TitledBorder(messages[2]), new EmptyBorder(5, 5, 5, 5)));

		// Names keep SystemProfile's order.
		UserProfile[] profiles = SystemProfile.getUserProfiles();
		String[] names = new String[profiles.length];
		for (int index = 0; index < names.length; index++) {
			names[index] = profiles[index].getName();
		}
		userListEditor = new UserListEditor(names);
		userListEditor.setOrderSensitive(false);
		userListEditor.addListEditorListener(new UserProfileListener());
		userPanel.add(userListEditor, messages[6]);
		Dimension prefSize = userListEditor.getPreferredSize();
		// Only the width is forced to 250; the list keeps its own preferred height.
		int adjustedPreferredWidth = 250;
		prefSize.width = adjustedPreferredWidth;
		userListEditor.setPreferredSize(prefSize);

		return userPanel;
	}

	private JComponent createSettingsTabs() {
		JTabbedPane tabs = new JTabbedPane();

		for (int index = 0; index < editors.length; index++) {
			JPanel container = new JPanel(new BorderLayout(5, 5));
			container.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
			container.add(editors[index].getUserInterface(), messages[8]);
			tabs.addTab(editors[index].getTitle(), container);
		}

		return tabs;
	}

	/**
	 * Walks depth first and changes only JComponent descendants, never the component passed in, so
	 * callers set that one themselves.
	 */
	private void setEnabledRecursive(JComponent component, boolean enabled) {
		Component[] children = component.getComponents();
		if (children != null && children.length != 0) {
			for (int index = 0; index < children.length; index++) {
				if (children[index] instanceof JComponent) {
					setEnabledRecursive((JComponent) children[index], enabled);
					children[index].setEnabled(enabled);
				}
			}
		}
	}

	private class UserProfileListener implements CustomListEditorListener {
		private UserProfileListenerHelper helper = new UserProfileListenerHelper();
		private static final String[] labels = decodeStrings(8, new int[] { 40, 47, 75, 26, 110, 74, 89 },
				new String[] { "", "" }, new int[] { 8, 10 }, new int[] { 115, 1 });

		@Override
		public void onItemAdded(ListEditorEvent event) {

			// When the list holds exactly one entry after an add, it was empty before, and the
			// settings tabs may have been disabled by disableSettingsIfEmpty.
			enableSettingsIfSingle();

			File profileDirectory = helper.getProfileDirectory();

			String currentProfileName = ((CustomListEditorEvent) event).getUserName();

			File profileFile = helper.getProfileFile(currentProfileName, profileDirectory);

			String uniqueProfileFileName = helper.getProfileFileName(profileFile);

			String newProfileName = event.getValue();

			UserProfile profile = new UserProfile(newProfileName, profileFile);

			String previouslySelectedProfileName = event.getPreviousValue();
			String baseDirectoryForUser = helper.getBaseDirectoryForUser(previouslySelectedProfileName, uniqueProfileFileName);

			String newPassword = ((CustomListEditorEvent) event).getPassword();
			Properties props = new Properties();

			helper.updatePropertySettings(props, currentProfileName, newPassword, baseDirectoryForUser);

			helper.updateSettingsWithEdiMessageType(props, currentProfileName, baseDirectoryForUser);

			profile.setProfileSettings(props);
			SystemProfile.addUserProfile(profile);

			// Edits shown in the editors still belong to the previously selected profile, so they
			// are stored there before the editors are reloaded with the new profile's settings.
			storeEditorChanges(previouslySelectedProfileName);
			loadEditors(newProfileName, profile.getProfileSettings(ProfileConstants.ALL_SETTINGS));

			changed = true;
		}

		@Override
		public void onItemRemoved(ListEditorEvent event) {
			String name = event.getValue();

			// The event's previous value names the removed profile. Its value is the entry
			// selected afterwards, or null when the list is now empty.
			SystemProfile.removeUserProfile(SystemProfile.getUserProfileByName(event.getPreviousValue()));

			if (name == null) {
				clearEditors();
			} else {
				loadEditors(name, (SystemProfile.getUserProfileByName(name)).getProfileSettings(ProfileConstants.ALL_SETTINGS));
			}

			disableSettingsIfEmpty();

			changed = true;
		}

		@Override
		public void onItemChanged(ListEditorEvent event) {
			String currentName = event.getValue();
			String previousName = event.getPreviousValue();

			// Setting names are numbered from 1, so list index 2 reads the settings ending in 3.
			int index = (event.getIndex() + 1);
			SystemProfile.getProfileSetting(labels[3] + index);
			String currentBase = SystemProfile.getProfileSetting(labels[7] + index);

			int i = index;

			// If the numbered setting at that index does not hold the previous name, the search
			// restarts at 1. It scans upward until a setting matches or a lookup returns null,
			// leaving i at the match or one past the last number tried.
			if (!previousName.equals(currentBase)) {
				i = 1;
			}
			while (currentBase != null && !currentBase.equals(previousName)) {
				currentBase = SystemProfile.getProfileSetting(labels[6] + i);
				if (previousName.equals(currentBase)) {
					break;
				} else {
					i++;
				}
			}
			currentBase = SystemProfile.getProfileSetting(labels[1] + i);

			UserProfile currentProfile = SystemProfile.getUserProfileByName(previousName);
			File current = currentProfile.getFile();
			String newName = currentBase;
			String fileName = current.getName().toString();

			if (fileName.indexOf("") > 0 && fileName.indexOf("") > 0) {
				newName = fileName.substring(0, fileName.lastIndexOf(""));
			}
			File parentFile = (current.getParentFile()).getAbsoluteFile();
			// The file is moved in two renames through parentFile, first to one suffix and then to
			// the final one. The profile is then re-registered under the new name, pointing at the
			// moved file.
			File toBeRenamed = FileUtils.getFixedPath(parentFile, newName + labels[4]);
			current.renameTo(toBeRenamed);
			File movedFile = FileUtils.getFixedPath(parentFile, newName + labels[0]);
			toBeRenamed.renameTo(movedFile);

			UserProfile newProfile = new UserProfile(currentName, movedFile);
			SystemProfile.removeUserProfile(currentProfile);
			SystemProfile.addUserProfile(newProfile);
			changed = true;
		}

		@Override
		public void onItemSelected(ListEditorEvent event) {
			String newName = event.getValue();
			String previousName = event.getPreviousValue();

			// Reselecting the same entry must not store and reload, which would discard nothing
			// but still reset the editors.
			if (helper.currentNameAndPreviousNameAreTheSame(newName, previousName)) {
				return;
			}

			storeEditorChanges(previousName);

			UserProfile newProfile = SystemProfile.getUserProfileByName(newName);
			// If no profile has that name, the editors keep showing their current content.
			if (newProfile != null) {
				loadEditors(newName, newProfile.getProfileSettings(ProfileConstants.ALL_SETTINGS));
			}
		}

		@Override
		public void onItemCopied(ListEditorEvent event) {
			String currentName = ((CustomListEditorEvent) event).getUserName();
			String newName = event.getValue();
			String previousName = event.getPreviousValue();
			String newPassword = ((CustomListEditorEvent) event).getPassword();
			UserProfile copiedProfile = helper.getNewUserProfile(currentName, newName);
			// Settings start as a copy of the source profile's, updated with the new user name and
			// password. Two settings are then blanked for the copy.
			Properties props = helper.copyExistingSettingsForNewUserAndUpdate(previousName, currentName, newPassword);
			copiedProfile.setProfileSettings(props);
			copiedProfile.setProfileSetting(labels[2], "");
			copiedProfile.setProfileSetting(labels[5], "");
			SystemProfile.addUserProfile(copiedProfile);
			loadEditors(null, props);
			changed = true;
		}

		@Override
		public void onItemMovedUp(ListEditorEvent event) {
		}

		@Override
		public void onItemMovedDown(ListEditorEvent event) {
		}

		private void enableSettingsIfSingle() {
			if (userListEditor.getValues().length == 1) {
				// Child index 1 is the settings tabs, the second component added to contentPanel
				// in both buildUi and reloadSettings.
				JComponent c = (JComponent) contentPanel.getComponent(1);
				setEnabledRecursive(c, true);
				c.setEnabled(true);
			}
		}

		private void disableSettingsIfEmpty() {
			if (userListEditor.getValues().length == 0) {
				JComponent c = (JComponent) contentPanel.getComponent(1);
				setEnabledRecursive(c, false);
				c.setEnabled(false);
			}
		}

		private void clearEditors() {
			for (int index = 0; index < editors.length; index++) {
				editors[index].clear();
			}
		}

		private void loadEditors(String selectedUserName, Properties props) {
			for (int index = 0; index < editors.length; index++) {
				editors[index].load(props, selectedUserName);
			}
		}

		/**
		 * The profile named by the argument receives the editors' current values, and only when at
		 * least one editor reports a change; otherwise nothing is written and changed is left as
		 * is.
		 */
		private void storeEditorChanges(String newUserName) {
			boolean toSave = false;
			for (int index = 0; index < editors.length; index++) {
				if (editors[index].hasChanged()) {
					toSave = true;
					break;
				}
			}

			if (toSave) {
				Properties props = new Properties();
				for (int i = 0; i < editors.length; i++) {
					editors[i].store(props, null);
				}

				SystemProfile.getUserProfileByName(newUserName).setProfileSettings(props);
				changed = true;
			}
		}
	}

	private class UserListEditor extends CustomListEditor {
		private static final long serialVersionUID = 1L;
		private static final String[] labels = decodeStrings(2, new int[] { 123, 13, 67, 113, 105, 4, 53 },
				new String[] { "" }, new int[] { 20 }, new int[] { 92 });

		public UserListEditor(String[] users) {
			super(users);
			// The remove button stays disabled while one or fewer profiles remain, here and after
			// every add or remove.
			removeButton.setEnabled(getValues().length > 1);
		}

		@Override
		protected void add() {
			// With maxProfiles 10 and 10 entries, the dialog shows the limit and nothing is added;
			// a limit of -1 skips the check.
			if (maxProfiles != -1 && getValues().length >= maxProfiles) {
				Container parent = contentPanel.getTopLevelAncestor();
				String message = labels[0] + maxProfiles + labels[1];

				JOptionPane.showMessageDialog(parent, message, UserConfigurationTool.this.getTitle(), JOptionPane.OK_OPTION);
			} else {
				super.add();
				removeButton.setEnabled(getValues().length > 1);
			}
		}

		@Override
		protected void remove() {
			super.remove();
			removeButton.setEnabled(getValues().length > 1);
		}
	}
}
