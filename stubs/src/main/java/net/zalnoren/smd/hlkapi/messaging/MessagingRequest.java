// Stand-in for the maker's HLK messaging request base: not served by any registry; only the members this project calls.
package net.zalnoren.smd.hlkapi.messaging;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import net.zalnoren.IRequest;

/**
 * Fields shared by the messaging requests: the EDI account and the messaging session.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class MessagingRequest implements IRequest {

    protected String ediAccount;
    protected String sessionId;

    public void setEdiAccount(String ediAccount) {
        this.ediAccount = ediAccount;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
}
