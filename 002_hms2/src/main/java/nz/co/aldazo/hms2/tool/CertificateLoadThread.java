/*
 * Loads certificates off the Swing event thread. It first clears the editor's detail area and
 * table selection. It then takes a passphrase from the user profile, or asks for one in a dialog,
 * and calls initialiseCerts in encryption mode, asking again until the call succeeds or the user
 * cancels. On success it stores the passphrase in the profile and writes the encryption
 * certificate's fields into the table model. All shared state lives on the listener's editor,
 * which this thread reads and writes directly.
 */
package nz.co.aldazo.hms2.tool;

import java.util.Map;

import javax.swing.SwingUtilities;

class CertificateLoadThread extends Thread {

	/**
	 * Filled once by the static initializer; indices 3 and 0 go to the first prompt, and 1 and 2
	 * to the retry prompt.
	 */
	private static final String[] dialogStrings;

	final ModeListener listener;

	CertificateLoadThread(ModeListener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		// run executes on a worker thread, so changes to Swing components are queued onto the
		// event thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				listener.editor.detailArea.setText("");
				listener.editor.certificateTable.getSelectionModel().clearSelection();
			}
		});

		// Null means the profile holds no passphrase, so the user must be asked.
		listener.editor.passphrase = listener.editor.userProfile.getPassphrase();

		if (listener.editor.passphrase == null) {
			PassphraseDialog dlg = new PassphraseDialog(
					listener.editor.contentPanel, dialogStrings[3],
					dialogStrings[0], true);

			// User cancelled the passphrase dialog.
			if (dlg.getResult() == 0) {
				// Returning here leaves the certificates unloaded and the profile unchanged.
				return;
			}

			listener.editor.passphrase = dlg.getpassphrase();
		}

		boolean isValid = listener.editor.initialiseCerts(KeyRequestEditor.encryptionMode);

		// The loop exits only when initialiseCerts succeeds or a dialog is cancelled.
		while (!isValid) {
			PassphraseDialog dlg = new PassphraseDialog(
					listener.editor.contentPanel, dialogStrings[1],
					dialogStrings[2], true);

			// User cancelled the passphrase dialog.
			if (dlg.getResult() == 0) {
				return;
			}

			listener.editor.passphrase = dlg.getpassphrase();
			isValid = listener.editor.initialiseCerts(KeyRequestEditor.encryptionMode);
		}

		// Remember the verified passphrase
		if (isValid) {
			listener.editor.userProfile.setPassphrase(listener.editor.passphrase);
		}

		// The map is built on this thread; row i of the table receives the value for
		// certificateFieldNames[i] in column 1.
		final Map mapEncrypt = listener.editor.getCertificateDetails(KeyRequestEditor.encryptionMode);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				for (int i = 0; i < KeyRequestEditor.certificateFieldNames.length; i++)
					listener.editor.tableModel.setValueAt(mapEncrypt
							.get(KeyRequestEditor.certificateFieldNames[i]), i, 1);
			}
		});
	}

	/**
	 * Reverses the XOR encoding of one packed dialog string.
	 */
	private static String decode(String chunk, int key) {
		char[] chars = chunk.toCharArray();
		int index = 0;
		do {
			int mask;
			switch (index % 7) {
			case 0: mask = 33; break;
			case 1: mask = 7; break;
			case 2: mask = 65; break;
			case 3: mask = 74; break;
			case 4: mask = 38; break;
			case 5: mask = 65; break;
			default: mask = 31; break;
			}
			// Each char is XORed with key^mask, and the mask repeats every seven characters.
			chars[index] = (char) (chars[index] ^ (key ^ mask));
			index++;
		} while (index < chars.length);
		return new String(chars).intern();
	}

	static {
        String[] tmp = new String[4];
        int idx = 0;
        // Each chunk is followed by the length of the next one.
        String packed = "";
        int length = packed.length();
        char chunkLength = '\u0019';
        int pos = -1;
        while (true) {
            pos++;
            tmp[idx++] = decode(packed.substring(pos, pos + chunkLength), 89);
            pos += chunkLength;
            if (pos >= length) {
                break;
            }
            chunkLength = packed.charAt(pos);
        }
        packed = "";
        length = packed.length();
        chunkLength = '\u001e';
        pos = -1;
        while (true) {
            pos++;
            tmp[idx++] = decode(packed.substring(pos, pos + chunkLength), 83);
            pos += chunkLength;
            if (pos >= length) {
                break;
            }
            chunkLength = packed.charAt(pos);
        }
		dialogStrings = tmp;
    }
}
