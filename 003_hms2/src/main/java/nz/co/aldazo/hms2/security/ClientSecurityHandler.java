/*
 * Turns server replies to key replacement and key import requests into calls on the client's
 * GRAKeyManager, and turns their rejections into readable text. One shared instance is handed out
 * by getInstance. Accepted replies check the certificate and the profile's passphrase, then finish
 * the decryption or signature key step. Rejection replies parse the message body as properties to
 * find a reason. All texts, property keys and the rsa values compared against come from the
 * messages table, which is built once when the class loads.
 */
package nz.co.aldazo.hms2.security;

import java.io.ByteArrayInputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Properties;

import nz.co.aldazo.hms2.Debug;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.exception.HMSException;
import nz.co.aldazo.hms2.exception.SecurityException;
import nz.co.aldazo.hms2.messaging.MessageProxy;

public final class ClientSecurityHandler {
    /**
     * Created on the first getInstance call and then reused by every later caller.
     */
    private static ClientSecurityHandler instance;
    private final Object lock;
    /**
     * Filled once by the static initializer; the handlers index into it for exception texts,
     * property keys and the rsa values they compare against.
     */
    private static final String[] messages;

    // Decodes the message table: each chunk is XOR-ed with a key and a 7-step mask.
    static {
        String[] decoded = new String[20];
        int count = 0;
        String encoded = "";
        int encodedLength = encoded.length();
        // Only the first chunk's length comes from this constant; each later length is read from
        // the character that follows the previous chunk.
        int chunkLength = '#';
        int position = -1;
        int key = 54;
        boolean lastSource = false;

        while (true) {
            position++;
            // Position was just moved past the length character, so the substring is exactly the
            // next chunkLength characters.
            char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
            int index = 0;

            do {
                int mask;

                // The mask repeats every 7 characters, so characters 0 and 7 both use mask 2.
                switch (index % 7) {
                    case 0:
                        mask = 2;
                        break;
                    case 1:
                        mask = 39;
                        break;
                    case 2:
                        mask = 114;
                        break;
                    case 3:
                        mask = 87;
                        break;
                    case 4:
                        mask = 126;
                        break;
                    case 5:
                        mask = 120;
                        break;
                    default:
                        mask = 19;
                }

                // XOR with the same key and mask gives back the input, so one routine serves for
                // both directions.
                chars[index] = (char) (chars[index] ^ key ^ mask);
                index++;
            } while (index < chars.length);

            decoded[count++] = new String(chars).intern();
            position += chunkLength;
            if (position < encodedLength) {
                chunkLength = encoded.charAt(position);
                continue;
            }

            // lastSource lets the loop read exactly two sources before it stops.
            if (lastSource) {
                break;
            }

            // Moves on to the second source with its own first chunk length and key; position
            // starts at -1 so the increment at the top of the loop lands on 0.
            encoded = "";
            encodedLength = encoded.length();
            chunkLength = 22;
            position = -1;
            key = 6;
            lastSource = true;
        }

        messages = decoded;
    }

    private ClientSecurityHandler() {
        this.lock = new Object();
    }

    public static ClientSecurityHandler getInstance() {
        if (ClientSecurityHandler.instance == null) {
            ClientSecurityHandler.instance = new ClientSecurityHandler();
        }
        return ClientSecurityHandler.instance;
    }

    public void handleKeyReplacementReply(UserProfile clientProfile, Certificate certificate, String rsa) throws SecurityException, CertificateException {
        // The array is used only to decide whether to return once the decryption key has been
        // completed.
        HMSException[] exceptions = SingleKeyManagerBase.getExceptions();

        if (certificate == null) {
            throw new CertificateException(ClientSecurityHandler.messages[18]);
        } else {
            GRAKeyManager keyManager = clientProfile.getGRAKeyManager();
            char[] passphrase = clientProfile.getPassphrase();

            // Both completion calls need the passphrase, so a missing one stops the method before
            // any key work starts.
            if (passphrase == null) {
                throw new SecurityException(ClientSecurityHandler.messages[6]);
            } else {
                try {
                    // When rsa equals messages[12], the decryption key is completed. The method
                    // stops there only if getExceptions returned a non-null array; otherwise it
                    // also completes the signature key. A null rsa throws inside the try block and
                    // is wrapped below.
                    if (rsa.equals(ClientSecurityHandler.messages[12])) {
                        keyManager.completeDecryptionKeyReplacement(certificate, passphrase);

                        if (exceptions != null) {
                            return;
                        }
                    }

                    keyManager.completeSignatureKeyReplacement(certificate, passphrase);
                } catch (Exception exception) {
                    // Any failure, including runtime ones, comes out as a SecurityException with
                    // the original kept as its cause.
                    throw new SecurityException(ClientSecurityHandler.messages[7], exception);
                }
            }
        }
    }

