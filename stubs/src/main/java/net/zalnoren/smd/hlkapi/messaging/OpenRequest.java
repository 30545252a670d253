// Stand-in for the maker's HLK messaging request: not served by any registry; only the members this project calls.
package net.zalnoren.smd.hlkapi.messaging;

import java.nio.charset.StandardCharsets;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import net.zalnoren.smd.hlkapi.common.Signable;

/**
 * Opens a messaging session; signed by the signer account's signature key.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class OpenRequest extends MessagingRequest implements Signable {

    private String signerAccount;
    private byte[] signature;

    public void setSignerAccount(String signerAccount) {
        this.signerAccount = signerAccount;
    }

    /** EDI account, session and signer, one to a line. */
    public byte[] getSignedData() {
        return (ediAccount + "\n" + sessionId + "\n" + signerAccount).getBytes(StandardCharsets.UTF_8);
    }

    public void setSignature(byte[] signature) {
        this.signature = signature;
    }
}
