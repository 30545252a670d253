package nz.co.aldazo.hms2.security;

import java.util.EventListener;

/**
 * Listens for certificates of a user coming close to their expiry.
 *
 * @see GRACertificateExpiryMonitor
 */
public interface CertificateExpiringListener extends EventListener
{
	/**
	 * The event's source tells which user's key manager raised it.
	 */
	public void onCertificateExpiring(CertificateExpiringEvent event);
}
