package nz.co.aldazo.hms2.processor.xmlMetaInfo;

import org.dom4j.Element;

/**
 * The field part of an XML message meta-information descriptor: for each field
 * of the message header, the XPath (relative to the message root, with the
 * prefix <code>m</code> bound to the target namespace) of the element holding it.
 * A field the messages don't have is left out and is null here.
 * <pre>
 * &lt;MessageFields&gt;
 *   &lt;Sender&gt;m:Header/m:Sender&lt;/Sender&gt;
 *   ...
 * &lt;/MessageFields&gt;
 * </pre>
 */
public class MessageFields
{
    private final String sendingApplication;
    private final String sender;
    private final String receivingApplication;
    private final String recipient;
    private final String creationDateTime;
    private final String messageId;
    private final String processingId;
    private final String responseToMessageId;
    private final String acknowledgementCode;
    private final String businessTxId;
    private final String errorText;

    /**
     * Each path is the trimmed text of the first child of that name. A missing child gives null
     * and an empty one gives "", and MetaInfo treats both as a field the message doesn't have.
     */
    public MessageFields(Element element)
    {
        sendingApplication = element.elementTextTrim("SendingApplication");
        sender = element.elementTextTrim("Sender");
        receivingApplication = element.elementTextTrim("ReceivingApplication");
        recipient = element.elementTextTrim("Recipient");
        creationDateTime = element.elementTextTrim("CreationDateTime");
        messageId = element.elementTextTrim("MessageId");
        processingId = element.elementTextTrim("ProcessingId");
        responseToMessageId = element.elementTextTrim("ResponseToMessageId");
        acknowledgementCode = element.elementTextTrim("AcknowledgementCode");
        businessTxId = element.elementTextTrim("BusinessTxId");
        errorText = element.elementTextTrim("ErrorText");
    }

    public String getSendingApplication()
    {
        return sendingApplication;
    }

    public String getSender()
    {
        return sender;
    }

    public String getReceivingApplication()
    {
        return receivingApplication;
    }

    public String getRecipient()
    {
        return recipient;
    }

    public String getCreationDateTime()
    {
        return creationDateTime;
    }

    public String getMessageId()
    {
        return messageId;
    }

    public String getProcessingId()
    {
        return processingId;
    }

    public String getResponseToMessageId()
    {
        return responseToMessageId;
    }

    public String getAcknowledgementCode()
    {
        return acknowledgementCode;
    }

    public String getBusinessTxId()
    {
        return businessTxId;
    }

    public String getErrorText()
    {
        return errorText;
    }
}
