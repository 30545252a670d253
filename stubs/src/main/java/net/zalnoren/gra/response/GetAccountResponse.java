// Stand-in for the maker's GRA client library: not served by any registry; only the members this project calls.
package net.zalnoren.gra.response;

import java.util.Properties;

/**
 * The GRA's answer to an account look-up by certificate issuer and serial
 * number.
 */
public class GetAccountResponse extends GraResponse {

    /** Reply key of the account name. */
    public static final String ACCOUNT = "account";

    private final String account;

    public GetAccountResponse(Properties reply) {
        super(reply);
        this.account = reply.getProperty(ACCOUNT);
    }

    /**
     * @return the account that owns the certificate, null if none was found
     */
    public String getAccount() {
        return account;
    }
}
