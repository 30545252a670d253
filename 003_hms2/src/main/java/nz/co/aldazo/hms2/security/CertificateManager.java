package nz.co.aldazo.hms2.security;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;

import nz.co.aldazo.hms2.Debug;
import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.Log;
import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.exception.SecurityException;

import org.apache.commons.lang.StringUtils;

public class CertificateManager
{
    /** The singleton instance. */
    private static CertificateManager instance = null;

    /**
     * The CA keystore. Only a single CA keystore is held.
     */
    private static KeyStore caKeyStore = null;

    /** The official CA keystore file location. */
    private static File caKeystoreFile = null;

    /** Flags read from the system profile. */
    private static boolean encryptionEnabled;
    private static boolean verificationEnabled;

    protected static boolean initialized = false;

    /** The decoded string table. */
    private static final String[] strings = new String[36];

    //Passwords
    private static final char[] keyStorePassword;

    public static void determineCaKeystoreFile() throws FileNotFoundException {
        String caKeystoreDirectory = SystemProfile.getProfileSetting(strings[22]);
        if (StringUtils.isBlank(caKeystoreDirectory) )
        {
            caKeystoreDirectory = System.getProperty(strings[13]);
        }
        final String keystoreName = System.getProperty(strings[10], strings[12]);

        //If we didn't get a directory use the default location
        if(caKeystoreDirectory == null || !FileUtils.getFixedPath(caKeystoreDirectory).isDirectory()) {
            caKeystoreFile = FileUtils.getFixedPath(FileUtils.getFixedPath("").getAbsoluteFile(), strings[23] + File.separator + keystoreName);
        } else {
            caKeystoreFile = FileUtils.getFixedPath(caKeystoreDirectory, keystoreName);
        }
    }

    static {

        //Decode the string table
        final int count = decodeStrings("", ')', 20, 0);
        decodeStrings("", 'i', 52, count);

        keyStorePassword = strings[15].toCharArray();

        InputStream inputStream = null;

        try
        {
            //Load the profile settings
            encryptionEnabled = Boolean.valueOf(SystemProfile.getProfileSetting(strings[27])).booleanValue();
            verificationEnabled = Boolean.valueOf(SystemProfile.getProfileSetting(strings[5])).booleanValue();
            //Determine the file first
            determineCaKeystoreFile();
            //Check the file exists
            if(! caKeystoreFile.exists()) {
                throw new FileNotFoundException(strings[1] + caKeystoreFile + strings[2]);
            }

            //Load the keystore
            caKeyStore = KeyStore.getInstance(strings[6], SecurityProvider.getProviderName());
            inputStream = new FileInputStream(caKeystoreFile);
            caKeyStore.load(inputStream, keyStorePassword);
            inputStream.close();
            initialized = true;
        }
        catch(final Exception e)
        {
            //Don't fail here, just log the error
            Log.getDefaultErrorLog().log(strings[17], e);
            try
            {
                if(inputStream != null)
                {
                    inputStream.close();
                }
            }catch(final IOException ioe2){
                if(Debug.isDebugMode(CertificateManager.class))
                {
                    Debug.debug(strings[8], e);
                }
            }
        }
    }

    /**
     * Use {@link #getInstance()} instead, this is a singleton class.
     */
    @Deprecated
    protected CertificateManager()
    {

    }

    /**
     * Gets the instance of the CertificateManager.
     *
     * @return The CertificateManager instance.
     */
    public static CertificateManager getInstance() {
        if( instance == null ) {
            instance = new CertificateManager();
        }

        return instance;
    }

    /**
     * Gets the CA keystore.
     *
     * @return The Keystore.
     */
    public KeyStore getCAKeyStore() {
        if(initialized) {
            return caKeyStore;
        }
        throw new IllegalStateException(strings[30]);
    }

    /**
     * Gets the CA keystore file.
     *
     * @return The Keystore file.
     */
    public File getCaKeystoreFile() {
        return caKeystoreFile;
    }

