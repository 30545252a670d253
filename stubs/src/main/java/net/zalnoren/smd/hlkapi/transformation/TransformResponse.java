// Stand-in for the maker's HLK transformation reply: not served by any registry; only the members this project calls.
package net.zalnoren.smd.hlkapi.transformation;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import net.zalnoren.smd.hlkapi.common.ResponseServiceImpl;
import net.zalnoren.smd.hlkapi.messaging.HmsMessage;

/**
 * The transformed message.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class TransformResponse extends ResponseServiceImpl {

    private HmsMessage hmsMessage;

    public HmsMessage getHmsMessage() {
        return hmsMessage;
    }
}
