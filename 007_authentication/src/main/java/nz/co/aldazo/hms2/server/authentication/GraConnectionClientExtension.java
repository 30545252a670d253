package nz.co.aldazo.hms2.server.authentication;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;

import net.zalnoren.IResponse;
import net.zalnoren.gra.client.GraConnectionClient;
import net.zalnoren.gra.response.GetCertificatesInfoResponse;

import org.apache.commons.lang.Validate;
import org.springframework.beans.factory.InitializingBean;

/**
 * This class allow client to connect to the Registration Authority (RA) to
 * exchange request and data.
 *
 */
public class GraConnectionClientExtension
        implements InitializingBean {

    /** The GRA connection client used for communication with RA **/
    private GraConnectionClient graConnectionClient;


    /** The password for the registration Autority's Keystore **/
    private String raPassword;


    /**
     * {@inheritDoc}
     */
    public void afterPropertiesSet() {

        // check whether the configuration of RA is correct
        Validate.notNull(raPassword, "raPassword should not be null.");

        // Both checks throw IllegalArgumentException, so the Spring bean creation fails when a
        // property is missing.
        Validate.notNull(graConnectionClient, "graConnectionClient should not be null.");
        try {
            openConnection();
        }
        catch (Exception ex) {
            // Like the checks above, a failure to open the connection fails the Spring bean creation.
            throw new IllegalArgumentException("Failed to open connection. " + ex.getMessage(), ex);
        }
    }

    public void openConnection()
            throws Exception {
        // The passphrase has to be set before the HTTP proxy is initialised, because that
        // initialisation opens the keystore with it.
        graConnectionClient.setKeystorePassphrase(raPassword);
        graConnectionClient.getHttpClientProxy().afterPropertiesSet();
    }

    public PrivateKey getPrivateKey()
            throws IOException, GeneralSecurityException {
        return graConnectionClient.getPrivateKey();
    }

    public String getSignerAccount() {
        return graConnectionClient.getRaUserAccount();
    }

    public IResponse getAccountResponse(String issuerDN, String serialNumber)
            throws Exception {
        return graConnectionClient.getAccountResponse(issuerDN, serialNumber);
    }

    public GetCertificatesInfoResponse getCertsInfo(String account) throws Exception {
        return graConnectionClient.getCertificatesInfoResponse(account);
    }

    /**
     * The signature uses the RA's own account and private key, which are loaded on each call.
     */
    public boolean handleActivateCert(String issuerDN, BigInteger serialNumber, String type, String edi) throws Exception{
        return graConnectionClient.activateCertificate(edi, getSignerAccount(), issuerDN, serialNumber, type, getPrivateKey());
    }

    public void setRaPassword(String raPassword) {
        this.raPassword = raPassword;
    }

    public String getRaPassword() {
        return raPassword;
    }

    public void setGraConnectionClient(GraConnectionClient graConnectionClient) {
        this.graConnectionClient = graConnectionClient;
    }

    public GraConnectionClient getGraConnectionClient() {
        return graConnectionClient;
    }
}
