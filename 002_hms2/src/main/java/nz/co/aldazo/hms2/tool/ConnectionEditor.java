package nz.co.aldazo.hms2.tool;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.text.Keymap;

import net.zalnoren.common.lang.StringUtils;
import nz.co.aldazo.hms2.util.ExceptionUtils;
import net.zalnoren.profile.model.ConnectivityProfileItem;

import nz.co.aldazo.hms2.ApplicationDefaults;
import nz.co.aldazo.hms2.Debug;
import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.Log;
import nz.co.aldazo.hms2.PropertiesUtils;
import nz.co.aldazo.hms2.ServerUrlManager;
import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.connection.ConnectivityChecker;
import nz.co.aldazo.hms2.exception.ConnectivityException;
import nz.co.aldazo.hms2.exception.GlobalProfileException;
import nz.co.aldazo.hms2.exception.NestedProfileException;
import nz.co.aldazo.hms2.gui.DefaultKeymap;
import nz.co.aldazo.hms2.gui.GuiUtils;
import nz.co.aldazo.hms2.gui.LabelledJComponent;
import nz.co.aldazo.hms2.gui.LimitedInputAction;
import nz.co.aldazo.hms2.gui.LookAndFeelChangeManager;
import nz.co.aldazo.hms2.gui.NumericInputAction;

/**
 * Panel that allows the user to edit the Connection properties
 * for the global settings.
 */
public class ConnectionEditor implements Editor {

	/**
	 * Entries offered in the credential combo box, read when the class is
	 * loaded; null when none were found.
	 */
	private static String profileHosts[] = null;

	// Allowed input characters
	private static final char allowedChars[];

	// Default timeout in millisecs is 2 minutes
	private static final long defaultTimeout = 120000;
	// Minimum timeout in millisecs is 1 minutes
	private static final long minTimeout = 60000;
	// Maximum timeout in millisecs is 10 minutes
	private static final long maxTimeout = 600000;
	// Default retry value in millisecs is 2 minutes
	private static final long defaultRetryTimeout = 120000;
	// One minute expressed in milliseconds
	private static final long minuteMillis = 60000;

	private JPanel rootPanel;

	private JComboBox methodCombo = null;
	private JTextField timeoutMinutesField = null;
	private JComponent credentialField = null;
	private JPanel credentialPanel = null;
	private JTextField userField = null;
	private JPasswordField passwordField = null;
	private JTextField proxyHostField = null;
	private JTextField proxyPortField = null;
	private JTextField proxyUserField = null;
	private JPasswordField proxyPasswordField = null;
	private JCheckBox proxyCheckBox = null;
	private JCheckBox timeoutCheckBox = null;
	private JCheckBox proxyAuthCheckBox = null;
	private JTextField timeoutValueField = null;
	private JLabel timeoutLabel = null;
	private JPanel proxyPanel = null;
	private JPanel testPanel = null;
	private JTextArea logArea = null;
	private JCheckBox verboseCheckBox = null;
	private JButton testButton = null;
	private JButton stopButton = null;

	// Current value of the timeout, expressed as a string number of minutes
	private String timeoutMinutesText = "";
	// Current value of the retry timeout as shown in the timeout field
	private String timeoutSeconds = null;

	// Current state of the authorisation mode, the username and the password
	private String authMode = "";
	private String savedCredential = "";
	private String savedUsername = "";
	private String savedPassword = "";

	// Current state of proxy and proxy authorisation settings
	private String savedProxyHost = "";
	private String savedProxyPort = "";
	private String savedProxyUser = null;
	private String savedProxyPassword = null;

	private boolean proxyEnabled = false;
	private boolean timeoutEnabled = false;
	private boolean proxyAuthEnabled = false;
	private boolean uiEnabled = false;

	// Internal flag which aborts the check run
	private boolean testStopped = false;

	// Will hold all the string values
	private static final String[] messages;

	static {
		// Unpack the string table, stored in two length-prefixed parts
		String[] decoded = new String[147];
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		char pieceLength = '\n';
		int position = -1;
		int key = 70;
		boolean lastPart = false;
		int[] mask = { 62, 119, 78, 93, 59, 43, 63 };
		while (true) {
			position++;
			char[] chars = packed.substring(position, position + pieceLength).toCharArray();
			int index = 0;
			do {
				chars[index] = (char) (chars[index] ^ (key ^ mask[index % 7]));
				index++;
			} while (index < chars.length);
			decoded[count++] = new String(chars).intern();
			if ((position += pieceLength) < packedLength) {
				pieceLength = packed.charAt(position);
				continue;
			}
			if (lastPart) {
				break;
			}
			packed = "";
			packedLength = packed.length();
			pieceLength = '$';
			position = -1;
			key = 55;
			lastPart = true;
		}
		messages = decoded;
		allowedChars = messages[131].toCharArray();

		// Collect the credential entries when the profile setting asks for them
		boolean entriesEnabled = false;
		String connectionSetting = SystemProfile.getProfileSetting(messages[30]);
		if (connectionSetting != null && connectionSetting.toLowerCase().indexOf(messages[37]) != -1) {
			entriesEnabled = true;
		}
		if (entriesEnabled) {
			List entries = new ArrayList();
			String pathSetting = SystemProfile.getProfileSetting(messages[116]);
			boolean available = true;
			if (pathSetting != null && !pathSetting.trim().equals("")) {
				available = FileUtils.getFixedPath(pathSetting, messages[95]).exists();
				if (!available) {
					available = FileUtils.getFixedPath(FileUtils.getFixedPath(pathSetting).getParentFile(),
							messages[74]).exists();
				}
			}
			if (available) {
				try {
					StringTokenizer tokenizer = new StringTokenizer("", "");
					while (tokenizer.hasMoreTokens()) {
						String entry = tokenizer.nextToken().trim();
						if (!entry.equalsIgnoreCase(messages[31])) {
							entries.add(entry);
						}
					}
				} catch (Throwable e) {
					if (Debug.isDebugMode(ConnectionEditor.class)) {
						Debug.debug(messages[11], e);
					}
				}
			} else if (Debug.isDebugMode(ConnectionEditor.class)) {
				Debug.debug(messages[63]);
			}
			if (entries.size() != 0) {
				profileHosts = new String[entries.size()];
				profileHosts = (String[]) entries.toArray(profileHosts);
			}
		}
	}

	/**
	 * Returns the name of this Editor.
	 *
	 * @return the name of this Editor
	 */
	public String getTitle() {
		return messages[107];
	}

	/**
	 * Returns the user interface (GUI) component for this editor.
	 *
	 * @return the GUI component
	 */
	public JComponent getUserInterface() {
		if (rootPanel == null) {
			buildInterface();
		}
		return rootPanel;
	}