    public String handleKeyReplacementReplyRejection(UserProfile serverOrClientProfile, MessageProxy message, String rsa) {
        HMSException[] exceptions = SingleKeyManagerBase.getExceptions();
        String reason = null;

        try {
            Properties properties = new Properties();

            // The reply body is read as Java properties text, and the reason is taken from the key
            // messages[5].
            properties.load(new ByteArrayInputStream(message.getContent()));
            reason = properties.getProperty(ClientSecurityHandler.messages[5]);
        } catch (Exception exception) {
            if (Debug.isDebugMode(ClientSecurityHandler.class)) {
                Debug.debug(ClientSecurityHandler.messages[17], exception);
            }
        }

        if (reason == null) {
            // Fallback text: profile name, messages[19], rsa, messages[0].
            StringBuilder builder = (new StringBuilder(String.valueOf(serverOrClientProfile.getName()))).append(ClientSecurityHandler.messages[19]).append(rsa).append(ClientSecurityHandler.messages[0]);

            reason = builder.toString();
            // With a non-null exceptions array the fallback is returned as is; otherwise it is
            // passed on below as the reason.
            if (exceptions != null) {
                return reason;
            }
        }

        // For a profile named "srv", the result is "srv" + messages[9] + rsa + messages[8] +
        // reason.
        StringBuilder builder = (new StringBuilder(String.valueOf(serverOrClientProfile.getName()))).append(ClientSecurityHandler.messages[9]).append(rsa).append(ClientSecurityHandler.messages[8]).append(reason);

        reason = builder.toString();
        return reason;
    }

    public void deletePendingKeyReplacementFile(UserProfile clientProfile, String outstandingRequestID) {
        GRAKeyManager keyManager = clientProfile.getGRAKeyManager();

        // The profile is passed back to its own key manager along with the request ID.
        keyManager.deletePendingKeyReplacementFile(clientProfile, outstandingRequestID);
    }

    public void deletePendingKeyImportFile(UserProfile clientProfile, String fileName) {
        GRAKeyManager keyManager = clientProfile.getGRAKeyManager();

        keyManager.deletePendingKeyImportFile(clientProfile, fileName);
    }

    /**
     * Works like handleKeyReplacementReply, with its own message indices and the key import
     * completion calls.
     */
    public void handleKeyImportReply(UserProfile clientProfile, Certificate grasCertificate, String rsa) throws SecurityException, CertificateException {
        HMSException[] exceptions = SingleKeyManagerBase.getExceptions();

        if (grasCertificate == null) {
            throw new CertificateException(ClientSecurityHandler.messages[2]);
        } else {
            GRAKeyManager keyManager = clientProfile.getGRAKeyManager();
            char[] passphrase = clientProfile.getPassphrase();

            if (passphrase == null) {
                throw new SecurityException(ClientSecurityHandler.messages[13]);
            } else {
                try {
                    // When rsa equals messages[15], the decryption key is completed. A non-null
                    // exceptions array returns at that point; otherwise the signature key import
                    // is completed as well.
                    if (rsa.equals(ClientSecurityHandler.messages[15])) {
                        keyManager.completeDecryptionKeyImportRequest(grasCertificate, passphrase);

                        if (exceptions != null) {
                            return;
                        }
                    }

                    keyManager.completeSignatureKeyImportRequest(grasCertificate, passphrase);
                } catch (Exception exception) {
                    throw new SecurityException(ClientSecurityHandler.messages[11], exception);
                }
            }
        }
    }

    /**
     * Works like handleKeyReplacementReplyRejection, but reads the reason from key messages[10]
     * and builds its texts from entries 3, 16, 4 and 1.
     */
    public String handleKeyImportReplyRejection(UserProfile serverOrClientProfile, MessageProxy message, String rsa) {
        HMSException[] exceptions = SingleKeyManagerBase.getExceptions();
        String reason = null;

        try {
            Properties properties = new Properties();

            properties.load(new ByteArrayInputStream(message.getContent()));
            reason = properties.getProperty(ClientSecurityHandler.messages[10]);
        } catch (Exception exception) {
            if (Debug.isDebugMode(ClientSecurityHandler.class)) {
                Debug.debug(ClientSecurityHandler.messages[14], exception);
            }
        }

        if (reason == null) {
            StringBuilder builder = (new StringBuilder(String.valueOf(serverOrClientProfile.getName()))).append(ClientSecurityHandler.messages[3]).append(rsa).append(ClientSecurityHandler.messages[16]);

            reason = builder.toString();
            if (exceptions != null) {
                return reason;
            }
        }

        StringBuilder builder = (new StringBuilder(String.valueOf(serverOrClientProfile.getName()))).append(ClientSecurityHandler.messages[4]).append(rsa).append(ClientSecurityHandler.messages[1]).append(reason);

        reason = builder.toString();
        return reason;
    }
}
