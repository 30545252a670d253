/*
 * JAXB binding for an acknowledgement element that holds an AcknowledgementCode and the
 * OriginatingMessageID it answers, marshalled in that order. It only exposes the unmarshalled
 * values.
 */
package nz.co.aldazo.hms2.processor.hdocs;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(propOrder = { "acknowledgementCode", "originatingMessageID" })
public class Acknowledgement {
    @XmlElement(name = "AcknowledgementCode")
    String acknowledgementCode;
    @XmlElement(name = "OriginatingMessageID")
    String originatingMessageID;

    public String getAcknowledgementCode() {
        return acknowledgementCode;
    }

    public String getOriginatingMessageID() {
        return originatingMessageID;
    }
}
