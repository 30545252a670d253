/*
 * Stamps outgoing messages with a message type and, by default, a message ID built from the file
 * name and the current time, and builds positive acknowledgements for received messages. The
 * constructor reads the processor parameters once and fixes how IDs are made; doProcess then calls
 * setMessageID for each message that is not itself a response. doCreateAcknowledgement builds a
 * reply whose sender and recipient are swapped and runs it back through process. Both date
 * formatters are held per instance and are set to null by clear.
 */
package nz.co.aldazo.hms2.processor;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import nz.co.aldazo.hms2.Debug;
import nz.co.aldazo.hms2.DotNetNaming;
import nz.co.aldazo.hms2.exception.ProcessingException;
import nz.co.aldazo.hms2.messaging.AcknowledgementProxy;
import nz.co.aldazo.hms2.messaging.MessageProxy;
import nz.co.aldazo.hms2.messaging.MessageSpec;

public class GenericMessageProcessor extends MessageProcessor {
    public GenericMessageProcessor(MessageSpec spec) {
        super(spec);
        dateFormat = new SimpleDateFormat(stringTable[10]);
        messageIdFormat = new SimpleDateFormat(stringTable[14]);
        // Only the first processor parameter is read, compared ignoring case; a null or empty
        // array, or a null first entry, leaves filename-derived IDs switched on.
        String[] parameters = spec.getProcessorParameters();
        if (parameters != null && parameters.length > 0 && parameters[0] != null
                && parameters[0].equalsIgnoreCase(stringTable[2])) {
            messageIDFromFilename = false;
        } else {
            messageIDFromFilename = true;
        }
    }

    /**
     * When messageIDFromFilename is false the message keeps whatever ID it already has.
     */
    protected void setMessageID(MessageProxy transferMessage) {
        if (messageIDFromFilename) {
            String e = messageIdFormat.format(new Date());
            String s = transferMessage.getFilename() + ORIGINATING_MESSAGE + e + ORIGINATING_MESSAGE;
            // The ID is held to 64 characters by cutting only the file name part: if s is 80
            // characters long, the excess is 16 and the file name loses its last 16 characters,
            // giving exactly 64. A file name shorter than the excess gives a negative x, and
            // substring then throws StringIndexOutOfBoundsException.
            if (s.length() > 64) {
                int x = transferMessage.getFilename().length() - (s.length() - 64);
                s = transferMessage.getFilename().substring(0, x) + ORIGINATING_MESSAGE + e + ORIGINATING_MESSAGE;
            }
            transferMessage.setMessageID(s);
        }
    }

    /**
     * Both formatters are used by setMessageID and doCreateAcknowledgement, so after clear those
     * paths reach a null formatter.
     */
    @Override
    public void clear() {
        dateFormat = null;
        messageIdFormat = null;
    }

    @Override
    public void doProcess(MessageProxy transferMessage) throws ProcessingException {
        // A message with responseTo set, such as the acknowledgement built below, passes through
        // with its type and ID unchanged.
        if (transferMessage.getResponseTo() != null) {
            return;
        }
        transferMessage.setMessageType(stringTable[11]);
        setMessageID(transferMessage);
    }

    @Override
    public void doDeprocess(MessageProxy message) throws ProcessingException {
    }

    @Override
    public void readMessageHeader(MessageProxy message) {
    }

