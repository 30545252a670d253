package nz.co.aldazo.hms2.processor.hdocs;

/**
 * The kind of HDOCS document a message header describes.
 */
public enum Type {
	/**
	 * A header describes exactly one of these three kinds.
	 */
	PATIENT_DOC, MAIL_DOC, ACK
}
