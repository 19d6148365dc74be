/*
 * Part of the stand-in SSO server (test scope): key pairs and self-signed X.509 certificates
 * made with Bouncy Castle, for the server's TLS and STS signing keys and for the solution users of tests.
 */
package com.vmware.vcac.stub.sso;

import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public final class StubCertificates {

    private static final AtomicLong SERIAL = new AtomicLong(System.currentTimeMillis());

    private StubCertificates() {
    }

    public static KeyPair newKeyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A certificate for {@code keys}, signed by itself, valid for a day; each of {@code hosts} becomes a
     * subject alternative name (a DNS name, or an IP address when it is one).
     */
    public static X509Certificate selfSigned(KeyPair keys, String commonName, String... hosts) {
        try {
            X500Name name = new X500Name("CN=" + commonName);
            long now = System.currentTimeMillis();
            X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name,
                    BigInteger.valueOf(SERIAL.incrementAndGet()), new Date(now - 3600_000L),
                    new Date(now + 24 * 3600_000L), name, keys.getPublic());
            if (hosts.length > 0) {
                List<GeneralName> names = new ArrayList<>();
                for (String host : hosts) {
                    names.add(new GeneralName(Character.isDigit(host.charAt(0)) ? GeneralName.iPAddress
                            : GeneralName.dNSName, host));
                }
                builder.addExtension(Extension.subjectAlternativeName, false,
                        new GeneralNames(names.toArray(new GeneralName[0])));
            }
            return new JcaX509CertificateConverter().getCertificate(
                    builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
        } catch (Exception e) {
            throw new IllegalStateException("Cannot make a certificate for " + commonName, e);
        }
    }

    /** Writes a PKCS#12 key store holding one key entry. */
    public static void writeKeyStore(Path file, String alias, char[] password, KeyPair keys,
            X509Certificate certificate) {
        try (OutputStream out = Files.newOutputStream(file)) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(null, null);
            store.setKeyEntry(alias, keys.getPrivate(), password, new Certificate[] { certificate });
            store.store(out, password);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot write key store " + file, e);
        }
    }
}
