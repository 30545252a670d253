package nz.co.aldazo.hms2.processor;

import java.io.FileNotFoundException;
import java.io.Reader;
import java.util.List;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.events.XMLEvent;

public class XMLStreamParser {

    private static final String EMPTY = "";
    private static final String nameSuffix;
    private static final String emptyTail = "";
    private static final String textPrefix;

    private XMLStreamReader reader;
    private String matchedName = EMPTY;

    //region Public Methods
    public String getXMLWithExcludedSections(List<String> sectionsToExclude) throws Exception {
        StringBuilder xmlBuilder = new StringBuilder();
        int mode = MessageProcessor.getMode();
        boolean outputEnabled = true;

        xmlBuilder.append(strings[6]);

        while (reader.hasNext()) {
            outputEnabled = processEvent(sectionsToExclude, xmlBuilder, outputEnabled);

            if (mode != 0) {
                break;
            }
        }

        try {
            if (!matchedName.isEmpty()) {
                throw new XMLStreamException(strings[4] + matchedName + strings[3]);
            }
        } catch (Exception e) {
            throw propagate(e);
        }
        return xmlBuilder.toString();
    }

    public XMLStreamParser(Reader reader) throws FileNotFoundException, XMLStreamException {
        this.reader = createReader(reader);
    }
    //endregion

    //region Private Methods
    private boolean processEvent(List<String> sectionsToExclude, StringBuilder xmlBuilder, boolean outputEnabled) throws XMLStreamException {
        int event = reader.next();

        if (matchAnySection(sectionsToExclude, event)) {
            outputEnabled = false;
            xmlBuilder.append(EMPTY).append(matchedName).append(strings[5]);
        }

        if (outputEnabled) {
            appendEvent(xmlBuilder, event);
        }

        if (isEndElementMatch(matchedName, event)) {
            matchedName = EMPTY;
            outputEnabled = true;
        }

        return outputEnabled;
    }

    private String buildStartTagContent() throws XMLStreamException {
        if (!reader.isStartElement()) {
            return EMPTY;
        }

        StringBuilder sb = new StringBuilder();

        sb.append(buildNamespaces());
        sb.append(buildAttributes());

        return sb.toString();
    }

    private String buildAttributes() {
        int mode = MessageProcessor.getFlagValue();

        StringBuilder attributesBuilder = new StringBuilder();
        int attributeCount = reader.getAttributeCount();

        for (int index = 0; index < attributeCount; index++) {
            String attributePrefix = reader.getAttributePrefix(index);
            String attributeName = reader.getAttributeLocalName(index);
            String attributeValue = reader.getAttributeValue(index);

            attributesBuilder.append(formatAttribute(attributePrefix, attributeName, attributeValue));

            if (mode == 0) {
                break;
            }
        }

        return attributesBuilder.toString();
    }

    private String buildNamespaces() {
        int mode = MessageProcessor.getFlagValue();

        StringBuilder namespaceBuilder = new StringBuilder();
        int namespaceCount = reader.getNamespaceCount();

        for (int index = 0; index < namespaceCount; index++) {
            String namespacePrefix = formatNamespacePrefix(index);
            String namespaceURI = reader.getNamespaceURI(index);

            namespaceBuilder.append(formatNamespace(namespacePrefix, namespaceURI));

            if (mode == 0) {
                break;
            }
        }

        return namespaceBuilder.toString();
    }

    private String formatNamespacePrefix(int i) {
        String prefix = reader.getNamespacePrefix(i);

        if (prefix == null) {
            return EMPTY;
        } else {
            return EMPTY + prefix;
        }
    }

    private String formatAttribute(String prefix, String name, String value) {
        if (prefix != null && !prefix.isEmpty()) {
            return " " + prefix + EMPTY + name + strings[11] + value + emptyTail;
        } else {
            return " " + name + strings[11] + value + emptyTail;
        }
    }

    private String formatNamespace(String prefix, String uri) {
        return new StringBuilder().append(strings[9]).append(prefix).append(strings[7]).append(uri).append(emptyTail).toString();
    }

    private boolean isStartElementMatch(String elementName, int event) {
        return event == XMLEvent.START_ELEMENT && hasLocalName(elementName);
    }

    private boolean isEndElementMatch(String elementName, int event) {
        return event == XMLEvent.END_ELEMENT && hasLocalName(elementName);
    }

    private boolean hasLocalName(String elementName) {
        return reader.hasName() && reader.getLocalName().equals(elementName);
    }

    private boolean matchAnySection(List<String> sectionsToExclude, int event) {
        int mode = MessageProcessor.getMode();

        for (String sectionName : sectionsToExclude) {

            if (isStartElementMatch(sectionName, event)) {
                matchedName = sectionName;
                return true;
            }

            if (mode != 0) {
                break;
            }

        }
        return false;
    }

    private XMLStreamReader createReader(Reader reader) throws XMLStreamException {
        XMLInputFactory inputFactory = XMLInputFactory.newInstance();

        inputFactory.setProperty(strings[10], Boolean.FALSE);
        inputFactory.setProperty(strings[8], false);

        return inputFactory.createXMLStreamReader(reader);
    }

    private void appendEvent(StringBuilder xmlBuilder, int event) throws XMLStreamException {
        int mode = MessageProcessor.getFlagValue();

        if (reader.hasText()) {
            xmlBuilder.append(reader.getText());

            if (mode != 0)
                return;
        }

        if (!reader.hasName()) {
            return;
        }

        String localName = reader.getLocalName();
        String startTagContent = buildStartTagContent();

        if (event == XMLEvent.END_ELEMENT) {
            xmlBuilder.append(strings[0]);

            if (mode == 0)
                xmlBuilder.append(EMPTY);
        } else {
            xmlBuilder.append(EMPTY);
        }

        if (startTagContent.isEmpty()) {
            xmlBuilder.append(localName).append(EMPTY);

            if (mode != 0)
                return;
        }

        xmlBuilder.append(localName).append(startTagContent).append(EMPTY);
    }

    private static Exception propagate(Exception e) {
        return e;
    }

    // Inline string reconstruction
    private static final String[] strings;

    static {
        String[] decoded = new String[12];

        int outParseIndex = 0;

        String txt = "";

        int strTmpLen = txt.length();

        char end = '\u0002';

        int i = -1;

        int internalFlag = 63;

        // The table is stored in two encoded parts, each with its own key
        boolean secondPart = false;

        G_outer:
        while (true) {

            i++;

            char[] arr = txt.substring(i, i + end).toCharArray();
            int internalLen = arr.length;
            int k = 0;

            do {

                int reg;

                switch (k % 7) {
                    case 0:
                        reg = 3;
                        break;

                    case 1:
                        reg = 53;
                        break;

                    case 2:
                        reg = 10;
                        break;

                    case 3:
                        reg = 49;
                        break;

                    case 4:
                        reg = 117;
                        break;

                    case 5:
                        reg = 54;
                        break;

                    default:
                        reg = 34;
                        break;
                }

                arr[k] = (char) (arr[k] ^ (internalFlag ^ reg));
                k++;

            } while (k < internalLen);

            String resultStr = new String(arr).intern();

            decoded[outParseIndex++] = resultStr;

            i += end;

            if (i < strTmpLen) {
                end = txt.charAt(i);
                continue G_outer;
            }

            if (secondPart) {
                break;
            }

            txt = "";
            strTmpLen = txt.length();
            end = '\u001b';
            i = -1;
            internalFlag = 38;
            secondPart = true;
        }

        strings = decoded;
        textPrefix = strings[2];
        nameSuffix = strings[1];
    }

}
