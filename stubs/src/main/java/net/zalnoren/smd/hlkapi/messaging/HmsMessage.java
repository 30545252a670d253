// Stand-in for the maker's HLK message bean: not served by any registry; only the members this project calls.
package net.zalnoren.smd.hlkapi.messaging;

import java.util.HashMap;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A message as carried by the HLK messaging service: named properties (the same names as the
 * JMS message properties) and the content.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class HmsMessage {

    private HashMap<String, Object> properties = new HashMap<String, Object>();
    private byte[] content;

    public Object getProperty(String name) {
        return properties.get(name);
    }

    public void setProperty(String name, Object value) {
        properties.put(name, value);
    }

    public byte[] getContent() {
        return content;
    }

    public void setContent(byte[] content) {
        this.content = content;
    }
}
