package nz.co.aldazo.hms2.security;

import java.util.EventObject;

/**
 * Tells that a certificate of a user is coming close to its expiry. The source is
 * the user's {@link GRAKeyManager}.
 */
public class CertificateExpiringEvent extends EventObject
{
	private static final long serialVersionUID = 1L;

	/** The kind of certificate (cipher or signature). */
	private final String type;

	private final int daysToExpiry;

	/** Whether the certificate was issued by a third party CA. */
	private final boolean thirdParty;

	/**
	 * The source must not be null, because EventObject throws IllegalArgumentException for a null
	 * source.
	 */
	public CertificateExpiringEvent(GRAKeyManager source, String type, int daysToExpiry, boolean thirdParty)
	{
		super(source);
		this.type = type;
		this.daysToExpiry = daysToExpiry;
		this.thirdParty = thirdParty;
	}

	public String getType()
	{
		return type;
	}

	public int getDaysToExpiry()
	{
		return daysToExpiry;
	}

	public boolean isThirdParty()
	{
		return thirdParty;
	}
}
