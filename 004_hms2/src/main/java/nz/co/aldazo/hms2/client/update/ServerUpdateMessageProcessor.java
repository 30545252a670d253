/*
 * Processes update admin messages in both directions. doProcess parses an untyped message's
 * content as an UpdateMessage, requires a mailbox, then copies the recipient, message ID, message
 * type and application type onto the message. doDeprocess only checks that the content parses as
 * an Acknowledgement, and both acknowledgement factories return null. Exception and log texts,
 * plus the two message-name constants, come from strings decoded when the class loads.
 */
package nz.co.aldazo.hms2.client.update;

import nz.co.aldazo.hms2.Debug;
import nz.co.aldazo.hms2.Log;
import nz.co.aldazo.hms2.exception.ProcessingException;
import nz.co.aldazo.hms2.exception.UpdateException;
import nz.co.aldazo.hms2.messaging.AcknowledgementProxy;
import nz.co.aldazo.hms2.messaging.MessageProxy;
import nz.co.aldazo.hms2.messaging.MessageSpec;
import nz.co.aldazo.hms2.processor.AdminMessageProcessor;

public class ServerUpdateMessageProcessor extends AdminMessageProcessor
{
	protected static final String ORIGINATING_MESSAGE;
	protected static final String ACKNOWLEDGEMENT_MESSAGE;

	public ServerUpdateMessageProcessor(MessageSpec spec)
	{
		super(spec);
	}

	public void clear()
	{
		try
		{
			// Any Throwable from the base clear is swallowed and shown only in debug mode, so
			// clear never fails its caller.
			super.clear();
		}
		catch (Throwable e)
		{
			if (Debug.isDebugMode(this))
			{
				Debug.debug(messageTexts[0], e);
			}
		}

	}

	public void doProcess(MessageProxy message) throws ProcessingException
	{
		byte[] content = message.getContent();
		// Messages that already carry a type pass through unchanged.
		if (message.getMessageType() == null)
		{
			UpdateMessage update = new UpdateMessage();

			try
			{
				update.parseMessage(content);
			}
			catch (UpdateException e)
			{
				throw new ProcessingException(messageTexts[7], e);
			}
			// Checked before anything is set, so a message without a mailbox is rejected with its
			// fields untouched.
			if ((update.getMailbox() == null) || (update.getMailbox().equals("")))
			{
				throw new ProcessingException(messageTexts[2]);
			}
			message.setRecipient(update.getMailbox());
			message.setMessageID(update.getMessageID());
			applyMessageType(message, update);

			message.setApplicationType(getMessageSpec().getApplicationType());
		}
	}

	private void applyMessageType(MessageProxy message, UpdateMessage update)
	{
		String packageInfo = update.getPackageInfo();
		// Without package info the message gets a fixed default type, which is then logged.
		if (packageInfo == null)
		{
			message.setMessageType(messageTexts[5]);
		}
		else
		{
			message.setMessageType(packageInfo);
		}
		Log log = Log.getDefaultDebugLog();
		log.log(messageTexts[1] + message.getMessageType());
	}

	public void doDeprocess(MessageProxy message) throws ProcessingException
	{

		byte[] content = message.getContent();
		// The parsed acknowledgement is discarded; parsing only checks that the content is well
		// formed.
		Acknowledgement msg = new Acknowledgement();
		try
		{
			msg.parseMessage(content);
		}
		catch (UpdateException e)
		{
			throw new ProcessingException(messageTexts[4], e);
		}		
	}

	protected AcknowledgementProxy doCreateAcknowledgement(MessageProxy message) throws ProcessingException
	{
		// Returns null, so this processor builds no acknowledgement of its own.
		return null;
	}

	protected AcknowledgementProxy doCreateNegativeAcknowledgement(MessageProxy message, Exception ex) throws ProcessingException
	{
		return null;
	}
	
	private static final String[] messageTexts;

	static
	{
	  // Decodes eight strings: the first is 64 chars long, and the second block starts with a
	  // 3-char string.
	  messageTexts = decodeStrings("", 64, "", 3, 8);

	  ORIGINATING_MESSAGE = messageTexts[3];

	  ACKNOWLEDGEMENT_MESSAGE = messageTexts[6];

	}

	// Each block holds masked strings; every string but the block's first is preceded by its length
	private static String[] decodeStrings(String firstBlock, int firstLength, String secondBlock, int secondLength, int count)
	{
		String[] strings = new String[count];
		int index = 0;
		String[] blocks = { firstBlock, secondBlock };
		int[] lengths = { firstLength, secondLength };
		for (int block = 0; block < blocks.length; block++)
		{
			String data = blocks[block];
			int length = lengths[block];
			int position = 0;
			while (true)
			{
				strings[index++] = unmask(data.substring(position, position + length));
				position += length;
				if (position >= data.length())
				{
					break;
				}
				// The char's numeric value is the length of the next string in the block.
				length = data.charAt(position);
				position++;
			}
		}
		return strings;
	}

	private static String unmask(String text)
	{
		char[] chars = text.toCharArray();
		int i = 0;
		do
		{
			chars[i] = (char) (chars[i] ^ maskFor(i));
			i++;
		}
		while (i < chars.length);
		return new String(chars).intern();
	}

	private static int maskFor(int position)
	{
		// This seven-value mask differs from the one in the socket factory, so the two classes'
		// strings are not interchangeable.
		switch (position % 7)
		{
			case 0:
				return 110;
			case 1:
				return 18;
			case 2:
				return 62;
			case 3:
				return 122;
			case 4:
				return 99;
			case 5:
				return 117;
			default:
				return 96;
		}
	}

}
