package nz.co.aldazo.hms2.security;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;

import nz.co.aldazo.hms2.Debug;
import nz.co.aldazo.hms2.ServerUrlManager;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.exception.AuthenticationException;
import nz.co.aldazo.hms2.exception.PendingCertException;
import nz.co.aldazo.hms2.exception.SecurityException;
import nz.co.aldazo.hms2.exception.UserNotFoundException;
import nz.co.aldazo.hms2.httpclient.HttpConnectionClient;
import nz.co.aldazo.hms2.httpclient.HttpResponse;

import org.apache.commons.httpclient.NameValuePair;

/**
 * Helpers for the talks with the GRA (registration authority) server: a request is
 * an HTTPS GET of <code>&lt;GRA server&gt;/gra/&lt;operation&gt;</code> with the
 * parameters as query pairs, made over a connection of the user's own, with the
 * user's client key; the reply is a properties text holding a <code>code</code>,
 * a <code>message</code> and the values of the operation, as the GRA client and
 * server under stubs/ have them (a serial number is sent as <code>serialNumber</code>,
 * in decimal). Certificates travel base64 encoded (DER), one per
 * <code>certificate.N</code> key, the user's own certificate first.
 */
public class GraUtility
{
	/**
	 * Reply codes of the GRA: success and unknown account or certificate as the GRA
	 * stand-in answers them (its 100, a bad request, is a failure like any other code);
	 * pending and refused credentials, which it does not answer, numbered after them
	 * (103 is taken: the certificate filter reads it as a success).
	 */
	public static final int CODE_OK = 0;
	public static final int CODE_USER_NOT_FOUND = 101;
	public static final int CODE_PENDING = 102;
	public static final int CODE_AUTHENTICATION_FAILED = 104;

	public static final String CODE = "code";
	public static final String MESSAGE = "message";
	public static final String TRANSACTION_ID = "trxId";
	public static final String CERTIFICATE = "certificate.";

	/** User profile setting written while a certificate request is pending at the GRA. */
	public static final String PENDING_SETTING = "gra.request.pending";

	private static final String CONTEXT = "/gra/";

	/**
	 * Sends a request to the GRA and checks its reply code.
	 *
	 * @return the reply
	 * @throws PendingCertException the GRA has not issued the certificate yet (the reply carries the transaction id)
	 * @throws UserNotFoundException the GRA does not know the user
	 * @throws AuthenticationException the GRA refused the credentials
	 * @throws SecurityException the request failed
	 */
	public static Properties request(UserProfile userProfile, String operation, NameValuePair[] parameters)
		throws SecurityException, UserNotFoundException, AuthenticationException
	{
		Properties reply = new Properties();
		HttpConnectionClient client = null;
		try
		{
			// The GRA URL is read between set and unset of the current server URL set.
			ServerUrlManager.setCurrentServerUrlSet();
			String graServerUrl = ServerUrlManager.getGRAServerUriStr();
			ServerUrlManager.unsetCurrentServerUrlSet();
			// not pooled: a pooled client is shared by URL, with the client key of whoever opened it
			client = HttpConnectionClient.getHttpConnectionClient(graServerUrl, false, userProfile);
			client.openConnection();
			HttpResponse response = client.getStream(CONTEXT + operation, parameters);
			InputStream input = response.getContentStream();
			try
			{
				reply.load(input);
			}
			finally
			{
				input.close();
			}
		}
		catch (Exception e)
		{
			// Any transport or parsing failure ends here, before a reply code is looked at.
			throw new SecurityException("GRA request " + operation + " failed", e);
		}
		finally
		{
			if (client != null)
			{
				client.closeConnection();
			}
		}

		// A missing code becomes -1 and falls to the default failure. A code that is not numeric
		// throws NumberFormatException, which is not wrapped.
		int code = Integer.parseInt(reply.getProperty(CODE, "-1").trim());
		String message = operation + ": " + reply.getProperty(MESSAGE, "");
		if (Debug.isDebugMode(GraUtility.class))
		{
			Debug.debug("GRA reply " + code + " to " + message);
		}
		switch (code)
		{
			case CODE_OK:
				return reply;
			case CODE_PENDING:
				// The transaction id reaches the caller only inside the message text, after a
				// space.
				throw new PendingCertException(message + " " + reply.getProperty(TRANSACTION_ID, ""));
			case CODE_USER_NOT_FOUND:
				throw new UserNotFoundException(message);
			case CODE_AUTHENTICATION_FAILED:
				throw new AuthenticationException(message);
			default:
				throw new SecurityException(message);
		}
	}

	/**
	 * Reads the certificate chain of a reply.
	 *
	 * @return the chain, or null when the reply holds no certificate
	 */
	public static X509Certificate[] getCertificates(Properties reply, String prefix) throws SecurityException
	{
		List<X509Certificate> chain = new ArrayList<X509Certificate>();
		try
		{
			CertificateFactory factory = CertificateFactory.getInstance("X.509");
			// Keys are read as <prefix>certificate.0, .1, and so on, until the first missing
			// index, so a gap in the numbering ends the chain.
			for (int i = 0; reply.getProperty(prefix + CERTIFICATE + i) != null; i++)
			{
				// The MIME decoder accepts base64 broken over lines.
				byte[] der = Base64.getMimeDecoder().decode(reply.getProperty(prefix + CERTIFICATE + i));
				chain.add((X509Certificate) factory.generateCertificate(new ByteArrayInputStream(der)));
			}
		}
		catch (Exception e)
		{
			throw new SecurityException("Invalid certificate in the GRA reply", e);
		}
		// Null rather than an empty array when the reply holds no certificate.
		return chain.isEmpty() ? null : chain.toArray(new X509Certificate[chain.size()]);
	}

	/**
	 * Records that a certificate request of the user is pending at the GRA. The key
	 * pairs generated for it are stored with the pass phrase (when one is given): the
	 * pending ones sealed, so that their certificates can be collected later by the
	 * transaction id the GRA gave the request, and any already issued installed. The
	 * one-time password is not kept: it has been used.
	 *
	 * @param userProfile the user
	 * @param passphrase the user's pass phrase, or null when the keys are already stored
	 * @param oneTimePassword the one-time password of the request (not kept), or null
	 */
	public static void storePendingSettings(UserProfile userProfile, char[] passphrase, char[] oneTimePassword)
	{
		// Without a pass phrase the key pairs are left as they are, but the pending flag is still
		// set.
		if (passphrase != null)
		{
			GRAClientSecurityHandler.getInstance().storeGeneratedKeyPairs(userProfile, passphrase);
		}
		userProfile.setProfileSetting(PENDING_SETTING, Boolean.TRUE.toString());
		try
		{
			userProfile.store();
		}
		catch (IOException e)
		{
			// A failed store is only logged, and only in debug mode; the setting stays in memory
			// and is lost on restart.
			if (Debug.isDebugMode(GraUtility.class))
			{
				Debug.debug("Unable to store the pending settings of " + userProfile.getName(), e);
			}
		}
	}
}
