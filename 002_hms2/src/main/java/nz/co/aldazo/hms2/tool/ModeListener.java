package nz.co.aldazo.hms2.tool;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * The listener of the signature and encryption buttons of the
 * {@link KeyRequestEditor}: the encryption button starts a
 * {@link CertificateLoadThread}, the signature button a
 * {@link SignatureLoadThread}.
 */
class ModeListener implements ActionListener {
	/**
	 * The editor whose buttons are compared by identity with the event source, and whose fields
	 * the load threads read and fill.
	 */
	final KeyRequestEditor editor;

	ModeListener(final KeyRequestEditor editor) {
		this.editor = editor;
	}

	@Override
	public void actionPerformed(final ActionEvent actionEvent) {
		final int[] decodeKey = GRASecurityTask.getDecodeKey();
		final Object source = actionEvent.getSource();
		// The loading runs on a thread of its own, off the event dispatch thread that calls this
		// listener.
		if (source == this.editor.encryptionButton) {
			new CertificateLoadThread(this).start();
			if (decodeKey == null) {
				return;
			}
		}
		if (source == this.editor.signatureButton) {
			new SignatureLoadThread(this).start();
		}
	}
}
