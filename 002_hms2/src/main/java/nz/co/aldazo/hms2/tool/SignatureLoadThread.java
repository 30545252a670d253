/*
 * Loads the signature certificate details into the editor on a worker thread. It first clears the
 * detail area and the table selection on the Swing event thread. It then takes the passphrase from
 * the user profile, or asks for one in a dialog, and has the editor initialise its certificates in
 * signature mode, asking again while that fails. A passphrase that works is saved back to the
 * profile, and the editor's certificate details are then written into the table's value column on
 * the event thread. On a dialog result of 0 the thread returns without initialising the
 * certificates or filling the table.
 */
package nz.co.aldazo.hms2.tool;

import java.util.Map;

import javax.swing.SwingUtilities;

class SignatureLoadThread
extends Thread {
	/**
	 * The thread reaches the editor only through this listener, reading and setting the editor's
	 * passphrase, profile and table through it.
	 */
	final ModeListener listener;
	/**
	 * Prompt texts for the passphrase dialogs, indexes 0 to 3, assigned by the static block below.
	 */
	private static final String[] strings;

	// Decodes the XOR-encrypted string table once at class load
	static {
		String[] decoded = new String[4];
		int count = 0;
		String source = "";
		int sourceLength = ""
				.length();
		char chunkLength = '\u001e';
		int offset = -1;
		outer: while (true) {
			int seed = 33;
			offset++;
			String chunk = source.substring(offset, offset + chunkLength);
			int mode = -1;
			while (true) {
				int currentMode = mode;
				char[] chars = chunk.toCharArray();
				int charCount = chars.length;
				int index = 0;
				int limit = charCount;
				char[] buffer = chars;
				int key = seed;
				int checkDone;
				if (charCount <= 1) {
					checkDone = 0;
				} else {
					checkDone = 1;
				}
				while (true) {
					if (checkDone != 0) {
						if (limit <= index) {
							String value = new String(buffer).intern();
							switch (currentMode) {
								case 0:
									decoded[count++] = value;
									if ((offset += chunkLength) < sourceLength) {
										chunkLength = source.charAt(offset);
										break;
									}
									strings = decoded;
									break outer;
								default:
									decoded[count++] = value;
									if ((offset += chunkLength) < sourceLength) {
										chunkLength = source.charAt(offset);
										continue outer;
									}
									source = "";
									sourceLength = ""
											.length();
									chunkLength = '\u0019';
									offset = -1;
									break;
							}
							seed = 112;
							offset++;
							chunk = source.substring(offset, offset + chunkLength);
							mode = 0;
							break;
						}
						checkDone = 0;
						continue;
					}
					int xorKey = key;
					char[] target = buffer;
					int position = index;
					while (true) {
						char[] out = target;
						int slot = position;
						int base = xorKey;
						char original = target[position];
						int mask;
						// The mask cycles through seven values by character position and is
						// combined with the chunk's seed before being XORed into the character.
						switch (index % 7) {
							case 0:
								mask = 39;
								break;
							case 1:
								mask = 121;
								break;
							case 2:
								mask = 110;
								break;
							case 3:
								mask = 11;
								break;
							case 4:
								mask = 91;
								break;
							case 5:
								mask = 42;
								break;
							default:
								mask = 78;
								break;
						}
						out[slot] = (char) (original ^ (base ^ mask));
						index++;
						if (key != 0) {
							checkDone = 1;
							break;
						}
						xorKey = key;
						target = buffer;
						position = key;
					}
				}
			}
		}
	}

	SignatureLoadThread(final ModeListener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		// Queued on the event thread because Swing components are updated there, while run()
		// itself is on this worker thread; it may run after the steps below have started.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				listener.editor.detailArea.setText("");
				listener.editor.certificateTable.getSelectionModel().clearSelection();
			}
		});
		final int[] decodeKey = GRASecurityTask.getDecodeKey();
		// The profile's stored passphrase is tried first, so the user is asked only when the
		// profile holds none.
		this.listener.editor.passphrase = this.listener.editor.userProfile.getPassphrase();
		if (this.listener.editor.passphrase == null) {
			final PassphraseDialog passphraseDialog2 = new PassphraseDialog(this.listener.editor.contentPanel, SignatureLoadThread.strings[1], SignatureLoadThread.strings[2], true);
			// On a result of 0 the thread returns at once, leaving the table cleared and the
			// certificates not initialised.
			if (passphraseDialog2.getResult() == 0) {
				return;
			}
			this.listener.editor.passphrase = passphraseDialog2.getpassphrase();
		}
		// The editor reads the passphrase from its own field, which is why that field is assigned
		// before each initialiseCerts call.
		boolean isValid = this.listener.editor.initialiseCerts(KeyRequestEditor.signatureMode);
		while (!isValid) {
			// Each failed attempt shows this second dialog, with different texts from the first,
			// until initialisation succeeds or the dialog returns 0.
			final PassphraseDialog passphraseDialog = new PassphraseDialog(this.listener.editor.contentPanel, SignatureLoadThread.strings[3], SignatureLoadThread.strings[0], true);
			if (passphraseDialog.getResult() == 0) {
				return;
			}
			this.listener.editor.passphrase = passphraseDialog.getpassphrase();
			isValid = this.listener.editor.initialiseCerts(KeyRequestEditor.signatureMode);
			if (decodeKey != null) {
				break;
			}
		}
		if (isValid) {
			// Only a passphrase that initialised the certificates is saved, so a wrong one is not
			// stored in the profile.
			this.listener.editor.userProfile.setPassphrase(this.listener.editor.passphrase);
		}
		// Read here on the worker thread and held in a final local so the event-thread task below
		// can use it.
		final Map details = this.listener.editor.getCertificateDetails(KeyRequestEditor.signatureMode);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// Row i takes the value mapped to certificateFieldNames[i], in column 1; a name
				// missing from the map sets null in that row.
				for (int i = 0; i < KeyRequestEditor.certificateFieldNames.length; ++i) {
					listener.editor.tableModel.setValueAt(details.get(KeyRequestEditor.certificateFieldNames[i]), i, 1);
					if (decodeKey != null) {
						break;
					}
				}
			}
		});
	}
}
