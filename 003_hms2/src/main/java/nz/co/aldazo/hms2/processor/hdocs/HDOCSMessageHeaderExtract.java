package nz.co.aldazo.hms2.processor.hdocs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;

import javax.xml.bind.JAXBException;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import net.zalnoren.common.lang.StringUtils;

import nz.co.aldazo.hms2.Debug;
import nz.co.aldazo.hms2.exception.MessageStoreException;
import nz.co.aldazo.hms2.processor.AbstractMessageSectionExtractor;
import nz.co.aldazo.hms2.processor.dataaccess.FileHandler;

/*
 *  This class encapsulates the processing needed to read a HMS2 HDOCS message file
 *  and extract the message header portion of it, and produce a JAXB MessageHeaderInfo
 *  object containing the result.
 */
public class HDOCSMessageHeaderExtract extends AbstractMessageSectionExtractor {
    private static final String[] STRINGS;

    // Decodes the class's string table
    static {
        String[] decoded = new String[47];
        int count = 0;
        String data = "";
        int dataLength = ""
                .length();
        char chunkLength = '\u000b';
        int position = -1;
        int key = 89;
        boolean secondPart = false;
        while (true) {
            String chunk = data.substring(++position, position + chunkLength);
            char[] chars = chunk.toCharArray();
            int index = 0;
            do {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 99;
                        break;
                    case 1:
                        mask = 71;
                        break;
                    case 2:
                        mask = 123;
                        break;
                    case 3:
                        mask = 14;
                        break;
                    case 4:
                        mask = 42;
                        break;
                    case 5:
                        mask = 9;
                        break;
                    default:
                        mask = 9;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            } while (index < chars.length);
            decoded[count++] = new String(chars).intern();
            if ((position += chunkLength) < dataLength) {
                chunkLength = data.charAt(position);
                continue;
            }
            if (secondPart) {
                break;
            }
            secondPart = true;
            data = "";
            dataLength = ""
                    .length();
            chunkLength = '\u001b';
            position = -1;
            key = 28;
        }
        STRINGS = decoded;
    }

    @Override
    protected byte[] readHeaderFromUrl(URL url) throws MessageStoreException {
        File file = null;

        try {
            file = new FileHandler().getFileFromUrl(url);

            MessageHeaderInfo info = parseHeaderFile(file);

            MessageHeaderInfoUtil headerInfoUtil = new MessageHeaderInfoUtil();
            byte[] headerDocument = headerInfoUtil.fromMessageHeaderInfo(info);
            return headerDocument;
        } catch (IOException | XMLStreamException | JAXBException ex) {
            throw new MessageStoreException(STRINGS[27] + (file != null ? file.getAbsolutePath() : ""), ex);
        }
    }

    private MessageHeaderInfo parseHeaderFile(File file) throws IOException, XMLStreamException {
        try (FileInputStream fileInputStream = new FileInputStream(file)) {
            XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
            xmlInputFactory.setProperty(STRINGS[31], Boolean.FALSE);
            xmlInputFactory.setProperty(STRINGS[45], Boolean.FALSE);
            XMLEventReader xmlEventReader = xmlInputFactory.createXMLEventReader(fileInputStream);
            MessageHeaderInfo info;
            try {
                info = parseHeader(xmlEventReader);
            } catch (Throwable parseEx) {
                try {
                    xmlEventReader.close();
                } catch (XMLStreamException closeEx) {
                    if (Debug.isDebugMode(getClass())) {
                        Debug.debug(STRINGS[40], closeEx);
                    }
                }
                throw parseEx;
            }
            try {
                xmlEventReader.close();
            } catch (XMLStreamException closeEx) {
                if (Debug.isDebugMode(getClass())) {
                    Debug.debug(STRINGS[14], closeEx);
                }
            }
            return info;
        }
    }

    private MessageHeaderInfo parseHeader(XMLEventReader xmlStreamReader) throws XMLStreamException {

        MessageHeaderInfo mhi = new MessageHeaderInfo();

        while (xmlStreamReader.hasNext()) {
            final XMLEvent event = xmlStreamReader.nextEvent();
            if (event.isStartElement()) {
                parseStartElement(xmlStreamReader, mhi, event);
            }
            if (event.isEndElement()) {
                String name = event.asEndElement().getName().getLocalPart();
                if (isHeaderEnd(mhi, name)) {
                    break;
                }
            }
        }

        return mhi;
    }

    private boolean isHeaderEnd(MessageHeaderInfo mhi, String name) {
        return name.equals(STRINGS[17])
                || name.equals(STRINGS[20]) && !STRINGS[23].equals(mhi.type.toString());
    }

