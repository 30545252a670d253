// Stand-in for the maker's HLK messaging request: not served by any registry; only the members this project calls.
package net.zalnoren.smd.hlkapi.messaging;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Names one message of the mailbox by its index in the session.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class GetMessageRequest extends MessagingRequest {

    private int msgIndex;

    public void setMsgIndex(int msgIndex) {
        this.msgIndex = msgIndex;
    }
}
