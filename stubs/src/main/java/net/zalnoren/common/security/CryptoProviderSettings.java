// Stand-in for the maker's common library (net.zalnoren.common): not served by any registry; only the members this project calls.
package net.zalnoren.common.security;

import java.security.Provider;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * The cryptographic provider and the algorithms used to sign, encrypt and seal.
 * The default settings use BouncyCastle, SHA256withRSA signatures, AES-128 in
 * CBC mode for content and RSA (PKCS#1) for sealing session keys.
 */
public class CryptoProviderSettings {

    private static CryptoProviderSettings defaultSettings;

    private final Provider provider;
    private final String signatureAlgorithm;
    private final String cipherAlgorithm;
    private final String secretKeyAlgorithm;
    private final int secretKeySize;
    private final String sealingAlgorithm;

    private CryptoProviderSettings(Provider provider, String signatureAlgorithm, String cipherAlgorithm,
            String secretKeyAlgorithm, int secretKeySize, String sealingAlgorithm) {
        this.provider = provider;
        this.signatureAlgorithm = signatureAlgorithm;
        this.cipherAlgorithm = cipherAlgorithm;
        this.secretKeyAlgorithm = secretKeyAlgorithm;
        this.secretKeySize = secretKeySize;
        this.sealingAlgorithm = sealingAlgorithm;
    }

    /**
     * Returns the default settings; the BouncyCastle provider is installed if it
     * is not yet.
     */
    public static synchronized CryptoProviderSettings getDefaultSettings() {
        if (defaultSettings == null) {
            Provider bc = Security.getProvider(BouncyCastleProvider.PROVIDER_NAME);
            if (bc == null) {
                bc = new BouncyCastleProvider();
                Security.addProvider(bc);
            }
            defaultSettings = new CryptoProviderSettings(bc, "SHA256withRSA", "AES/CBC/PKCS5Padding", "AES", 128,
                    "RSA/ECB/PKCS1Padding");
        }
        return defaultSettings;
    }

    public Provider getProvider() {
        return provider;
    }

    public String getProviderName() {
        return provider.getName();
    }

    public String getSignatureAlgorithm() {
        return signatureAlgorithm;
    }

    public String getCipherAlgorithm() {
        return cipherAlgorithm;
    }

    public String getSecretKeyAlgorithm() {
        return secretKeyAlgorithm;
    }

    public int getSecretKeySize() {
        return secretKeySize;
    }

    public String getSealingAlgorithm() {
        return sealingAlgorithm;
    }
}
