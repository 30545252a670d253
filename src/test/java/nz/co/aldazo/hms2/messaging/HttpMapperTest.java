/*
 * Tests the conversion between the HTTP messaging service's JAXB message type and the
 * application's MessageProxy and AcknowledgementProxy. receivedMessage unmarshals a hand-written
 * service response, so every test starts from the same message as it would arrive. The tests check
 * how properties, content and digest are mapped, how a negative acknowledgement is built back to
 * the sender, and that a proxy converted to a message and back keeps its values.
 */
package nz.co.aldazo.hms2.messaging;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.xml.bind.JAXBContext;

import net.zalnoren.smd.hlkapi.messaging.GetMessageResponse;
import net.zalnoren.smd.hlkapi.messaging.HmsMessage;
import net.zalnoren.smd.hlkapi.messaging.HmsTransportResponse;

import org.junit.Test;

public class HttpMapperTest {

    /**
     * These bytes are sent base64-encoded inside the XML and must come out byte for byte.
     */
    private static final byte[] CONTENT = "MSH|^~\\&|LAB".getBytes(StandardCharsets.UTF_8);

    /** A message as the HTTP messaging service returns it. */
    private static HmsMessage receivedMessage() throws Exception {
        // Each value carries xsi:type="xs:string", so both prefixes must be declared on the root
        // for the XML to parse.
        String xml = "<getMessageResponse xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
                + " xmlns:xs=\"http://www.w3.org/2001/XMLSchema\"><code>0</code><httpMessage><properties>"
                + entry("sender", "LabBox") + entry("recipient", "alicebox") + entry("messageID", "m-1")
                + entry("applicationType", "HL7") + entry("filename", "result.hl7")
                + entry("acknowledgementEnabled", "true") + entry("compressionEnabled", "false")
                + "</properties><content>" + Base64.getEncoder().encodeToString(CONTENT)
                + "</content></httpMessage></getMessageResponse>";
        // A new JAXB context is built for each call; only the inner message of the response is
        // handed to the mapper.
        GetMessageResponse response = (GetMessageResponse) JAXBContext.newInstance(GetMessageResponse.class)
                .createUnmarshaller().unmarshal(new StringReader(xml));
        return response.getHttpMessage();
    }

    /**
     * One key and value of the message's property map, in the shape the unmarshaller reads.
     */
    private static String entry(String key, String value) {
        return "<entry><key>" + key + "</key><value xsi:type=\"xs:string\">" + value + "</value></entry>";
    }

    @Test
    public void receivedMessageBecomesProxyWithContentAndDigest() throws Exception {
        // The raw list collects the message body items the mapper creates; the test expects
        // exactly one.
        List bodyItems = new ArrayList();
        MessageProxy proxy = HttpMapper.toMessageProxy(bodyItems, receivedMessage());

        // The sender "LabBox" comes out lower-cased; the recipient is already lower case.
        assertEquals("labbox", proxy.getSender());
        assertEquals("alicebox", proxy.getRecipient());
        assertEquals("m-1", proxy.getMessageID());
        assertEquals("HL7", proxy.getApplicationType());
        assertEquals("result.hl7", proxy.getFilename());
        assertTrue(proxy.isAcknowledgementEnabled());
        assertFalse(proxy.isCompressionEnabled());
        // The messaging interface is set to "HTTP" by the mapper, not read from the properties.
        assertEquals("HTTP", proxy.getMessagingInterface());
        assertArrayEquals(CONTENT, proxy.getContent());
        assertEquals(CONTENT.length, proxy.getContentSize());
        // The digest is SHA-256 over the decoded content, so it is compared with one computed here
        // from the same bytes.
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(CONTENT), proxy.getDigest());
        assertEquals(1, bodyItems.size());
    }

    @Test
    public void withoutBodyListOnlyPropertiesAreMapped() throws Exception {
        // With a null list the properties are still mapped, but neither content nor digest is set.
        MessageProxy proxy = HttpMapper.toMessageProxy(null, receivedMessage());

        assertEquals("m-1", proxy.getMessageID());
        assertNull(proxy.getContent());
        assertNull(proxy.getDigest());
    }

    @Test
    public void negativeAcknowledgementGoesBackToSender() throws Exception {
        // The acknowledgement swaps the parties, so the original recipient sends it to the
        // lower-cased original sender, refers to the original message ID, and carries the reason
        // text as UTF-8 content.
        AcknowledgementProxy nack = HttpMapper.toAcknowledgementProxy(receivedMessage(), "cannot map");

        assertEquals("alicebox", nack.getSender());
        assertEquals("labbox", nack.getRecipient());
        assertEquals("m-1", nack.getResponseTo());
        assertEquals(AcknowledgementProxy.ACK_TYPE_OUTGOING_NACK, nack.getAcknowledgementType());
        assertFalse(nack.isAcknowledgementEnabled());
        assertEquals("cannot map", new String(nack.getContent(), StandardCharsets.UTF_8));
        // The filename is generated, so only its presence is checked.
        assertTrue(nack.getFilename() != null && nack.getFilename().length() > 0);
    }

    @Test
    public void sentProxyIsReadBackUnchanged() throws Exception {
        MessageProxy sent = HttpMapper.toMessageProxy(new ArrayList(), receivedMessage());
        // The session ID is set before converting, so the test can see it become a message
        // property.
        sent.setSessionID("s-9");

        HmsMessage message = HttpMapper.toHmsMessage(sent);
        MessageProxy received = HttpMapper.toMessageProxy(new ArrayList(), message);

        // A plain message proxy is sent as an ordinary message, not as a transport response.
        assertFalse(message instanceof HmsTransportResponse);
        assertEquals("s-9", message.getProperty("sessionID"));
        assertEquals(sent.getSender(), received.getSender());
        assertEquals(sent.getMessageID(), received.getMessageID());
        assertEquals(sent.isAcknowledgementEnabled(), received.isAcknowledgementEnabled());
        // A property that was never set does not appear on the message.
        assertNull(message.getProperty("otherInfo"));
        assertArrayEquals(CONTENT, received.getContent());
    }

    @Test
    public void acknowledgementIsSentAsTransportResponse() throws Exception {
        AcknowledgementProxy nack = HttpMapper.toAcknowledgementProxy(receivedMessage(), "cannot map");

        // An acknowledgement proxy turns into the transport response type, unlike the plain proxy
        // in the round trip above.
        assertTrue(HttpMapper.toHmsMessage(nack) instanceof HmsTransportResponse);
    }
}
