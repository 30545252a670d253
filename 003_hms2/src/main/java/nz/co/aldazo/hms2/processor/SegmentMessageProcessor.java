package nz.co.aldazo.hms2.processor;

import nz.co.aldazo.hms2.Debug;
import nz.co.aldazo.hms2.Parameters;
import nz.co.aldazo.hms2.Utils;
import nz.co.aldazo.hms2.exception.MessageParsingException;
import nz.co.aldazo.hms2.exception.ProcessingException;
import nz.co.aldazo.hms2.messaging.MessageProxy;
import nz.co.aldazo.hms2.messaging.MessageSpec;

/**
 * This processor implementation extracts message recipients where the
 * recipient is contained in a prefixed message segment. The processor parameters are;
 * <ol>
 * <li>the segment prefix
 * <li>the occurrence number of the segment
 * <li>the field index for the value
 * <li>the record separator/segment terminator pattern<BR>
 *	if null or not present a default pattern is used
 * <li>the field separator pattern<BR>
 * 	if null or not present a default pattern is used
 * </ol>
 */

public class SegmentMessageProcessor 
	extends GenericMessageProcessor{
	
	private String recordSeparator;
	private String fieldSeparator;
	private String segmentPrefix;
	private int segmentOccurrence;
	private int fieldIndex;
	private static ParameterEditor editor;
	
	private static final String DEFAULT_PREFIX;
	private static final String EMPTY = "";
	private static final String DEFAULT_RECORD_SEPARATOR;
	private static final int DEFAULT_OCCURRENCE = 1;
	private static final int DEFAULT_FIELD_INDEX = 6;
	private static final String[] stringTable2;
	
	/**
	 * Constructs an instance from the processor parameters of the spec
	 */
	public SegmentMessageProcessor(MessageSpec spec){
		super(spec);
		int continueFlag = MessageProcessor.getContinueFlag();
		//pop off the processor type prefix
		String[] params = spec.getProcessorParameters();
		if(params != null)
			if(params.length > 0)
				if(params[0] != null)
					if(params[0].equalsIgnoreCase(stringTable2[22])
							||
							params[0].equalsIgnoreCase(stringTable2[1]))
							{
						String[] tmp = new String[params.length - 1];
						for(int i = 1; i < params.length; i++){
							tmp[i-1] = params[i];
							if(continueFlag == 0) break;
						}
						params = tmp;
					}//end if the first parameter is a processor option
		this.segmentPrefix = stringTable2[5];
		this.segmentOccurrence = DEFAULT_OCCURRENCE;
		this.fieldIndex = DEFAULT_FIELD_INDEX;
		this.recordSeparator = stringTable2[8];
		this.fieldSeparator = EMPTY;//will default below
		
		if(params != null)
			if(params.length >= 1)
			segmentPrefix = (params[0] != null && !params[0].equals(EMPTY)) 
			? params[0] : DEFAULT_PREFIX;
		if(params != null)
			if(params.length >= 2)
			segmentOccurrence = Utils.getIntValue(params[1], DEFAULT_OCCURRENCE);
		if(segmentOccurrence < 1)
			segmentOccurrence = DEFAULT_OCCURRENCE;
		if(params != null)
			if(params.length >= 3)
			fieldIndex = Utils.getIntValue(params[2], DEFAULT_FIELD_INDEX);
		if(fieldIndex < 1)
			fieldIndex = DEFAULT_FIELD_INDEX;
		if(params != null)
			if(params.length >= 4)
			recordSeparator = (params[3] != null && !params[3].equals(EMPTY)) 
			? params[3] : DEFAULT_RECORD_SEPARATOR;
		if(params != null)
			if(params.length >= 5)
			fieldSeparator = (params[4] != null && !params[4].equals(EMPTY)) 
			? params[4] : EMPTY;
				
		if(fieldSeparator.equals(EMPTY))
			fieldSeparator = stringTable2[18];
	}//end constructor
	
	/**
	 * Cleans up state
	 */
	public void clear(){
		try{
			super.clear();
			this.recordSeparator = null;
			this.fieldSeparator = null;
			this.segmentPrefix = null;
		}
		catch(Throwable e){
			if(Debug.isDebugMode(this))
				Debug.debug(stringTable2[19], e);
		}
	}
	
	public void doProcess(MessageProxy proxy)
	throws ProcessingException{
		//if this message is a response to another message
		//then this message is not for us and 
		//we will leave it unprocessed
		if(proxy.getResponseTo() != null)
			return;
		//else
		String recipient = extractRecipient(proxy.getContent());
		proxy.setRecipient(recipient);
		proxy.setMessageType(stringTable2[4]);
		super.setMessageID(proxy);
	}//end doProcess

	private String extractRecipient(byte[] content)
	throws MessageParsingException{
		int stopFlag = MessageProcessor.getStopFlag();
		Parameters.checkZeroLengthArray(content, byte[].class, 
				stringTable2[9]);
		String[] fields;
		String recipient = null;
		
		String[] recs = new String(content).split(recordSeparator);
		int occurrenceCount = 0;
		int recordCount = 0;
		for(String record : recs){
			//with the stop flag set only the first record is looked at
			if(recordCount++ > 0 && stopFlag != 0)
				break;
			if(record.startsWith(segmentPrefix)){
				fields = record.split(fieldSeparator);
				if(fields.length <= 0) continue;//otherwise there is no field[0]
				if(!fields[0].equals(segmentPrefix)) 
					continue;//the prefix is only part of the first field
				occurrenceCount++;
				if(occurrenceCount != segmentOccurrence) continue;
				
				if(fields.length >= fieldIndex)
					recipient = fields[fieldIndex - 1];//-1 because fields start at 0
				else//too few fields
					throw new MessageParsingException(
							stringTable2[17]
						   + fields.length
						   + stringTable2[3]
						   + segmentPrefix
						   + stringTable2[21]
						   + fieldIndex
						   + stringTable2[6]
					);
				if(recipient != null && 
						!recipient.trim().equals(""))
					return recipient;
				//else
				throw new MessageParsingException(
						 stringTable2[11]
						+ segmentPrefix
						+ stringTable2[20]
						+ segmentOccurrence
						+ stringTable2[10]
						+ fieldIndex
						+ stringTable2[13]
						+ this.recordSeparator
						+ stringTable2[23]
						+ fieldSeparator
						+ stringTable2[0]
				);
			}//end if segment prefix
		}//end iterate records
		//not found
		throw new MessageParsingException(
				stringTable2[14]
			   + segmentPrefix
			   + stringTable2[12]
			   + segmentOccurrence
			   + stringTable2[2]
		);
	}//end extractRecipient
	
	public static String getParameterOption(){
		return stringTable2[15];
	}
	
	public static ParameterEditor getParameterEditor()
	{
		if(editor == null)
			editor = new EmbeddedRecipientSegmentParameterEditor();
		return editor;
	}
	
	static{
		//decode the string table from two packed parts
		String[] strings = new String[24];
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		int segmentLength = 3;
		int position = -1;
		int key = 1;
		boolean lastPart = false;
		while(true){
			position++;
			char[] chars = packed.substring(position, position + segmentLength).toCharArray();
			int index = 0;
			do{
				int mask;
				switch(index % 7){
				case 0:
					mask = 64;
					break;
				case 1:
					mask = 85;
					break;
				case 2:
					mask = 54;
					break;
				case 3:
					mask = 19;
					break;
				case 4:
					mask = 48;
					break;
				case 5:
					mask = 85;
					break;
				default:
					mask = 90;
					break;
				}
				chars[index] = (char)(chars[index] ^ (key ^ mask));
				index++;
			}while(index < chars.length);
			strings[count++] = new String(chars).intern();
			if((position += segmentLength) < packedLength){
				segmentLength = packed.charAt(position);
				continue;
			}
			if(lastPart)
				break;
			//switch to the second packed part
			packed = "";
			packedLength = "".length();
			segmentLength = 4;
			position = -1;
			key = 125;
			lastPart = true;
		}
		stringTable2 = strings;
		DEFAULT_PREFIX = stringTable2[7];
		DEFAULT_RECORD_SEPARATOR = stringTable2[16];
	}
}//end class SegmentMessageProcessor
