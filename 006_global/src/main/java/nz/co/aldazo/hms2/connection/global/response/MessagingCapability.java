/*
 * Describes one way to reach a messaging endpoint: service category, transport type, address,
 * encryption type, encryption and validation modes, and an X.509 encryption certificate. Factory
 * methods fill in fixed settings for the JMS and HTTP variants. The certificate is held both as an
 * object that is not serialized and as a Base64 string that is; the two setters keep them aligned,
 * and readObject rebuilds the object after deserialization.
 */
package nz.co.aldazo.hms2.connection.global.response;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import net.zalnoren.common.lang.Base64;

import nz.co.aldazo.hms2.connection.global.response.MessagingConstant.EncryptionType;
import nz.co.aldazo.hms2.connection.global.response.MessagingConstant.MessagingType;
import nz.co.aldazo.hms2.connection.global.response.MessagingConstant.Mode;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MessagingCapability implements Serializable {
    
    private static final long serialVersionUID = -9145155281976690608L;
    
    protected final static Log logger = LogFactory.getLog(MessagingCapability.class);
    
    private String serviceCategory;
    private MessagingType messagingInterface;
    private String messagingAddress;
    private EncryptionType encryptionInterface;
    /**
     * Transient, so default serialization skips it; readObject restores it from
     * encryptionCertificateString.
     */
    private transient X509Certificate encryptionCertificate;
    /**
     * Base64 of the certificate's encoded bytes; this is the form that survives serialization.
     */
    private String encryptionCertificateString;
    private Mode encryptionMode;
    private Mode validationMode;

    /**
     * JMS variant with HMS encryption and CLIENT for both encryption and validation. Only
     * serviceCategory is checked; address and certificate may be null, and a certificate encoding
     * failure propagates to the caller.
     */
    public static MessagingCapability makeJMSInstance(String messagingAddress, String serviceCategory, X509Certificate encryptionCertificate) throws CertificateEncodingException {        
        Validate.notNull(serviceCategory, "serviceCategory should not be null.");
        MessagingCapability mc = new MessagingCapability();
        mc.setMessagingAddress(messagingAddress);
        mc.setServiceCategory(serviceCategory);
        mc.setMessagingInterface(MessagingType.JMS);
        mc.setEncryptionCertificate(encryptionCertificate);
        mc.setEncryptionMode(Mode.CLIENT);
        mc.setValidationMode(Mode.CLIENT);
        mc.setEncryptionInterface(EncryptionType.HMS);
        return mc;
    }
    
    /**
     * HTTP variant with XSP encryption and caller-chosen modes. Unlike the JMS factory, it catches
     * a certificate encoding failure, logs it and still returns the instance.
     */
    public static MessagingCapability makeSMDInstance(String messagingAddress, String serviceCategory, X509Certificate encryptionCertificate,
            Mode encryptionMode, Mode validationMode) { 
        Validate.notNull(serviceCategory, "serviceCategory should not be null.");
        MessagingCapability mc = new MessagingCapability();
        mc.setMessagingAddress(messagingAddress);
        mc.setServiceCategory(serviceCategory);
        mc.setMessagingInterface(MessagingType.HTTP);
        
        // setEncryptionCertificate assigns the object before encoding, so after a caught failure
        // the certificate object is set but its string stays null and will not survive
        // serialization.
        try {
            mc.setEncryptionCertificate(encryptionCertificate);
        } catch (CertificateEncodingException e) {
            logger.error("Got CertificateEncodingException for messagingAddress '" + messagingAddress + "' :" + e.getMessage());
        }
        mc.setEncryptionMode(encryptionMode);
        mc.setValidationMode(validationMode);
        mc.setEncryptionInterface(EncryptionType.XSP);
        return mc;
    }

    /**
     * CLIENT encryption needs a certificate, so this overload rejects a null one before delegating
     * with CLIENT for both modes.
     */
    public static MessagingCapability makeSMDInstance(String messagingAddress, String serviceCategory, X509Certificate encryptionCertificate) { 
        Validate.notNull(encryptionCertificate, "encryptionCertificate should not be null for CLIENT encryption mode.");
        return makeSMDInstance(messagingAddress, serviceCategory, encryptionCertificate, Mode.CLIENT, Mode.CLIENT);
    }

    public Mode getValidationMode() {
        return validationMode;
    }

    public void setValidationMode(Mode validationMode) {
        this.validationMode = validationMode;
    }

    public String getServiceCategory() {
        return serviceCategory;
    }

    public void setServiceCategory(String serviceCategory) {
        this.serviceCategory = serviceCategory;
    }

    public MessagingType getMessagingInterface() {
        return messagingInterface;
    }

    public void setMessagingInterface(MessagingType messagingInterface) {
        this.messagingInterface = messagingInterface;
    }

    public Mode getEncryptionMode() {
        return encryptionMode;
    }

    public void setEncryptionMode(Mode encryptionMode) {
        this.encryptionMode = encryptionMode;
    }

    public String getMessagingAddress() {
        return messagingAddress;
    }

    public void setMessagingAddress(String messagingAddress) {
        this.messagingAddress = messagingAddress;
    }

    public void setEncryptionInterface(EncryptionType encryptionInterface) {
        this.encryptionInterface = encryptionInterface;
    }

    public EncryptionType getEncryptionInterface() {
        return encryptionInterface;
    }

    public X509Certificate getEncryptionCertificate() {
        return encryptionCertificate;
    }
    
    /**
     * Protected, so code outside the package and subclasses goes through the factories or
     * setEncryptionCertificateString. getEncoded can throw before the string is written; a null
     * certificate clears the object but leaves any earlier string untouched.
     */
    protected void setEncryptionCertificate(X509Certificate encryptionCertificate) throws CertificateEncodingException {
        this.encryptionCertificate = encryptionCertificate;
        if(encryptionCertificate != null) {
            this.encryptionCertificateString = Base64.encode(encryptionCertificate.getEncoded());
        }
    }

    /**
     * The default read restores the string but not the transient certificate, so the string is
     * passed back through its setter to rebuild the certificate.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        setEncryptionCertificateString(encryptionCertificateString);
    }

    public String getEncryptionCertificateString() {
        return encryptionCertificateString;

    }

    /**
     * Stores the string and, when it is not blank, decodes it from Base64 and parses it as an
     * X.509 certificate into the object field; a null or blank string leaves the certificate
     * object as it was.
     */
    public void setEncryptionCertificateString(String encryptionCertificateString) {
        this.encryptionCertificateString = encryptionCertificateString;
        if (StringUtils.isNotBlank(encryptionCertificateString)) {

            byte[] certBytes = Base64.decode(encryptionCertificateString);
            ByteArrayInputStream bis = new ByteArrayInputStream(certBytes);

            try {
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                encryptionCertificate = (X509Certificate) cf.generateCertificate(bis);
            } catch (CertificateException e) {
                // A parse failure becomes an unchecked IllegalArgumentException that includes the
                // encoded value; the string field has already been replaced by then.
                throw new IllegalArgumentException("Could not generate X509Certificate from encoded value [" +
                        encryptionCertificateString + "]: " + e.getMessage());
            }
        }
    }
    
}
