package nz.co.aldazo.hms2.processor.hl7;

import com.orion.symphonia3.MessageElement;
import com.orion.symphonia3.ValidationErrorCollection;

import nz.co.aldazo.hms2.exception.HMSException;

/**
 * Base of the HL7 negative acknowledgements: fills the MSA and ERR segments of an
 * acknowledgement message for an original message, from an error text or from the
 * errors found when the original was validated. Subclasses know the layout of
 * those segments in their HL7 version.
 */
public abstract class HL7NackMessageBase {

    private static HMSException[] errorFlags;

    private final MessageElement original;

    private final MessageElement acknowledgement;

    public HL7NackMessageBase(MessageElement original, MessageElement acknowledgement) {
        this.original = original;
        this.acknowledgement = acknowledgement;
    }

    public static HMSException[] getErrorFlags() {
        return errorFlags;
    }

    public MessageElement getOriginal() {
        return original;
    }

    public MessageElement getAcknowledgement() {
        return acknowledgement;
    }

    abstract void populateERR(String text);

    abstract void populateERR(ValidationErrorCollection errors);

    abstract void populateMSA(String ack);

    abstract void populateMSA(ValidationErrorCollection errors);

    /**
     * Fills the acknowledgement for an error text.
     *
     * @return the acknowledgement message
     */
    public MessageElement createNack(String text) {
        // MSA is filled before ERR in both forms.
        populateMSA(text);
        populateERR(text);
        return acknowledgement;
    }

    /**
     * Fills the acknowledgement for the errors found in the original message.
     *
     * @return the acknowledgement message
     */
    public MessageElement createNack(ValidationErrorCollection errors) {
        populateMSA(errors);
        populateERR(errors);
        return acknowledgement;
    }

    /**
     * @return the errors as one text, "; " between them
     */
    String describeErrors(ValidationErrorCollection errors) {
        // An empty collection gives an empty text. Two errors give "path1: error1; path2: error2".
        StringBuilder text = new StringBuilder();
        for (int index = 0; index < errors.count(); index++) {
            if (index > 0) {
                text.append("; ");
            }
            text.append(errors.item(index).getPath()).append(": ").append(errors.item(index).getError());
        }
        return text.toString();
    }

    /**
     * Shortens an encoded value to the given length, keeping its last characters
     * (a closing text) and cutting no escape sequence in two.
     *
     * @param encoded the encoded value
     * @param maxLength the length allowed
     * @param keepLength how many characters at the end to keep
     * @return the shortened value
     */
    String truncateEncoded(String encoded, int maxLength, int keepLength) {
        if (encoded.length() <= maxLength) {
            return encoded;
        }
        // Room for the head after the kept tail: length 100, maxLength 80 and keepLength 10 give a
        // head of 70. keepLength must not exceed maxLength, or substring throws.
        int cut = maxLength - keepLength;
        int escapes = 0;
        for (int index = 0; index < cut; index++) {
            if (encoded.charAt(index) == '\\') {
                escapes++;
            }
        }
        // An odd number of backslashes before the cut means it falls inside an escape sequence
        // such as \F\. The head then ends just before the backslash that opens it, leaving the
        // result shorter than maxLength.
        if (escapes % 2 != 0) {
            cut = encoded.lastIndexOf('\\', cut - 1);
        }
        return encoded.substring(0, cut) + encoded.substring(encoded.length() - keepLength);
    }
}
