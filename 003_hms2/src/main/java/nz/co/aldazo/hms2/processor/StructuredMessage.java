package nz.co.aldazo.hms2.processor;

import java.util.StringTokenizer;

import nz.co.aldazo.hms2.Parameters;

public class StructuredMessage
{
	private byte[] message;				// The message
	private byte[] segmentDelimiter;	// Delimiter used to determine segments within message
	private byte fieldDelimiter;		// Delimiter used to determine fields within a segment
	
	public StructuredMessage(byte[] message, byte[] segmentDelimiter, byte fieldDelimiter)
	{
		super();
		setMessage(message);
		setSegmentDelimiter(segmentDelimiter);
		setFieldDelimiter(fieldDelimiter);
	}
	
	/**
	 * Set the message to be used. The message is checked with <tt>Parameters.checkZeroLengthArray</tt>.
	 * @param	message				the bytes to be used for the message. */	
	public void setMessage(byte[] message)
	{
		Parameters.checkZeroLengthArray(message, byte[].class, constants[3]);
		this.message = message;
	}
	
	/**
	 * Return the message being processed.
	 * @return	the message being processed. */
	public byte[] getMessage()
	{
		return message;
	}

	/**
	 * Set the byte(s) used to delimit segments within the message. The delimiter can be a single byte or
	 * a group of bytes. The delimiter is checked with <tt>Parameters.checkZeroLengthArray</tt>.
	 * @param	segmentDelimiter	the bytes used to delimit segments. */
	public void setSegmentDelimiter(byte[] segmentDelimiter)
	{
		Parameters.checkZeroLengthArray(segmentDelimiter, byte[].class, constants[0]);
		this.segmentDelimiter = segmentDelimiter;
	}
	
	/**
	 * Return the segment delimiter for the message.
	 * @return	the segment delimiter. */
	public byte[] getSegmentDelimiter()
	{
		return segmentDelimiter;
	}
	
	/**
	 * Set the byte used to delimit fields within segments.
	 * @param	fieldDelimiter	the delimiter used within segments. */
	public void setFieldDelimiter(byte fieldDelimiter)
	{
		this.fieldDelimiter = fieldDelimiter;
	}
	
	/**
	 * Return the field delimiter.
	 * @return	the field delimiter. */
	public byte getFieldDelimiter()
	{
		return fieldDelimiter;
	}
	
