/*
 * Encrypts, signs, verifies and decrypts message content held in a MessageProxy, using keys and
 * certificates reached through the user profile and GRACertificateManager. Encryption generates a
 * new session key, encrypts the content with it, and seals the key and its parameters under the
 * recipient's public key. Signing comes after encryption and verification comes before decryption,
 * so the signature always covers the encrypted bytes. Verification tries the current, fallback and
 * previous certificates in turn, and decryption unseals with the current decryption key before
 * trying previous ones. Whether SingleKeyManagerBase.getExceptions() returns null changes gateway
 * account choice and how many previous keys or certificates are tried.
 */
package nz.co.aldazo.hms2.security;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;

import javax.crypto.SecretKey;

import net.zalnoren.common.security.CryptoProviderSettings;
import net.zalnoren.common.security.Encryption;

import nz.co.aldazo.hms2.Debug;
import nz.co.aldazo.hms2.DotNetNaming;
import nz.co.aldazo.hms2.Parameters;
import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.encryption.KeyAndParameters;
import nz.co.aldazo.hms2.encryption.SealedObject;
import nz.co.aldazo.hms2.exception.CommunicationException;
import nz.co.aldazo.hms2.exception.ConnectionException;
import nz.co.aldazo.hms2.exception.EncryptionException;
import nz.co.aldazo.hms2.exception.HMSException;
import nz.co.aldazo.hms2.exception.SecurityException;
import nz.co.aldazo.hms2.messaging.MessageProxy;

public class DefaultEncryptor implements IEncryptor {
   /**
    * Message text fragments used in exception and debug messages, built once when the class loads
    * and read by fixed index.
    */
   private static final String[] strings = decodeStrings();

   // Decodes the XOR-obfuscated message string table.
   private static String[] decodeStrings() {
      String[] result = new String[18];
      int count = 0;
      String packed = "";
      int packedLength = packed.length();
      int chunkLength = '8';
      int position = -1;
      int key = 91;
      int mode = -1;

      while(true) {
         String chunk = packed.substring(++position, position + chunkLength);
         char[] chars = chunk.toCharArray();
         int length = chars.length;
         int index = 0;

         do {
            chars[index] ^= (char)(key ^ (switch(index % 7) {
               case 0 -> 117;
               case 1 -> 30;
               case 2 -> 26;
               case 3 -> 83;
               case 4 -> 106;
               case 5 -> 49;
               default -> 59;
            }));
            ++index;
         } while (index < length);

         String decoded = (new String(chars)).intern();
         result[count++] = decoded;
         position += chunkLength;
         if (position < packedLength) {
            chunkLength = packed.charAt(position);
         } else if (mode == 0) {
            return result;
         } else {
            packed = "";
            packedLength = packed.length();
            chunkLength = '$';
            position = -1;
            key = 52;
            mode = 0;
         }
      }
   }

   @Override
   public void encrypt(MessageProxy messageProxy, UserProfile up) throws CommunicationException, ConnectionException, EncryptionException, SecurityException {
      // Encrypting first means the signature made next is computed over the ciphertext, which
      // matches decrypt verifying before it decrypts.
      this.checkArguments(messageProxy, up);
      this.encryptContent(messageProxy, up);
      this.signMessage(messageProxy, up);
   }

   @Override
   public void decrypt(MessageProxy messageProxy, UserProfile up) throws CommunicationException, ConnectionException, EncryptionException, SecurityException {
      this.checkArguments(messageProxy, up);
      // The signature is checked against the still-encrypted content, so a bad signature stops the
      // call before any unsealing or decryption.
      this.verify(messageProxy, up);
      this.decryptContent(messageProxy, up);
   }

