/*
 * Contract exposing a boolean result and text, plus two shared names.
 */
package nz.co.aldazo.hms2.processor;

public interface CertificateMessageProcessor {

	static final String SIGNATURE = "signature";
	static final String CIPHER = "cipher";
	
	public boolean getResult();
	public String getText();
}