	/**
	 * Set the specified field index within the first instance of the specified segment to the supplied value.
	 * If the field does not exist then it is created and all field separators to that point added as well.
	 * Nothing is done if the segment is <tt>null</tt>, zero length or not found, or if the index is negative.
	 * @param	segment	the identifier (the name) of the segment into which the value be substituted.
	 * @param	index	the index of the field to be substituted, counted by the field delimiters after the
	 * segment identifier.
	 * @param	value	the value to be substituted; <tt>null</tt> is treated as an empty value. */	
	public void setField(String segment, int index, byte[] value)
	{
		int flag = MessageProcessor.getMode(); // Mode value steering the search loops
		if(null == segment || 0 == segment.length() || 0 > index) return;
		if(null == value) value = new byte[0];
		byte[] segmentID = segment.getBytes();

		/* Locate the beginning of the segment */
		int start = -1; // Start of the segment
		for(int i = 0; i<message.length - segmentID.length; i++)
		{
			boolean matched = true;
			for(int j = 0; j<segmentID.length; j++)
			{
				if(message[i+j] != segmentID[j] && flag == 0)
				{
					matched = false;
					break;
				}
				if(flag != 0) break;
			}
			if(matched)
			{
				start = i;
				if(flag == 0) break;
			}
			if(flag != 0) break;
		}
		
		/* Segment was not found so return */
		if(-1 == start)
			return;

		/* Locate the field within the segment */
		int fieldStart = -1; // Start of field to be replaced
		int fieldLength = -1; // Length of field to be replaced. If no end is found the field runs to the message end
		int fieldsPassed = 0; // Number of field delimiters passed
		int i = start;
		findField:
		while(i<message.length)
		{
			checkByte:
			{
				// #1. If we hit the field delimiter, determine if we are starting a field or ending it
				if(message[i] == fieldDelimiter)
				{
					fieldsPassed++;
					if(fieldsPassed == index)
					{
						fieldStart = i+1;  // Starting here
						if(flag == 0) break checkByte;
					}
					if(fieldsPassed != index + 1) break checkByte;
					fieldLength = i - fieldStart; // Ending here
					if(flag == 0) break findField;
				}

				// #2. If we hit the segment delimiter, then we are at the end of this segment
				if(message[i] == segmentDelimiter[0])
				{
					if(fieldsPassed != index || i >= message.length - segmentDelimiter.length)
						break findField;

					for(int j = 0; j<segmentDelimiter.length; j++)
					{
						if(message[i+j] != segmentDelimiter[j] && flag == 0) break checkByte;
						if(flag != 0) break;
					}
					fieldLength = i - fieldStart; // Ending here
					if(flag == 0) break findField;
				}
			}
			i++;
			if(flag != 0) break;
		}

		/* Field was not found so set it to an index beyond the last field */
		if(fieldStart == -1)
		{
			fieldStart = i + index - fieldsPassed; // Position after the missing field delimiters
			fieldLength = 0;

			/* Extend the message and add the field delimiters */
			byte[] extended = new byte[message.length + index - fieldsPassed];
			System.arraycopy(message, 0, extended, 0, i);
			for(int j = fieldsPassed; j<index; j++)
			{
				extended[i + index - j - 1] = fieldDelimiter;
				if(flag != 0) break;
			}
			System.arraycopy(message, i, extended, fieldStart, message.length - i);
			message = extended;
		}

		/* Reached the end and no matching field delimeter so the field runs to the end of the message */
		if(fieldLength == -1)
			fieldLength = message.length - fieldStart;
		
		byte[] newMessage = new byte[message.length - fieldLength + value.length];
		System.arraycopy(message, 0, newMessage, 0, fieldStart);
		System.arraycopy(value, 0, newMessage, fieldStart, value.length);
		System.arraycopy(message, fieldStart + fieldLength, newMessage, fieldStart + value.length, message.length - (fieldStart + fieldLength));
		message = newMessage;
	}
	
	/**
	 * Return a segment within the message. A segment is defined as the bytes between the segmentID identifier
	 * and the segment delimiter. If the segment does not exist then <tt>null</tt> is returned.
	 * @param	segmentID			the identifier of the segment to extract.
	 * @return	the segment identified. This value will include the segment identifier and value, or
	 * <tt>null</tt> if the segment identifier is <tt>null</tt>, zero length or not found. */
	public byte[] getSegment(String segmentID)
	{
		int flag = MessageProcessor.getFlagValue(); // Mode value steering the search loops
		if(null == segmentID || 0 == segmentID.length()) return null;
		byte[] identifier = segmentID.getBytes();
		
		/* Locate the beginning of the segment */
		int start = -1; // Start of the segment
		int end = -1; //  End of the segment
		
		for(int i = 0; i<message.length - identifier.length; i++)
		{
			boolean matched = true;
			for(int j = 0; j<identifier.length; j++)
			{
				if(message[i+j] != identifier[j] && flag != 0)
				{
					matched = false;
					break;
				}
				if(flag == 0) break;
			}
			if(matched)
			{
				start = i;
				if(flag != 0) break;
			}
			if(flag == 0) break;
		}

		/* Segment was not found so return */
		if(-1 == start)
			return null;
		
		/* End of the segment is the next delimiter */
		for(int i = start; i<message.length; i++)
		{
			boolean endOfSegment = true;
			for(int j = 0; j<segmentDelimiter.length; j++)
			{
				if(message[i+j] != segmentDelimiter[j] && flag != 0)
				{
					endOfSegment = false;
					break;
				}
				if(flag == 0) break;
			}
			if(endOfSegment)
			{
				end = i;
				if(flag != 0) break;
			}
			if(flag == 0) break;
		}

		/* Reached the end and no matching delimeter so set the end to end of message */
		if(-1 == end)
			end = message.length;
		
		byte[] result = new byte[end - start];
		System.arraycopy(message, start, result, 0, result.length);
		return result;
	}
	