    /**
     * Validates certificate dates.
     *
     * @param certificate The certificate to be validated.
     * @param allowExpired Indicates if an expired certificate is valid.
     * @throws SecurityException Thrown if an expired certificate is found and is not allowed
     *      or for any other security errors. The message will indicate the cause.
     */
    protected void validateCertificateDate(final Certificate certificate,
                                        final boolean allowExpired) throws SecurityException
    {
        if( ! (certificate instanceof X509Certificate) ) {
            throw new SecurityException(strings[28]);
        }

        final X509Certificate x509Certificate = (X509Certificate)certificate;

        //Verify the dates are valid
        final Date today = new Date();

        if( today.before(x509Certificate.getNotBefore()) )
        {
            throw new SecurityException(strings[9]
                    + x509Certificate.getNotBefore() +"");
        }

        if(allowExpired || !today.after(x509Certificate.getNotAfter()))
        {
            //Either the certificate wasn't expired or we allowed expired certificates
            return;
        }

        final Date start = x509Certificate.getNotBefore();
        final Date end = x509Certificate.getNotAfter();

        if(start.after(end))
        {
            final Calendar c = Calendar.getInstance();
            c.setTime(end);
            c.add(Calendar.YEAR, 100);
            final Date maxEnd = c.getTime();
            if(today.after(maxEnd))
            {
                //Throw exception.
                //More than 100 years past the end date so we're expiring it.
                throw new SecurityException(strings[4]);
            }
        }

        //Throw exception.
        throw new SecurityException(strings[20]
                + x509Certificate.getNotAfter() +"");
    }

    /**
     * Validates certificates at runtime and works out if they have been issued by a third party CA or
     * by our own CA and therefore if they are legal certificates.
     *
     * @param certificate The certificate to be validated.
     * @return True if the certificate has been issued by a third party.
     * @throws SecurityException This throws security exceptions if a problem is found or an unlawful key is
     *      found to be in use.
     */
    public boolean isIssuedByThirdPartyCA(final Certificate certificate)
    throws SecurityException
    {
        final boolean trace = SingleKeyManagerBase.getExceptions() != null;

        if(!initialized) {
            throw new IllegalStateException(strings[35]);
        }
        boolean result = false;

        if( ! (certificate instanceof X509Certificate) ) {
            throw new SecurityException(strings[18]);
        }

        final X509Certificate x509Certificate = (X509Certificate)certificate;

        try
        {
            X509Certificate caCertificate = null;

            synchronized(lock)
            {
                final Enumeration<String> enumeration = caKeyStore.aliases();
                while(enumeration.hasMoreElements())
                {
                    final String alias = enumeration.nextElement();
                    //See if this alias is for the CA of our user
                    caCertificate = (X509Certificate) caKeyStore.getCertificate(alias);

                    if(caCertificate.getSubjectDN().equals(x509Certificate.getIssuerDN())) {
                        //Found the match.
                        //Now validate the CA property
                        //Verify certificate was issued by CA
                        try
                        {
                            final PublicKey casKey = caCertificate.getPublicKey();
                            //Will throw a security exception if the certificate isn't valid
                            x509Certificate.verify(casKey);
                            if(alias.indexOf(strings[32]) == -1)
                            {
                                result = true;
                            }else{
                                result = false;
                            }
                            return result;
                        }catch(final Exception e){
                            //Not issued by the correct CA so continue to the next alias
                        }
                    }
                    //Only keep searching while the exception list is available
                    if(!trace) {
                        break;
                    }
                }
                //If we get to here then there was no CA for this cert. We throw a security exception

                if(Debug.isDebugMode(CertificateManager.class))
                {
                    Debug.debug(strings[24]);
                }

            }
        }catch(final Exception e){
            //Just log the error here, the security exception below is thrown instead
            if(Debug.isDebugMode(CertificateManager.class))
            {
                Debug.debug(strings[29], e);
            }

        }
        throw new SecurityException(strings[14]);
    }

