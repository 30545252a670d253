/*
 * Handles client-update admin messages. doProcess parses the incoming content as an
 * Acknowledgement and copies its recipient and response-to onto the proxy. It also sets a fixed
 * message type, an info text chosen by status, and the spec's application type. doDeprocess parses
 * the content as an UpdateMessage, gives it the proxy's sender and passes it to
 * UpdateManager.download. All text comes from the messages table, which the static initializer
 * builds along with ACKNOWLEDGEMENT_MESSAGE.
 */
package nz.co.aldazo.hms2.client.update;

import nz.co.aldazo.hms2.Debug;
import nz.co.aldazo.hms2.exception.ProcessingException;
import nz.co.aldazo.hms2.exception.UpdateException;
import nz.co.aldazo.hms2.messaging.AcknowledgementProxy;
import nz.co.aldazo.hms2.messaging.MessageProxy;
import nz.co.aldazo.hms2.messaging.MessageSpec;
import nz.co.aldazo.hms2.processor.AdminMessageProcessor;

public class ClientUpdateMessageProcessor extends AdminMessageProcessor
{

	protected static final String ACKNOWLEDGEMENT_MESSAGE;

	private static final String[] messages;

	public ClientUpdateMessageProcessor(MessageSpec messageSpec)
	{
		super(messageSpec);
	}

	/**
	 * Swallows any Throwable from the superclass clear and logs it only in debug mode, so callers
	 * never see those failures.
	 */
	public void clear()
	{
		try
		{
			super.clear();
		}
		catch (Throwable th)
		{
			if (Debug.isDebugMode(this))
			{
				Debug.debug(messages[3], th);
			}
		}
	}

	public void doProcess(MessageProxy messageProxy) throws ProcessingException
	{
		byte[] msgContent = messageProxy.getContent();
		Acknowledgement acknowledgement = new Acknowledgement();
		try
		{
			acknowledgement.parseMessage(msgContent);
		}
		catch (UpdateException e)
		{
			// A parse failure leaves the proxy untouched, because nothing is set on it before this
			// point.
			throw new ProcessingException(messages[0], e);
		}
		messageProxy.setRecipient(acknowledgement.getRecipient());
		messageProxy.setResponseTo(acknowledgement.getResponseTo());
		messageProxy.setMessageType(messages[4]);
		// Four status values are recognised, and two of them share one info text. Any other
		// status, including null, leaves other info unset.
		if (messages[7].equals(acknowledgement.getStatus()))
		{
			messageProxy.setOtherInfo(messages[10]);

		}
		else if (messages[2].equals(acknowledgement.getStatus()) ||
						messages[5].equals(acknowledgement.getStatus()))
		{
			messageProxy.setOtherInfo(messages[8]);
		}
		else if (messages[9].equals(acknowledgement.getStatus()))
		{
			messageProxy.setOtherInfo(messages[11]);
		}
		messageProxy.setApplicationType(getMessageSpec().getApplicationType());
	}

	public void doDeprocess(MessageProxy messageProxy) throws ProcessingException
	{
		byte[] msgContent = messageProxy.getContent();
		UpdateMessage updateMessage = new UpdateMessage();
		try
		{
			updateMessage.parseMessage(msgContent);
		}
		catch (UpdateException e)
		{
			throw new ProcessingException(messages[6], e);
		}
		// The sender is copied from the proxy before the download so the update message carries
		// it.
		updateMessage.setSender(messageProxy.getSender());
		UpdateManager.download(updateMessage);
	}

	protected AcknowledgementProxy doCreateAcknowledgement(MessageProxy messageProxy) throws ProcessingException
	{
		return null;
	}

	protected AcknowledgementProxy doCreateNegativeAcknowledgement(MessageProxy messageProxy, Exception e)
	{
		return null;
	}

	/**
	 * Uses the same chunked XOR scheme as Acknowledgement, with different masks and twelve
	 * entries. ACKNOWLEDGEMENT_MESSAGE is assigned only after the table is complete.
	 */
	static
	{
		String[] decodedStrings = new String[12];
		int count = 0;
		String data = "";
		int dataLength = "".length();
		int chunkLength = 50;
		int index = -1;
		boolean lastBlock = false;

		while (true)
		{
			index++;
			char[] chars = data.substring(index, index + chunkLength).toCharArray();
			int i = 0;
			do
			{
				int mask;
				switch (i % 7)
				{
					case 0 : mask = 66; break;
					case 1 : mask = 60; break;
					case 2 : mask = 62; break;
					case 3 : mask = 103; break;
					case 4 : mask = 47; break;
					case 5 : mask = 4; break;
					default : mask = 79; break;
				}
				chars[i] = (char) (chars[i] ^ mask);
				i++;
			}
			while (i < chars.length);
			decodedStrings[count++] = new String(chars).intern();

			index += chunkLength;
			if (index < dataLength)
			{
				chunkLength = data.charAt(index);
				continue;
			}
			if (lastBlock)
			{
				break;
			}

			// switch to the second encoded block
			data = "";
			dataLength = "".length();
			chunkLength = 2;
			index = -1;
			lastBlock = true;
		}

		messages = decodedStrings;
		ACKNOWLEDGEMENT_MESSAGE = messages[1];
	}

}