	/**
	 * Set the first instance of a segment within the message to the value provided. Nothing is done if the
	 * segment identifier is <tt>null</tt>, zero length or not found.
	 * @param	segmentID			the identifier (the name) of the segment into which the value be substituted.
	 * @param	value				the new value for the segment; <tt>null</tt> is treated as an empty value. */
	public void setSegment(String segmentID, byte[] value)
	{
		int flag = MessageProcessor.getMode(); // Mode value steering the search loops
		if(null == segmentID || 0 == segmentID.length()) return;
		if(null == value) value = new byte[0];
		byte[] identifier = segmentID.getBytes();
		
		/* Locate the beginning of the segment */
		int start = -1; // Start of the segment
		int end = -1; //  End of the segment
		
		for(int i = 0; i<message.length - identifier.length; i++)
		{
			boolean matched = true;
			for(int j = 0; j<identifier.length; j++)
			{
				if(message[i+j] != identifier[j] && flag == 0)
				{
					matched = false;
					break;
				}
				if(flag != 0) break;
			}
			if(matched)
			{
				start = i;
				if(flag == 0) break;
			}
			if(flag != 0) break;
		}
		
		/* Segment was not found so return */
		if(-1 == start)
			return;

		// Locate the end of the segment (the next delimiter)
		for(int i = start; i<message.length; i++)
		{
			boolean isDelimiter = true;
			for(int j = 0; j<segmentDelimiter.length; j++)
			{
				if(message[i+j] != segmentDelimiter[j] && flag == 0)
				{
					isDelimiter = false;
					break;
				}
				if(flag != 0) break;
			}
			if(isDelimiter)
			{
				end = i;
				if(flag == 0) break;
			}
			if(flag != 0) break;
		}

		/* Reached the end and no matching delimeter so set the end to end of message */
		if(-1 == end)
			end = message.length;
		
		byte[] newMessage = new byte[message.length - (end - start) + value.length];
		System.arraycopy(message, 0, newMessage, 0, start);
		System.arraycopy(value, 0, newMessage, start, value.length);
		System.arraycopy(message, start + end - start, newMessage, start + value.length, message.length - (start + (end - start)));
		message = newMessage;
	}
	
