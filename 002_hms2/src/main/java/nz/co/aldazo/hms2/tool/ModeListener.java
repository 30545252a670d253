package nz.co.aldazo.hms2.tool;

/**
 * The listener of the signature and encryption buttons of the
 * {@link KeyRequestEditor}, under the name the editor and the
 * certificate load threads know it by. The behaviour is that of the
 * decompiled listener {@link KeyRequestEditor$4}: the encryption button
 * starts a {@link CertificateLoadThread}, the signature button a
 * {@link KeyRequestEditor$4$2}.
 */
class ModeListener extends KeyRequestEditor$4 {
	final KeyRequestEditor editor;

	ModeListener(final KeyRequestEditor editor) {
		super(editor);
		this.editor = editor;
	}
}