    private void parseStartElement(XMLEventReader xmlStreamReader, MessageHeaderInfo mhi, final XMLEvent event) throws XMLStreamException {
        StartElement startElement = event.asStartElement();
        String localName = startElement.getName().getLocalPart();
        if (localName.equals(STRINGS[43])) {
            mhi.type = Type.PATIENT_DOC;
            return;
        }
        if (localName.equals(STRINGS[25])) {
            mhi.type = Type.MAIL_DOC;
            return;
        }
        if (localName.equals(STRINGS[8])) {
            mhi.type = Type.ACK;
            return;
        }
        if (localName.equals(STRINGS[46])) {
            if (mhi.messageHeader == null) {
                throw new XMLStreamException(STRINGS[22]);
            }
            mhi.acknowledgement = new Acknowledgement();
            return;
        }
        if (localName.equals(STRINGS[28])) {
            if (mhi.type == null) {
                throw new XMLStreamException(STRINGS[15]);
            }
            mhi.messageHeader = new Header();
            return;
        }
        if (localName.equals(STRINGS[11])) {
            requireHeader(mhi, localName);
            Address sendingApplication = readAddress(xmlStreamReader, STRINGS[38]);
            mhi.messageHeader.sendingApplication = sendingApplication;
            return;
        }
        if (localName.equals(STRINGS[13])) {
            requireHeader(mhi, localName);
            Address sendingFacility = readAddress(xmlStreamReader, STRINGS[29]);
            mhi.messageHeader.sendingFacility = sendingFacility;
            return;
        }
        if (localName.equals(STRINGS[9])) {
            requireHeader(mhi, localName);
            Address receivingApplication = readAddress(xmlStreamReader, STRINGS[12]);
            mhi.messageHeader.receivingApplication = receivingApplication;
            return;
        }
        if (localName.equals(STRINGS[6])) {
            requireHeader(mhi, localName);
            Address receivingFacility = readAddress(xmlStreamReader, STRINGS[30]);
            mhi.messageHeader.receivingFacility = receivingFacility;
            return;
        }
        if (localName.equals(STRINGS[35])) {
            requireHeader(mhi, localName);
            String creationDateTime = readElementText(xmlStreamReader, STRINGS[5]);
            mhi.messageHeader.creationDateTime = creationDateTime;
            return;
        }
        if (localName.equals(STRINGS[21])) {
            requireHeader(mhi, localName);
            String messageID = readElementText(xmlStreamReader, STRINGS[2]);
            mhi.messageHeader.messageID = messageID;
            return;
        }
        if (localName.equals(STRINGS[0])) {
            requireHeader(mhi, localName);
            MessageType messageType = readMessageType(startElement, xmlStreamReader, STRINGS[3]);
            mhi.messageHeader.messageType = messageType;
            return;
        }
        if (localName.equals(STRINGS[1])) {
            requireHeader(mhi, localName);
            String processingID = readElementText(xmlStreamReader, STRINGS[44]);
            if (StringUtils.isBlank(processingID)) {
                processingID = "";
            }
            mhi.messageHeader.processingID = processingID;
            return;
        }
        if (localName.equals(STRINGS[36])) {
            requireAcknowledgement(mhi, localName);
            String acknowledgementCode = readElementText(xmlStreamReader, STRINGS[32]);
            mhi.acknowledgement.acknowledgementCode = acknowledgementCode;
            return;
        }
        if (localName.equals(STRINGS[18])) {
            requireAcknowledgement(mhi, localName);
            String originatingMessageID = readElementText(xmlStreamReader, STRINGS[26]);
            mhi.acknowledgement.originatingMessageID = originatingMessageID;
        }
    }

    private void requireHeader(MessageHeaderInfo mhi, String elementName) throws XMLStreamException {
        if (mhi.messageHeader == null) {
            throw new XMLStreamException(STRINGS[42] + elementName + STRINGS[4]);
        }
    }

    private void requireAcknowledgement(MessageHeaderInfo mhi, String elementName) throws XMLStreamException {
        if (mhi.acknowledgement == null) {
            throw new XMLStreamException(STRINGS[37] + elementName + STRINGS[24]);
        }
    }

    private String readElementText(XMLEventReader xmlStreamReader, String elementName) throws XMLStreamException {
        while (xmlStreamReader.hasNext()) {
            XMLEvent event = xmlStreamReader.nextEvent();
            if (event.isCharacters()) {
                return event.asCharacters().getData();
            }
            if (matchesElement(event, elementName)) {
                break;
            }
        }
        return null;
    }

    private MessageType readMessageType(StartElement startElement, XMLEventReader xmlStreamReader, String elementName) throws XMLStreamException {
        MessageType messageType = new MessageType();

        QName version = new QName(STRINGS[7]);
        Attribute versionAttribute = startElement.getAttributeByName(version);
        if (versionAttribute == null) {
            // Fall back to a default when the attribute is absent
            messageType.version = STRINGS[19];
        } else {
            messageType.version = versionAttribute.getValue();
        }

        String description = readElementText(xmlStreamReader, elementName);
        messageType.description = description;

        return messageType;
    }

    private boolean matchesElement(XMLEvent event, String elementName) {
        if (event.isEndElement()) {
            if (event.asEndElement().getName().getLocalPart().equals(elementName)) {
                return true;
            }
            return false;
        }
        if (event.isStartElement()) {
            return true;
        }

        return false;
    }

    private Address readAddress(XMLEventReader xmlStreamReader, String elementName) throws XMLStreamException {
        Address address = new Address();

        while (xmlStreamReader.hasNext()) {
            final XMLEvent event = xmlStreamReader.nextEvent();
            if (event.isStartElement()) {
                String localName = event.asStartElement().getName().getLocalPart();
                if (localName.equals(STRINGS[39])) {
                    String namespaceID = readElementText(xmlStreamReader, STRINGS[34]);
                    address.namespaceID = namespaceID;
                } else if (localName.equals(STRINGS[33])) {
                    String universalID = readElementText(xmlStreamReader, STRINGS[41]);
                    address.universalID = universalID;
                } else if (localName.equals(STRINGS[10])) {
                    String universalIDType = readElementText(xmlStreamReader, STRINGS[16]);
                    address.universalIDType = universalIDType;
                }
            }
            if (event.isEndElement()) {
                EndElement endElement = event.asEndElement();
                if (endElement.getName().getLocalPart().equals(elementName)) {
                    break;
                }
            }
        }

        return address;
    }
}