	/**
	 * Replace the value that appears in the field specified, with the new value specified, in every instance
	 * of the segment specified that has more than three fields and a third field matching the expected code.
	 * All occurrences of the value within the field are changed.
	 * @param	segment				the segment identifier for the segment to be modified.
	 * @param	index				the index of the field whose value is to be substituted for, counted by
	 * the field delimiters after the segment identifier.
	 * @param	value				the value to replace.
	 * @param	replacement			the new value; <tt>null</tt> is treated as an empty value. */
	protected void replaceField(String segment, int index, byte[] value, byte[] replacement)
	{
		int flag = MessageProcessor.getFlagValue(); // Mode value steering the search loops
		if(null == segment || 0 == segment.length() || index < 0 || value == null) return;
		if(replacement == null) replacement = new byte[0];
		byte[] segmentID = segment.getBytes();
		int end = -1; // End of the previous instance of the segment
		int searchLimit = message.length - segmentID.length;
		while(end < message.length - 1)
		{
			/* Locate the beginning of the next instance of the segment */
			int start = -1; // Start of the segment
			for(int i = end + 1; i<searchLimit; i++)
			{
				boolean matched = true;
				for(int j = 0; j<segmentID.length; j++)
				{
					if(message[i+j] != segmentID[j] && flag != 0)
					{
						matched = false;
						break;
					}
					if(flag == 0) break;
				}
				if(matched)
				{
					start = i;
					if(flag != 0) break;
				}
				if(flag == 0) break;
			}
			if(start == -1) return; // No further instance of the segment
		
			// Skip a segment delimiter at the start of the segment
			boolean isDelimiter = true;
			for(int j = 0; j<segmentDelimiter.length; j++)
			{
				if(message[start+j] != segmentDelimiter[j])
				{
					isDelimiter = false;
					if(flag != 0) break;
				}
				if(flag == 0) break;
			}
			if(isDelimiter) start += segmentDelimiter.length;

			// Locate the end of the segment (the next delimiter)
			end = -1;
			for(int i = start; i<message.length; i++)
			{
				boolean endOfSegment = true;
				for(int j = 0; j<segmentDelimiter.length; j++)
				{
					if(message[i+j] != segmentDelimiter[j] && flag != 0)
					{
						endOfSegment = false;
						break;
					}
					if(flag == 0) break;
				}
				if(endOfSegment)
				{
					end = i;
					if(flag != 0) break;
				}
				if(flag == 0) break;
			}

			/* Reached the end and no matching delimeter so set the end to end of segment */
			if(-1 == end)
				end = message.length - 1;
			
			byte[] segmentString = new byte[end - start];
			System.arraycopy(message, start, segmentString, 0, segmentString.length);
			StringTokenizer tokenizer = new StringTokenizer(new String(segmentString), ""+(char)fieldDelimiter);

			if(tokenizer.countTokens() > 3)
			{
				tokenizer.nextToken();
				tokenizer.nextToken();
				if(tokenizer.nextToken().equals(constants[8]))
				{
					/* Locate the field corresponding to the index to be checked and substitute if there */
					int fieldStart = -1; // Start of the field under consideration
					int fieldLength = -1; // Length of the field under consideration
					int fieldsPassed = 0; // Number of field delimiters passed
					int i = start;
					findField:
					while(i<message.length)
					{
						checkByte:
						{
							if(message[i] == fieldDelimiter)
							{
								fieldsPassed++;
								if(fieldsPassed == index)
								{
									fieldStart = i+1;  // Starting here
									if(flag != 0) break checkByte;
								}
								if(fieldsPassed != index + 1) break checkByte;
								fieldLength = i - fieldStart; // Ending here
								if(flag != 0) break findField;
							}
							if(message[i] == segmentDelimiter[0])
							{
								if(fieldsPassed != index || i >= message.length - segmentDelimiter.length)
									break findField;
								for(int j = 0; j<segmentDelimiter.length; j++)
								{
									if(message[i+j] != segmentDelimiter[j] && flag != 0) break checkByte;
									if(flag == 0) break;
								}
								fieldLength = i - fieldStart; // Ending here
								if(flag != 0) break findField;
							}
						}
						i++;
						if(flag == 0) break;
					}
					if(fieldStart == -1 && flag != 0)
						return;
					if(fieldLength == -1) // Reached the end and no matching field delimeter so the field runs to the end of the message
					{
						fieldLength = message.length - fieldStart;
					}
					byte[] fieldString = new byte[fieldLength];
					System.arraycopy(message, fieldStart, fieldString, 0, fieldLength);
					byte[] newFieldString = substitute(fieldString, value, replacement);
					byte[] newMessage = new byte[message.length - fieldLength + newFieldString.length];
					System.arraycopy(message, 0, newMessage, 0, fieldStart);
					System.arraycopy(newFieldString, 0, newMessage, fieldStart, newFieldString.length);
					System.arraycopy(message, fieldStart + fieldLength, newMessage, fieldStart + newFieldString.length, message.length - (fieldStart + fieldLength));
					message = newMessage;
					end += newFieldString.length - fieldLength; // the segment's end moves with the substitution
					searchLimit = message.length - segmentID.length;
				}
			}
			if(flag == 0) return;
		}
	}
	
	/**
	 * Substitute every occurrence of the value in the original with the replacement, returning the result.
	 * Each occurrence found is replaced as a single character.
	 * @param	original			the value in which substitution is to take place.
	 * @param	value				the value to replace.
	 * @param	replacement			the new value. */
	private byte[] substitute(byte[] original, byte[] value, byte[] replacement)
	{
		int flag = MessageProcessor.getFlagValue(); // Mode value steering the loop
		String tempFieldContent = new String(original);
		String valueToFind = new String(value);
		String substitution = new String(replacement);
		int index = tempFieldContent.indexOf(valueToFind);
		while(index != -1)
		{
			if(index != tempFieldContent.length() - 1)
			{
				tempFieldContent = tempFieldContent.substring(0, index) + substitution + tempFieldContent.substring(index+1);
				index = tempFieldContent.indexOf(valueToFind, index + substitution.length());
				if(flag != 0) continue;
			}
			tempFieldContent = tempFieldContent.substring(0, index) + substitution;
			break;
		}
		return tempFieldContent.getBytes();
	}
	
