package nz.co.aldazo.hms2.tool;

import java.util.Map;

import javax.swing.ListSelectionModel;

class KeyRequestEditor$4$2
extends Thread {
	final KeyRequestEditor$4 this$1;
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

	KeyRequestEditor$4$2(final KeyRequestEditor$4 key_request_editor_$4) {
		this.this$1 = key_request_editor_$4;
	}

	@Override
	public void run() {
		this.this$1.this$0.detailArea.setText("");
		final ListSelectionModel selectionModel = this.this$1.this$0.certificateTable.getSelectionModel();
		final int[] getDecodeKey = GRASecurityTask.getDecodeKey();
		selectionModel.clearSelection();
		this.this$1.this$0.passphrase = this.this$1.this$0.userProfile.getPassphrase();
		if (this.this$1.this$0.passphrase == null) {
			final PassphraseDialog passphraseDialog2 = new PassphraseDialog(this.this$1.this$0.contentPanel, KeyRequestEditor$4$2.strings[1], KeyRequestEditor$4$2.strings[2], true);
			if (passphraseDialog2.getResult() == 0) {
				return;
			}
			this.this$1.this$0.passphrase = passphraseDialog2.getpassphrase();
		}
		boolean initialiseCerts = this.this$1.this$0.initialiseCerts(2);
		while (!initialiseCerts) {
			final PassphraseDialog passphraseDialog = new PassphraseDialog(this.this$1.this$0.contentPanel, KeyRequestEditor$4$2.strings[3], KeyRequestEditor$4$2.strings[0], true);
			if (passphraseDialog.getResult() == 0) {
				return;
			}
			this.this$1.this$0.passphrase = passphraseDialog.getpassphrase();
			initialiseCerts = this.this$1.this$0.initialiseCerts(2);
			if (getDecodeKey != null) {
				break;
			}
		}
		if (initialiseCerts) {
			this.this$1.this$0.userProfile.setPassphrase(this.this$1.this$0.passphrase);
		}
		final Map access$500 = this.this$1.this$0.getCertificateDetails(2);
		for (int i = 0; i < KeyRequestEditor.certificateFieldNames.length; ++i) {
			this.this$1.this$0.tableModel.setValueAt(access$500.get(KeyRequestEditor.certificateFieldNames[i]), i, 1);
			if (getDecodeKey != null) {
				break;
			}
		}
	}
}
