// Stand-in for the maker's HLK transformation request: not served by any registry; only the members this project calls.
package net.zalnoren.smd.hlkapi.transformation;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import net.zalnoren.IRequest;
import net.zalnoren.smd.hlkapi.messaging.HmsMessage;

/**
 * Asks the transformation service to run the named transformer over a message.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class TransformRequest implements IRequest {

    private HmsMessage hmsMessage;
    private String transformerName;

    public void setHmsMessage(HmsMessage hmsMessage) {
        this.hmsMessage = hmsMessage;
    }

    public void setTransformerName(String transformerName) {
        this.transformerName = transformerName;
    }
}
