/*
 * Tests how a size limit is chosen from the message type in MSH-9: the full type first, then the
 * type without its event, else the given default.
 */
package nz.co.aldazo.hms2.processor.hl7;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class HL7MaxFileSizeTest {

    private static byte[] message(String type) {
        // The type lands in MSH-9, the ninth field after splitting on '|'.
        return ("MSH|^~\\&|APP|FAC|RAPP|RFAC|20240101||" + type + "|MSG1|P|2.4\rPID|1||123\r").getBytes();
    }

    @Test
    public void limitOfTheMessageTypeApplies() {
        Map<String, Long> limits = new HashMap<String, Long>();
        limits.put("ORU^R01", 100L);
        limits.put("MDM", 200L);
        HL7MaxFileSize sizes = new HL7MaxFileSize();
        // ORU^R01 matches exactly (100); MDM^T02 falls back to "MDM" (200); ADT^A01 has no entry
        // and gets the default 50.
        assertEquals(100L, sizes.getMaxSize(message("ORU^R01"), limits, 50L));
        assertEquals(200L, sizes.getMaxSize(message("MDM^T02"), limits, 50L));
        assertEquals(50L, sizes.getMaxSize(message("ADT^A01"), limits, 50L));
    }

    @Test
    public void contentWithoutHeaderKeepsTheDefault() {
        Map<String, Long> limits = new HashMap<String, Long>();
        limits.put("ORU", 100L);
        // Content without an MSH segment, or with one too short to reach MSH-9, gets the default
        // even though "ORU" has a limit.
        assertEquals(50L, new HL7MaxFileSize().getMaxSize("PID|1||123".getBytes(), limits, 50L));
        assertEquals(50L, new HL7MaxFileSize().getMaxSize("MSH|^~\\&|A".getBytes(), limits, 50L));
    }
}
