package nz.co.aldazo.hms2.server.authentication;

import java.math.BigInteger;
import java.security.cert.X509Certificate;

import net.zalnoren.IResponse;
import net.zalnoren.gra.response.GetAccountResponse;

import org.apache.commons.lang.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.InitializingBean;

import se.anatom.ejbca.util.CertTools;

/**
 * This class validate user certificate and obtain corresponding ZalnoRen
 * mailbox. User certificate are obtained from the HTTP request. The certificate
 * is looked up using the GRA.
 */
public class UserCertificateMapping implements InitializingBean  {

    /**
     * The log.
     */
    private final Log log = LogFactory.getLog(getClass());

    /**
     * Injected by Spring; afterPropertiesSet rejects a null value.
     */
    private GraConnectionClientExtension graConnectionClientExtension;

    public void afterPropertiesSet() throws Exception {
        // check whether the configuration of RA is correct
        Validate.notNull(graConnectionClientExtension, "GraConnectionClientExt should not be null.");
    }

    /**
     * Obtain the corresponding ZalnoRen mailbox of a certificate, if is exists.
     * Note: this function is called by ClientCertificateFilter
     * @param userCertificate the certificate to be validated
     * @return ZalnoRen mailbox
     */
    public String getZalnoRenMailbox(X509Certificate userCertificate)
            throws AuthenticationException {

        // Never returns null once the lookup succeeds unless the GRA response holds no account.
        return getZalnoRenMailboxFromGRA(userCertificate);
    }

    private String getZalnoRenMailboxFromGRA(X509Certificate userCertificate)
            throws AuthenticationException{

        String edi = null;
        IResponse response = null;

        // get certificate details for look up
        String issuerDN = userCertificate.getIssuerDN().getName();

        // convert the dnList into BCDNString
        issuerDN = CertTools.stringToBCDNString(issuerDN);
        BigInteger serialNumber = userCertificate.getSerialNumber();

        log.debug("look up edi account name provided by certificate: serial number[" + serialNumber.toString()
                + "] IssuerDN[" + issuerDN + "]");
        try {

            // look up edi account with provided Issuer and Serial number information
            response = graConnectionClientExtension.getAccountResponse(issuerDN, serialNumber.toString());
            log.debug("response code:[" + response.getCode() + "] Response Message[" + response.getMessage() + "]");

            // Response codes 0 and 103 are both taken as success; any other code rejects the
            // certificate with the GRA message.
            if ( (response.getCode() != 0) && (response.getCode() != 103) ) {
                throw new AuthenticationException(response.getMessage());
            }
            else {
                // A successful code means the response is a GetAccountResponse; any other type
                // throws ClassCastException, which the catch then wraps.
                edi = ((GetAccountResponse) response).getAccount();
                log.debug("success..edi account:" + edi);
                return edi;
            }
        }
        catch (Exception e) {
            // Every failure becomes an AuthenticationException, including the one thrown just
            // above, which is wrapped a second time.
            throw new AuthenticationException(e);
        }
    }

    public void setGraConnectionClientExtension(GraConnectionClientExtension graConnectionClientExtension) {
        this.graConnectionClientExtension = graConnectionClientExtension;
    }

    public GraConnectionClientExtension getGraConnectionClientExtension() {
        return graConnectionClientExtension;
    }
}
