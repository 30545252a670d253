/*
 * JAXB binding for a message header: four Address elements for the sending and receiving
 * application and facility, then creation time, message ID, business transaction ID, message type
 * and processing ID, in propOrder sequence. Elements absent from the XML leave their fields null,
 * which is why populateMessageProxy checks each getter before using it.
 */
package nz.co.aldazo.hms2.processor.hdocs;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Each propOrder entry must match a field name exactly; a mismatch makes JAXBContext creation
 * fail.
 */
@XmlType(propOrder = { "sendingApplication", "sendingFacility", "receivingApplication", "receivingFacility", "creationDateTime", "messageID", "businessTransactionID", "messageType", "processingID" })
public class Header {
    @XmlElement(name = "SendingApplication")
    Address sendingApplication;

    @XmlElement(name = "SendingFacility")
    Address sendingFacility;

    @XmlElement(name = "ReceivingApplication")
    Address receivingApplication;

    @XmlElement(name = "ReceivingFacility")
    Address receivingFacility;

    // Kept as raw text; MessageHeaderInfoUtil parses it later with its own date pattern.
    @XmlElement(name = "CreationDateTime")
    String creationDateTime;

    @XmlElement(name = "MessageID")
    String messageID;

    @XmlElement(name = "BusinessTransactionID")
    String businessTransactionID;

    @XmlElement(name = "MessageType")
    MessageType messageType;

    @XmlElement(name = "ProcessingID")
    String processingID;

    public Address getSendingApplication() {
        return sendingApplication;
    }

    public Address getSendingFacility() {
        return sendingFacility;
    }

    public Address getReceivingApplication() {
        return receivingApplication;
    }

    public Address getReceivingFacility() {
        return receivingFacility;
    }

    public String getCreationDateTime() {
        return creationDateTime;
    }

    public String getMessageID() {
        return messageID;
    }

    public String getBusinessTransactionID() {
        return businessTransactionID;
    }

    public MessageType getMessageType() {
        return messageType;
    }

    public String getProcessingID() {
        return processingID;
    }
}
