// Stand-in for the maker's request signing helper: not served by any registry; only the members this project calls.
package net.zalnoren.util;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;

import net.zalnoren.IRequest;
import net.zalnoren.common.security.CryptoProviderSettings;
import net.zalnoren.smd.hlkapi.common.Signable;

/**
 * Signs HLK requests.
 */
public final class Utils {

    private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";

    private Utils() {
    }

    /**
     * Signs the request's data with the key and stores the signature in the request.
     *
     * @throws IllegalArgumentException if the request is not one that carries a signature
     */
    public static void sign(IRequest request, PrivateKey key, CryptoProviderSettings settings) throws GeneralSecurityException {
        if (!(request instanceof Signable)) {
            throw new IllegalArgumentException("Request " + request.getClass().getName() + " cannot be signed");
        }
        Signable signable = (Signable) request;
        String provider = settings == null ? null : settings.getProviderName();
        Signature signature = provider == null ? Signature.getInstance(SIGNATURE_ALGORITHM)
                : Signature.getInstance(SIGNATURE_ALGORITHM, provider);
        signature.initSign(key);
        signature.update(signable.getSignedData());
        signable.setSignature(signature.sign());
    }
}
