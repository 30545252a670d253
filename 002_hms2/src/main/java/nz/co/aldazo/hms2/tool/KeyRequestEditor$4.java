package nz.co.aldazo.hms2.tool;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class KeyRequestEditor$4 implements ActionListener {
	final KeyRequestEditor this$0;

	KeyRequestEditor$4(final KeyRequestEditor this$0) {
		this.this$0 = this$0;
	}

	@Override
	public void actionPerformed(final ActionEvent actionEvent) {
		final int[] getDecodeKey = GRASecurityTask.getDecodeKey();
		final Object source = actionEvent.getSource();
		if (source == this.this$0.encryptionButton) {
			new CertificateLoadThread((ModeListener) this).start();
			if (getDecodeKey == null) {
				return;
			}
		}
		if (source == this.this$0.signatureButton) {
			new KeyRequestEditor$4$2(this).start();
		}
	}
}