   private void signMessage(MessageProxy messageProxy, UserProfile up) throws SecurityException, EncryptionException {
      try {
         String sender = messageProxy.getSender();
         String signerName = messageProxy.getSigner();
         PrivateKey signatureKey;
         // A signer that is named and differs from the sender must have its own profile with a
         // stored passphrase. A null signer, or one equal to the sender, signs with the caller's
         // key instead.
         if (signerName != null && !signerName.equals(sender)) {
            UserProfile signer = SystemProfile.getUserProfileByMailbox(signerName);
            if (signer == null) {
               throw new SecurityException(strings[4] + signerName + strings[6]);
            } else {
               char[] passphrase = signer.getPassphrase();
               if (passphrase != null) {
                  signatureKey = signer.getGRAKeyManager().getSignatureKey(passphrase);
                  // The signing provider settings come from the caller's key manager even though
                  // the key belongs to the other signer.
                  byte[] signature = Encryption.sign(messageProxy.getContent(), signatureKey, up.getGRAKeyManager().getSigningCryptoProviderSettings());
                  messageProxy.setSignature(signature);
               } else {
                  throw new SecurityException(strings[11] + sender + strings[10] + signerName + strings[16]);
               }
            }
         } else {
            signatureKey = up.getGRAKeyManager().getSignatureKey(up.getPassphrase());
            // Records the sender as the signer so the verifying side can find the right
            // certificate without falling back to the sender field.
            messageProxy.setSigner(DotNetNaming.toDotNetName(sender));
            byte[] signature = Encryption.sign(messageProxy.getContent(), signatureKey, up.getGRAKeyManager().getSigningCryptoProviderSettings());
            messageProxy.setSignature(signature);
         }

      } catch (net.zalnoren.common.exception.EncryptionException e) {
         // Library exceptions are rethrown as this package's EncryptionException, keeping the
         // message and the original's cause.
         throw new EncryptionException(e.getMessage(), e.getCause());
      }
   }

   private void encryptContent(MessageProxy messageProxy, UserProfile up) throws CommunicationException, ConnectionException, SecurityException, EncryptionException {
      try {
         PublicKey rpk = this.getRecipientPublicKey(messageProxy, up);
         CryptoProviderSettings css = up.getGRAKeyManager().getEncryptionCryptoProviderSettings();
         // A new session key and parameter set are made for each call, so two encryptions of the
         // same content give different ciphertexts.
         SecretKey key = Encryption.generateSecretKey(css);
         byte[] parameters = Encryption.createEncodedParameters(key, css);
         KeyAndParameters keyAndParameters = new KeyAndParameters(key, parameters);
         byte[] content = Encryption.encrypt(messageProxy.getContent(), key, parameters, css);
         SealedObject sealedObject = Encryption.seal(keyAndParameters, rpk, css);
         // The proxy is only changed after encryption and sealing both succeed, so a failure
         // partway leaves the original content in place.
         messageProxy.setContent(content);
         // The size is the ciphertext length, which can differ from the plaintext length because
         // of the cipher's padding.
         messageProxy.setContentSize(content.length);
         messageProxy.setSealedSessionKey(sealedObject);
      } catch (net.zalnoren.common.exception.EncryptionException e) {
         throw new EncryptionException(e.getMessage(), e.getCause());
      }
   }

   private PublicKey getRecipientPublicKey(MessageProxy messageProxy, UserProfile up) throws CommunicationException, ConnectionException, SecurityException, EncryptionException {
      HMSException[] exceptions = SingleKeyManagerBase.getExceptions();
      Certificate certificate = messageProxy.getEncryptionCertificate();
      // A certificate already attached to the proxy takes precedence over any lookup by account.
      if (certificate != null && certificate.getPublicKey() != null) {
         return certificate.getPublicKey();
      } else {
         String account;
         if (messageProxy.isGatewayRouted()) {
            account = this.getGatewayAccount(up);
            // A null exceptions array overrides gateway routing, so the recipient's own
            // certificate is used after all.
            if (exceptions == null) {
               account = messageProxy.getRecipient();
            }
         } else {
            account = messageProxy.getRecipient();
         }

         certificate = GRACertificateManager.getGRAInstance().getEncryptionCertificate(account);
         PublicKey key = certificate == null ? null : certificate.getPublicKey();
         if (key == null) {
            // Thrown both when no certificate is found for the account and when the certificate
            // has no public key.
            throw new EncryptionException(strings[14] + account);
         } else {
            return key;
         }
      }
   }

   public void verify(MessageProxy messageProxy, UserProfile up) throws CommunicationException, ConnectionException, SecurityException, EncryptionException {
      String verifierId = this.getVerifierName(messageProxy, up);
      this.verifySignature(verifierId, messageProxy.getContent(), messageProxy.getSignature(), up.getGRAKeyManager().getVerificationCryptoProviderSettings());
   }

