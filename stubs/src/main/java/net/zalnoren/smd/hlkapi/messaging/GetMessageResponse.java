// Stand-in for the maker's HLK messaging reply: not served by any registry; only the members this project calls.
package net.zalnoren.smd.hlkapi.messaging;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import net.zalnoren.smd.hlkapi.common.ResponseServiceImpl;

/**
 * One message taken from the mailbox.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class GetMessageResponse extends ResponseServiceImpl {

    private HmsMessage httpMessage;

    public HmsMessage getHttpMessage() {
        return httpMessage;
    }
}
