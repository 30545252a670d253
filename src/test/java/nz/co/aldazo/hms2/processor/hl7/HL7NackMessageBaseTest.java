package nz.co.aldazo.hms2.processor.hl7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.orion.symphonia3.MessageElement;
import com.orion.symphonia3.ValidationError;
import com.orion.symphonia3.ValidationErrorCollection;

import org.junit.Test;

public class HL7NackMessageBaseTest {

    /** Records what the base asks of its subclass. */
    private static class RecordingNack extends HL7NackMessageBase {
        final StringBuilder calls = new StringBuilder();

        RecordingNack(MessageElement original, MessageElement acknowledgement) {
            super(original, acknowledgement);
        }

        void populateERR(String text) { calls.append("ERR:").append(text).append(';'); }
        void populateERR(ValidationErrorCollection errors) { calls.append("ERR:").append(errors.count()).append(';'); }
        void populateMSA(String ack) { calls.append("MSA:").append(ack).append(';'); }
        void populateMSA(ValidationErrorCollection errors) { calls.append("MSA:").append(describeErrors(errors)).append(';'); }
    }

    private final MessageElement ack = new MessageElement("ACK", '\r', '|', '^');

    @Test
    public void nackFillsMsaThenErrAndIsTheAcknowledgement() {
        RecordingNack nack = new RecordingNack(null, ack);
        ValidationErrorCollection errors = new ValidationErrorCollection();
        errors.add(new ValidationError(2, "PID.3", "3", "required"));
        errors.add(new ValidationError(2, "PID.5", "5", "too long"));
        assertSame(ack, nack.createNack(errors));
        assertEquals("MSA:PID.3: required; PID.5: too long;ERR:2;", nack.calls.toString());
        assertNull(HL7NackMessageBase.getErrorFlags());
    }

    @Test
    public void truncationKeepsTheEndAndCutsNoEscapeSequence() {
        RecordingNack nack = new RecordingNack(null, ack);
        assertEquals("short", nack.truncateEncoded("short", 10, 2));
        assertEquals("abcdeXY", nack.truncateEncoded("abcdefghijXY", 7, 2));
        // cutting at 6 would split "\F\" in two: the whole sequence goes
        assertEquals("abcdXY", nack.truncateEncoded("abcd\\F\\ghijXY", 8, 2));
    }
}
