/*
 * JAXB binding for a facility or application identifier made of a namespace ID, a universal ID and
 * that ID's type, in that element order.
 */
package nz.co.aldazo.hms2.processor.hdocs;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import nz.co.aldazo.hms2.exception.ZalnoRenAddressException;
import nz.co.aldazo.hms2.processor.Name;

@XmlType(propOrder = { "namespaceID", "universalID", "universalIDType" })
public class Address {
    @XmlElement(name = "NamespaceID")
    String namespaceID;

    @XmlElement(name = "UniversalID")
    String universalID;

    @XmlElement(name = "UniversalIDType")
    String universalIDType;

    public String getNamespaceID() {
        return namespaceID;
    }

    public String getUniversalID() {
        return universalID;
    }

    public String getUniversalIDType() {
        return universalIDType;
    }

    // Passes all three parts to Name. Any ZalnoRenAddressException it raises goes straight to the
    // caller, such as populateMessageProxy.
    public String getName() throws ZalnoRenAddressException {
        return new Name(namespaceID, universalID, universalIDType).getName();
    }
}
