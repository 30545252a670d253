/*
 * Builds a message's identification and field representations from an XML meta-information stream.
 * The constructor parses the stream with dom4j, hands each recognised child of the root element to
 * MessageIdentification or MessageFields, and then checks that response messages carry the
 * required fields. The stream is closed whether construction succeeds or fails. Message texts and
 * element names come from a string table that a static initialiser builds when the class loads.
 */
package nz.co.aldazo.hms2.processor.xmlMetaInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Iterator;

import nz.co.aldazo.hms2.Debug;
import nz.co.aldazo.hms2.Log;
import nz.co.aldazo.hms2.exception.ConstructionException;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * An XML message meta-information descriptor.
 */
public class XMLMessageMetaInfoDescriptor
{
    /**
     * Set from the matching root child element during construction; it must be present, or
     * validation fails and construction is aborted.
     */
    private MessageIdentification messageIdentification;
    /**
     * Needed only when the identification marks a response message; otherwise it may stay null.
     */
    private MessageFields messageFields;

    /**
     * Instantiates an XML message meta-information descriptor.
     *
     * @param messageMetaInfoInputStream a stream containing the meta-information in XML form.
     */
    public XMLMessageMetaInfoDescriptor(InputStream messageMetaInfoInputStream)
    {
        try
        {
            // Any exception from parsing, element handling or validation is wrapped into a
            // ConstructionException so that callers see a single failure type.
            try
            {
                SAXReader reader = new SAXReader();
                reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                // With both external-entity features off, any entity or DTD the reader still asks
                // to resolve gets empty content, so parsing reads only the given stream.
                reader.setEntityResolver(new EntityResolver()
                {
                    public InputSource resolveEntity(String publicId, String systemId)
                    {
                        return new InputSource(new StringReader(""));
                    }
                });
                Document metaDocument = reader.read(messageMetaInfoInputStream);
                Element rootElement = metaDocument.getRootElement();

                // Each child is checked by name, ignoring case; if two children match the same
                // name, the later one replaces the earlier.
                for (Iterator itr = rootElement.elementIterator(); itr.hasNext(); )
                {
                    Element currentElement = ( Element ) itr.next();
                    if (currentElement.getName().equalsIgnoreCase(strings[2]))
                    {
                        messageIdentification = new MessageIdentification(currentElement);
                    }
                    else if (currentElement.getName().equalsIgnoreCase(strings[4]))
                    {
                        messageFields = new MessageFields(currentElement);
                    }
                    else if (Debug.isDebugMode(this))
                    {
                        // Unrecognised children are ignored, and their names are logged only in
                        // debug mode.
                        Log.getDefaultDebugLog().log(strings[5] + currentElement.getName());
                    }
                }

                // Runs only after every child has been seen, so both fields hold their final
                // values.
                validateResponse();
            }
            catch (Exception e)
            {
                throw new ConstructionException(strings[3], e);
            }
        }
        catch (Throwable t)
        {
            // On failure the stream is closed before the original throwable is rethrown, and a
            // close error is only logged so that it cannot hide the construction failure.
            try
            {
                messageMetaInfoInputStream.close();
            }
            catch (IOException ioe)
            {
                if (Debug.isDebugMode(this))
                {
                    Log.getDefaultDebugLog().log(strings[7], ioe);
                }
            }
            throw t;
        }

        try
        {
            // On success a close error is only logged, and the descriptor is still returned fully
            // built.
            messageMetaInfoInputStream.close();
        }
        catch (IOException ioe)
        {
            if (Debug.isDebugMode(this))
            {
                Log.getDefaultDebugLog().log(strings[1], ioe);
            }
        }
    }

    /**
     * Throws unless a response message has both a responded-to message id and an acknowledgement
     * code; non-response messages pass without messageFields being read.
     */
    private void validateResponse()
    {
        if (messageIdentification.isResponseMessage())
        {
            if (messageFields.getResponseToMessageId() == null)
            {
                throw new ConstructionException(strings[0]);
            }

            if (messageFields.getAcknowledgementCode() == null)
            {
                throw new ConstructionException(strings[6]);
            }
        }
    }

    /**
     * Obtains a representation of this message's message fields.
     *
     * @return A representation of this message's message fields.
     */
    public MessageFields getMessageFields()
    {
        return messageFields;
    }

    /**
     * Sets a representation of this message's message fields.
     *
     * @param messageFields a representation of this message's message fields.
     */
    public void setMessageFields(MessageFields messageFields)
    {
        this.messageFields = messageFields;
    }

    /**
     * Obtains a representation of this messages identification fields.
     *
     * @return A representation of this message's identification fields.
     */
    public MessageIdentification getMessageIdentification()
    {
        return messageIdentification;
    }

    /**
     * Sets a representation of this message's identification fields.
     *
     * @param messageIdentification a representation of this message's identification fields.
     */
    public void setMessageIdentification(MessageIdentification messageIdentification)
    {
        this.messageIdentification = messageIdentification;
    }

    /**
     * Holds eight entries, filled in order by the static initialiser below.
     */
    private static final String[] strings;

    // Decodes the encoded string table used by this class.
    static
    {
        String[] decoded = new String[8];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        // The first chunk's length is the char value of 'K', 75; each later chunk is preceded by a
        // one-char length.
        char chunkLength = 'K';
        int position = -1;
        int key = 34;
        boolean lastBlock = false;
        while (true)
        {
            // Skips the length char; on the first pass this moves position from -1 to 0.
            position++;
            char[] chars = data.substring(position, position + chunkLength).toCharArray();
            int index = 0;
            do
            {
                int mask;
                // The mask cycles through seven constants by index; for example, index 8 gives 8 %
                // 7 = 1, mask 108, and with key 34 each char is XORed with 34 ^ 108 = 78.
                switch (index % 7)
                {
                    case 0:
                        mask = 88;
                        break;
                    case 1:
                        mask = 108;
                        break;
                    case 2:
                        mask = 121;
                        break;
                    case 3:
                        mask = 18;
                        break;
                    case 4:
                        mask = 100;
                        break;
                    case 5:
                        mask = 31;
                        break;
                    default:
                        mask = 8;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            }
            while (index < chars.length);

            // Entries are interned, and count runs on across both passes, so the second pass fills
            // the slots after the first.
            decoded[count++] = new String(chars).intern();
            position += chunkLength;
            // After a chunk, position points at the next length char, if any; otherwise the pass
            // ends.
            if (position < dataLength)
            {
                chunkLength = data.charAt(position);
                continue;
            }
            if (lastBlock)
            {
                break;
            }
            // The second and final pass restarts with new data and key 15; when it ends, lastBlock
            // stops the loop.
            data = "";
            dataLength = data.length();
            chunkLength = 'K';
            position = -1;
            key = 15;
            lastBlock = true;
        }
        strings = decoded;
    }
}
