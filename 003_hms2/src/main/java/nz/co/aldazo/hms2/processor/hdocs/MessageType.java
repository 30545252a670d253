/*
 * JAXB binding for a message type: its text content becomes the description and its Version
 * attribute becomes the version.
 */
package nz.co.aldazo.hms2.processor.hdocs;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlValue;

public class MessageType {
    @XmlAttribute(name = "Version")
    protected String version;

    @XmlValue
    protected String description;

    public String getVersion() {
        return version;
    }

    public String getDescription() {
        return description;
    }
}
