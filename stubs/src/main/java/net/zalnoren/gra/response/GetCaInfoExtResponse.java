// Stand-in for the maker's GRA client library: not served by any registry; only the members this project calls.
package net.zalnoren.gra.response;

import java.util.Properties;

/**
 * The GRA's answer to a request for the details of a certificate authority.
 */
public class GetCaInfoExtResponse extends GraResponse {

    /** Reply key of the key size the CA issues. */
    public static final String KEYSIZE = "keysize";

    /** Reply key of whether certificates of the CA must be reissued. */
    public static final String REISSUE_REQUIRED = "reIssuerRequired";

    private final int keysize;

    private final boolean reIssuerRequired;

    public GetCaInfoExtResponse(Properties reply) {
        super(reply);
        this.keysize = Integer.parseInt(reply.getProperty(KEYSIZE));
        this.reIssuerRequired = Boolean.parseBoolean(reply.getProperty(REISSUE_REQUIRED));
    }

    public int getKeysize() {
        return keysize;
    }

    public boolean isReIssuerRequired() {
        return reIssuerRequired;
    }
}