    /**
     * Gets the alias of the certificate that issued the given cert.
     *
     * @param certificate The certificate to be validated.
     * @return The alias
     * @throws SecurityException This throws security exceptions if a problem is found or an unlawful key
     *             is found to be in use.
     * @throws IllegalStateException only if the cert manager is not initialized.
     */
    public String getIssuerCAAlias(final Certificate certificate) throws SecurityException
    {
        final boolean trace = SingleKeyManagerBase.getExceptions() != null;

        if(!initialized) {
            throw new IllegalStateException(strings[35]);
        }

        if( ! (certificate instanceof X509Certificate) ) {
            throw new SecurityException(strings[0]);
        }

        final X509Certificate x509Certificate = (X509Certificate)certificate;

        try
        {
            //Get the key we're going to try to match
            X509Certificate caCertificate = null;

            synchronized(lock)
            {
                final Enumeration<String> enumeration = caKeyStore.aliases();
                while(enumeration.hasMoreElements())
                {
                    final String alias = enumeration.nextElement();
                    //See if this alias is for the CA of our user
                    caCertificate = (X509Certificate) caKeyStore.getCertificate(alias);

                    if(caCertificate.getSubjectDN().equals(x509Certificate.getIssuerDN())) {
                        //Found the match.
                        //Now validate the CA property
                        //Verify certificate was issued by CA
                        try
                        {
                            final PublicKey casKey = caCertificate.getPublicKey();
                            //Will throw a security exception if the certificate isn't valid
                            x509Certificate.verify(casKey);
                            return alias;
                        }catch(final Exception e){
                            //Not issued by the correct CA so continue to the next alias
                        }
                    }
                    //Only keep searching while the exception list is available
                    if(!trace) {
                        break;
                    }
                }
                //If we get to here then there was no CA for this cert. We throw a security exception
                throw new SecurityException(strings[25]);
            }
        }catch(final SecurityException se){
            throw se;
        }catch(final Exception e){
            throw new SecurityException(strings[7], e);
        }
    }

    /**
     * Gets the CA Certificate that issued the given cert.
     *
     * @param certificate The certificate of whom we wish to find the CA.
     * @return The CA certificate used to issue the given certificate.
     * @throws SecurityException This throws security exceptions if a problem is found or an unlawful key
     *             is found to be in use.
     * @throws IllegalStateException only if the cert manager is not initialized.
     */
    public Certificate getIssuerCA(final Certificate certificate) throws SecurityException
    {
        final boolean trace = SingleKeyManagerBase.getExceptions() != null;

        if(!initialized)
        {
            throw new IllegalStateException(strings[35]);
        }

        if( ! (certificate instanceof X509Certificate) ) {
            throw new SecurityException(strings[21]);
        }

        final X509Certificate x509Certificate = (X509Certificate)certificate;

        try
        {
            //Get the key we're going to try to match
            X509Certificate caCertificate = null;
            synchronized(lock)
            {
                final Enumeration<String> enumeration = caKeyStore.aliases();
                while(enumeration.hasMoreElements())
                {
                    final String alias = enumeration.nextElement();
                    //See if this alias is for the CA of our user
                    caCertificate = (X509Certificate) caKeyStore.getCertificate(alias);

                    if(caCertificate.getSubjectDN().equals(x509Certificate.getIssuerDN())) {
                        //Found the match.
                        //Now validate the CA property
                        //Verify certificate was issued by CA
                        try
                        {
                            final PublicKey casKey = caCertificate.getPublicKey();
                            //Will throw a security exception if the certificate isn't valid
                            x509Certificate.verify(casKey);
                            return caCertificate;
                        }catch(final Exception e){
                            //Not issued by the correct CA so continue to the next alias
                        }
                    }
                    //Only keep searching while the exception list is available
                    if(!trace) {
                        break;
                    }
                }
                //If we get to here then there was no CA for this cert. We throw a security exception
                throw new SecurityException(strings[31]);
            }
        }catch(final SecurityException se){
            throw se;
        }catch(final Exception e){
            throw new SecurityException(strings[26], e);
        }
    }

