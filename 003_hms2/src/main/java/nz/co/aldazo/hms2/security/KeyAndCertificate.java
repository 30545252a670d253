package nz.co.aldazo.hms2.security;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.UserProfile;

/**
 * Holds a private key, its X.509 certificate and, optionally, the URL of the
 * certificate.
 */
public class KeyAndCertificate
{

	/**
	 * The private key
	 */
	private PrivateKey privateKey;

	/**
	 * The certificate
	 */
	private X509Certificate certificate;

	/**
	 * The URL of the certificate.
	 */
	private String certificateURL;

	public KeyAndCertificate(PrivateKey key, X509Certificate certificate, String url)
	{
		privateKey = key;
		this.certificate = certificate;
		certificateURL = url;
	}

	public KeyAndCertificate(UserProfile user) throws nz.co.aldazo.hms2.exception.SecurityException
	{
		GRAKeyManager gra = user.getGRAKeyManager();

		PrivateKey privateKey = gra.getSignatureKey(user.getPassphrase());
		X509Certificate certificate = (X509Certificate) gra
			.getVerificationCertificate(user.getPassphrase());

		setPrivateKey(privateKey);
		setCertificate(certificate);
	}

	/*
	 * Retrieve profile for mailbox and create a KeyAndCertificate object
	 */
	public KeyAndCertificate(String mailbox) throws nz.co.aldazo.hms2.exception.SecurityException
	{
		this(SystemProfile.getUserProfileByMailbox(mailbox));
	}

	public PrivateKey getPrivateKey()
	{
		return privateKey;
	}

	public void setPrivateKey(PrivateKey privateKey)
	{
		this.privateKey = privateKey;
	}

	public X509Certificate getCertificate()
	{
		return certificate;
	}

	public void setCertificate(X509Certificate certificate)
	{
		this.certificate = certificate;
	}

	public String getCertificateURL()
	{
		return certificateURL;
	}

	public void setCertificateURL(String certificateURL)
	{
		this.certificateURL = certificateURL;
	}
}