	/**
	 * Builds up the user interface the first time it is requested.
	 */
	private void buildInterface() {
		uiEnabled = true;

		rootPanel = new JPanel(new BorderLayout(5, 5));
		rootPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

		JPanel panel = createConnectionPanel();
		panel.setEnabled(isUiEnabled());

		JPanel ctpPanel = new JPanel(new BorderLayout(5, 5));
		ctpPanel.add(panel, messages[65]);

		proxyPanel = createProxyOptionsPanel();
		ctpPanel.add(proxyPanel, messages[102]);

		rootPanel.add(ctpPanel, messages[140]);

		testPanel = createTestPanel();
		rootPanel.add(testPanel, messages[102]);
	}

	private boolean isUiEnabled() {
		return (uiEnabled);
	}

	/**
	 * Creates and returns the panel containing the connection options.
	 *
	 * @return the panel
	 */
	private JPanel createConnectionPanel() {
		JPanel outerPanel = new JPanel(new GridLayout(1, 2, 5, 5));
		Border border = BorderFactory.createTitledBorder(messages[27]);
		outerPanel.setBorder(BorderFactory.createCompoundBorder(border, BorderFactory.createEmptyBorder(5, 5, 5, 5)));

		JPanel lhsPanel = new JPanel(new BorderLayout(5, 5));
		outerPanel.add(lhsPanel);

		JPanel lab = new JPanel(new GridLayout(3, 1, 5, 5));
		lhsPanel.add(lab, messages[22]);
		lab.add(new JLabel(messages[86]));
		lab.add(new JPanel());
		lab.add(new JLabel(messages[94]));

		JPanel textBoxPanel = new JPanel(new GridLayout(3, 1, 5, 5));
		lhsPanel.add(textBoxPanel, messages[93]);

		methodCombo = new JComboBox(ApplicationDefaults.CONNECTION_METHODS);
		textBoxPanel.add(methodCombo);
		methodCombo.setEditable(false);
		methodCombo.setEnabled(isUiEnabled());
		methodCombo.addItemListener(new ItemListener() {
			/**
			 * Invoked when an item has been selected or deselected. This
			 * implementation enables/disables the lower portion of the panel
			 * depending whether the selected item should show the credentials.
			 *
			 * @param evt
			 *            the event object
			 */
			public void itemStateChanged(ItemEvent evt) {
				int[] m = GRASecurityTask.getDecodeKey();
				if (isUiEnabled()) {
					installMethodListener();
					if (m == null)
						return;
				}
				disableFields();
			}
		});

		addCredentialFields(outerPanel, textBoxPanel);

		methodCombo.setSelectedIndex(0);

		return outerPanel;
	}

	private void addCredentialFields(JPanel outerPanel, JPanel textBoxPanel) {
		textBoxPanel.add(new JPanel());

		JPanel p = new JPanel(new BorderLayout(5, 5));
		JPanel g = new JPanel(new GridLayout(1, 2, 5, 5));
		p.add(g, messages[50]);
		textBoxPanel.add(p);

		timeoutMinutesField = new JTextField(5);
		g.add(timeoutMinutesField);
		timeoutMinutesField.setToolTipText(messages[9]);
		g.add(new JLabel(messages[92]));

		Keymap keymap = new DefaultKeymap(timeoutMinutesField.getKeymap());
		NumericInputAction action = new NumericInputAction(timeoutMinutesField, 1, 10);
		int[] n = GRASecurityTask.getDecodeKey();
		keymap.setDefaultAction(action);
		timeoutMinutesField.setKeymap(keymap);
		LookAndFeelChangeManager.manageCustomKeymapUpdate(keymap, timeoutMinutesField);

		JPanel labelPanel = new JPanel(new BorderLayout(5, 5));
		outerPanel.add(labelPanel);

		lhsPanel: {
			JPanel lab = new JPanel(new GridLayout(3, 1, 5, 5));
			labelPanel.add(lab, messages[50]);
			lab.add(new JLabel(messages[66]));
			lab.add(new JLabel(messages[96]));
			lab.add(new JLabel(messages[100]));

			credentialPanel = new JPanel(new GridLayout(3, 1, 5, 5));
			labelPanel.add(credentialPanel, messages[102]);
			if (profileHosts == null) {
				credentialField = new JTextField();
				if (n == null)
					break lhsPanel;
			}
			credentialField = new JComboBox(profileHosts);
			((JComboBox) credentialField).setSelectedIndex(0);
		}
		credentialPanel.add(credentialField);

		userField = new JTextField();
		credentialPanel.add(userField);
		passwordField = new JPasswordField();
		credentialPanel.add(passwordField);
	}

	private void installMethodListener() {
		methodCombo.addItemListener(new ItemListener() {
			private static final String[] strings;

			static {
				String[] decoded = new String[3];
				int count = 0;
				String packed = "";
				int packedLength = packed.length();
				char pieceLength = '\u0010';
				int position = -1;
				int[] mask = { 87, 104, 106, 56, 121, 85, 80 };
				while (true) {
					position++;
					char[] chars = packed.substring(position, position + pieceLength).toCharArray();
					int index = 0;
					do {
						chars[index] = (char) (chars[index] ^ (49 ^ mask[index % 7]));
						index++;
					} while (index < chars.length);
					decoded[count++] = new String(chars).intern();
					if ((position += pieceLength) < packedLength) {
						pieceLength = packed.charAt(position);
						continue;
					}
					break;
				}
				strings = decoded;
			}

			/**
			 * Invoked when an item has been selected or deselected. This
			 * implementation enables/disables the lower portion of the panel
			 * depending whether the selected item should show the credentials.
			 *
			 * @param evt
			 *            the event object
			 */
			public void itemStateChanged(ItemEvent evt) {
				int method = methodCombo.getSelectedIndex();
				int[] i = GRASecurityTask.getDecodeKey();
				if (method == 0) {
					firstField: {
						if (profileHosts == null) {
							((JTextField) credentialField).setText(strings[2]);
							if (i == null)
								break firstField;
						}
						credentialPanel.remove(credentialField);
						credentialField = new JComboBox(new String[] { strings[0] });
						((JComboBox) credentialField).setSelectedIndex(0);
						credentialPanel.add(credentialField, 0);
						credentialPanel.validate();
					}
					credentialField.setEnabled(false);
					userField.setText(strings[0]);
					userField.setEnabled(false);
					passwordField.setText(strings[0]);
					passwordField.setEnabled(false);

					setEnabledRecursive(proxyPanel, true);
					boolean proxyEnable = proxyCheckBox.isSelected();
					boolean authEnable = proxyAuthCheckBox.isSelected();
					boolean timeoutEnable = timeoutCheckBox.isSelected();

					proxyHostField.setEnabled(proxyEnable);
					proxyPortField.setEnabled(proxyEnable);
					proxyAuthCheckBox.setEnabled(proxyEnable);
					proxyUserField.setEnabled(authEnable && proxyEnable);
					proxyPasswordField.setEnabled(authEnable && proxyEnable);
					timeoutCheckBox.setEnabled(proxyEnable);
					timeoutValueField.setEnabled(authEnable && timeoutEnable);
					timeoutLabel.setEnabled(authEnable && proxyEnable);
					updateToolTips();

					if (i == null)
						return;
				}
				if (method == 1) {
					if (savedCredential == null) {
						savedCredential = "";
					}
					secondField: {
						if (profileHosts == null) {
							((JTextField) credentialField).setText(savedCredential);
							if (i == null)
								break secondField;
						}
						credentialPanel.remove(credentialField);
						credentialField = new JComboBox(profileHosts);
						((JComboBox) credentialField).setSelectedItem(savedCredential);
						credentialPanel.add(credentialField, 0);
						credentialPanel.validate();
					}
					credentialField.setEnabled(true);
					userField.setText(strings[0]);
					userField.setEnabled(false);
					passwordField.setText(strings[0]);
					passwordField.setEnabled(false);

					setEnabledRecursive(proxyPanel, false);

					if (i == null)
						return;
				}
				if (method == 2) {
					if (savedCredential == null) {
						savedCredential = "";
					}
					thirdField: {
						if (profileHosts == null) {
							((JTextField) credentialField).setText(savedCredential);
							if (i == null)
								break thirdField;
						}
						credentialPanel.remove(credentialField);
						credentialField = new JComboBox(new String[] { strings[1] });
						((JComboBox) credentialField).setSelectedIndex(0);
						credentialPanel.add(credentialField, 0);
						credentialPanel.validate();
					}
					credentialField.setEnabled(true);
					if (savedUsername == null) {
						savedUsername = "";
					}
					userField.setText(savedUsername);
					userField.setEnabled(true);
					passwordField.setText(savedPassword);
					passwordField.setEnabled(true);

					setEnabledRecursive(proxyPanel, false);
				}
			}
		});
	}

