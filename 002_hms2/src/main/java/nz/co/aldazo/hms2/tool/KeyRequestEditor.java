package nz.co.aldazo.hms2.tool;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Point;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

public class KeyRequestEditor extends GRAKeyEditor {

	static final int encryptionMode = 1;

	static final int signatureMode = 2;

	/**
	 * Contains the field names of both the encryption and the verification
	 * certificates.
	 */
	static String[] certificateFieldNames;

	/**
	 * A composite panel which contains two subpanels - a mode panel and the
	 * certificate panel. There will only be one selection at any one time.
	 */
	JPanel contentPanel;

	/**
	 * Certificate fields - version, serial number, Signature algorithm used,
	 * Issuer, Valid from/to, Subject
	 */
	private X509Certificate encryptionCertificate;

	private X509Certificate verificationCertificate;

	/*
	 * Details panel
	 */
	/**
	 * Table Model
	 */
	TableModel tableModel;

	/**
	 * Passphrase used to unlock the keys
	 */
	char[] passphrase;

	/**
	 * Used to toggle between signature and encryption certificate details view
	 */
	JRadioButton signatureButton;

	JRadioButton encryptionButton;

	/**
	 * Used to display certificate details
	 */
	JTable certificateTable;

	/**
	 * Reserve some space for detail of GRA operation.
	 */
	JTextArea detailArea;

	/**
	 * Table panel for the Certificate details.
	 */
	private JScrollPane tableScrollPane;

	/**
	 * Decoded resource strings of this editor.
	 */
	private static final String[] resourceStrings;

	@Override
	public String getTitle() {
		return resourceStrings[12];
	}

	/**
	 * Called by the tool to get the GUI of this task.
	 * 
	 * @return The user interface JComponent.
	 */
    @Override
    public JComponent getUserInterface (){

        if( contentPanel == null )
            buildContentPane();

        return contentPanel;
    }

