package nz.co.aldazo.hms2.security;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.PublicKey;

import net.zalnoren.hms.passwordencryptor.Encryptor;
import net.zalnoren.hms.passwordencryptor.exception.EncryptionException;
import net.zalnoren.hms.passwordencryptor.key.PKEKeyGenerator;

import nz.co.aldazo.hms2.DotNetNaming;
import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.exception.InvalidPassphraseException;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is responsible to encrypt user passphrases.
 */
public class PassPhraseEncryptor {
   public static final Logger LOGGER;

   private final PKEKeyGenerator keyGenerator;
   private final Encryptor encryptor;

   public PassPhraseEncryptor(PassPhraseEncryptorBuilder builder) {
      keyGenerator = builder.getKeyGenerator();
      encryptor = builder.getEncryptor();
   }

   public String getEncryptedPassPhrase(UserProfile userProfile) {
      String passPhrase = strings[8];
      try {
         passPhrase = encryptPassPhrase(userProfile);
      } catch (EncryptionException e) {
         logError(e);
      } catch (UnsupportedEncodingException e) {
         logError(e);
      } catch (InvalidPassphraseException e) {
         logError(e);
      } catch (NullPointerException e) {
         logError(e);
      }
      return passPhrase;
   }

   private String encryptPassPhrase(UserProfile userProfile) throws InvalidPassphraseException, EncryptionException, UnsupportedEncodingException {
      String keyStorePath = SystemProfile.getProfileSetting(strings[5]);
      String passPhrase   = userProfile.getProfileSetting(strings[1]);
      checkNotBlank(passPhrase, userProfile);

      File publicKeyStorePath = new File(keyStorePath, strings[2]);
      PublicKey publicKey = keyGenerator.getPublicKey(publicKeyStorePath);

      byte[] passPhraseInBytes = encryptor.encrypt(passPhrase, publicKey);
      return new String(passPhraseInBytes, strings[3]);
   }

   private void checkNotBlank(String passPhrase, UserProfile userProfile) throws InvalidPassphraseException {
      if (StringUtils.isBlank(passPhrase)) {
         String mailbox = DotNetNaming.fromDotNetName(userProfile.getMessaging().getMailbox());
         throw new InvalidPassphraseException(strings[6] + mailbox);
      }
   }

   private void logError(Exception e) {
      if (LOGGER.isDebugEnabled()) {
         LOGGER.debug(strings[4] + e.getMessage());
      }
   }

   static final String encodingName;

   private static final String separator;

   private static final String[] strings;
   // Decodes the class's XOR-encoded string table, stored as two blocks with their own keys
   static {
      String[] decoded = new String[9];
      int count = 0;
      String encoded = "";
      int encodedLength = "".length();
      char chunkLength = '\r';
      int position = -1;
      int key = 85;
      boolean secondBlock = false;
      while (true) {
         position++;
         char[] textInCharacter = encoded.substring(position, position + chunkLength).toCharArray();
         int from = 0;
         do {
            int mask;
            switch (from % 7) {
               case 0:
                  mask = 125;
                  break;
               case 1:
                  mask = 44;
                  break;
               case 2:
                  mask = 53;
                  break;
               case 3:
                  mask = 106;
                  break;
               case 4:
                  mask = 28;
                  break;
               case 5:
                  mask = 43;
                  break;
               default:
                  mask = 84;
                  break;
            }
            textInCharacter[from] = (char) (textInCharacter[from] ^ (key ^ mask));
            from++;
         } while (from < textInCharacter.length);
         decoded[count++] = new String(textInCharacter).intern();
         if ((position += chunkLength) < encodedLength) {
            chunkLength = encoded.charAt(position);
            continue;
         }
         if (secondBlock) {
            break;
         }
         encoded = "";
         encodedLength = encoded.length();
         chunkLength = '\u0005';
         position = -1;
         key = 5;
         secondBlock = true;
      }
      strings = decoded;
      separator = strings[7];
      encodingName = strings[0];
      LOGGER = LoggerFactory.getLogger(PassPhraseEncryptor.class);
   }
}
