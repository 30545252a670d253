/*
 * Pulls a recipient address out of a message's content, where it sits between a start marker and
 * an end marker, and makes it the message's recipient. The constructor turns the processor
 * parameters into upper- and lower-case byte forms of both markers, falling back to table
 * defaults. doProcess leaves replies alone, calls splitRecipient, then stores the recipient, the
 * content (markers optionally removed), a fixed message type and a message ID. Marker bytes are
 * matched without regard to case by testing each source byte against both forms.
 */
package nz.co.aldazo.hms2.processor;

import nz.co.aldazo.hms2.Debug;
import nz.co.aldazo.hms2.exception.MessageParsingException;
import nz.co.aldazo.hms2.exception.ProcessingException;
import nz.co.aldazo.hms2.messaging.MessageProxy;
import nz.co.aldazo.hms2.messaging.MessageSpec;

public class EmbeddedRecipientMessageProcessor
    extends GenericMessageProcessor
{
  /**
   * A source byte matches marker position j when it equals either the upper or the lower form at
   * j.
   */
  private byte[] startMarkerUpper;
  private byte[] startMarkerLower;
  private byte[] endMarkerUpper;
  private byte[] endMarkerLower;
  /**
   * When true, the start marker, the recipient and the end marker are all cut out of the returned
   * content.
   */
  private boolean stripMarkers;
  private static ParameterEditor parameterEditor2;

  public EmbeddedRecipientMessageProcessor(final MessageSpec messageSpec)
  {
    super(messageSpec);
    String[] params = messageSpec.getProcessorParameters();
    int flag = MessageProcessor.getFlagValue();
    
    // A leading parameter equal to either of two table keywords is dropped and the rest shift down
    // one, so {keyword, "[", "]"} becomes {"[", "]"}.
    if (params != null && params.length > 0 && params[0] != null && 
        (params[0].equalsIgnoreCase(strings2[12]) || 
       params[0].equalsIgnoreCase(strings2[4])))
    {
      String[] temp = new String[params.length - 1];
      for (int i = 1; i < params.length; i++)
      {
        temp[(i - 1)] = params[i];
        if (flag == 0) {
          break;
        }
      }
      params = temp;
    }
    
    // With fewer than two parameters, the start marker comes from the table and the end marker is
    // the single byte 35, '#'.
    if ((params == null) || (params.length < 2) || (flag == 0))
    {
      this.startMarkerUpper = strings2[1].getBytes();
      this.startMarkerLower = strings2[5].getBytes();
      this.endMarkerUpper = new byte[] { 35 };
      this.endMarkerLower = new byte[] { 35 };
    }
    else
    {
      // A null or empty parameter falls back to a table default; otherwise its upper- and
      // lower-case forms become the marker.
      this.startMarkerUpper = (params[0] == null || params[0].equals("") ? strings2[8].getBytes() : params[0].toUpperCase().getBytes());
      this.startMarkerLower = ((params[0] == null || params[0].equals("") ? strings2[2].getBytes() : params[0].toLowerCase().getBytes()));
      this.endMarkerUpper = ((params[1] == null || params[1].equals("") ? new byte[] { 35 } : params[1].toUpperCase().getBytes()));
      this.endMarkerLower = ((params[1] == null || params[1].equals("") ? new byte[] { 35 } : params[1].toLowerCase().getBytes()));
    }
    // Stripping is on unless a third parameter equals a table keyword; with no third parameter it
    // defaults to true.
    this.stripMarkers = (params != null && params.length >= 3 ? !params[2].equalsIgnoreCase(strings2[6]) || flag == 0 : true);
  }

  @Override
  public void clear() { try { super.clear();
      
      this.startMarkerUpper = null;
      this.startMarkerLower = null;
      this.endMarkerUpper = null;
      this.endMarkerLower = null;
    }
    catch (Throwable t) {
      if (Debug.isDebugMode(this))
      {
        Debug.debug(strings2[14], t);
      }
    } }

  @Override
  public void doProcess(MessageProxy proxy)
    throws ProcessingException
  {
    // Replies keep their content and recipient as they are.
    if (proxy.getResponseTo() != null) {
      return;
    }
    
    RecipientAndContent p = splitRecipient(proxy.getContent());
    proxy.setRecipient(p.recipient);
    proxy.setContent(p.content);
    proxy.setMessageType(strings2[10]);
    
    setMessageID(proxy);
  }
  
  private RecipientAndContent splitRecipient(byte[] source) throws MessageParsingException {
    int flag = MessageProcessor.getFlagValue();
    
    // Prints the strip setting and start marker to standard output on every call.
    System.out.println(strings2[7] + this.stripMarkers);
    
    System.out.println(strings2[11] + new String(this.startMarkerUpper));
    
    int startLoc = -1;
    int endLoc = -1;
    boolean match2 = true;
    
    // The bound is the last index where the marker still fits; for a 10-byte source and 2-byte
    // marker, i runs 0 to 8.
    int end = source.length - this.startMarkerUpper.length + 1;
    for (int i = 0; i < end; i++)
    {
      match2 = true;
      for (int j = 0; (j < this.startMarkerLower.length) && (match2); j++)
      {
        if ((source[(i + j)] != this.startMarkerLower[j]) && (
          (source[(i + j)] != this.startMarkerUpper[j]))) { match2 = false;
        }
        if (flag == 0) {
          break;
        }
      }
      if (match2) {
        startLoc = i;
        if (flag != 0)
        {
          break;
        }
      }
      if (flag == 0) {
        break;
      }
    }
    if (startLoc == -1) {
      throw new MessageParsingException(strings2[0]);
    }
    
    // The end-marker search starts just past the start marker, so the two markers can never
    // overlap.
    int startPos = startLoc + this.startMarkerLower.length;
    end = source.length - this.endMarkerLower.length + 1;
    for (int i = startPos; i < end; i++)
    {
      match2 = true;
      for (int j = 0; (j < this.endMarkerLower.length) && (match2); j++)
      {
        if ((source[(i + j)] != this.endMarkerLower[j]) && (
          (source[(i + j)] != this.endMarkerUpper[j]))) { match2 = false;
        }
        if (flag == 0) {
          break;
        }
      }
      if (match2) {
        // endLoc holds the recipient's length, not an absolute index: for "ab[joe]cd" with markers
        // "[" and "]", startPos is 3, the match is at 6, so endLoc is 3.
        endLoc = i - startPos;
        if (flag != 0)
        {
          break;
        }
      }
      if (flag == 0) {
        break;
      }
    }
    if (endLoc == -1) {
      throw new MessageParsingException(strings2[13]);
    }
    // An empty recipient is rejected here, and a whitespace-only one after trimming below.
    if (endLoc == 0) {
      throw new MessageParsingException(strings2[9]);
    }
    
    // Bytes are decoded with the platform default charset.
    String recipient = new String(source, startPos, endLoc).trim();
    if (recipient.equals("")) {
      throw new MessageParsingException(strings2[3]);
    }
    
    if (this.stripMarkers)
    {
      // Covers start marker, recipient and end marker; in the example above 1+3+1 = 5, so the
      // 9-byte source becomes the 4 bytes "abcd".
      int markerLengths = endLoc + this.startMarkerLower.length + this.endMarkerLower.length;
      byte[] content = new byte[source.length - markerLengths];
      if (startLoc != 0) {
        System.arraycopy(source, 0, content, 0, startLoc);
      }
      // The tail copy is skipped when the marker block ends the source.
      if (startLoc != source.length - markerLengths) {
        System.arraycopy(source, startLoc + markerLengths, content, startLoc, source.length - (markerLengths + startLoc));
      }
      
      return new RecipientAndContent(recipient, content);
    }
    
    // Without stripping, the same source array is handed back as content.
    return new RecipientAndContent(recipient, source);
  }
  
  public static String getParameterOption()
  {
    return strings2[15];
  }
  
  /**
   * Created on first request and shared by all later callers.
   */
  public static ParameterEditor getParameterEditor()
  {
    if (parameterEditor2 == null)
    {
      parameterEditor2 = new EmbeddedRecipientParameterEditor();
    }
    return parameterEditor2;
  }
  
  /**
   * Pairs the extracted recipient with the content to store back on the message.
   */
  private static class RecipientAndContent
  {
    public String recipient;
    
    public byte[] content;
    
    public RecipientAndContent(String recipient, byte[] content)
    {
      this.recipient = recipient;
      this.content = content;
    }
  }
  
  /**
   * Holds keywords, default markers, the message type and error texts, filled once by the static
   * block below.
   */
  private static final String[] strings2;
  
  // Decodes the packed string table: each chunk is XORed with a block key and a rotating seven-value table
  static
  {
    String[] decoded = new String[16];
    int count = 0;
    String packed = "";
    int packedLength = packed.length();
    char chunkLength = '1';
    int offset = -1;
    int key = 81;
    boolean secondBlock = false;
    while (true)
    {
      offset++;
      char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
      int pos = 0;
      do
      {
        int mask;
        switch (pos % 7)
        {
          case 0:
            mask = 106;
            break;
          case 1:
            mask = 97;
            break;
          case 2:
            mask = 74;
            break;
          case 3:
            mask = 83;
            break;
          case 4:
            mask = 95;
            break;
          case 5:
            mask = 90;
            break;
          default:
            mask = 52;
            break;
        }
        chars[pos] = (char) (chars[pos] ^ (key ^ mask));
        pos++;
      } while (pos < chars.length);
      
      decoded[count++] = new String(chars).intern();
      
      // The character after each chunk gives the next chunk's length; once the first block runs
      // out, decoding restarts on a second block with its own key and first length.
      if ((offset += chunkLength) < packedLength)
      {
        chunkLength = packed.charAt(offset);
        continue;
      }
      if (secondBlock)
      {
        break;
      }
      packed = "";
      packedLength = packed.length();
      chunkLength = 'E';
      offset = -1;
      key = 47;
      secondBlock = true;
    }
    
    strings2 = decoded;
  }
}