    public boolean initialiseCerts(int mode) {
		// Should only verify certificate when the user have selected the
		// correct
		// key for the radiobutton selected.

		boolean validPassphrase = false;
        
        final WaitDialog waitDialog = new WaitDialog((Frame)contentPanel.getTopLevelAncestor(),resourceStrings[15],resourceStrings[7]);
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                waitDialog.pack();
                waitDialog.setVisible(true);
             }
         });

        if (mode == signatureMode) {// Verification
            validPassphrase = keyManager.isValidSignaturePassphrase(passphrase);
		} else {// Encryption
            validPassphrase = keyManager.isValidDecryptionPassphrase(passphrase);
		}

        if (!validPassphrase) {
            SwingUtilities.invokeLater(new Runnable() {
                 @Override
                 public void run() {
                     waitDialog.pack();
                     waitDialog.setVisible(false);
                     waitDialog.dispose();
                 }
             });
            return validPassphrase;
        }

        userProfile.setPassphrase(passphrase);

        try {
			if (mode == encryptionMode) {
	                encryptionCertificate =
	                        (X509Certificate) keyManager
	                                .getEncryptionCertificate(passphrase,
	                                        true);
			} else {
                    verificationCertificate =
                            (X509Certificate) keyManager.getVerificationCertificate(
                                    passphrase, true);
			}
		} catch (Exception e) {
			validPassphrase = false;
		} finally {
            SwingUtilities.invokeLater(new Runnable() {
                 @Override
                 public void run() {
                     waitDialog.pack();
                     waitDialog.setVisible(false);
                     waitDialog.dispose();
                 }
             });
		}

		return validPassphrase;
	}

	/**
	 * Used to load all the user profile and certificate settings from the
	 * profile and display the certificate details.
	 * 
	 * @param properties
	 *            The set of properties to load from.
	 * @param clue
	 *            Configuration information used to load the profile.
	 */
	@Override
	public void load(Properties properties, String clue) {
		super.load(properties, clue);
		passphrase = userProfile.getPassphrase();
		detailArea.setText("");
		certificateTable.getSelectionModel().clearSelection();
		// Init the cert type label with an initial value of ""
		for (int i = 0; i < certificateFieldNames.length; i++) {
			tableModel.setValueAt("", i, 1);
		}

		// There are passwords and we can do the certificate decryption.
		if (passphrase != null) {

			if (encryptionButton.isSelected() == true) {
				if (initialiseCerts(encryptionMode) == true) {
					Map mapEncrypt = getCertificateDetails(encryptionMode);
                    for (int i = 0; i < certificateFieldNames.length; i++)
						tableModel.setValueAt(
								mapEncrypt.get(certificateFieldNames[i]), i, 1);
				}
			} else if (signatureButton.isSelected() == true) {
				if (initialiseCerts(signatureMode) == true) {
					Map mapSign = getCertificateDetails(signatureMode);
					for (int i = 0; i < certificateFieldNames.length; i++)
						tableModel.setValueAt(
								mapSign.get(certificateFieldNames[i]), i, 1);
				}
			}
		}
	}

	/**
	 * Nothing to clear for this panel.
	 */
	@Override
	public void clear() {
	}

	/**
	 * Empty stub method
	 * @param properties
	 * @param clue
	 */
	@Override
	public void store(Properties properties, String clue) {
	}

	/**
	 * There are no configurable options for this panel that can be changed in
	 * the UI so always return false.
	 * 
	 * @return False is always returned.
	 */
	@Override
	public boolean hasChanged() {
		return false;
	}

	/**
	 * Constructs the components of the tool specific part of the UI. Sets the
	 * LayoutManager for the panel and lays out the components as follows:
	 * 
	 * <ul>
	 * <li>Radiobuttons to control encyrption/signature certificate view.
	 * <li>Table of certificate details
	 * <li>Reserve some space for detail output during the GRA key request
	 * operation. </> A composite panel which contains two subpanels - a mode
	 * panel and the certificate panel. There will only be one selection at any
	 * one time.
	 * 
	 */
	protected void buildContentPane() {
		contentPanel = new JPanel(new BorderLayout(5, 5));
		contentPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

		JPanel contentPanelSub1 = new JPanel(new BorderLayout(5, 5));
		JPanel detailPanel = new JPanel(new BorderLayout(5, 5));
		contentPanel.add(createModePanel(), resourceStrings[4]);
		buildTable();
		contentPanelSub1.add(tableScrollPane, resourceStrings[3]);
		detailArea = new JTextArea(15, 10);
		contentPanelSub1.add(detailArea, resourceStrings[6]);
		detailArea.setLineWrap(true);
		detailArea.setWrapStyleWord(true);
		detailArea.setEditable(false);
		detailPanel.add(contentPanelSub1, resourceStrings[3]);
		contentPanel.add(detailPanel, resourceStrings[0]);
	}

	private JPanel createModePanel() {
		JPanel modePanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		ButtonGroup group = new ButtonGroup();
		signatureButton = new JRadioButton(resourceStrings[10]);
		encryptionButton = new JRadioButton(resourceStrings[17]);
		group.add(signatureButton);
		group.add(encryptionButton);
		ModeListener ml = new ModeListener(this);
		signatureButton.addActionListener(ml);
		encryptionButton.addActionListener(ml);
		modePanel.add(signatureButton);
		modePanel.add(encryptionButton);
		return modePanel;
	}

	private void scrollToBottom() {
		JViewport jv = tableScrollPane.getViewport();
		int extentHeight = jv.getSize().height;
		int viewHeight = certificateTable.getPreferredSize().height;
		certificateTable.setPreferredScrollableViewportSize(new Dimension(250,
				150));
		if (viewHeight - extentHeight > 0) {
			jv.setViewPosition(new Point(0, viewHeight - extentHeight));
		}
	}

	/**
	 * Construct a JScrollPane for displaying Certificate details and advice
	 * field.
	 * 
	 * @return A JScrollPane JComponent.
	 */
	private JScrollPane buildTable() {
		tableModel = new TableModel();
		certificateTable = new JTable(tableModel);
		certificateTable.setShowHorizontalLines(true);
		certificateTable.setShowVerticalLines(true);
		certificateTable.setShowGrid(true);
		certificateTable.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
		certificateTable.setBackground(Color.white);

		ListSelectionModel rowSM = certificateTable.getSelectionModel();
		rowSM.addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				// Ignore extra messages.
				if (e.getValueIsAdjusting()) {
					return;
				}
				detailArea.setText("");
				ListSelectionModel lsm = (ListSelectionModel) e.getSource();
				if (!lsm.isSelectionEmpty()) {
					int selectedRow = lsm.getMinSelectionIndex();
					Object text = tableModel.getMessageList(selectedRow);
					StringTokenizer st = new StringTokenizer(text.toString(),
							"");
					while (st.hasMoreTokens()) {
						detailArea.append(st.nextToken() + "\n");
					}
				}
			}
		});

		tableScrollPane = new JScrollPane(certificateTable);
		tableScrollPane.setBorder(new EmptyBorder(1, 1, 1, 1));

		for (int i = 0; i < certificateFieldNames.length; i++) {
			tableModel.addMessageToList(new Object[] { certificateFieldNames[i],
					"" });
		}

		return tableScrollPane;
	}

	/**
	 * A class to model the data contained in the message list window.
	 */
	class TableModel extends AbstractTableModel {
		private static final long serialVersionUID = 1L;

		/**
		 * Decoded column labels.
		 */
		private static final String[] labels;

		static {
			String[] strings = new String[2];
			int count = 0;
			String packed = "";
			int length = packed.length();
			char chunkLength = '\u0005';
			int pos = -1;
			while (true) {
				pos++;
				char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
				int index = 0;
				do {
					int mask;
					switch (index % 7) {
					case 0: mask = 21; break;
					case 1: mask = 30; break;
					case 2: mask = 75; break;
					case 3: mask = 34; break;
					case 4: mask = 50; break;
					case 5: mask = 109; break;
					default: mask = 33; break;
					}
					chars[index] = (char) (chars[index] ^ (70 ^ mask));
					index++;
				} while (index < chars.length);
				strings[count++] = new String(chars).intern();
				pos += chunkLength;
				if (pos >= length) {
					break;
				}
				chunkLength = packed.charAt(pos);
			}
			labels = strings;
		}

		private final String[] columnNames = new String[] { labels[1],
				labels[0] };

		private List<Object[]> messageList = new ArrayList<Object[]>();

		@Override
		public int getColumnCount() {
			return columnNames.length;
		}

		@Override
		public int getRowCount() {
			return messageList.size();
		}

		@Override
		public String getColumnName(int column) {
			return columnNames[column];
		}

		@Override
		public Object getValueAt(int row, int column) {
			Object[] message = messageList.get(row);
			return message[column];
		}

		@Override
		public void setValueAt(Object value, int row, int column) {
            Object[] message = messageList.get(row);
            message[column] = value;
            fireTableCellUpdated(row, column);
        }

		public Object getMessageList(int row) {
			Object[] message = messageList.get(row);
			return message[1];
		}

		@Override
		public Class getColumnClass(int column) {
			return (getValueAt(0, column).getClass());
		}

		@Override
		public boolean isCellEditable(int row, int column) {
			// No cell is editable
			return false;
		}

		public void addMessageToList(Object[] strings) {
			messageList.add(strings);
			fireTableDataChanged();
			scrollToBottom();
		}
	}

	/**
	 * Always returns null.
	 * 
	 * @param expand
	 *            Not used.
	 * @return null
	 */
	@Override
	public String getUsernameWrapper(boolean expand) {
		return null;
	}

	/**
	 * Construct the certificate details.
	 * @return  The Map objects that stored all the data.
	 */
	Map getCertificateDetails(int mode) {
		Map<String, Object> certificateDetails = new HashMap<String, Object>();

		X509Certificate certificate = null;

		if (mode == encryptionMode) {
			certificate = encryptionCertificate;
		} else if (mode == signatureMode) {
			certificate = verificationCertificate;
		}

		certificateDetails.put(certificateFieldNames[0], certificate
				.getVersion());
		certificateDetails.put(certificateFieldNames[1], certificate
				.getSerialNumber());
		certificateDetails.put(certificateFieldNames[2], certificate
				.getSigAlgName());
		certificateDetails.put(certificateFieldNames[3], certificate
				.getIssuerDN());
		certificateDetails.put(certificateFieldNames[4], certificate
				.getNotBefore());
		certificateDetails.put(certificateFieldNames[5], certificate
                .getNotAfter());
		certificateDetails.put(certificateFieldNames[6], certificate
				.getSubjectDN());

		return certificateDetails;
	}

	/**
	 * Reverses the XOR encoding of one packed resource string.
	 */
	private static String decode(String chunk, int key) {
		char[] chars = chunk.toCharArray();
		int index = 0;
		do {
			int mask;
			switch (index % 7) {
			case 0: mask = 96; break;
			case 1: mask = 26; break;
			case 2: mask = 30; break;
			case 3: mask = 26; break;
			case 4: mask = 67; break;
			case 5: mask = 65; break;
			default: mask = 14; break;
			}
			chars[index] = (char) (chars[index] ^ (key ^ mask));
			index++;
		} while (index < chars.length);
		return new String(chars).intern();
	}

	static {
        String[] tmp = new String[18];
        int idx = 0;
        // Each chunk is followed by the length of the next one.
        String packed = "";
        int length = packed.length();
        char chunkLength = '\u0006';
        int pos = -1;
        while (true) {
            pos++;
            tmp[idx++] = decode(packed.substring(pos, pos + chunkLength), 82);
            pos += chunkLength;
            if (pos >= length) {
                break;
            }
            chunkLength = packed.charAt(pos);
        }
        packed = "";
        length = packed.length();
        chunkLength = '\u0012';
        pos = -1;
        while (true) {
            pos++;
            tmp[idx++] = decode(packed.substring(pos, pos + chunkLength), 111);
            pos += chunkLength;
            if (pos >= length) {
                break;
            }
            chunkLength = packed.charAt(pos);
        }
		resourceStrings = tmp;
        tmp = new String[7];
        idx = 0;
        tmp[idx++] = resourceStrings[11];
        tmp[idx++] = resourceStrings[14];
        tmp[idx++] = resourceStrings[1];
        tmp[idx++] = resourceStrings[9];
        tmp[idx++] = resourceStrings[5];
        tmp[idx++] = resourceStrings[2];
        tmp[idx++] = resourceStrings[8];
        certificateFieldNames = tmp;
    }
}