	private void disableFields() {
		((JTextField) credentialField).setText(messages[13]);
		credentialField.setEnabled(false);
		userField.setText(messages[13]);
		userField.setEnabled(false);
		passwordField.setText(messages[13]);
		passwordField.setEnabled(false);
		setEnabledRecursive(proxyPanel, true);
		boolean proxyEnable = proxyCheckBox.isSelected();
		boolean authEnable = proxyAuthCheckBox.isSelected();
		boolean timeoutEnable = timeoutCheckBox.isSelected();
		proxyHostField.setEnabled(proxyEnable);
		proxyPortField.setEnabled(proxyEnable);
		proxyAuthCheckBox.setEnabled(proxyEnable);
		proxyUserField.setEnabled(authEnable && proxyEnable);
		proxyPasswordField.setEnabled(authEnable && proxyEnable);
		timeoutCheckBox.setEnabled(proxyEnable);
		timeoutValueField.setEnabled(authEnable && timeoutEnable);
		timeoutLabel.setEnabled(authEnable && proxyEnable);

		timeoutMinutesField.setEnabled(false);
		updateToolTips();
	}

	/**
	 * Creates and returns the panel containing the proxy options.
	 *
	 * @return the panel
	 */
	private JPanel createProxyOptionsPanel() {
		JPanel outerPanel = new JPanel(new BorderLayout(5, 5));
		Border border = BorderFactory.createTitledBorder(messages[61]);
		outerPanel.setBorder(BorderFactory.createCompoundBorder(border, BorderFactory.createEmptyBorder(5, 5, 5, 5)));

		final LabelledJComponent proxyHostComponent = new LabelledJComponent(messages[18],
				proxyHostField = new JTextField(25), 2);
		final LabelledJComponent proxyPortComponent = new LabelledJComponent(messages[12],
				proxyPortField = new JTextField(5), 2);
		final LabelledJComponent proxyUsernameComponent = new LabelledJComponent(messages[51],
				proxyUserField = new JTextField(25), 2);
		final LabelledJComponent proxyPasswordComponent = new LabelledJComponent(messages[71],
				proxyPasswordField = new JPasswordField(25), 2);

		Keymap keymap = new DefaultKeymap(proxyHostField.getKeymap());
		LimitedInputAction action = new LimitedInputAction(proxyHostField, allowedChars);
		keymap.setDefaultAction(action);
		proxyHostField.setKeymap(keymap);
		LookAndFeelChangeManager.manageCustomKeymapUpdate(keymap, proxyHostField);

		keymap = new DefaultKeymap(proxyPortField.getKeymap());
		NumericInputAction numAction = new NumericInputAction(proxyPortField, 1, 65535);
		keymap.setDefaultAction(numAction);
		proxyPortField.setKeymap(keymap);
		LookAndFeelChangeManager.manageCustomKeymapUpdate(keymap, proxyPortField);

		proxyHostField.setText(messages[98]);
		proxyPortField.setText(messages[129]);

		proxyHostField.setEnabled(false);
		proxyHostComponent.getLabel().setEnabled(false);
		proxyPortField.setEnabled(false);
		proxyPortComponent.getLabel().setEnabled(false);

		proxyUserField.setText(messages[98]);
		proxyPasswordField.setText(messages[98]);

		proxyUserField.setEnabled(false);
		proxyUsernameComponent.getLabel().setEnabled(false);
		proxyPasswordField.setEnabled(false);
		proxyPasswordComponent.getLabel().setEnabled(false);

		outerPanel.add(proxyHostComponent, messages[102]);
		outerPanel.add(proxyPortComponent, messages[40]);

		final JPanel proxyAuthPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		final JPanel proxyAuthPanelLeft = new JPanel(new BorderLayout(0, 0));
		outerPanel.add(proxyAuthPanelLeft, messages[44]);
		proxyAuthCheckBox = new JCheckBox(messages[34]);
		proxyAuthPanelLeft.add(proxyAuthCheckBox, messages[50]);
		proxyAuthCheckBox.setEnabled(false);
		proxyAuthCheckBox.addItemListener(new ItemListener() {
			private static final String[] strings;

			static {
				String[] decoded = new String[2];
				int count = 0;
				String packed = "";
				int packedLength = packed.length();
				char pieceLength = '\r';
				int position = -1;
				int[] mask = { 17, 36, 21, 22, 75, 6, 18 };
				while (true) {
					position++;
					char[] chars = packed.substring(position, position + pieceLength).toCharArray();
					int index = 0;
					do {
						chars[index] = (char) (chars[index] ^ (41 ^ mask[index % 7]));
						index++;
					} while (index < chars.length);
					decoded[count++] = new String(chars).intern();
					if ((position += pieceLength) < packedLength) {
						pieceLength = packed.charAt(position);
						continue;
					}
					break;
				}
				strings = decoded;
			}

			public void itemStateChanged(ItemEvent event) {
				int[] n = GRASecurityTask.getDecodeKey();
				boolean proxyAuthEnable = proxyAuthCheckBox.isSelected();
				placeholders: {
					if (proxyAuthEnable) {
						if (proxyUserField.getText().startsWith(strings[0])) {
							proxyUserField.setText("");
						}
						if (!new String(proxyPasswordField.getPassword()).startsWith(strings[1])) {
							break placeholders;
						}
						proxyPasswordField.setText("");
						if (n == null)
							break placeholders;
					}
					if (proxyUserField.getText().trim().length() == 0) {
						proxyUserField.setText(strings[1]);
					}
					if (new String(proxyPasswordField.getPassword()).trim().length() == 0) {
						proxyPasswordField.setText(strings[1]);
					}
				}
				proxyUserField.setEnabled(proxyAuthEnable);
				proxyUsernameComponent.getLabel().setEnabled(proxyAuthEnable);
				proxyPasswordField.setEnabled(proxyAuthEnable);
				proxyPasswordComponent.getLabel().setEnabled(proxyAuthEnable);
			}
		});
		JPanel proxyUserPasswordPanels = new JPanel(new GridLayout(1, 2, 0, 0));
		JPanel usernameLabelHolder = new JPanel(new BorderLayout(0, 0));
		usernameLabelHolder.add(proxyUsernameComponent, messages[140]);
		proxyUserPasswordPanels.add(usernameLabelHolder);
		JPanel passwordLabelHolder = new JPanel(new BorderLayout(0, 0));
		passwordLabelHolder.add(proxyPasswordComponent, messages[140]);
		proxyUserPasswordPanels.add(passwordLabelHolder);
		proxyAuthPanelLeft.add(proxyUserPasswordPanels, messages[102]);
		outerPanel.add(proxyAuthPanel, messages[140]);

		proxyCheckBox = new JCheckBox(messages[6]);
		proxyAuthPanel.add(proxyCheckBox);
		proxyCheckBox.addItemListener(new ItemListener() {
			private static final String[] strings;

			static {
				// The strings are stored in two length-prefixed parts
				String[] decoded = new String[4];
				int count = 0;
				String packed = "";
				int packedLength = packed.length();
				char pieceLength = '\r';
				int position = -1;
				int key = 57;
				boolean lastPart = false;
				int[] mask = { 87, 80, 32, 28, 19, 19, 98 };
				while (true) {
					position++;
					char[] chars = packed.substring(position, position + pieceLength).toCharArray();
					int index = 0;
					do {
						chars[index] = (char) (chars[index] ^ (key ^ mask[index % 7]));
						index++;
					} while (index < chars.length);
					decoded[count++] = new String(chars).intern();
					if ((position += pieceLength) < packedLength) {
						pieceLength = packed.charAt(position);
						continue;
					}
					if (lastPart) {
						break;
					}
					packed = "";
					packedLength = packed.length();
					pieceLength = '\u0002';
					position = -1;
					key = 90;
					lastPart = true;
				}
				strings = decoded;
			}

			public void itemStateChanged(ItemEvent event) {
				boolean proxyEnable = proxyCheckBox.isSelected();
				boolean timeoutEnable = timeoutCheckBox.isSelected();
				int[] n = GRASecurityTask.getDecodeKey();
				boolean authEnable = proxyAuthCheckBox.isSelected();
				placeholders: {
					if (proxyEnable) {
						if (proxyHostField.getText().startsWith(strings[1])) {
							proxyHostField.setText("");
						}
						if (proxyPortField.getText().startsWith(strings[3])) {
							proxyPortField.setText("");
						}
						if (!authEnable) {
							break placeholders;
						}
						if (proxyUserField.getText().startsWith(strings[0])) {
							proxyUserField.setText("");
						}
						if (!new String(proxyPasswordField.getPassword()).startsWith(strings[0])) {
							break placeholders;
						}
						proxyPasswordField.setText("");
						if (n == null)
							break placeholders;
					}

					if (proxyHostField.getText().trim().length() == 0) {
						proxyHostField.setText(strings[0]);
					}
					if (proxyPortField.getText().trim().length() == 0) {
						proxyPortField.setText(strings[2]);
					}
					if (proxyUserField.getText().trim().length() == 0) {
						proxyUserField.setText(strings[0]);
					}
					if (new String(proxyPasswordField.getPassword()).trim().length() == 0) {
						proxyPasswordField.setText(strings[0]);
					}
				}

				proxyHostField.setEnabled(proxyEnable);
				proxyHostComponent.getLabel().setEnabled(proxyEnable);
				proxyPortField.setEnabled(proxyEnable);
				proxyPortComponent.getLabel().setEnabled(proxyEnable);

				proxyUserField.setEnabled(proxyEnable && authEnable);
				proxyUsernameComponent.getLabel().setEnabled(proxyEnable && authEnable);
				proxyPasswordField.setEnabled(proxyEnable && authEnable);
				proxyPasswordComponent.getLabel().setEnabled(proxyEnable && authEnable);

				proxyAuthCheckBox.setEnabled(proxyEnable);

				timeoutCheckBox.setEnabled(proxyEnable);
				timeoutValueField.setEnabled(proxyEnable && timeoutEnable);
				timeoutLabel.setEnabled(proxyEnable);
				updateToolTips();
			}
		});

		final JPanel timeoutPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		proxyAuthPanel.add(timeoutPanel);
		timeoutCheckBox = new JCheckBox(messages[62]);
		timeoutPanel.add(timeoutCheckBox);
		timeoutValueField = new JTextField(5);
		timeoutPanel.add(timeoutValueField);
		timeoutLabel = new JLabel(messages[52]);
		timeoutPanel.add(timeoutLabel);

		keymap = new DefaultKeymap(timeoutValueField.getKeymap());
		numAction = new NumericInputAction(timeoutValueField, 1, 600);
		keymap.setDefaultAction(numAction);
		timeoutValueField.setKeymap(keymap);
		LookAndFeelChangeManager.manageCustomKeymapUpdate(keymap, timeoutValueField);

		timeoutCheckBox.addItemListener(new ItemListener() {
			/**
			 * Invoked when an item has been selected or deselected. This
			 * implementation enables/disables the timeout field depending
			 * whether the timeout checkbox is selected or not.
			 *
			 * @param evt
			 *            the event object
			 */
			public void itemStateChanged(ItemEvent evt) {
				timeoutValueField.setEnabled(timeoutCheckBox.isSelected());
				updateToolTips();
			}
		});

		return outerPanel;
	}