    /**
     * Validates the certificate issuer by comparing against the certs in the CA key store. Throws a security
     * exception if the issuer isn't found in the CA key store or if there was some kind of problem with the
     * validation.
     *
     * @param certificate The certificate itself.
     * @throws SecurityException Thrown if the issuer isn't found in the CA key store or if there was
     *             some kind of problem with the validation.
     */
    public void validateCertificateIssuer(final Certificate certificate) throws SecurityException
    {
        final boolean trace = SingleKeyManagerBase.getExceptions() != null;

        if(!initialized)
        {
            throw new IllegalStateException(strings[35]);
        }

        if( ! (certificate instanceof X509Certificate) )
        {
            throw new SecurityException(strings[16]);
        }

        final X509Certificate x509Certificate = (X509Certificate)certificate;

        try
        {
            //Get the key we're going to try to match
            X509Certificate caCertificate = null;

            synchronized(lock)
            {
                final Enumeration<String> enumeration = caKeyStore.aliases();
                while(enumeration.hasMoreElements())
                {
                    final String alias = enumeration.nextElement();
                    //See if this alias is for the CA of our user
                    caCertificate = (X509Certificate) caKeyStore.getCertificate(alias);
                    //Found the match.
                    //Now validate the CA property
                    if(caCertificate.getSubjectDN().equals(x509Certificate.getIssuerDN()))
                    {
                        //Verify certificate was issued by CA
                        try
                        {
                            final PublicKey casKey = caCertificate.getPublicKey();
                            //Will throw a security exception if the certificate isn't valid
                            x509Certificate.verify(casKey);
                            return;
                        }catch(final Exception e){
                            //Not issued by the correct CA so continue to the next alias
                        }
                    }
                    //Only keep searching while the exception list is available
                    if(!trace) {
                        break;
                    }
                }
                //If we get to here then there was no CA for this cert. We throw a security exception
                if(Debug.isDebugMode(CertificateManager.class))
                {
                    Debug.debug(strings[34]);
                }
            }
        }catch(final Exception e){
            //Just log the error here, the security exception below is thrown instead
            if(Debug.isDebugMode(CertificateManager.class))
            {
                Debug.debug(strings[19], e);
            }

        }

        throw new SecurityException(strings[33]);
    }

    /**
     * Decodes the length-prefixed chunks of the given data into the string table.
     *
     * @param data The encoded data.
     * @param firstLength The length of the first chunk.
     * @param key The key applied to every character of the data.
     * @param index The first free index in the string table.
     * @return The next free index in the string table.
     */
    private static int decodeStrings(final String data, final char firstLength, final int key, int index)
    {
        final int length = data.length();
        char chunkLength = firstLength;
        int position = -1;
        do
        {
            position++;
            final char[] chars = data.substring(position, position + chunkLength).toCharArray();
            int i = 0;
            do
            {
                final int mask;
                switch(i % 7)
                {
                    case 0:
                        mask = 91;
                        break;
                    case 1:
                        mask = 79;
                        break;
                    case 2:
                        mask = 66;
                        break;
                    case 3:
                        mask = 88;
                        break;
                    case 4:
                        mask = 16;
                        break;
                    case 5:
                        mask = 36;
                        break;
                    default:
                        mask = 50;
                        break;
                }
                chars[i] = (char) (chars[i] ^ (key ^ mask));
                i++;
            } while(i < chars.length);
            strings[index++] = new String(chars).intern();
            //Each following chunk is prefixed by its length
            position += chunkLength;
            if(position < length)
            {
                chunkLength = data.charAt(position);
            }
        } while(position < length);
        return index;
    }

    private static final String primaryLookupKey = strings[3];

    private static final String secondaryLookupKey = strings[11];

    private static final Object lock = new Object();

    protected static final int ENCRYPTION = 0;

    protected static final int VERIFICATION = 1;

    protected static final int VERIFICATION_AS_ENC = 2;

}
