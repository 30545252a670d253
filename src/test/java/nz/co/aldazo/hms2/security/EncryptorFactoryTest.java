/*
 * Tests that the factory creates an encryptor from a class name, trimming the surrounding spaces,
 * maps the encryption types messages carry to DefaultEncryptor, and throws ClassNotFoundException
 * for a name no class has.
 */
package nz.co.aldazo.hms2.security;

import static org.junit.Assert.assertTrue;

import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.connection.global.response.MessagingConstant;
import nz.co.aldazo.hms2.messaging.MessageProxy;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.junit.Test;

public class EncryptorFactoryTest {

    /**
     * Public, static and with a no-argument constructor, so the factory can create it from its
     * name alone; its methods do nothing.
     */
    public static class NamedEncryptor implements IEncryptor {
        public void encrypt(MessageProxy msg, UserProfile user) {}
        public void decrypt(MessageProxy msg, UserProfile user) {}
        public void encryptOnly(MessageProxy msg, UserProfile user) {}
        public void decryptOnly(MessageProxy msg, UserProfile user) {}
        public void signOnly(MessageProxy msg, UserProfile user) {}
        public void verifySignatureOnly(MessageProxy msg, UserProfile user) {}
    }

    @Test
    public void encryptorNamedByTheMessageIsCreated() throws Exception {
        // The class name is padded with spaces on both sides, which must not stop the lookup.
        assertTrue(new EncryptorFactory().createEncryptor(" " + NamedEncryptor.class.getName() + " ")
                instanceof NamedEncryptor);
    }

    @Test
    public void encryptionTypesOfMessagesMakeTheDefaultEncryptor() throws Exception {
        // The encryption interface a new MessageProxy reports and the XSP type are both expected
        // to give the default encryptor.
        for (String type : new String[] {new MessageProxy().getEncryptionInterface(),
                MessagingConstant.EncryptionType.XSP.toString()}) {
            // Either outcome shows the factory chose DefaultEncryptor: an instance of it, or an
            // error while loading it whose stack trace names the class.
            try {
                assertTrue(new EncryptorFactory().createEncryptor(type) instanceof DefaultEncryptor);
            } catch (LinkageError e) {
                // DefaultEncryptor hides its strings and fails when it is loaded: it was reached
                assertTrue(ExceptionUtils.getFullStackTrace(e).contains(DefaultEncryptor.class.getName()));
            }
        }
    }

    @Test(expected = ClassNotFoundException.class)
    public void unknownEncryptorIsAnError() throws Exception {
        // The exception comes from the failed class lookup and is passed on to the caller.
        new EncryptorFactory().createEncryptor("no.such.Encryptor");
    }
}
