// Stand-in for EJBCA's se.anatom.ejbca.util.CertTools: not served by any registry; only the members this project calls.
package se.anatom.ejbca.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;

/**
 * Certificate helpers.
 */
public final class CertTools {

    /** The order in which the parts of a BC DN string are written, most specific first. */
    private static final List<ASN1ObjectIdentifier> DN_ORDER = Arrays.asList(
            BCStyle.E, BCStyle.UID, BCStyle.CN, BCStyle.SERIALNUMBER, BCStyle.GIVENNAME,
            BCStyle.INITIALS, BCStyle.SURNAME, BCStyle.T, BCStyle.OU, BCStyle.O,
            BCStyle.L, BCStyle.ST, BCStyle.DC, BCStyle.C);

    private CertTools() {
    }

    /**
     * Writes a distinguished name in the one form that names the same entity
     * alike: BouncyCastle attribute names, no spaces between the parts, parts
     * in a fixed order (e-mail, UID, CN, ... , O, L, ST, DC, C), unknown
     * attributes last in their given order.
     *
     * @param dn a distinguished name such as "CN=Name, O=Org, C=NZ"
     * @return the BC DN string, null for null
     */
    public static String stringToBCDNString(String dn) {
        if (dn == null) {
            return null;
        }
        List<RDN> rdns = new ArrayList<RDN>(Arrays.asList(new X500Name(BCStyle.INSTANCE, dn).getRDNs()));
        rdns.sort(Comparator.comparingInt(CertTools::orderOf));
        return new X500Name(BCStyle.INSTANCE, rdns.toArray(new RDN[0])).toString();
    }

    private static int orderOf(RDN rdn) {
        int index = DN_ORDER.indexOf(rdn.getFirst().getType());
        return index < 0 ? DN_ORDER.size() : index;
    }
}
