/*
 * Tests three converters that rewrite a MessageProxy in place: a text report turned into a PDF, an
 * HL7 message whose type decides an MDM application type, and a clinical XML document turned into
 * an HL7 MDM message. Each test builds the proxy with ISO-8859-1 content and passes null as the
 * first argument of convert.
 */
package nz.co.aldazo.hms2.processor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import nz.co.aldazo.hms2.exception.ProcessingException;
import nz.co.aldazo.hms2.messaging.MessageProxy;

import org.junit.Test;

public class ConvertersTest {

    private static MessageProxy proxy(String content, String filename) {
        MessageProxy proxy = new MessageProxy();
        // ISO-8859-1 maps each character to exactly one byte and back, so byte offsets in the PDF
        // equal string indexes in the test.
        proxy.setContent(content.getBytes(StandardCharsets.ISO_8859_1));
        proxy.setFilename(filename);
        return proxy;
    }

    @Test
    public void pitReportBecomesAPdfWithValidCrossReferences() throws Exception {
        StringBuilder report = new StringBuilder();
        // Seventy numbered lines are more than one page holds, so the PDF is expected to have two
        // pages.
        for (int line = 0; line < 70; line++) {
            report.append("Result (").append(line).append(")\r\n");
        }
        MessageProxy proxy = proxy(report.toString(), "lab.pit");
        new PIT2PDFConverter().convert(null, proxy);

        String pdf = new String(proxy.getContent(), StandardCharsets.ISO_8859_1);
        // The extension .pit is replaced with .pdf.
        assertEquals("lab.pdf", proxy.getFilename());
        assertTrue(pdf.startsWith("%PDF-1.4"));
        assertTrue(pdf.contains("/Count 2"));
        // Parentheses inside the text are escaped with backslashes, as PDF string literals
        // require.
        assertTrue(pdf.contains("(Result \\(69\\)) Tj"));
        // The number between the last "startxref\n" and "\n%%EOF" is the byte offset of the
        // cross-reference table; 10 is the length of "startxref\n".
        int xref = Integer.parseInt(pdf.substring(pdf.lastIndexOf("startxref\n") + 10, pdf.lastIndexOf("\n%%EOF")));
        assertTrue(pdf.startsWith("xref", xref));
        String[] entries = pdf.substring(xref).split("\n");
        for (int object = 1; object <= 7; object++) {
            int offset = Integer.parseInt(entries[2 + object].substring(0, 10));
            // Every offset must point at the start of its own "n 0 obj", or a reader could not
            // find objects 1 to 7.
            assertTrue(pdf.startsWith(object + " 0 obj", offset));
        }
    }

    @Test
    public void documentMessageGetsTheMdmApplicationType() throws Exception {
        // The message type MDM^T02 in MSH-9 sets the application type to MDM; the ORU^R01 message
        // below keeps HL7.
        MessageProxy mdm = proxy("MSH|^~\\&|A|F|B|G|2024||MDM^T02|1|P|2.4\rEVN|T02\r", "doc.hl7");
        mdm.setApplicationType("HL7");
        new MdmApplicationTypeConverter().convert(null, mdm);
        assertEquals("MDM", mdm.getApplicationType());

        MessageProxy oru = proxy("MSH|^~\\&|A|F|B|G|2024||ORU^R01|1|P|2.4\r", "lab.hl7");
        oru.setApplicationType("HL7");
        new MdmApplicationTypeConverter().convert(null, oru);
        assertEquals("HL7", oru.getApplicationType());
    }

    @Test
    public void cdaDocumentBecomesAnMdmMessage() throws Exception {
        // The document has an ID extension, a title containing a pipe, an effective time, a
        // patient ID and a patient name.
        String cda = "<ClinicalDocument xmlns=\"urn:hl7-org:v3\"><id root=\"1.2\" extension=\"DOC-7\"/>"
                + "<title>Discharge | summary</title><effectiveTime value=\"20240102\"/>"
                + "<recordTarget><patientRole><id extension=\"ABC1234\"/><patient><name><given>Ann</given>"
                + "<family>Lee</family></name></patient></patientRole></recordTarget></ClinicalDocument>";
        MessageProxy proxy = proxy(cda, "doc.xml");
        proxy.setSender("sender1");
        proxy.setRecipient("recipient1");
        new SMDCDA2HL7MDMConverter().convert(null, proxy);

        // Segments are separated by carriage returns; five are expected.
        String[] segments = new String(proxy.getContent()).split("\r");
        assertEquals(5, segments.length);
        // The limit -1 keeps empty fields; in MSH index 3 is MSH-4 and index 5 is MSH-6, because
        // MSH-1 is the separator itself.
        String[] msh = segments[0].split("\\|", -1);
        assertEquals("sender1", msh[3]);
        assertEquals("recipient1", msh[5]);
        assertEquals("MDM^T02", msh[8]);
        // The patient ID sits in PID-3 and the name as family^given in PID-5.
        assertEquals("PID|1||ABC1234||Lee^Ann", segments[2]);
        String[] txa = segments[3].split("\\|", -1);
        // The pipe in the title is written as \F\, the HL7 escape for the field separator.
        assertEquals("Discharge \\F\\ summary", txa[2]);
        assertEquals("DOC-7", txa[12]);
        assertEquals("AU", txa[17]);
        // Field 5 of the last segment ends with the base64 document after its last '^'; decoding
        // it must give back the original XML.
        String encapsulated = segments[4].split("\\|", -1)[5];
        assertEquals(cda, new String(Base64.getDecoder().decode(encapsulated.substring(encapsulated.lastIndexOf('^') + 1))));
    }

    @Test(expected = ProcessingException.class)
    public void contentThatIsNoDocumentIsRefused() throws Exception {
        // Content that is not XML is refused with ProcessingException.
        new SMDCDA2HL7MDMConverter().convert(null, proxy("MSH|not xml", "x.xml"));
    }
}
