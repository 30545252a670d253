package nz.co.aldazo.hms2.security;

import java.io.File;
import java.security.PublicKey;
import java.security.cert.Certificate;

import nz.co.aldazo.hms2.exception.InvalidPassphraseException;

import org.bouncycastle.jce.PKCS10CertificationRequest;

/**
 * Provides dedicated access to all PendingKey and any other objects required to be stored within the keystore
 * If you are using existing implementations use the getter methods provided which will allow use of 
 * the convenience methods:
 * 
 * 	<ul><li> commenceReissueCertificateRequest
 *      <li> commenceIssueCertificateRequest
 *      <li> commenceKeyImportRequest
 *      </ul>
 */
public interface ISingleKeyReplacementManager {

    public String getUserAccount();

    public String getKeyUsageType();

    /*
     * Test for existence of the appropriate entries
     */
    public boolean isIssueCertificatePending();

    public boolean isReissueCertificatePending();

    public boolean isKeyImportPending();
    /**
     * Instance that needs asking for CSR requests etc
     * There should only be one instance of this dependent upon usagetype
     */
    public ISinglePendingKeyManager getSinglePendingKeyManager();

    /**
     * Instance that needs asking for keys and keypair mgt etc
     * There should only be one instance of this dependent upon usagetype
     * 
     */
    public ISingleKeyManager getSingleKeyManager();

    /**
     * Initiate the process of getting a digital certificate
     * 
     * @param aPassphrase
     * @param commonName
     * @throws nz.co.aldazo.hms2.exception.SecurityException
     * @return the PKCS10CertificationRequest within the completed CSR
     */
    public PKCS10CertificationRequest commenceIssueCertificateRequest(char[] aPassphrase, String commonName)
            throws nz.co.aldazo.hms2.exception.SecurityException ;

    /**
     * Initiate the process of getting a reissued digital certificate
     * 
     * @param aMaintainPublicKey
     * @param aPassphrase
     * @throws nz.co.aldazo.hms2.exception.SecurityException
     * @return the PKCS10CertificationRequest within the completed CSR
     */
    public PKCS10CertificationRequest commenceReissueCertificateRequest(boolean aMaintainPublicKey,
            char[] aPassphrase) throws nz.co.aldazo.hms2.exception.SecurityException ;

    /**
     * Initiate a key import
     * 
     * @param aPassword
     *            - password for the new key
     * @param file
     *            - file containing the keystore
     * @param aOldPassword
     *            - password for access to the import keystore
     * @throws nz.co.aldazo.hms2.exception.SecurityException
     */
    public Certificate commenceKeyImportRequest(char[] aPassword, File file, char[] aOldPassword)
            throws nz.co.aldazo.hms2.exception.SecurityException ;

    /**
     * Completes a previous key import request
     * 
     * @param aCertificate
     *            - a certificate containing the public key to import
     * @param aPassphrase
     *            - password for the new key
     * @throws nz.co.aldazo.hms2.exception.SecurityException
     */
    public void completeKeyImportRequest(Certificate aCertificate, char[] aPassphrase)
            throws nz.co.aldazo.hms2.exception.SecurityException ;

    /**
     * Completes a pending issue certificate request
     * 
     * @param chain
     *            - chain of certificate starting with your own user cert
     * @param aPassphrase
     *            - the keystore password for replacement key
     * @param aOldPassword
     *            - the keystore password for old key to be replaced
     * @throws InvalidPassphraseException
     * @throws nz.co.aldazo.hms2.exception.SecurityException
     */
    public void completeIssueCertificateRequest(Certificate[] chain, char[] aPassphrase, char[] aOldPassword)
            throws nz.co.aldazo.hms2.exception.SecurityException, InvalidPassphraseException;

    /**
     * Completes a pending reissue of a certificate request
     * 
     * @param aNewCertChain
     *            - chain of certificate starting with your own user cert
     * @param aNewPassword
     * @throws nz.co.aldazo.hms2.exception.SecurityException
     * @throws InvalidPassphraseException
     */
    public void completeReissueCertificateRequest(Certificate[] aNewCertChain, char[] aNewPassword)
            throws nz.co.aldazo.hms2.exception.SecurityException, InvalidPassphraseException;

    /**
     * Removes any pending import requests from the keystore
     * @param aPassword
     * @param aPublicKey 
     */
    public void removeImportPendingKey(PublicKey aPublicKey, char[] aPassword)
            throws nz.co.aldazo.hms2.exception.SecurityException ;

    /**
     * Removes any pending issue requests from the keystore
     * @param aPassword
     * @param aPublicKey 
     */
    public void removeIssuePendingKey(PublicKey aPublicKey, char[] aPassword)
            throws nz.co.aldazo.hms2.exception.SecurityException ;

    /**
     * Removes any pending reissue requests from the keystore
     * @param aPassword
     * @param aPublicKey 
     */
    public void removeReissuePendingKey(PublicKey aPublicKey, char[] aPassword)
            throws nz.co.aldazo.hms2.exception.SecurityException ;

    public String getIssueCertificatePendingTxID() throws nz.co.aldazo.hms2.exception.SecurityException ;

    public String getReissueCertificatePendingTxID() throws nz.co.aldazo.hms2.exception.SecurityException ;

    public void storeIssueCertificatePendingTxID(String txId) throws nz.co.aldazo.hms2.exception.SecurityException ;

    public void storeReissueCertificatePendingTxID(String txId) throws nz.co.aldazo.hms2.exception.SecurityException ;

    public void removeIssueCertificatePendingTxID();

    public void removeReissueCertificatePendingTxID();

    public boolean isIssueCertificatePendingTxIDExist();

    public boolean isReissueCertificatePendingTxIDExist();

}
