/*
 * Response to a messaging-capability lookup: an EDI account string plus a list of
 * MessagingCapability entries, serializable along with the inherited response state, with
 * stringOut giving a compact log line.
 */
package nz.co.aldazo.hms2.connection.global.response;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LookupMessagingCapabilityResponse extends ConnectionServiceResponseImpl implements Serializable {

	private static final long serialVersionUID = 2524484579429832582L;
	private String ediAccount;
	private List<MessagingCapability> messagingCapabilities;

    /**
     * Starts with an empty list so callers can add entries without a null check; the setter can
     * still replace it with null, which stringOut tolerates.
     */
    public LookupMessagingCapabilityResponse() {
        this.messagingCapabilities = new ArrayList<MessagingCapability>();
    }

    public String getEdiAccount() {
        return ediAccount;
    }

    public void setEdiAccount(String ediAccount) {
        this.ediAccount = ediAccount;
    }

    public void setMessagingCapabilities(List<MessagingCapability> messagingCapabilities) {
        this.messagingCapabilities = messagingCapabilities;
    }

    public List<MessagingCapability> getMessagingCapabilities() {
        return messagingCapabilities;
    }

    public String stringOut() {
        StringBuilder builder = new StringBuilder();
        builder.append("edi[").append(getEdiAccount()).append("],");
        builder.append("response[").append(getResponseType() != null ? getResponseType().getText() : "").append("],");

        List<MessagingCapability> capabilities = getMessagingCapabilities();
        if(capabilities != null) {
            // Each capability adds its interface, then only true or false for whether a
            // certificate and an endpoint are present, e.g.
            // capability[X],cert[true],endpoint[false] followed by a space.
            for(MessagingCapability capability:capabilities) {
                builder.append("capability[").append(capability.getMessagingInterface()).append("],");
                builder.append("cert[").append(capability.getEncryptionCertificate() != null).append("],");
                builder.append("endpoint[").append(capability.getMessagingAddress() != null).append("] ");
            }
        }
        return builder.toString();
    }
}
