/*
 * Handles incoming certificate messages that answer a key replacement request. doDeprocess hands
 * the message to processKeyReplacement. That method finds the user from the recipient mailbox,
 * picks a key type from the filename and builds a certificate from the content using the
 * configured security provider. It then passes the certificate to ClientSecurityHandler. The
 * outcome is kept in the succeeded and text fields for getResult and getText. Outbound processing
 * and acknowledgements do nothing, and a shared parameter editor exposes no parameters.
 */
package nz.co.aldazo.hms2.processor;

import java.awt.BorderLayout;
import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.swing.JComponent;
import javax.swing.JPanel;

import nz.co.aldazo.hms2.Debug;
import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.exception.FileException;
import nz.co.aldazo.hms2.exception.ProcessingException;
import nz.co.aldazo.hms2.messaging.AcknowledgementProxy;
import nz.co.aldazo.hms2.messaging.MessageProxy;
import nz.co.aldazo.hms2.messaging.MessageSpec;
import nz.co.aldazo.hms2.security.ClientSecurityHandler;
import nz.co.aldazo.hms2.security.SecurityProvider;

/**
 * Processor implementation capable of dealing with certificate messages.
 */
public class ClientCertificateMessageProcessor
	extends AdminMessageProcessor
	implements CertificateMessageProcessor
{

	//~ Static fields/initializers -----------------------------------------------------------------

	public static ParameterEditor parameterEditor;

	// ~ Instance fields ----------------------------------------------------------------------------

	private String text;
	private boolean succeeded;

	//~ Constructors ---------------------------------------------------------------------------------

	/**
	 * Creates a processor for the given message specification.
	 *
	 * @param spec
	 */
	public ClientCertificateMessageProcessor(MessageSpec spec)
	{
		super(spec);
	}

	//~ Methods --------------------------------------------------------------------------------------

	@Override
	public void clear()
	{
		// Any Throwable from the parent clear is swallowed and only logged in debug mode;
		// succeeded is not reset, so getResult keeps the last outcome.
		try
		{
			super.clear();
			text = null;
		}
		catch (Throwable ex)
		{
			if (Debug.isDebugMode(this))
			{
				Debug.debug(strings[4], ex);
			}
		}
	}

	/**
	 * Outbound processing leaves the message untouched.
	 */
	@Override
	public void doProcess(MessageProxy message)
		throws ProcessingException {}

	@Override
	public void doDeprocess(MessageProxy message)
		throws ProcessingException
	{
		try
		{
			processKeyReplacement(message);
		}
		catch (Exception ex)
		{
			// Every failure, including a FileException or an already thrown ProcessingException,
			// is wrapped in a new ProcessingException with an empty message.
			throw new ProcessingException("", ex);
		}
	}

	@Override
	public boolean getResult()
	{
		return succeeded;
	}

	private void processKeyReplacement(MessageProxy message)
		throws Exception
	{
		String type = null;
		// The flag is read once up front: when it is zero, a bad certificate aborts processing
		// instead of being rejected and cleaned up.
		final int flag = MessageProcessor.getFlagValue();
		UserProfile user = null;

		user = SystemProfile.getUserProfileByMailbox(message.getRecipient());

		// getFilename must not return null, since the name is lowercased before matching.
		String fileName = message.getFilename().toLowerCase();

		// This marker is tested first, so a name containing both markers gets the type in
		// strings[3].
		if (fileName.indexOf(strings[2]) != -1)
		{
			type = strings[3];
		}
		else if (fileName.indexOf(strings[0]) != -1)
		{
			type = strings[7];
		}
		// A name matching neither marker is rejected before the security handler or provider is
		// touched.
		if (type == null)
		{
			throw new FileException(strings[12]);
		}

		ClientSecurityHandler handler = ClientSecurityHandler.getInstance();

		// Empty content carries no certificate: the pending replacement file is deleted and
		// processing fails.
		if (message.getContentSize() > 0)
		{
			String provider = SecurityProvider.getProviderName();

			CertificateFactory x509CertFact = CertificateFactory.getInstance(strings[9], provider);
			ByteArrayInputStream bais =
				new ByteArrayInputStream(message.getContent());
			try
			{

				// succeeded and text are set only after the handler accepts the certificate.
				handler.handleKeyReplacementReply(user, x509CertFact.generateCertificate(bais), type);
				succeeded = true;
				text = user.getName() + strings[6] + type.toLowerCase() + strings[8];
			}
			catch (Exception ex)
			{
				if (Debug.isDebugMode(this))
				{
					Debug.debug(user.getName() + strings[1] + type.toLowerCase() + strings[5], ex);
				}

				// certificate errors are handed to the rejection handler, anything else fails the processing
				if (ex instanceof CertificateException)
				{
					// The rejection text is stored before the flag check, so it stays in text even
					// when processing then fails.
					text = handler.handleKeyReplacementReplyRejection(user, message, type);
					if (flag == 0)
					{
						throw new ProcessingException (strings[10], ex);
					}

					// With a nonzero flag the pending file is deleted and processing ends
					// normally, with getResult returning false.
					handler.deletePendingKeyReplacementFile(user, type);

					succeeded = false;
				}
				else
				{
					throw new ProcessingException (strings[10], ex);
				}

			}
			finally
			{
				bais.close();
			}

		}
		else
		{
			// type cannot be null here because unmatched names were rejected earlier.
			handler.deletePendingKeyReplacementFile(user, type);
			throw new ProcessingException(strings[11]);
		}
	}

	@Override
	public String getText()
	{
		return text;
	}

	@Override
	protected AcknowledgementProxy doCreateNegativeAcknowledgement(
		MessageProxy message, Exception processingException)
	{
		// No negative acknowledgement is produced for these messages.
		return null;
	}

	@Override
	protected AcknowledgementProxy doCreateAcknowledgement(
		MessageProxy message)
	{
		// No acknowledgement is produced either.
		return null;
	}

	public static ParameterEditor getParameterEditor()
	{
		// Created lazily without synchronization; the public field can also be replaced directly.
		if ((parameterEditor == null))
		{
			parameterEditor = new ClientCertificateParameterEditor();
		}
		return parameterEditor;
	}

	//~ Inner Classes --------------------------------------------------------------------------------

	private static class ClientCertificateParameterEditor
		implements ParameterEditor
	{
		/**
		 * Shows an empty panel, since this processor takes no parameters.
		 */
		@Override
		public JComponent getUserInterface()
		{

			final JPanel container = new JPanel(new java.awt.BorderLayout(5, 5));
			return container;
		}

		@Override
		public boolean hasChanged()
		{
			return false;
		}

		@Override
		public void setParameters(String[] parms)
		{}

		@Override
		public void clear()
		{}

		@Override
		public String[] getParameters()
		{
			return new String[0];
		}
	}
	private static final String[] strings;

	// decodes the string table from two encoded blocks of length-prefixed entries
	static {
		// Holds the thirteen entries indexed by the code above.
		final String[] strs = new String[13];
		int off = 0;
		String s = "";
		int slen = s.length();
		int len = 9;
		int key = 56;
		boolean lastBlock = false;
		int i = -1;
		while (true) {
			++i;
			final char[] ca = s.substring(i, i + len).toCharArray();
			int j = 0;
			do {
				// Each char is XORed with the block key and a mask that repeats every seven
				// positions.
				ca[j] ^= key ^ ((j % 7) != 0 ?
								((j % 7) != 1 ?
								((j % 7) != 2 ?
								((j % 7) != 3 ?
								((j % 7) != 4 ?
								 ((j % 7) != 5 ? 73 : 10)
								 : 43)
								: 48)
								: 127)
								: 81)
								: 68);
				j++;
			} while (j < ca.length);
			strs[off++] = new String(ca).intern();
			i += len;
			if (i < slen) {
				// After an entry, the next char holds the length of the following entry.
				len = s.charAt(i);
			} else if (lastBlock) {
				break;
			} else {
				// The second block uses its own key and first length, and lastBlock ends the loop
				// after it.
				s = "";
				slen = s.length();
				len = 65;
				key = 62;
				lastBlock = true;
				i = -1;
			}
		}
		strings = strs;
	}

}
