/*
 * Holds the fields of an acknowledgement and converts between them and a flat text form.
 * parseMessage reads tokens in a fixed order: response-to, mailbox, recipient, type, version,
 * status, then an optional errors token. It rejects blank values and wraps any failure in an
 * UpdateException that names the field being read. toString and getContent write the same six
 * fields back in that order, followed by the errors or a single space. Every error text comes from
 * the labels table, which the static initializer fills when the class loads.
 */
package nz.co.aldazo.hms2.client.update;

import java.util.StringTokenizer;

import net.zalnoren.common.lang.StringUtils;

import nz.co.aldazo.hms2.exception.UpdateException;

public class Acknowledgement
{

	private String responseTo;

	private String mailbox;

	private String recipient;

	private String type;

	private String version;

	private String status;

	/**
	 * Stays null until setErrors is called or parseErrors finds a non-blank errors token;
	 * errorsText treats null and an empty array alike.
	 */
	private String errors[];

	/**
	 * Seventeen entries, read only at fixed indices; parse and format errors use different indices
	 * for the same field.
	 */
	private static final String[] labels;

	public byte[] getContent() throws UpdateException
	{
		// Uses the platform default charset, as does the String constructor in parseMessage, so a
		// round trip relies on both sides sharing that charset.
		return toString().getBytes();
	}

	public void parseMessage(byte[] content) throws UpdateException
	{
		if (content == null)
		{
			// Null content fails at once, before any tokenizing, with a message that names no
			// field.
			throw new UpdateException(labels[11]);
		}
		String contentAsString = new String(content);
		StringTokenizer st = new StringTokenizer(contentAsString, "");
		// label of the field being parsed, used in the error message
		String name = "";
		try
		{
			name = labels[0];
			responseTo = requireNonBlank(st.nextToken(), name);
			name = labels[6];
			mailbox = requireNonBlank(st.nextToken(), name);
			name = labels[9];
			recipient = requireNonBlank(st.nextToken(), name);
			name = labels[16];
			type = requireNonBlank(st.nextToken(), name);
			name = labels[5];
			version = requireNonBlank(st.nextToken(), name);
			name = labels[3];
			status = requireNonBlank(st.nextToken(), name);
			// Set before the errors token is read, so a failure inside parseErrors is reported
			// under this label.
			name = labels[1];
			// The errors token is optional; when it is absent, the errors field keeps whatever
			// value it already had.
			if (st.hasMoreTokens())
			{
				parseErrors(st);
			}
		}
		catch (Exception e)
		{
			// Any exception is caught here, including NoSuchElementException when fewer than six
			// tokens exist and the UpdateException from requireNonBlank, and rethrown with the
			// current field label.
			e.printStackTrace();
			throw new UpdateException(new StringBuilder().append(labels[13]).append(name).append(labels[7]).toString(),
							e);
		}

	}

	public void setResponseTo(String responseTo)
	{
		this.responseTo = responseTo;
	}

	public String getResponseTo()
	{
		return responseTo;
	}

	public void setMailbox(String mailbox)
	{
		this.mailbox = mailbox;
	}

	public String getMailbox()
	{
		return mailbox;
	}

	public void setRecipient(String recipient)
	{
		this.recipient = recipient;
	}

	public String getRecipient()
	{
		return recipient;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public String getType()
	{
		return type;
	}

	public void setVersion(String version)
	{
		this.version = version;
	}

	public String getVersion()
	{
		return version;
	}

	public void setStatus(String status)
	{
		this.status = status;
	}

	public String getStatus()
	{
		return status;
	}

	public void setErrors(String[] errors)
	{
		this.errors = errors;
	}

	public String[] getErrors()
	{
		return errors;
	}

	/**
	 * Throws UpdateException when any of the six required fields is blank, so it cannot be used as
	 * a general debug string.
	 */
	public String toString() throws UpdateException
	{
		StringBuilder content = new StringBuilder();
		content.append(requireNonBlank(responseTo, labels[10]));
		content.append(requireNonBlank(mailbox, labels[8]));
		content.append(requireNonBlank(recipient, labels[15]));
		content.append(requireNonBlank(type, labels[12]));
		content.append(requireNonBlank(version, labels[2]));
		content.append(requireNonBlank(status, labels[4]));
		content.append(errorsText());
		return content.toString();
	}

	/**
	 * Returns the input unchanged; the thrown message is the field label followed by labels[14].
	 * UpdateException is thrown here without a throws clause, so it is unchecked.
	 */
	private String requireNonBlank(String input, String name)
	{
		if (StringUtils.isBlank(input))
		{
			throw new UpdateException(new StringBuilder().append(name).append(labels[14]).toString());
		}
		return input;
	}

	/**
	 * Consumes exactly one more token and splits it again, sizing the array by countTokens. For
	 * example, three sub-tokens give an array of length 3 filled at indices 0 to 2. A blank token
	 * leaves errors as it was.
	 */
	private void parseErrors(StringTokenizer st)
	{
		String tmp = st.nextToken();
		if (StringUtils.isNotBlank(tmp))
		{
			StringTokenizer tmpST = new StringTokenizer(tmp, "");
			errors = new String[tmpST.countTokens()];
			for (int i = 0; tmpST.hasMoreTokens(); i++)
			{
				errors[i] = tmpST.nextToken();
			}
		}
	}

	private String errorsText()
	{
		if (hasErrors())
		{
			return StringUtils.join(errors, "");
		}
		// A single space stands in for no errors, so the output always has a final element.
		return " ";
	}

	private boolean hasErrors()
	{
		if (errors == null || errors.length == 0)
		{
			return false;
		}
		return true;
	}

	/**
	 * Fills labels from two character blocks read in turn. The first chunk of each block has a
	 * preset length (10, then 9), and every later chunk's length is the character stored just
	 * before it. index skips that character before the chunk is read.
	 */
	static
	{
		String[] decodedStrings = new String[17];
		int count = 0;
		String data = "";
		int dataLength = "".length();
		int chunkLength = 10;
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
				// Each character is XORed with one of seven mask values, chosen by its position
				// within the chunk modulo 7.
				switch (i % 7)
				{
					case 0 : mask = 70; break;
					case 1 : mask = 3; break;
					case 2 : mask = 115; break;
					case 3 : mask = 107; break;
					case 4 : mask = 113; break;
					case 5 : mask = 23; break;
					default : mask = 45; break;
				}
				chars[i] = (char) (chars[i] ^ mask);
				i++;
			}
			while (i < chars.length);
			// Strings are stored in read order, so their positions fix the indices used throughout
			// the class.
			decodedStrings[count++] = new String(chars).intern();

			index += chunkLength;
			if (index < dataLength)
			{
				chunkLength = data.charAt(index);
				continue;
			}
			// Reaching the end of the first block switches to the second; reaching the end of the
			// second ends the loop.
			if (lastBlock)
			{
				break;
			}

			// switch to the second encoded block
			data = "";
			dataLength = "".length();
			chunkLength = 9;
			index = -1;
			lastBlock = true;
		}

		labels = decodedStrings;
	}

}
