// Stand-in for the maker's GRA client library: not served by any registry; only the members this project calls.
package net.zalnoren.gra.client;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import net.zalnoren.IResponse;
import net.zalnoren.gra.response.GetAccountResponse;
import net.zalnoren.gra.response.GetCertificatesInfoResponse;
import net.zalnoren.gra.response.GraResponse;

/**
 * Client of the GRA registration authority, acting for the RA account whose
 * keystore its {@link HttpClientProxy} opens.
 */
public class GraConnectionClient {

    private HttpClientProxy httpClientProxy;

    /** The RA's own account, which signs its requests. */
    private String raUserAccount;

    public void setKeystorePassphrase(String passphrase) {
        httpClientProxy.setKeystorePassphrase(passphrase);
    }

    public PrivateKey getPrivateKey() throws IOException, GeneralSecurityException {
        return httpClientProxy.getPrivateKey();
    }

    /**
     * Looks up the account that owns a certificate.
     *
     * @param issuerDN the certificate's issuer as a BC DN string
     * @param serialNumber the certificate's serial number in decimal
     * @return a {@link GetAccountResponse}
     */
    public IResponse getAccountResponse(String issuerDN, String serialNumber) throws IOException {
        Map<String, String> parameters = new LinkedHashMap<String, String>();
        parameters.put("issuerDN", issuerDN);
        parameters.put("serialNumber", serialNumber);
        return new GetAccountResponse(httpClientProxy.send("getAccount", parameters));
    }

    public GetCertificatesInfoResponse getCertificatesInfoResponse(String account) throws IOException {
        Map<String, String> parameters = new LinkedHashMap<String, String>();
        parameters.put("account", account);
        return new GetCertificatesInfoResponse(httpClientProxy.send("getCertificatesInfo", parameters));
    }

    /**
     * Asks the GRA to activate a certificate of an account; the request is
     * signed with the RA's key.
     *
     * @return whether the GRA activated it
     */
    public boolean activateCertificate(String edi, String signer, String issuerDN, BigInteger serialNumber,
                                       String type, PrivateKey signerKey)
            throws IOException, GeneralSecurityException {
        Map<String, String> parameters = new LinkedHashMap<String, String>();
        parameters.put("account", edi);
        parameters.put("signer", signer);
        parameters.put("issuerDN", issuerDN);
        parameters.put("serialNumber", serialNumber.toString());
        parameters.put("type", type);

        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(signerKey);
        signature.update(String.join("\n", parameters.values()).getBytes(StandardCharsets.UTF_8));
        parameters.put("signature", Base64.getEncoder().encodeToString(signature.sign()));

        return new GraResponse(httpClientProxy.send("activateCertificate", parameters)).getCode() == 0;
    }

    public HttpClientProxy getHttpClientProxy() {
        return httpClientProxy;
    }

    public void setHttpClientProxy(HttpClientProxy httpClientProxy) {
        this.httpClientProxy = httpClientProxy;
    }

    public String getRaUserAccount() {
        return raUserAccount;
    }

    public void setRaUserAccount(String raUserAccount) {
        this.raUserAccount = raUserAccount;
    }
}
