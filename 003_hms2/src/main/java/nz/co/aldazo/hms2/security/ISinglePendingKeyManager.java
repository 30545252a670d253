package nz.co.aldazo.hms2.security;

import java.security.KeyPair;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;

import nz.co.aldazo.hms2.exception.InvalidPassphraseException;

import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.jce.PKCS10CertificationRequest;

/**
 * Defines the administration and crypto interface for keys pending to be used with the system
 */
public interface ISinglePendingKeyManager {

  public static final String PENDING_TYPE_ISSUE = "initial";
  
  public static final String PENDING_TYPE_REISSUE = "replace";
  
  public static final String PENDING_TYPE_IMPORT = "import";
  
  /**
   * Get the user account for which the manager was created
   * 
   * @return the user account
   */
  public String getUserAccount();

  /**
   * Get key usage type (encryption or signature)
   * 
   * @return key usage type
   */
  public String getKeyUsageType();
  
  /**
   * Store a private keypair in the keystore 
   * with a given key entry password and set the private key entry passwords where necessary
   * The key usage type for which the key pair is destined for and certificate issued
   * will be set as the key name entry 
   *  
   * @param aPendingType one of the static PENDING_TYPE_* attributes
   * @param aKeyPair the keypair to store pending
   * @param aPassword the password to create the keyentry (and maybe with)
   * @throws nz.co.aldazo.hms2.exception.SecurityException
   */
  public void storePendingKeyPair(String aPendingType, KeyPair aKeyPair, char[] aPassword) throws nz.co.aldazo.hms2.exception.SecurityException;


  /**
   * Store a private key entry in the keystore with a given key entry password 
   *   
   * @param aPendingType one of the static PENDING_TYPE_* attributes
   * @param aKeyEntry the key entry to store pending
   * @param aPassword the password to create the keyentry (and maybe with)
   * @throws nz.co.aldazo.hms2.exception.SecurityException
   */
  public void storePendingKeyEntry(String aPendingType, KeyStore.PrivateKeyEntry aKeyEntry, char[] aPassword) throws nz.co.aldazo.hms2.exception.SecurityException;
  
  /**
   * N.B. MUST verify the public key before returning the key pair
   * Get private key from the keystore after it has been generated 
   * 
   * @param aPublicKey the public key to match on
   * @param aPendingType one of the static PENDING_TYPE_* attributes
   * @param aPassword key entry password
   * @return Key pair
   * @throws InvalidPassphraseException
   * @throws nz.co.aldazo.hms2.exception.SecurityException
   */
  public KeyPair getPendingKeyPair( final PublicKey aPublicKey, final String aPendingType, final char[] aPassword ) throws nz.co.aldazo.hms2.exception.SecurityException, InvalidPassphraseException;

  /**
   * Get the private key entry from the keystore after it has been generated 
   * N.B. MUST verify the public key before returning the key entry
   * @param aPublicKey the public key to match on
   * @param aPendingType one of the static PENDING_TYPE_* attributes
   * @param aPassword key entry password
   * @return the private key entry
   * @throws nz.co.aldazo.hms2.exception.SecurityException
   */
  public KeyStore.PrivateKeyEntry getPendingKeyEntry( final PublicKey aPublicKey, final String aPendingType, final char[] aPassword ) throws nz.co.aldazo.hms2.exception.SecurityException ;

  /**
   * Remove private key from the keystore matching on public key with  given password
   * 
   * @param aPublicKey the public key to match on
   * @param aPassword aKeyEntryPassphrase key entry password
   * @throws nz.co.aldazo.hms2.exception.SecurityException
   */
  public void removePendingKeyPair( final PublicKey aPublicKey, final String aPendingType, char[] aPassword) throws nz.co.aldazo.hms2.exception.SecurityException;

  /**
   * Remove all private pending keys from the keystore regardless of which ones will fail..
   * @param aPendingType 
   * @throws nz.co.aldazo.hms2.exception.SecurityException
   */
  public void removeAllPendingKeyPairs( final String aPendingType ) throws nz.co.aldazo.hms2.exception.SecurityException;

  /**
   * Remove private key from the keystore matching on public key with  given password
   * 
   * @param aPublicKey the public key to match on
   * @param aPassword aKeyEntryPassphrase key entry password
   * @throws nz.co.aldazo.hms2.exception.SecurityException
   */
  public void removePendingKeyEntry( final PublicKey aPublicKey, final String aPendingType, char[] aPassword) throws nz.co.aldazo.hms2.exception.SecurityException;

  /**
   * Remove all private pending keys from the keystore regardless of which ones will fail..
   * @param aPendingType 
   * @throws nz.co.aldazo.hms2.exception.SecurityException
   */
  public void removeAllPendingKeyEntries( final String aPendingType ) throws nz.co.aldazo.hms2.exception.SecurityException;

  
  /**
   * Change passwords for all key entries contained in the keystore, 
   *  
   * @param aPendingType one of the static PENDING_TYPE_* attributes
   * @param aOldPassword old keyentry password
   * @param aNewPassword new keyentry password
   * @throws nz.co.aldazo.hms2.exception.SecurityException 
   */
  public void changePendingKeyEntriesPassword( final String aPendingType, char[] aOldPassword, char[] aNewPassword) throws nz.co.aldazo.hms2.exception.SecurityException;

  /**
   * Change passwords for all key pairs contained in the keystore, 
   *  
   * @param aPendingType one of the static PENDING_TYPE_* attributes
   * @param aOldPassword old keyentry password
   * @param aNewPassword new keyentry password
   * @throws nz.co.aldazo.hms2.exception.SecurityException 
   */
  public void changePendingKeyPairsPassword( final String aPendingType, char[] aOldPassword, char[] aNewPassword) throws nz.co.aldazo.hms2.exception.SecurityException;

  /**
   * Utility method to check for a valid pending key pair to be used for the given CSR...
   * @return true if a key of the given pending type is pending
   */
  public boolean isKeyPending( final String aPendingType ); 

  /**
   * Returns a Cert Signing Request object
   * 
   * @param subjectDN
   * @param subjectKeyPair
   * @throws nz.co.aldazo.hms2.exception.SecurityException
   * @return the generated CSR
   */
  public PKCS10CertificationRequest createCSR( X509Name subjectDN, KeyPair subjectKeyPair) throws nz.co.aldazo.hms2.exception.SecurityException ;
  
  /**
   * Generate a keypair of the given key length
   * @param aKeyLength
   * @throws NoSuchAlgorithmException
   * @throws NoSuchProviderException
   */
  public KeyPair generateKeyPair(int aKeyLength) throws NoSuchAlgorithmException, NoSuchProviderException; 

}
