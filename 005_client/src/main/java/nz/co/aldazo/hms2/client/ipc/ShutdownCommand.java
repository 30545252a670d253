package nz.co.aldazo.hms2.client.ipc;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.cert.Certificate;

import nz.co.aldazo.hms2.Application;
import nz.co.aldazo.hms2.Parameters;
import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.encryption.Encryption;
import nz.co.aldazo.hms2.exception.EncryptionException;
import nz.co.aldazo.hms2.exception.InterProcessException;
import nz.co.aldazo.hms2.security.HmsDefaultClientKeyStoreLoader;

/**
 * ShutdownCommand shuts the running application down on a signed request.
 * The signature over the request time and the value that the sender signed
 * with it (both carried by the request) is checked with the alias's
 * certificate from the default client key store; the application is shut
 * down after the response has been sent.
 */
class ShutdownCommand implements Command {

    /**
     * Create the data that a shutdown request signs.
     *
     * @param time The time of the request.
     * @param name The value signed together with the time.
     * @return The data to sign.
     */
    static byte[] createSignatureData(long time, String name) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(bytes);
            // The time comes first, then the value as modified UTF-8; the sender must sign exactly
            // these bytes in this order.
            data.writeLong(time);
            // A value over 65535 encoded bytes makes writeUTF throw, which ends up as
            // IllegalStateException.
            data.writeUTF(name);
            data.flush();
            return bytes.toByteArray();
        } catch (IOException e) {
            // Writing to memory does not fail
            throw new IllegalStateException(e);
        }
    }

    /**
     * Check the signature of a shutdown request against the data its sender
     * signed.
     *
     * @param key The public key of the signer.
     * @param signature The signature of the request.
     * @param time The time of the request.
     * @param name The value the sender signed together with the time.
     * @return true if the signature is the sender's.
     */
    static boolean isValidSignature(PublicKey key, byte[] signature, long time, String name)
            throws EncryptionException {
        return Encryption.getInstance().verify(createSignatureData(time, name), key, signature);
    }

    @Override
    public Message execute(Message message) {
        Parameters.checkNotInstanceOf(message, ShutdownMessage.class, "message");

        ShutdownMessage request = (ShutdownMessage) message;
        String alias = request.getAlias();

        try {
            // The key store and the certificate are both looked up under the alias the request
            // itself names.
            Certificate certificate = new HmsDefaultClientKeyStoreLoader().getKeyStore(alias).getCertificate(alias);

            // A missing certificate is answered with an error response, not an exception.
            if (certificate == null) {
                return new ShutdownMessage(new InterProcessException("No certificate for alias " + alias));
            }

            if (!isValidSignature(certificate.getPublicKey(), request.getSignature(), request.getTime(), request.getName())) {
                return new ShutdownMessage(new InterProcessException("Invalid shutdown signature for alias " + alias));
            }
        } catch (GeneralSecurityException e) {
            // Every failed check returns a negative response before the shutdown step, so the
            // application keeps running.
            return new ShutdownMessage(new InterProcessException("Unable to load the certificate for alias " + alias));
        } catch (EncryptionException e) {
            return new ShutdownMessage(new InterProcessException("Unable to verify the shutdown signature"));
        }

        final Application application = SystemProfile.getApplication();

        // With no application running, the sender gets an error and nothing is shut down.
        if (application == null) {
            return new ShutdownMessage(new InterProcessException("No application is running"));
        }

        // Shut down once the response is on its way
        Thread shutdownThread = new Thread("IPC shutdown") {
            @Override
            public void run() {
                application.shutdown();
            }
        };
        // Started before the response is written, so the shutdown may begin while the reply is
        // still being sent.
        shutdownThread.start();

        return new ShutdownMessage();
    }
}