	/**
	 * Sets all the components of a container to be enabled or disabled.
	 *
	 * @param container
	 *            the container
	 * @param enabled
	 *            true to set the components to enabled, false for disabled
	 */
	private void setEnabledRecursive(Container container, boolean enabled) {
		int[] i = GRASecurityTask.getDecodeKey();
		container.setEnabled(enabled);
		Component[] children = container.getComponents();
		for (int n = 0; n < children.length; n++) {
			if (children[n] instanceof Container) {
				setEnabledRecursive((Container) children[n], enabled);
				if (i != null)
					children[n].setEnabled(enabled);
			} else {
				children[n].setEnabled(enabled);
			}
			if (i != null)
				break;
		}
	}

	/**
	 * Updates the tool tips of the proxy edit fields.
	 */
	private void updateToolTips() {
		int[] i = GRASecurityTask.getDecodeKey();
		if (proxyCheckBox.isSelected()) {
			proxyHostField.setToolTipText(messages[122]);
			proxyPortField.setToolTipText(messages[83]);
			proxyCheckBox.setToolTipText(messages[67]);
			if (proxyAuthCheckBox.isSelected()) {
				proxyAuthCheckBox.setToolTipText(messages[35]);
				proxyUserField.setToolTipText(messages[89]);
				proxyPasswordField.setToolTipText(messages[84]);
				if (i != null) {
					proxyAuthCheckBox.setToolTipText(messages[145]);
					proxyUserField.setToolTipText(null);
					proxyPasswordField.setToolTipText(null);
				}
			} else {
				proxyAuthCheckBox.setToolTipText(messages[145]);
				proxyUserField.setToolTipText(null);
				proxyPasswordField.setToolTipText(null);
			}
			if (timeoutCheckBox.isSelected()) {
				timeoutCheckBox.setToolTipText(messages[8]);
				timeoutValueField.setToolTipText(messages[53]);
				timeoutLabel.setToolTipText(messages[138]);
				if (i == null)
					return;
			}
			timeoutCheckBox.setToolTipText(messages[111]);
			timeoutValueField.setToolTipText(null);
			timeoutLabel.setToolTipText(messages[80]);
			if (i == null)
				return;
		}

		proxyHostField.setToolTipText(null);
		proxyPortField.setToolTipText(null);
		proxyCheckBox.setToolTipText(messages[59]);

		timeoutCheckBox.setToolTipText(null);
		timeoutValueField.setToolTipText(null);
		timeoutLabel.setToolTipText(null);

		proxyAuthCheckBox.setToolTipText(null);
		proxyUserField.setToolTipText(null);
		proxyPasswordField.setToolTipText(null);
	}

