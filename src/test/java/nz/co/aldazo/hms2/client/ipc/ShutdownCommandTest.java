/*
 * Checks that a shutdown signature made over ShutdownCommand.createSignatureData(time, pass)
 * verifies only against that same time and pass. Changing the pass, or the time by one
 * millisecond, makes the check fail.
 */
package nz.co.aldazo.hms2.client.ipc;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.security.KeyPair;
import java.security.KeyPairGenerator;

import nz.co.aldazo.hms2.encryption.Encryption;

import org.junit.Test;

public class ShutdownCommandTest {

    @Test
    public void signatureIsCheckedAgainstTheValueTheSenderSigned() throws Exception {
        // An RSA key pair made within the test; no stored key is needed for the round trip.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair keys = generator.generateKeyPair();
        long time = System.currentTimeMillis();

        // signed as InterProcessCommunicator.sendShutdownMessage does: the time and the pass
        byte[] signature = Encryption.getInstance().sign(ShutdownCommand.createSignatureData(time, "pass"),
                keys.getPrivate());

        assertTrue(ShutdownCommand.isValidSignature(keys.getPublic(), signature, time, "pass"));
        // Same key and signature with a different second value, then with a time one millisecond
        // later: both fail, so each part is inside the signed data.
        assertFalse(ShutdownCommand.isValidSignature(keys.getPublic(), signature, time, "alias"));
        assertFalse(ShutdownCommand.isValidSignature(keys.getPublic(), signature, time + 1, "pass"));
    }
}