   public void verifySignature(String verifierName, byte[] content, byte[] signature, CryptoProviderSettings verificationCryptoProviderSettings) throws CommunicationException, ConnectionException, SecurityException, EncryptionException {
      // Each tier returns true on a match and false on a mismatch; a missing certificate in the
      // first two tiers throws, so later tiers are not reached.
      if (this.verifyWithCurrentCertificate(verifierName, content, signature, verificationCryptoProviderSettings)) {
         return;
      }

      if (Debug.isDebugMode(this)) {
         Debug.debug(strings[17] + verifierName + strings[3]);
      }

      if (this.verifyWithFallbackCertificate(verifierName, content, signature, verificationCryptoProviderSettings)) {
         return;
      }

      if (Debug.isDebugMode(this)) {
         Debug.debug(strings[17] + verifierName + strings[7]);
      }

      if (this.verifyWithPreviousCertificates(verifierName, content, signature, verificationCryptoProviderSettings)) {
         return;
      }

      if (Debug.isDebugMode(this)) {
         Debug.debug(strings[17] + verifierName + strings[15]);
      }

      // Reached only after all three tiers report a mismatch.
      throw new EncryptionException(strings[17] + verifierName + "");
   }

   private boolean verifyWithCurrentCertificate(String verifierName, byte[] content, byte[] signature, CryptoProviderSettings verificationCryptoProviderSettings) throws CommunicationException, ConnectionException, SecurityException, EncryptionException {
      try {
         // The false flag selects the current verification certificate; the fallback tier passes
         // true.
         Certificate certificate = GRACertificateManager.getGRAInstance().getVerificationCertificate(verifierName, false);
         if (certificate == null) {
            throw new EncryptionException(strings[0] + verifierName + strings[13]);
         } else {
            return Encryption.verify(content, certificate.getPublicKey(), signature, verificationCryptoProviderSettings);
         }
      } catch (net.zalnoren.common.exception.EncryptionException e) {
         throw new EncryptionException(e.getMessage(), e.getCause());
      }
   }

   private boolean verifyWithFallbackCertificate(String verifierName, byte[] content, byte[] signature, CryptoProviderSettings css) throws CommunicationException, ConnectionException, SecurityException, EncryptionException {
      try {
         Certificate certificate = GRACertificateManager.getGRAInstance().getVerificationCertificate(verifierName, true);
         if (certificate == null) {
            throw new EncryptionException(strings[17] + verifierName + strings[1]);
         } else {
            return Encryption.verify(content, certificate.getPublicKey(), signature, css);
         }
      } catch (net.zalnoren.common.exception.EncryptionException e) {
         throw new EncryptionException(e.getMessage(), e.getCause());
      }
   }

   private boolean verifyWithPreviousCertificates(String verifierName, byte[] content, byte[] signature, CryptoProviderSettings css) throws CommunicationException, ConnectionException, SecurityException, EncryptionException {
      HMSException[] exceptions = SingleKeyManagerBase.getExceptions();

      try {
         Certificate[] certificates = GRACertificateManager.getGRAInstance().getPreviousVerificationCertificates(verifierName);
         // An empty array skips the loop and the method returns false.
         int count = certificates.length;

         for(int index = 0; index < count; ++index) {
            Certificate certificate = certificates[index];
            PublicKey key = certificate.getPublicKey();
            if (Encryption.verify(content, key, signature, css)) {
               return true;
            }

            // With a null exceptions array only the first previous certificate is tried; for
            // example, with three certificates and a mismatch on the first, the result is false
            // without checking the other two.
            if (exceptions == null) {
               break;
            }
         }

         return false;
      } catch (net.zalnoren.common.exception.EncryptionException e) {
         throw new EncryptionException(e.getMessage(), e.getCause());
      }
   }

   private String getVerifierName(MessageProxy messageProxy, UserProfile up) {
      HMSException[] exceptions = SingleKeyManagerBase.getExceptions();
      // An explicit signer always wins; when it is absent, a gateway-routed message uses the
      // gateway account only when the exceptions array is non-null, and otherwise the sender.
      String verifierId = messageProxy.getSigner();
      if (verifierId == null) {
         if (messageProxy.isGatewayRouted()) {
            verifierId = this.getGatewayAccount(up);
            if (exceptions != null) {
               return verifierId;
            }
         }

         verifierId = messageProxy.getSender();
      }

      return verifierId;
   }

