// Stand-in for the maker's GRA client library: not served by any registry; only the members this project calls.
package net.zalnoren.gra.response;

import java.util.Properties;

/**
 * The GRA's answer to a request for the certificates of an account.
 */
public class GetCertificatesInfoResponse extends GraResponse {

    public GetCertificatesInfoResponse(Properties reply) {
        super(reply);
    }
}
