/*
 * Reads a message header from a URL by resolving it to a local file through the FileHandler,
 * streaming that file through an XMLStreamParser, and returning the XML bytes with the sections
 * listed by excludedSections removed. The static block fills stringTable, which supplies both the
 * excluded section name and the error message prefix. Any failure while resolving, opening or
 * parsing is wrapped in a MessageStoreException.
 */
package nz.co.aldazo.hms2.processor;

import java.io.FileReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import nz.co.aldazo.hms2.exception.MessageStoreException;
import nz.co.aldazo.hms2.processor.dataaccess.FileHandler;

public class XMLMessageSectionExtractor extends AbstractMessageSectionExtractor implements IMessageSectionExtractor {
    /**
     * Maps each URL to a file on disk; the constructor takes it from the caller.
     */
    private final FileHandler fileHandler;
    private static final String[] stringTable;

    static {
        // decode the string table from its packed form
        String[] strings = new String[2];
        // Each segment's chars are XORed with key ^ one of seven masks picked by index % 7, and
        // the char after a segment gives the next segment's length; the first length is the char
        // constant below.
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        int segmentLength = 'G';
        int position = -1;
        int key = 116;
        while (true) {
            position++;
            char[] chars = packed.substring(position, position + segmentLength).toCharArray();
            int index = 0;
            do {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 57;
                        break;
                    case 1:
                        mask = 57;
                        break;
                    case 2:
                        mask = 108;
                        break;
                    case 3:
                        mask = 114;
                        break;
                    case 4:
                        mask = 109;
                        break;
                    case 5:
                        mask = 36;
                        break;
                    default:
                        mask = 48;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            } while (index < chars.length);
            strings[count++] = new String(chars).intern();
            if ((position += segmentLength) < packedLength) {
                segmentLength = packed.charAt(position);
                continue;
            }
            break;
        }
        stringTable = strings;
    }

    public XMLMessageSectionExtractor(FileHandler fileHandler) {
        this.fileHandler = fileHandler;
    }

    @Override
    protected byte[] readHeaderFromUrl(URL url) throws MessageStoreException {
        // Declared outside the try so the error message can include the path, which stays empty if
        // resolving the URL fails.
        String path = "";
        try {
            path = fileHandler.getFileFromUrl(url).getAbsolutePath();
            // try-with-resources closes the reader whether parsing returns or throws.
            try (FileReader fileReader = new FileReader(path)) {
                XMLStreamParser parser = new XMLStreamParser(fileReader);
                // getBytes encodes with the platform default charset.
                return parser.getXMLWithExcludedSections(excludedSections()).getBytes();
            }
        } catch (Exception e) {
            throw new MessageStoreException(stringTable[0] + path, e);
        }
    }

    /**
     * Builds a new one-element list on each call, so callers can't change the exclusions for later
     * reads.
     */
    private List<String> excludedSections() {
        List<String> section = new ArrayList<>();
        section.add(stringTable[1]);
        return section;
    }

}
