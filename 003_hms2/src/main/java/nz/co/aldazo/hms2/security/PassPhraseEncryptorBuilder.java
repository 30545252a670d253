/*
 * Collects an Encryptor and a PKEKeyGenerator through chained setters, then build() hands the
 * builder itself to the PassPhraseEncryptor constructor, which reads both back through the
 * getters. Any value left unset reaches the encryptor as null.
 */
package nz.co.aldazo.hms2.security;

import net.zalnoren.hms.passwordencryptor.Encryptor;
import net.zalnoren.hms.passwordencryptor.PKEEncryptor;
import net.zalnoren.hms.passwordencryptor.key.PKEKeyGenerator;

/**
 * The builder that helps to create the PassPhraseEncryptor with desired values.
 */
public class PassPhraseEncryptorBuilder {
   private Encryptor encryptor;
   private PKEKeyGenerator keyGenerator;

   public static PassPhraseEncryptorBuilder create() {
      return new PassPhraseEncryptorBuilder();
   }

   public PassPhraseEncryptor build() {
      // The constructor copies both references at once, so later builder changes do not affect an
      // encryptor already built.
      return new PassPhraseEncryptor(this);
   }

   public PassPhraseEncryptorBuilder withEncryptor(Encryptor encryptor) {
      this.encryptor = encryptor;
      return this;
   }

   /**
    * Overwrites both fields, so call it before withEncryptor or withKeyGenerator when only one
    * default should be replaced.
    */
   public PassPhraseEncryptorBuilder withDefaults() {
      encryptor = new PKEEncryptor();
      keyGenerator = new PKEKeyGenerator();
      return this;
   }

   public PassPhraseEncryptorBuilder withKeyGenerator(PKEKeyGenerator keyGenerator) {
      this.keyGenerator = keyGenerator;
      return this;
   }

   public Encryptor getEncryptor() {
      return encryptor;
   }

   public PKEKeyGenerator getKeyGenerator() {
      return keyGenerator;
   }
}