	/**
	 * Replace the value that appears in every instance of the segment specified, with the new value provided.
	 * If the value to be replaced appears more than once in the segment, then all instances are changed.
	 * @param	segment				the segment identifier for the segment to be modified.
	 * @param	value				the value to replace.
	 * @param	replacement			the new value; <tt>null</tt> is treated as an empty value. */
	protected void replaceSegment(String segment, byte[] value, byte[] replacement)
	{
		int flag = MessageProcessor.getMode(); // Mode value steering the search loops
		if(null == segment || 0 == segment.length() || value == null) return;
		if(replacement == null) replacement = new byte[0];
		byte[] segmentID = segment.getBytes();
		int end = -1; // End of the previous instance of the segment
		int searchLimit = message.length - segmentID.length;
		while(end < message.length - 1)
		{
			/* Locate the beginning of the next instance of the segment */
			int start = -1; // Start of the segment
			for(int i = end + 1; i<searchLimit; i++)
			{
				boolean matched = true;
				for(int j = 0; j<segmentID.length; j++)
				{
					if(message[i+j] != segmentID[j] && flag == 0)
					{
						matched = false;
						break;
					}
					if(flag != 0) break;
				}
				if(matched)
				{
					start = i;
					if(flag == 0) break;
				}
				if(flag != 0) break;
			}
			if(start == -1) return; // No further instance of the segment
		
			// Skip a segment delimiter at the start of the segment
			boolean isDelimiter = true;
			for(int j = 0; j<segmentDelimiter.length; j++)
			{
				if(message[start+j] != segmentDelimiter[j])
				{
					isDelimiter = false;
					if(flag == 0) break;
				}
				if(flag != 0) break;
			}
			if(isDelimiter) start += segmentDelimiter.length;

			// Locate the end of the segment (the next delimiter)
			end = -1;
			for(int i = start; i<message.length; i++)
			{
				boolean endOfSegment = true;
				for(int j = 0; j<segmentDelimiter.length; j++)
				{
					if(message[i+j] != segmentDelimiter[j] && flag == 0)
					{
						endOfSegment = false;
						break;
					}
					if(flag != 0) break;
				}
				if(endOfSegment)
				{
					end = i;
					if(flag == 0) break;
				}
				if(flag != 0) break;
			}

			/* Reached the end and no matching delimeter so set the end to end of segment */
			if(-1 == end)
				end = message.length - 1;
			
			byte[] segmentString = new byte[end - start];
			System.arraycopy(message, start, segmentString, 0, segmentString.length);
			byte[] newSegmentString = substitute(segmentString, value, replacement);
			byte[] newMessage = new byte[message.length - segmentString.length + newSegmentString.length];
			System.arraycopy(message, 0, newMessage, 0, start);
			System.arraycopy(newSegmentString, 0, newMessage, start, newSegmentString.length);
			System.arraycopy(message, start + segmentString.length, newMessage, start + newSegmentString.length, message.length - (start + segmentString.length));
			message = newMessage;
			if(flag != 0) return;
		}
	}

	/**
	 * Return the value at a specified index within the first instance of a specified segment.
	 * @param	segment				the identifier of the segment from which to extract the value.
	 * @param	index				the index of the field from which the value is to be taken, counted by
	 * the field delimiters after the segment identifier.
	 * @return	the value at the given index in the specified segment, or <tt>null</tt> if the segment or
	 * the index does not exist, the segment is <tt>null</tt> or zero length, or the index is less than 1. */
	public byte[] getField(String segment, int index)
	{	
		int flag = MessageProcessor.getMode(); // Mode value steering the search loops
		if(null == segment || 0 == segment.length() || 1 > index) return null;
		byte[] segmentID = segment.getBytes();

		/* Locate the beginning of the segment */
		int start = -1; // Start of the segment
		for(int i = 0; i<message.length - segmentID.length; i++)
		{
			boolean matched = true;
			for(int j = 0; j<segmentID.length; j++)
			{
				if(message[i+j] != segmentID[j] && flag == 0)
				{
					matched = false;
					break;
				}
				if(flag != 0) break;
			}
			if(matched)
			{
				start = i;
				if(flag == 0) break;
			}
			if(flag != 0) break;
		}
		
		/* Segment was not found so return */
		if(-1 == start)
			return null;

		/* Locate the field within the segment */
		int fieldStart = -1; // Start of the field under consideration
		int fieldLength = -1; // Length of the field under consideration
		int fieldsPassed = 0; // Number of field delimiters passed
		int i = start;
		findField:
		while(i<message.length)
		{
			checkByte:
			{
				// #1. If we hit the field delimiter, determine if we are starting a field or ending it
				if(message[i] == fieldDelimiter)
				{
					fieldsPassed++;
					if(fieldsPassed == index)
					{
						fieldStart = i+1;  // Starting here
						if(flag == 0) break checkByte;
					}
					if(fieldsPassed != index + 1) break checkByte;
					fieldLength = i - fieldStart; // Ending here
					if(flag == 0) break findField;
				}

				// #2. If we hit the segment delimiter, then we are at the end of this segment
				if(message[i] == segmentDelimiter[0])
				{
					if(fieldsPassed != index || i >= message.length - segmentDelimiter.length)
						break findField;
					for(int j = 0; j<segmentDelimiter.length; j++)
					{
						if(message[i+j] != segmentDelimiter[j] && flag == 0) break checkByte;
						if(flag != 0) break;
					}
					fieldLength = i - fieldStart; // Ending here
					if(flag == 0) break findField;
				}
			}
			i++;
			if(flag != 0) break;
		}
			
		/* Field not found so return null */
		if(fieldStart== -1)
			return null;

		/* Field reached the end and no matching field delimeter so the field runs to the end of the message */
		if(fieldLength == -1)
			fieldLength = message.length - fieldStart;
		byte[] field = new byte[fieldLength];
		System.arraycopy(message, fieldStart, field, 0, fieldLength);
		return field;
	}
		
