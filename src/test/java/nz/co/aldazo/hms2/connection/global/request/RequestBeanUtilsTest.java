/*
 * Checks how RequestBeanUtils.toHttpRequestParameters turns a request bean into form parameters.
 * Each set property becomes name=value joined by &, with URL-encoded values. An enum status is
 * written by its constant name, and a nested bean's properties get a dotted prefix. Unset
 * properties are left out, so an empty bean gives an empty string.
 */
package nz.co.aldazo.hms2.connection.global.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class RequestBeanUtilsTest {

    @Test
    public void schemaLookupBecomesEncodedParameters() throws Exception {
        SchemaLookupRequest request = new SchemaLookupRequest();
        request.setMailbox(new RequestProperty("alice@box"));
        request.setSchemaUrl(new RequestProperty("http://schemas/a b.xsd"));

        // Splitting on & and checking membership leaves the parameter order free; only count and
        // content are fixed.
        List<String> parameters = Arrays.asList(RequestBeanUtils.toHttpRequestParameters(request).split("&"));

        assertEquals(2, parameters.size());
        // Form encoding turns @ into %40, : and / into %3A and %2F, and the space into +.
        assertTrue(parameters.toString(), parameters.contains("mailbox=alice%40box"));
        assertTrue(parameters.toString(), parameters.contains("schemaUrl=http%3A%2F%2Fschemas%2Fa+b.xsd"));
    }

    @Test
    public void statusAndNestedDetailAreSent() throws Exception {
        ConnectionResultDetailData detail = new ConnectionResultDetailData();
        detail.setJmsSentCount(2);
        detail.setTotalJmsMsgsToSend(5);
        DisconnectedNotificationRequest request = new DisconnectedNotificationRequest();
        request.setStatus(ConnectionStatusType.CERTIFICATES_NOT_ACTIVATED);
        request.setResultDetail(detail);
        request.setIpAddress(new RequestProperty("10.0.0.7"));

        List<String> parameters = Arrays.asList(RequestBeanUtils.toHttpRequestParameters(request).split("&"));

        assertTrue(parameters.toString(), parameters.contains("status=CERTIFICATES_NOT_ACTIVATED"));
        // The nested detail's properties are prefixed with its property name and a dot, for
        // example resultDetail.jmsSentCount=2.
        assertTrue(parameters.toString(), parameters.contains("resultDetail.jmsSentCount=2"));
        assertTrue(parameters.toString(), parameters.contains("resultDetail.totalJmsMsgsToSend=5"));
        assertTrue(parameters.toString(), parameters.contains("ipAddress=10.0.0.7"));
    }

    @Test
    public void unsetPropertiesAreLeftOut() throws Exception {
        String parameters = RequestBeanUtils.toHttpRequestParameters(new SchemaLookupRequest());

        // A bean with nothing set yields no name=null pairs at all.
        assertEquals("", parameters);
        assertFalse(parameters.contains("null"));
    }
}