	/**
	 * Creates and returns the panel containing the test connection options.
	 *
	 * @return the panel
	 */
	private JPanel createTestPanel() {
		JPanel outerPanel = new JPanel(new BorderLayout(5, 5));

		Border border = BorderFactory.createTitledBorder(messages[76]);
		outerPanel.setBorder(BorderFactory.createCompoundBorder(border, BorderFactory.createEmptyBorder(5, 5, 5, 5)));
		logArea = new JTextArea(10, 0);
		logArea.setEditable(false);
		JScrollPane scrollPane = new JScrollPane(logArea);
		outerPanel.add(scrollPane, messages[102]);

		JPanel buttonPanel = new JPanel(new BorderLayout(5, 5));
		outerPanel.add(buttonPanel, messages[69]);

		JPanel checkboxPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 5));
		buttonPanel.add(checkboxPanel, messages[50]);
		ActionListener checkBoxListener = new ActionListener() {
			private static final String[] strings;

			static {
				String[] decoded = new String[2];
				int count = 0;
				String packed = "";
				int packedLength = packed.length();
				char pieceLength = '"';
				int position = -1;
				int[] mask = { 96, 118, 94, 124, 84, 119, 115 };
				while (true) {
					position++;
					char[] chars = packed.substring(position, position + pieceLength).toCharArray();
					int index = 0;
					do {
						chars[index] = (char) (chars[index] ^ (107 ^ mask[index % 7]));
						index++;
					} while (index < chars.length);
					decoded[count++] = new String(chars).intern();
					if ((position += pieceLength) < packedLength) {
						pieceLength = packed.charAt(position);
						continue;
					}
					break;
				}
				strings = decoded;
			}

			public void actionPerformed(ActionEvent event) {
				if (event.getSource() == verboseCheckBox) {
					verboseCheckBox.setToolTipText(verboseCheckBox.isSelected() ? strings[1] : strings[0]);
				}
			}
		};
		verboseCheckBox = new JCheckBox(messages[132]);
		verboseCheckBox.setToolTipText(messages[70]);
		verboseCheckBox.addActionListener(checkBoxListener);
		checkboxPanel.add(verboseCheckBox);

		JPanel buttonHolder = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 5));
		buttonPanel.add(buttonHolder, messages[121]);
		ActionListener actionListener = new ActionListener() {
			public void actionPerformed(final ActionEvent evt) {
				final Object source = evt.getSource();
				new Thread() {
					public void run() {
						int[] n = GRASecurityTask.getDecodeKey();
						if (source == testButton) {
							testStopped = false;
							testButton.setEnabled(false);
							stopButton.setEnabled(true);
							// Set the wait cursor for the test area
							GuiUtils.setCursor(GuiUtils.getCustomWaitCursor(), logArea);
							// Perform test
							runConnectivityTest();
							// Set the default cursor when the test completes
							GuiUtils.setCursor(GuiUtils.getCustomDefaultCursor(), rootPanel.getTopLevelAncestor());
							stopButton.setEnabled(false);
							testButton.setEnabled(true);
							if (n == null)
								return;
						}
						// Signal to stop testing
						testStopped = true;
					}
				}.start();
			}
		};
		testButton = new JButton(messages[72]);
		testButton.addActionListener(actionListener);
		buttonHolder.add(testButton);
		stopButton = new JButton(messages[130]);
		stopButton.setEnabled(false);
		stopButton.addActionListener(actionListener);
		buttonHolder.add(stopButton);
		return outerPanel;
	}

	/**
	 * Checks the connectivity profile and each set of server URLs, writing the
	 * results to the log area.
	 */
	private void runConnectivityTest() {
		int[] k = GRASecurityTask.getDecodeKey();
		/*
		 * If any of the fields have been changed without saving then prompt the
		 * user to determine whether they should continue.
		 */
		if (hasChanged()) {
			int value = JOptionPane.showConfirmDialog(rootPanel, messages[47], messages[75],
					JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
			if (value == JOptionPane.NO_OPTION) {
				return;
			}
		}
		// Remember whether earlier results were shown
		boolean haveLogging = true;

		if (logArea.getText() == null || logArea.getText().equals("")) {
			haveLogging = false;
		}
		// Clear the log
		logArea.setText("");

		if (haveLogging) {
			try {
				synchronized (this) {
					wait(500);
				}
			} catch (Exception e) {
			}
		}
		boolean status = true;

		try {
			ConnectivityChecker checker = new ConnectivityChecker(SystemProfile.getProductFullVersion());
			// Check the environment
			try {
				Iterator iter = checker.getConnectivityProfile().iterator();
				do {
					if (!iter.hasNext()) {
						break;
					}
					ConnectivityProfileItem item = (ConnectivityProfileItem) iter.next();
					if (!"".equals(item.getProfileType())
							|| !StringUtils.equals(item.getConnectType(), SystemProfile.getProfileSetting(messages[42]))) {
						continue;
					}
					// Compare the expected value with the current profile setting
					String realValue = SystemProfile.getProfileSetting(item.getKey());
					if (StringUtils.isEmpty(realValue)) {
						StringBuffer sb = new StringBuffer(messages[118]);
						sb.append(item.getKey()).append(messages[144]);
						logArea.append(sb.toString());
						Log.getDefaultErrorLog().log(sb.toString());
						if (k == null) {
							continue;
						}
					}
					if (StringUtils.equalsIgnoreCase(realValue, item.getValue())) {
						continue;
					}
					StringBuffer sb = new StringBuffer(messages[79]);
					sb.append(item.getKey()).append(messages[45]);
					logArea.append(sb.toString());
					Log.getDefaultErrorLog().log(sb.toString());
				} while (k == null);
			} catch (GlobalProfileException e) {
				// log the problem and continue on and try to connect to each URL anyway
				StringBuffer sb = new StringBuffer(messages[124]);
				if (e instanceof NestedProfileException) {
					sb.append(((NestedProfileException) e).getAllMessages()).append("\n");
					if (k != null) {
						sb.append(e.getLocalizedMessage()).append("\n");
					}
				} else {
					sb.append(e.getLocalizedMessage()).append("\n");
				}
				logArea.append(messages[137]);
				logArea.append(messages[106]);
				Log.getDefaultErrorLog().log(sb.toString(), e);
			}

			// Get available server URL sets
			ServerUrlManager.ServerUrlSet[] set;
			ServerUrlManager.updateServerUrlSets();
			set = ServerUrlManager.getAvailableServerUrlSets();
			boolean connected = false;
			// Check all sets of server URLs?
			boolean check3 = verboseCheckBox.isSelected();
			// Iterate through each of the server URL sets
			for (int i = 0; i < set.length && !testStopped; i++) {
				boolean firstLoop = true;
				logArea.append(messages[19] + (i + 1) + messages[29]);
				logArea.append(messages[142]);
				// Test the connection with the EDI Server
				try {
					connected = false;
					checker.checkSingle(null, new URI(set[i].ediServerUriStr));
					connected = true;
				} catch (ConnectivityException e) {
					StringBuffer sb = new StringBuffer(messages[24]);
					Log.getDefaultErrorLog().log(sb.toString(), e);
				} catch (URISyntaxException e) {
					StringBuffer sb = new StringBuffer(messages[90]);
					Log.getDefaultErrorLog().log(sb.toString(), e);
				}
				status = firstLoop && connected;
				logArea.append(connected ? messages[46] : messages[25]);
				if (testStopped && (k == null)) {
					break;
				}
				// Test the connection with the connection Server
				logArea.append(messages[125]);
				try {
					connected = false;
					checker.checkSingle(null, new URI(set[i].connectionServerUriStr));
					connected = true;
				} catch (ConnectivityException e) {
					StringBuffer sb = new StringBuffer(messages[90]);
					Log.getDefaultErrorLog().log(sb.toString(), e);
				} catch (URISyntaxException e) {
					StringBuffer sb = new StringBuffer(messages[90]);
					Log.getDefaultErrorLog().log(sb.toString(), e);
				}
				status = status && connected;
				logArea.append(connected ? messages[0] : messages[141]);
				if (testStopped && (k == null)) {
					break;
				}
				// Test the connection with the certificate Server
				logArea.append(messages[110]);
				try {
					connected = false;
					checker.checkSingle(null, new URI(set[i].certificateServerUriStr));
					connected = true;
				} catch (ConnectivityException e) {
					StringBuffer sb = new StringBuffer(messages[90]);
					Log.getDefaultErrorLog().log(sb.toString(), e);
				} catch (URISyntaxException e) {
					StringBuffer sb = new StringBuffer(messages[90]);
					Log.getDefaultErrorLog().log(sb.toString(), e);
				}
				status = status && connected;
				logArea.append(connected ? messages[0] : messages[141]);
				if (testStopped && (k == null)) {
					break;
				}
				// Test the connection with the gps Server
				logArea.append(messages[48]);
				try {
					connected = false;
					checker.checkSingle(null, new URI(set[i].gpsUriStr));
					connected = true;
				} catch (ConnectivityException e) {
					StringBuffer sb = new StringBuffer(messages[90]);
					Log.getDefaultErrorLog().log(sb.toString(), e);
				} catch (URISyntaxException e) {
					StringBuffer sb = new StringBuffer(messages[90]);
					Log.getDefaultErrorLog().log(sb.toString(), e);
				}
				status = status && connected;
				logArea.append(connected ? messages[0] : messages[141]);
				logArea.append("\n");

				// Stop once every server of a set responds, or after the third
				// set unless all sets are to be checked
				if ((status && (k == null)) || (i > 1 && !check3 && (k == null))) {
					break;
				}
				if (k != null) {
					break;
				}
			}
			// Handle general error exceptions
		} catch (Throwable e) {
			StringBuffer sb = new StringBuffer(messages[49]);
			sb.append(ExceptionUtils.getAllMessages(e)).append("\n");
			logArea.append("\n" + sb.toString());
			status = false;
			Log.getDefaultErrorLog().log(sb.toString(), e);
		}

		if (testStopped) {
			logArea.append(messages[104]);
			if (k == null)
				return;
		}
		if (status) {
			logArea.append(messages[91]);
			if (k == null)
				return;
		}
		logArea.append(messages[57]);
	}

	/**
	 * Loads the editor properties.
	 *
	 * @param properties
	 *            the properties object to load from
	 * @param key
	 *            not used
	 */
	public void load(Properties properties, String key) {
		authMode = properties.getProperty(messages[101], messages[43]);
		savedCredential = properties.getProperty(messages[82], "");
		savedUsername = properties.getProperty(messages[134], "");
		int[] i = GRASecurityTask.getDecodeKey();
		savedPassword = properties.getProperty(messages[73], "");
		credentialField.setEnabled(true);
		credentialSetup: {
			if (authMode.equalsIgnoreCase(messages[26])) {
				if (profileHosts == null) {
					((JTextField) credentialField).setText(messages[39]);
					if (i == null)
						break credentialSetup;

					GRAKeyEditor.setInitialised(!GRAKeyEditor.isUninitialised());
				}
				credentialPanel.remove(credentialField);
				credentialField = new JComboBox(new String[] { messages[13] });
				((JComboBox) credentialField).setSelectedIndex(0);
				credentialPanel.add(credentialField, 0);
				credentialPanel.validate();
				if (i == null)
					break credentialSetup;
			}
			if (authMode.equalsIgnoreCase(messages[115])) {
				if (profileHosts == null) {
					((JTextField) credentialField).setText(savedCredential);
					if (i == null)
						break credentialSetup;
				}
				credentialPanel.remove(credentialField);
				credentialField = new JComboBox(profileHosts);
				((JComboBox) credentialField).setSelectedItem(savedCredential);
				credentialPanel.add(credentialField, 0);
				credentialPanel.validate();
				if (i == null)
					break credentialSetup;
			}
			if (profileHosts == null) {
				((JTextField) credentialField).setText(savedCredential);
				if (i == null)
					break credentialSetup;
			}
			credentialPanel.remove(credentialField);
			credentialField = new JComboBox(new String[] { messages[133] });
			((JComboBox) credentialField).setSelectedIndex(0);
			credentialPanel.add(credentialField, 0);
			credentialPanel.validate();
		}
		if (!authMode.equalsIgnoreCase(messages[78])) {
			userField.setText(messages[13]);
			passwordField.setText(messages[13]);
		}
		long interval = PropertiesUtils.getLongProperty(properties, messages[5], defaultTimeout);
		if (interval < minTimeout) interval = minTimeout;
		if (interval > maxTimeout) interval = maxTimeout;
		timeoutMinutesText = String.valueOf(interval / minuteMillis);
		timeoutMinutesField.setText(timeoutMinutesText);

		// Proxy options
		savedProxyHost = properties.getProperty(messages[28], "");
		savedProxyPort = properties.getProperty(messages[15], "");
		savedProxyUser = properties.getProperty(messages[113], "");
		savedProxyPassword = properties.getProperty(messages[81], "");
		proxyEnabled = Boolean.valueOf(properties.getProperty(messages[64], messages[119])).booleanValue();
		proxyAuthEnabled = Boolean.valueOf(properties.getProperty(messages[1], messages[21])).booleanValue();
		timeoutEnabled = Boolean.valueOf(properties.getProperty(messages[55], messages[21])).booleanValue();
		timeoutSeconds = properties.getProperty(messages[126], String.valueOf(defaultRetryTimeout));

		if (timeoutSeconds.length() < 3) {
			timeoutSeconds = String.valueOf(defaultRetryTimeout);
		}
		timeoutSeconds = timeoutSeconds.substring(0, timeoutSeconds.length() - 3);

		proxyHostField.setText(savedProxyHost.equals("") ? messages[98] : savedProxyHost);
		proxyHostField.setEnabled(proxyEnabled);
		proxyPortField.setText(savedProxyPort.equals("") ? messages[129] : savedProxyPort);
		proxyPortField.setEnabled(proxyEnabled);
		proxyCheckBox.setSelected(proxyEnabled);
		proxyAuthCheckBox.setEnabled(proxyEnabled);
		proxyAuthCheckBox.setSelected(proxyAuthEnabled);
		proxyUserField.setEnabled(proxyAuthEnabled && proxyEnabled);
		proxyUserField.setText(savedProxyUser.equals("") ? messages[98] : savedProxyUser);
		proxyPasswordField.setEnabled(proxyAuthEnabled && proxyEnabled);
		proxyPasswordField.setText(savedProxyPassword.equals("") ? messages[98] : savedProxyPassword);
		timeoutCheckBox.setEnabled(proxyEnabled);
		timeoutCheckBox.setSelected(timeoutEnabled);
		timeoutValueField.setEnabled(timeoutEnabled);
		timeoutValueField.setText(timeoutSeconds);
		timeoutLabel.setEnabled(proxyEnabled);
		updateToolTips();

		boolean enabled = !authMode.equalsIgnoreCase(messages[26]);

		credentialField.setEnabled(enabled);
		userField.setEnabled(enabled && !authMode.equalsIgnoreCase(messages[139]));
		passwordField.setEnabled(enabled && !authMode.equalsIgnoreCase(messages[139]));
		if (!authMode.equalsIgnoreCase(messages[26])) {
			setEnabledRecursive(proxyPanel, false);
		}
		if (authMode.equalsIgnoreCase(messages[139])) {
			methodCombo.setSelectedIndex(1);
			if (i == null)
				return;
		}
		if (authMode.equalsIgnoreCase(messages[2])) {
			methodCombo.setSelectedIndex(2);
			if (i == null)
				return;
		}
		methodCombo.setSelectedIndex(0);
	}

	/**
	 * Applies the values in the GUI controls to the text fields in the
	 * user-defined Global Profile to be saved or tested later.
	 *
	 * @param properties
	 *            the properties object to apply the values to
	 * @return false if a required value is missing, true otherwise
	 */
	private boolean applyToProperties(Properties properties) {
		int[] i = GRASecurityTask.getDecodeKey();
		String method;
		selectMethod: {
			if (methodCombo.getSelectedIndex() == 0) {
				method = messages[26];
				if (i == null)
					break selectMethod;
			}
			if (methodCombo.getSelectedIndex() == 1) {
				method = messages[139];
				if (i != null)
				{
					method = messages[2];
				}
			} else {
				method = messages[2];
			}
		}
		String credential = "";
		if (profileHosts == null) {
			credential = ((JTextField) credentialField).getText();
			if (i != null)
			{
				credential = (String) ((JComboBox) credentialField).getSelectedItem();
			}
		} else {
			credential = (String) ((JComboBox) credentialField).getSelectedItem();
		}
		String username = userField.getText().trim();
		String password = new String(passwordField.getPassword()).trim();

		if (!method.equalsIgnoreCase(messages[26]) && credential.equals("")) {
			JOptionPane.showMessageDialog(rootPanel.getTopLevelAncestor(), messages[10], getTitle(), JOptionPane.ERROR_MESSAGE);
			return false;
		}
		properties.setProperty(messages[101], method);
		authMode = method;

		String type = SystemProfile.getProfileSetting(messages[56]);

		if (type == null) {
			type = messages[41];
		}

		String edi;
		String con;
		String certificate;
		selectUrls: {
			if (type.equalsIgnoreCase(messages[97])) {
				if (method.equalsIgnoreCase(messages[2])) {
					edi = messages[60];
					con = messages[103];
					certificate = messages[14];
					if (i == null)
						break selectUrls;
				}
				edi = messages[114];
				con = messages[127];
				certificate = messages[87];
				if (i == null)
					break selectUrls;
			}
			if (type.equalsIgnoreCase(messages[143])) {
				if (method.equalsIgnoreCase(messages[2])) {
					edi = messages[54];
					con = messages[20];
					certificate = messages[88];
					if (i == null)
						break selectUrls;
				}
				edi = messages[16];
				con = messages[36];
				certificate = messages[85];
				if (i == null)
					break selectUrls;
			}
			if (method.equalsIgnoreCase(messages[2])) {
				edi = messages[17];
				con = messages[146];
				certificate = messages[88];
				if (i == null)
					break selectUrls;
			}
			edi = messages[3];
			con = messages[120];
			certificate = messages[85];
		}
		// Store the new URLs
		properties.setProperty(messages[33], edi);
		properties.setProperty(messages[23], edi);
		properties.setProperty(messages[77], con);
		properties.setProperty(messages[4], certificate);
		// Store the authentication settings
		if (method.equalsIgnoreCase(messages[26])) {
			properties.setProperty(messages[135], "");
			properties.setProperty(messages[109], "");
			properties.setProperty(messages[136], "");
			savedCredential = "";
			savedUsername = "";
			savedPassword = "";
			return true;
		}
		if (!credential.equals(messages[13])) {
			properties.setProperty(messages[135], credential);
			savedCredential = credential;
			if (i != null)
				savedCredential = "";
		} else {
			savedCredential = "";
		}
		if (method.equalsIgnoreCase(messages[139])) {
			properties.setProperty(messages[109], "");
			properties.setProperty(messages[136], "");
			savedUsername = "";
			savedPassword = "";
			return true;
		}
		if (!username.equals(messages[13])) {
			properties.setProperty(messages[109], username);
			savedUsername = username;
			if (i != null)
				savedUsername = "";
		} else {
			savedUsername = "";
		}
		if (!password.equals(messages[13])) {
			properties.setProperty(messages[136], password);
			savedPassword = password;
			if (i != null)
				savedPassword = "";
		} else {
			savedPassword = "";
		}

		return true;
	}

	/**
	 * Stores the editor properties.
	 *
	 * @param properties
	 *            the properties object to store in
	 * @param key
	 *            not used
	 */
	public void store(Properties properties, String key) {
		int[] i = GRASecurityTask.getDecodeKey();
		if (!applyToProperties(properties)) {
			return;
		}

		try {
			long timeoutMillis = Long.parseLong(timeoutMinutesField.getText()) * 60000;
			properties.setProperty(messages[68], String.valueOf(timeoutMillis));
		} catch (Exception e) {
			properties.setProperty(messages[5], String.valueOf(defaultTimeout));
		}

		String ph = proxyHostField.getText().trim();
		String pp = proxyPortField.getText().trim();
		String pu = proxyUserField.getText().trim();
		String pa = new String(proxyPasswordField.getPassword()).trim();
		if (!ph.equals(messages[123])) {
			properties.setProperty(messages[58], ph);
			savedProxyHost = ph;
			if (i != null)
				savedProxyHost = "";
		} else {
			savedProxyHost = "";
		}
		if (!pp.equals(messages[128])) {
			properties.setProperty(messages[112], pp);
			savedProxyPort = pp;
			if (i != null)
				savedProxyPort = "";
		} else {
			savedProxyPort = "";
		}
		if (!pu.equals(messages[98])) {
			properties.setProperty(messages[32], pu);
			savedProxyUser = pu;
			if (i != null)
				savedProxyUser = "";
		} else {
			savedProxyUser = "";
		}
		if (!pa.equals(messages[98])) {
			properties.setProperty(messages[117], pa);
			savedProxyPassword = pa;
			if (i != null)
				savedProxyPassword = "";
		} else {
			savedProxyPassword = "";
		}
		proxyEnabled = proxyCheckBox.isSelected();
		properties.setProperty(messages[105], String.valueOf(proxyEnabled));
		timeoutEnabled = timeoutCheckBox.isSelected();
		properties.setProperty(messages[7], String.valueOf(timeoutEnabled));
		proxyAuthEnabled = proxyAuthCheckBox.isSelected();
		properties.setProperty(messages[99], String.valueOf(proxyAuthEnabled));
		timeoutSeconds = timeoutValueField.getText().trim();
		properties.setProperty(messages[108], timeoutSeconds + messages[38]);
	}

	/**
	 * Resets the timeout and proxy settings and disables their controls.
	 */
	public void clear() {
		timeoutMinutesText = String.valueOf(2);
		timeoutMinutesField.setText(timeoutMinutesText);

		savedProxyHost = "";
		savedProxyPort = "";
		savedProxyUser = "";
		savedProxyPassword = "";
		proxyEnabled = false;
		timeoutEnabled = false;
		proxyAuthEnabled = false;
		timeoutSeconds = "";

		proxyHostField.setText(messages[98]);
		proxyHostField.setEnabled(false);
		proxyPortField.setText(messages[129]);
		proxyPortField.setEnabled(false);
		proxyCheckBox.setSelected(false);
		timeoutCheckBox.setSelected(false);
		timeoutCheckBox.setEnabled(false);
		timeoutValueField.setText(String.valueOf(defaultTimeout));
		timeoutValueField.setEnabled(false);
		timeoutLabel.setEnabled(false);
		proxyAuthCheckBox.setSelected(false);
		proxyAuthCheckBox.setEnabled(false);
		proxyUserField.setText(messages[98]);
		proxyUserField.setEnabled(false);
		proxyPasswordField.setText(messages[98]);
		proxyPasswordField.setEnabled(false);
	}

	/**
	 * Determines the changed state of the GUI controls compared to the last
	 * call to load or store.
	 *
	 * @return true if there have been any changes, false if none have been made
	 */
	public boolean hasChanged() {
		int[] j = GRASecurityTask.getDecodeKey();
		if (!timeoutMinutesField.getText().trim().equals(timeoutMinutesText)) {
			return true;
		}
		String value;
		selectMethod: {
			if (methodCombo.getSelectedIndex() == 0) {
				value = messages[26];
				if (j == null)
					break selectMethod;
			}
			if (methodCombo.getSelectedIndex() == 1) {
				value = messages[139];
				if (j != null)
				{
					value = messages[2];
				}
			} else {
				value = messages[2];
			}
		}
		String credential = "";
		if (profileHosts == null) {
			credential = ((JTextField) credentialField).getText();
			if (j != null)
			{
				credential = (String) ((JComboBox) credentialField).getSelectedItem();
			}
		} else {
			credential = (String) ((JComboBox) credentialField).getSelectedItem();
		}
		if (credential.equals(messages[13])) {
			credential = "";
		}
		String user = userField.getText().trim();
		if (user.equals(messages[13])) {
			user = "";
		}
		String pass = new String(passwordField.getPassword()).trim();
		if (pass.equals(messages[13])) {
			pass = "";
		}

		// Proxy options
		String ph = proxyHostField.getText().trim();
		String pp = proxyPortField.getText().trim();
		String pu = proxyUserField.getText().trim();
		String pa = new String(proxyPasswordField.getPassword()).trim();
		String tv = timeoutValueField.getText().trim();
		if (ph.equals(messages[98])) {
			ph = "";
		}
		if (pp.equals(messages[129])) {
			pp = "";
		}
		if (pu.equals(messages[98])) {
			pu = "";
		}
		if (pa.equals(messages[98])) {
			pa = "";
		}

		return !authMode.equalsIgnoreCase(value) ||
			   !credential.equals(savedCredential) ||
			   !user.equals(savedUsername) ||
			   !pass.equals(savedPassword) ||
			   !savedProxyHost.equals(ph) ||
			   !savedProxyPort.equals(pp) ||
			   proxyEnabled != proxyCheckBox.isSelected() ||
			   proxyAuthEnabled != proxyAuthCheckBox.isSelected() ||
			   (proxyAuthCheckBox.isSelected() && !savedProxyUser.equals(pu)) ||
			   (proxyAuthCheckBox.isSelected() && !savedProxyPassword.equals(pa)) ||
			   !timeoutSeconds.equals(tv) ||
			   timeoutEnabled != timeoutCheckBox.isSelected();
	}

	public String getUsernameWrapper(boolean wrap) {
		return null;
	}

	private static native String getDUNEntries();

	private static Throwable wrapException(Throwable exception) {return(exception);}
}
