package nz.co.aldazo.hms2.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.Properties;

import javax.security.auth.x500.X500Principal;

import nz.co.aldazo.hms2.exception.SecurityException;

import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.Test;

public class GraUtilityTest {

    @SuppressWarnings("deprecation")
    private static X509Certificate certificate(String subject) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair keyPair = generator.generateKeyPair();
        X509V3CertificateGenerator certificateGenerator = new X509V3CertificateGenerator();
        certificateGenerator.setSerialNumber(BigInteger.ONE);
        certificateGenerator.setIssuerDN(new X500Principal("CN=Test CA"));
        certificateGenerator.setSubjectDN(new X500Principal(subject));
        certificateGenerator.setNotBefore(new Date());
        certificateGenerator.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
        certificateGenerator.setPublicKey(keyPair.getPublic());
        certificateGenerator.setSignatureAlgorithm("SHA256withRSA");
        return certificateGenerator.generate(keyPair.getPrivate(), new java.security.SecureRandom());
    }

    @Test
    public void replyChainIsReadInOrder() throws Exception {
        X509Certificate user = certificate("CN=alice");
        X509Certificate ca = certificate("CN=Test CA");
        Properties reply = new Properties();
        reply.setProperty("previous.certificate.0", Base64.getMimeEncoder().encodeToString(user.getEncoded()));
        reply.setProperty("certificate.0", Base64.getMimeEncoder().encodeToString(user.getEncoded()));
        reply.setProperty("certificate.1", Base64.getEncoder().encodeToString(ca.getEncoded()));

        X509Certificate[] chain = GraUtility.getCertificates(reply, "");
        assertEquals(2, chain.length);
        assertEquals(user, chain[0]);
        assertEquals(ca, chain[1]);
        assertEquals(1, GraUtility.getCertificates(reply, "previous.").length);
    }

    @Test
    public void replyWithoutCertificateHasNoChain() throws Exception {
        assertNull(GraUtility.getCertificates(new Properties(), ""));
    }

    @Test(expected = SecurityException.class)
    public void damagedCertificateIsASecurityError() throws Exception {
        Properties reply = new Properties();
        reply.setProperty("certificate.0", Base64.getEncoder().encodeToString("not a certificate".getBytes()));
        GraUtility.getCertificates(reply, "");
    }
}