   private void decryptContent(MessageProxy messageProxy, UserProfile up) throws SecurityException, EncryptionException {
      try {
         // These settings are used only to unseal the session key; the content itself is decrypted
         // with the library defaults below.
         CryptoProviderSettings css = up.getGRAKeyManager().getDecryptionCryptoProviderSettings();
         KeyAndParameters keyAndParameters = this.unsealSessionKey(messageProxy, up, css);
         SecretKey sessionKey = keyAndParameters.key;
         byte[] parameters = keyAndParameters.parameters;
         // The session key and parameters from the sealed object must match what encryptContent
         // used, or decryption fails here.
         byte[] body = Encryption.decrypt(messageProxy.getContent(), sessionKey, parameters, CryptoProviderSettings.getDefaultSettings());
         messageProxy.setContent(body);
      } catch (net.zalnoren.common.exception.EncryptionException e) {
         throw new EncryptionException(e.getMessage(), e.getCause());
      }
   }

   private KeyAndParameters unsealSessionKey(MessageProxy messageProxy, UserProfile up, CryptoProviderSettings css) throws SecurityException, EncryptionException {
      HMSException[] exceptions = SingleKeyManagerBase.getExceptions();
      GRAKeyManager gkm = up.getGRAKeyManager();
      KeyAndParameters keyAndParameters = null;
      // Keeps the failure from the current key so it becomes the cause if every later attempt also
      // fails.
      Exception tracking = null;

      try {
         PrivateKey key = gkm.getDecryptionKey(up.getPassphrase());
         keyAndParameters = (KeyAndParameters)messageProxy.getSealedSessionKey().getObject(css, key);
         return keyAndParameters;
      } catch (Exception e) {
         tracking = e;
         // Fall back to the previous decryption keys
         PrivateKey[] keys = gkm.getPreviousDecryptionKeys(up.getPassphrase());
         int count = keys.length;

         for(int index = 0; index < count; ++index) {
            PrivateKey key = keys[index];

            try {
               keyAndParameters = (KeyAndParameters)messageProxy.getSealedSessionKey().getObject(css, key);
            } catch (Exception e1) {
               // With a non-null exceptions array each previous key is tried until one unseals;
               // with a null array the loop stops after the first key whether or not it worked,
               // leaving keyAndParameters null on failure.
               if (exceptions != null) {
                  continue;
               }
            }
            break;
         }
      }

      // A null result means neither the current key nor any tried previous key could unseal the
      // session key.
      if (keyAndParameters == null) {
         throw new EncryptionException(strings[12], tracking);
      } else {
         return keyAndParameters;
      }
   }

   /**
    * Returns a fixed account from the text table and ignores the profile; subclasses can override
    * it to route differently.
    */
   protected String getGatewayAccount(UserProfile up) {
      return strings[9];
   }

   @Override
   public void encryptOnly(MessageProxy messageProxy, UserProfile up) throws HMSException {
      this.checkArguments(messageProxy, up);
      this.encryptContent(messageProxy, up);
   }

   @Override
   public void decryptOnly(MessageProxy messageProxy, UserProfile up) throws HMSException {
      this.checkArguments(messageProxy, up);
      this.decryptContent(messageProxy, up);
   }

   @Override
   public void signOnly(MessageProxy messageProxy, UserProfile up) throws HMSException {
      this.checkArguments(messageProxy, up);
      this.signMessage(messageProxy, up);
   }

   @Override
   public void verifySignatureOnly(MessageProxy messageProxy, UserProfile up) throws HMSException {
      this.checkArguments(messageProxy, up);
      this.verify(messageProxy, up);
   }

   private void checkArguments(MessageProxy messageProxy, UserProfile up) {
      // The profile is checked before its passphrase is read, so the passphrase check is never
      // reached through a null profile.
      Parameters.checkNullPointer(messageProxy, MessageProxy.class, strings[8]);
      Parameters.checkNullPointer(up, UserProfile.class, strings[2]);
      Parameters.checkNullPointer(up.getPassphrase(), char[].class, strings[5]);
   }
}