    @Override
    protected AcknowledgementProxy doCreateAcknowledgement(MessageProxy originatingMessage) throws ProcessingException {
        try {
            // The acknowledgement travels the other way, so the original recipient becomes its
            // sender and the original sender its recipient.
            String fromDotNetName = DotNetNaming.fromDotNetName(originatingMessage.getRecipient());
            String fromDotNetName2 = DotNetNaming.fromDotNetName(originatingMessage.getSender());
            String applicationType = originatingMessage.getApplicationType()
                    + stringTable[9];
            String format = dateFormat.format(new Date());
            String filename = originatingMessage.getFilename();
            // The acknowledgement's file name comes from the originating one: "report.txt" keeps
            // "report" and takes a fixed ending, a name with no dot has an ending appended, and a
            // missing name is replaced by a fixed name.
            if (filename == null) {
                filename = stringTable[5];
            } else {
                // Replaces the extension of the originating file name, or appends one.
                int lastIndexOf = filename.lastIndexOf('.');
                if (lastIndexOf == -1) {
                    filename = filename + stringTable[6];
                } else {
                    filename = filename.substring(0, lastIndexOf) + stringTable[0];
                }
            }
            // Falls back to "\n" when the system property is not set.
            String lineSeparator = System.getProperty(stringTable[15]);
            if (lineSeparator == null) {
                lineSeparator = "\n";
            }
            // The body uses the originating file name unchanged, not the renamed one above.
            String content = stringTable[13] + fromDotNetName2 + ORIGINATING_MESSAGE
                    + applicationType
                    + stringTable[7] + fromDotNetName + ORIGINATING_MESSAGE + fromDotNetName2
                    + ORIGINATING_MESSAGE + format + lineSeparator + stringTable[12]
                    + originatingMessage.getFilename();
            // getBytes with no argument encodes with the platform's default charset, so the bytes
            // can differ between machines.
            byte bytes[] = content.getBytes();
            AcknowledgementProxy message1 = new AcknowledgementProxy();
            message1.setSender(originatingMessage.getRecipient());
            message1.setRecipient(originatingMessage.getSender());
            message1.setContent(bytes);
            message1.setContentSize(bytes.length);
            message1.setApplicationType(originatingMessage.getApplicationType());
            message1.setMessageType(stringTable[8]);
            message1.setFilename(filename);
            message1.setResponseTo(originatingMessage.getMessageID());
            // Acknowledgement is switched off so that the acknowledgement is not itself
            // acknowledged; compression and encryption follow the originating message.
            message1.setAcknowledgementEnabled(false);
            message1.setCompressionEnabled(originatingMessage.isCompressionEnabled());
            message1.setEncryptionEnabled(originatingMessage.isEncryptionEnabled());
            message1.setAcknowledgementType(1);
            // The acknowledgement runs through process before it is returned.
            process(message1);
            return message1;
        } catch (Exception exception) {
            if (Debug.isDebugMode(this)) {
                Debug.debug(stringTable[4], exception);
            }
            throw new ProcessingException(stringTable[1], exception);
        }
    }

    @Override
    protected AcknowledgementProxy doCreateNegativeAcknowledgement(MessageProxy originatingMessage, Exception e) {
        return null;
    }

    @Override
    protected AcknowledgementProxy doCreateRawOutgoingNegativeAcknowledgement(MessageProxy originatingMessage,
            Exception e) throws ProcessingException {
        return null;
    }

    public static String getParameterOption() {
        return stringTable[3];
    }

    /**
     * One editor instance is created on the first call and then returned on every later call.
     */
    public static ParameterEditor getParameterEditor() {
        if (parameterEditor == null) {
            parameterEditor = new SingleRecipientParameterEditor();
        }
        return parameterEditor;
    }

    /**
     * The parameter editor for the message processor.
     */
    private static ParameterEditor parameterEditor;

    /**
     * Set once in the constructor: true unless the first processor parameter matches the table
     * entry checked there.
     */
    protected boolean messageIDFromFilename;

    protected static final String ORIGINATING_MESSAGE = "";

    protected static final String ACKNOWLEDGEMENT_MESSAGE = "";

    protected DateFormat dateFormat;

    private DateFormat messageIdFormat;

    static private final String[] stringTable;

    static {
        // Decodes the string table: each chunk is followed by the length of the
        // next one and its characters are XOR-masked.
        String[] strings = new String[16];
        int index = 0;
        String string = "";
        int j = string.length();
        int c = 4;
        int key = 56;
        boolean lastPart = false;
        int i = -1;
        while (true) {
            i++;
            char[] ac = string.substring(i, i + c).toCharArray();
            int l = 0;
            do {
                int mask;
                switch (l % 7) {
                case 0:
                    mask = 19;
                    break;
                case 1:
                    mask = 82;
                    break;
                case 2:
                    mask = 36;
                    break;
                case 3:
                    mask = 21;
                    break;
                case 4:
                    mask = 97;
                    break;
                case 5:
                    mask = 18;
                    break;
                default:
                    mask = 101;
                    break;
                }
                ac[l] = (char) (ac[l] ^ (key ^ mask));
                l++;
            } while (l < ac.length);
            strings[index++] = new String(ac).intern();
            i += c;
            if (i < j) {
                c = string.charAt(i);
            } else if (!lastPart) {
                string = "";
                j = string.length();
                c = '\f';
                key = 89;
                lastPart = true;
                i = -1;
            } else {
                break;
            }
        }
        stringTable = strings;
    }

}