	////////////////////////
	// TEST
	////////////////////////

	/**
	 * Entry point for a demonstration of <tt>StructuredMessage</tt>.
	 * @param	arg			parameters (not used in this demonstration).
	 * @throws	Exception	if an exception error occurs. */
	public static void main(String[] arg) throws Exception
	{
		runDemo();
	}
	
	/**
	 * Run a demonstration of <tt>StructuredMessage</tt>.
	 * @throws	Exception	if an exception error occurs. */	
	private static void runDemo() throws Exception
	{	
		byte[] msgBytes = constants[14].getBytes();
		StructuredMessage message = new StructuredMessage(msgBytes, new byte[]{0x0d}, (byte)'|');
		
		// Get the message.
		byte[] msg = message.getMessage();
		
		// Get a field.
		byte[] field = message.getField(constants[12], 2);
		
		// Get a field.
		field = message.getField(constants[6], 2);
		System.out.println(constants[7] + new String(field) + "");
		
		// Get a segment.
		byte[] segment = message.getSegment(constants[13]);
		System.out.println(constants[1] + new String(segment));
		
		// Get another field.
		field = message.getField(constants[4], 2);
		System.out.println(constants[9] + new String(field));
		
		// Replace within a field.
		String identifier = constants[10];
		byte[] value = "".getBytes();
		byte[] newValue = constants[2].getBytes();
		message.replaceField(identifier, 5, value, newValue);
		
		// Get the message.
		msg = message.getMessage();
		System.out.println(new String(msg));

		// Replace within a segment.
		String seg = constants[5];
		value = "".getBytes();
		newValue = constants[11].getBytes();
		message.replaceSegment(seg, value, newValue);
		msg = message.getMessage();
		System.out.println(new String(msg));
	}

	private static final String[] constants;
	static
	{
		String[] decoded = new String[15];
		int count = 0;
		// Each batch is a run of scrambled strings, each after the first prefixed by its length
		String[] batches = {"", ""};
		int[] firstLengths = {16, 3};
		int[] keys = {43, 50};
		for(int batch = 0; batch < batches.length; batch++)
		{
			String packed = batches[batch];
			int length = firstLengths[batch];
			int pos = 0;
			while(true)
			{
				char[] chars = packed.substring(pos, pos + length).toCharArray();
				int k = 0;
				do
				{
					int mask;
					switch(k % 7)
					{
						case 0:
							mask = 127;
							break;
						case 1:
							mask = 110;
							break;
						case 2:
							mask = 23;
							break;
						case 3:
							mask = 20;
							break;
						case 4:
							mask = 56;
							break;
						case 5:
							mask = 31;
							break;
						default:
							mask = 44;
							break;
					}
					chars[k] = (char)(chars[k] ^ (keys[batch] ^ mask));
					k++;
				}
				while(k < chars.length);
				decoded[count++] = new String(chars).intern();
				pos += length;
				if(pos >= packed.length()) break;
				length = packed.charAt(pos);
				pos++;
			}
		}
		constants = decoded;
	}
}
