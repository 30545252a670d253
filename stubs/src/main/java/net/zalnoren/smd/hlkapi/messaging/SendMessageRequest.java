// Stand-in for the maker's HLK messaging request: not served by any registry; only the members this project calls.
package net.zalnoren.smd.hlkapi.messaging;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class SendMessageRequest extends MessagingRequest {

    private HmsMessage message;

    public void setMessage(HmsMessage message) {
        this.message = message;
    }
}
