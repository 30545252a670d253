/*
 * Tests the truncation helper of the negative acknowledgement base class through a subclass whose
 * populate methods do nothing.
 */
package nz.co.aldazo.hms2.processor.hl7;

import static org.junit.Assert.assertEquals;

import com.orion.symphonia3.MessageElement;
import com.orion.symphonia3.ValidationErrorCollection;

import org.junit.Test;

public class HL7NackMessageBaseTest {

    /** The base alone; the HL7 version's segments are not filled. */
    private static class PlainNack extends HL7NackMessageBase {
        PlainNack(MessageElement original, MessageElement acknowledgement) {
            super(original, acknowledgement);
        }

        /**
         * Empty overrides let the base class be built without filling its ERR or MSA segments.
         */
        void populateERR(String text) { }
        void populateERR(ValidationErrorCollection errors) { }
        void populateMSA(String ack) { }
        void populateMSA(ValidationErrorCollection errors) { }
    }

    /**
     * An ACK message using carriage return between segments, '|' between fields and '^' between
     * components.
     */
    private final MessageElement ack = new MessageElement("ACK", '\r', '|', '^');

    @Test
    public void truncationKeepsTheEndAndCutsNoEscapeSequence() {
        // No original message is needed, since only the truncation helper is used.
        PlainNack nack = new PlainNack(null, ack);
        assertEquals("short", nack.truncateEncoded("short", 10, 2));
        // "short" is within the limit of 10 and stays; "abcdefghijXY" is cut to 7 by keeping its
        // last 2 characters and the first 5, "abcde"; with limit 8 on "abcd\F\ghijXY" a first part
        // of 6 would end inside "\F\", so it drops to "abcd".
        assertEquals("abcdeXY", nack.truncateEncoded("abcdefghijXY", 7, 2));
        // cutting at 6 would split "\F\" in two: the whole sequence goes
        assertEquals("abcdXY", nack.truncateEncoded("abcd\\F\\ghijXY", 8, 2));
    }
}
